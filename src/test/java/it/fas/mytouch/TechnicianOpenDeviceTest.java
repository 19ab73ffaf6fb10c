/*
 * Drives the page's Android bridge at 38400 baud: a readpar is answered, a readpar after closing
 * the device gets no answer, and one after opening it again is answered as before.
 */
package it.fas.mytouch;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Map;

/** The page closes and opens again the USB serial port to the mainboard (stand-in). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageShadow.class)
public class TechnicianOpenDeviceTest {
    @Test
    public void pageOpensTheSerialPortAgain() throws Exception {
        MainboardStandIn board = MainboardStandIn.attach(RuntimeEnvironment.getApplication());
        // The value set for parameter 0 1 is what each answered readpar must echo, as 'ack M1'.
        board.setParam(0, 1, "M1");
        AppRunner.start(Map.of("baudrate", "38400"));
        WebAppInterface page = (WebAppInterface) shadowOf(Glo.web).getJavascriptInterface("Android");
        // Only page output shown after this index is searched, so earlier output cannot satisfy
        // the wait.
        int from = PageShadow.shown.size();
        page.TO_ANDROID_ExecuteCommand("readpar 0 1", "k1", "cb");
        AppRunner.waitFor("cb('k1', 'ack M1', 'readpar 0 1');", from, 30000);

        assertEquals("OK", page.TO_ANDROID_CloseDevice());
        from = PageShadow.shown.size();
        page.TO_ANDROID_ExecuteCommand("readpar 0 1", "k2", "cb");
        // With no reply expected, the runner idles 3 s so a late reply would have time to show
        // before the null check.
        AppRunner.idle(3000);
        assertNull("no answer while closed", PageShadow.find("cb('k2'", from));

        assertEquals("OK", page.TO_ANDROID_OpenDevice());
        page.TO_ANDROID_ExecuteCommand("readpar 0 1", "k3", "cb");
        // The search still starts before the k2 command, which is harmless because only the k3
        // callback matches.
        AppRunner.waitFor("cb('k3', 'ack M1', 'readpar 0 1');", from, 30000);
    }
}
