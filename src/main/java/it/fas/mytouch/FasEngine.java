/*
 * Runs the mainboard link's work on one background thread and stores the replies of the
 * identification round. Init puts new command, file and firmware helpers in Glo and starts
 * EngineTask only when getStatusTaskRunning is not already set. The loop requests a status every
 * _statusintervall ms, calls the command executor and the file task on every pass, and writes a
 * status line to the log server. ParseAskForDataResponse copies each "ack" value into Glo and
 * gathers failures in _errorsmessages; on the round's last key it saves the parameters, shows the
 * errors and starts the API client.
 */
package it.fas.mytouch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import java.util.ArrayList;

/**
 * The engine: one thread that polls the mainboard's status, runs the queued commands and fetches the
 * mainboard's files; it also reads the identification round's replies (ask for data).
 */
public class FasEngine {
    /**
     * Set from outside to get one status line on the next pass; the loop clears it once that line
     * is written.
     */
    public static boolean _forcesendstatus = false;
    public static long _timerlogstatusperiod = 3000L; // -1: a status line only when the status changes
    static int _statusintervall = 1000;
    /**
     * Shared by the whole identification round: entries pile up across rounds until
     * ClearErrorsMessages is called.
     */
    static ArrayList<String> _errorsmessages = new ArrayList<>();

