package it.fas.mytouch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Does the host's part: writes the settings file, starts the Application and MainActivity as Android would,
 * and keeps the main looper running. One start per JVM (surefire forks a JVM for each test class).
 */
public class AppRunner {
    public static MainActivity activity;
    public static ActivityController<MainActivity> controller;
    public static final List<Service> services = new ArrayList<>();

    /** Writes www/myini.txt with the given keys over the defaults the app itself writes. */
    public static void writeIni(Map<String, String> keys) throws Exception {
        File ini = new File(new File(Uti.GetPublicDir(), "www"), Glo.MYINIFILENAME);
        ini.getParentFile().mkdirs();
        ini.delete();
        Glo.WriteEmptyIniFile(ini);
        JSONObject obj = new JSONObject(Uti.ReadAllFile(ini.getPath()));
        for (Map.Entry<String, String> e : keys.entrySet()) obj.put(e.getKey(), e.getValue());
        Uti.WriteAllFile(ini, obj.toString(2));
    }

    /** The stand-ins on this machine, unless the test says otherwise: no run looks up the app's own server names. */
    static final Map<String, String> LOCAL = Map.of("server", "localhost", "port", "5432",
            "apiserver", "http://localhost:8080/api", "serverlistremotereadaddress", "localhost");

    /** The tablet the app is made for, before the start: MyAdmin as device owner, with Bluetooth LE. */
    public static void provision() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setDeviceOwner(new ComponentName(app, MyAdmin.class));
    }

    /** Settings file, Application.onCreate, MainActivity through onCreate/onStart/onResume and the posted MyInit. */
    public static MainActivity start(Map<String, String> ini) throws Exception {
        Map<String, String> keys = new java.util.HashMap<>(LOCAL);
        keys.putAll(ini);
        ini = keys;
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        writeIni(ini);
        RuntimeEnvironment.getApplication().onCreate(); // the Application starts after its settings file is there
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Android creates the services that the app starts
        Intent started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<? extends Service> service = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
            services.add(Robolectric.buildService(service, started).create().startCommand(0, 1).get());
        }
        idle(200);
        return activity;
    }

    /** Keeps the main looper running for ms of real time, its clock following the real one. */
    public static void idle(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        } while (System.currentTimeMillis() < end);
    }

    /** Runs the main looper until the page was shown a line containing text (searching from index from), or fails after ms. */
    public static String waitFor(String text, int from, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            String line = PageShadow.find(text, from);
            if (line != null) return line;
            idle(50);
        }
        throw new AssertionError("the page was not shown \"" + text + "\" within " + ms + " ms");
    }
}
