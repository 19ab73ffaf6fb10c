/*
 * Lets JavaScript in a WebView drive the app: every public method carries @JavascriptInterface, so
 * a page can call it once this object is registered as a JavaScript interface. Most methods read
 * or write static fields on Glo, or pass straight through to Uti, Glo.commandBoss, Glo.dbHelper,
 * the Bluetooth and websocket objects, or HttpUtilsExt. Results reach the page in one of two ways:
 * as the return value, or later through Uti.FROM_ANDROID_SendResult / Uti.FROM_ANDROID_RenderText
 * with a JavaScript function name that the page supplies. Slow work such as USB copy, download and
 * unzip runs on a new Thread, while WebView and update work is posted with runOnUiThread. Because
 * the shared state is static, a setter called by the page changes what every later getter returns.
 */
package it.fas.mytouch;

import android.app.ActivityManager;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The instance's only field is the Context; all other state read or written here lives in static
 * fields of other classes, so several instances would share it.
 */
public class WebAppInterface {
    /**
     * Assigned once by the constructor and used by the toast and by MediaPlayer.create; the other
     * methods use Glo.activity instead.
     */
    Context mContext;
    /**
     * Instantiate the interface and set the context
     *
     */
    WebAppInterface(Context c) {
        mContext = c;
    }

    /**
     * Show a toast from the web page
     *
     */
    @JavascriptInterface
    public void TO_ANDROID_showToast(String toast) {
        // Shown for Toast.LENGTH_SHORT.
        Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
    }

    @JavascriptInterface
    public String TO_ANDROIDBackButton() {
        // Passes the string from Uti.SimulateBackButton back to the page unchanged.
        return Uti.SimulateBackButton();
    }

    @JavascriptInterface
    public boolean TO_ANDROID_IsBlueToothEnabled() {
        // Defaults to false, so the page gets false rather than an exception when bluetoothManager
        // is null.
        boolean ret=false;
        if (Glo.myBLueToothLe.bluetoothManager!=null){
            ret =  Glo.myBLueToothLe.bluetoothManager.getAdapter().isEnabled();
        }
        return ret;
    }

    @JavascriptInterface
    public void TO_ANDROID_BlueToothEnable(boolean enable) {
        // true calls enable() and false calls disable() on the adapter from bluetoothManager.
        if (enable) {
            Glo.myBLueToothLe.bluetoothManager.getAdapter().enable();
        } else {
            Glo.myBLueToothLe.bluetoothManager.getAdapter().disable();
        }
    }

    @JavascriptInterface
    public String TO_ANDROID_BlueToothGetConnections() {
        // Builds the addresses of registeredDevices, each followed by one space, so two devices
        // give "A B " with a trailing space and no devices give "".
        StringBuilder sb1=new StringBuilder();
        for(BluetoothDevice d1:Glo.myBLueToothLe.registeredDevices){
            sb1.append(d1.getAddress());
            sb1.append(" ");
        }
        return sb1.toString();
    }

    @JavascriptInterface
    public void TO_ANDROID_StartBleServer(boolean start) {
        // Starting calls StartAdvertising before StartBleServer, and stopping calls
        // StopAdvertising before StopBleServer; a toast is shown before either sequence.
        if(start){
            Uti.ShowToast("Start BLE server");
            Glo.myBLueToothLe.StartAdvertising();
            Glo.myBLueToothLe.StartBleServer();
        }else{
            Uti.ShowToast("Stop BLE server");
            Glo.myBLueToothLe.StopAdvertising();
            Glo.myBLueToothLe.StopBleServer();
        }
    }

    @JavascriptInterface
    public boolean TO_ANDROID_IsFirstTime() {
        // Read-and-clear: the first call after the flag is set returns true and clears it, and
        // later calls return false until TO_ANDROID_SetFirstTime sets it again.
        boolean firsttime = Glo.IsFirstTime;
        Glo.IsFirstTime = false;
        return (firsttime);
    }

    @JavascriptInterface
    public void TO_ANDROID_SetFirstTime() {
        Glo.IsFirstTime = true;
    }

    @JavascriptInterface
    public void TO_ANDROID_ExecuteCommand(String command1, String freekey1, String returnJsFunction) {
        // First tries to run the command at once; only when ExecuteTabletCommand returns false is
        // it queued with the tag "interface" and the value 1000.
        if (!Glo.commandBoss.ExecuteTabletCommand(command1, freekey1, returnJsFunction)) {
            Glo.commandBoss.CreateCommand(command1, freekey1, returnJsFunction, "interface", 1000);
        }
    }

    @JavascriptInterface
    public void TO_ANDROID_OpenFileManager() {
        // Unlocks the task and sets resumeFromBackButton before the viewer intent starts;
        // backbuttonrequired is set after startActivityForResult with request code 0.
        Uti.MyLockTask(false);
        Glo.resumeFromBackButton.set(true);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setType("file/*");
        Glo.activity.startActivityForResult(intent, 0);
        Glo.backbuttonrequired = true;
    }

