package it.fas.mytouch;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Stand-in for the API server that ApiClient talks to (the real one is not part of this project):
 * a plain JDK HTTP server on localhost. Settings file: "apiserver": "http://localhost:PORT/api".
 * POST .../deviceping answers the next queued command ({"code":200,"data":{"command":{"command":..,"uid":..}}})
 * or none ({"code":200,"data":{}}); .../devicecommandresponse is recorded; .../deviceregister is recorded
 * and answered with a token made here. A user queues a command with POST .../queue (body = the command).
 */
public class ApiStandIn {
    static HttpServer server;
    static final ConcurrentLinkedQueue<String> commands = new ConcurrentLinkedQueue<>();
    static final List<String> received = new ArrayList<>();
    static int uid = 0;

    /** Starts the server on localhost:port; the app's apiserver is then http://localhost:port/api. */
    public static void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", ApiStandIn::handle);
        server.start();
        System.out.println("[api] API stand-in on http://localhost:" + port + "/api");
    }

    /** Queues a command (e.g. "engineversion | readpar 0 1") for the next ping. */
    public static void queue(String command) {
        commands.add(command);
    }

    /** Every post received so far, as "name token body" (pings included), in order. */
    public static synchronized List<String> received() {
        return new ArrayList<>(received);
    }

    static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String name = path.substring(path.lastIndexOf('/') + 1);
        synchronized (ApiStandIn.class) {
            received.add(name + " " + ex.getRequestHeaders().getFirst("token") + " " + body);
        }
        JSONObject answer = new JSONObject();
        JSONObject data = new JSONObject();
        try {
            answer.put("code", 200);
            answer.put("data", data);
            switch (name) {
                case "deviceping":
                    String command = commands.poll();
                    if (command != null) {
                        data.put("command", new JSONObject().put("command", command).put("uid", "cmd" + (++uid)));
                        System.out.println("[api] ping " + body + " -> " + command);
                    }
                    break;
                case "deviceregister":
                    data.put("token", UUID.randomUUID().toString());
                    System.out.println("[api] register " + body + " -> " + data);
                    break;
                case "devicecommandresponse":
                    System.out.println("[api] response " + body);
                    break;
                case "queue":
                    queue(body);
                    break;
                default:
                    answer.put("code", 404);
            }
        } catch (Exception e) {
            throw new IOException(e);
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }
}
