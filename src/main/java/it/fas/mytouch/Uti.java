/*
 * Static helpers that work on the global state held in Glo and serve the activity, the websocket
 * and the API client. They drive the WebView by evaluating JavaScript calls, many of them posted
 * to the UI thread. They start the update downloads, manage device-owner lock task mode, screen,
 * audio and Wi-Fi settings, and move files between the start-page directory and documents the user
 * picks. Zipping, file copies, saves and the websocket loop run on their own threads and report
 * back to the page through FROM_ANDROID_RenderText. Identification values pass between the INI, a
 * JSON file in the start-page directory and the Glo fields, and AskForData queues board reads for
 * them. Init must run before SaveDirToDisk, because that method reads the flag Init creates.
 */
package it.fas.mytouch;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class Uti {
    /**
     * Counts each entry into MyDeviceAdmin, including the repeat calls that MyRestoreFailedAdmin
     * schedules after a failure.
     */
    static int countDeviceAdnmin = 0;
    /**
     * Progress counter for the zip callbacks in SaveDirToDisk. It is reset to zero at the start of
     * each run and throttles page updates to one in fifty.
     */
    static int _zipcounter = 0;
    /**
     * Last error text reported by the zipper during SaveDirToDisk. It is cleared at the start of
     * each run.
     */
    static String _ziperror = "";
    static int _counttelemetryTick = 0;
    /**
     * Stops SaveDirToDisk from starting a second run while one is active. It is set before the
     * worker thread starts and cleared by the finish, error and exception paths. It stays null
     * until Init runs.
     */
    public static AtomicBoolean _savetodiskrunning;

    /**
     * Creates the running flag for SaveDirToDisk in the cleared state. It must run first, because
     * SaveDirToDisk reads the flag without a null check.
     */
    public static void Init() {
        Uti._savetodiskrunning = new AtomicBoolean();
        Uti._savetodiskrunning.set(false);
    }

    /**
     * Opens the system Settings screen. Lock task is stopped first, because while it is active the
     * system keeps activities of packages that aren't allowed from coming to the front. The two
     * Glo flags set around the launch are left for other code to read when the user comes back.
     */
    public static void ShowTabletSettings() {
        MyLockTask(false);
        Glo.resumeFromBackButton.set(true);
        Intent intent = new Intent(Settings.ACTION_SETTINGS);
        Glo.activity.startActivity(intent);
        Glo.backbuttonrequired = true;
    }

    /**
     * Gives up device-owner status for this package. After this, isDeviceOwnerApp in MyDeviceAdmin
     * returns false and that method only shows the not-owner toast.
     */
    public static void RemoveOwner() {
        DevicePolicyManager mDPM = (DevicePolicyManager) Glo.activity.getSystemService(Context.DEVICE_POLICY_SERVICE);
        mDPM.clearDeviceOwnerApp(Glo.activity.getPackageName());
    }


    /**
     * Base directory for files written outside the app's private storage. From Android 11 on it is
     * the app-specific external files directory; earlier versions use the shared Downloads
     * directory. SaveDirToDisk builds its zip path here.
     */
    public static String GetPublicDir() {
        String res;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // for android >= 11 (r)
            res = Glo.application.getExternalFilesDir("").getPath();
        } else {
            res = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();
        }
        return res;
    }

    /**
     * Applies MyIni.rotation to the activity on the UI thread. Only the four strings tested below
     * change the orientation; any other value leaves it as it is, and a null value throws inside
     * the try and is printed. True is returned as soon as the work is posted, before it runs.
     */
    public static boolean RotateScreen() {
        Glo.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    String rotation = MyIni.rotation;
                    Uti.Log("rotation: " + rotation);
                    if (rotation.equals("portrait"))
                        Glo.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    else if (rotation.equals("landscape"))
                        Glo.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    else if (rotation.equals("reverse_portrait"))
                        Glo.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                    else if (rotation.equals("reverse_landscape"))
                        Glo.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        return true;
    }


    /**
     * Expects exactly two fields: the first is ignored and the second is an integer level. For
     * example, {"battery", "40"} runs "dumpsys battery set level 40". A non-numeric level throws
     * NumberFormatException, which is shown as a toast and returns false. True only means exec
     * started the process, since its exit status isn't read.
     */
    public static boolean SetBattery(String[] fields) {
        boolean ret = true;
        if (fields.length != 2) return false;
        try {
            int perc = Integer.parseInt(fields[1]);
            String cmd = String.format("dumpsys battery set level %d", perc);
            Uti.ShowToast(cmd);
            Runtime.getRuntime().exec(cmd);
        } catch (Exception e) {
            ShowToast(e.getMessage());
            ret = false;
        }
        return ret;
    }

    /**
     * Returns the ANDROID_ID value from secure settings, read through the activity's content
     * resolver.
     */
    public static String GetDeviceId() {
        String androidId = Settings.Secure.getString(Glo.activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        return androidId;
    }

    /**
     * Returns the same value as GetDeviceId. LoadIdentificationParametersLocally uses it as the
     * device id when no identification file exists.
     */
    public static String GetMACAddress() {
        return GetDeviceId();
    }


    /**
     * Posts notification id, whose tap opens MainActivity with action set on the intent. On
     * Android 8 and later, the channel "my_channel_id" is registered on every call; registering an
     * existing id again doesn't add a second channel. Posting again with the same id replaces the
     * earlier notification.
     */
    static void SendNotify(String action, String text, int icon, int id) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "My Notification Channel";
            String description = "Description of my notification channel";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;

            NotificationChannel channel = new NotificationChannel("my_channel_id", name, importance);
            channel.setDescription(description);

            // Register the channel with the system
            NotificationManager notificationManager = Glo.activity.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(Glo.activity, "my_channel_id")
                .setSmallIcon(R.drawable.ic_stat_name)
                .setContentTitle("mytouch")
                .setContentText(text)
                .setAutoCancel(false)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);

        Intent intent = new Intent(Glo.activity, MainActivity.class);
        intent.setAction(action);
        // Both calls from SendNotifyForReturn use request code 0. Their intents differ in action,
        // so the system keeps two separate PendingIntents instead of reusing one.
        PendingIntent pendingIntent = PendingIntent.getActivity(Glo.activity, 0, intent, PendingIntent.FLAG_MUTABLE);
        builder.setContentIntent(pendingIntent);


        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(Glo.activity);
        notificationManager.notify(id, builder.build());
    }

    /**
     * Posts two notifications with ids 1 and 2 so both stay visible at once. MainActivity tells
     * the taps apart by the action string.
     */
    public static void SendNotifyForReturn() {

        SendNotify("RETURN_CLICKED", "Click here to return", R.drawable.ic_stat_name, 1);
        SendNotify("CLOSE_CLICKED", "Click here to close mytouch", R.drawable.ic_stat_name, 2);
    }

    /**
     * Works only when this package is device owner. In that case the package is put on the
     * lock-task allow list and lock task is started; otherwise only a toast is shown. Any
     * exception leads to MyRestoreFailedAdmin, which calls this method again after 100 ms.
     */
    public static void MyDeviceAdmin() {
        Log("MyLockTask:MyDeviceAdmin ");
        Uti.countDeviceAdnmin++;

        try {
            DevicePolicyManager myDevicePolicyManager = (DevicePolicyManager) Glo.activity.getSystemService(Context.DEVICE_POLICY_SERVICE);
            ComponentName adminComponent = new ComponentName(Glo.activity, MyAdmin.class);

            if (myDevicePolicyManager.isDeviceOwnerApp(Glo.activity.getPackageName())) {
                ShowToast("Owner");
                Log("MyLockTask:MyDeviceAdmin 1");

                String[] packages = {Glo.activity.getPackageName()};
                Log("MyLockTask:MyDeviceAdmin 2");

                // The allow list is set before MyLockTask(true), so the lock task starts with this
                // package already permitted.
                myDevicePolicyManager.setLockTaskPackages(adminComponent, packages);
                Log("MyLockTask:MyDeviceAdmin 3");

                Uti.MyLockTask(true);
                Log("MyLockTask:MyDeviceAdmin 4");
            } else {
                ShowToast("MyLockTask:Not owner");
            }
        } catch (Exception eee) {
            Log("MyLockTask:" + eee.getMessage());
            Glo.mylog.Log("MyLockTask:" + eee.getMessage());
            MyRestoreFailedAdmin();
        }
    }


    /**
     * Adds or clears FLAG_KEEP_SCREEN_ON on the activity window. The window is changed on the UI
     * thread through runOnUiThread, so callers can be on any thread.
     */
    public static void KeepScreenOn(boolean on) {
        Glo.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (on)
                    Glo.activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                else
                    Glo.activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
    }


    /**
     * Reports whether the active network, of whatever type, is connected or connecting. With no
     * active network it returns false.
     */
    public static boolean IsWifiConnected() {
        ConnectivityManager cm = (ConnectivityManager) Glo.activity.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
        return isConnected;
    }

    /**
     * Reports whether the Wi-Fi radio is enabled, not whether it is connected. Any exception is
     * logged and gives false.
     */
    public static boolean GetWifiState() {
        try {
            WifiManager wifiManager = (WifiManager) Glo.activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            return wifiManager.isWifiEnabled();
        } catch (Exception e) {
            Log(e.getMessage());
        }
        return false;

    }

    /**
     * Requests the radio state change. Exceptions are only logged, so the caller gets no signal
     * that it failed.
     */
    public static void EnableWifi(boolean enable) {
        try {
            WifiManager wifiManager = (WifiManager) Glo.activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifiManager.setWifiEnabled(enable);
        } catch (Exception e) {
            Log(e.getMessage());
        }

    }

    /**
     * Calls returnJsFunction on the UI thread with one single-quoted string argument. htmlEncode
     * turns <, >, &, " and ' into entities, so a quote in text can't end the literal early; for
     * example, O'Neil arrives as O&#39;Neil. The function name is inserted as is.
     */
    public static void CallJsFunction(String returnJsFunction, String text) {
        Glo.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    String text1 = TextUtils.htmlEncode(text);
                    String response;
                    response = String.format("%s('%s');", returnJsFunction, text1);
                    Glo.web.evaluateJavascript(response, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Prepares a value for a single-quoted JavaScript literal. Backslashes are doubled, single
     * quotes become the &#39; entity, and every CR and LF is removed. For example, a\b's followed
     * by a newline becomes a\\b&#39;s. Null is returned as null.
     */
    public static String EscapeParameter(String par) {
        if (par == null) return null;
        par = par.replace("\\", "\\\\");
        par = par.replaceAll("'", "&#39;");
        par = par.replaceAll("(\r\n|\n|\r)", "");
        return par;
    }

    /**
     * Calls jsFunction on the UI thread with three escaped string arguments. A null parameter
     * stays null after EscapeParameter, and String.format writes it as the text null, so the
     * script receives the string 'null'.
     */
    public static void FROM_ANDROID_SendResult(String jsFunction, String param0, String param1, String param2) {
        Glo.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String par0, par1, par2;
                par0 = EscapeParameter(param0);
                par1 = EscapeParameter(param1);
                par2 = EscapeParameter(param2);

                String response;
                response = String.format("%s('%s', '%s', '%s');", jsFunction, par0, par1, par2);
                Uti.Log("@@@" + response);
                Glo.web.evaluateJavascript(response, null);
            }
        });
    }


    /**
     * Passes text to the page's FROM_ANDROID_RenderText. JSONObject.quote builds a double-quoted
     * literal with quotes, backslashes and control characters escaped, so any text becomes a valid
     * JavaScript string. Worker threads report progress through here; the call is queued on the UI
     * thread and skipped while the WebView doesn't exist.
     */
    public static void FROM_ANDROID_RenderText(String text1) {
        Glo.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (Glo.web == null) return;
                    Glo.web.evaluateJavascript(String.format("FROM_ANDROID_RenderText(%s);", JSONObject.quote(text1)), null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Forwards a command to the page's FROM_ANDROID_SendToInterface. The script's return value
     * reaches the callback as a JSON-encoded string and is routed back to the sender. When from is
     * "api" it goes to the API client; otherwise it goes over the websocket in a response built
     * from the original text and uid.
     */
    public static void FROM_ANDROID_SendToInterface(String text1, String uid1, String from) {
        Glo.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (Glo.web == null) return;
                    Glo.web.evaluateJavascript(String.format("FROM_ANDROID_SendToInterface(%s, %s);", JSONObject.quote(text1), JSONObject.quote(uid1)), new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {
                            try {
                                // A null from throws here and is caught below, so no response is
                                // sent for that command.
                                if (from.equals("api")) {
                                    Glo.apiClient.SendResponseToCommand(uid1, s);
                                } else {
                                    Glo.fasWebSocketClient.SendMessage(ParseCommandReceived.CreateResponse(text1, "response", uid1, s));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Speaks text at once. QUEUE_FLUSH drops anything still queued, and a fresh GUID serves as the
     * utterance id.
     */
    public static void Speack(String text1) {
        Glo.textToSpeech.speak(text1, TextToSpeech.QUEUE_FLUSH, null, CreateGuid());
    }


    /**
     * Overload that calls any page function funcName1 with two quoted string arguments. The
     * websocket listener uses it to log each received message through FROM_ANDROID_WebSocketLog.
     */
    public static void FROM_ANDROID_RenderText(String funcName1, String type1, String text1) {
        Glo.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (Glo.web == null) return;
                    String cmd = String.format("%s(%s, %s);", funcName1, JSONObject.quote(type1), JSONObject.quote(text1));
                    Glo.web.evaluateJavascript(cmd, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Pushes four numbers to the page's FROM_ANDROID_SendStatus. %d writes the long and int values
     * as decimal integers, so they need no quoting.
     */
    public static void FROM_ANDROID_SendStatus(long statusA, long statusB, int err, long tickStatus) {
        Glo.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Glo.web.evaluateJavascript(String.format("FROM_ANDROID_SendStatus(%d, %d, %d, %d);", statusA, statusB, err, tickStatus), null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Logs the text under the "dino" tag and shows a short toast, both on the UI thread, so it can
     * be called from worker threads.
     */
    public static void ShowToast(String text1) {
        Glo.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (Glo.activity == null) Log("Error writing " + text1);
                    else {
                        Log.d("dino", text1);
                        Toast.makeText(Glo.activity, text1, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });;
    }


    /**
     * Removes public.pem from the start-page directory. It returns false when the file wasn't
     * there or couldn't be deleted.
     */
    public static boolean DeletePublicKey() {
        File filename = new File(Glo.startPageDir, "public.pem");
        return filename.delete();
    }

    public static boolean FileExist(String filename) {
        File myFile = new File(filename);
        return myFile.exists();
    }

    public static boolean FileExist(File file) {
        return file.exists();
    }

    /**
     * Replaces the file's content, creating the file first if it is missing; a FileWriter without
     * append truncates it. Every path that returns gives true, and failures come out as
     * exceptions.
     */
    public static boolean WriteAllFile(File file, String content) throws Exception {
        boolean rc = true;
        if (!file.exists()) {
            file.createNewFile();
        }
        FileWriter fw = new FileWriter(file.getAbsoluteFile());
        BufferedWriter bw = new BufferedWriter(fw);
        bw.write(content);
        bw.flush();
        bw.close();
        return rc;
    }

    /**
     * Blocks until an exclusive lock on the whole file is held. The RandomAccessFile and its
     * channel stay open while the lock lives. Closing lock.channel() releases both the lock and
     * the file, and that cleanup is the caller's job.
     */
    public static FileLock FileLock(File file) throws IOException {
        FileChannel channel = new RandomAccessFile(file, "rw").getChannel();

        FileLock lock = channel.lock();
        return lock;
    }


    /**
     * Reads the whole file through a 1 KiB buffer. ByteArrayOutputStream.toString decodes with the
     * platform default charset, which is UTF-8 on Android.
     */
    public static String ReadAllFile(String filename) throws IOException {
        FileInputStream fis = new FileInputStream(new File(filename));
        // the bytes are decoded once at the end, so a character split between two reads stays whole
        java.io.ByteArrayOutputStream fileContent = new java.io.ByteArrayOutputStream();

        byte[] buffer = new byte[1024];

        int n;
        while ((n = fis.read(buffer)) != -1) {
            fileContent.write(buffer, 0, n);
        }
        fis.close();
        return fileContent.toString();
    }


    /**
     * Reads the file in one read sized to its length and Base64-encodes the bytes. Base64.DEFAULT
     * wraps the output into 76-character lines, one for each 57 input bytes, and ends it with a
     * line break.
     */
    public static String ReadAllBynaryFile(String filename) throws IOException {
        File a_file = new File(filename);

        FileInputStream fis = new FileInputStream(new File(filename));

        int length = (int) a_file.length();
        byte[] buffer = new byte[length];
        fis.read(buffer);
        fis.close();

        String encodedData = Base64.encodeToString(buffer, Base64.DEFAULT);

        return encodedData;
    }


    /**
     * Hex-encodes the bytes at two digits each. Adding 0x100 forces a three-digit hex value whose
     * first digit is then dropped, which keeps leading zeros. For example, byte 0x0A gives 0x10A,
     * then "10a", then "0a"; byte -1 masks to 255, giving "1ff" and then "ff".
     */
    public static String convertHashToString(byte[] md5Bytes) {
        String returnVal = "";
        for (int i = 0; i < md5Bytes.length; i++) {
            returnVal += Integer.toString((md5Bytes[i] & 0xff) + 0x100, 16).substring(1);
        }
        return returnVal.toString();
    }


    /**
     * Starts an engine update for Glo.mytouchname after switching the WebView to message.html on a
     * white background and clearing pageLoaded. The Update* methods below repeat this page switch
     * and get their object from CreateUpdate, so starting one closes any update already held.
     */
    public static void UpdateEngine(boolean remote) {
        Glo.pageLoaded = false;
        Glo.web.loadUrl("file:///android_asset/message.html");
        Glo.web.setBackgroundColor(Color.WHITE);

        if (remote) Glo.message.AddMessage("Try to contact server...");
        UpdateInterface update = CreateUpdate();
        update.SetEngineUpdate(true);
        update.Update(Glo.updateUrl, Glo.mytouchname, remote);
    }

    /**
     * True only when an update object exists and its running flag is set. Before the first
     * CreateUpdate it is false.
     */
    public static boolean UpdateIsRunning() {
        boolean ret = false;
        if (Glo.update == null) {
            ;
        } else if (Glo.update.running.get()) {
            ret = true;
        }

        return ret;
    }

    /**
     * Writes the firmware name to myfirmware.txt before the download starts. The name is passed on
     * bare, since FIRMWARE adds no prefix, and the download is always remote.
     */
    public static void UpdateFirmware(String name) throws Exception {
        File filename = new File(Glo.startPageDir, "myfirmware.txt");
        WriteAllFile(filename, name);

        Glo.pageLoaded = false;
        Glo.web.loadUrl("file:///android_asset/message.html");
        Glo.web.setBackgroundColor(Color.WHITE);

        String html = String.format("Updating firmware...");
        Glo.message.AddMessage(html);
        Glo.message.AddMessage("Try to contact server...");
        UpdateInterface update = CreateUpdate();
        update.SetFirmwareUpdate(true);
        update.Update(Glo.updateUrl, CreateUpdateFileName(name, TypeCode.FIRMWARE), true);
    }

    /**
     * Configuration update for Glo.machineconfiguration, whose name gets the CONF prefix.
     * showInitMessage only adds the first status line; remote adds the server line and is passed
     * on to Update.
     */
    public static void UpdateConfiguration(boolean showInitMessage, boolean remote) {
        Glo.pageLoaded = false;
        Glo.web.loadUrl("file:///android_asset/message.html");
        Glo.web.setBackgroundColor(Color.WHITE);
        if (showInitMessage) {
            String html = String.format("Updating configuration...");
            Glo.message.AddMessage(html);
        }
        if (remote) Glo.message.AddMessage("Try to contact server...");
        UpdateInterface update = CreateUpdate();
        update.SetConfigurationUpdate(true);
        update.Update(Glo.updateUrl, CreateUpdateFileName(Glo.machineconfiguration, TypeCode.CONFIGURATION), remote);
    }

    /**
     * Interface update for Glo.interfaceinterface, whose name gets the M prefix. In emulation mode
     * the interface and customer codes are first overwritten with the fixed codes below, so the
     * requested name becomes "M" followed by that code.
     */
    public static void UpdateInterface(boolean showInitMessage, boolean remote) {
        Glo.pageLoaded = false;
        Glo.web.loadUrl("file:///android_asset/message.html");
        Glo.web.setBackgroundColor(Color.WHITE);
        if (showInitMessage) {
            String html = String.format("Updating...");
            Glo.message.AddMessage(html);
        }
        if (remote) Glo.message.AddMessage("Try to contact server...");
        if (Glo.emulateVendingMachine) {
            Glo.interfaceinterface = "00000000";
            Glo.interfacecustomer = "00000000";
        }
        Log.d("stucco", "UpdateInterface " + Glo.updateUrl);
        UpdateInterface update = CreateUpdate();
        update.Update(Glo.updateUrl, CreateUpdateFileName(Glo.interfaceinterface, TypeCode.INTERFACE), remote);
    }

    /**
     * Maps a code to the base name of its update file. INTERFACE adds "M", CUSTOMIZATION adds "C",
     * MULTIMEDIA adds "MULTI", CONFIGURATION adds "CONF", and FIRMWARE keeps the code unchanged.
     * For example, code 1234 with CONFIGURATION gives "CONF1234". CopyFiletoMyDir appends ".zip"
     * to these names, and a type without a case here returns "".
     */
    public static String CreateUpdateFileName(String code, TypeCode type) {
        String filename = "";
        switch (type) {
            case INTERFACE:
                filename = "M" + code;
                break;
            case CUSTOMIZATION:
                filename = "C" + code;
                break;
            case MULTIMEDIA:
                filename = "MULTI" + code;
                break;
            case CONFIGURATION:
                filename = "CONF" + code;
                break;

            case FIRMWARE:
                filename = code;
                break;
        }
        return filename;
    }

    public static void UpdateGenericFile(String url, String file) {
        url = url.replace("\\", "");
        Log("UpdateGenericFile url:" + url);

        Glo.pageLoaded = false;
        Glo.web.loadUrl("file:///android_asset/message.html");
        Glo.web.setBackgroundColor(Color.WHITE);
        UpdateInterface update = CreateUpdate();
        update.Update(url, file, true);
    }

    /**
     * Customization update with the C prefix. It uses the same message and emulation handling as
     * UpdateInterface, here overwriting the customization and customer codes.
     */
    public static void UpdateCustomization(boolean showInitMessage, boolean remote) {
        Glo.pageLoaded = false;
        Glo.web.loadUrl("file:///android_asset/message.html");
        Glo.web.setBackgroundColor(Color.WHITE);
        if (showInitMessage) {
            String html = String.format("Updating...");
            Glo.message.AddMessage(html);
        }
        if (remote) Glo.message.AddMessage("Try to contact server...");
        if (Glo.emulateVendingMachine) {
            Glo.interfacecustomization = "C00000000";
            Glo.interfacecustomer = "00000000";
        }

        UpdateInterface update = CreateUpdate();
        update.Update(Glo.updateUrl, CreateUpdateFileName(Glo.interfacecustomization, TypeCode.CUSTOMIZATION), remote);
    }

    /**
     * Closes the update held in Glo.update, if any, before replacing it, so that field holds at
     * most one UpdateInterface. Each update entry point in this class gets its object here.
     */
    public static UpdateInterface CreateUpdate() {
        if (Glo.update != null) Glo.update.CloseTask();
        Glo.update = new UpdateInterface();
        return Glo.update;
    }


    /**
     * Unlike the other entry points, it shows the message page only when showInitMessage is true.
     * Without that, the update is flagged to run in the background and the current page stays. In
     * emulation mode all three codes are overwritten first.
     */
    public static void UpdateMultimedia(boolean showInitMessage, boolean remote) {
        if (showInitMessage) {
            Glo.pageLoaded = false;
            Glo.web.loadUrl("file:///android_asset/message.html");
            Glo.web.setBackgroundColor(Color.WHITE);
            String html = String.format("Updating...");
            Glo.message.AddMessage(html);
        }
        if (remote) Glo.message.AddMessage("Try to contact server " + Glo.defaultServer);
        if (Glo.emulateVendingMachine) {
            Glo.interfacecustomization = "C00000000";
            Glo.interfacecustomer = "00000000";
            Glo.interfacemultimedia = "MULTI00000000";

        }
        UpdateInterface update = CreateUpdate();
        update.SetBackground(!showInitMessage);
        update.Update(Glo.updateUrl, CreateUpdateFileName(Glo.interfacemultimedia, TypeCode.MULTIMEDIA), remote);
    }

    /**
     * Starts a new round of board reads. askForDataWaiting is set before anything else. The clear
     * at the top uses the same origin tag as each CreateCommand below. The engine state and error
     * messages are reset and the local identification file is loaded before the 19 commands are
     * queued, all with the same timeout.
     */
    public static void AskForData(String from) {

        Log("@@@1AskForData: " + from);

        Glo.askForDataWaiting.set(true);

        // Rimuovo i comandi ancora pendenti con from engineaskfordata
        Glo.commandBoss.ClearAllCommand("engineaskfordata");

        FasEngine.InitAskForData();

        FasEngine.ClearErrorsMessages();

        Uti.LoadIdentificationParametersLocally();

        int timeout = CommandBoss.TIMEOUTCOMMAND;

        Glo.commandBoss.CreateCommand("readpar 0 11", "interfaceinterface", "", "engineaskfordata", timeout);

        Glo.commandBoss.CreateCommand("readpar 0 12", "interfacecustomization", "", "engineaskfordata", timeout);

        Glo.commandBoss.CreateCommand("readpar 0 13", "interfacecustomer", "", "engineaskfordata", timeout);

        Glo.commandBoss.CreateCommand("readpar 0 14", "interfacemultimedia", "", "engineaskfordata", timeout);

        Glo.commandBoss.CreateCommand("readpar 0 15", "getgroup", "", "engineaskfordata", timeout);

        Glo.commandBoss.CreateCommand("readpar 0 16", "getserver", "", "engineaskfordata", timeout);

        Glo.commandBoss.CreateCommand("readpar 34 6", "getlocation", "", "engineaskfordata", timeout);

        Glo.commandBoss.CreateCommand("readpar 0 17", "getuserforupdate", "", "engineaskfordata", timeout);

        Glo.commandBoss.CreateCommand("readpar 0 18", "getpasswordforupdate", "", "engineaskfordata", timeout);

        Glo.commandBoss.CreateCommand("readpar 0 19", "gethourtorestart", "", "engineaskfordata", timeout);

        Glo.commandBoss.CreateCommand("readpar 0 20", "mydeviceid", "", "engineaskfordata", timeout);

        Glo.commandBoss.CreateCommand("readclock", "getboardclock", "", "engineaskfordata", timeout);

        Glo.commandBoss.CreateCommand("readpar 0 1", "getmachinemodel", "", "engineaskfordata", timeout);

        Glo.commandBoss.CreateCommand("readpar 0 2", "machineconfiguration", "", "engineaskfordata", timeout);

        Glo.commandBoss.CreateCommand("readpar 0 100", "apiserver", "", "engineaskfordata", timeout);
        Glo.commandBoss.CreateCommand("readpar 0 101", "apitoken", "", "engineaskfordata", timeout);
        Glo.commandBoss.CreateCommand("readpar 0 102", "apipingtime", "", "engineaskfordata", timeout);
        Glo.commandBoss.CreateCommand("readpar 34 20", "bluetoothpassword", "", "engineaskfordata", timeout);

        Glo.commandBoss.CreateCommand("readpar 0 105", "internetstate", "", "engineaskfordata", timeout);

        Log("AskForData end 123");
    }


    public static String SimulateBackButton(){
        return "OK";
    }

    /**
     * Drops null messages instead of passing them to Log.d.
     */
    public static void Log(String msg) {
        if (msg == null) return;
        Log.d("dino", msg);
    }

    /**
     * Returns a random type-4 UUID in its standard 36-character text form.
     */
    public static String CreateGuid() {
        String uniqueID = UUID.randomUUID().toString();
        return uniqueID;
    }


    /**
     * Turns remote debugging of WebView contents on or off, a process-wide setting, on the UI
     * thread.
     */
    public static void EnableRemoteDebuging(boolean enable) {
        Glo.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    WebView.setWebContentsDebuggingEnabled(enable);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Parses the level from fields[1] and limits it to the range of the system brightness setting.
     * Zero becomes 1 and anything above 255 becomes 255, so 300 is sent as 255; other values pass
     * unchanged. A wrong field count returns "", and a non-numeric value throws
     * NumberFormatException to the caller.
     */
    public static String SetBrightness(String[] fields) {
        if (fields.length != 2)
            return "";

        int br;
        br = Integer.parseInt(fields[1]);
        if (br == 0) {
            br = 1;
        } else if (br > 255) {
            br = 255;
        }
        return SetBrightness(br);
    }


    /**
     * Recovery path after MyDeviceAdmin fails. It opens the home-app settings as a new, cleared
     * task, and after 100 ms retries MyDeviceAdmin. The Handler with no arguments binds to the
     * calling thread's Looper, so this must run on a thread that has one, such as the UI thread.
     */
    public static void MyRestoreFailedAdmin() {
        Log("MyLockTask:MyRestoreFailedAdmin");

        Intent intent = new Intent(Settings.ACTION_HOME_SETTINGS);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("keep", false);
        Glo.activity.startActivity(intent);

        new Handler().postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Glo.activity.stopService(intent);
                        } catch (Exception e) { // an activity's implicit intent: Android refuses it
                            Log("MyLockTask:" + e.getMessage());
                        }
                        Uti.MyDeviceAdmin();
                    }
                }
                , 100);
    }


    /**
     * Maps the current connection's RSSI into ten buckets with calculateSignalLevel and returns
     * the bucket after a fixed "ok" prefix.
     */
    public static String WifiLevel() {
        WifiManager wifiManager = (WifiManager) Glo.activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        int numberOfLevels = 10;
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        int level = WifiManager.calculateSignalLevel(wifiInfo.getRssi(), numberOfLevels);
        return "ok from 0 to 10:" + level;
    }


    /**
     * Lists every address of every network interface, loopback and IPv6 included. Each address is
     * in square brackets with no separator, for example "[first][second]", and with none the
     * result is "".
     */
    public static String GetIpAddress() throws Exception {
        Enumeration<NetworkInterface> e = NetworkInterface.getNetworkInterfaces();
        StringBuilder sb = new StringBuilder();
        while (e.hasMoreElements()) {
            NetworkInterface n = e.nextElement();
            Enumeration<InetAddress> ee = n.getInetAddresses();
            while (ee.hasMoreElements()) {
                InetAddress i = ee.nextElement();
                String address = i.getHostAddress();
                sb.append("[");
                sb.append(address);
                sb.append("]");
            }
        }
        return sb.toString();
    }


    /**
     * With a single field, it returns all installed package names, each followed by "<br>" for
     * display in the page. With more fields, it stops lock task and launches the package named in
     * fields[1]. The result is "OK", "package not found", or the exception message.
     */
    public static String StartDefaultLauncher(String[] fields) {
        String res = "OK";
        if (fields.length == 1) {
            List<ApplicationInfo> packages;
            PackageManager pm;
            pm = Glo.activity.getPackageManager();
            //get a list of installed apps.
            packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
            StringBuilder sb = new StringBuilder();
            for (ApplicationInfo packageInfo : packages) {
                sb.append(packageInfo.packageName);
                sb.append("<br>");
            }
            res = sb.toString();

        } else {
            try {
                MyLockTask(false);
                Intent LaunchApp = Glo.activity.getPackageManager()
                        .getLaunchIntentForPackage(fields[1]);
                if (LaunchApp != null) {
                    Glo.activity.startActivity(LaunchApp);
                } else res = "package not found";
            } catch (Exception e) {
                res = e.getMessage();
            }
        }
        return res;
    }

    /**
     * Clears the preferred-activity choices registered for this package, such as being the default
     * home app, so the system asks again next time. It returns "OK" or the exception message.
     */
    public static String ResetLauncher() {
        String res = "OK";
        try {
            Glo.activity.getPackageManager().clearPackagePreferredActivities(Glo.activity.getPackageName());
        } catch (Exception e) {
            res = e.getMessage();
        }
        return res;
    }

    //0 minimum
    //10 maximum
    public static int SetVolume(int volume1) {
        // Scales volume1 from the 0..10 scale to the music stream's range with integer division.
        // For example, with a maximum of 15, a request of 5 gives 75/10 = 7. Flags 0 keeps the
        // system volume UI hidden, and the computed index is returned.
        AudioManager am = (AudioManager) Glo.activity.getSystemService(Context.AUDIO_SERVICE);

        int maxvolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int volume = (maxvolume * volume1) / 10;
        am.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
        return volume;

    }

    /**
     * Loads one of three pages under the start-page directory: "start" opens the programming menu,
     * "debug" the debug page and "end" the normal index. Any other value returns the ko text
     * without navigating, and null throws.
     */
    public static String Programming(String par) {
        String ret = "ok";
        if (par.equals("start")) {
            Glo.web.loadUrl("file:///" + Glo.startPageDir + "/user_interface1/_programming/mainmenu.html");
        } else if (par.equals("debug")) {
            Glo.web.loadUrl("file:///" + Glo.startPageDir + "/user_interface1/_programming/debug.html");
        } else if (par.equals("end")) {
            Glo.web.loadUrl("file:///" + Glo.startPageDir + "/user_interface1/index.html");
        } else return "ko parameter not recognized";

        return ret;
    }

    /**
     * Installs the apk at apk_path through a PackageInstaller session. The file is streamed into
     * the session in 64 KiB chunks, synced, then committed. A copy error abandons the session and
     * rethrows, and both streams close in finally either way. The result comes back through an
     * IntentSender that opens the context's own activity class; using sessionId as the request
     * code keeps each session's PendingIntent distinct.
     */
    public static void InstallPackage(Context context, String package_name, String apk_path) throws IOException {
        InputStream in = new FileInputStream(new File(apk_path));
        PackageInstaller packageInstaller = context.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(package_name);
        int sessionId = packageInstaller.createSession(params);
        PackageInstaller.Session session = packageInstaller.openSession(sessionId);
        // "Installer" names the single stream written into the session; a length of -1 means the
        // size isn't given in advance.
        OutputStream out = session.openWrite("Installer", 0, -1);
        try {
            byte[] buffer = new byte[65536];
            int bytes_read;
            while ((bytes_read = in.read(buffer)) != -1) {
                out.write(buffer, 0, bytes_read);
            }
            session.fsync(out);
        } catch (IOException e) {
            session.abandon();
            throw e;
        } finally {
            in.close();
            out.close();
        }

        Intent intent = new Intent(context, context.getClass());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, sessionId, intent, PendingIntent.FLAG_IMMUTABLE);
        IntentSender statusReceiver = pendingIntent.getIntentSender();
        session.commit(statusReceiver);
        session.close();
    }


    /**
     * From Android 6 on, it installs through the session-based InstallPackage. On older versions,
     * the watchdog service and lock task are stopped before the handoff, and the activity finishes
     * afterwards.
     */
    public static void InstallPackageEngine() throws IOException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            InstallPackage(Glo.activity, "it.fas.mytouch", Glo.engineUpdateFile.toString());
        } else {
            // Older devices: hand the apk to the system installer
            StopWatchDog();
            MyLockTask(false);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            String filetype = "application/vnd.android.package-archive";
            intent.setDataAndType(Uri.fromFile(Glo.engineUpdateFile), filetype);

            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Glo.activity.startActivity(intent);

            Glo.activity.finish();
        }
    }

    /**
     * Ends the process at once, with an exit status that tells the callers apart. The
     * close-program and remote restart requests give 1, GetStatus gives 2, and any other tag,
     * InitMyRestartTwo among them, gives 3. Nothing after System.exit runs.
     */
    public static void Restart(String who) {
        try {
            Log("Restart requested !!");
            Glo.mylog.Log("Uti.Restart requested " + who);
            if (who.equals("TO_ANDROID_CloseProgram") ||
                    who.equals("restart remote command")
            ) {

                System.exit(1);
            } else if (who.equals("GetStatus")) {
                System.exit(2);
            } else {
                System.exit(3);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Schedules one Restart for the next time the board clock reaches hourToRestart, counting
     * whole hours from boardHour and ignoring minutes. Values outside 0..23 only show a toast. The
     * Handler binds to the caller's Looper, so this runs on the UI thread through SetVirtualClock.
     */
    public static void InitMyRestartTwo(int hourToRestart, int boardHour) {

        // controllo se il valore di hourToRestart ha un valore valido
        if (hourToRestart < 0 || hourToRestart > 23) {
            String msg = String.format("Hour to restart readed from mainboard:%d. No restart.", hourToRestart);
            ShowToast(msg);
            return;
        }


        // Worked cases: restart hour 3 with board hour 22 gives (3 - 22 + 23) % 24 + 1 = 5 h,
        // which is 18,000,000 ms. Equal hours give (0 + 23) % 24 + 1 = 24 h. A restart hour one
        // ahead of the board gives 1 h.
        long delay = ((hourToRestart - boardHour + 23) % 24 + 1) * 3600000L; // the next time at that hour, within 24 h
        String msg = String.format("Hour to restart:%d board hour:%d", hourToRestart, boardHour);
        ShowToast(msg);

        Handler handler = new Handler();
        final Runnable r = new Runnable() {
            public void run() {
                try {
                    Uti.Restart("InitMyRestartTwo");
                } catch (Exception e) {
                    Log(e.getMessage());
                }
            }
        };

        handler.postDelayed(r, delay);
    }

    /**
     * Consumes a pending download request. The flag is cleared before the update is posted, then
     * UpdateInterface(true, true) runs on the UI thread, because it loads pages in the WebView.
     */
    public static void CheckDownloadRequest(String from) {
        if (Glo.requestModelDownload.get()) {
            Log.d("stucco", "Uti.CheckDownloadRequest from:" + from + " [" + Glo.updateUrl + "]");
            Glo.requestModelDownload.set(false);

            Glo.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        UpdateInterface(true, true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }


    /**
     * Creates the websocket client only once; later calls return while Glo.fasWebSocketClient is
     * set. Each received message is echoed to the page log and then handed to
     * ParseCommandReceived. A minimum-priority thread calls WebSocketTask again and again, pausing
     * 3 s after each return or exception, until Glo.exitalltasks is set.
     */
    public static void CreateTaskForTelemetry() {
        Log("CreateTaskForTelemetry");
        if (Glo.fasWebSocketClient != null) {
            Log("task telemetry already created");
            return;
        }

        Glo.fasWebSocketClient = new FasWebSocket() {
            @Override
            void MessageReceived(String message1) {
                // Vengono ricevuti i messaggi
                dbg("MessageReceived:" + message1);
                Uti.FROM_ANDROID_RenderText("FROM_ANDROID_WebSocketLog", "message", message1);
                try {
                    ParseCommandReceived.Parse(message1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        Log.d("websocket", "creo FasWebSocketClientTask");
        Thread _taskTelemetry;

        _taskTelemetry = new Thread(new Runnable() {
            @Override
            public void run() {

                // The client is assigned above, before this thread starts, because the loop reads
                // Glo.fasWebSocketClient directly on each pass.
                while (!Glo.exitalltasks.get()) {
                    try {
                        Glo.fasWebSocketClient.WebSocketTask();
                    } catch (Exception e) {
                        Uti.Log("TASKWEBSOCKETSTATE:" + e.getMessage());
                        e.printStackTrace();
                    }

                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                }
            }
        });
        _taskTelemetry.setPriority(Thread.MIN_PRIORITY);
        _taskTelemetry.setDaemon(false);
        _taskTelemetry.start();
    }

    /**
     * Parses a readclock reply of space-separated numbers after "ack". Field 1 is the year less
     * 2000, 2 the month, 3 the day, 5 the hour, 6 the minute and 7 the second; field 4 is skipped.
     * A reply not starting with "ack" returns false and changes nothing. Fewer than eight fields
     * or a non-number throws to the caller, after the earlier fields have already been stored.
     */
    public static boolean MemorizeVirtualClock(String returnString) {
        // ilmio è ack 23 06 21 1 27 00 00 00
        String[] fields = returnString.split(" ");
        boolean ret;
        if (fields[0].equals("ack")) {
            Glo.boardYear = Integer.parseInt(fields[1]) + 2000;
            Glo.boardMounth = Integer.parseInt(fields[2]);
            Glo.boardDay = Integer.parseInt(fields[3]);
            Glo.boardHour = Integer.parseInt(fields[5]);
            Glo.boardMinute = Integer.parseInt(fields[6]);
            Glo.boardSeconds = Integer.parseInt(fields[7]);
            ret = true;
        } else ret = false;
        return ret;

    }


    /**
     * Posts InitMyRestartTwo to the UI thread so its Handler gets that thread's Looper. Each
     * successful call schedules another timer.
     */
    public static void SetVirtualClock(String returnString) {
        if (Uti.MemorizeVirtualClock(returnString)) {
            // Attivo il controllo di restart solo se è stato segato l'orario da zero restituito dalla scheda
            // come riposta a readclock
            Glo.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Uti.InitMyRestartTwo(Glo.hourToRestart, Glo.boardHour);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

        }

    }

    /**
     * Returns the USB OTG path already stored in Glo; nothing is searched here.
     */
    public static String FindUsbPenPath() {
        return Glo.usbOtgDirPath;
    }

    /**
     * Enters or leaves lock task mode for the activity. Any exception is logged and swallowed, so
     * callers continue either way.
     */
    public static void MyLockTask(boolean enable) {
        Log(String.format("MyLockTask:%b", enable));
        try {
            if (enable) {
                ActivityManager systemService = (ActivityManager) Glo.activity.getSystemService(Context.ACTIVITY_SERVICE);
                Glo.activity.startLockTask();
            } else {
                Glo.activity.stopLockTask();
            }
        } catch (Exception e) {
            Log("MyLockTask:" + e.getMessage());
        }
    }

    /**
     * Reads the provider's display name for uri from the first row of a query. If the query
     * returns null this throws. If the provider has no DISPLAY_NAME column, the index is -1 and
     * getString throws.
     */
    public static String GetFilNameFromUri(Uri uri) {
        Cursor returnCursor =
                Glo.activity.getContentResolver().query(uri, null, null, null, null);
        /*
         * Get the column indexes of the data in the Cursor,
         * move to the first row in the Cursor, get the data,
         * and display it.
         */
        int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
        returnCursor.moveToFirst();
        String filename = returnCursor.getString(nameIndex);
        returnCursor.close();
        return filename;
    }


    /**
     * Returns the current system brightness, or 0 when the setting can't be found.
     */
    public static int GetBrightness() {
        int br = 0;
        try {
            br = Settings.System.getInt(
                    Glo.activity.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS
            );
        } catch (Settings.SettingNotFoundException e) {
            br = 0;
            Log(e.getMessage());
        }
        return br;
    }

    /**
     * Switches brightness to manual mode so auto-brightness doesn't override the value, writes the
     * level, reads it back, and applies it to this window as a fraction; 128 gives 128/255 ≈ 0.50.
     * Writing system settings needs the WRITE_SETTINGS grant, and failures are only logged. The
     * empty string is returned before the UI thread has run any of this.
     */
    public static String SetBrightness(final int brightness) {
        final String ret = "";


        Glo.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Settings.System.putInt(
                            Glo.activity.getContentResolver(),
                            Settings.System.SCREEN_BRIGHTNESS_MODE,
                            Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL
                    );

                    Settings.System.putInt(Glo.activity.getContentResolver(),
                            Settings.System.SCREEN_BRIGHTNESS,
                            brightness);
                    int br = Settings.System.getInt(Glo.activity.getContentResolver(),
                            Settings.System.SCREEN_BRIGHTNESS);
                    WindowManager.LayoutParams lp = Glo.activity.getWindow().getAttributes();
                    lp.screenBrightness = br / (float) 255;
                    Glo.activity.getWindow().setAttributes(lp);
                } catch (Exception e) {
                    Log("ach!" + e.getMessage());
                }
            }
        });

        return ret;
    }


    /**
     * Builds the zip name from the machine model, so model X100 gives "X100.zip". It names both
     * the file written and the name proposed in the save dialog.
     */
    public static String CreateMachineModelFileName() {
        String filename = String.format("%s.zip", Glo.machinemodel);
        return filename;
    }

    /**
     * Zips the whole start-page directory into GetPublicDir on a worker thread, then asks the user
     * where to save it. Progress, errors and the finish go to the message list and to the page.
     * Init must have created the running flag.
     */
    public static void SaveDirToDisk() {
        Uti._zipcounter = 0;
        Uti._ziperror = "";


        String msg = "Starting.... version:: 30043";
        Uti.FROM_ANDROID_RenderText(msg);
        Uti.Log(msg);

        // A call made while the flag is set reports and returns without starting a thread. The
        // flag is cleared again by myOnFinish, myOnError, or the exception handler around
        // ZipFolder.
        if (Uti._savetodiskrunning.get()) {
            msg = "Save to disk already running !!";
            Uti.FROM_ANDROID_RenderText(msg);
            Uti.Log(msg);
            return;
        }

        Uti._savetodiskrunning.set(true);

        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    UnzipUtility unzipper = new UnzipUtility() {
                        @Override
                        void myOnStart() {
                        }

                        @Override
                        void myOnUpdate(String filename, int countEntry, int totEntry) {
                            Uti._zipcounter++;
                            // Updates go out when the callback counter reaches a multiple of 50 or
                            // on the last entry. With one callback per entry, 120 entries report
                            // at callbacks 50, 100 and 120.
                            if (Uti._zipcounter % 50 != 0 && countEntry != totEntry)
                                return;
                            Glo.message.AddMessage("update", countEntry + " " + totEntry);
                            Uti.FROM_ANDROID_RenderText("update:" + countEntry + " " + totEntry + " " + filename);
                        }

                        @Override
                        void myOnFinish() {
                            Glo.message.AddMessage("end", "Zipping ok.");
                            Uti.FROM_ANDROID_RenderText("end:Zipping ok.");

                            // Chiedo all'utente dove salvare lo zip creato
                            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                            intent.addCategory(Intent.CATEGORY_OPENABLE);
                            intent.setType("*/*");
                            intent.putExtra(Intent.EXTRA_TITLE, CreateMachineModelFileName());
                            // The user's chosen destination comes back to the activity's
                            // onActivityResult under request code 100.
                            Glo.activity.startActivityForResult(intent, 100);
                            Uti._savetodiskrunning.set(false);
                        }

                        @Override
                        void myOnError(String error) {
                            Uti._ziperror = error;
                            Glo.message.AddMessage("error", Uti._ziperror);
                            Uti.FROM_ANDROID_RenderText("error:" + Uti._ziperror);
                            Uti._savetodiskrunning.set(false);
                        }

                        @Override
                        void myOnDebug(String msg) {
                            Glo.message.AddMessage(msg);
                            Uti.FROM_ANDROID_RenderText(msg);
                        }
                    };

                    try {
                        String filename = CreateMachineModelFileName();
                        File zipfilename = new File(Uti.GetPublicDir(), filename);

                        // An old zip with the same name is removed first, so ZipFolder writes a
                        // fresh file.
                        if (zipfilename.exists()) zipfilename.delete();
                        unzipper.ZipFolder(zipfilename.getPath(), Glo.startPageDir.getPath());
                    } catch (Exception e) {
                        Glo.message.AddMessage("error", e.getMessage());
                        e.printStackTrace();
                        Uti._savetodiskrunning.set(false);
                    }
                } catch (Exception e) {
                    Uti.Log("SaveDirToDisk:" + e.getMessage());
                }

            }
        });
        t.start();

    }


    /**
     * Writes buffer to the document, then truncates it to buffer's length so a longer earlier file
     * leaves no trailing bytes; for example, a 25-byte file rewritten with 10 bytes ends at 10.
     * The stream must be a FileOutputStream for the truncate; any other kind throws
     * ClassCastException.
     */
    public static void SaveFileToDir(Uri uri, byte[] buffer) throws Exception {

        FileOutputStream out = (FileOutputStream) Glo.activity.getContentResolver().openOutputStream(uri);
        out.write(buffer, 0, buffer.length);
        out.getChannel().truncate(buffer.length);
        out.close();

        // Rileggo il file per verificare la scrittura
        InputStream in = Glo.activity.getContentResolver().openInputStream(uri);
        // The read-back overwrites buffer in place and stops at buffer.length bytes. A shorter
        // file leaves len below that and shows the mismatch message; on success the decoded
        // content is echoed to the page.
        int len = 0, n;
        while (len < buffer.length && (n = in.read(buffer, len, buffer.length - len)) > 0) len += n;
        in.close();
        if (len == buffer.length) {
            String readed = new String(buffer);

            Uti.FROM_ANDROID_RenderText("WRITE OK");
            Uti.FROM_ANDROID_RenderText(readed);

        } else {
            Uti.FROM_ANDROID_RenderText("Read different size. File not saved correctly");
        }


    }

    /**
     * Copies a local file to a document uri through a 4 KiB buffer. Progress is reported after the
     * first chunk and every hundredth after it; with full reads that is after 4,096 bytes, then
     * 413,696 bytes (101 chunks), and once more with the total at the end. Both streams close in
     * finally.
     */
    public static void CopyFile(File srcFile, Uri dstUri) throws Exception {
        Uti.FROM_ANDROID_RenderText("File to copy:" + srcFile);

        InputStream in = new FileInputStream(srcFile);

        OutputStream out = null;
        try {
            out = Glo.activity.getContentResolver().openOutputStream(dstUri);

            byte[] buf = new byte[4096];
            int len;
            long totallen = 0;
            int countOut = 0;
            while ((len = in.read(buf)) > 0) {
                totallen += len;
                out.write(buf, 0, len);
                if (countOut++ % 100 == 0)
                    Uti.FROM_ANDROID_RenderText("Copy file bytes:" + totallen);
            }

            Uti.FROM_ANDROID_RenderText("Copy file bytes:" + totallen);
            Uti.FROM_ANDROID_RenderText("FileCopied");
        } finally {
            in.close();
            if (out != null) out.close();
        }
    }

    /**
     * Copies a picked document into the start-page directory under its display name, reporting the
     * byte count after each 2 KiB chunk. It then tells the page what kind of file arrived by
     * comparing the name with the zip names expected for the current codes.
     */
    public static void CopyFiletoMyDir(Uri uri) throws Exception {
        String filename = GetFilNameFromUri(uri);
        Uti.FROM_ANDROID_RenderText("Uri:" + uri.getPath());

        File dst = Glo.startPageDir;
        File dstFileName = new File(dst, new File(filename).getName()); // the provider's name, kept inside www
        byte[] buf = new byte[2048];
        long totallen;
        int len;
        Uti.FROM_ANDROID_RenderText("File to copy:" + filename);
        InputStream in = Glo.activity.getContentResolver().openInputStream(uri);
        OutputStream out = null;
        try {
            out = new FileOutputStream(dstFileName);

            totallen = 0;
            while ((len = in.read(buf)) > 0) {
                totallen += len;
                out.write(buf, 0, len);
                Uti.FROM_ANDROID_RenderText("Copy file bytes:" + totallen);
            }
        } finally {
            in.close();
            if (out != null) out.close();
        }


        String filenameCustomization = CreateUpdateFileName(Glo.interfacecustomization, TypeCode.CUSTOMIZATION) + ".zip";
        String filenameInterface = CreateUpdateFileName(Glo.interfaceinterface, TypeCode.INTERFACE) + ".zip";
        String filenameMultimedia = CreateUpdateFileName(Glo.interfacemultimedia, TypeCode.MULTIMEDIA) + ".zip";
        String filenameConfiguration = CreateUpdateFileName(Glo.machineconfiguration, TypeCode.CONFIGURATION) + ".zip";

        // The names are checked in this order and the first match wins. The customization name
        // reports CONFIGURATION, the configuration name MACHINECONFIGURATION, the interface name
        // MODEL and the multimedia name MULTIMEDIA. "mytouch.zip" reports ENGINE and any ".DAT"
        // name reports DAT; otherwise it reports NONE with the expected customization name
        // appended. For example, interface code 123 makes "M123.zip" report "FileCopied MODEL
        // M123.zip".
        if (filename.equals(filenameCustomization)) {
            Uti.FROM_ANDROID_RenderText(String.format("FileCopied CONFIGURATION %s", filename));
        } else if (filename.equals(filenameConfiguration)) {
            Uti.FROM_ANDROID_RenderText(String.format("FileCopied MACHINECONFIGURATION %s", filename));
        } else if (filename.equals(filenameInterface)) {
            Uti.FROM_ANDROID_RenderText(String.format("FileCopied MODEL %s", filename));
        } else if (filename.equals(filenameMultimedia)) {
            Uti.FROM_ANDROID_RenderText(String.format("FileCopied MULTIMEDIA %s", filename));
        } else if (filename.equals("mytouch.zip")) {
            Uti.FROM_ANDROID_RenderText(String.format("FileCopied ENGINE %s", filename));
        } else if (filename.endsWith(".DAT")) {
            Uti.FROM_ANDROID_RenderText(String.format("FileCopied DAT %s", filename));
        } else {
            Uti.FROM_ANDROID_RenderText(String.format("FileCopied NONE %s %s", filename, filenameCustomization));
        }
    }

    /**
     * Asks the user to pick an existing document of mimeType; the choice comes back to the
     * activity with request code code.
     */
    public static void OpenFileMangerRead(String mimeType, int code) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(mimeType);

        Glo.activity.startActivityForResult(intent, code);
    }

    /**
     * Asks the user to create a document of mimeType, proposing Machine.fileName as its title; the
     * result comes back with request code code.
     */
    public static void OpenFileMangerWrite(String mimeType, int code) {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(mimeType);
        intent.putExtra(Intent.EXTRA_TITLE, Machine.fileName);

        Glo.activity.startActivityForResult(intent, code);
    }

    /**
     * Runs CopyFiletoMyDir on a worker thread for a picker result. A null result, as when the
     * picker is cancelled, does nothing.
     */
    public static void OnActivityResultCopyFile(Intent resultData) {

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {

                if (resultData != null) {

                    Uri uri = resultData.getData();
                    try {
                        Uti.Log("Copy file started:" + uri.toString());
                        Uti.FROM_ANDROID_RenderText("Copy file started");
                        CopyFiletoMyDir(uri);
                        Uti.FROM_ANDROID_RenderText("Copy file finish");
                        Uti.Log("Copy file finish");
                    } catch (Exception e) {
                        e.printStackTrace();
                        Uti.Log("OnActivityResultCopyFile:" + e.getMessage());
                    }
                }

            }
        });

        t.start();
    }


    /**
     * Builds "<model>_<configuration>_<guid>.DAT". The GUID makes each name different, so repeated
     * saves don't overwrite each other.
     */
    public static String GetProgFileName() {
        String filename = String.format("%s_%s_%s.DAT",
                Glo.machinemodel, Glo.machineconfiguration, Uti.CreateGuid()
        );
        return filename;
    }

    /**
     * Builds "AUDIT_<model>_<guid>.DAT", unique through the GUID like GetProgFileName.
     */
    public static String GetEvaFileName() {
        String filename = String.format("AUDIT_%s_%s.DAT",
                Glo.machinemodel, Uti.CreateGuid()
        );
        return filename;
    }


    /**
     * Writes the buffer chosen by Machine.filetype to the picked document on a worker thread. The
     * known types are prog, event, eva, log and paysys, and any other writes an empty file. "<BR>"
     * markers become CRLF, so "a<BR>b" is written as the 4 bytes a, CR, LF, b. getBytes uses the
     * default charset, which is UTF-8 on Android.
     */
    public static void OnActivityResultSaveFile(Intent resultData) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                if (resultData != null) {
                    Uri uri = resultData.getData();
                    try {
                        Uti.FROM_ANDROID_RenderText("Save file started " + uri);
                        String fileContent;
                        if (Machine.filetype.equals("prog")) {
                            fileContent = Machine.fileprog.toString();
                        } else if (Machine.filetype.equals("event")) {
                            fileContent = Machine.fileevent.toString();
                        } else if (Machine.filetype.equals("eva")) {
                            fileContent = Machine.fileeva.toString();
                        } else if (Machine.filetype.equals("log")) {
                            fileContent = Machine.filelog.toString();
                        } else if (Machine.filetype.equals("paysys")) {
                            fileContent = Machine.filepaysys.toString();
                        } else fileContent = "";
                        fileContent = fileContent.replace("<BR>", "\r\n");

                        byte[] buffer = fileContent.getBytes();

                        Uti.SaveFileToDir(uri, buffer);
                        Uti.FROM_ANDROID_RenderText("SaveFile OK");
                    } catch (Exception e) {
                        e.printStackTrace();
                        Uti.FROM_ANDROID_RenderText("SaveFile ERROR");
                    }
                }

            }
        });
        t.setDaemon(false);
        t.start();
    }


    /**
     * Stops the MyWatchDog service, printing any failure. InstallPackageEngine calls it before
     * handing control to the system installer.
     */
    public static void StopWatchDog() {

        try {
            Glo.activity.stopService(new Intent(Glo.activity, MyWatchDog.class));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Copies INI values into Glo and skips empty ones, so an empty INI entry keeps whatever Glo
     * already holds.
     */
    public static void LoadIdentificatinParametersFromIni() {

        if (!MyIni.server.equals(""))
            Glo.defaultServer = MyIni.server;

        if (!MyIni.password.equals(""))
            Glo.passwordforupdate = MyIni.password;

        if (!MyIni.interfaceinterface.equals(""))
            Glo.interfaceinterface = MyIni.interfaceinterface;

        if (!MyIni.iddevice.equals(""))
            Glo.mydeviceid = MyIni.iddevice;

        if (!MyIni.customer.equals(""))
            Glo.interfacecustomer = MyIni.customer;

        if (!MyIni.password.equals(""))
            Glo.passwordforupdate = MyIni.password;

        if (!MyIni.apiserver.equals(""))
            Glo.apiserver = MyIni.apiserver;

        if (!MyIni.apitoken.equals(""))
            Glo.apitoken = MyIni.apitoken;

        if (!MyIni.bluetoothpassword.equals(""))
            Glo.bluetoothpassword = MyIni.bluetoothpassword;

    }

    /**
     * Loads identification from myidentification.txt, the JSON written by
     * SaveIdentificationParametersLocally. Without the file, only the device id is set, from
     * ANDROID_ID through GetMACAddress. Each key is read in its own try, so a missing key is
     * logged and leaves its field unchanged. Unreadable JSON skips all of them.
     */
    public static void LoadIdentificationParametersLocally() {
        // Provo a leggere un eventuale file con l'identificazione in modo da
        // poter replicare l'identificazione ad una scheda ultroniks


        File filename = new File(Glo.startPageDir, "myidentification.txt");
        if (!filename.exists()) {
            try {
                Glo.mydeviceid = Uti.GetMACAddress();
            } catch (Exception e) {
                Uti.Log(e.getMessage());
            }

            String buffer = String.format("File %s not exist", "myidentification.txt");
            Uti.Log(buffer);
            return;
        }
        String buffer = "";
        String content = "";

        try {
            content = Uti.ReadAllFile(filename.getPath());
            JSONObject obj = new JSONObject(content);

            try {
                buffer = obj.get("deviceid").toString();
                Glo.mydeviceid = buffer;
            } catch (Exception e) {
                Uti.Log(e.getMessage());
            }
            try {
                buffer = obj.get("model").toString();
                Glo.machinemodel = buffer;
                Uti.Log("MACHINEMODEL: " + Glo.machinemodel);
            } catch (Exception e) {
                Uti.Log(e.getMessage());
            }

            try {
                buffer = obj.get("server").toString();
                Glo.defaultServer = buffer;
            } catch (Exception e) {
                Uti.Log(e.getMessage());
            }
            try {
                buffer = obj.get("customer").toString();
                Glo.interfacecustomer = buffer;
            } catch (Exception e) {
                Uti.Log(e.getMessage());
            }
            try {
                buffer = obj.get("interface").toString();
                Glo.interfaceinterface = buffer;
            } catch (Exception e) {
                Uti.Log(e.getMessage());
            }
            try {
                buffer = obj.get("customization").toString();
                Glo.interfacecustomization = buffer;
            } catch (Exception e) {
                Uti.Log(e.getMessage());
            }
            try {
                buffer = obj.get("multimedia").toString();
                Glo.interfacemultimedia = buffer;
            } catch (Exception e) {
                Uti.Log(e.getMessage());
            }
            try {
                buffer = obj.get("configuration").toString();
                Glo.machineconfiguration = buffer;
            } catch (Exception e) {
                Uti.Log(e.getMessage());
            }
            try {
                buffer = obj.get("group").toString();
                Glo.groupName = buffer;
            } catch (Exception e) {
                Uti.Log(e.getMessage());
            }
            try {
                buffer = obj.get("location").toString();
                Glo.locationAddress = buffer;
            } catch (Exception e) {
                Uti.Log(e.getMessage());
            }
            try {
                buffer = obj.get("configuration").toString();
                Glo.machineconfiguration = buffer;
            } catch (Exception e) {
                Uti.Log(e.getMessage());
            }
            try {
                buffer = obj.get("hourtorestart").toString();
                // A non-numeric hour throws here and keeps the previous value; InitMyRestartTwo
                // later turns away values outside 0..23.
                Glo.hourToRestart = Integer.parseInt(buffer);
            } catch (Exception e) {
                Uti.Log(e.getMessage());
            }
            try {
                buffer = obj.get("user").toString();
                Glo.userforupdate = buffer;
            } catch (Exception e) {
                Uti.Log(e.getMessage());
            }
            try {
                buffer = obj.get("password").toString();
                Glo.passwordforupdate = buffer;
            } catch (Exception e) {
                Uti.Log(e.getMessage());
            }
            try {
                buffer = obj.get("apiserver").toString();
                Glo.apiserver = buffer;
            } catch (Exception e) {
                Uti.Log(e.getMessage());
            }
            try {
                buffer = obj.get("apitoken").toString();
                Glo.apitoken = buffer;
            } catch (Exception e) {
                Uti.Log(e.getMessage());
            }

            try {
                buffer = obj.get("apipingtime").toString();
                Glo.apipingtime = Integer.parseInt(buffer);
            } catch (Exception e) {
                // Unlike the other keys, a missing or non-numeric apipingtime resets the field to
                // 0.
                Glo.apipingtime = 0;
                Uti.Log(e.getMessage());
            }

            try {
                buffer = obj.get("bluetoothpassword").toString();
                Glo.bluetoothpassword = buffer;
            } catch (Exception e) {
                Uti.Log(e.getMessage());
            }

            try {
                // The save method doesn't write internetstate, so after a round trip through the
                // file this key is absent and the field keeps its value.
                buffer = obj.get("internetstate").toString();
                Glo.internetstate = buffer;
            } catch (Exception e) {
                Uti.Log(e.getMessage());
            }

        } catch (Exception e) {
            Uti.Log(e.getMessage());
        }
        Uti.Log("LoadIdentificationParametersLocally");
    }


    /**
     * Writes the identification fields to myidentification.txt as one JSON object, replacing the
     * file. JSONObject.put with a null value removes the key, so a null Glo field is left out and
     * a later load keeps the current value for it. Errors are only printed and logged.
     */
    public static void SaveIdentificationParametersLocally() {
        // Provo a creare un file con l'identificazione in modo da
        // poter replicare l'identificazione ad una scheda ultroniks
        JSONObject obj = new JSONObject();
        try {
            obj.put("deviceid", Glo.mydeviceid);
            obj.put("model", Glo.machinemodel);
            obj.put("server", Glo.defaultServer);
            obj.put("customer", Glo.interfacecustomer);
            obj.put("interface", Glo.interfaceinterface);
            obj.put("customization", Glo.interfacecustomization);
            obj.put("multimedia", Glo.interfacemultimedia);
            obj.put("configuration", Glo.machineconfiguration);
            obj.put("group", Glo.groupName);
            obj.put("location", Glo.locationAddress);
            obj.put("hourtorestart", Glo.hourToRestart);
            obj.put("user", Glo.userforupdate);
            obj.put("password", Glo.passwordforupdate);
            obj.put("apiserver", Glo.apiserver);
            obj.put("apitoken", Glo.apitoken);
            obj.put("apipingtime", Glo.apipingtime);
            obj.put("bluetoothpassword", Glo.bluetoothpassword);
            File filename = new File(Glo.startPageDir, "myidentification.txt");

            Uti.Log("SaveIdentificationParametersLocally");

            Uti.WriteAllFile(filename, obj.toString());
        } catch (Exception e) {
            e.printStackTrace();
            Uti.Log(e.getMessage());
        }
    }


    public static boolean CheckIfValidServer(String server) {
        boolean ret = true;
        if (server.contains("/")) {
            Log("Server name contain slash. Use default.");
            ret = false;
        } else
            try {
                URI uri = new URI("my://userinfo@" + server + ":80");
                String host = uri.getHost();
                if (host == null) {
                    Log("Server name not valid. Use default.");
                    ret = false;
                }
            } catch (URISyntaxException e) {
                Log("Server name syntax error. Use default.");
                ret = false;
            }
        return ret;
    }

    /**
     * Returns server when CheckIfValidServer accepts it, otherwise defaultserver.
     */
    public static String CheckValidServer(String server, String defaultserver) {
        if (Uti.CheckIfValidServer(server)) return server;
        return defaultserver;
    }

    /**
     * Any update held in Glo.update is closed first. If the debug page exists, it is loaded,
     * announced by speech and the programming state is set. Otherwise filedebugexist is cleared
     * and Settings is opened through ShowTabletSettings.
     */
    public static void MyAction() {
        if (Glo.update != null) Glo.update.CloseTask();

        String filename = Glo.startPageDir + "/user_interface1/_programming/debug.html";
        String url = "file:///" + filename;
        if (Uti.FileExist(filename)) {
            Glo.filedebugexist.set(true);
            try {
                Glo.web.loadUrl(url);
                Uti.SetVolume(1000);
                Uti.Speack("Programmazione");
                TabletStateBoss.SetState(TabletState.PROGRAMMINGPAGE);
                Uti.ShowToast("Programming page");
            } catch (Exception e) {
                Uti.Log(e.getMessage());
            }
        } else {
            Glo.filedebugexist.set(false);
            Uti.ShowTabletSettings();
        }

    }

    /**
     * Returns "OK " followed by the count from MessagesSaved, or "KO " with the exception message.
     */
    public static String CountEvents() {
        String res = "OK ";
        try {
            long count = MessagesSaved.Count();
            res = res + count;
        } catch (Exception e) {
            res = "KO " + e.getMessage();
        }
        return res;

    }

    /**
     * Returns "OK" after MessagesSaved.DeleteAll, or "KO " with the exception message.
     */
    public static String DeleteAllSavedEvents() {
        String res = "OK";
        try {
            MessagesSaved.DeleteAll();
        } catch (Exception e) {
            res = "KO " + e.getMessage();
        }
        return res;

    }

    /**
     * Builds "<yyyyMMdd>_<HHmmss>_<uuid>" in local time, so names sort by creation second and the
     * UUID keeps two names from the same second apart.
     */
    public static String CreateFileUID() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String dataformatted = sdf.format(new Date());
        String uniqueID = UUID.randomUUID().toString();
        String uid = String.format("%s_%s", dataformatted, uniqueID);
        return uid;
    }

    /**
     * Builds a fixed text event whose third line carries the current time, formatted as
     * yyMMdd*HHmmss, and "<BR>" separates its lines as in the saved files. It is uploaded as a
     * file message over the websocket while the tablet state moves through the upload states. A
     * null websocket client or a send error returns "KO" and sets the error state.
     */
    public static String CreateDummyEvents() {
        String res = "OK";
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd*HHmmss");
            String dataformatted = sdf.format(new Date());
            String uid = Uti.CreateFileUID();

            String dummy = String.format(
                    "DXS*FASTESTEVENT*VA*V1/6*1<BR>" +
                            "ST*001*0001<BR>" +
                            "EA1*DUMMYEVENT*%s<BR>" +
                            "G85*93E0<BR>" +
                            "SE*4*001*0001<BR>" +
                            "DXE*1*1"
                    , dataformatted
            );

            String response = ParseCommandReceived.CreateResponse("event", "file", uid, dummy);
            TabletStateBoss.SetState(TabletState.UPLOADINGTOSITE);
            Glo.fasWebSocketClient.SendFileMessage(response);
            TabletStateBoss.SetState(TabletState.UPLOADINGTOSITEFINISH);
        } catch (Exception e) {
            res = "KO " + e.getMessage();
            TabletStateBoss.SetState(TabletState.UPLOADINGTOSITEERROR);
        }
        return res;
    }

    /**
     * Returns whole seconds since the epoch; integer division already drops the milliseconds, so
     * 1,234,567 ms gives 1,234.
     */
    public static long GetCurrentTimeSeconds() {
        return (long) Math.floor(System.currentTimeMillis() / 1000);
    }


    /**
     * Returns a value from min up to max - 1, so Rnd(1, 7) gives 1 to 6. max must be greater than
     * min, otherwise nextInt throws IllegalArgumentException.
     */
    public static int Rnd(int min, int max) {
        Random rand = new Random();
        int n = rand.nextInt(max - min) + min;

        return n;
    }

    /**
     * Returns the MD5 of the string's default-charset bytes as 32 lowercase hex digits.
     */
    public static String MD5_Hash(String s) {
        MessageDigest m = null;

        try {
            m = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        byte[] bytes = s.getBytes();
        m.update(bytes, 0, bytes.length);
        // BigInteger with signum 1 reads the digest as a positive number. toString(16) drops
        // leading zeros, so a digest starting with byte 0x0f gives 31 digits before the padding
        // below.
        String bigtmp = new BigInteger(1, m.digest()).toString(16);
        // pad with leading zeros to 32 hex digits
        String hash = String.format("%32s", bigtmp).replace(' ', '0');
        return hash;
    }

    /**
     * Parses str or falls back, so "12" gives 12, while "12a" or null gives mydefault.
     */
    public static int GetInteger(String str, int mydefault) {
        int ret;
        try {
            ret = Integer.parseInt(str);
        } catch (Exception e) {
            ret = mydefault;
        }
        return ret;
    }

    /**
     * Returns "yes" when any input or output device is a wired headphone or headset, otherwise
     * "no".
     */
    public static String GetAudioJackState() {
        AudioDeviceInfo[] audioDevices = ((AudioManager) Glo.activity.getSystemService(Context.AUDIO_SERVICE)).
                getDevices(AudioManager.GET_DEVICES_INPUTS | AudioManager.GET_DEVICES_OUTPUTS);

        for (AudioDeviceInfo deviceInfo : audioDevices) {
            if (deviceInfo.getType() == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                    || deviceInfo.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET) {
                return "yes";
            }
        }
        return "no";
    }

}
