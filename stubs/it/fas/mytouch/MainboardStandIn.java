package it.fas.mytouch;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the mainboard (the machine's board behind the USB serial adapter), not the real device.
 * Under Robolectric it attaches a CDC serial device (one data interface, bulk IN and OUT) to the
 * UsbManager with permission, reads the frames the app writes on the connection the app opened (the
 * shadow connection's outgoing stream; found through Glo.commandBoss.serialBoss, as Robolectric lists
 * no open connections), decodes them with FrameBoss and answers through the shadow's writeIncomingData:
 * status (command 1) with the status word set by setStatus; command 23 texts: readpar/writepar on a
 * parameter table, readclock with the current time, getfile/hub314getfile + getblock/hub314getblock
 * serving a file given by setFile in blocks until a bare ack (then its request bit drops; getfile with
 * no file waiting is answered nak), anything else ack.
 * Around the shadows' pipes: its IN endpoint announces 1-byte packets (the shadow's UsbRequest waits
 * for a whole packet, so every byte reaches the app at once), it polls the app's frames, and it flushes
 * its answers (the shadows write their pipes without waking the reader, which would see them only on
 * its next 1 s poll).
 * Attach it before the app starts (CommandBoss opens the port in FasEngine.Init), or before the page's
 * TO_ANDROID_OpenDevice. Usage: MainboardStandIn board = MainboardStandIn.attach(context);
 * board.setStatus(a, b); board.setParam(0, 20, "id"); board.setFile("eva", text, false).
 */
public class MainboardStandIn {
    static final int BLOCK = 128;
    static final Map<String, Long> BITS = Map.of("prog", 0x20000L, "event", 0x400000L, "eva", 0x800000L, "log", 0x1000000L, "paysys", 0x200000L);

    public volatile long statusA, statusB;
    final Map<String, String> params = new ConcurrentHashMap<>();
    final Map<String, String> files = new ConcurrentHashMap<>();
    final Map<String, Boolean> nocloud = new ConcurrentHashMap<>();
    String sending;
    int offset;

    public static MainboardStandIn attach(Context context) {
        UsbInterface data = new UsbInterface(0, 0, "data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        data.setEndpoints(new UsbEndpoint[]{
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 1, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration config = new UsbConfiguration(1, "serial", 0x80, 50);
        config.setInterfaces(new UsbInterface[]{data});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1234, 0x5678, UsbConstants.USB_CLASS_COMM, 0, 0,
                "fas", "mainboard", "1.0", new UsbConfiguration[]{config}, "0001", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "0001";
                    }
                });
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        MainboardStandIn board = new MainboardStandIn();
        Thread t = new Thread(board::Run, "mainboard");
        t.setDaemon(true);
        t.start();
        return board;
    }

    public void setStatus(long a, long b) {
        statusA = a;
        statusB = b;
    }

    /** The value readpar "group index" answers. */
    public void setParam(int group, int index, String value) {
        params.put(group + " " + index, value);
    }

    public String getParam(int group, int index) {
        return params.get(group + " " + index);
    }

    /** A file of the type (prog, event, eva, log, paysys) ready to be read: raises its request bit. */
    public synchronized void setFile(String type, String content, boolean noCloud) {
        files.put(type, content);
        nocloud.put(type, noCloud);
        statusA |= BITS.get(type);
    }

    void Run() {
        FrameBoss frames = new FrameBoss(new byte[CommandBoss.BUFFERSIZE], new byte[CommandBoss.BUFFERSIZE]);
        byte[] chunk = new byte[256];
        UsbDeviceConnection conn = null;
        InputStream fromApp = null;
        while (true) {
            try {
                ISerialBoss port = Glo.commandBoss == null ? null : Glo.commandBoss.serialBoss;
                UsbDeviceConnection c = port instanceof SerialBoss ? ((SerialBoss) port).connection : null;
                if (c != conn) {
                    conn = c;
                    fromApp = c == null ? null : shadowOf(c).getOutgoingDataStream();
                    frames.InitReceived();
                }
                // polled: the shadow writes its pipe without waking a waiting reader
                if (fromApp == null || fromApp.available() == 0) {
                    Thread.sleep(fromApp == null ? 20 : 1);
                    continue;
                }
                int n = fromApp.read(chunk);
                for (int i = 0; i < n; i++) {
                    int len = frames.DecodeFrame(chunk[i]);
                    if (len == 0) continue;
                    byte[] payload = Arrays.copyOf(frames.GetReceivedBuffer().buffer, len);
                    frames.InitReceived();
                    byte[] answer = Answer(payload);
                    if (answer == null) continue;
                    byte[] frame = new byte[CommandBoss.BUFFERSIZE];
                    int framelen = frames.EncodeFrame(answer, answer.length, frame, frame.length);
                    shadowOf(conn).writeIncomingData(Arrays.copyOf(frame, framelen));
                    // the shadow does not flush the pipe to the app's UsbRequest: wake its reader now, not on its next 1 s poll
                    OutputStream toApp = ReflectionHelpers.getField(Shadow.extract(conn.requestWait()), "incomingDataPipedOutputStream");
                    toApp.flush();
                }
            } catch (Exception e) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException ie) {
                    return;
                }
            }
        }
    }

    /** The payload answering a request payload (address 1, command, data), or null for another address. */
    byte[] Answer(byte[] request) {
        if (request[0] != 1) return null;
        if (request[1] == 1) {
            long a = statusA;
            return new byte[]{1, 1, (byte) statusB, (byte) (a >> 24), (byte) (a >> 16), (byte) (a >> 8), (byte) a};
        }
        String text = Reply(new String(request, 2, request.length - 2, StandardCharsets.UTF_8));
        byte[] t = text.getBytes(StandardCharsets.UTF_8);
        byte[] answer = new byte[t.length + 2];
        answer[0] = 1;
        answer[1] = request[1];
        System.arraycopy(t, 0, answer, 2, t.length);
        return answer;
    }

    synchronized String Reply(String text) {
        String[] f = text.split(" ");
        switch (f[0]) {
            case "readpar":
                return "ack " + params.getOrDefault(f[1] + " " + f[2], "");
            case "writepar": {
                // writepar group;index;0;value[;]
                String[] w = text.substring(9).split(";", 4);
                if (w.length == 4) params.put(w[0] + " " + w[1], w[3].endsWith(";") ? w[3].substring(0, w[3].length() - 1) : w[3]);
                return "ack";
            }
            case "readclock": {
                LocalDateTime t = LocalDateTime.now();
                return String.format("ack %02d %02d %02d %d %02d %02d %02d", t.getYear() % 100, t.getMonthValue(), t.getDayOfMonth(),
                        t.getDayOfWeek().getValue(), t.getHour(), t.getMinute(), t.getSecond());
            }
            case "getfile":
            case "hub314getfile": {
                String type = f.length > 1 ? f[1] : "";
                if (!files.containsKey(type)) return "nak no file " + type;
                sending = type;
                offset = 0;
                return nocloud.get(type) ? "ack nocloud" : "ack";
            }
            case "getblock":
            case "hub314getblock": {
                String content = sending == null ? "" : files.get(sending);
                if (offset < content.length()) {
                    String block = content.substring(offset, Math.min(offset + BLOCK, content.length()));
                    offset += BLOCK;
                    return "ack " + block;
                }
                if (sending != null) {
                    files.remove(sending);
                    statusA &= ~BITS.get(sending);
                    sending = null;
                }
                return "ack";
            }
            default:
                return "ack";
        }
    }
}
