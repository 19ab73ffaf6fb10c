package it.fas.mytouch;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattServer;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGattServer;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Map;
import java.util.UUID;

/** A phone, played through Robolectric's Bluetooth shadows, on the app's BLE server; the eva file comes from the mainboard stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageShadow.class)
public class BlueToothLeTest {
    static final UUID SERVICE = id(1), FILE = id(2), MD5 = id(4), FILE_LEN = id(6), LOGIN = id(7), REQUEST = id(8), CLEARDATA = id(9), MOUSE = id(0x11);
    BluetoothDevice phone;

    static UUID id(int n) {
        return UUID.fromString(String.format("00000000-0000-0000-0000-%012x", n));
    }

    static ShadowBluetoothGattServer server() {
        long end = System.currentTimeMillis() + 20000;
        while (Glo.myBLueToothLe == null || Glo.myBLueToothLe.bluetoothGattServer == null) {
            if (System.currentTimeMillis() > end) throw new AssertionError("no GATT server");
            AppRunner.idle(50);
        }
        return Shadow.extract(Glo.myBLueToothLe.bluetoothGattServer);
    }

    /** The phone writes value to characteristic c; returns the server's answer (null: refused or empty). */
    String write(UUID c, String value) {
        ShadowBluetoothGattServer gatt = server();
        int n = gatt.getResponses().size();
        BluetoothGattServer s = Glo.myBLueToothLe.bluetoothGattServer;
        gatt.notifyOnCharacteristicWriteRequest(phone, n, s.getService(SERVICE).getCharacteristic(c), false, true, 0, value.getBytes());
        byte[] r = gatt.getResponses().get(n);
        return r == null ? null : new String(r);
    }

    /** The phone reads characteristic c. */
    String read(UUID c) {
        ShadowBluetoothGattServer gatt = server();
        int n = gatt.getResponses().size();
        BluetoothGattServer s = Glo.myBLueToothLe.bluetoothGattServer;
        gatt.getGattServerCallback().onCharacteristicReadRequest(phone, n, 0, s.getService(SERVICE).getCharacteristic(c));
        return new String(gatt.getResponses().get(n));
    }

    /** Reads c chunk by chunk until an empty chunk, checking the chunk size. */
    String readAll(UUID c) {
        StringBuilder sb = new StringBuilder();
        for (String chunk = read(c); !chunk.isEmpty(); chunk = read(c)) {
            assertTrue(chunk, chunk.length() <= 20);
            sb.append(chunk);
        }
        return sb.toString();
    }

    void refused() {
        assertNull(write(REQUEST, "request"));
        assertNull(write(CLEARDATA, "cleardata"));
        assertNull(write(MOUSE, "12.5,30"));
        assertEquals("notlogged", read(FILE_LEN));
        assertEquals("notlogged", readAll(MD5));
        assertEquals("", read(FILE));
    }

    /** Android's broadcast of the adapter's new state. */
    static void stateChanged(int state) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        AppRunner.idle(200);
    }

    @Test
    public void phoneLogsInAndGetsTheEvaFile() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        MainboardStandIn board = MainboardStandIn.attach(RuntimeEnvironment.getApplication());
        board.setParam(34, 20, "pw1234"); // the bluetooth password, read by the app at the start
        AppRunner.start(Map.of("baudrate", "38400"));
        WebAppInterface page = (WebAppInterface) shadowOf(Glo.web).getJavascriptInterface("Android");
        // Bluetooth is off: once the password is read the app switches it on, Android reports it on, the server starts
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        for (long end = System.currentTimeMillis() + 20000; !adapter.isEnabled() && System.currentTimeMillis() < end; ) AppRunner.idle(50);
        assertNull(Glo.myBLueToothLe.bluetoothGattServer);
        stateChanged(BluetoothAdapter.STATE_ON);
        ShadowBluetoothGattServer gatt = server();
        assertTrue(page.TO_ANDROID_IsBlueToothEnabled());

        phone = adapter.getRemoteDevice("12:34:56:78:9A:BC");
        gatt.notifyConnection(phone);
        assertEquals("12:34:56:78:9A:BC ", page.TO_ANDROID_BlueToothGetConnections());

        // not logged in, then a wrong password: refused
        refused();
        write(LOGIN, "wrong");
        refused();

        // the right password: the file is asked of the mainboard and read in chunks with its length and MD5
        write(LOGIN, "pw1234");
        int from = PageShadow.shown.size();
        assertEquals("ok request", write(REQUEST, "request"));
        AppRunner.waitFor("forcefilerequest: ack", from, 20000);
        String eva = "EVA1*01*0001\r\nVA1*1200*35\r\nCA3*0*0*0\r\nEA2*DO*3\r\n";
        board.setFile("eva", eva, true);
        AppRunner.waitFor("WriteAllFile OK", from, 20000);
        assertEquals("KO fileexist", write(REQUEST, "request"));
        assertEquals(String.valueOf(eva.length()), read(FILE_LEN));
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(eva.getBytes())));
        assertEquals(md5, readAll(MD5));
        assertEquals(eva, readAll(FILE));
        assertEquals("ok file deleted", write(REQUEST, "deletefile"));
        assertFalse(MyBlueToothLe.evafile.exists());

        // requestandclear: the mainboard's interim data is cleared once the new file is there
        from = PageShadow.shown.size();
        assertEquals("ok request and clear", write(REQUEST, "requestandclear"));
        AppRunner.waitFor("forcefilerequest: ack", from, 20000);
        assertNull(PageShadow.find("clearinterimdata", from));
        board.setFile("eva", "EVA2\r\n", true);
        AppRunner.waitFor("clearinterimdata: ack", from, 20000);
        assertEquals("6", read(FILE_LEN));

        assertEquals("ok cleardata", write(CLEARDATA, "cleardata"));
        assertEquals("OK", write(MOUSE, "12.5,30"));

        // a disconnection ends the login
        gatt.notifyDisconnection(phone);
        assertEquals("", page.TO_ANDROID_BlueToothGetConnections());
        gatt.notifyConnection(phone);
        refused();

        // the page stops and starts the server
        page.TO_ANDROID_StartBleServer(false);
        assertTrue(gatt.isClosed());
        assertNull(Glo.myBLueToothLe.bluetoothGattServer);
        page.TO_ANDROID_StartBleServer(true);
        server();
        assertNotNull(Glo.myBLueToothLe.bluetoothGattServer.getService(SERVICE));

        // the page switches Bluetooth off; Android's broadcast stops the server
        page.TO_ANDROID_BlueToothEnable(false);
        assertFalse(page.TO_ANDROID_IsBlueToothEnabled());
        gatt = server();
        stateChanged(BluetoothAdapter.STATE_OFF);
        assertTrue(gatt.isClosed());
    }
}
