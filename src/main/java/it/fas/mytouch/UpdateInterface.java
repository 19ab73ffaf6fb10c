/*
 * Runs a software update on a background thread as a polled state machine. Update stores the URL,
 * file name and local/remote flag, then starts MyTask, which switches on _state every 10 ms until
 * running is cleared. A remote update waits for the websocket client to log in and requests a
 * secret key. It then downloads the zip and its .md5 file through the shared HttpDownloadUtility,
 * compares checksums and unzips into Glo.startPageDir; a local update goes straight to unzipping.
 * Afterwards it sends firmware, streams prog.dat rows as configuration commands, or reloads the
 * web interface or installs the engine package on the UI thread. Any failure goes through ERROR_99
 * to a delayed interface restart.
 */
package it.fas.mytouch;

import java.io.File;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * Holds the state of one update run; the Set* flags are read by the worker thread, so set them
 * before calling Update.
 */
public class UpdateInterface {

    /**
     * Current step of MyTask; also written by the download error callback and by
     * SendConfiguration, so any of them can redirect the loop to ERROR_99.
     */
    UPDATESTATE _state;
    String _filename = "";
    Thread _thread;
    String _updateUrl = "";
    boolean _error = false;
    /**
     * Checksum that HttpDownloadUtility computed while the zip was downloaded, compared in
     * CHECKMD5_3 against the first 32 characters of the downloaded .md5 file.
     */
    String _md5Calculated = "";
    String _md5Readed = "";
    /**
     * Callback count used by UnzipArchive to throttle progress messages; reset at the start of
     * each unzip.
     */
    int _counter = 0;
    /**
     * Download progress callback count; it is never reset here, so throttling continues across
     * downloads.
     */
    int _count = 0;
    boolean _remote;
    boolean _background = false;
    boolean _updateengine = false;
    /**
     * Total commands expected for a configuration update, set by SendConfiguration as the number
     * of prog.dat rows plus the start and end commands.
     */
    public int configurationRowsNumber;
    /**
     * This class only resets this counter; the UPDATECONFIGURATION_END_8 wait finishes early only
     * if something else advances it to configurationRowsNumber, otherwise it ends on its 320 s
     * timer.
     */
    public int configurationRowsCounter;
    boolean _updateconfiguration = false;
    boolean _updatefirmware = false;
    /**
     * True while MyTask is looping; clearing it, here or through CloseTask, ends the loop after
     * the current step and its 10 ms sleep.
     */
    public AtomicBoolean running = new AtomicBoolean();
    int waitcounter;
    TypeCode _typecode;
    /**
     * Number of 5 s retry periods spent waiting for the websocket login; error once it exceeds
     * MAXLOGGERCOUNTER.
     */
    int _loggercounter;
    /**
     * Raised to 20 by MyTask when Glo.askForDataWaiting is set and never lowered in this class, so
     * later runs keep the longer wait.
     */
    int MAXLOGGERCOUNTER = 10;

    public UpdateInterface() {
        _background = false;
        _updateengine = false;
        disableSSLCertificateChecking();
        // The anonymous subclass turns download progress into messages and tablet states; onError
        // also sets _state to ERROR_99.
        httpD = new HttpDownloadUtility() {
            @Override
            public void onUpdate(long byteReaded, long totToRead) {
                // Reports every 100th callback and always the final one, so a download of 10000
                // bytes ends with "10000 10000" even when the last callback number is not a
                // multiple of 100.
                if (_count % 100 == 0 || byteReaded == totToRead) {
                    Glo.message.AddMessage("update", byteReaded + " " + totToRead);
                    // Multiplies as long before dividing, so 2500 of 10000 bytes gives 25 without
                    // losing precision to integer division.
                    int perc = (int) (100L * byteReaded / totToRead);
                    TabletStateBoss.SetState(TabletState.DOWNLOADINGFROMSITE, perc);
                }
                _count++;
            }

            @Override
            public void onFinish() {
            }

            @Override
            public void onError(String error) {
                Glo.message.AddMessage("error", "error: " + error);
                TabletStateBoss.SetState(TabletState.DOWNLOADINGFROMSITEERROR);
                _error = true;
                _state = UPDATESTATE.ERROR_99;
            }

            @Override
            public void onDebugMessage(String message) {

            }
        };
    }

