/*
 * Starts the app on the virtual serial port with a customer set, then plays a technician on three
 * ports. On 8889 the default Bluetooth password is refused. On 8888 the log server answers help,
 * unknown commands and getstatus, and shows page commands; its noscheduledstatus and onlystatus
 * switches hold back the scheduled status and the command echoes. After the log client leaves, its
 * reader thread must end. The page then switches on the file server on 8890, which takes uploads
 * behind a 66-byte header, checks their MD5, refuses a name leading out of the folder, and waits
 * again after each connection, even one broken off in the header.
 */
package it.fas.mytouch;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.math.BigInteger;
import java.net.Socket;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Map;

/** The log server (8888), the file server switched on from the page, and the default bluetooth password on 8889. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageShadow.class)
public class TechnicianLogFileTest {
    /**
     * A status line is four numbers separated by spaces.
     */
    static final String STATUS = "\\d+ \\d+ \\d+ \\d+";
    WebAppInterface page;

    @Test
    public void technicianFollowsTheLogAndUploadsFiles() throws Exception {
        AppRunner.start(Map.of("baudrate", "0", "customer", "C0DE"));
        page = (WebAppInterface) shadowOf(Glo.web).getJavascriptInterface("Android");
        long end = System.currentTimeMillis() + 20000;
        while (!"C0DE".equals(Glo.interfacecustomer)) {
            assertTrue("identification round did not end", System.currentTimeMillis() < end);
            AppRunner.idle(50);
        }

        // no bluetooth password set: its default never logs in
        try (LineClient c = new LineClient(8889)) {
            c.send("k1 login C0DE" + Glo.BLUETOOHPASSWORD_DEFAULT);
            c.expect("k1 sorry not logged \\[.*\\]");
        }

        MyLogServerClient reader;
        try (LineClient log = new LineClient(8888)) {
            log.expect("Hello :-\\) you are one of 1 clients!");
            // The server's single client is kept so the test can check later that its thread ends
            // once the connection closes.
            reader = Glo.mylogServer.socketlist.get(0);
            log.send("help");
            log.expect("ok MyTouch Version: \\d+");
            log.expect("onlystatus <yes\\|no> -> show only status message");
            // The command runs from the page, and the log server then shows it together with its
            // ack.
            command("readpar 0 7");
            log.expect("readpar 0 7: ack");
            log.send("bogus");
            log.expect("ko Command not found");

            log.send("noscheduledstatus yes");
            log.expect("ok");
            AppRunner.idle(500);
            // With the scheduled status off, no status line may arrive for 4 s; getstatus below
            // still answers on demand.
            log.none(STATUS, 4000);
            log.send("getstatus");
            log.expect(STATUS);

            // onlystatus: the status still comes, the remote commands no more
            log.send("onlystatus yes");
            log.expect("ok");
            command("readpar 0 8");
            log.send("getstatus");
            // The notRegex fails the test if the echo of readpar 0 8 arrives while onlystatus is
            // on.
            log.expect(STATUS, ".*readpar 0 8.*", 15000);
            log.send("onlystatus maybe");
            log.expect("ko Error in command parameter", ".*readpar 0 8.*", 15000);
            log.send("onlystatus no");
            log.expect("ok", ".*readpar 0 8.*", 15000);
            command("readpar 0 9");
            // Even after onlystatus is turned off, readpar 0 8 must not appear before readpar 0 9,
            // so its echo was dropped rather than held back.
            log.expect("readpar 0 9: ack", ".*readpar 0 8.*", 15000);
        }

        end = System.currentTimeMillis() + 5000;
        while (reader.clientThread.isAlive() && System.currentTimeMillis() < end) AppRunner.idle(50);
        assertFalse("the reader ends once its client left", reader.clientThread.isAlive());

        int from = PageShadow.shown.size();
        page.TO_ANDROID_EnableFileServer(true, "fs");
        AppRunner.waitFor("fs('Waiting connection...'", from, 10000);
        byte[] data = new byte[5000];
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 7);
        // %032x keeps leading zeros, so the digest always has the 32 hex digits the header needs.
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));

        from = upload("technician_file1.txt", data, md5, "MD5 corrisponding. Download completed.");
        assertNotNull(PageShadow.find("fs('READEDPERCENT:100'", from));
        // Every progress percentage reported stays at or below 100.
        for (String l : PageShadow.shown.subList(from, PageShadow.shown.size())) // progress by the size in the header
            if (l.startsWith("fs('READEDPERCENT:")) assertTrue(l, Integer.parseInt(l.replaceAll("\\D", "")) <= 100);
        assertArrayEquals(data, Files.readAllBytes(new File(Glo.startPageDir, "technician_file1.txt").toPath()));

        upload("short.txt", data, md5, "MD5 corrisponding. Download completed."); // the name padded to 20
        assertTrue(new File(Glo.startPageDir, "short.txt").exists());

        upload("technician_file2.txt", data, "0".repeat(32), "ERROR ! MD5 NOT CORRISPONDING");
        assertFalse(new File(Glo.startPageDir, "technician_file2.txt").exists());

        upload("../technicianout.txt", data, md5, "Invalid file name: ../technicianout.txt");
        assertFalse(new File(Glo.startPageDir.getParentFile(), "technicianout.txt").exists());

        from = PageShadow.shown.size();
        // A linger time of 0 makes the close reset the connection after only the name was sent;
        // the upload that follows shows the server waiting again.
        try (Socket s = new Socket("localhost", 8890)) { // the sender breaks off in the header
            s.getOutputStream().write("technician_file3.txt".getBytes());
            s.setSoLinger(true, 0);
        }
        AppRunner.waitFor("fs('Waiting connection...'", from, 10000);
        upload("technician_file3.txt", data, md5, "MD5 corrisponding. Download completed.");
    }

    /** The page runs a mainboard command and waits for its answer. */
    void command(String text) {
        // Starts from the current page index, so only the answer to this call is matched.
        int from = PageShadow.shown.size();
        page.TO_ANDROID_ExecuteCommand(text, "k", "cb");
        AppRunner.waitFor("cb('k', 'ack', '" + text + "');", from, 15000);
    }

    /** Sends the 66-byte header (name 20, size 10, type 4, md5 32) and the bytes; returns the page index it started at. */
    static int upload(String name, byte[] data, String md5, String result) throws Exception {
        int from = PageShadow.shown.size();
        try (Socket s = new Socket("localhost", 8890)) {
            // %-20s pads the name with spaces to 20, %010d zero-pads the size to 10 and %-4s pads
            // "bin" to 4, giving 20 + 10 + 4 + 32 = 66 bytes before the data.
            byte[] header = String.format("%-20s%010d%-4s%s", name, data.length, "bin", md5).getBytes();
            byte[] all = Arrays.copyOf(header, header.length + data.length);
            System.arraycopy(data, 0, all, header.length, data.length);
            s.getOutputStream().write(all);
            // Waited for inside the try, so the socket stays open until the server reports the
            // result.
            AppRunner.waitFor("fs('" + result + "'", from, 15000);
        }
        AppRunner.waitFor("fs('Waiting connection...'", from, 10000); // the server took the next connection
        return from;
    }
}
