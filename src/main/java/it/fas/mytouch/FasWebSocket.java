/*
 * Keeps a device's telemetry link to a server alive as a polled state machine. Each call to
 * WebSocketTask runs the handler for the static _state, which moves through INIT, WAITFORDATA,
 * OPENWEBSOCKET, WAITFORCONNECTION, DEVICELOGIN, RUNNING and WAITSAVEDMESSAGESRESPONSE. The
 * WebSocketClient callbacks run on the library's threads and also write _state: onOpen jumps to
 * DEVICELOGIN and onClose schedules a reconnect. The polled loop and the callbacks therefore share
 * that field and the AtomicBoolean flags. WaitTask makes timed pauses by storing a deadline and a
 * next state that StateWAIT switches to. Server and port are drawn from Glo.MYSERVER and
 * Glo.MYPORT and rotate as connection errors add up in portCounter, and saved messages are
 * replayed one per tick through MessagesSaved.
 */
package it.fas.mytouch;

import android.os.Build;
import android.util.Log;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocketFactory;

import org.java_websocket.WebSocket;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.enums.ReadyState;
import org.java_websocket.framing.Framedata;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Subclasses supply MessageReceived, which gets each text frame from the socket. _state is static
 * and so is shared by every instance, while all other fields belong to one instance.
 */
abstract public class FasWebSocket {

    /**
     * Absolute deadline in epoch milliseconds, set by WaitTask, tested by StateWAIT and shown as a
     * countdown by PrintStateInfo.
     */
    long _timeoutWaitForSocketEvent;
    /**
     * Written both by the polled handlers and by the socket callbacks on the library's threads.
     */
    public static STATE _state = STATE.INIT;
    /**
     * State that StateWAIT switches to once _timeoutWaitForSocketEvent has passed.
     */
    STATE _nextstate;
    /**
     * Starts as the interval Glo.timerPing and is later overwritten with absolute times by
     * SendFileMessage and StateWAITSAVEDMESSAGESRESPONSE.
     */
    long _timerPing;
    /**
     * Start time of the current connection attempt; StateWAITFORCONNECTION goes back to INIT once
     * it is more than 180000 ms old.
     */
    long _timerwaitforconection;
    /**
     * Raised once per WebSocketTask call and read through GetTaskCounter.
     */
    int _websockettaskcounter;

    enum STATE {
        WAITFORDATA,
        OPENWEBSOCKET,
        CLOSEWEBSOCKET,
        INIT,
        WAIT,
        DEVICELOGIN,
        RUNNING,
        STOPWIFI,
        STARTWIFI,
        WAITSAVEDMESSAGESRESPONSE,
        WAITFORCONNECTION,
        STOPRUNNING
    }

    /**
     * Target built by InitDefaultTelemetry. The ping interval is in milliseconds and is divided by
     * 1000 in CreateWsObject, because the library's lost-connection timeout takes seconds.
     */
    public static class InitData {
        public URI address;
        public long timerPingIntervallMilliseconds;
    }

    /**
     * Stays null until InitDefaultTelemetry runs. CreateWsObject and
     * StateWAITSAVEDMESSAGESRESPONSE dereference it, so that call must come first.
     */
    InitData _initdata = null;

    /**
     * Set true once the devicelogin message has been sent; both flags are cleared again by
     * StateINIT.
     */
    AtomicBoolean _logged;
    /**
     * Set from outside through SetLogged; StateRUNNING replays no saved message until it is true.
     */
    AtomicBoolean _loggedConfermed;
    /**
     * Set by the pong callback on the socket thread.
     */
    AtomicBoolean _pongreceived;
    /**
     * Cleared by StateRUNNING just before a saved message goes out; StateWAITSAVEDMESSAGESRESPONSE
     * takes a true value as the server's response.
     */
    AtomicBoolean _messagereceived;


    /**
     * Replaced by CreateWsObject on every connection attempt and set to null by CloseWebSocket.
     */
    WebSocketClient _ws = null;

    int _notonlinecounter;
    int _failedPongReceived;

    /**
     * Port for the next URI; it starts at Glo.MYPORT[0] and is then picked by SetWebSocketPort.
     */
    int _websocketport;
    int _websocketportindex = 0;

    /**
     * Consecutive timeout, unknown-host and refused-connection errors since the last onOpen.
     * SetWebSocketPort and SetServerName use it to rotate ports and servers.
     */
    int portCounter;

    int _servernameindex = 0;

