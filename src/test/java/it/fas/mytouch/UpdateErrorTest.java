/*
 * Makes four page-started remote updates fail, and checks that each one shows its error, announces
 * the 10-second exit and reloads the start page. failing() ties the countdown and the reload to
 * the error's position in the page output. The cases share one app and cloud, and the last one
 * silences the setsecret reply, so their order matters.
 */
package it.fas.mytouch;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageShadow.class)
public class UpdateErrorTest {
    /** Runs the page's update call; the error shown, then the start page loaded again. */
    static void failing(Runnable call, String error, String load) {
        int from = PageShadow.shown.size();
        call.run();
        // The two waits below search from the error's index, found by lastIndexOf on the value
        // waitFor returned, so the countdown and the reload must come after that error.
        int at = PageShadow.shown.lastIndexOf(AppRunner.waitFor(error, from, 40000));
        AppRunner.waitFor("Exit from procedure in 10 seconds...", at, 10000);
        AppRunner.waitFor(load, at, 20000);
    }

    @Test
    public void updateErrors() throws Exception {
        PageShadow.echo = true;
        File cloudDir = UpdateRemoteTest.cloudBesideInterface();
        File www = Glo.startPageDir;
        UpdateLocalTest.zip(new File(cloudDir, "M00000000.zip"), "new.txt", "n");
        // This md5 file exists in the folder, so the download endpoint serves it as is instead of
        // computing one from the zip, and the test expects the check against it to fail.
        Files.write(new File(cloudDir, "M00000000.md5").toPath(), "00000000000000000000000000000000".getBytes());
        UpdateRemoteTest.startWithCloud(cloudDir);
        WebAppInterface page = (WebAppInterface) ((PageShadow) Shadow.extract(Glo.web)).getJavascriptInterface("Android");
        String load = "load file:///" + Glo.startPage;

        failing(() -> page.TO_AndroidUpdateInterface(true), "MD5 not corresponding.", load);
        assertFalse(new File(www, "new.txt").exists());

        // No C00000000.zip is in the cloud folder, so the endpoint answers 404.
        failing(() -> page.TO_AndroidUpdateConf(true), "Server replied HTTP code: 404", load);

        // a machine configuration without prog.dat: nothing sent to the mainboard, the update ends in its error
        UpdateLocalTest.zip(new File(cloudDir, "CONF00000000.zip"), "other.dat", "1;2;0;5");
        failing(() -> page.TO_AndroidUpdateMachineConf(true), "prog.dat (No such file or directory)", load);

        // From here on the cloud leaves setsecret unanswered, so the tablet gets no token and
        // never downloads the multimedia zip.
        CloudStart.cloud.silentSecret = true;
        failing(() -> page.TO_AndroidUpdateMulti(true), "...no token response from server :-(", load);
        assertFalse(new File(www, "MULTI00000000.zip").exists());
    }
}
