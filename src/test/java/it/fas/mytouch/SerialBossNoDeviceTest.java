package it.fas.mytouch;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Map;

/** A baud rate set but no USB device: the app keeps running and reports the board unreachable; a board plugged in later is opened once permitted. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageShadow.class)
public class SerialBossNoDeviceTest {

    @Test
    public void noDeviceThenPluggedIn() throws Exception {
        MainActivity activity = AppRunner.start(Map.of("baudrate", "38400"));
        ISerialBoss port = Glo.commandBoss.serialBoss;
        assertTrue(port instanceof SerialBoss);
        assertFalse(port.Open());

        // the engine goes on: each status request fails to write (err 1) and the page is told
        AppRunner.waitFor("FROM_ANDROID_SendStatus(0, 0, 1, ", 0, 20000);
        int from = PageShadow.shown.size();
        new WebAppInterface(activity).TO_ANDROID_ExecuteCommand("setboudrate 9600", "k", "cb");
        AppRunner.waitFor("cb('k', 'ko boudrate changed error', 'setboudrate 9600');", from, 10000);

        // plugged in without permission: still not opened; with permission it opens and the board answers
        MainboardStandIn board = MainboardStandIn.attach(activity);
        board.setStatus(9, 2);
        UsbManager usb = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
        UsbDevice device = usb.getDeviceList().values().iterator().next();
        shadowOf(usb).revokePermission(device, activity.getPackageName());
        assertFalse(port.Open());
        shadowOf(usb).addOrUpdateUsbDevice(device, true);
        assertTrue(port.Open());
        AppRunner.waitFor("FROM_ANDROID_SendStatus(9, 2, 0, ", PageShadow.shown.size(), 20000);
    }
}
