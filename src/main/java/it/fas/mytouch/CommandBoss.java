/*
 * Bridges command requests and a board on a serial link, and also answers a set of tablet-side
 * commands locally. Queued commands live in a static list: ExecuteRemoteCommand sends each
 * unexecuted entry as a framed packet with address 1 and code 23, then prunes executed ones.
 * RequestStatus polls with code 1 and updates the Machine status fields before pushing them to the
 * web view, the cloud socket and the IP command server. Every send runs through SendCommand, which
 * raises the waitresponse flag, writes the frame and spins until the serial receive callback
 * clears the flag or the command's timeout passes. ParseResponse then routes the decoded reply by
 * command type. The buffer and frame arrays are reused by every send, so sends must not overlap.
 */
package it.fas.mytouch;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

public class CommandBoss {

    /**
     * AddCommand checks the size before adding and uses a strict greater-than, so the list can
     * reach 10001 entries before further commands are dropped silently.
     */
    static final int MAXCOMMANDS = 10000;
    /**
     * Sizes both scratch arrays; AskCommand copies the command text after two header bytes without
     * a bounds check, so text longer than BUFFERSIZE minus 2 bytes throws
     * ArrayIndexOutOfBoundsException.
     */
    static final int BUFFERSIZE = 40000;
    /**
     * Milliseconds allowed for a status reply; assigned to statusCommad in the constructor.
     */
    static final int TIMEOUTCOMMAND = 1000;
    static final int TIMEOUTCOMMANDGETBLOCK = 5000;
    /**
     * Static, so every CommandBoss instance shares one queue; entries stay in the list after
     * running, marked executed, until DeleteCommandExecuted prunes them.
     */
    public static ArrayList<Command> commandlist = new ArrayList<>();
    /**
     * Absolute time in milliseconds after which SendStatusToCloud sends even when nothing changed;
     * starting at 0 makes the first call always send.
     */
    static long timerforcesendstatus = 0;
    /**
     * Period in milliseconds added to the current time after each status send, so an unchanged
     * status is still re-sent about once a minute.
     */
    static public long TIMERFORCESENDSTATUS = 60000;
    public ISerialBoss serialBoss;
    /**
     * Payload scratch area; GetStatus and AskCommand overwrite it from index 0 on every send, and
     * the same array is handed to FrameBoss in the constructor.
     */
    byte[] buffer = new byte[BUFFERSIZE];
    /**
     * Receives the encoded frame that is written to the serial port; EncodeFrame returns how many
     * of its bytes are valid.
     */
    byte[] frame = new byte[BUFFERSIZE];
    /**
     * Set true by SendCommand before writing and cleared by ParseBytesReceives on the serial
     * callback; the atomic makes that change visible to the spinning wait loop in another thread.
     */
    AtomicBoolean waitresponse = new AtomicBoolean();
    /**
     * One reusable Command for every status poll, so its timing fields are overwritten on each
     * RequestStatus.
     */
    Command statusCommad;
    FrameBoss frameBoss;

    /**
     * MyIni.baudrate must be loaded before construction, since a value of 0 selects the virtual
     * serial implementation instead of the real port.
     */
    public CommandBoss(Context context) {
        statusCommad = new Command();
        statusCommad.timeout = TIMEOUTCOMMAND;
        frameBoss = new FrameBoss(buffer, frame);
        if (MyIni.baudrate == 0) {
            this.serialBoss = new SerialBossVirtual() {
                @Override
                public void NewDataReceived(byte[] data) {
                    try {
                        // Exceptions are caught and logged here so a bad chunk of bytes does not
                        // propagate out of the serial receive callback.
                        ParseBytesReceives(data);
                    } catch (Exception e) {
                        Uti.Log("NewDataReceived: " + e.getMessage());
                        e.printStackTrace();
                    }
                }
            };

        } else {
            this.serialBoss = new SerialBoss(context) {
                @Override
                public void NewDataReceived(byte[] data) {
                    try {
                        ParseBytesReceives(data);
                    } catch (Exception e) {
                        Uti.Log("NewDataReceived: " + e.getMessage());
                        e.printStackTrace();
                    }
                }
            };
        }

        // Opened only after serialBoss holds the subclass whose NewDataReceived feeds
        // ParseBytesReceives.
        serialBoss.Open();
    }

