/*
 * Starts the app on the virtual serial port with a customer, a Bluetooth password and a one-second
 * status interval, then waits until both settings are in force. It then drives the IP command
 * server through LineClient: a wrong login closes the connection, and a right one lets the client
 * send commands, page text and a reload, and receive the status and the page's messages. A second
 * client that is not logged in gets none of them.
 */
package it.fas.mytouch;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Map;

/** The IP command server (8889) as a technician's plain TCP client uses it, on the virtual serial port (baudrate 0). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageShadow.class)
public class TechnicianIpCommandTest {
    @Test
    public void technicianSendsMainboardCommandsOn8889() throws Exception {
        AppRunner.start(Map.of("baudrate", "0", "customer", "C0DE", "bluetoothpassword", "pw42", "timerforcesendstatus", "1000"));
        long end = System.currentTimeMillis() + 20000;
        // Polls in 50 ms steps for up to 20 s until the identification round has set both values.
        while (!"pw42".equals(Glo.bluetoothpassword) || !"C0DE".equals(Glo.interfacecustomer)) {
            assertTrue("identification round did not end", System.currentTimeMillis() < end);
            AppRunner.idle(50);
        }

        try (LineClient c = new LineClient(8889)) {
            c.expect("Hello :-\\) you are one of \\d+ clients! I am .*");
            // The password is the customer followed by the Bluetooth password, so pw41 against the
            // set pw42 is refused.
            c.send("k1 login C0DEpw41");
            c.expect("k1 sorry not logged \\[.*\\]");
            assertNull("closed after a wrong login", c.line(10000));
        }

        WebAppInterface page = (WebAppInterface) shadowOf(Glo.web).getJavascriptInterface("Android");
        try (LineClient c = new LineClient(8889)) {
            c.expect("Hello .*");
            // A line without an id gets a format error but leaves the connection open, so the
            // login follows on it.
            c.send("no-id");
            c.expect("error in format");
            c.send("k2 login C0DEpw42");
            c.expect("k2 logged \\[.*\\]");
            try (LineClient other = new LineClient(8889, "127.0.0.2")) { // connected, not logged in
                other.expect("Hello :-\\) you are one of \\d+ clients! I am .*");
                c.send("k3 readpar 0 1");
                c.expect("k3 ack");
                // For 2.5 s the client that is not logged in must see neither the ack sent to c
                // nor a status line.
                other.none("k3 ack|0 0 0 \\d+", 2500); // neither the answers nor the status
            }

            int from = PageShadow.shown.size();
            c.send("k4 @hello");
            c.expect("k4 ack");
            AppRunner.waitFor("FROM_ANDROID_RenderText(\"k4 @hello\");", from, 10000);
            c.send("k5 reload");
            AppRunner.waitFor("load file:///" + Glo.startPageDir + "/user_interface1/index.html", from, 10000);

            // With timerforcesendstatus at 1000, a status line comes about every second.
            c.expect("0 0 0 \\d+"); // the status, every timerforcesendstatus ms
            assertEquals("SENDED", page.TO_ANDROID_SentToIpClient("from the page"));
            c.expect("@ from the page");
        }
    }
}
