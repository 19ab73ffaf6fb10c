/*
 * Talks to the mainboard over a USB CDC-ACM serial line. Open picks a communications-class device,
 * finds its control and data interfaces and bulk endpoints, claims the data interface, sets the
 * line coding and starts a reader thread that queues one UsbRequest after another. The connection
 * field is shared by that thread, Write, ChangeBaudRate and Close: null means closed, and the
 * reader stops as soon as it no longer holds the connection it was started with. Subclasses supply
 * NewDataReceived, called on the reader thread.
 */
package it.fas.mytouch;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * The mainboard's serial line over a USB CDC-ACM adapter (Android's USB host API). Open finds the
 * attached device of the class that @xml/device_filter names, claims its data interface, sets the
 * line to MyIni.baudrate 8N1 and reads on its own thread, handing every chunk to NewDataReceived.
 */
public abstract class SerialBoss implements ISerialBoss {
    /**
     * Milliseconds for the control and bulk transfers.
     */
    static final int TIMEOUT = 1000;
    Context context;
    /**
     * Volatile because the reader thread, Write and Close read it from different threads.
     */
    volatile UsbDeviceConnection connection;
    UsbInterface dataInterface;
    UsbEndpoint endpointIn, endpointOut;
    UsbRequest request;
    /**
     * Sent as the index of the SET_LINE_CODING request.
     */
    int controlInterface;

    public SerialBoss(Context context) {
        this.context = context;
    }

    public abstract void NewDataReceived(byte[] data);

    public boolean Open() {
        // Already open: nothing is reopened and no second reader starts.
        if (connection != null) return true;
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        UsbDevice device = null;
        // If several CDC devices are attached, the last one listed is used.
        for (UsbDevice d : usbManager.getDeviceList().values()) {
            // @xml/device_filter: CDC class devices
            if (d.getDeviceClass() == UsbConstants.USB_CLASS_COMM) device = d;
        }
        if (device == null) {
            Uti.Log("SerialBoss: no USB serial device attached");
            return false;
        }
        // Permission is not requested here; without it Open just reports failure.
        if (!usbManager.hasPermission(device)) {
            Uti.Log("SerialBoss: no permission for " + device.getDeviceName());
            return false;
        }
        UsbInterface data = null;
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface itf = device.getInterface(i);
            if (itf.getInterfaceClass() == UsbConstants.USB_CLASS_COMM) controlInterface = itf.getId();
            if (itf.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA) data = itf;
        }
        if (data == null) {
            Uti.Log("SerialBoss: no data interface on " + device.getDeviceName());
            return false;
        }
        // Bulk endpoints only, sorted by direction; an interrupt endpoint is skipped.
        for (int i = 0; i < data.getEndpointCount(); i++) {
            UsbEndpoint ep = data.getEndpoint(i);
            if (ep.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
            if (ep.getDirection() == UsbConstants.USB_DIR_IN) endpointIn = ep;
            else endpointOut = ep;
        }
        UsbDeviceConnection conn = usbManager.openDevice(device);
        // claimInterface with force true detaches any kernel driver from the interface.
        if (conn == null || !conn.claimInterface(data, true)) {
            Uti.Log("SerialBoss: cannot open " + device.getDeviceName());
            if (conn != null) conn.close();
            return false;
        }
        dataInterface = data;
        try {
            // A failed line coding is only logged; the port still opens at whatever rate the
            // adapter had.
            SetLineCoding(conn, MyIni.baudrate);
        } catch (IOException e) {
            Uti.Log("SerialBoss: " + e.getMessage());
        }
        UsbRequest req = new UsbRequest();
        req.initialize(conn, endpointIn);
        // The request and connection are set before the thread starts, since its loop tests
        // connection against conn.
        request = req;
        connection = conn;
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                // the request's buffer is one IN packet
                ByteBuffer buf = ByteBuffer.allocate(endpointIn.getMaxPacketSize());
                try {
                    // The loop ends once Close sets connection to null or another Open replaces
                    // it.
                    while (connection == conn) {
                        buf.clear();
                        if (!req.queue(buf)) break;
                        // requestWait blocks until a queued request completes; any other result
                        // ends the reader.
                        if (conn.requestWait() != req) break;
                        // The buffer is reused by the next request, so each chunk is copied out
                        // before NewDataReceived gets it.
                        if (buf.position() > 0) NewDataReceived(Arrays.copyOf(buf.array(), buf.position()));
                    }
                } catch (Exception e) {
                    Uti.Log("SerialBoss reader: " + e.getMessage());
                }
                Uti.Log("SerialBoss reader stopped");
            }
        });
        reader.start();
        Uti.Log("SerialBoss: opened " + device.getDeviceName() + " at " + MyIni.baudrate);
        return true;
    }

    /** CDC-ACM SET_LINE_CODING: baud rate (little endian), 1 stop bit, no parity, 8 data bits. */
    void SetLineCoding(UsbDeviceConnection conn, int baudrate) throws IOException {
        // 115200 is 0x0001C200, giving bytes 0x00 0xC2 0x01 0x00, then 0 for one stop bit, 0 for
        // no parity and 8 data bits.
        byte[] coding = {(byte) baudrate, (byte) (baudrate >> 8), (byte) (baudrate >> 16), (byte) (baudrate >> 24), 0, 0, 8};
        // 0x21 is a host-to-interface class request, 0x20 SET_LINE_CODING; a negative result means
        // the transfer failed.
        if (conn.controlTransfer(0x21, 0x20, 0, controlInterface, coding, coding.length, TIMEOUT) < 0)
            throw new IOException("set line coding " + baudrate + " failed");
    }

    public void Write(byte buffer[], int size) throws Exception {
        UsbDeviceConnection conn = connection;
        if (conn == null) throw new IOException("serial port not open");
        // A negative count from the bulk transfer is turned into an exception for the caller.
        if (conn.bulkTransfer(endpointOut, buffer, size, TIMEOUT) < 0) throw new IOException("bulkTransfer failed");
    }

    public void Close() throws Exception {
        UsbDeviceConnection conn = connection;
        if (conn == null) return;
        // Cleared first so the reader loop sees the close; cancel then wakes its waiting request
        // before the interface and connection are released.
        connection = null;
        request.cancel();
        conn.releaseInterface(dataInterface);
        conn.close();
        request.close();
        Uti.Log("SerialBoss: closed");
    }

    public void ChangeBaudRate(int baudrate) throws IOException {
        UsbDeviceConnection conn = connection;
        if (conn == null) throw new IOException("serial port not open");
        // Sends a new line coding on the open connection without reopening it.
        SetLineCoding(conn, baudrate);
    }
}
