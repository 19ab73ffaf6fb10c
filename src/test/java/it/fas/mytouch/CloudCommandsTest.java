package it.fas.mytouch;

import static it.fas.mytouch.CloudStart.*;
import static org.junit.Assert.*;

import android.content.Context;
import android.media.AudioManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

/** The telemetry websocket against CloudStandIn: login and events, the cloud's commands, reloadservers. One app per JVM. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageShadow.class)
public class CloudCommandsTest {

    @Test
    public void telemetryAndCloudCommands() throws Exception {
        CloudStart.start(Map.of("baudrate", "0", "timerforcesendstatus", "2000"));
        loginAndEventsReachTheCloud();
        commandsAboutTheTablet();
        commandsOnThePage();
        settingsCommands();
        reloadservers();
    }

    void loginAndEventsReachTheCloud() throws Exception {
        // Searching from index 0 finds the login even though it already arrived while
        // CloudStart.start was waiting for it.
        JSONObject login = new JSONObject(waitCloud("\"command\":\"devicelogin\"", 0, 1000));
        assertEquals(30043, login.getInt("engineversion"));
        assertEquals("userpwd", login.getString("pwd"));
        waitCloud("{\"command\":\"tabletstate\",\"state\":\"STARTED\"}", 0, 10000);
        JSONObject status = new JSONObject(waitCloud("\"command\":\"status\"", 0, 20000));
        assertEquals(0, status.getInt("error"));
    }

    void commandsAboutTheTablet() throws Exception {
        assertTrue(ask("engineversion").startsWith("engine:30043 tablet:"));
        assertEquals("customer:00000000 interface:00000000 customization:00000000 multimedia:00000000 engine:30043", ask("modelversions"));
        assertEquals("latitude:0.000000 longitude:0.000000", ask("getlocation"));
        assertTrue(ask("ipaddress").contains("[127.0.0.1]"));
        assertTrue(ask("task state").startsWith("ack "));
        assertEquals("ko task state | stop | start", ask("task"));
        // "task stop" holds the UI thread until the cloud's "task start" (3 s later) releases it
        new Thread(() -> { try { Thread.sleep(3000); cloud.send("task start"); } catch (Exception e) { } }).start();
        assertEquals("ack", ask("task stop"));
        AudioManager am = (AudioManager) Glo.activity.getSystemService(Context.AUDIO_SERVICE);
        // The expected volume uses integer division, so a maximum music volume of 15 gives "ok 7",
        // and the stream must then really be at 7.
        assertEquals("ok " + am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2, ask("setvolume 5"));
        assertEquals(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals("ack", ask("readpar 0 1")); // passed to the (virtual) mainboard and answered
    }

    void commandsOnThePage() throws Exception {
        assertTrue(ask("pwd").startsWith("ok src:"));
        // Only scripts shown after this count are searched, so scripts from earlier phases cannot
        // match.
        int page = PageShadow.shown.size();
        assertEquals("ok", ask("@setlocalstorage k'1;v"));
        // The quote in the key reaches the script escaped with a backslash.
        assertNotNull(PageShadow.find("localStorage.setItem('k\\'1','v');", page));
        assertEquals("ko format not valid", ask("@setlocalstorage k"));
        // Sent directly instead of through ask because the tablet only answers after the page's
        // callback returns the stored value. The test supplies "\"v\"" to the callback of that
        // script, and the response then reads "ok v".
        String uid = cloud.send("@getlocalstorage k'1");
        String script = AppRunner.waitFor("localStorage.getItem('k\\'1');", page, 10000);
        PageShadow.callbacks.get(PageShadow.shown.indexOf(script)).onReceiveValue("\"v\"");
        assertEquals("ok v", new JSONObject(waitCloud(uid, 0, 10000)).getString("result"));
    }

    void settingsCommands() throws Exception {
        assertEquals("ok x", ask("setinikey server x"));
        assertEquals("ok", ask("saveini"));
        File ini = new File(Glo.startPageDir, Glo.MYINIFILENAME);
        // After saveini, the settings file in startPageDir holds JSON with the new server value.
        assertEquals("x", new JSONObject(Uti.ReadAllFile(ini.getPath())).getString("server"));
    }

    void reloadservers() throws Exception {
        File folder = Files.createTempDirectory("download").toFile();
        File list = new File(folder, "serverlist.txt");
        Uti.WriteAllFile(list, "127.0.0.1\nbad/name\nlocalhost\n");
        DownloadStandIn download = DownloadStandIn.start(folder);
        try {
            assertEquals("ok", ask("reloadservers"));
            // The line "bad/name" is dropped, and the other two keep their order.
            assertEquals(Arrays.asList("127.0.0.1", "localhost"), Arrays.asList(Glo.MYSERVER));
            assertTrue(download.requests.contains("/fascloud/download.php?file=serverlist.txt"));
            // With the list deleted, the next download fails and Glo.MYSERVER must stay as it was.
            list.delete();
            int page = PageShadow.shown.size();
            // The same command run from the page, so its error goes to the callback cb with key
            // "k" instead of to the cloud.
            new WebAppInterface(Glo.activity).TO_ANDROID_ExecuteCommand("reloadservers", "k", "cb");
            AppRunner.waitFor("cb('k', 'ko server list not read https://localhost/fascloud/download.php?file=serverlist.txt', 'reloadservers');", page, 20000);
            assertEquals(Arrays.asList("127.0.0.1", "localhost"), Arrays.asList(Glo.MYSERVER));
        } finally {
            download.stop();
        }
    }
}
