/*
 * Runs this device as a Bluetooth LE peripheral that remote clients log in to and read a file
 * from. StartServer checks LE support, registers a receiver for adapter state changes and, once
 * the adapter is on, starts advertising and opens a GATT server with one primary service. A client
 * logs in by writing a password, reads the file length (which reloads the file), then reads the
 * MD5 and the content in 20-character chunks over repeated reads, or writes commands and mouse
 * coordinates. The gatt server callback answers every request and forwards events to the
 * MyBlueToothLeCallBack given at construction. The file text, its MD5, the read cursors and the
 * logged flag are single fields shared by all connected devices.
 */
package it.fas.mytouch;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.ParcelUuid;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class MyBlueToothLe
{
    /**
     * Service and characteristic UUIDs, assigned once in the static block; clients must use the
     * same values to find the service and its characteristics.
     */
    private static UUID MY_SERVICE;
    private static UUID MY_FILE;
    private static UUID MY_IDDEVICE;
    private static UUID MY_MD5;
    private static UUID CLIENT_CONFIG;
    private static UUID MY_FILE_LEN;
    private static UUID MY_LOGIN;
    private static UUID MY_REQUEST_FILE;
    private static UUID MY_CLEARDATA;
    private static UUID MY_NOTIFY;
    private static UUID MY_MOUSEPOSITION;

    static
    {
        MY_SERVICE      = UUID.fromString("00000000-0000-0000-0000-000000000001");
        MY_FILE         = UUID.fromString("00000000-0000-0000-0000-000000000002");
        MY_IDDEVICE     = UUID.fromString("00000000-0000-0000-0000-000000000003");
        MY_MD5          = UUID.fromString("00000000-0000-0000-0000-000000000004");
        // Used only as the descriptor attached to MY_NOTIFY.
        CLIENT_CONFIG   = UUID.fromString("00000000-0000-0000-0000-000000000005");
        MY_FILE_LEN     = UUID.fromString("00000000-0000-0000-0000-000000000006");
        MY_LOGIN        = UUID.fromString("00000000-0000-0000-0000-000000000007");
        MY_REQUEST_FILE = UUID.fromString("00000000-0000-0000-0000-000000000008");
        MY_CLEARDATA    = UUID.fromString("00000000-0000-0000-0000-000000000009");
        MY_NOTIFY       = UUID.fromString("00000000-0000-0000-0000-000000000010");
        MY_MOUSEPOSITION= UUID.fromString("00000000-0000-0000-0000-000000000011");
    }

    public BluetoothGattServer bluetoothGattServer;
    public BluetoothManager bluetoothManager;
    /**
     * True when the last file request was "requestandclear" and false for plain "request"; only
     * RequestNewFile sets it.
     */
    public boolean erasedataaftersavefile;
    String deviceid = "";
    MyBlueToothLeCallBack myBlueToothLeCallBack;
    Context context;
    /**
     * counter numbers the dbg log lines; counter2 numbers the notify payloads built by GetNotify.
     */
    int counter=0;
    int counter2=0;
    private BluetoothLeAdvertiser bluetoothLeAdvertiser;
    private BluetoothGattService service;
    /**
     * Read cursor into the MD5 string, advanced by chunksize on each MD5 read and reset to 0 once
     * a read returns no bytes.
     */
    private int md5index = 0;
    /**
     * Read cursor into fileconent; reset by SetFile, RequestNewFile, DeleteFile and GetFileLen,
     * and after a read that returns no bytes.
     */
    int fileconentindex = 0;
    /**
     * A non-empty value means a file is pending, and the "request" commands then answer "KO
     * fileexist" instead of asking for a new file.
     */
    String fileconent = "";
    String fileconentMD5 = "";
    /**
     * Written by SetFile, reread by GetFileLen and deleted by DeleteFile or when SetFile fails to
     * write it.
     */
    public static File evafile = new File(Uti.GetPublicDir(), "evaforbluetooth.txt" );
    /**
     * Login state of the device that made the latest read request; onCharacteristicReadRequest
     * refreshes it from loggedDevices before GetFile, GetMd5 or GetFileLen check it.
     */
    private boolean logged = false;
    /**
     * Devices whose last MY_LOGIN write matched the password; the write handlers check this set
     * directly.
     */
    private final Set<BluetoothDevice> loggedDevices = new HashSet<>();
    /**
     * Set by StartServer and cleared by StopBleServer or an unsupported-device check, so a second
     * StartServer call is refused.
     */
    private boolean serverstarted = false;
    /**
     * Characters per read response; a 45-character file is served as 20, 20 and 5 characters, then
     * an empty read that resets the cursor.
     */
    int chunksize = 20;
    /**
     * Devices that SendNotify pushes to: added on connect, removed on disconnect, with no login
     * required.
     */
    public Set<BluetoothDevice> registeredDevices = new HashSet<>();

    /**
     * Only obtains the BluetoothManager; nothing is advertised or served until StartServer.
     */
    public MyBlueToothLe(Context context, MyBlueToothLeCallBack myBlueToothLeCallBack)
    {
        this.context = context;
        this.myBlueToothLeCallBack = myBlueToothLeCallBack;
        bluetoothManager = (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
    }

    public void SetDeviceId(String deviceid)
    {
        this.deviceid = deviceid;
    }

    public String GetDeviceId()
    {
        return deviceid;
    }

    /**
     * Prefixes each log line with a running count, e.g. "3) md5 request".
     */
    void dbg(String message)
    {
        counter++;
        String msg = String.format("%d) %s", counter, message);
        Log.d("dino", msg);
    }

    /**
     * Stores new content and its MD5 for clients to fetch, rewinds the content cursor and writes
     * the text to evafile. If writing fails the file is deleted, but fileconent and the MD5 keep
     * the new values.
     */
    public void SetFile(String filecontent, String fileconentMD5)
    {
        dbg("ble:" + fileconentMD5);
        fileconentindex = 0;
        fileconent = filecontent;
        this.fileconentMD5 = fileconentMD5;
        try
        {
            Uti.WriteAllFile(evafile, filecontent);
            myBlueToothLeCallBack.onMessage("setfile", "file created");
        }
        catch (Exception e)
        {
            Uti.Log(e.getMessage());
            e.printStackTrace();
            evafile.delete();
            myBlueToothLeCallBack.onMessage("setfile error", e.getMessage());
        }
    }


    /**
     * Returns false when the device has no adapter (null) or lacks the LE feature, and true
     * otherwise.
     */
    boolean CheckBluetoothSupport(BluetoothAdapter bluetoothAdapter)
    {
        if (bluetoothAdapter == null)
        {
            dbg("Bluetooth is not supported");
            return false;
        }

        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
        {
            dbg("Bluetooth LE is not supported");
            return false;
        }
        return true;
    }

    /**
     * Advertises a connectable service with no timeout, carrying the service UUID and the device
     * name. It returns early when the adapter gives no advertiser, as Android does while Bluetooth
     * is off.
     */
    public void StartAdvertising()
    {
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();

        bluetoothLeAdvertiser = bluetoothAdapter.getBluetoothLeAdvertiser();

        if(bluetoothLeAdvertiser == null)
        {
            Log.d("stucco","Failed to create advertiser");
            return;
        }

        AdvertiseSettings advSettings = new AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_BALANCED)
                .setConnectable( true )
                .setTimeout( 0 )
                .setTxPowerLevel( AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM )
                .build();

        AdvertiseData advData = new AdvertiseData.Builder()
                                .setIncludeDeviceName(true)
                                .setIncludeTxPowerLevel(false)
                                .addServiceUuid( new ParcelUuid(MY_SERVICE))
                                .build();

        // Advertise under the last 8 characters of the device id
        String mydeviceidpart;
        // An id of "ABCDEFGHIJKL" gives "EFGHIJKL"; an id of 8 or fewer characters is used whole.
        if(Glo.mydeviceid.length()>8)
        {
            mydeviceidpart = Glo.mydeviceid.substring(Glo.mydeviceid.length()-8);
        }
        else
        {
            mydeviceidpart = Glo.mydeviceid;
        }

        // The name is set before advertising starts so that the included device name carries the
        // id part.
        bluetoothAdapter.setName(mydeviceidpart);
        bluetoothLeAdvertiser.startAdvertising(advSettings, advData, advertiseCallback);

    }

    /**
     * Does nothing when StartAdvertising never obtained an advertiser.
     */
    public void StopAdvertising()
    {
        if(bluetoothLeAdvertiser == null)
        {
            return;
        }

        bluetoothLeAdvertiser.stopAdvertising(advertiseCallback);
    }

    /**
     * Reports the advertising result as a log line and a toast; a failure carries the
     * AdvertiseCallback error code.
     */
    private AdvertiseCallback advertiseCallback = new AdvertiseCallback()
    {

        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect)
        {
            Log.d("stucco", "LE Advertise Started.");
            Uti.ShowToast("BLE server Started " + bluetoothManager.getAdapter().getName());
        }

        @Override
        public void onStartFailure(int errorCode)
        {
            Log.d("stucco", "LE Advertise Failed: " +    errorCode);
            Uti.ShowToast("BLE server failed to start: " + errorCode);
        }
    };

    /**
     * Builds the service and keeps it in the service field, which SendNotify reads. File, id, MD5,
     * length and notify characteristics are readable and notifiable; login, request, clear-data
     * and mouse characteristics only accept writes. Only MY_NOTIFY gets the client configuration
     * descriptor.
     */
    public BluetoothGattService CreateMyService()
    {
        service = new BluetoothGattService(MY_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);

        BluetoothGattDescriptor configDescriptor = new BluetoothGattDescriptor(CLIENT_CONFIG,
                                                                               BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);

        BluetoothGattCharacteristic myfile = new BluetoothGattCharacteristic(MY_FILE, BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ,BluetoothGattCharacteristic.PERMISSION_READ);
        service.addCharacteristic(myfile);

        BluetoothGattCharacteristic myiddevice = new BluetoothGattCharacteristic(MY_IDDEVICE, BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ,BluetoothGattCharacteristic.PERMISSION_READ);
        service.addCharacteristic(myiddevice);

        BluetoothGattCharacteristic mymd5 = new BluetoothGattCharacteristic(MY_MD5, BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ,BluetoothGattCharacteristic.PERMISSION_READ);
        service.addCharacteristic(mymd5);

        BluetoothGattCharacteristic myfilelen = new BluetoothGattCharacteristic(MY_FILE_LEN, BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ,BluetoothGattCharacteristic.PERMISSION_READ);
        service.addCharacteristic(myfilelen);

        BluetoothGattCharacteristic mylogin = new BluetoothGattCharacteristic(MY_LOGIN, BluetoothGattCharacteristic.PROPERTY_WRITE,BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(mylogin);

        BluetoothGattCharacteristic myrequestfile = new BluetoothGattCharacteristic(MY_REQUEST_FILE, BluetoothGattCharacteristic.PROPERTY_WRITE,BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(myrequestfile);

        BluetoothGattCharacteristic mycleardata = new BluetoothGattCharacteristic(MY_CLEARDATA, BluetoothGattCharacteristic.PROPERTY_WRITE,BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(mycleardata);

        BluetoothGattCharacteristic mymouseposition = new BluetoothGattCharacteristic(MY_MOUSEPOSITION, BluetoothGattCharacteristic.PROPERTY_WRITE,BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(mymouseposition);

        BluetoothGattCharacteristic mynotify = new BluetoothGattCharacteristic(MY_NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ,BluetoothGattCharacteristic.PERMISSION_READ);
        mynotify.addDescriptor(configDescriptor);
        service.addCharacteristic(mynotify);


        return service;
    }

    /**
     * Needs StartBleServer to have run first, since it uses both service and bluetoothGattServer.
     * Each call builds one new payload, e.g. "ciao 1" and then "ciao 2", and sends the same value
     * to every registered device as a notification without confirmation.
     */
    public void SendNotify()
    {
        BluetoothGattCharacteristic car = service.getCharacteristic(MY_NOTIFY);
        byte[] bytes = GetNotify();
        car.setValue(bytes);

        for(BluetoothDevice device : registeredDevices)
        {
            dbg("send to: "+device.getAddress());
            bluetoothGattServer.notifyCharacteristicChanged(device, car, false);
        }
    }

    private BluetoothGattServerCallback gattServerCallback = new BluetoothGattServerCallback()
    {
        @Override
        public void onConnectionStateChange(BluetoothDevice device, final int status, int newState)
        {
            // A device is registered for notifications as soon as it connects, before any login.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                myBlueToothLeCallBack.onMessage("CONNECTED", device.getAddress());
                dbg("BluetoothDevice CONNECTED: " + device);
                myBlueToothLeCallBack.onConnected(device);
                registeredDevices.add(device);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Disconnecting drops the login, so a device must write MY_LOGIN again after
                // reconnecting.
                logged = false;
                loggedDevices.remove(device);
                myBlueToothLeCallBack.onMessage("DISCONNECTED", device.getAddress());
                dbg("BluetoothDevice DISCONNECTED: " + device);
                //Remove device from any active subscriptions
                registeredDevices.remove(device);
                myBlueToothLeCallBack.onDisconnected(device);
            }
        }

        @Override
        public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset,
                                                BluetoothGattCharacteristic characteristic)
        {

            long now = System.currentTimeMillis();

            // Refreshes the shared flag from this device's state before any Get method checks it.
            logged = loggedDevices.contains(device);

            if(MY_FILE.equals(characteristic.getUuid())==true)
            {
                dbg("Read file request");
                // Answers with the next content chunk and reports the progress to the callback.
                SendFile(device, requestId);
            }
            else if(MY_IDDEVICE.equals(characteristic.getUuid())==true)
            {
                dbg("iddevice request");
                myBlueToothLeCallBack.onMessage("ACTION", "iddevice request");
                // The device id is served without a login check.
                bluetoothGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, GetIdDevice());
            }
            else if(MY_MD5.equals(characteristic.getUuid())==true)
            {
                dbg("md5 request");
                myBlueToothLeCallBack.onMessage("ACTION", "md5 request");
                bluetoothGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, GetMd5());
            }
            else if(MY_FILE_LEN.equals(characteristic.getUuid())==true)
            {
                dbg("file len request");
                bluetoothGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, GetFileLen());
            }
            else if(MY_NOTIFY.equals(characteristic.getUuid())==true)
            {
                dbg("notify request");
                // Reading MY_NOTIFY also advances counter2, so reads and notifications share one
                // sequence.
                bluetoothGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, GetNotify());

            }
            else
            {
                dbg("Invalid Characteristic Read: " + characteristic.getUuid());
                // Any other readable UUID, such as a write-only characteristic, gets GATT_FAILURE.
                bluetoothGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_FAILURE, 0, null);
                return;
            }
        }


        @Override
        public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId,
                                                 BluetoothGattCharacteristic characteristic, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value)
        {
            super.onCharacteristicWriteRequest(device, requestId, characteristic, preparedWrite, responseNeeded, offset, value);

            dbg("onCharacteristicWriteRequest yheeeeeee");

            if(MY_LOGIN.equals(characteristic.getUuid())==true)
            {
                // The bytes are decoded with the platform default charset and must equal
                // Glo.bluetoothpassword exactly.
                String password = new String(value);
                dbg("login request");
                if(password.equals(Glo.bluetoothpassword)==true)
                {
                    logged = true;
                    loggedDevices.add(device);
                }
                else
                {
                    logged = false;
                    loggedDevices.remove(device);
                }
                // Success is returned whether or not the password matched; the client sees the
                // result only when later reads return "notlogged".
                bluetoothGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null); //<----- NECESSARIO
            }
            else if(MY_REQUEST_FILE.equals(characteristic.getUuid())==true)
            {
                // Commands are refused with GATT_FAILURE for devices not in loggedDevices.
                if(loggedDevices.contains(device)==false)
                {
                    dbg("Not logged: " + characteristic.getUuid());
                    bluetoothGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_FAILURE, 0, null);
                    return;
                }

                String cmd = new String(value);
                String response = "KO request";
                // "request" asks the callback for a new file only when no content is pending. An
                // unrecognised command keeps the "KO request" text but still gets GATT_SUCCESS.
                if(cmd.equals("request")==true)
                {
                    response = "ok request";
                    if(fileconent.length()>0)
                    {
                        response = "KO fileexist";
                        myBlueToothLeCallBack.onMessage("RequestNewFile", response);
                    }
                    else
                    {
                        RequestNewFile("audit requested", false);
                    }
                }
                else if(cmd.equals("requestandclear")==true)
                {
                    response = "ok request and clear";
                    if(fileconent.length()>0)
                    {
                        response = "KO fileexist";
                        myBlueToothLeCallBack.onMessage("RequestNewFile", response);
                    }
                    else
                    {
                        RequestNewFile("audit requested and clear data", true);
                    }
                }
                else if(cmd.equals("deletefile")==true)
                {
                    response ="ok file deleted";
                    DeleteFile();
                }

                // The status is always GATT_SUCCESS here; the outcome travels in the UTF-8 reply
                // text.
                bluetoothGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, response.getBytes(StandardCharsets.UTF_8));
            }
            else if(MY_CLEARDATA.equals(characteristic.getUuid())==true)
            {
                if(loggedDevices.contains(device)==false)
                {
                    dbg("Not logged: " + characteristic.getUuid());
                    bluetoothGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_FAILURE, 0, null);
                    return;
                }

                String cmd = new String(value);
                String response = "KO cleardata";
                // Only the reply text is chosen here; no data is changed by this branch.
                if(cmd.equals("cleardata")==true)
                {
                    response = "ok cleardata";
                }

                bluetoothGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, response.getBytes(StandardCharsets.UTF_8));
            }
            else if(MY_MOUSEPOSITION.equals(characteristic.getUuid())==true)
            {
                if(loggedDevices.contains(device)==false)
                {
                    dbg("Not logged: " + characteristic.getUuid());
                    bluetoothGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_FAILURE, 0, null);
                    return;
                }

                String coordinates = new String(value);
                dbg(coordinates);

                // Expects "x,y", e.g. "12.5,30" gives x 12.5 and y 30, and fields after the second
                // are ignored. A missing comma or a non-number throws inside the try and is
                // answered with GATT_FAILURE.
                String[] xy = coordinates.split(",");
                float x, y;
                try
                {
                    x = Float.parseFloat(xy[0]);
                    y = Float.parseFloat(xy[1]);
                }
                catch (Exception e)
                {
                    bluetoothGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_FAILURE, 0, null);
                    return;
                }

                dbg(String.format("x:%f y:%f", x, y));
                myBlueToothLeCallBack.onMousePosition(x,y);

                bluetoothGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, "OK".getBytes(StandardCharsets.UTF_8));
            }
            else
            {
                dbg("Invalid Characteristic Write: " + characteristic.getUuid());
                bluetoothGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_FAILURE, 0, null);
                return;
            }

        }
    };

    /**
     * On failure it shows a toast and leaves bluetoothGattServer null, so no service is added.
     */
    public void StartBleServer()
    {
        bluetoothGattServer = bluetoothManager.openGattServer(context, gattServerCallback);
        if (bluetoothGattServer == null)
        {
            Uti.ShowToast("MyBlueToothLe.StartServer Unable to create GATT server");
            Log.d("stucco", "MyBlueToothLe.StartServer Unable to create GATT server");
            return;
        }
        bluetoothGattServer.addService(CreateMyService());
    }
    /**
     * Empties the pending content so that reads return nothing until SetFile supplies a new file;
     * evafile itself is left in place.
     */
    private void RequestNewFile(String message, boolean erasedata)
    {
        fileconentindex = 0;
        fileconent = "";
        fileconentMD5 = "";
        erasedataaftersavefile = erasedata;
        myBlueToothLeCallBack.onRequestNewFile();
        myBlueToothLeCallBack.onMessage("RequestNewFile", message);

    }

    /**
     * Unlike RequestNewFile, this also deletes evafile, so a later GetFileLen finds no file to
     * load.
     */
    private void DeleteFile()
    {
        fileconentindex = 0;
        fileconent = "";
        fileconentMD5 = "";
        evafile.delete();
        myBlueToothLeCallBack.onMessage("deletefile", "file deleted");
    }

    /**
     * Clamps the range to the text, e.g. length 45, start 40, len 20 gives substring(40, 45); a
     * start of 45 or more gives "".
     */
    private String GetSubString(String text, int start, int len)
    {
        int strlen = text.length();
        if(start>=strlen)
        {
            return "";
        }

        if(start+len > strlen)
        {
            len = strlen - start;
        }

        return text.substring(start,start+len);
    }
    /**
     * Returns the next chunk and advances the cursor by a full chunksize even when the chunk is
     * shorter. The first empty chunk resets the cursor, so the following read starts over. When
     * not logged in it returns empty bytes and leaves the cursor as it is.
     */
    private byte[] GetFile()
    {
        if(logged==false)
        {
            return "".getBytes();
        }

        String chunk = GetSubString(fileconent, fileconentindex, chunksize);
        fileconentindex += chunksize;
        byte[] bytes = chunk.getBytes();
        if(bytes.length==0)
        {
            fileconentindex = 0;
        }

        return bytes;
    }

    /**
     * The progress uses the cursor after it has advanced, so a 45-character file reports 20, 40,
     * 60, and then 0 after the empty read.
     */
    void SendFile(BluetoothDevice device, int requestId)
    {
        bluetoothGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, GetFile());
        myBlueToothLeCallBack.onFileProgress(fileconent.length(), fileconentindex);
    }

    /**
     * Builds "ciao " plus the next counter2 value, so every call returns a new payload.
     */
    private byte[] GetNotify()
    {
        counter2++;
        return ("ciao " + counter2).getBytes();
    }

    /**
     * Concatenating with "" turns a null id into the text "null".
     */
    private byte[] GetIdDevice()
    {
        return (""+Glo.mydeviceid).getBytes();
    }

    /**
     * When not logged in, the text "notlogged" is served through the same cursor. A 32-character
     * hex MD5 comes back as 20 and 12 characters, then an empty read that rewinds the cursor.
     */
    private byte[] GetMd5()
    {
        String md5 = fileconentMD5;
        if(logged==false)
        {
            md5 = "notlogged";
        }
        String chunk = GetSubString(md5, md5index, chunksize);
        md5index += chunksize;
        byte[] bytes = chunk.getBytes();
        if(bytes.length==0)
        {
            md5index = 0;
        }

        return bytes;
    }

    /**
     * Reloads fileconent from evafile, recomputes its MD5 and rewinds the content cursor, so
     * clients read the length before the MD5 and the chunks. If reading fails it returns "0" and
     * fileconent keeps its previous value.
     */
    private byte[] GetFileLen()
    {
        String len = "0";
        if(logged==false)
        {
            return "notlogged".getBytes();
        }
        try
        {
            fileconent = Uti.ReadAllFile(evafile.getPath());
            fileconentMD5 = Uti.MD5_Hash(fileconent);
            len = String.valueOf(fileconent.length());
        }
        catch (IOException e)
        {
            Uti.Log(e.getMessage());
            e.printStackTrace();
        }
        fileconentindex = 0;
        return len.getBytes();
    }

    /**
     * Clearing serverstarted here lets a later StartServer call run again.
     */
    public void StopBleServer()
    {
        if(bluetoothGattServer == null)
        {
            return;
        }

        bluetoothGattServer.close();
        bluetoothGattServer = null;
        serverstarted = false;
    }

    /**
     * Returns false when the server is already started or LE is unsupported. When the adapter is
     * off it only enables it, and bluetoothReceiver starts the services once STATE_ON arrives.
     */
    public boolean StartServer()
    {
        if(serverstarted == true)
        {
            Uti.ShowToast("Server already started!!");
            return false;
        }

        Log.d("stucco", "MyBlueToothLe.StartServer");

        // Set before the checks so that repeated calls are refused at once, and rolled back only
        // when support is missing.
        serverstarted = true;

        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        if(CheckBluetoothSupport(bluetoothAdapter) == false)
        {
            serverstarted = false;
            Uti.ShowToast("BLE Not supported");
            return false;
        }

        // Registered before the adapter is enabled so that the STATE_ON broadcast is caught.
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        context.registerReceiver(bluetoothReceiver, filter);


        if(!bluetoothAdapter.isEnabled())
        {
            Log.d("stucco", "MyBlueToothLe.StartServer Bluetooth is currently disabled...enabling");
            bluetoothAdapter.enable();
        }
        else
        {
            Log.d("stucco", "MyBlueToothLe.StartServer Bluetooth enabled...starting services");
            StartAdvertising();
            StartBleServer();
        }

        return true;
    }

    /**
     * Servers and advertising are stopped only while the adapter is on. unregisterReceiver throws
     * IllegalArgumentException when the receiver was never registered, which is caught and logged.
     */
    public void StopServer()
    {
        if(bluetoothManager == null)
        {
            dbg("Server already stopped");
            return;
        }
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        if(bluetoothAdapter.isEnabled())
        {
            StopBleServer();
            StopAdvertising();
        }

        try
        {
            context.unregisterReceiver(bluetoothReceiver);
        }
        catch (IllegalArgumentException e)
        {
            dbg(e.getMessage());
        }

        Uti.ShowToast("Server BLE stopped");
    }

    /**
     * Starts advertising and the GATT server each time the adapter turns on and stops them when it
     * turns off; intermediate states are ignored. A missing state extra counts as STATE_OFF.
     */
    private BroadcastReceiver bluetoothReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
            switch (state)
            {
                case BluetoothAdapter.STATE_ON:
                    StartAdvertising();
                    StartBleServer();
                    break;
                case BluetoothAdapter.STATE_OFF:
                    StopBleServer();
                    StopAdvertising();
                    break;
                default:
                    break;
            }
        }
    };

}