    public void SetBackground(boolean background) {
        _background = background;
    }

    public void SetConfigurationUpdate(boolean update) {
        _updateconfiguration = update;
    }

    public void SetEngineUpdate(boolean update) {
        _updateengine = update;
    }

    public void SetFirmwareUpdate(boolean update) {
        _updatefirmware = update;
    }
    /**
     * Installs as the process-wide default HTTPS socket factory a TLS context built with the
     * default key and trust managers, since both are passed as null.
     */
    private static void disableSSLCertificateChecking() {
        try {
            SSLContext sc = SSLContext.getInstance("TLS");

            sc.init(null, null, new java.security.SecureRandom());

            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());

        } catch (KeyManagementException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    }

    private String GenerateKey() {
        return Uti.CreateGuid();
    }

    /**
     * Stops the update loop and any download in progress; the message only records that a run was
     * active when it was closed.
     */
    public void CloseTask() {
        if (running.get()) {
            Glo.message.AddMessage("Task already running. Close the older.");
        }
        running.set(false);
        httpD.StopDownload();
    }

    /**
     * Wraps MyTask so an exception ends the thread with a stack trace instead of propagating out
     * of run.
     */
    private Runnable mytaskUpdate = new Runnable() {
        @Override
        public void run() {
            try {
                MyTask();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    HttpDownloadUtility httpD;

    /**
     * Update state machine; loops until running is cleared.
     */
    private void MyTask() {
        int _telecounter = 0;
        // Each run restarts from STARTUPDATE_98, whatever state a previous run ended in.
        _state = UPDATESTATE.STARTUPDATE_98;
        long _timer = System.currentTimeMillis() + 1000;
        if (Glo.askForDataWaiting.get()) {
            MAXLOGGERCOUNTER = 20;
        }
        running.set(true);
        while (running.get()) {
            Uti.Log("update state:" + _state);
            _telecounter++;
            switch (_state) {
                case DOWNLOADZIP_0:
                    TabletStateBoss.SetState(TabletState.DOWNLOADINGFROMSITE);
                    Glo.message.AddMessage("Updating ...[" + _filename + "]");
                    // The request carries the secret key obtained in the SECRETKEY states; the
                    // logged variant below differs only in that field.
                    String myUrl = String.format("%s?file=%s.zip&customer=%s&k=%s&mac=%s", _updateUrl, _filename, Glo.interfacecustomer, Glo.secretkey,  Glo.MACaddress);
                    // the key is masked in what gets logged
                    String myLogUrl = String.format("%s?file=%s.zip&customer=%s&k=%s&mac=%s", _updateUrl, _filename, Glo.interfacecustomer, "***",  Glo.MACaddress);
                    Glo.message.AddMessage(myLogUrl);
                    Glo.message.AddMessage("Downloading " + _filename + ".zip...");
                    // The next state is set before downloading, so the catch block, or onError
                    // during the download, can overwrite it with ERROR_99.
                    _state = UPDATESTATE.DOWNLOADZIP_SHOW_MD5_CALCULATED_1;
                    try {
                        Uti.Log("UpdateGenericFile myUrl:" + myLogUrl);
                        httpD.downloadFile(myUrl, Glo.startPageDir.getPath());
                        _md5Calculated = httpD.GetMd5();
                    } catch (Exception e) {
                        TabletStateBoss.SetState(TabletState.DOWNLOADINGFROMSITEERROR);
                        _error = true;
                        _state = UPDATESTATE.ERROR_99;
                        e.printStackTrace();
                        Glo.message.AddMessage("error", "Error downloading from site :-( " + e.getMessage());
                        Uti.FROM_ANDROID_RenderText(e.getMessage());
                    }
                    break;
                case DOWNLOADZIP_SHOW_MD5_CALCULATED_1:
                    // Replaces the shared Glo.secretkey after the zip download; the .md5 request
                    // built in DOWNLOADMD5_2 uses this replaced value.
                    Glo.secretkey = "123456789";
                    _state = UPDATESTATE.DOWNLOADMD5_2;
                    Glo.message.AddMessage("end", "Download finish<br/>");
                    Glo.message.AddMessage("MD5 calculated:" + _md5Calculated);
                    break;
                case DOWNLOADMD5_2:
                    // Set before the download so the catch block can override it with ERROR_99.
                    _state = UPDATESTATE.CHECKMD5_3;
                        String myUrl2 = String.format("%s?file=%s.md5&customer=%s&k=%s&mac=%s", _updateUrl, _filename, Glo.interfacecustomer, Glo.secretkey, Glo.MACaddress);
                        Glo.message.AddMessage("Downloading " + _filename + ".md5...");
                        try {
                            httpD.downloadFile(myUrl2, Glo.startPageDir.getPath());
                        } catch (Exception e) {
                            TabletStateBoss.SetState(TabletState.DOWNLOADINGFROMSITEERROR);
                            _error = true;
                            _state = UPDATESTATE.ERROR_99;
                            e.printStackTrace();
                            Glo.message.AddMessage("error", e.getMessage());
                            Uti.FROM_ANDROID_RenderText(e.getMessage());
                        }
                    break;
                case CHECKMD5_3:
                    TabletStateBoss.SetState(TabletState.DOWNLOADINGFROMSITEFINISH);
                    Glo.message.AddMessage("end", "Download finish<br/>");
                    try {
                        File fmd5 = new File(Glo.startPageDir, _filename + ".md5");
                        _md5Readed = Uti.ReadAllFile(fmd5.getPath());
                        // A hex MD5 is 32 characters, so trailing text such as a file name or
                        // newline is dropped; a file shorter than 32 characters throws and is
                        // handled by the catch as an error.
                        _md5Readed = _md5Readed.substring(0, 32);
                        Glo.message.AddMessage("MD5 readed:" + _md5Readed);
                        if (_md5Readed.equals(_md5Calculated)) {
                            Glo.message.AddMessage("MD5 are equals.");
                            _state = UPDATESTATE.UNZIPARCHIVE_4;
                        } else {
                            Glo.message.AddMessage(String.format("MD5 not corresponding."));
                            _error = true;
                            _state = UPDATESTATE.ERROR_99;
                        }
                    } catch (Exception e) {
                        Glo.message.AddMessage("error", e.getMessage());
                        TabletStateBoss.SetState(TabletState.DOWNLOADINGFROMSITEERROR);
                        _state = UPDATESTATE.ERROR_99;
                    }
                    break;
                case UNZIPARCHIVE_4:
                    TabletStateBoss.SetState(TabletState.UNZIPPING);
                    Glo.message.AddMessage("Unzip archive...");
                    // After a good unzip the next step is chosen in order of priority: firmware
                    // update, then configuration update, then a 5 s wait before installing.
                    if (UnzipArchive()) {
                        TabletStateBoss.SetState(TabletState.UPDATEFINISH);
                        Glo.message.AddMessage("Finish update. All OK.");
                        Glo.message.AddMessage("Wait for interface restarting...");
                        if (_updatefirmware) {
                            _state = UPDATESTATE.UPDATEFIRMWARE_START_10;
                        } else if (_updateconfiguration) {
                            _state = UPDATESTATE.UPDATECONFIGURATION_START_7;
                        } else {
                            _timer = System.currentTimeMillis() + 5000;
                            _state = UPDATESTATE.WAITBEFOREINSTALL_5;
                        }
                    } else {
                        Glo.message.AddMessage("Unzip archive failed :-(");
                        TabletStateBoss.SetState(TabletState.UNZIPPINGERROR);
                        _state = UPDATESTATE.ERROR_99;
                    }
                    break;
                case WAITBEFOREINSTALL_5:
                    if (System.currentTimeMillis() > _timer) {
                        _state = UPDATESTATE.INSTALL_6;
                    }
                    break;
                case INSTALL_6:
                    // Cleared before posting to the UI thread, so the loop ends after this pass
                    // while the reload or install runs asynchronously.
                    running.set(false);
                    Glo.activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Glo.pageLoaded = false;
                            // Background updates only refresh multimedia in the loaded page;
                            // engine updates install a package; otherwise the start page is
                            // reloaded from disk.
                            if (_background) {
                                Glo.web.clearCache(true);
                                String cmd = String.format("FROM_ANDROID_Refresh('refreshmultimedia', '')");
                                Glo.web.evaluateJavascript(cmd, null);
                            } else if (_updateengine) {
                                try {
                                    Uti.InstallPackageEngine();
                                } catch (IOException e) {
                                    Uti.Log(e.getMessage());
                                }
                            } else {
                                Glo.web.clearCache(true);
                                Glo.web.loadUrl("file:///" + Glo.startPage);
                            }
                        }
                    });
                    TabletStateBoss.SetState(TabletState.INTERFACESTARTED);
                    break;
                case UPDATECONFIGURATION_START_7:
                    TabletStateBoss.SetState(TabletState.UPDATECONFIGURATION);
                    Glo.message.AddMessage("... updating configuration ...");
                    // Allows the configuration commands up to 320 s before the interface is
                    // restarted regardless.
                    _timer = System.currentTimeMillis() + 320000;
                    // Set before SendConfiguration so that a failure inside it, which sets
                    // ERROR_99, is not overwritten.
                    _state = UPDATESTATE.UPDATECONFIGURATION_END_8;
                    SendConfiguration();
                    break;
                case UPDATECONFIGURATION_END_8:
                    if (System.currentTimeMillis() > _timer) {
                        _state = UPDATESTATE.RESTARTINTERFACE_9;
                    }
                    // When all commands are counted, the timer is pushed to 7 s from now and the
                    // counter reset; the counter is then below the total again, so the state waits
                    // out those 7 s and moves to RESTARTINTERFACE_9. For a three-row prog.dat the
                    // total is 5.
                    if (configurationRowsCounter >= configurationRowsNumber) {
                        _timer = System.currentTimeMillis() + 7000;
                        Glo.message.AddMessage("end", "...finish update. Sended " + configurationRowsCounter + "/" + configurationRowsNumber + " records");
                        TabletStateBoss.SetState(TabletState.UPDATECONFIGURATIONFINISH);
                        configurationRowsCounter = 0;
                    }
                    break;
                case RESTARTINTERFACE_9:
                    Glo.pageLoaded = false;
                    running.set(false);
                    Glo.activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Glo.web.clearCache(true);
                            Glo.web.loadUrl("file:///" + Glo.startPage);
                        }
                    });
                    break;
                case UPDATEFIRMWARE_START_10:
                    _timer = System.currentTimeMillis() + 5000;
                    // The firmware path ends like a plain update: a 5 s wait and then INSTALL_6.
                    _state = UPDATESTATE.WAITBEFOREINSTALL_5;
                    Glo.firmwareTask.SendFirmwareUpdateToProgramm();
                    break;
                case STARTUPDATE_98:
                    if (System.currentTimeMillis() > _timer) {
                        _timer = System.currentTimeMillis() + 1000;
                    }
                    if (!Glo.startPageDir.exists()) {
                        Glo.message.AddMessage("Create directory...");
                        Glo.startPageDir.mkdirs();
                    }
                    // A local update skips login, key exchange and download and unzips the
                    // existing <filename>.zip in startPageDir.
                    if (!_remote) {
                        Glo.message.AddMessage("Update from local file " + _filename);
                        _state = UPDATESTATE.UNZIPARCHIVE_4;
                    } else {
                        try {
                            // If the Wi-Fi check throws, the state stays STARTUPDATE_98 and the
                            // check runs again on the next loop pass.
                            if (Uti.IsWifiConnected()) {
                                _loggercounter = 0;
                                _state = UPDATESTATE.WAITWEBSOKET_LOGGED_102;
                                _timer = System.currentTimeMillis() + 10000;
                            } else  {
                                Glo.message.AddMessage("Connection wifi not active !");
                                _timer = System.currentTimeMillis() + 10000;
                                _state = UPDATESTATE.WAITBEFORE_RESTART_INTERFACE_104;
                            }
                        } catch (Exception e) {
                            Glo.message.AddMessage("error", e.getMessage());
                        }
                    }
                    break;
                // Every error path passes through here and ends with a restart of the interface
                // after 10 s.
                case ERROR_99:
                    Glo.message.AddMessage("Exit from procedure in 10 seconds...");
                    _timer = System.currentTimeMillis() + 10000;
                    _state = UPDATESTATE.WAITBEFORE_RESTART_INTERFACE_104;
                    break;


