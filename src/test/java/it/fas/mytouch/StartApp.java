package it.fas.mytouch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

/**
 * The README's start: Android's part, played by Robolectric, with the stand-ins of stubs/ running. Not a test
 * (its name keeps it out of `mvn test`); run by `mvn test-compile exec:exec` (see the README).
 * It prints what the screen shows and forwards the lines typed on its input to the stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageShadow.class)
public class StartApp {

    @Test
    public void run() throws Exception {
        long seconds = Long.getLong("start.seconds", 300);
        int baudrate = Integer.getInteger("start.baudrate", 0);
        File download = new File(System.getProperty("start.download", "target/download"));
        download.mkdirs();

        CloudStandIn cloud = CloudStandIn.start(5432);
        DownloadStandIn.start(download);
        ApiStandIn.start(8080);
        MainboardStandIn board = baudrate == 0 ? null : MainboardStandIn.attach(RuntimeEnvironment.getApplication());

        Map<String, String> ini = new HashMap<>(AppRunner.LOCAL);
        ini.putAll(Map.of("baudrate", "" + baudrate, "apipingtime", "10"));
        for (String key : System.getProperties().stringPropertyNames())
            if (key.startsWith("ini.")) ini.put(key.substring(4), System.getProperty(key));
        PageShadow.echo = true;
        System.out.println("[start] settings " + ini);
        AppRunner.start(ini);
        System.out.println("[start] running for " + seconds + " s; IP command server on localhost:8889, log server on localhost:8888");
        System.out.println("[start] type: cloud <command> | api <command> | board status <A> <B> | board file <type> <text> | quit");

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        int toasts = 0;
        long end = System.currentTimeMillis() + seconds * 1000;
        while (System.currentTimeMillis() < end) {
            AppRunner.idle(100);
            for (; toasts < ShadowToast.shownToastCount(); toasts++)
                System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
            while (in.ready()) {
                String[] f = in.readLine().trim().split(" ", 3);
                if (f[0].equals("quit")) return;
                if (f[0].equals("cloud") && f.length > 1) cloud.send(f.length == 3 ? f[1] + " " + f[2] : f[1]);
                else if (f[0].equals("api") && f.length > 1) ApiStandIn.queue(f.length == 3 ? f[1] + " " + f[2] : f[1]);
                else if (f[0].equals("board") && board != null && f.length == 3 && f[1].equals("status"))
                    board.setStatus(Long.parseLong(f[2].split(" ")[0]), Long.parseLong(f[2].split(" ")[1]));
                else if (f[0].equals("board") && board != null && f.length == 3 && f[1].equals("file"))
                    board.setFile(f[2].split(" ", 2)[0], f[2].split(" ", 2)[1], false);
                else System.out.println("[start] not understood");
            }
        }
    }
}