    @JavascriptInterface
    public void TO_ANDROID_ClearAllCommand() {
        // Clears by the tag "interface", the same tag TO_ANDROID_ExecuteCommand gives to the
        // commands it queues.
        Glo.commandBoss.ClearAllCommand("interface");
    }

    @JavascriptInterface
    public int TO_ANDROID_CountCommand() {
        return Glo.commandBoss.CountCommand();
    }

    @JavascriptInterface
    public String TO_ANDROID_CloseDevice() {
        // Returns "OK" on success, otherwise the exception message, which can be null when the
        // exception carries none.
        String ret = "OK";
        try {
            Glo.commandBoss.serialBoss.Close();
        } catch (Exception ex) {
            ex.printStackTrace();
            ret = ex.getMessage();
        }
        return ret;
    }

    @JavascriptInterface
    public String TO_ANDROID_OpenDevice() {
        // Same "OK" or exception-message convention as TO_ANDROID_CloseDevice, here around
        // serialBoss.Open().
        String ret = "OK";
        try {
            Glo.commandBoss.serialBoss.Open();
        } catch (Exception ex) {
            ex.printStackTrace();
            ret = ex.getMessage();
        }
        return ret;
    }

    @JavascriptInterface
    public void TO_ANDROID_CloseProgram() {
        // exitalltasks is set and logged before System.exit(0) ends the process; no code after
        // that call runs.
        Glo.exitalltasks.set(true);
        Uti.Log("###exit");

        System.exit(0);
    }

    @JavascriptInterface
    public void TO_ANDROID_SetStatusIntervall(int millisec1) {
        // Passes the interval in milliseconds to FasEngine unchanged.
        FasEngine.SetStatusIntervall(millisec1);
    }

    @JavascriptInterface
    public void TO_ANDROID_ForceGc() {
        System.gc();
    }

    @JavascriptInterface
    public boolean TO_ANDROID_PauseGetStatus(boolean pause1) {
        // Returns the value just stored, which lets the page confirm the new state.
        Glo.pauseGetStatus = pause1;
        return Glo.pauseGetStatus;
    }

    @JavascriptInterface
    public long TO_ANDROID_GetFreeMemory() {
        // -1 tells the page that the lookup failed; any exception is swallowed and nothing is
        // reported.
        long ret = -1;

        try {
            ActivityManager activityManager = (ActivityManager) Glo.activity.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(mi);
            // availMem is the available system memory in bytes, as filled in by
            // ActivityManager.getMemoryInfo.
            ret = mi.availMem;
        } catch (Exception ex) {

        }
        return ret;
    }

    @JavascriptInterface
    public boolean TO_ANDROID_GetLowMemory() {
        // Falls back to false on failure; unlike the free-memory method, it renders the error
        // message to the page.
        boolean ret = false;
        try {
            ActivityManager activityManager = (ActivityManager) Glo.activity.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(mi);
            ret = mi.lowMemory;
        } catch (Exception ex) {
            Uti.FROM_ANDROID_RenderText(ex.getMessage());
        }
        return ret;
    }

    @JavascriptInterface
    public int TO_ANDROID_GetEngineVersion() {
        return Glo.VERSION;
    }

    @JavascriptInterface
    public String TO_ANDROID_GetEngineSubVersion() {
        return Glo.SUBVERSION;
    }

    @JavascriptInterface
    public void TO_ANDROID_Log(String msg1) {
        try {
            // On failure the message is rendered with the prefix "errore:" instead of being thrown
            // back to JavaScript.
            Glo.mylog.Log(msg1);
        } catch (Exception ex) {
            Uti.FROM_ANDROID_RenderText("errore:" + ex.getMessage());
        }
    }

    @JavascriptInterface
    public void TO_ANDROID_PrintMemoryDump() {
    }

    @JavascriptInterface
    public String TO_ANDROID_DbExecuteQuery(String sql1) {
        // An empty string means the query ran; otherwise the exception message is returned.
        String res = "";
        try {
            Glo.dbHelper.ExecuteQuery(sql1);
        } catch (Exception e) {
            res = e.getMessage();
            e.printStackTrace();
        }
        return res;
    }

    @JavascriptInterface
    public long TO_ANDROID_DbGetMaximumSize() {
        // SQLiteDatabase.getMaximumSize gives the limit in bytes, here for the readable database.
        return Glo.dbHelper.getReadableDatabase().getMaximumSize();
    }

    @JavascriptInterface
    public String TO_ANDROID_DbReturnData(String resutlName1, String sql1) throws JSONException {
        // A JSONException from ReturnDbData propagates to the bridge instead of being turned into
        // a string.
        return Glo.dbHelper.ReturnDbData(resutlName1, sql1).toString();
    }

    @JavascriptInterface
    public void TO_ANDROID_SuspendGetStatusTask(boolean suspend1) {
        // Stores the flag and echoes it to the page, for example "SuspendGetStatusTask:true".
        Glo.suspendGetStatusTask = suspend1;
        Uti.FROM_ANDROID_RenderText("SuspendGetStatusTask:" + suspend1);
    }

