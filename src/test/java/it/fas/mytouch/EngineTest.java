package it.fas.mytouch;

import static org.junit.Assert.*;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The engine on the virtual port (baudrate 0): status polling, identification round, page commands, firmware transfer. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageShadow.class)
public class EngineTest {

    /** Test-local board in front of the app's virtual port: records the text commands and answers those in replies itself ("" = no answer). */
    static class Board implements ISerialBoss {
        final SerialBossVirtual port;
        final Map<String, String> replies = new ConcurrentHashMap<>();
        final List<String> seen = new CopyOnWriteArrayList<>();
        final byte[] buf = new byte[CommandBoss.BUFFERSIZE];
        final FrameBoss codec = new FrameBoss(buf, new byte[CommandBoss.BUFFERSIZE]);

        Board(ISerialBoss port) {
            this.port = (SerialBossVirtual) port;
        }

        public void Write(byte[] b, int size) throws Exception {
            codec.InitReceived();
            int len = 0;
            for (int i = 0; i < size && len == 0; i++) len = codec.DecodeFrame(b[i]);
            String text = len > 0 && buf[1] == 23 ? new String(buf, 2, len - 2) : null;
            if (text != null) seen.add(text);
            String reply = text == null ? null : replies.get(text);
            if (reply == null) port.Write(b, size);
            else if (!reply.isEmpty()) {
                byte[] payload = ("\u0001\u0017" + reply).getBytes();
                byte[] frame = new byte[CommandBoss.BUFFERSIZE];
                int n = codec.EncodeFrame(payload, payload.length, frame, frame.length);
                port.NewDataReceived(java.util.Arrays.copyOf(frame, n));
            }
        }

        public boolean Open() { return true; }
        public void Close() { }
        public void ChangeBaudRate(int baudrate) { }
    }