    /**
     * Builds a Command that is answered directly and never queued, so type stays "" and timeout
     * stays 0 from the Command defaults.
     */
    private Command CreateCommandTablet(String command, String freekey, String returnJsFunction) {
        Command commandObj = new Command();
        commandObj.textcommand = command;
        commandObj.freekey = freekey;
        commandObj.returnJsFunction = returnJsFunction;
        return commandObj;
    }

    /**
     * Expects exactly two space-separated fields, such as "setbrightness 300"; any other count
     * returns "". The value is clamped so that 0 becomes 1 and 300 becomes 255; non-numeric text
     * makes parseInt throw, and that exception leaves ExecuteTabletCommand.
     */
    public String SetBrightness(String[] fields) {
        if (fields.length != 2) return "";
        int br = Integer.parseInt(fields[1]);
        if (br == 0) br = 1;
        else if (br > 0xff) br = 0xff;
        return Uti.SetBrightness(br);
    }

    /**
     * Splits on single spaces and switches on the first token. Recognised keywords run locally
     * without touching the serial link and return true, except telemetrystate, which returns false
     * when no socket client exists; unknown keywords return false. Most branches reply through
     * FROM_ANDROID_SendCommandResponse, but remotedebugenable, remotedebugdisable and exportmodel
     * return true without sending a reply.
     */
    public boolean ExecuteTabletCommand(String command, String freekey, String returnJsFunction) {
        boolean ret = false;
        String[] fields = command.split(" ");
        String result;
        Command commandObj = CreateCommandTablet(command, freekey, returnJsFunction);
        Uti.Log("ExecuteTabletCommand:" + command);
        switch (fields[0]) {
            case "resetlauncher":
                ret = true;
                result = Uti.ResetLauncher();
                commandObj.returnstring = result;
                FROM_ANDROID_SendCommandResponse(commandObj);
                break;
            case "getdeviceid":
                ret = true;
                result = Uti.GetDeviceId();
                commandObj.returnstring = result;
                FROM_ANDROID_SendCommandResponse(commandObj);
                break;
            case "getbrightness":
                ret = true;
                int bri = Uti.GetBrightness();
                commandObj.returnstring = "OK " + bri;
                FROM_ANDROID_SendCommandResponse(commandObj);
                break;
            case "setbrightness":
                ret = true;
                commandObj.returnstring = "OK brightness setted " + SetBrightness(fields);
                FROM_ANDROID_SendCommandResponse(commandObj);
                break;
            case "closewebsocket":
                ret = true;
                Glo.fasWebSocketClient.StartTelemetry();
                commandObj.returnstring = "websocket state setted to 0";
                FROM_ANDROID_SendCommandResponse(commandObj);
                break;
            case "exportinterfacemodel":
                ret = true;
                Uti.SaveDirToDisk();
                commandObj.returnstring = "OK";
                FROM_ANDROID_SendCommandResponse(commandObj);
                break;
            case "remotedebugenable":
                ret = true;
                Uti.EnableRemoteDebuging(true);
                break;
            case "exportmodel":
                ret = true;
                Uti.SaveDirToDisk();
                break;
            case "closewd":
                ret = true;
                Uti.StopWatchDog();
                commandObj.returnstring = "OK";
                FROM_ANDROID_SendCommandResponse(commandObj);
                break;
            case "remotedebugdisable":
                ret = true;
                Uti.EnableRemoteDebuging(false);
                break;
            case "removeowner":
                ret = true;
                commandObj.returnstring = "OK";
                try {
                    Uti.RemoveOwner();
                } catch (Exception e) {
                    Uti.ShowToast(e.getMessage());
                    commandObj.returnstring = "ko " + e.getMessage();
                }
                FROM_ANDROID_SendCommandResponse(commandObj);
                break;
            case "getmacaddress":
                ret = true;
                // The default text is kept as the reply if GetMACAddress throws, because the catch
                // block is empty.
                result = "error reading mac address";
                try {
                    result = Uti.GetMACAddress();
                } catch (Exception e) {
                }
                commandObj.returnstring = result;
                FROM_ANDROID_SendCommandResponse(commandObj);
                break;
            case "home":
                ret = true;
                result = Uti.StartDefaultLauncher(fields);
                commandObj.returnstring = result;
                FROM_ANDROID_SendCommandResponse(commandObj);
                break;
            case "ipaddress":
                result = "Error reading";
                ret = true;
                try {
                    result = Uti.GetIpAddress();
                } catch (Exception e) {
                }
                commandObj.returnstring = result;
                FROM_ANDROID_SendCommandResponse(commandObj);
                break;
            case "pingtime":
                ret = true;
                // With no second field an empty string is passed to Uti.GetInteger along with 900;
                // the stored value is echoed back in the reply.
                Glo.apipingtime = Uti.GetInteger(fields.length > 1 ? fields[1] : "", 900);
                commandObj.returnstring = "OK " + Glo.apipingtime;
                FROM_ANDROID_SendCommandResponse(commandObj);
                break;
            case "disabletelemetry":
                ret = true;
                commandObj.returnstring = "OK";
                // The reply is posted to the UI thread before telemetry is switched off; the API,
                // wifi and message toggles below follow the same order.
                FROM_ANDROID_SendCommandResponse(commandObj);
                Glo.fasWebSocketClient.EnableTelemetry(false);
                break;
            case "enabletelemetry":
                ret = true;
                commandObj.returnstring = "OK";
                FROM_ANDROID_SendCommandResponse(commandObj);
                Glo.fasWebSocketClient.EnableTelemetry(true);
                break;
            case "disableapi":
                ret = true;
                commandObj.returnstring = "OK";
                FROM_ANDROID_SendCommandResponse(commandObj);
                Glo.apiClient.EnableApi(false);
                break;
            case "enableapi":
                ret = true;
                commandObj.returnstring = "OK";
                FROM_ANDROID_SendCommandResponse(commandObj);
                Glo.apiClient.EnableApi(true);
                break;
            case "dummyevent":
                ret = true;
                Uti.CreateDummyEvents();
                commandObj.returnstring = "OK";
                FROM_ANDROID_SendCommandResponse(commandObj);
                break;
            case "wifilevel":
                ret = true;
                result = Uti.WifiLevel();
                commandObj.returnstring = result;
                FROM_ANDROID_SendCommandResponse(commandObj);
                break;
            case "disablemessages":
                ret = true;
                commandObj.returnstring = "OK";
                FROM_ANDROID_SendCommandResponse(commandObj);
                MessagesSaved.MAXREC = 0;
                break;
            case "enablemessages":
                ret = true;
                commandObj.returnstring = "OK";
                FROM_ANDROID_SendCommandResponse(commandObj);
                MessagesSaved.MAXREC = MessagesSaved.MAXREC_DEFAULT;
                break;
            case "deleteallsavedevents":
                ret = true;
                result = Uti.DeleteAllSavedEvents();
                commandObj.returnstring = result;
                FROM_ANDROID_SendCommandResponse(commandObj);
                break;
            case "countevents":
                ret = true;
                result = Uti.CountEvents();
                commandObj.returnstring = result;
                FROM_ANDROID_SendCommandResponse(commandObj);
                break;
            case "disablewifi":
                ret = true;
                commandObj.returnstring = "OK";
                FROM_ANDROID_SendCommandResponse(commandObj);
                Uti.EnableWifi(false);
                break;
            case "telemetrystate":
                ret = true;
                // Returns false without sending any reply when the socket client has not been
                // created.
                if (Glo.fasWebSocketClient == null) {
                    ret = false;
                    break;
                }
                String websocketstate = FasWebSocket._state.toString();
                int telemetrystate = Glo.fasWebSocketClient.GetState();
                int telemetrytaskcounter = Glo.fasWebSocketClient.GetTaskCounter();
                commandObj.returnstring = "ws state: " + telemetrystate + " wstask state: " + websocketstate + " " + telemetrytaskcounter;
                FROM_ANDROID_SendCommandResponse(commandObj);
                break;
            case "deletepublickey":
                ret = true;
                String retStr = "OK";
                if (!Uti.DeletePublicKey())
                    retStr = "KO FILE NOT EXIST";
                commandObj.returnstring = retStr;
                FROM_ANDROID_SendCommandResponse(commandObj);
                break;
            case "setbattery":
                ret = true;
                if (Uti.SetBattery(fields)) {

                }
                commandObj.returnstring = "OK";
                FROM_ANDROID_SendCommandResponse(commandObj);
                break;

            case "Qqq":
                ret = true;
                ServerList.Get();
                commandObj.returnstring = "OK debug received";
                FROM_ANDROID_SendCommandResponse(commandObj);
                break;

            case "updateengine":
                ret = true;
                // Requires exactly two fields; the second is stored as the engine name and
                // anything else gets a KO reply.
                if (fields.length == 2) {
                    Glo.mytouchname = fields[1];
                    commandObj.returnstring = "OK received";
                } else {
                    commandObj.returnstring = "KO missing file name";
                }
                FROM_ANDROID_SendCommandResponse(commandObj);
                break;

            case "setboudrate":
                ret = true;
                try {
                    // A missing second field throws ArrayIndexOutOfBoundsException and a
                    // non-numeric one throws NumberFormatException; both are caught and answered
                    // with the ko text.
                    int boudrate = Integer.parseInt(fields[1]);
                    Uti.Log("setboudrate..." + boudrate);
                    this.serialBoss.ChangeBaudRate(boudrate);
                    commandObj.returnstring = "ok boudrate changed";
                } catch (Exception e) {
                    e.printStackTrace();
                    commandObj.returnstring = "ko boudrate changed error";
                }
                FROM_ANDROID_SendCommandResponse(commandObj);
                break;

            case "setinikey":
                ret = true;
                try {
                    // The key comes from the second field, while the whole command line is passed
                    // on, so Glo.SetIniKey receives the key together with the full original text.
                    String value = Glo.SetIniKey(fields[1], command);
                    commandObj.returnstring = String.format("ok set key [%s] value [%s]", fields[1], value);
                } catch (Exception e) {
                    e.printStackTrace();
                    commandObj.returnstring = "ko " + e.getMessage();
                }
                FROM_ANDROID_SendCommandResponse(commandObj);
                break;


            case "saveini":
                ret = true;
                try {
                    Glo.SaveIniFile();
                    commandObj.returnstring = "ok myini.txt saved";
                } catch (Exception e) {
                    e.printStackTrace();
                    commandObj.returnstring = "ko myini.txt save error";
                }
                FROM_ANDROID_SendCommandResponse(commandObj);
                break;

            case "reloadservers":
                ret = true;
                try {
                    ServerList.Get();
                    commandObj.returnstring = "ok " + ServerList.serversListUrl;
                } catch (Exception e) {
                    commandObj.returnstring = "ko " + e.getMessage() + " " + ServerList.serversListUrl;
                    e.printStackTrace();
                }
                FROM_ANDROID_SendCommandResponse(commandObj);
                break;

            default:
                break;
        }
        return ret;
    }