                case SECRETKEY_REQUEST_100:
                    try {
                        // Cleared before sending so that SECRETKEY_RESPONSE_101 only reacts to a
                        // response to this request.
                        Glo.secretkeyResponse.set(false);

                        Glo.fasWebSocketClient.SendSecret();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    waitcounter = 0;
                    _timer = System.currentTimeMillis() + 20000;
                    _state = UPDATESTATE.SECRETKEY_RESPONSE_101;
                    break;
                case SECRETKEY_RESPONSE_101:
                    // The timeout is checked after the response, so a response that arrives just
                    // as the 20 s pass still ends in ERROR_99.
                    if (Glo.secretkeyResponse.get()) {
                        _state = UPDATESTATE.DOWNLOADZIP_0;
                    }
                    if (System.currentTimeMillis() > _timer) {
                        Glo.message.AddMessage("...no token response from server :-(");
                        _state = UPDATESTATE.ERROR_99;
                    }
                    break;
                case WAITWEBSOKET_LOGGED_102:
                    if (Glo.fasWebSocketClient != null) {
                        if (Glo.fasWebSocketClient.GetLogged()) {
                            _state = UPDATESTATE.WAITSOMETIME_FOR_SECURITY_103;
                            _timer = System.currentTimeMillis() + 1000;
                        }
                    }
                    // The first expiry comes 10 s after entering this state, then every 5 s; with
                    // MAXLOGGERCOUNTER 10 the counter reaches 11 at about 60 s and the run fails.
                    if (System.currentTimeMillis() > _timer) {
                        _loggercounter++;
                        if (_loggercounter > MAXLOGGERCOUNTER) {
                            _state = UPDATESTATE.ERROR_99;
                        } else {
                            String address = "";
                            // The address is only for the message; it stays empty while the client
                            // or its init data is null.
                            if (Glo.fasWebSocketClient != null && Glo.fasWebSocketClient._initdata != null) {
                                address = Glo.fasWebSocketClient._initdata.address.toString();
                            }
                            Uti.Log(_telecounter + " telestate: " + _state + "  no connection... still waiting... for " + address);
                            Glo.message.AddMessage("no connection... waiting for " + address + " " + _loggercounter + "/" + MAXLOGGERCOUNTER);
                            if (Glo.askForDataWaiting.get()) {
                                Glo.message.AddMessage("...still waiting reading data identification from mainboard");
                            }
                            _timer = System.currentTimeMillis() + 5000;
                        }
                    }
                    break;
                case WAITSOMETIME_FOR_SECURITY_103:
                    // Waits the 1 s set on login before asking for the secret key.
                    if (System.currentTimeMillis() > _timer) {
                        _state = UPDATESTATE.SECRETKEY_REQUEST_100;
                    }
                    break;


                case WAITBEFORE_RESTART_INTERFACE_104:
                    if (System.currentTimeMillis() > _timer) {
                        _state = UPDATESTATE.RESTART_INTERFACE_105;
                    }
                    break;
                case RESTART_INTERFACE_105:
                    // Ends the loop and clears earlier messages so that only the restart notice
                    // remains.
                    running.set(false);
                    Glo.message._messageList.clear();
                    Glo.message.AddMessage("restart...");
                    // For a CONFIGURATION type code the page is left as it is; any other type code
                    // reloads the start page if it exists on disk.
                    if (_typecode == TypeCode.CONFIGURATION) {
                        ;
                    } else {
                        Glo.activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Glo.web.clearCache(true);
                                if (Uti.FileExist(Glo.startPage)) {
                                    Glo.web.loadUrl("file:///" + Glo.startPage);
                                } else {
                                    Glo.message.AddMessage("Ack !! Start page not exist ! Need to load some interface !! Please enable end connect wifi :-(");
                                }
                            }
                        });
                    }
                    break;
            }
            try {
                Thread.sleep(10); // the states wait on timers and other threads: without a pause the loop spins and logs its state nonstop
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        Uti.ShowToast("Task update finish!");
    }

    /**
     * Reads prog.dat from startPageDir, splits it on CRLF and queues one writepar command per row
     * between a start and an end command, all in the "sendconfiguration" group. An empty file
     * still yields one empty row, so the total becomes 3. On failure it sets _state to ERROR_99,
     * which the caller relies on.
     */
    void SendConfiguration() {
        File myConfFile = new File(Glo.startPageDir, "prog.dat");
        String filename = myConfFile.getPath();
        Glo.message.AddMessage("...parsing " + filename);
        try {
            String content = Uti.ReadAllFile(filename);
            Glo.message.AddMessage(content);
            Glo.message.AddMessage("...file readed");
            String[] rows = content.split("\r\n");
            // The two extra commands are the start and end markers queued around the rows.
            configurationRowsNumber = rows.length + 2;
            configurationRowsCounter = 0;
            Glo.commandBoss.CreateCommand("writepar 255;255;0;start", "row_start", "", "sendconfiguration", 1000);
            for (int i = 0; i < rows.length; i++) {
                String row = rows[i];
                String cmd = "writepar " + row;
                Glo.commandBoss.CreateCommand(cmd, "" + i, "", "sendconfiguration", 1000);
            }
            Glo.commandBoss.CreateCommand("writepar 255;255;0;end", "row_end", "", "sendconfiguration", 1000);
            Glo.message.AddMessage("...commands created");
        } catch (Exception e) {
            Glo.message.AddMessage(e.getMessage());
            e.printStackTrace();
            _state = UPDATESTATE.ERROR_99;
        }
    }

    /**
     * Extracts <filename>.zip from startPageDir into the same directory. It returns false only
     * when unzip throws; errors reported through myOnError set _error but do not change the
     * result.
     */
    boolean UnzipArchive() {
        boolean ret = true;
        _counter = 0;
        UnzipUtility unzipper = new UnzipUtility() {
            @Override
            void myOnUpdate(String filename, int countEntry, int totEntry) {
                _counter++;
                // Reports every 50th entry and always the last one.
                if (_counter % 50 == 0 || countEntry == totEntry) {
                    Glo.message.AddMessage("update", countEntry + " " + totEntry);
                }
            }

            @Override
            void myOnFinish() {
                Glo.message.AddMessage("end", "Unzipping ok.");
            }

            @Override
            void myOnError(String error) {
                _error = true;
                Glo.message.AddMessage("error", error);
            }

            @Override
            void myOnDebug(String msg) {
                Glo.message.AddMessage(msg);
            }

            @Override
            void myOnStart() {

            }
        };
        try {
            File myfzip = new File(Glo.startPageDir, _filename + ".zip");
            unzipper.unzip(myfzip.getPath(), Glo.startPageDir.getPath());
        } catch (Exception e) {
            Glo.message.AddMessage("error", e.getMessage());
            e.printStackTrace();
            ret = false;
        }
        return ret;
    }

    /**
     * Starts a new worker thread on each call; the URL, file name and remote flag are stored first
     * because MyTask reads them from the fields.
     */
    public void Update(String updateUrl, String filename, boolean remote) {
        _updateUrl = updateUrl;
        _remote = remote;
        _filename = filename;

        _thread = new Thread(mytaskUpdate);
        //Start the Thread
        _thread.start();
    }

    /**
     * The numeric suffixes group the states: 0 to 10 for the update steps, 98 for start, 99 for
     * error, and 100 to 105 for key exchange, login wait and restart.
     */
    enum UPDATESTATE {
        DOWNLOADZIP_0, DOWNLOADZIP_SHOW_MD5_CALCULATED_1, DOWNLOADMD5_2,
        CHECKMD5_3, UNZIPARCHIVE_4, WAITBEFOREINSTALL_5, INSTALL_6,
        UPDATECONFIGURATION_START_7, UPDATECONFIGURATION_END_8, RESTARTINTERFACE_9,
        UPDATEFIRMWARE_START_10,
            STARTUPDATE_98, ERROR_99,
            SECRETKEY_REQUEST_100, SECRETKEY_RESPONSE_101, WAITWEBSOKET_LOGGED_102, WAITSOMETIME_FOR_SECURITY_103,
            WAITBEFORE_RESTART_INTERFACE_104, RESTART_INTERFACE_105
    }
}
