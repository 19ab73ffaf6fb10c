package it.fas.mytouch;

/*
 * Stand-in for the cloud server the tablet keeps its telemetry websocket to (FasWebSocket): a plain ws server
 * (Java-WebSocket) on 127.0.0.1 and the settings file's port (5432 selects ws). It prints every message it
 * receives and keeps them in order; answers devicelogin with {"command":"devicelogin","response":"OK"}, setsecret
 * with {"command":"setsecret"} and each saved (file) message with {"command":"messagesaved","uid":<its uid>},
 * unless silentSecret / silentSaved is set; and sends a command a user types or a test gives as
 * {"command":..., "uid":...}.
 *
 * Use: CloudStandIn c = CloudStandIn.start(5432); String uid = c.send("engineversion"); c.received(); c.stop();
 * (StartApp sends the lines typed as "cloud <command>".)
 */

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONObject;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class CloudStandIn extends WebSocketServer {
    public volatile boolean silentSecret = false;
    public volatile boolean silentSaved = false;
    private final List<String> received = new ArrayList<>();
    private final CountDownLatch started = new CountDownLatch(1);
    private volatile Exception startError;

    private CloudStandIn(int port) {
        super(new InetSocketAddress("127.0.0.1", port));
        setReuseAddr(true);
    }

    public static CloudStandIn start(int port) throws Exception {
        CloudStandIn c = new CloudStandIn(port);
        c.start();
        if (!c.started.await(10, TimeUnit.SECONDS) || c.startError != null)
            throw new Exception("cloud stand-in not started on " + port, c.startError);
        return c;
    }

    /** Sends {"command":command,"uid":<new uid>} to the connected tablets; returns the uid. */
    public String send(String command) throws Exception {
        String uid = UUID.randomUUID().toString();
        send(new JSONObject().put("command", command).put("uid", uid));
        return uid;
    }

    /** Every message received so far, in order. */
    public synchronized List<String> received() {
        return new ArrayList<>(received);
    }

    private void send(JSONObject message) {
        System.out.println("[cloud] -> " + message);
        broadcast(message.toString());
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        System.out.println("[cloud] <- " + message);
        synchronized (this) {
            received.add(message);
        }
        try {
            JSONObject obj = new JSONObject(message);
            String command = obj.optString("command");
            if (command.equals("devicelogin")) {
                conn.send(new JSONObject().put("command", "devicelogin").put("response", "OK").toString());
            } else if (command.equals("setsecret") && !silentSecret) {
                conn.send(new JSONObject().put("command", "setsecret").toString());
            } else if (obj.optString("type").equals("file") && !silentSaved) {
                conn.send(new JSONObject().put("command", "messagesaved").put("uid", obj.getString("uid")).toString());
            }
        } catch (Exception e) {
            System.out.println("[cloud] not JSON: " + e.getMessage());
        }
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        System.out.println("[cloud] open " + handshake.getResourceDescriptor());
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        System.out.println("[cloud] close " + code + " " + reason);
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        System.out.println("[cloud] error " + ex);
        if (conn == null) {
            startError = ex;
            started.countDown();
        }
    }

    @Override
    public void onStart() {
        System.out.println("[cloud] listening on " + getPort());
        started.countDown();
    }
}