    /**
     * Only per-instance fields are set here; the static _state keeps whatever value it already
     * had. The close timer starts now, so CheckTimeOutOfConnection counts from construction until
     * the first onClose.
     */
    public FasWebSocket()
    {
        _nextstate = STATE.INIT;
        SetTimeoutWaitForData();
        _timerPing = Glo.timerPing;
        _logged = new AtomicBoolean();
        _loggedConfermed = new AtomicBoolean();
        _pongreceived = new AtomicBoolean();
        _messagereceived = new AtomicBoolean();
        _notonlinecounter = 0;
        _failedPongReceived = 0;
        _websocketport = Glo.MYPORT[0];
        _timeroncloseevent = System.currentTimeMillis();
    }

    /**
     * Disabling sets STOPRUNNING before closing, so onClose finds that state and only logs instead
     * of scheduling a reconnect. Enabling resumes only from STOPRUNNING, after a 100 ms WAIT into
     * INIT; in any other state the call does nothing.
     */
    public void EnableTelemetry(boolean enable)
    {
        if(enable)
        {
            if(_state == STATE.STOPRUNNING)
            {
                WaitTask(100, STATE.INIT);
            }
        }
        else
        {
            _state = STATE.STOPRUNNING;
            CloseWebSocket();
        }
    }

    /**
     * Returns -2 when there is no client, 2 when it is open, and -1 while connecting or closed.
     * StatCLOSEWEBSOCKET treats any negative value as closed.
     */
    public int GetState()
    {
        if ((_ws == null)) return -2;
        if (_ws.isOpen())
        {
            return 2;
        }
        return -1;
    }
    public int GetTaskCounter()
    {
        return _websockettaskcounter;
    }

    public void SetLogged(boolean bLogged) {
        this._loggedConfermed.set(bLogged);
    }

    /**
     * 22000 ms is how long StateWAITFORDATA waits for data after StateINIT before asking again.
     */
    private void SetTimeoutWaitForData() {
        TIMEOUTWAITFORDATA = 22000;
    }

    int TIMEOUTWAITFORDATA;
    long _timeoutWaitForData;
    long _timeoutWaitForMessageReceived;
    /**
     * Connect timeout in milliseconds, passed to the WebSocketClient constructor.
     */
    final int connectionTimeout = 20000;