    @JavascriptInterface
    public void TO_ANDROID_TelemetryStop() {
        // Closes the websocket; the matching start is TO_ANDROID_TelemetryStart.
        Glo.fasWebSocketClient.CloseWebSocket();
    }

    @JavascriptInterface
    public void TO_AndroidUpdateInterface(boolean remote) {
        // Posted to the UI thread, so the method returns before the update runs; any exception is
        // only printed and never reaches the page.
        Glo.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Uti.UpdateInterface(false, remote);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @JavascriptInterface
    public void TO_AndroidUpdateEngine(boolean remote) {
        // Same UI-thread pattern; only the remote flag is passed to UpdateEngine.
        Glo.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Uti.UpdateEngine(remote);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @JavascriptInterface
    public void TO_AndroidUpdateConf(boolean remote) {
        // Same UI-thread pattern; UpdateCustomization gets false as its first argument.
        Glo.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Uti.UpdateCustomization(false, remote);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @JavascriptInterface
    public void TO_AndroidUpdateMachineConf(boolean remote) {
        // Same UI-thread pattern; UpdateConfiguration gets false as its first argument.
        Glo.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Uti.UpdateConfiguration(false, remote);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @JavascriptInterface
    public void TO_AndroidUpdateMulti(boolean remote) {
        // Same UI-thread pattern, but UpdateMultimedia gets true as its first argument, unlike the
        // other update bridges.
        Glo.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Uti.UpdateMultimedia(true, remote);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @JavascriptInterface
    public String TO_ANDROID_TelemetryStart() {
        // InitDefaultTelemetry must run before StartTelemetry; "" means both succeeded, otherwise
        // the exception message is returned.
        String ret = "";

        try {
            Glo.fasWebSocketClient.InitDefaultTelemetry();
            Glo.fasWebSocketClient.StartTelemetry();
        } catch (Exception ex) {
            ex.printStackTrace();
            ret = ex.getMessage();
        }
        return ret;
    }

    @JavascriptInterface
    public int TO_ANDROID_TelemetrySend(String message1) {
        // Returns the value from SendMessageObject, or 0 when it throws.
        int ret = 0;
        try {
            ret = Glo.fasWebSocketClient.SendMessageObject(message1);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return ret;
    }

    @JavascriptInterface
    public String TO_ANDROID_Speech(String message1) {
        // "" on success, otherwise the exception message from Uti.Speack.
        String ret = "";
        try {
            Uti.Speack(message1);
        } catch (Exception ex) {
            ret = ex.getMessage();
            ex.printStackTrace();
        }
        return ret;
    }

    @JavascriptInterface
    public void TO_ANDROID_EnableWiFiDirect(boolean enable, String returnJsFunction) {
    }

    @JavascriptInterface
    public void TO_ANDROID_WiFiSettings() {
        // Uses the same unlock and back-button flag sequence as TO_ANDROID_OpenFileManager, but
        // with startActivity, so no result is returned.
        Uti.MyLockTask(false);
        Glo.resumeFromBackButton.set(true);
        Intent intent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
        Glo.activity.startActivity(intent);
        Glo.backbuttonrequired = true;
    }

    @JavascriptInterface
    public void TO_ANDROID_FileManager() {
        Uti.OpenFileMangerRead("application/zip",1);
    }

    @JavascriptInterface
    public void TO_ANDROID_FileManagerTxt() {
        Uti.OpenFileMangerRead("*/*",1);
    }

    @JavascriptInterface
    public void TO_ANDROID_UnLockTaskTimed() {
        Uti.Log("TO_ANDROID_UnLockTaskTimed called");
        // Logs the call, then unlocks at once; nothing here sets up a timer.
        Uti.MyLockTask(false);
    }

    @JavascriptInterface
    public void TO_ANDROID_LockTask(boolean lock) {
        Uti.MyLockTask(lock);
    }

    @JavascriptInterface
    public void TO_ANDROID_Settings(){
        Uti.ShowTabletSettings();
    }


    @JavascriptInterface
    public void TO_ANDROID_EnableFileServer(boolean start, final String jsFunction){
        // Any running server is stopped first, so start=true restarts it and start=false only
        // stops it.
        if(Glo.myFServer!=null){
            Glo.myFServer.StopServer();
        }
        if(start==true){
            // The subclass forwards each server message to the page function jsFunction, with the
            // message as the first result argument.
            Glo.myFServer= new MyFServer() {
                @Override
                void Message(String msg) {
                    Uti.FROM_ANDROID_SendResult(jsFunction,msg,"","");
                }
            };
            Glo.myFServer.StartServer();
        }
    }

    @JavascriptInterface
    public void TO_ANDROID_UsbCopy(final String jsFunction){
        // The copy runs on a new thread and the method returns at once; progress and the outcome
        // arrive through jsFunction.
        Thread t=new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    MyFileCopy f = new MyFileCopy() {
                        @Override
                        void Message(String msg) {
                            Uti.FROM_ANDROID_SendResult(jsFunction,msg,"","");
                        }
                    };
                    // Copies four archives whose names come from Glo fields; for example
                    // interfacecustomization "12" gives "C12.zip" into "CONFIGURATION". The first
                    // exception skips the remaining copies and reports "ERROR " plus its message.
                    String usbOtgPath=Uti.FindUsbPenPath();
                    f.SetPaths(usbOtgPath,Glo.startPageDir.getAbsolutePath());
                    f.CopyToMyLocation(String.format("C%s.zip",Glo.interfacecustomization),"CONFIGURATION");
                    f.CopyToMyLocation(String.format("M%s.zip",Glo.interfaceinterface),"MODEL");
                    f.CopyToMyLocation(String.format("MULTI%s.zip",Glo.interfacemultimedia),"MULTIMEDIA");
                    f.CopyToMyLocation("mytouch.zip","ENGINE");
                    // "FINISH" is sent only after all four copies return without an exception.
                    Uti.FROM_ANDROID_SendResult(jsFunction,"FINISH","","");
                }catch (Exception ex){
                    ex.printStackTrace();
                    Uti.FROM_ANDROID_SendResult(jsFunction,"ERROR "+ex.getMessage(),"","");
                }
            }
        });
        t.start();
    }


    @JavascriptInterface
    public void TO_ANDROID_PlaySound(String soundname){
        // Builds the path as download dir + "/www/" + name, so "beep.mp3" becomes
        // <downloadDir>/www/beep.mp3; a missing file is only logged.
        String filesound=TO_ANDROID_GetDownloadDir()+"/www/"+soundname;
        if(Uti.FileExist(filesound)==false){
            Uti.Log("error File not exist "+filesound);
            return;
        }
        try {
            // MediaPlayer.create returns null when it cannot prepare the file; the call to start
            // then throws and lands in the catch. Otherwise the player releases itself in the
            // completion listener.
            MediaPlayer mp = MediaPlayer.create(mContext, Uri.parse(filesound));
            mp.start();
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @JavascriptInterface
    public String TO_ANDROID_DownLoadFile(final String fileURL1, String saveDir1,final String endJsFunction){
        String ret="";
        // Joined by plain string concatenation, with no separator added: startPageDir "/data/x"
        // and saveDir1 "/dl" give "/data/x/dl".
        final String mySavePath=Glo.startPageDir + saveDir1;
        try {
            // The callbacks report to endJsFunction with the status "progress" (bytes read and
            // total as strings), "end", "error" or "debug".
            final HttpDownloadUtility httpD= new HttpDownloadUtility() {
                @Override
                public void onUpdate(long byteReaded, long totToRead) {
                    Uti.FROM_ANDROID_SendResult(endJsFunction,"progress",Long.toString(byteReaded),Long.toString(totToRead));
                }

                @Override
                public void onFinish() {
                    Uti.FROM_ANDROID_SendResult(endJsFunction,"end",null,null);
                }

                @Override
                public void onError(String error) {
                    Uti.FROM_ANDROID_SendResult(endJsFunction,"error",error,null);
                }

                @Override
                public void onDebugMessage(String message) {
                    Uti.FROM_ANDROID_SendResult(endJsFunction,"debug",message,null);

                }
            };
            // The download runs on its own thread, so the returned "" only means the thread was
            // started; download errors arrive later as "error" through endJsFunction.
            Thread myThread=new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        httpD.downloadFile(fileURL1, mySavePath);
                    }catch (Exception e){
                        e.printStackTrace();
                        Uti.FROM_ANDROID_SendResult(endJsFunction,"error",e.getMessage(),null);
                    }
                }
            });
            myThread.start();

        } catch (Exception e) {
            e.printStackTrace();
            // Non-empty only when building the helper or starting the thread throws.
            ret=e.getMessage();
        }
return ret;
    }