    /**
     * The new command starts with executed false, so the next ExecuteRemoteCommand pass will send
     * it.
     */
    public Command CreateCommandObject(String command, String freekey, String returnJsFunction, String type, int timeout) {
        Command cmd = new Command();
        cmd.freekey = freekey;
        cmd.textcommand = command;
        cmd.returnJsFunction = returnJsFunction;
        cmd.type = type;
        cmd.timeout = timeout;
        return cmd;
    }

    public void CreateCommand(String command, String freekey, String returnJsFunction, String type, int timeout) {
        Uti.Log("CreateCommand:" + command);
        Command cmd = CreateCommandObject(command, freekey, returnJsFunction, type, timeout);
        AddCommand(cmd);
    }

    /**
     * Cancels pending commands of one type by marking them executed rather than removing them, so
     * they are skipped by ExecuteRemoteCommand and dropped at the next DeleteCommandExecuted;
     * entries that have already run are left alone.
     */
    void ClearAllCommand(String type) {
        for (int i = 0; i < commandlist.size(); i++) {
            Command c = commandlist.get(i);
            if (c.type.equals(type) && !c.executed) {
                c.executed = true;
                Uti.FROM_ANDROID_RenderText(String.format("Deleted:%s", c.textcommand));
            }

        }
    }

    /**
     * The size is logged before the limit check, so a dropped command still appears in the log.
     */
    void AddCommand(Command cmd) {
        Uti.Log("commandlist.size: " + commandlist.size() + " " + cmd.textcommand);
        if (this.CountCommand() > MAXCOMMANDS) return;
        commandlist.add(cmd);

    }

