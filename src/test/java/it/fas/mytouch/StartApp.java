package it.fas.mytouch;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattServer;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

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
        // Run length, baud rate and download folder come from system properties, defaulting to 300
        // s, 0 and target/download.
        long seconds = Long.getLong("start.seconds", 300);
        int baudrate = Integer.getInteger("start.baudrate", 0);
        File download = new File(System.getProperty("start.download", "target/download"));
        download.mkdirs();

        CloudStandIn cloud = CloudStandIn.start(5432);
        DownloadStandIn.start(download);
        ApiStandIn.start(8080);
        MainboardStandIn board = baudrate == 0 ? null : MainboardStandIn.attach(RuntimeEnvironment.getApplication());
        if (board != null) { // the identification a board holds (readpar group index), as AskForData reads it
            String[][] params = {{"0", "11", "00000000"}, {"0", "12", "00000000"}, {"0", "13", "00000000"}, {"0", "14", "00000000"},
                    {"0", "15", "bench"}, {"0", "16", "localhost"}, {"34", "6", "test bench"}, {"0", "17", "user"}, {"0", "18", "userpwd"},
                    {"0", "19", "23"}, {"0", "20", "0a1b2c3d4e5f6071"}, {"0", "1", "MODEL1"}, {"0", "2", "00000000"},
                    {"0", "102", "10"}, {"34", "20", "1234"}, {"0", "105", "111"}};
            // Each row is group, index and value, in that order, for the board's setParam.
            for (String[] p : params) board.setParam(Integer.parseInt(p[0]), Integer.parseInt(p[1]), p[2]);
        }

        // A copy, so AppRunner.LOCAL stays unchanged; baudrate and apipingtime override it, and
        // the values from the build's file override both.
        Map<String, String> ini = new HashMap<>(AppRunner.LOCAL);
        ini.putAll(Map.of("baudrate", "" + baudrate, "apipingtime", "10"));
        Properties given = new Properties(); // -Dini.<key>=<value>, written by the build (pom.xml, start-ini)
        File givenFile = new File(System.getProperty("start.ini", "target/start-ini.properties"));
        if (givenFile.exists()) try (FileReader r = new FileReader(givenFile)) { given.load(r); }
        // substring(4) drops the "ini." prefix, so the key "ini.customer" sets the setting
        // "customer".
        for (String key : given.stringPropertyNames()) ini.put(key.substring(4), given.getProperty(key));
        PageShadow.echo = true;
        System.out.println("[start] settings " + ini);
        AppRunner.provision();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The adapter's state before start, compared in the loop to spot each change.
        boolean bluetoothOn = adapter.isEnabled();
        AppRunner.start(ini);
        ActivityManager am = AppRunner.activity.getSystemService(ActivityManager.class);
        DevicePolicyManager dpm = AppRunner.activity.getSystemService(DevicePolicyManager.class);
        System.out.println("[android] lock task " + (am.getLockTaskModeState() == ActivityManager.LOCK_TASK_MODE_LOCKED ? "on" : "off")
                + ", lock task packages " + Arrays.toString(dpm.getLockTaskPackages(new ComponentName(AppRunner.activity, MyAdmin.class))));
        for (android.app.Service service : AppRunner.services)
            System.out.println("[android] service started: " + service.getClass().getSimpleName());
        for (android.app.Notification n : shadowOf(AppRunner.activity.getSystemService(android.app.NotificationManager.class)).getAllNotifications())
            System.out.println("[android] notification: " + n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT));
        File log = new File(Uti.GetPublicDir(), "MYTOUCH.LOG");
        System.out.println("[android] log file " + log + ": " + log.length() + " bytes");
        System.out.println("[start] running for " + seconds + " s; IP command server on localhost:8889, log server on localhost:8888");
        System.out.println("[start] type: cloud <command> | api <command> | board status <A> <B> | board file <type> <text> | quit");

        // typed lines are read on a thread of their own: the app's UI thread may be busy (cloud's "task stop")
        AtomicBoolean quit = new AtomicBoolean();
        Thread reader = new Thread(() -> {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            try {
                for (String line; (line = in.readLine()) != null; ) {
                    // With a limit of 3 the rest of the line stays whole in f[2]: "board file eva
                    // two words" gives type "eva" and text "two words", and "board status 5 7"
                    // gives 5 and 7.
                    String[] f = line.trim().split(" ", 3);
                    if (f[0].equals("quit")) quit.set(true);
                    else if (f[0].equals("cloud") && f.length > 1) cloud.send(f.length == 3 ? f[1] + " " + f[2] : f[1]);
                    else if (f[0].equals("api") && f.length > 1) ApiStandIn.queue(f.length == 3 ? f[1] + " " + f[2] : f[1]);
                    else if (f[0].equals("board") && board != null && f.length == 3 && f[1].equals("status"))
                        board.setStatus(Long.parseLong(f[2].split(" ")[0]), Long.parseLong(f[2].split(" ")[1]));
                    else if (f[0].equals("board") && board != null && f.length == 3 && f[1].equals("file"))
                        board.setFile(f[2].split(" ", 2)[0], f[2].split(" ", 2)[1], false);
                    else System.out.println("[start] not understood");
                }
            } catch (Exception e) {
                // Any error, such as a status line without two numbers, ends the loop and with it
                // all reading of typed lines; the app then runs on until the time is up.
                System.out.println("[start] input: " + e);
            }
        }, "typed lines");
        // Daemon, so a reader still blocked on System.in does not keep the JVM alive after run
        // returns.
        reader.setDaemon(true);
        reader.start();

        BluetoothGattServer gattServer = null;
        int toasts = 0;
        long end = System.currentTimeMillis() + seconds * 1000;
        while (!quit.get() && System.currentTimeMillis() < end) {
            // Each round advances the app by 100 ms of looper time before the checks.
            AppRunner.idle(100);
            List<Toast> shown = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
            // toasts counts the toasts already printed, so each new toast is printed exactly once.
            for (; toasts < shown.size(); toasts++)
                System.out.println("[toast] " + ReflectionHelpers.getField(Shadow.extract(shown.get(toasts)), "text"));
            if (adapter.isEnabled() != bluetoothOn) { // Android reports the adapter's new state
                // Updated before the broadcast, so each change is reported once.
                bluetoothOn = adapter.isEnabled();
                System.out.println("[android] Bluetooth " + (bluetoothOn ? "on" : "off"));
                RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                        .putExtra(BluetoothAdapter.EXTRA_STATE, bluetoothOn ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
            }
            BluetoothGattServer gatt = Glo.myBLueToothLe == null ? null : Glo.myBLueToothLe.bluetoothGattServer;
            // Compared by reference, so a new server object or its disappearance is printed as
            // running or stopped.
            if (gatt != gattServer) {
                gattServer = gatt;
                System.out.println("[android] GATT server " + (gatt == null ? "stopped" : "running"));
            }
        }
    }
}