    @JavascriptInterface
    public String TO_ANDROID_GetDownloadDir(){
        return Glo.downloadDir.toString();
    }

    @JavascriptInterface
    public void TO_ANDROID_Install(final String endJsFunction){
        // "start" is sent synchronously, before the thread exists; each entry then reports
        // "update" with the processed count and total count as strings.
        Uti.FROM_ANDROID_SendResult(endJsFunction,"start",null, null);
        final UnzipUtility unzipper=new UnzipUtility() {
            @Override
            void myOnUpdate(String filename1, int countEntry1, int totEntry1) {
                Uti.FROM_ANDROID_SendResult(endJsFunction,"update",""+countEntry1, ""+totEntry1);
            }

            @Override
            void myOnDebug(String msg) {

            }

            @Override
            void myOnFinish() {
                Uti.FROM_ANDROID_SendResult(endJsFunction,"finish",null, null);
            }

            @Override
            void myOnError(String error) {
                Uti.FROM_ANDROID_SendResult(endJsFunction,"error",error, null);

            }

            @Override
            void myOnStart() {

            }
        };
        // Unzip runs on a new thread; exceptions thrown by unzip are also reported as "error".
        Thread t=new Thread(new Runnable() {
            @Override
            public void run() {
        try {
            // Always extracts the fixed archive "00000000.zip" from startPageDir into startPageDir
            // itself.
            unzipper.unzip(new File(Glo.startPageDir,"00000000.zip").getPath(), Glo.startPageDir.getPath());
        }catch (Exception e){
            e.printStackTrace();
            Uti.FROM_ANDROID_SendResult(endJsFunction,"error",e.getMessage(), null);
        }
            }
        });
        t.start();
    }