    static void until(BooleanSupplier done, String what) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            AppRunner.idle(50);
        }
    }

    static int tick(String line) {
        Matcher m = Pattern.compile("FROM_ANDROID_SendStatus\\(0, 0, 0, (\\d+)\\)").matcher(line);
        assertTrue(line, m.find());
        return Integer.parseInt(m.group(1));
    }

    @Test
    public void engineOnTheVirtualPort() throws Exception {
        MainActivity activity = AppRunner.start(Map.of("baudrate", "0", "bluetoothpassword", "inipw"));

        // status polled and shown, idle board, tick rising
        int first = tick(AppRunner.waitFor("FROM_ANDROID_SendStatus(", 0, 20000));
        int at = PageShadow.shown.size();
        assertTrue(tick(AppRunner.waitFor("FROM_ANDROID_SendStatus(", at, 20000)) > first);

        // identification round: bare acks keep the defaults, the ini values win, the file is written, the API client runs
        until(() -> !Glo.askForDataWaiting.get(), "the identification round");
        JSONObject ident = new JSONObject(Uti.ReadAllFile(new File(Glo.startPageDir, "myidentification.txt").getPath()));
        assertEquals("http://localhost:8080/api", ident.getString("apiserver"));
        assertEquals("localhost", ident.getString("server"));
        AppRunner.waitFor("FROM_ANDROID_ApiLog", 0, 20000);

        // a command from the page comes back to its callback
        at = PageShadow.shown.size();
        new WebAppInterface(activity).TO_ANDROID_ExecuteCommand("readpar 0 1", "k", "cb");
        AppRunner.waitFor("cb('k', 'ack', 'readpar 0 1');", at, 20000);

        Board board = new Board(Glo.commandBoss.serialBoss);
        Glo.commandBoss.serialBoss = board;

        // ask for data: "ack <value>" sets the value, another reply keeps it and is shown as an error
        board.replies.put("readpar 0 11", "ack M777");
        board.replies.put("readpar 0 1", "ack VM42");
        board.replies.put("readpar 0 12", "nak 5");
        String customization = Glo.interfacecustomization;
        at = PageShadow.shown.size();
        Uti.AskForData("test");
        until(() -> !Glo.askForDataWaiting.get(), "the second identification round");
        assertEquals("M777", Glo.interfaceinterface);
        assertEquals("VM42", Glo.machinemodel);
        assertEquals(customization, Glo.interfacecustomization);
        assertTrue(AppRunner.waitFor("nak 5", at, 20000).contains("interfacecustomization"));
        assertEquals("VM42", new JSONObject(Uti.ReadAllFile(new File(Glo.startPageDir, "myidentification.txt").getPath())).getString("model"));

        // the bluetooth password: the settings file's wins over the board's, in the round and when MainActivity's readpar 34 20 is answered
        board.replies.put("readpar 34 20", "ack boardpw");
        Uti.AskForData("test");
        until(() -> !Glo.askForDataWaiting.get(), "the third identification round");
        assertEquals("inipw", Glo.bluetoothpassword);
        long answered = ShadowToast.shownToastCount();
        Glo.commandBoss.CreateCommand("readpar 34 20", "bluetoothpassword", "", "bluetoothaskfordata", 1000);
        until(() -> ShadowToast.shownToastCount() > answered && "BLE Not supported".equals(ShadowToast.getTextOfLatestToast()),
                "the BLE server's start after the answer");
        assertEquals("inipw", Glo.bluetoothpassword);

        // firmware through the update's firmware state: the zip unzipped into www, the file named in myfirmware.txt sent line by line
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(Glo.startPageDir, "FW1.zip")))) {
            zip.putNextEntry(new ZipEntry("fw1.hex"));
            zip.write(":10A\r\n:10B\r\n:00C\r\n".getBytes());
        }
        Uti.WriteAllFile(new File(Glo.startPageDir, Glo.MYFIRMWAREFILENAME), "fw1.hex");
        board.seen.clear();
        at = PageShadow.shown.size();
        UpdateInterface update = new UpdateInterface();
        update.SetFirmwareUpdate(true);
        update.Update("", "FW1", false);
        for (int i = 1; i <= 5; i++) AppRunner.waitFor("MyMessage(\"update\", \"" + i + " 5\")", at, 20000);
        AppRunner.waitFor("firmware sent", at, 20000);
        assertEquals(List.of("writepar 255;255;0;start", "writepar :10A", "writepar :10B", "writepar :00C", "writepar 255;255;0;end"),
                board.seen.stream().filter(s -> s.startsWith("writepar")).toList());

        // a reply that is not ack stops the transfer: the rows still queued are dropped
        Uti.WriteAllFile(new File(Glo.startPageDir, "fw2.hex"), ":20A\n:20B\n:20C\n");
        Uti.WriteAllFile(new File(Glo.startPageDir, Glo.MYFIRMWAREFILENAME), "fw2.hex");
        board.replies.put("writepar :20A", "nak 9");
        board.seen.clear();
        at = PageShadow.shown.size();
        Glo.firmwareTask.SendFirmwareUpdateToProgramm();
        assertTrue(AppRunner.waitFor("nak 9", at, 20000).contains("error"));
        AppRunner.waitFor("Deleted:writepar 255;255;0;end", at, 20000);
        AppRunner.idle(1500);
        assertEquals(List.of("writepar 255;255;0;start", "writepar :20A"),
                board.seen.stream().filter(s -> s.startsWith("writepar")).toList());
        assertNull(PageShadow.find("MyMessage(\"update\", \"2 5\")", at));

        // a payload that does not fit the frame: nothing encoded, nothing written past its end
        assertEquals(0, board.codec.EncodeFrame(new byte[3], 3, new byte[4], 4));

        // a settings file without a newer key and with a number that is not one: kept as it is, its other values read
        File ini = new File(Glo.startPageDir, Glo.MYINIFILENAME);
        JSONObject older = new JSONObject(Uti.ReadAllFile(ini.getPath()));
        older.remove("trafficsaving");
        older.put("apipingtime", "ten");
        Uti.WriteAllFile(ini, older.toString(2));
        Glo.ReadMyLocalIni();
        assertEquals(older.toString(2), Uti.ReadAllFile(ini.getPath()));
        assertEquals("inipw", MyIni.bluetoothpassword);
        assertEquals(900, MyIni.apipingtime);
    }
}
