/*
 * Covers updates from archives already on the tablet or picked by the user. It unpacks an
 * interface zip in www and installs 00000000.zip, checking the start, progress, error and finish
 * callbacks. It also exports www as a zip behind a save-as request and imports a zip chosen in a
 * file picker. zip() writes the test archives, and asked() finds the intent the app started for a
 * result so the test can answer it through onActivityResult. Each step reuses www from the step
 * before, so the export finds the img/a.txt unpacked first.
 */
package it.fas.mytouch;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.OpenableColumns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageShadow.class)
public class UpdateLocalTest {
    /**
     * nameContent holds name and content pairs, so its length must be even. For example, zip(f,
     * "a.txt", "1") writes one entry, a.txt, containing 1.
     */
    static void zip(File f, String... nameContent) throws Exception {
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f))) {
            for (int i = 0; i < nameContent.length; i += 2) {
                z.putNextEntry(new ZipEntry(nameContent[i]));
                z.write(nameContent[i + 1].getBytes());
                z.closeEntry();
            }
        }
    }

    /** The latest activity the app started for a result with the given request code. */
    static ShadowActivity.IntentForResult asked(int requestCode) {
        ShadowActivity.IntentForResult found = null, next;
        // Drains the queue of started-for-result intents and keeps the last one with this code, so
        // a later call sees only intents started after this one.
        while ((next = shadowOf(Glo.activity).getNextStartedActivityForResult()) != null)
            if (next.requestCode == requestCode) found = next;
        assertNotNull("no activity started for request " + requestCode, found);
        return found;
    }

    @Test
    public void localArchives() throws Exception {
        PageShadow.echo = true;
        AppRunner.start(Map.of("baudrate", "0"));
        WebAppInterface page = (WebAppInterface) ((PageShadow) Shadow.extract(Glo.web)).getJavascriptInterface("Android");
        File www = Glo.startPageDir;

        // local interface update: the zip already in www
        zip(new File(www, "M00000000.zip"), "index.html", "<html>m</html>", "img/a.txt", "a");
        int from = PageShadow.shown.size();
        page.TO_AndroidUpdateInterface(false);
        AppRunner.waitFor("load file:///" + Glo.startPage, from, 20000);
        assertEquals("a", new String(Files.readAllBytes(new File(www, "img/a.txt").toPath())));

        // install 00000000.zip: an entry leaving www is refused, the others unzipped
        zip(new File(www, "00000000.zip"), "b.txt", "b", "../evil.txt", "x");
        from = PageShadow.shown.size();
        page.TO_ANDROID_Install("inst");
        AppRunner.waitFor("inst('finish'", from, 20000);
        assertNotNull(PageShadow.find("inst('start'", from));
        assertNotNull(PageShadow.find("inst('update', '1', '2')", from));
        assertNotNull(PageShadow.find("inst('error', 'Invalid file name: ../evil.txt'", from));
        assertTrue(new File(www, "b.txt").exists());
        // The refused entry would have landed beside www, in its parent folder.
        assertFalse(new File(www.getParentFile(), "evil.txt").exists());
        // a broken archive ends in the error callback
        Files.write(new File(www, "00000000.zip").toPath(), "not a zip".getBytes());
        from = PageShadow.shown.size();
        page.TO_ANDROID_Install("inst");
        AppRunner.waitFor("inst('error'", from, 20000);
        // A failed install never reaches the finish callback.
        assertNull(PageShadow.find("inst('finish'", from));

        // export: www zipped to <machinemodel>.zip in the public folder, save-as asked, copy written
        from = PageShadow.shown.size();
        page.TO_ANDROID_ExecuteCommand("exportmodel", "k", "cb");
        AppRunner.waitFor("end:Zipping ok.", from, 20000);
        // The export is written to the public folder under the machine model's name.
        File model = new File(Uti.GetPublicDir(), Glo.machinemodel + ".zip");
        try (ZipFile z = new ZipFile(model)) {
            assertEquals("a", new String(z.getInputStream(z.getEntry("img/a.txt")).readAllBytes()));
        }
        // Code 100 is the save-as request; answering it below with a file URI makes the app copy
        // the export to that file.
        ShadowActivity.IntentForResult asked = asked(100);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, asked.intent.getAction());
        assertEquals(model.getName(), asked.intent.getStringExtra(Intent.EXTRA_TITLE));
        File copy = new File(Uti.GetPublicDir(), "copy.zip");
        Glo.activity.onActivityResult(100, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(copy)));
        AppRunner.waitFor("FileCopied", from, 10000);
        assertArrayEquals(Files.readAllBytes(model.toPath()), Files.readAllBytes(copy.toPath()));

        // file manager: the picked zip copied into www and named
        page.TO_ANDROID_FileManager();
        // Code 1 is the file picker, limited to zip files.
        assertEquals("application/zip", asked(1).intent.getType());
        // The picked file's own name is not used: the display name from the content resolver names
        // the copy in www, and the message reports the copy as MULTIMEDIA.
        File picked = new File(Uti.GetPublicDir(), "picked.bin");
        zip(picked, "m.txt", "m");
        Uri uri = Uri.fromFile(picked);
        RoboCursor cursor = new RoboCursor();
        cursor.setColumnNames(List.of(OpenableColumns.DISPLAY_NAME));
        cursor.setResults(new Object[][]{{"MULTI00000000.zip"}});
        // Registers the cursor for this URI, so the app's query for the picked file's display name
        // returns MULTI00000000.zip.
        shadowOf(Glo.activity.getContentResolver()).setCursor(uri, cursor);
        from = PageShadow.shown.size();
        Glo.activity.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(uri));
        AppRunner.waitFor("FileCopied MULTIMEDIA MULTI00000000.zip", from, 10000);
        assertArrayEquals(Files.readAllBytes(picked.toPath()), Files.readAllBytes(new File(www, "MULTI00000000.zip").toPath()));
    }
}