    @JavascriptInterface
    public void TO_ANDROID_EmulateVendingMachine(){
        // Only ever set to true here; nothing in this class sets it back to false.
        Glo.emulateVendingMachine=true;
    }

    @JavascriptInterface
    public boolean TO_ANDROID_GetEmulateVendingMachine(){
        return Glo.emulateVendingMachine;
    }

    @JavascriptInterface
    public void TO_AndroidShutDown() {

    }



    @JavascriptInterface
    public void TO_ANDROID_SetServer(String server) {

    }

    @JavascriptInterface
    public void TO_ANDROID_SetGroupName(String group) {
        // Stored as given; TO_ANDROID_GetGroup returns the same field.
        Glo.groupName=group;
    }

    @JavascriptInterface
    public void TO_ANDROID_SetLocation(String location) {
        // Stored as given; TO_ANDROID_GetLocation returns the same field.
        Glo.locationAddress=location;
    }

    @JavascriptInterface
    public String TO_ANDROID_GetLocation(){
        return Glo.locationAddress;
    }

    @JavascriptInterface
    public String TO_ANDROID_GetGroup(){
        return Glo.groupName;
    }

    @JavascriptInterface
    public String TO_ANDROID_GetServer(){
        // Returns Glo.defaultServer; TO_ANDROID_SetServer does not change this field.
        return Glo.defaultServer;
    }

    @JavascriptInterface
    public String TO_ANDROID_GetAndroidVersion(){
        // Build.VERSION.RELEASE is the user-visible Android version string.
        return Build.VERSION.RELEASE;
    }

    @JavascriptInterface
    public String TO_ANDROID_GetTabletModel(){
        return Build.MODEL;
    }

    @JavascriptInterface
    public String TO_ANDROID_GetInterfaceModel(){
        return Glo.interfaceinterface;
    }

    @JavascriptInterface
    public String TO_ANDROID_GetUserForUpdate(){
        return Glo.userforupdate;
    }

    @JavascriptInterface
    public String TO_ANDROID_GetPasswordForUpdate(){
        // Returns the value last stored by TO_ANDROID_SetPasswordForUpdate, or the initial Glo
        // value.
        return Glo.passwordforupdate;
    }

    @JavascriptInterface
    public String TO_ANDROID_GetMachineModel(){
        return Glo.machinemodel;
    }

    @JavascriptInterface
    public String TO_ANDROID_GetMachineConfiguration(){
        return Glo.machineconfiguration;
    }

    @JavascriptInterface
    public String TO_ANDROID_GetInterfaceMultimedia(){
        return Glo.interfacemultimedia;
    }

    @JavascriptInterface
    public String TO_ANDROID_GetInterfaceConf(){
        return Glo.interfacecustomization;
    }

    @JavascriptInterface
    public String TO_ANDROID_GetInterfaceCustomer(){
        return Glo.interfacecustomer;
    }

    @JavascriptInterface
    public void TO_ANDROID_SetInterfaceCustomer(String customer){
        // Each of these setters writes a static Glo field with no validation, and the matching
        // getter returns it.
        Glo.interfacecustomer=customer;
    }

    @JavascriptInterface
    public void TO_ANDROID_SetMachineConfiguration(String conf){
        Glo.machineconfiguration=conf;
    }

    @JavascriptInterface
    public void TO_ANDROID_SetUserForUpdate(String user){
        Glo.userforupdate=user;
    }

    @JavascriptInterface
    public void TO_ANDROID_SetPasswordForUpdate(String pwd){
        Glo.passwordforupdate=pwd;
    }

    @JavascriptInterface
    public String TO_ANDROID_GetUpdateUrl(){
        return Glo.updateUrl;
    }

    @JavascriptInterface
    public void TO_ANDROID_SetInterfaceModel(String model1){
        Glo.interfaceinterface=model1;
    }

    @JavascriptInterface
    public void TO_ANDROID_SetInterfaceConf(String conf1){
        Glo.interfacecustomization=conf1;
    }

    @JavascriptInterface
    public void TO_ANDROID_SetApiServer(String apiurl){
        Glo.apiserver=apiurl;
        // CreateUrl runs after apiserver changes, so anything apiClient derives from the server is
        // rebuilt from the new value.
        Glo.apiClient.CreateUrl();
    }

    @JavascriptInterface
    public void TO_ANDROID_SetApiToken(String token){
        Glo.apitoken=token;
    }
    @JavascriptInterface
    public void TO_ANDROID_SetApiPingTime(String pingtimestr){
        // Parsed through Uti.GetInteger with 0 as the fallback argument, then logged.
        Glo.apipingtime=Uti.GetInteger(pingtimestr,0);
        Uti.Log("@@@ Glo.apipingtime:"+Glo.apipingtime);
    }

