package it.fas.mytouch;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;

import java.util.List;
import java.util.Map;

/** Test helper: the app started against CloudStandIn (ws on 5432), and waits on what the cloud receives. */
class CloudStart {
    static CloudStandIn cloud;

    static void start(Map<String, String> ini) throws Exception {
        cloud = CloudStandIn.start(5432);
        AppRunner.start(ini);
        waitCloud("\"command\":\"devicelogin\"", 0, 40000);
    }

    /** Idles until the cloud received a message containing text (from index from); returns it. */
    static String waitCloud(String text, int from, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            List<String> r = cloud.received();
            for (int i = from; i < r.size(); i++) if (r.get(i).contains(text)) return r.get(i);
            AppRunner.idle(100);
        }
        throw new AssertionError("the cloud did not receive \"" + text + "\" within " + ms + " ms");
    }

    /** Sends a command from the cloud; returns the result of the tablet's response. */
    static String ask(String command) throws Exception {
        String uid = cloud.send(command);
        JSONObject response = new JSONObject(waitCloud("\"uid\":\"" + uid + "\"", 0, 15000));
        assertEquals(command, response.getString("cmd"));
        assertEquals("response", response.getString("type"));
        return response.getString("result");
    }
}
