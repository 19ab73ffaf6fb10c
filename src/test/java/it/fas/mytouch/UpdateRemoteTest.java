package it.fas.mytouch;

import static org.junit.Assert.*;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageShadow.class)
public class UpdateRemoteTest {
    /** The cloud (websocket and download endpoint) started, then the app, its page loads completing. */
    static DownloadStandIn startWithCloud(File cloudDir) throws Exception {
        DownloadStandIn d = DownloadStandIn.start(cloudDir);
        CloudStart.cloud = CloudStandIn.start(5432);
        AppRunner.start(Map.of("baudrate", "0"));
        CloudStart.waitCloud("\"command\":\"devicelogin\"", 0, 40000);
        return d;
    }

    /** An interface in www (index.html) and an empty folder for the cloud's files. */
    static File cloudBesideInterface() throws Exception {
        File www = new File(Uti.GetPublicDir(), "www");
        www.mkdirs();
        Files.write(new File(www, "index.html").toPath(), "<html>0</html>".getBytes());
        File cloudDir = new File(Uti.GetPublicDir(), "cloud");
        cloudDir.mkdirs();
        return cloudDir;
    }

    static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()));
    }

    /** Runs the page's update call and waits until the start page is loaded again. */
    static void update(Runnable call, String startPageLoad) {
        int from = PageShadow.shown.size();
        call.run();
        AppRunner.waitFor("Try to contact server", from, 10000);
        AppRunner.waitFor(startPageLoad, from, 40000);
    }

    @Test
    public void remoteUpdates() throws Exception {
        PageShadow.echo = true;
        File cloudDir = new File(Uti.GetPublicDir(), "cloud");
        cloudDir.mkdirs();
        UpdateLocalTest.zip(new File(cloudDir, "M00000000.zip"), "index.html", "<html>1</html>");
        DownloadStandIn d = startWithCloud(cloudDir);
        String load = "load file:///" + Glo.startPage;

        // the start with no www/index.html: login, setsecret, zip + md5 downloaded, unzipped, index loaded
        AppRunner.waitFor(load, 0, 60000);
        assertEquals("<html>1</html>", read(Glo.startPage));
        String secret = new JSONObject(CloudStart.waitCloud("\"command\":\"setsecret\"", 0, 1000)).getString("secret");
        assertTrue(d.requests.get(0), d.requests.get(0).contains("file=M00000000.zip&customer=00000000&k=" + secret));
        assertTrue(d.requests.get(1).contains("file=M00000000.md5"));
        WebAppInterface page = (WebAppInterface) ((PageShadow) Shadow.extract(Glo.web)).getJavascriptInterface("Android");

        // the same from the page: interface, customization, multimedia
        UpdateLocalTest.zip(new File(cloudDir, "M00000000.zip"), "index.html", "<html>2</html>");
        update(() -> page.TO_AndroidUpdateInterface(true), load);
        assertEquals("<html>2</html>", read(Glo.startPage));
        UpdateLocalTest.zip(new File(cloudDir, "C00000000.zip"), "c.txt", "c");
        update(() -> page.TO_AndroidUpdateConf(true), load);
        assertEquals("c", read(new File(Glo.startPageDir, "c.txt")));
        UpdateLocalTest.zip(new File(cloudDir, "MULTI00000000.zip"), "media/v.txt", "v");
        update(() -> page.TO_AndroidUpdateMulti(true), load);
        assertEquals("v", read(new File(Glo.startPageDir, "media/v.txt")));

        // machine configuration: prog.dat rows sent to the mainboard as writepar, counted to the end
        UpdateLocalTest.zip(new File(cloudDir, "CONF00000000.zip"), "prog.dat", "1;2;0;5\r\n1;3;0;6");
        int from = PageShadow.shown.size();
        update(() -> page.TO_AndroidUpdateMachineConf(true), load);
        assertNotNull(PageShadow.find("MyMessage(\"update\", \"4 4\")", from));
        assertNotNull(PageShadow.find("...finish update. Sended 4\\/4 records", from));
        assertTrue(d.requests.get(d.requests.size() - 1).contains("file=CONF00000000.md5"));
    }
}