    @JavascriptInterface
    public String TO_ANDROID_GetApiParameters(){
        // Returns the three values joined by semicolons, for example server "s", token "t" and
        // ping 30 give "s;t;30".
        return String.format("%s;%s;%d",Glo.apiserver,Glo.apitoken,Glo.apipingtime);
    }


    @JavascriptInterface
    public void TO_ANDROID_RegisterDeviceForApi(String otp){
        try{
            // Registration errors are only printed; the page gets no result.
            Glo.apiClient.RegisterDevice(otp);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void TO_ANDROID_SetInterfaceMultimedia(String multi1){
        Glo.interfacemultimedia=multi1;
    }

    @JavascriptInterface
    public String TO_ANDROID_GetMACAddress() {
        String ret="";
        // While askForDataWaiting is true the page gets "nodeviceid"; otherwise MyIni.iddevice
        // wins when non-empty, and Glo.mydeviceid is the fallback.
        if (Glo.askForDataWaiting.get()==true){
            ret="nodeviceid";
        }else{
            if(MyIni.iddevice.equals("")){
                ret=Glo.mydeviceid;
            }else{
                ret=MyIni.iddevice;
            }
        }
        return ret;
    }

    @JavascriptInterface
    public void TO_ANDROID_SetMACAddress(String deviceid) {
        // The value goes to Glo.SetMyDeviceIdForce; what it changes is decided there.
        Glo.SetMyDeviceIdForce(deviceid);
    }

    @JavascriptInterface
    public String TO_ANDROID_GetPublicDir() {
        return Uti.GetPublicDir();
    }

    @JavascriptInterface
    public void TO_ANDROID_SetTimerPingIntervall(long milliseconds){
        // Stored as milliseconds in Glo.timerPing.
        Glo.timerPing=milliseconds;
    }

    @JavascriptInterface
    public void TO_ANDROID_UmountUsb(){
        // Opens the system memory-card settings screen; the unmount itself happens there.
        Intent i = new Intent(android.provider.Settings.ACTION_MEMORY_CARD_SETTINGS);
        Glo.activity.startActivity(i);
    }

    @JavascriptInterface
    public void TO_ANDROID_SendSecret(){
        try{
            // Failures are only printed.
            Glo.fasWebSocketClient.SendSecret();
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    @JavascriptInterface
    public String TO_ANDROID_ReadAllFile(String filename,String returnJsFunction){
        String result="OK";
        String content="";
        try {
            content= Uti.ReadAllFile(filename);
        }catch (Exception ex){
            result=ex.getMessage();
        }
        Uti.FROM_ANDROID_RenderText(returnJsFunction,"MESSAGE",result);
        return content;
    }

    @JavascriptInterface
    public String TO_ANDROID_Encrypt(String toencrypt){
        // A new SimpleCrypt is built on every call from the activity and Glo.mydeviceid;
        // TO_ANDROID_Decrypt builds one the same way.
        SimpleCrypt simpleCrypt=new SimpleCrypt(Glo.activity,Glo.mydeviceid);
        return simpleCrypt.Encrypt(toencrypt);
    }
    @JavascriptInterface
    public String TO_ANDROID_Decrypt(String encrypted){
        SimpleCrypt simpleCrypt=new SimpleCrypt(Glo.activity,Glo.mydeviceid);
        return simpleCrypt.Decrypt(encrypted);
    }

    @JavascriptInterface
    public void TO_ANDROID_WriteAllFile(String filename,String content,String returnJsFunction){
        String result="OK";
        try {
            // The path is used as given, with no base directory, unlike
            // TO_ANDROID_ReadAllFileFromMyDir.
            File f=new File(filename);
            Uti.WriteAllFile(f,content);
        }catch (Exception ex){
            result=ex.getMessage();
        }
        Uti.FROM_ANDROID_RenderText(returnJsFunction,"MESSAGE",result);
    }

    @JavascriptInterface
    public String TO_ANDROID_ReadBoardClock(){
        // Six integers separated by spaces, in the order year, month, day, hour, minute, seconds,
        // taken from the board fields.
        return String.format("%d %d %d %d %d %d",Glo.boardYear, Glo.boardMounth, Glo.boardDay,  Glo.boardHour,  Glo.boardMinute,  Glo.boardSeconds);
    }

    @JavascriptInterface
    public String TO_ANDROID_GetWebViewVersion(){
        return Glo.webviewversion;
    }

    @JavascriptInterface
    public void TO_ANDROID_WebViewClearCache(){
        Glo.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // WebView methods must run on the UI thread, hence the post; true also removes
                // cached disk files.
                Glo.web.clearCache(true);
                Log.d("webapp","Cache cleared");
            }
        });
    }

    @JavascriptInterface
    public String TO_ANDROID_GetProgFileName(){
        return Uti.GetProgFileName();
    }

    @JavascriptInterface
    public String TO_ANDROID_GetAudioJackState() {
        return Uti.GetAudioJackState();
    }

    @JavascriptInterface
    public String TO_ANDROID_GetEvaFileName(){
        return Uti.GetEvaFileName();
    }

    @JavascriptInterface
    public String TO_ANDROID_SaveDirToDisk() {
        // Always returns "", whether or not SaveDirToDisk did its work.
        Uti.SaveDirToDisk();
        return "";
    }

    @JavascriptInterface
    public String TO_ANDROID_ReadAllFileFromMyDir(String filename,String returnJsFunction){
        String result="OK";
        String content="";
        try {
            // Resolves the name against startPageDir, so "a/b.txt" reads <startPageDir>/a/b.txt;
            // the status is reported as in TO_ANDROID_ReadAllFile.
            File path=new File(Glo.startPageDir,filename);
            content= Uti.ReadAllFile(path.getAbsolutePath());
        }catch (Exception ex){
            result=ex.getMessage();
        }
        Uti.FROM_ANDROID_RenderText(returnJsFunction,"MESSAGE",result);
        return content;
    }


    @JavascriptInterface
    public String TO_ANDROID_SaveFileToDiskDownloadDir(String onlyfilename) {
        try {
            // Builds an ACTION_CREATE_DOCUMENT intent carrying the file Uri and hands it to
            // Uti.OnActivityResultSaveFile; the intent is not started here.
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            File filename=new File(Glo.startPageDir,onlyfilename);
            Uri uri=Uri.fromFile(filename);
            intent.setData(uri);
            Uti.OnActivityResultSaveFile(intent);
            return "";
        }catch (Exception ex){
            return ex.getMessage();
        }
    }

    @JavascriptInterface
    public String TO_ANDROID_SaveFileToDiskLegacy(String onlyfilename) {
        try {
            // The name is stored in Machine.fileName before the picker opens with
            // "application/dat" and request code 2.
            Machine.fileName=onlyfilename;
            Uti.OpenFileMangerWrite("application/dat",2);
            return "";
        }catch (Exception ex){
            return ex.getMessage();
        }
    }

    @JavascriptInterface
    public String TO_ANDROID_GoToProgrammingPage(){
        // Posted to the UI thread, so the returned "" does not reflect the outcome. The update
        // task is closed if one exists; then the control panel page loads if present, otherwise
        // tablet settings open.
        Glo.activity.runOnUiThread(new Runnable() {
            @Override public void run() {
                try {
                    if (Glo.update!=null){
                        Glo.update.CloseTask();
                    }
                    String url = Glo.startPageDir + "/user_interface1/_programming/controlpanel.html";
                    if (Uti.FileExist(url)) {
                        Glo.web.loadUrl("file:///" + url);
                    } else {
                        Uti.ShowTabletSettings();
                    }
                }catch (Exception ex){
                    ex.printStackTrace();
                }
            }
        });
        return "";
    }

    @JavascriptInterface
    public String TO_ANDROID_Debug(String cmd1){

        // Ignores cmd1 and always returns "ok".
        return "ok";
    }

    @JavascriptInterface
    public void TO_ANDROID_HomePress(){
        // Unlocks the task first, then sends the home intent.
        Uti.MyLockTask(false);
        Intent i = new Intent(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_HOME);
        Glo.activity.startActivity(i);
    }

    @JavascriptInterface
    public void TO_ANDROID_CreateKeys(String alias) throws Exception {
        // Exceptions from key creation propagate to the JavaScript bridge.
        HttpUtilsExt.CreateKeys(alias );
    }
    @JavascriptInterface
    public String TO_ANDROID_ReadPublicKey(String alias) throws Exception {
        // A missing key yields a readable "not found" message instead of null; otherwise the key
        // is returned as a PEM string.
        PublicKey publicKey = HttpUtilsExt.ReadPublicKey(alias);
        if(publicKey==null){
            return "Public Key not found: "+alias;
        }
        return HttpUtilsExt.ConvertToPemString(publicKey);
    }

    @JavascriptInterface
    public String TO_ANDROID_ReadPrivateKey(String alias) throws Exception {
        PrivateKey privateKey = HttpUtilsExt.ReadPrivateKey(alias);
        if(privateKey==null){
            return "Private Key not found: "+alias;
        }
        // Returns privateKey.toString(), not a PEM encoding like the public key.
        return privateKey.toString();
    }


    @JavascriptInterface
    public String TO_ANDROID_CallRest(final String url, final String method,final String endJsFunction, String jsonstring) throws Exception {
        // The charset defaults to "UTF-8" and is replaced by an "encoding" key in jsonstring, such
        // as {"encoding":"ISO-8859-1"}; unparsable JSON is logged and the default kept.
        Uti.Log("TO_ANDROID_CallRest:"+url+" jsonstring:"+jsonstring);
        String encoding ="UTF-8";
        if(!jsonstring.equals("")){
            try {
                JSONObject o=new JSONObject(jsonstring);
                if(o.has("encoding")){
                    encoding=o.get("encoding").toString();
                }
            } catch (JSONException e) {
                Uti.Log("TO_ANDROID_CallRest:error:"+e.getMessage());
                e.printStackTrace();
            }

        }
        Uti.Log("TO_ANDROID_CallRest:HttpUtils.Call");



        // The URL is split into parts for CallApi; Uri.getPort returns -1 when the URL has no
        // explicit port.
        Uri uri=Uri.parse(url);
        String host= uri.getHost();
        String query= uri.getQuery();
        String endpoint=uri.getPath();
        String protocoll=uri.getScheme();
        int port=uri.getPort();
        // A final copy is needed because the anonymous handler below can capture only effectively
        // final locals.
        final String enc =encoding;
        AsyncHttpResponseHandler response=new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                String response ;

                try {
                    // Decodes with the chosen charset; an unsupported name falls back to the
                    // platform default before the body is sent as "ok".
                    response =new String(bytes,enc);
                } catch (UnsupportedEncodingException e) {
                    response =new String(bytes);
                    e.printStackTrace();
                }

                Uti.Log(response);
                Uti.FROM_ANDROID_SendResult(endJsFunction,"ok",response,null);
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {

                // Failure sends the throwable's message as "ko", not the response body.
                Uti.FROM_ANDROID_SendResult(endJsFunction,"ko",throwable.getMessage(),null);
            }
        };
        try {
            // body, the next argument and the headers are null for this variant. The method
            // returns "ok" as soon as the call is issued, and the real result arrives through
            // endJsFunction.
            HttpUtilsExt.CallApi(method,protocoll,host,port,endpoint,query,null,null,null,response);
        }catch (Exception e){
            Uti.FROM_ANDROID_SendResult(endJsFunction,"ko",e.getMessage(),null);
            e.printStackTrace();
        }
        return "ok";
    }