    int CountCommand() {
        return commandlist.size();
    }

    private void dbg(String message) {
        Log.d("dino CommandBoss", message);
    }

    /**
     * Feeds bytes to the decoder one at a time; a positive return is treated as a complete frame
     * and releases the wait in SendCommand. Bytes after that frame in the same chunk are still
     * decoded.
     */
    private void ParseBytesReceives(byte[] data) throws Exception {
        for (int i = 0; i < data.length; i++) {
            int len = frameBoss.DecodeFrame(data[i]);
            if (len > 0) {
                SetWait(false);
            }
        }
    }

    /**
     * Sends the two-byte payload address 1, command 1. tickStatus is incremented on every request
     * and is reported alongside the status values to the tablet, cloud and IP server.
     */
    private void GetStatus() throws Exception {
        Machine.tickStatus++;
        buffer[0] = 1;
        buffer[1] = 1;
        int framelen = frameBoss.EncodeFrame(buffer, 2, frame, BUFFERSIZE);
        serialBoss.Write(frame, framelen);
    }

    /**
     * Uses Iterator.remove so entries can be deleted while walking the list without a
     * ConcurrentModificationException.
     */
    void DeleteCommandExecuted() {
        Iterator<Command> it = commandlist.iterator();
        Command c;
        while (it.hasNext()) {
            c = it.next();
            if (c.executed) it.remove();
        }

    }

