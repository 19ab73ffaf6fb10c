/*
 * Starts the app as device owner on the virtual serial port (baudrate 0) and, in one long test,
 * checks the start-up state, the volume-key and typed-password escapes, low memory, the watchdog's
 * wake lock and the restart paths. The start-up checks cover the log file, both socket servers,
 * the watchdog, the notifications, lock task mode, the web view's wiring and its permission
 * answers. The helpers serve that test: exitCode turns System.exit into a returned status through
 * a temporary SecurityManager, greeting reads a server's first line, and type feeds key events to
 * the activity. The steps share the app's global state, so they run in this order: lock task is
 * checked as locked before the volume key drops it.
 */
package it.fas.mytouch;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.webkit.PermissionRequest;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.Socket;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The start as the home app of a provisioned tablet (device owner), without an interface in www, and the kiosk controls. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageShadow.class)
public class KioskTest {

    /**
     * Carries the status handed to System.exit out of the action, so exitCode can return it once
     * the stack has unwound.
     */
    static class Exit extends Error { // an Error: Uti.Restart catches Exception
        final int status;
        Exit(int status) { this.status = status; }
    }

    /** The exit code that action ends the program with, or -1. */
    static int exitCode(Runnable action) {
        // While this manager is installed, a System.exit during the action throws Exit instead of
        // ending the JVM, and every other permission check passes, so the action otherwise runs as
        // usual.
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkExit(int status) { throw new Exit(status); }
            @Override public void checkPermission(Permission perm) { }
        });
        try {
            action.run();
        } catch (Exit e) {
            return e.status;
        } finally {
            // Removed in finally, whether the action returned, exited or threw, so no later code
            // keeps the interception.
            System.setSecurityManager(null);
        }
        // Reached only when the action finished without calling System.exit.
        return -1;
    }

    /**
     * Opens a local connection, reads the first line the server sends, and closes the socket;
     * readLine waits with no timeout until that line or the end of the stream arrives.
     */
    static String greeting(int port) throws Exception {
        try (Socket s = new Socket("localhost", port)) {
            return new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
        }
    }

    static void type(MainActivity activity, String text) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        for (char c : text.toCharArray()) {
            // Digits map to KEYCODE_0 plus the digit and letters to KEYCODE_A plus the offset from
            // 'a': '4' gives KEYCODE_0 + 4 and 'f' gives KEYCODE_A + 5, so text may hold only
            // lowercase letters and digits.
            int code = Character.isDigit(c) ? KeyEvent.KEYCODE_0 + (c - '0') : KeyEvent.KEYCODE_A + (c - 'a');
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        }
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    @Test
    public void startsAsHomeAppAndObeysTheKioskControls() throws Exception {
        // Provisioning comes before start, because the "Owner" toast and the lock-task checks
        // below expect the app to be device owner from its first launch.
        AppRunner.provision();
        MainActivity activity = AppRunner.start(Map.of("baudrate", "0"));
        // Half a second of looper time lets the start-up work posted by the activity and services
        // run before the checks.
        AppRunner.idle(500);

        // the start
        assertTrue(new File(Uti.GetPublicDir(), "MYTOUCH.LOG").length() > 0);
        // Each server counts one client because the greeting socket is its only connection at that
        // moment.
        assertTrue(greeting(8889).startsWith("Hello :-) you are one of 1 clients"));
        assertTrue(greeting(8888).startsWith("Hello :-) you are one of 1 clients"));
        assertTrue(MyWatchDog.running);
        NotificationManager nm = activity.getSystemService(NotificationManager.class);
        // Two notifications are posted; the one with id 2 holds the CLOSE_CLICKED intent that
        // onNewIntent receives near the end.
        assertEquals(2, shadowOf(nm).size());
        Notification close = shadowOf(nm).getNotification(2);
        Intent closeIntent = shadowOf(close.contentIntent).getSavedIntent();
        assertEquals("CLOSE_CLICKED", closeIntent.getAction());
        // device owner: the app alone in lock task mode
        assertTrue(ShadowToast.showedToast("Owner"));
        ComponentName admin = new ComponentName(activity, MyAdmin.class);
        assertArrayEquals(new String[]{"it.fas.mytouch"}, activity.getSystemService(DevicePolicyManager.class).getLockTaskPackages(admin));
        ActivityManager am = activity.getSystemService(ActivityManager.class);
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, am.getLockTaskModeState());
        assertTrue(ShadowToast.showedToast("Home app: it.fas.mytouch:it.fas.mytouch.MainActivity"));
        assertTrue(shadowOf(Glo.web).getJavascriptInterface("Android") instanceof WebAppInterface);
        assertNotNull(PageShadow.find("load file:///android_asset/message.html", 0));
        // the page's files reach no other origin; camera and microphone granted to them alone
        assertFalse(Glo.web.getSettings().getAllowUniversalAccessFromFileURLs());
        List<String> answers = new ArrayList<>();
        // A local file origin and a remote origin go through the same permission handler; the
        // expected answers show the file origin granted and the remote one denied, in that order.
        for (String origin : new String[]{"file:///", "https://example.com/"})
            Glo.webChrome.onPermissionRequest(new PermissionRequest() {
                @Override public Uri getOrigin() { return Uri.parse(origin); }
                @Override public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE}; }
                @Override public void grant(String[] resources) { answers.add("grant " + origin); }
                @Override public void deny() { answers.add("deny " + origin); }
            });
        assertEquals(List.of("grant file:///", "deny https://example.com/"), answers);
        AppRunner.waitFor("MyMessage(\"append\", \"...checking files... wait please\")", 0, 10000);
        assertTrue(Glo.requestModelDownload.get()); // no www/index.html: the interface is to be downloaded
        assertNotNull(Glo.textToSpeech);
        assertNotNull(Glo.myLocation);

        // volume key held: no programming page in www, so the settings screen
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        // The two key-downs, 600 ms of looper time apart, stand for the key being held.
        AppRunner.idle(600);
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        // Leaving for the settings screen also drops lock task mode.
        assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, am.getLockTaskModeState());
        // back from the settings screen: lock task again
        AppRunner.controller.pause().resume();
        assertTrue(ShadowToast.showedToast("resume from back button"));
        assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, am.getLockTaskModeState());

        // typed passwords: fas1234 opens the programming page when present, fas1235 the settings screen
        File debug = new File(Glo.startPageDir, "user_interface1/_programming/debug.html");
        debug.getParentFile().mkdirs();
        Uti.WriteAllFile(debug, "<html></html>");
        // Only page lines after this index are searched, so the earlier load of message.html
        // cannot satisfy the check.
        int from = PageShadow.shown.size();
        type(activity, "fas1234");
        assertNotNull(PageShadow.find("load file:///" + debug.getPath(), from));
        assertEquals(TabletState.PROGRAMMINGPAGE, Glo.tabletstate);
        type(activity, "fas1235");
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        activity.onLowMemory();
        // The low-memory message is looked for only among the lines after from.
        AppRunner.waitFor("*** Low memory state detected ***", from, 5000);

        // the watchdog wakes the screen when it is off
        PowerManager pm = AppRunner.services.get(0).getSystemService(PowerManager.class);
        shadowOf(pm).setIsInteractive(false);
        // Six seconds of looper time let the watchdog notice that the screen is off and take its
        // wake lock.
        AppRunner.idle(6000);
        PowerManager.WakeLock wake = ShadowPowerManager.getLatestWakeLock();
        assertEquals("mytouch:unlock", shadowOf(wake).getTag());
        // The screen is marked on again, so the restart steps below run with it on.
        shadowOf(pm).setIsInteractive(true);

        // restart: none for an hour outside 0..23; else at the hour, by the board's clock
        Uti.InitMyRestartTwo(24, 10);
        assertTrue(ShadowToast.showedToast("Hour to restart readed from mainboard:24. No restart."));
        // Each way out ends with its own status: 2 for GetStatus, 1 for TO_ANDROID_CloseProgram, 3
        // for the alarm receiver and 0 for the close notification's intent.
        assertEquals(2, exitCode(() -> Uti.Restart("GetStatus")));
        assertEquals(1, exitCode(() -> Uti.Restart("TO_ANDROID_CloseProgram")));
        assertEquals(3, exitCode(() -> new AlarmReciever().onReceive(activity, new Intent())));
        assertEquals(0, exitCode(() -> activity.onNewIntent(new Intent("CLOSE_CLICKED"))));
        Glo.hourToRestart = 23;
        Uti.SetVirtualClock("ack 26 12 17 4 22 30 00");
        AppRunner.idle(100);
        assertTrue(ShadowToast.showedToast("Hour to restart:23 board hour:22"));
        // Letting 25 hours pass on the main looper runs past the restart hour, and that restart
        // exits with 3, the same status as the alarm receiver.
        assertEquals(3, exitCode(() -> shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofHours(25))));
    }
}