    public static void Init() {
        Glo.commandBoss = new CommandBoss(Glo.activity);
        Glo.getFileData = new GetFileData();
        Glo.firmwareTask = new FirmwareTask();

        // The helpers above are replaced on every call, but a second engine thread is not started
        // while the flag is set; EngineTask clears it only when its loop ends.
        if (Glo.getStatusTaskRunning.get()) return;
        Glo.getStatusTaskRunning.set(true);
        Thread engine = new Thread(new Runnable() {
            @Override
            public void run() {
                EngineTask();
            }
        });
        // started once the running MyInit has returned, so the BLE object and the API client that it
        // creates after the engine exist before the first reply reaches them
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                engine.start();
            }
        });
    }

    static void EngineTask() {
        // Both deadlines start at 0, so the first pass requests a status and writes a status line
        // at once.
        long timerstatus = 0, timerlogstatus = 0;
        // -1 start values make the first comparison count as a change, unless the status itself is
        // -1.
        long lastA = -1, lastB = -1;
        int lastErr = -1;
        while (!Glo.exitalltasks.get()) {
            try {
                if (!Glo.suspendGetStatusTask) {
                    // pauseGetStatus holds back only the status requests; remote commands and file
                    // fetching keep running.
                    if (!Glo.pauseGetStatus && System.currentTimeMillis() >= timerstatus) {
                        // The next deadline is counted from now, so a slow pass delays the next
                        // request instead of causing a burst of requests to catch up.
                        timerstatus = System.currentTimeMillis() + _statusintervall;
                        Glo.commandBoss.RequestStatus();
                    }
                    Glo.commandBoss.ExecuteRemoteCommand();
                    Glo.getFileData.GetFileTask();
                }

                // With a period of 3000 a line goes out every 3 s whether or not anything changed;
                // with -1 "scheduled" is always false and a line goes out only when statusA,
                // statusB or err differ from the last line written.
                boolean changed = Machine.statusA != lastA || Machine.statusB != lastB || Machine.err != lastErr;
                boolean scheduled = _timerlogstatusperiod >= 0 && System.currentTimeMillis() >= timerlogstatus;
                if (_forcesendstatus || scheduled || (_timerlogstatusperiod < 0 && changed)) {
                    _forcesendstatus = false;
                    // Math.max keeps the deadline at now for a negative period; it is ignored
                    // then, because "scheduled" needs a period of 0 or more.
                    timerlogstatus = System.currentTimeMillis() + Math.max(_timerlogstatusperiod, 0);
                    // The last values change only when a line is written, so a change is measured
                    // against the last line logged, not the last pass.
                    lastA = Machine.statusA;
                    lastB = Machine.statusB;
                    lastErr = Machine.err;
                    Glo.mylogServer.LogStatus(String.format("%d %d %d %d", Machine.statusA, Machine.statusB, Machine.err, Machine.tickStatus), "\r\n");
                }
                // The 10 ms pause bounds the loop's rate; an exception thrown before it skips the
                // pause, so the next pass starts at once.
                Thread.sleep(10);
            } catch (Exception e) {
                Uti.Log("EngineTask:" + e.getMessage());
            }
        }
        // Lets a later Init start the engine again once exitalltasks has ended this loop.
        Glo.getStatusTaskRunning.set(false);
    }

    public static void SetStatusIntervall(int ms) {
        // The new interval applies from the next request; the deadline already set is kept.
        _statusintervall = ms;
    }

    public static void InitAskForData() {
        Glo.askForDataWaiting.set(true);
    }

    public static void ClearErrorsMessages() {
        _errorsmessages.clear();
    }

    /**
     * A reply "ack 7" for gethourtorestart gives value "7" and hourToRestart 7; a reply without
     * "ack " is recorded as an error, and a value that fails to parse is recorded with the
     * exception's message. Keys not listed are ignored.
     */
    public static void ParseAskForDataResponse(CommandBoss.Command c) {
        String reply = c.returnstring;
        if (!reply.startsWith("ack ")) {
            _errorsmessages.add(c.freekey + ": " + reply);
        } else {
            String value = reply.substring(4).trim();
            try {
                switch (c.freekey) {
                    case "interfaceinterface": Glo.SetInterfaceModel(value); break;
                    case "interfacecustomization": Glo.interfacecustomization = value; break;
                    case "interfacecustomer": Glo.interfacecustomer = value; break;
                    case "interfacemultimedia": Glo.interfacemultimedia = value; break;
                    case "getgroup": Glo.groupName = value; break;
                    case "getserver": Glo.defaultServer = value; break;
                    case "getlocation": Glo.locationAddress = value; break;
                    case "getuserforupdate": Glo.userforupdate = value; break;
                    case "getpasswordforupdate": Glo.SetPassword(value); break;
                    case "gethourtorestart": Glo.hourToRestart = Integer.parseInt(value); break;
                    case "mydeviceid": Glo.SetMyDeviceId(value); break;
                    // getboardclock gets the whole reply, "ack " included, not the trimmed value.
                    case "getboardclock": Uti.SetVirtualClock(reply); break;
                    case "getmachinemodel": Glo.machinemodel = value; break;
                    case "machineconfiguration": Glo.machineconfiguration = value; break;
                    case "apiserver": Glo.apiserver = value; break;
                    case "apitoken": Glo.apitoken = value; break;
                    case "apipingtime": Glo.apipingtime = Integer.parseInt(value); break;
                    case "bluetoothpassword": Glo.bluetoothpassword = value; break;
                    case "internetstate": Glo.internetstate = value; break;
                }
            } catch (Exception e) {
                _errorsmessages.add(c.freekey + ": " + reply + " " + e.getMessage());
            }
        }

        // This step runs even when the internetstate reply itself failed, so the round always ends
        // once that key arrives.
        if (c.freekey.equals("internetstate")) { // the round's last key
            Uti.LoadIdentificatinParametersFromIni();
            Uti.SaveIdentificationParametersLocally();
            if (!_errorsmessages.isEmpty()) {
                Uti.FROM_ANDROID_RenderText("Ask for data errors: " + String.join(", ", _errorsmessages));
            }
            // The waiting flag is cleared before the API client starts.
            Glo.askForDataWaiting.set(false);
            Glo.apiClient.Start();
        }
    }

    public static void ParseBlueToothAskForDataResponse(CommandBoss.Command c) {
        if (c.freekey.equals("bluetoothpassword")) {
            // The ack value is used only when the settings file gives no Bluetooth password; the
            // BLE server starts whether or not the reply was an ack.
            if (c.returnstring.startsWith("ack ") && MyIni.bluetoothpassword.equals("")) { // the settings file's wins
                Glo.bluetoothpassword = c.returnstring.substring(4).trim();
            }
            Glo.myBLueToothLe.StartServer();
        } else {
            // Any other key is only shown, as a toast and as text on the page.
            Uti.ShowToast(c.freekey + ": " + c.returnstring);
            Uti.FROM_ANDROID_RenderText(c.freekey + ": " + c.returnstring);
        }
    }

    public static void SendUnlockCommand() {
        PowerManager pm = (PowerManager) Glo.activity.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "mytouch:unlock");
        // The timeout releases the lock by itself after 5 s; the flags turn the screen on while it
        // is held.
        wakeLock.acquire(5000);
    }
}