    /**
     * Payload layout is address 1, command 23, then the command text bytes in the platform default
     * charset; for "abc" that gives 1, 23, 97, 98, 99 and pos ends at 5.
     */
    private void AskCommand(Command c) throws Exception {
        byte[] tmpByteArray;
        int pos = 0;
        buffer[pos++] = 1;
        buffer[pos++] = 23;
        tmpByteArray = c.textcommand.getBytes();
        for (int i = 0; i < tmpByteArray.length; i++) {
            buffer[pos++] = tmpByteArray[i];
        }
        int framelen = frameBoss.EncodeFrame(buffer, pos, frame, BUFFERSIZE);
        serialBoss.Write(frame, framelen);
    }

    public void SetWait(boolean wait) {
        waitresponse.set(wait);
    }

    public boolean GetWait() {
        return waitresponse.get();
    }

    /**
     * Used for failure reporting with zeroed status: err 2 after a reply timeout and err 1 when
     * RequestStatus throws.
     */
    public void SetStatusValues(long statusA, long statusB, int err) {
        Machine.err = err;
        Machine.statusA = statusA;
        Machine.statusB = statusB;
    }

    /**
     * A statusB of 254 restarts through Uti.Restart; no other value is checked.
     */
    public void CheckStatusB() {
        if (Machine.statusB == 254) {
            Uti.Restart("Machine.statusB==0xfe");
        }
    }

    public void SendStatusToIpCommandServer() {
        // Line format is a leading 0, then statusA, statusB and tickStatus separated by spaces and
        // ended by CRLF.
        String toSend = String.format("0 %d %d %d\r\n", Machine.statusA, Machine.statusB, Machine.tickStatus);
        Glo.ipCommandServer.Log(toSend);
    }