    @JavascriptInterface
    public String TO_ANDROID_CreateDigestToBase64(String string) throws NoSuchAlgorithmException {
        return HttpUtilsExt.CreateDigestToBase64(string);
    }


    @JavascriptInterface
    public String TO_ANDROID_Sign(String string, String alias) throws Exception {
        return HttpUtilsExt.Sign(string,alias);
    }

    @JavascriptInterface
    public void TO_ANDROID_SaveStringPreference(String key,String value) throws Exception {
        HttpUtilsExt.SaveStringPreference(key, value);
    }

    @JavascriptInterface
    public String TO_ANDROID_ReadStringPreference(String key) throws Exception{
        return HttpUtilsExt.ReadStringPreference(key);
    }

    @JavascriptInterface
    public String TO_ANDROID_GetCurretDate(){
        return HttpUtilsExt.GetCurretDate();
    }

    @JavascriptInterface
    public String TO_ANDROID_SentToIpClient(String msg) {
        // Builds a command tagged for "ipcommandserver", puts the page's text in returnstring and
        // sends it as a response; the method always returns "SENDED".
        CommandBoss.Command cmd = Glo.commandBoss.CreateCommandObject("frominterface","@","", "ipcommandserver", 0);
        cmd.returnstring=msg;
        Glo.ipCommandServer.SendResponse(cmd);
        return "SENDED";
    }

