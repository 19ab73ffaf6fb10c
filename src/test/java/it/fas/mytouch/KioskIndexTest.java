package it.fas.mytouch;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.Map;

/** The start with an interface in www, and the scan for files left empty by a broken copy. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageShadow.class)
public class KioskIndexTest {

    @Test
    public void loadsTheInterfaceWhenPresentAndDropsEmptyPageFiles() throws Exception {
        File www = new File(Uti.GetPublicDir(), "www");
        File empty = new File(www, "user_interface1/js/app.js");
        empty.getParentFile().mkdirs();
        Uti.WriteAllFile(new File(www, "index.html"), "<html>interface</html>");
        MainActivity activity = AppRunner.start(Map.of("baudrate", "0"));

        AppRunner.waitFor("load file:///" + new File(www, "index.html").getPath(), 0, 10000);
        assertFalse(Glo.requestModelDownload.get());

        // a page not found whose URL holds a percent sign: the interface loaded again
        int from = PageShadow.shown.size();
        Glo.web.loadUrl("file:///" + www + "/no%20page.html");
        AppRunner.waitFor("load file:///" + new File(www, "index.html").getPath(), from, 10000);

        // zero-size .html/.js/.css files are deleted and counted; other files stay
        File kept = new File(www, "user_interface1/notes.txt");
        assertTrue(empty.createNewFile());
        assertTrue(kept.createNewFile());
        assertEquals(1, activity.CheckStartPage());
        assertFalse(empty.exists());
        assertTrue(kept.exists());
        assertTrue(new File(www, "index.html").exists());
        assertTrue(Glo.requestModelDownload.get());
    }
}