    /**
     * Sends only when the force timer has expired or statusA, statusB or err differs from the
     * values stored at the last send. For example, err going from 2 to 0 also requests mainboard
     * data and resets the socket state to INIT, unless a data request is already waiting. The
     * cloud send is skipped while trafficsaving is on, but the timer reset, the IP server line and
     * the stored values are always updated.
     */
    public void SendStatusToCloud() {
        try {
            boolean forcesendstatus = false;
            if (System.currentTimeMillis() > timerforcesendstatus) forcesendstatus = true;
            if (forcesendstatus || Machine.statusA != Machine.statusAprec || Machine.statusB != Machine.statusBprec || Machine.err != Machine.errprec) {
                //the error has just cleared, so we request the mainboard data and restart telemetry
                if (Machine.err == 0 && Machine.err != Machine.errprec) {
                    if (!Glo.askForDataWaiting.get()) {
                        String msg = "@@@Request mainboard data and restart telemetry...";
                        Glo.mylog.Log(msg);
                        Uti.Log(msg);
                        Uti.AskForData("SendStatusToCloud");
                        FasWebSocket._state = FasWebSocket.STATE.INIT;
                    }
                }

                if (Glo.fasWebSocketClient != null && MyIni.trafficsaving == false) {
                    Glo.fasWebSocketClient.SendStatus(Machine.statusA, Machine.statusB, Machine.err, Machine.tickStatus); //send new status event
                }
                // The timer is reset even when the cloud send was skipped, so the forced resend
                // period counts from the last check that passed.
                timerforcesendstatus = System.currentTimeMillis() + TIMERFORCESENDSTATUS;
                SendStatusToIpCommandServer();

                // Storing the current values here is what stops the next call from resending an
                // unchanged status before the timer runs out.
                Machine.statusAprec = Machine.statusA;
                Machine.statusBprec = Machine.statusB;
                Machine.errprec = Machine.err;
            }
        } catch (Exception e) {
            Uti.Log(e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Clears the decoder state and raises the wait flag before writing, so a fast reply cannot be
     * lost and stale bytes cannot satisfy the wait. The loop spins without sleeping until the flag
     * clears or the timeout passes. An unknown code writes nothing and simply waits out the full
     * timeout.
     */
    public void SendCommand(byte command, Command commandObj) throws Exception {
        frameBoss.InitReceived();
        SetWait(true);
        switch (command) {
            case 1:
                GetStatus();
                break;
            case 23:
                AskCommand(commandObj);
                break;
            default:
                break;
        }
        commandObj.time = System.currentTimeMillis();
        commandObj.timeoutOccurred = false;
        while (GetWait()) {
            commandObj.timeoutElapsed = (int) (System.currentTimeMillis() - commandObj.time);
            // A negative difference, as when the wall clock moves backwards, is turned positive
            // rather than ending the wait early.
            if (commandObj.timeoutElapsed < 0) commandObj.timeoutElapsed = Math.abs(commandObj.timeoutElapsed);
            // With a timeout of 1000, an elapsed value of 1001 sets timeoutOccurred; a timeout of
            // 0 expires as soon as any millisecond has passed.
            if (commandObj.timeoutElapsed > commandObj.timeout) {
                commandObj.timeoutOccurred = true;
                dbg(String.format("Timeout waiting response command: %X elapsed: %d", command, commandObj.timeoutElapsed));
                break;
            }
        }
        // Runs even after a timeout, so the timeout result is reported through the same routing as
        // a real reply.
        ParseResponse(commandObj);
    }

    /**
     * Reply layout: byte 0 is the address, byte 1 the command, byte 2 statusB, and bytes 3 to 6
     * statusA in big-endian order. For bytes 5, 0, 0, 1, 2 this gives statusB 5 and statusA 258.
     * Masking with 0xFF prevents sign extension, and err is cleared because a real reply arrived.
     */
    private void SetStatusAandB(byte[] buffer) {
        int pos = 2;
        Machine.statusB = buffer[pos++] & 0xFF;
        Machine.statusA = (((long) buffer[pos++] & 0xFF)) << 24;
        Machine.statusA |= (((long) buffer[pos++] & 0xFF)) << 16;
        Machine.statusA |= (((long) buffer[pos++] & 0xFF)) << 8;
        Machine.statusA |= (((long) buffer[pos++] & 0xFF));
        Machine.statusA &= 0xFFFFFFFFL;
        Machine.err = 0;
    }


    public void SendStatusToTablet() {
        // WebView script evaluation has to run on the UI thread, so the call is posted there
        // instead of being made from the caller's thread.
        Glo.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Glo.web.evaluateJavascript(String.format("FROM_ANDROID_SendStatus(%d, %d, %d, %d);", Machine.statusA, Machine.statusB, Machine.err, Machine.tickStatus), null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    static public void FROM_ANDROID_SendDebugInfo(String text1) {
        if (Glo.web != null) {
            Log.d("dino", text1);
            try {
                // Backslashes are doubled before quotes are escaped, so the added escape
                // characters are not doubled again; "it's" is embedded as it\'s inside the
                // single-quoted JavaScript string.
                Glo.web.evaluateJavascript(String.format("FROM_ANDROID_SendDebugInfo('%s');", text1.replace("\\", "\\\\").replace("'", "\\'")), null);
            } catch (Exception e) {
                Log.d("dino", "SendDebugInfo__:" + e.getMessage());
            }
        }
    }

    public static void FROM_ANDROID_SendCommandResponse(Command cmd) {
        // An empty reply is replaced so the page never receives an empty string.
        if (cmd.returnstring.equals("")) cmd.returnstring = "ERR: empty answer";
        Glo.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Builds a call such as fn('key', 'reply', 'command'); the three arguments get
                    // backslash and quote escaping, while the function name only gets its quotes
                    // escaped.
                    String response = String.format("%s('%s', '%s', '%s');", cmd.returnJsFunction.replace("'", "\\'"), cmd.freekey.replace("\\", "\\\\").replace("'", "\\'"), cmd.returnstring.replace("\\", "\\\\").replace("'", "\\'"), cmd.textcommand.replace("\\", "\\\\").replace("'", "\\'"));
                    Uti.Log(response);
                    if ("sendconfiguration".equals(cmd.type)) {
                        Glo.update.configurationRowsCounter++;
                        // Reports progress every 100 configuration rows and on the final row; with
                        // 250 rows, messages go out at 100, 200 and 250.
                        if (Glo.update.configurationRowsCounter % 100 == 0 || Glo.update.configurationRowsCounter == Glo.update.configurationRowsNumber) {
                            Glo.message.AddMessage("update", "" + Glo.update.configurationRowsCounter + " " + Glo.update.configurationRowsNumber);
                        }

                    }
                    // An empty function name skips the page call, but the debug info is still sent
                    // and responseSended is still set.
                    if (!cmd.returnJsFunction.equals(""))
                        Glo.web.evaluateJavascript(response, null);
                    FROM_ANDROID_SendDebugInfo(String.format("%s: [%s] [%s]", cmd.returnJsFunction, cmd.textcommand, cmd.returnstring));
                    cmd.responseSended = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Reads the frame the decoder last produced; frames whose first byte is not address 1 are only
     * logged, so no handler runs for them.
     */
    private void ParseResponse(Command commandObj) {
        byte address;
        byte command;
        FrameBoss.ReceivedBuffer recBuf = frameBoss.GetReceivedBuffer();
        address = recBuf.buffer[0];
        if (address != 1) {
            dbg("Adress not mine: " + (int) address);
            return;
        }
        command = recBuf.buffer[1];
        switch (command) {
            case 1:
                if (commandObj.timeoutOccurred) {
                    SetStatusValues(0, 0, 2);
                } else
                    SetStatusAandB(recBuf.buffer);
                SendStatusToTablet();
                SendStatusToCloud();
                CheckStatusB();
                break;
            case 23:
                if (commandObj.timeoutOccurred)
                    commandObj.returnstring = "ERR: timeout elapsed:" + commandObj.timeoutElapsed + " baudrate:" + 0;
                else if (recBuf.bufferlen == 0)
                    commandObj.returnstring = "ERR: ko packet length error " + recBuf.bufferlen;
                else
                    commandObj.returnstring = new String(recBuf.buffer, 2, recBuf.bufferlen - 2);
                Uti.Log("returnstring: [" + commandObj.returnstring + "] type: " + commandObj.type + " command: " + commandObj.textcommand);
                // The command's type selects which component receives the result; an empty or
                // unmatched type falls through to the web page reply at the end.
                if (commandObj.type.equals("file")) {
                    Glo.getFileData.ParseResponseReceiveFile(commandObj);
                } else if (commandObj.type.equals("engineaskfordata")) {
                    FasEngine.ParseAskForDataResponse(commandObj);
                } else if (commandObj.type.equals("remoteapicall")) {
                    Glo.apiClient.SendResponseToUser(commandObj);
                } else if (commandObj.type.equals("bluetoothaskfordata")) {
                    FasEngine.ParseBlueToothAskForDataResponse(commandObj);
                } else if (commandObj.type.equals("firmwaretask")) {
                    Glo.firmwareTask.ParseResponse(commandObj);
                } else if (commandObj.type.equals("ipcommandserver")) {
                    Glo.ipCommandServer.SendResponse(commandObj);
                } else if (commandObj.type.equals("remote")) {
                    try {
                        // Exceptions here are caught so a failed socket send does not abort
                        // ParseResponse.
                        Glo.fasWebSocketClient.SendMessage(ParseCommandReceived.CreateResponse(commandObj.textcommand, "response", commandObj.freekey, commandObj.returnstring));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else
                    FROM_ANDROID_SendCommandResponse(commandObj);
                break;
            default:
                break;
        }
    }

    /**
     * Each pending command is marked executed before it is sent, so a command that throws is not
     * retried. The index loop reads the size on every pass, so commands added during the pass are
     * also sent. The sends run one after another, each blocking in SendCommand, and the command
     * and its reply are logged to mylogServer.
     */
    void ExecuteRemoteCommand() {
        Command c;
        for (int i = 0; i < commandlist.size(); i++) {
            c = commandlist.get(i);

            if (!c.executed) {
                c.executed = true;
                Uti.Log("ExecuteRemoteCommand " + i + " " + c.textcommand);
                Glo.mylogServer.Log(c.textcommand, ": ");
                try {
                    this.SendCommand((byte) 23, c);
                    Glo.mylogServer.Log(c.returnstring, "\r\n");
                } catch (Exception e) {
                    Uti.Log("ExecuteRemoteCommand error:" + e.getMessage());
                    e.printStackTrace();
                }
            }
        }

        // Pruning runs once, after the whole pass, so indices stay valid while the loop runs.
        this.DeleteCommandExecuted();

    }

    /**
     * On an exception, zeroed status with err 1 is pushed to the tablet only; the cloud and IP
     * server are not updated on this path.
     */
    void RequestStatus() {
        try {
            this.SendCommand((byte) 1, statusCommad);
        } catch (Exception e) {
            SetStatusValues(0, 0, 1);
            SendStatusToTablet();
            Log.d("dino", "RequestStatus " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Inner non-static class, so each instance belongs to a CommandBoss instance; type picks the
     * reply handler in ParseResponse, while time, timeoutElapsed and timeoutOccurred are rewritten
     * by every SendCommand.
     */
    public class Command {
        public String textcommand;
        public String returnstring;
        public String freekey;
        public boolean executed;
        public boolean responseSended;
        public String returnJsFunction;
        public boolean error;
        public String type;
        public long time;
        public int timeout;
        public int timeoutElapsed;
        public boolean timeoutOccurred;

        /**
         * The chained assignments give all the string fields "" rather than null, so the equals
         * calls on type, returnJsFunction and returnstring do not fail on a fresh object.
         */
        public Command() {
            textcommand = 
            returnstring = 
            freekey = 
            returnJsFunction = 
            type = "";
            executed = 
            responseSended = 
            error = 
            timeoutOccurred = false;
            time = 
            timeoutElapsed = 0;
            timeout = 0;
        }
    }
}