    @JavascriptInterface
    public String TO_ANDROID_CallRestExt(final String url, final String method,final String endJsFunction, String body,String jsonheaders) throws Exception {
        // Parsed before anything else, so invalid header JSON throws to the bridge before any
        // request is made.
        final JSONObject headers= new JSONObject(jsonheaders);
        Uti.Log("TO_ANDROID_CallRestExt:"+url+" jsonstring:"+body);
        Uti.Log("TO_ANDROID_CallRest:HttpUtils.Call");
        Uri uri=Uri.parse(url);
        String host= uri.getHost();
        String query= uri.getQuery();
        String endpoint=uri.getPath();
        String protocoll=uri.getScheme();
        int port=uri.getPort();
        AsyncHttpResponseHandler response=new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                // Decoded with the platform default charset; this variant has no "encoding"
                // option.
                String response =new String(bytes);
                Uti.Log(response);
                Uti.FROM_ANDROID_SendResult(endJsFunction,"ok",response,null);
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                String response ;

                // Tries to return the error body; if new String throws, for example on a null
                // body, the throwable's message is sent instead.
                try {
                    response =new String(bytes);
                } catch (Exception e) {
                    response=throwable.getMessage();
                }
                Uti.FROM_ANDROID_SendResult(endJsFunction,"ko",response,null);
            }
        };
        // LinkedHashMap keeps headers in the order the JSON iterator yields them. Each value is
        // cast to String, so a non-string header value throws ClassCastException out of the
        // method.
        Map<String,String> headersDict=new LinkedHashMap<String,String>();
        Iterator<String> headersiterator = headers.keys();
        while(headersiterator.hasNext()) {
            String key = headersiterator.next();

            String value=(String)headers.get(key);
            headersDict.put(key, value);
        }

        // An IOException is reported as "kocon" and any other exception as "ko", which lets the
        // page tell connection errors apart.
        try {
            HttpUtilsExt.CallApi(method,protocoll,host,port,endpoint,query,body,null,headersDict,response);
        } catch (IOException e) {
            Uti.FROM_ANDROID_SendResult(endJsFunction,"kocon",e.getMessage(),null);

            e.printStackTrace();
        } catch (Exception e){
            Uti.FROM_ANDROID_SendResult(endJsFunction,"ko",e.getMessage(),null);

            e.printStackTrace();

        }
        return "ok";
    }

}
