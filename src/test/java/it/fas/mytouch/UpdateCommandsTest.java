/*
 * Checks each update the cloud can order over the websocket: interface, customization, multimedia,
 * machine configuration, firmware and engine. The zips the download endpoint serves are named
 * after each command's argument. startWithCloud brings up both servers and the app. command()
 * sends one order, waits for the tablet's ok and returns the page-output index from which that
 * update's effects are searched. The steps share the cloud, the app and www, so they run in this
 * order.
 */
package it.fas.mytouch;

import static org.junit.Assert.*;

import android.content.pm.PackageInstaller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageShadow.class)
public class UpdateCommandsTest {
    /** Sends a command from the cloud and waits for the tablet's "ok" to it. */
    static int command(String command) throws Exception {
        // Taken before sending, so page output the update shows even before the ok arrives is
        // still searched.
        int from = PageShadow.shown.size();
        String uid = CloudStart.cloud.send(command);
        // The uid is new for each send, so searching every cloud message from 0 finds only this
        // command's response.
        CloudStart.waitCloud("\"uid\":\"" + uid + "\",\"type\":\"response\",\"result\":\"ok\"", 0, 15000);
        return from;
    }

    @Test
    public void cloudUpdateCommands() throws Exception {
        PageShadow.echo = true;
        // The app starts with an interface already in www, and the cloud folder holds only the
        // zips written below.
        File cloudDir = UpdateRemoteTest.cloudBesideInterface();
        File www = Glo.startPageDir;
        UpdateLocalTest.zip(new File(cloudDir, "M11111111.zip"), "index.html", "<html>11</html>");
        UpdateLocalTest.zip(new File(cloudDir, "C22222222.zip"), "c.txt", "c");
        UpdateLocalTest.zip(new File(cloudDir, "MULTI33333333.zip"), "m.txt", "m");
        UpdateLocalTest.zip(new File(cloudDir, "CONF44444444.zip"), "prog.dat", "1;2;0;5");
        UpdateLocalTest.zip(new File(cloudDir, "FW1.zip"), "FW1", "1;1;0;1\r\n1;1;0;2");
        UpdateLocalTest.zip(new File(cloudDir, "mytouchx.zip"), "mytouch.apk", "apk");
        DownloadStandIn d = UpdateRemoteTest.startWithCloud(cloudDir);
        String load = "load file:///" + Glo.startPage;

        int from = command("updateinterface 11111111");
        AppRunner.waitFor(load, from, 40000);
        assertEquals("<html>11</html>", UpdateRemoteTest.read(Glo.startPage));

        from = command("updatecustomization 22222222");
        AppRunner.waitFor(load, from, 40000);
        assertEquals("c", UpdateRemoteTest.read(new File(www, "c.txt")));

        // multimedia in the background: no message page, the page is told to refresh
        from = command("updatemultimedia 33333333");
        AppRunner.waitFor("FROM_ANDROID_Refresh('refreshmultimedia', '')", from, 40000);
        assertEquals("m", UpdateRemoteTest.read(new File(www, "m.txt")));
        assertNull(PageShadow.find("load file:///android_asset/message.html", from));

        from = command("updateconfiguration 44444444");
        // The slash appears escaped, as \/, in the shown text, so the expected text escapes it
        // too.
        AppRunner.waitFor("...finish update. Sended 3\\/3 records", from, 40000);
        AppRunner.waitFor(load, from, 40000);

        // firmware: the file named in the command sent row by row by the FirmwareTask
        from = command("updatefirmware FW1");
        AppRunner.waitFor("...firmware sent. 4\\/4 records", from, 40000);
        AppRunner.waitFor(load, from, 40000);
        // The firmware file in www holds the name given in the command, not the zip's rows.
        assertEquals("FW1", UpdateRemoteTest.read(new File(www, Glo.MYFIRMWAREFILENAME)));

        // engine: the apk from the zip handed to the package installer
        command("updateengine2357 mytouchx");
        PackageInstaller installer = Glo.activity.getPackageManager().getPackageInstaller();
        long end = System.currentTimeMillis() + 40000;
        while (installer.getAllSessions().isEmpty() && System.currentTimeMillis() < end) AppRunner.idle(200);
        List<PackageInstaller.SessionInfo> sessions = installer.getAllSessions();
        assertEquals(1, sessions.size());
        assertEquals("it.fas.mytouch", sessions.get(0).getAppPackageName());
        assertEquals("apk", UpdateRemoteTest.read(Glo.engineUpdateFile));
        // The last download request must be for the md5 named after the engine zip.
        assertTrue(d.requests.get(d.requests.size() - 1).contains("file=mytouchx.md5"));
    }
}
