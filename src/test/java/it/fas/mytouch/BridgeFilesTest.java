/*
 * Drives WebAppInterface calls on an app started through AppRunner, covering file reads and
 * writes, saving fetched prog and eva data, USB copy, zipping www, HTTPS download, calls that open
 * screens, lock task, flags, sound and speech. Most results reach the page as shown lines. The
 * test records from = PageShadow.shown.size() and searches only later lines with AppRunner.waitFor
 * or PageShadow.find. All steps run in one method and share Glo.startPageDir as www, the Machine
 * fields and Glo.usbOtgDirPath.
 */
package it.fas.mytouch;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The page's file calls, screens, sound and speech, on the started app. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageShadow.class)
public class BridgeFilesTest {
    @Test
    public void filesScreensAndMedia() throws Exception {
        MainActivity activity = AppRunner.start(Map.of("baudrate", "0"));
        WebAppInterface page = new WebAppInterface(activity);
        ShadowActivity screen = shadowOf(activity);
        while (screen.getNextStartedActivity() != null) ;
        File www = Glo.startPageDir;
        int from = PageShadow.shown.size();

        String text = "a".repeat(1023) + "è 'q'"; // a 2-byte character across ReadAllFile's 1024-byte reads
        page.TO_ANDROID_WriteAllFile(www + "/hello.txt", text, "fw");
        text = new String(text.getBytes()); // as the platform charset keeps it
        // The same file is read back by full path and then by a name resolved under the app's own
        // www folder. Both must return the re-encoded text.
        assertEquals(text, page.TO_ANDROID_ReadAllFile(www + "/hello.txt", "fr"));
        assertEquals(text, page.TO_ANDROID_ReadAllFileFromMyDir("hello.txt", "fm"));
        // A missing file returns an empty string, while the error text goes to callback fm as a
        // MESSAGE line.
        assertEquals("", page.TO_ANDROID_ReadAllFileFromMyDir("missing.txt", "fm"));
        assertTrue(AppRunner.waitFor("missing.txt (No such file", from, 5000).startsWith("fm(\"MESSAGE\""));
        assertNotNull(PageShadow.find("fw(\"MESSAGE\", \"OK\");", from));

        // a fetched prog file saved to the document the user picks, an eva file into www
        Machine.filetype = "prog";
        // "<BR>" separators become CRLF in the saved file: "P1<BR>P2" is read back at 567 as
        // "P1\r\nP2".
        Machine.fileprog = new StringBuilder("P1<BR>P2");
        // The legacy save returns at once and only opens an ACTION_CREATE_DOCUMENT picker titled
        // with the given name. The write happens after a result arrives at 565.
        assertEquals("", page.TO_ANDROID_SaveFileToDiskLegacy("PROG.DAT"));
        ShadowActivity.IntentForResult pick = screen.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, pick.intent.getAction());
        assertEquals("PROG.DAT", pick.intent.getStringExtra(Intent.EXTRA_TITLE));
        File doc = new File(Uti.GetPublicDir(), "picked.DAT");
        // Delivers picked.DAT in the public folder as if the user had chosen it. This triggers the
        // write and the "SaveFile OK" line.
        screen.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(doc)));
        AppRunner.waitFor("SaveFile OK", from, 10000);
        assertEquals("P1\r\nP2", Uti.ReadAllFile(doc.getPath()));
        Machine.filetype = "eva";
        Machine.fileeva = new StringBuilder("E1<BR>E2");
        // A new start index keeps the first save's "SaveFile OK" from satisfying the wait for the
        // second one.
        int saved = PageShadow.shown.size();
        assertEquals("", page.TO_ANDROID_SaveFileToDiskDownloadDir("EVA.DAT"));
        AppRunner.waitFor("SaveFile OK", saved, 10000);
        assertEquals("E1\r\nE2", Uti.ReadAllFile(www + "/EVA.DAT"));

        // USB pen: zips found copied into www, missing ones reported
        File usb = Files.createTempDirectory("usb").toFile();
        String conf = "C" + Glo.interfacecustomization + ".zip";
        Files.write(new File(usb, conf).toPath(), new byte[5000]);
        Files.write(new File(usb, "mytouch.zip").toPath(), "engine".getBytes());
        Glo.usbOtgDirPath = usb.getPath();
        page.TO_ANDROID_UsbCopy("uc");
        AppRunner.waitFor("uc('FINISH'", from, 10000);
        // Each expected zip is reported either as FILEFOUND or as NOTEXIST, followed by its kind.
        // The model zip named from Glo.interfaceinterface was never written to the pen, so it is
        // NOTEXIST.
        assertNotNull(PageShadow.find("uc('FILEFOUND " + conf + " CONFIGURATION'", from));
        assertNotNull(PageShadow.find("uc('NOTEXIST M" + Glo.interfaceinterface + ".zip MODEL", from));
        assertEquals(5000, new File(www, conf).length());
        assertEquals("engine", Uti.ReadAllFile(www + "/mytouch.zip"));

        // www zipped for the user: a zip that failed leaves the next one free to run
        File zip = new File(Uti.GetPublicDir(), Uti.CreateMachineModelFileName());
        new File(zip, "in").mkdirs(); // a folder in the zip's place: the zip cannot be written
        page.TO_ANDROID_SaveDirToDisk();
        AppRunner.waitFor("RenderText(\"Zip ", from, 10000);
        AppRunner.idle(500);
        new File(zip, "in").delete();
        page.TO_ANDROID_SaveDirToDisk();
        AppRunner.waitFor("end:Zipping ok.", from, 10000);
        // After zipping, a create-document picker is offered, titled with the zip's file name.
        assertEquals(zip.getName(), screen.getNextStartedActivityForResult().intent.getStringExtra(Intent.EXTRA_TITLE));
        assertTrue(zip.isFile());

        // download from the cloud's HTTPS endpoint
        File cloud = Files.createTempDirectory("cloud").toFile();
        Files.write(new File(cloud, "d.zip").toPath(), "zipdata".getBytes());
        // DownloadStandIn.start serves the files of the cloud folder. The finally block stops it
        // even if an assertion fails.
        DownloadStandIn d = DownloadStandIn.start(cloud);
        try {
            // The file query parameter picks the file, which is saved into www under the same
            // name.
            page.TO_ANDROID_DownLoadFile("https://localhost/fascloud/download.php?file=d.zip", "", "dl");
            AppRunner.waitFor("dl('end'", from, 20000);
            assertEquals("zipdata", Uti.ReadAllFile(www + "/d.zip"));
            page.TO_ANDROID_DownLoadFile("https://localhost/fascloud/download.php?file=none.zip", "", "dl");
            // A name the server lacks ends with callback dl getting 'error' and the server's 404
            // code.
            AppRunner.waitFor("dl('error', 'No file to download. Server replied HTTP code: 404'", from, 20000);
        } finally {
            d.stop();
        }

        // screens
        page.TO_ANDROID_Settings();
        assertEquals(Settings.ACTION_SETTINGS, screen.getNextStartedActivity().getAction());
        page.TO_ANDROID_HomePress();
        assertTrue(screen.getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        page.TO_ANDROID_GoToProgrammingPage(); // no programming page: the tablet's settings
        // Idling lets the page call's posted work run before the started activity is checked.
        AppRunner.idle(100);
        assertEquals(Settings.ACTION_SETTINGS, screen.getNextStartedActivity().getAction());
        // Once controlpanel.html exists at this path under www, the same call loads it in the
        // WebView instead of opening the tablet's settings.
        File panel = new File(www, "user_interface1/_programming/controlpanel.html");
        panel.getParentFile().mkdirs();
        Uti.WriteAllFile(panel, "<html></html>");
        page.TO_ANDROID_GoToProgrammingPage();
        AppRunner.waitFor("load file:///" + panel.getPath(), from, 5000);
        page.TO_ANDROID_LockTask(true);
        assertTrue(screen.isLockTask());
        page.TO_ANDROID_LockTask(false);
        assertFalse(screen.isLockTask());
        page.TO_ANDROID_EmulateVendingMachine();
        assertTrue(page.TO_ANDROID_GetEmulateVendingMachine());
        // The first IsFirstTime call answers true and the second false, so reading the flag clears
        // it. SetFirstTime at 635 raises it again.
        assertTrue(page.TO_ANDROID_IsFirstTime());
        assertFalse(page.TO_ANDROID_IsFirstTime());
        page.TO_ANDROID_SetFirstTime();
        assertTrue(page.TO_ANDROID_IsFirstTime());

        // sound and speech
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        page.TO_ANDROID_PlaySound("nosound.mp3");
        assertTrue(players.isEmpty());
        File sound = new File(www, "beep.mp3");
        Files.write(sound.toPath(), new byte[10]);
        // Registers media info (300 ms duration, no preparation delay) for the file's path. This
        // lets the shadow player prepare and start for PlaySound.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, Uri.parse(sound.getPath())), new ShadowMediaPlayer.MediaInfo(300, 0));
        page.TO_ANDROID_PlaySound("beep.mp3");
        assertTrue(players.get(0).isPlaying());
        // Speech returns an empty string and hands the text to Glo.textToSpeech, whose shadow
        // keeps the last spoken text.
        assertEquals("", page.TO_ANDROID_Speech("buongiorno"));
        assertEquals("buongiorno", shadowOf(Glo.textToSpeech).getLastSpokenText());
    }
}