    /**
     * Closes any previous client first, so only one client is live at a time. It reads _initdata,
     * so InitDefaultTelemetry must have run.
     */
    void CreateWsObject()
    {
        CloseWebSocket();
        _ws = new WebSocketClient(_initdata.address, new Draft_6455(), null, connectionTimeout) {
            @Override
            public void onWebsocketPing(WebSocket conn, Framedata f) {
                try {
                    // The super call keeps the library's default ping handling, which answers the
                    // ping.
                    super.onWebsocketPing(conn, f);
                    String server = Glo.MYSERVER[_servernameindex] + ":" + _websocketport;
                    String msg = "*** onWebsocketPing from " + server;
                    Uti.FROM_ANDROID_RenderText("FROM_ANDROID_WebSocketLog", "message", msg);
                    WebSocketLog(msg);
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onWebsocketPong(WebSocket conn, Framedata f) {
                try {
                    super.onWebsocketPong(conn, f);
                    _pongreceived.set(true);
                    String msg = String.format("Socket pong received from server %s", _initdata.address);
                    Uti.FROM_ANDROID_RenderText("FROM_ANDROID_WebSocketLog", "message", msg);
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }

            @Override
            protected void onSetSSLParameters(SSLParameters sslParameters) {
                // The library's default SSL parameter setup runs only from API 24 (Android 7.0)
                // on; older versions keep the parameters as passed in.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    super.onSetSSLParameters(sslParameters);
                }
            }

            @Override
            public void onOpen(ServerHandshake handshakedata) {
                // A successful open resets the error count, so the next failure streak starts
                // again from a random server and port. The state jumps to DEVICELOGIN from this
                // callback thread while the poller is still in WAITFORCONNECTION.
                portCounter = 0;
                Uti.Log("TASKWEBSOCKETSTATE: Socket onOpen event");
                Uti.FROM_ANDROID_RenderText("FROM_ANDROID_WebSocketLog", "message", "Socket onOpen event");
                _state = STATE.DEVICELOGIN;
            }

            @Override
            public void onMessage(String message) {
                try {
                    MessageReceived(message);
                }catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onClose(int code, String reason, boolean reconnect) {
                // Recorded before anything that could throw, because CheckTimeOutOfConnection
                // measures the offline time from this value.
                _timeroncloseevent = System.currentTimeMillis();
                try {
                    Uti.Log("TASKWEBSOCKETSTATE: Socket onClose event");
                    WebSocketLog("onClose:" + reason + " " + Glo.defaultServer);
                    Uti.FROM_ANDROID_RenderText("FROM_ANDROID_WebSocketLog", "message", "Socket onClose event. Server " + Glo.defaultServer);
                    if (_state == STATE.STOPRUNNING)
                    {
                        WebSocketLog("STOPRUNNING");
                    }
                    else
                    {
                        // Any close outside STOPRUNNING waits 10 s and then goes to INIT. INIT
                        // passes through WAITFORDATA to OPENWEBSOCKET, which builds a fresh
                        // client.
                        WaitTask(10000, STATE.INIT);
                    }
                }catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onError(Exception ex) {
                try {
                    Uti.Log("TASKWEBSOCKETSTATE: Socket onError event");
                    WebSocketLog("onError:" + ex.getMessage());
                    // Only these three exception types count toward rotation; any other error
                    // leaves portCounter unchanged.
                    if(ex instanceof SocketTimeoutException) portCounter++;
                    else if(ex instanceof UnknownHostException) portCounter++;
                    else if(ex instanceof ConnectException) portCounter++;
                     ex.printStackTrace();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        // The TLS socket factory is installed for every port except 5432.
        if (_websocketport != 5432)
            try {
                SetSSL();
            } catch (Exception ex) {
                Uti.Log(ex.getMessage());
            }

        // The value is in whole seconds with integer division, so 60000 ms gives 60 and 1500 ms
        // gives 1.
        _ws.setConnectionLostTimeout((int) (_initdata.timerPingIntervallMilliseconds / 1000));
    }

    abstract void MessageReceived(String message);

    public void StartTelemetry()
    {
        _state = STATE.INIT;
    }
    /**
     * Builds and sends the devicelogin command right after the socket opens. As a side effect it
     * copies the device id into Glo.MACaddress.
     */
    private void SendConnectionIdentify()
    {
        JSONObject object = new JSONObject();
        try {
            String deviceidaccessibilityservice = Glo.mydeviceid;
            // %f prints six decimals, so 45.5 gives "latitude:45.500000".
            String location = String.format("latitude:%f longitude:%f", Glo.latitude, Glo.longitude);
            Glo.MACaddress = deviceidaccessibilityservice;
            object.put("command", "devicelogin");
            object.put("Build_VERSION_CODENAME", "30043 " + Build.VERSION.CODENAME);
            object.put("engineversion", Glo.VERSION);
            object.put("location", location);
            object.put("machinemodel", Glo.machinemodel);
            object.put("MACAddress", deviceidaccessibilityservice);
            object.put("Build_SERIAL", Build.SERIAL);
            object.put("Build_HARDWARE", Build.HARDWARE);
            object.put("Build_MODEL", Build.MODEL);
            object.put("Build_PRODUCT", Build.PRODUCT);
            object.put("Build_BOARD", Build.BOARD);
            object.put("Build_VERSION_RELEASE", Build.VERSION.RELEASE);
            object.put("ping_interval", Glo.timerPing);
            object.put("customercode", Glo.interfacecustomer);

            object.put("groupName", Glo.groupName);
            object.put("locationAddress", Glo.locationAddress);

            object.put("interface", Glo.interfaceinterface);
            object.put("customization", Glo.interfacecustomization);
            object.put("multimedia", Glo.interfacemultimedia);
            object.put("configuration", Glo.machineconfiguration);

            object.put("userforupdate", Glo.userforupdate);

            WebSocketLog(object.toString());
            Uti.Log(object.toString());
            // the password is added after logging so it never reaches the log
            object.put("pwd", Glo.passwordforupdate);
            SendMessage(object.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes a random port when portCounter is 0 and steps round-robin through Glo.MYPORT after
     * each counted error. With 3 ports, counts 1 and 2 step to the next index. At a count of 3
     * with no port in MyIni, 5432 is used and the index is left as it was; with a port set,
     * rotation just continues.
     */
    void SetWebSocketPort()
    {
        if (portCounter == Glo.MYPORT.length) {
            if (MyIni.port.equals("")) {
                _websocketport = 5432;
                return;
            }
        }

        if (portCounter == 0) {
            _websocketportindex = Uti.Rnd(0, Glo.MYPORT.length);
            Uti.Log("InitDefaultTelemetry rnd port:" + _websocketportindex);
        } else
        {
            _websocketportindex = (_websocketportindex + 1) % Glo.MYPORT.length;
        }
        _websocketport = Glo.MYPORT[_websocketportindex];
    }

    /**
     * InitDefaultTelemetry runs this before SetWebSocketPort. When the error count reaches ports+1
     * (4 with 3 ports), the server advances and the count resets to 0, so the port is chosen
     * randomly again in the same round. The chosen server also sets Glo.defaultServer and the
     * update download URL.
     */
    void SetServerName()
    {
        if (portCounter == 0) {
            _servernameindex = Uti.Rnd(0, Glo.MYSERVER.length);
        }
        // se ci prova col nuovo aggiorna
        else if(portCounter == (Glo.MYPORT.length +1)) {
            _servernameindex = (_servernameindex + 1) % Glo.MYSERVER.length;
            portCounter = 0;
        }
        Glo.defaultServer = Glo.MYSERVER[_servernameindex];

        String downloadServer = Glo.defaultServer;
        Log.d("stucco", "FasWebSocket.SetServerName downloadServer:[" + downloadServer + "]");
        String downloadUrl = String.format("https://%s/fascloud/download.php", downloadServer);
        Glo.updateUrl = downloadUrl;
    }

    /**
     * Picks the server and port, then stores the resulting URI and ping interval in a fresh
     * _initdata that the next CreateWsObject uses.
     */
    public boolean InitDefaultTelemetry() {

        Log.d("stucco", "InitDefaultTelemetry");

        SetServerName();
        SetWebSocketPort();
        String protocol = "";
        // plain ws only on a 5432 the settings give: the fallback to 5432 without a configured port keeps TLS
        if (_websocketport == 5432 && !MyIni.port.equals("")) protocol = "ws";
        else protocol = "wss";

        String mydeviceid="";
        try
        {
           // URLEncoder turns a space into "+" and other reserved characters into %XX. If encoding
           // fails, the id part stays empty and the URI is still built.
           mydeviceid = URLEncoder.encode(Glo.mydeviceid, "utf-8");
        }
        catch (Exception ex)
        {
            String msg = "InitDefaultTelemetry deviceid error [" + Glo.mydeviceid + "]" + ex.getMessage();
            Uti.Log(msg);
        }
        // The device id travels in the path, after the host and the chosen port.
        String uri = String.format("%s://%s:%d/iddevice=%s", protocol, Glo.defaultServer, _websocketport, mydeviceid);
        StringBuilder msg = new StringBuilder();
        msg.append("InitDefaultTelemetry:");
        msg.append(uri);
        msg.append("  portCounter: " + portCounter + " time:" + Uti.GetCurrentTimeSeconds() + " Glo.mydeviceid:" + Glo.mydeviceid );
        Uti.Log(msg.toString());
        _initdata = new InitData();
        _initdata.address = URI.create(uri);
        _initdata.timerPingIntervallMilliseconds = Glo.timerPing;
        return true;
    }

    /**
     * Dropping the reference makes GetState return -2 and CheckConnection return
     * WEBSOCKET_IS_NULL. The old client's onClose callback can still run after this and write
     * _state.
     */
    public void CloseWebSocket() {
        if (_ws != null) {
            WebSocketLog("Closing old socket... ");
            _ws.close();
            _ws = null;
        }
    }

    /**
     * Each call overwrites any pending wait, so the latest call decides both the deadline and the
     * next state.
     */
    private void WaitTask(long milliseconds, STATE next)
    {
        _timeoutWaitForSocketEvent = System.currentTimeMillis() + milliseconds;
        _state = STATE.WAIT;
        _nextstate = next;
    }

    enum CONNECTIONRESULT
    {
        OK,
        WEBSOCKET_IS_NULL,
        CONNECTION_IS_NULL,
        CONNECTION_IS_CLOSE,
        WIFI_IS_DISABLED
    }

    /**
     * Checks run in a fixed order. With WiFi off the result is WIFI_IS_DISABLED even when no
     * client exists.
     */
    CONNECTIONRESULT CheckConnection()
    {
        if(!Uti.GetWifiState())
        {
            Uti.Log("CheckConnection:WiFi disabled");
            return CONNECTIONRESULT.WIFI_IS_DISABLED;
        }

        if (_ws == null) {
            Uti.Log("CheckConnection: _ws==null");
            return CONNECTIONRESULT.WEBSOCKET_IS_NULL;
        }
        if (_ws.getConnection() == null) {
            Uti.Log("CheckConnection: _ws.getConnection()==null");
            return CONNECTIONRESULT.CONNECTION_IS_NULL;
        }

        if (_ws.getConnection().isClosed()) {
            Uti.Log("CheckConnection: _ws.getConnection().isClosed()");
            return CONNECTIONRESULT.CONNECTION_IS_CLOSE;
        }
        return CONNECTIONRESULT.OK;
    }

    /**
     * Returns true only when one stored message was read and SendMessage returned 0. A MAXREC of 0
     * turns replay off, and any parse or cast failure is logged and returns false.
     */
    boolean CheckSavedMessages()
    {
        boolean bRet = false;
        if(MessagesSaved.MAXREC == 0) return false;
        try {
            JSONObject messages = MessagesSaved.ReadOne();
            JSONArray result = (JSONArray) messages.get("messages");
            if (result.length() == 1) {
                JSONObject row = (JSONObject) result.get(0);
                int messagekey = row.getInt("key");
                int messageretry = row.getInt("retry");
                // The key is recorded before either branch; the later Delete and SetRetry calls
                // take no key and run only after it is stored.
                MessagesSaved.SaveMessageKey(messagekey);

                if (messageretry > MessagesSaved.MAXRETRY) {
                    //se i tentativi superano il massimo scartali
                    MessagesSaved.Delete();
                    bRet = false;
                } else {

                    String message = row.getString("value");
                    JSONObject msg = new JSONObject(message);
                    Glo.fasWebSocketClient.WebSocketLog("Read message key: " + messagekey + " data:" + msg.getString("result"));
                    // The uid is kept so that MessagesSaved.UidsAreEquals can match it against the
                    // server's reply in StateWAITSAVEDMESSAGESRESPONSE.
                    MessagesSaved.SaveMessageUIDForResponse(msg.getString("uid"));
                    Uti.Log("CheckSavedMessages:" + message);
                    if (SendMessage(message) == 0) {
                        TabletStateBoss.SetState(TabletState.UPLOADINGTOSITEFINISH);
                        bRet = true;
                    }
                }
            }
        }catch (Exception ex)
        {
            WebSocketLog("Read message ERROR: " + ex.getMessage());
            Uti.Log("CheckSavedMessages:" + ex.getMessage());
            ex.printStackTrace();
        }
        return bRet;
    }

    /**
     * Exceptions are swallowed here, so callers such as the socket callbacks are never interrupted
     * by a logging failure.
     */
    public void WebSocketLog(String message)
    {
        try {
            Uti.Log("websockettasklog:" + message);
            Uti.FROM_ANDROID_RenderText("FROM_ANDROID_WebSocketLog", "message", message);
        }catch (Exception ex)
        {
            Uti.Log("WebSocketLog:" + ex.getMessage());
        }
    }

    /**
     * Once Glo.askForDataWaiting is false, the target is built and the socket opened. Otherwise it
     * waits until 22 s after StateINIT, asks for data again and restarts at INIT.
     */
    void StateWAITFORDATA()
    {
        //attende ci siano i dati
        if (!Glo.askForDataWaiting.get()) {
            if (InitDefaultTelemetry()) {
                _state = STATE.OPENWEBSOCKET;
            }
            else {
                WebSocketLog("telemetry disabled");
            }
        }else
        {
            if(System.currentTimeMillis() > _timeoutWaitForData)
            {
                Glo.mylog.Log("@@@StateWAITFORDATA timeout");

               Uti.AskForData("StateWAITFORDATA");
               _state = STATE.INIT;
            }
        }
    }

    /**
     * Only a closed or missing client schedules INIT after 10 s. CONNECTION_IS_NULL and
     * WIFI_IS_DISABLED pass here and are left to CheckWiFiDisabled.
     */
    boolean CheckConnectionState()
    {
        boolean bRet = true;
        CONNECTIONRESULT connres = CheckConnection();
        if ((connres == CONNECTIONRESULT.CONNECTION_IS_CLOSE) || (connres == CONNECTIONRESULT.WEBSOCKET_IS_NULL)) {
            WaitTask(10000, STATE.INIT);
            bRet = false;
        }
        return bRet;
    }

    long _timeroncloseevent;
    /**
     * Returns false only when the client has been CLOSED for more than 180000 ms since the last
     * onClose. In that case it schedules STOPWIFI after 10 s and restarts the timer, so the next
     * WiFi cycle gets another 3 minutes. A missing client counts as fine.
     */
    boolean CheckTimeOutOfConnection()
    {
        boolean bRet = true;
        if(_ws == null) return bRet;

        if(_ws.getReadyState() != ReadyState.CLOSED)
            return bRet;

        long elapsed = System.currentTimeMillis()-_timeroncloseevent;
        String msg =String.format("TASKWEBSOCKETSTATE: Out from connection for %d milliseconds", elapsed);
        Uti.Log(msg);
        if(elapsed > 180000)
        {
            Uti.Log("@@@@@CheckTimeOutOfConnection... STOPWIFI");
            msg = "Out of connection for 3 minute... try to stop start elapsed";
            Uti.Log(msg);
            _timeroncloseevent = System.currentTimeMillis();

            WaitTask(10000, STATE.STOPWIFI);
            bRet = false;
        }

        return bRet;
    }


    /**
     * A connection without an underlying socket, or WiFi off, schedules a WiFi off/on cycle after
     * 10 s.
     */
    boolean CheckWiFiDisabled()
    {
        boolean bRet = true;
        CONNECTIONRESULT connres = CheckConnection();
        if(connres == CONNECTIONRESULT.CONNECTION_IS_NULL || (connres == CONNECTIONRESULT.WIFI_IS_DISABLED)) {
            Uti.Log("@@@@@CheckWiFiDisabled... STOPWIFI");
            WaitTask(10000, STATE.STOPWIFI);
            bRet = false;
        }

        return  bRet;
    }


    /**
     * The WiFi check runs first, so a WiFi problem wins over the offline timeout; either one
     * leaves the state in WAIT.
     */
    void StateINIT()
    {
        if(!CheckWiFiDisabled()) return;
        if(!CheckTimeOutOfConnection()) return;

        _logged.set(false);
        _loggedConfermed.set(false);
        _timeoutWaitForData = System.currentTimeMillis() + TIMEOUTWAITFORDATA;
        _state = STATE.WAITFORDATA;
    }

    /**
     * The state is set to WAITFORCONNECTION before connecting, because connect runs on another
     * thread. If onOpen set DEVICELOGIN first, a later assignment here would overwrite it.
     */
    void StateOPENWEBSOCKET()
    {
        //iniziamo il websocket
        WebSocketLog("OpenWebSocket...");
        _timerwaitforconection = System.currentTimeMillis();
        _state = STATE.WAITFORCONNECTION;
        OpenWebSocket();
    }

    /**
     * Leaves this state when onOpen sets DEVICELOGIN, when the client closes (WAIT, then INIT), or
     * after 180 s back to INIT.
     */
    void StateWAITFORCONNECTION()
    {
        WebSocketLog("...wait for connection");

        if (!CheckConnectionState()) {
            return;
        }

        if(System.currentTimeMillis() - _timerwaitforconection > 180000)
        {
            _state = STATE.INIT;
            return;
        }
    }

    /**
     * RUNNING is set before the login is sent, so the next tick runs StateRUNNING whatever the
     * send returned.
     */
    void StateDEVICELOGIN()
    {
        Log.d("stucco","StateDEVICELOGIN()");

        _state = STATE.RUNNING;
        SendConnectionIdentify();
        Uti.CheckDownloadRequest("StateDEVICELOGIN");

        TabletStateBoss.SetState(TabletState.STARTED);

        _logged.set(true);
    }

    /**
     * Sends at most one saved message per tick and only after SetLogged(true). The state moves to
     * WAITSAVEDMESSAGESRESPONSE only when that send succeeded.
     */
    void StateRUNNING()
    {
        if(!CheckConnectionState()) return;
        if(!CheckWiFiDisabled()) return;

        if(!_loggedConfermed.get()) return;

        //attende per ricezione dati saved.
        _messagereceived.set(false);
        if(CheckSavedMessages())
        {
            _timeoutWaitForMessageReceived = System.currentTimeMillis() + MessagesSaved.RETRYTIMEOUTMS;
            _state = STATE.WAITSAVEDMESSAGESRESPONSE;
        }
    }

    /**
     * Stays here until GetState reports no client or a client that is not open, then returns to
     * INIT.
     */
    void StatCLOSEWEBSOCKET()
    {
        WebSocketLog("waiting... websocket closing...");
        if(GetState() < 0) {
            _state = STATE.INIT;
        }
    }

    /**
     * On a response it returns to RUNNING, resets the pong failure count and deletes the stored
     * row only when the uids match. With no response by the deadline it returns to RUNNING and
     * raises the retry count. After more than MAXRETRY tries, CheckSavedMessages discards the row.
     */
    void StateWAITSAVEDMESSAGESRESPONSE() {
        if (_messagereceived.get()) {
            _state = STATE.RUNNING;
            _failedPongReceived = 0;
            _timerPing = System.currentTimeMillis() + _initdata.timerPingIntervallMilliseconds;

            //cancella id message...
            if (MessagesSaved.UidsAreEquals()) {

                try {
                    MessagesSaved.Delete();
                } catch (Exception e) {
                    WebSocketLog("Read messsage ERROR UidsAreEquals: " + e.getMessage());
                }
            }
        } else {
            if (System.currentTimeMillis() > _timeoutWaitForMessageReceived) {
                _state = STATE.RUNNING;
                WebSocketLog("WAITSAVEDMESSAGESRESPONSE not received...");
                try {
                    MessagesSaved.SetRetry();
                } catch (Exception e) {
                    WebSocketLog("Read messsage ERROR _timeoutWaitForMessageReceived: " + e.getMessage());
                }
            }
        }
    }

    /**
     * When Glo.backButtonService is set, WiFi is left on, but the state still goes to STARTWIFI
     * after 4 s.
     */
    void StateSTOPWIFI()
    {
        WebSocketLog("stopping wifi...");
        if(Glo.backButtonService==null) {
            Uti.EnableWifi(false);
        }
        else
        {
            WebSocketLog("we are in tablet settings... no automatic wifi stop .. only start");
        }
        WaitTask(4000, STATE.STARTWIFI);
    }

    void StopRunning()
    {
        WebSocketLog("not running wait command...");
    }

    /**
     * A full cycle from STOPWIFI spends 4 s and then 5 s in WAIT before INIT runs again.
     */
    void StateSTARTWIFI()
    {
        WebSocketLog("starting wifi...");
        Uti.EnableWifi(true);
        WaitTask(5000, STATE.INIT);
    }

    /**
     * The comparison is strict, so the switch happens on the first tick after the deadline; how
     * precise it is depends on how often WebSocketTask is called.
     */
    void StateWAIT() {
        if (System.currentTimeMillis() > _timeoutWaitForSocketEvent)
        {
            String msg = "state from " + _state + " to " + _nextstate;
            WebSocketLog(msg);
            _state = _nextstate;
        }
    }

    /**
     * Maps each failed check to the same pause and target as CheckConnectionState and
     * CheckWiFiDisabled; OK leaves the state unchanged.
     */
    void WatchDogConnection()
    {
        CONNECTIONRESULT connres = CheckConnection();
        switch (connres)
        {
            case CONNECTION_IS_CLOSE:
                WaitTask(10000, STATE.INIT);
                break;
            case WEBSOCKET_IS_NULL:
                WaitTask(10000, STATE.INIT);
                break;

            case CONNECTION_IS_NULL:
                WaitTask(10000, STATE.STOPWIFI);
                break;

            case WIFI_IS_DISABLED:
                WaitTask(10000, STATE.STOPWIFI);
                break;
        }
    }

    void PrintStateInfo()
    {
        // Turns negative once the deadline has passed and before StateWAIT has switched.
        long to = _timeoutWaitForSocketEvent-System.currentTimeMillis();
        String str;
        if(_state == STATE.WAIT) {
            str = String.format("TASKWEBSOCKETSTATE: %s ...next state: %s ..in: %d ", _state, _nextstate, to);
            Uti.Log(str);
        }
        else {
                str = String.format("TASKWEBSOCKETSTATE: %s ...next state: %s", _state, _nextstate);
                Uti.Log(str);
        }

    }

    /**
     * Runs exactly one state step per call, so the caller must keep calling it. All timeouts here
     * are only as fine as that call interval.
     */
    public void WebSocketTask() throws Exception {

       _websockettaskcounter++;
        PrintStateInfo();

        switch (_state) {

            case WAITFORDATA:
                StateWAITFORDATA();
                break;

            case INIT:
                StateINIT();
                break;

            case OPENWEBSOCKET:
                StateOPENWEBSOCKET();
                break;

            case WAITFORCONNECTION:
                StateWAITFORCONNECTION();
                break;

            case DEVICELOGIN:
                StateDEVICELOGIN();
                break;

            case RUNNING:
                StateRUNNING();
                break;

            case CLOSEWEBSOCKET:
                StatCLOSEWEBSOCKET();
                break;

            case WAITSAVEDMESSAGESRESPONSE:
                StateWAITSAVEDMESSAGESRESPONSE();
                break;

            case STOPWIFI:
                StateSTOPWIFI();
                break;

            case STARTWIFI:
                StateSTARTWIFI();
                break;

            case WAIT:
                StateWAIT();
                break;

            case STOPRUNNING:
                StopRunning();
                break;
        }
    }

    public boolean GetLogged() {
        return _logged.get();
    }

    /**
     * connect returns without blocking and the library opens the socket on its own thread. The
     * result arrives through onOpen, onError and onClose.
     */
    private void OpenWebSocket() {
        Uti.Log("OpenWebSocket state:" + GetState());

        CreateWsObject();

        _ws.connect();
    }

    /**
     * Must run before connect; CreateWsObject calls it, and OpenWebSocket connects only after
     * that.
     */
    void SetSSL() throws Exception {
        SSLContext sslContext;

        sslContext = SSLContext.getInstance("TLS");
        // platform default trust managers: the server certificate is verified
        sslContext.init(null, null, null);
        SSLSocketFactory factory = sslContext.getSocketFactory();
        _ws.setSocketFactory(factory);
    }

    public void dbg(String dbgstr) {
        if (dbgstr == null) return;
        Uti.Log(dbgstr);
    }

    /**
     * The status is sent at once over the live socket and is not stored for replay.
     */
    public void SendStatus(long statusA, long statusB, int err, long tickstart) throws Exception {
        JSONObject object = new JSONObject();
        object.put("command", "status");
        object.put("statusA", statusA);
        object.put("statusB", statusB);
        object.put("error", err);
        object.put("tickStatus", tickstart);
        Uti.Log("SendStatus:" + object.toString());
        SendMessage(object.toString());
    }

    public void SendTabletState() throws Exception {
        JSONObject object = new JSONObject();
        object.put("command", "tabletstate");
        object.put("state", Glo.tabletstate.toString());
        SendMessage(object.toString());
    }

    /**
     * The state string is Glo.tabletstate, a space and the number, so 40 gives "<state> 40".
     */
    public void SendTabletState(int perc) throws Exception {
        JSONObject object = new JSONObject();
        object.put("command", "tabletstate");
        String state = String.format("%s %d", Glo.tabletstate, perc);
        object.put("state", state);
        SendMessage(object.toString());
    }

    /**
     * Glo.secretkey is replaced with a new GUID before sending, so the new value stays in place
     * even if the send fails.
     */
    public void SendSecret() throws Exception {
        Glo.secretkey = Uti.CreateGuid();
        JSONObject object = new JSONObject();
        object.put("command", "setsecret");
        object.put("secret", Glo.secretkey);
        object.put("user", Glo.userforupdate);
        object.put("pwd", Glo.passwordforupdate);
        SendMessage(object.toString());
    }

    /**
     * The body is put in as a string field, so JSONObject escapes it inside the outer command. A
     * null body returns 1 without sending.
     */
    public int SendMessageObject(String body) throws Exception {
        if (body == null) return 1;
        JSONObject object = new JSONObject();
        object.put("command", "message");
        object.put("message", body);
        return SendMessage(object.toString());
    }

    /**
     * Nothing is sent here. The body is only stored in MessagesSaved for StateRUNNING to replay,
     * and the method returns 1 for a null body or when Save refuses it.
     */
    public int SendFileMessage(String body) throws Exception{
        if (body == null) return 1;
        int iRet = 0;
        Uti.Log("message1:" + body);

        Uti.Log("SendFileMessage: Saving to local db...");
        if(!MessagesSaved.Save(body)) {
            iRet = 1;
            Uti.Log("SendFileMessage: Error max rows...:" + MessagesSaved.MAXREC);
        }
        _timerPing = System.currentTimeMillis();
        return iRet;
    }

    /**
     * Returns 4 with no client, 1 for a null body or a send exception, 2 when CheckConnection
     * fails (WiFi off included), 3 when the client is not open, and 0 on success. Because the
     * client is checked first, a null body with no client gives 4.
     */
    public int SendMessage(String body) {
        if (_ws == null) return 4;
        if (body == null) return 1;
        CONNECTIONRESULT conn = CheckConnection();
        if( conn != CONNECTIONRESULT.OK) return 2;
        try {
            if (_ws.isOpen()) {
                _ws.send(body);
                return 0;
            }
            return 3;
        } catch (Exception e) {
            e.printStackTrace();
            Uti.Log("SendMessage:" + e.getMessage());
            return 1;
        }
    }

}
