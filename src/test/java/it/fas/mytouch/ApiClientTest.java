package it.fas.mytouch;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageShadow.class)
public class ApiClientTest {
    /** Waits for the stand-in's post number from on, or later, whose line starts with prefix; returns its JSON body. */
    static JSONObject post(String prefix, int from) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            List<String> got = ApiStandIn.received();
            for (int i = from; i < got.size(); i++)
                if (got.get(i).startsWith(prefix)) return new JSONObject(got.get(i).substring(prefix.length()));
            AppRunner.idle(50);
        }
        throw new AssertionError("no post " + prefix + " in " + ApiStandIn.received());
    }

    static long count(String prefix) {
        return ApiStandIn.received().stream().filter(s -> s.startsWith(prefix)).count();
    }

    @Test
    public void pingsRunsQueuedCommandsAndRegisters() throws Exception {
        ApiStandIn.start(8080);
        MainboardStandIn board = MainboardStandIn.attach(RuntimeEnvironment.getApplication());
        board.setStatus(0x1234, 7);
        board.setParam(0, 1, "M42");
        board.setParam(0, 20, "TAB-0001"); // the device id
        AppRunner.start(Map.of("baudrate", "38400", "apitoken", "tok1", "apipingtime", "1"));
        WebAppInterface page = (WebAppInterface) shadowOf(Glo.web).getJavascriptInterface("Android");

        // pings every apipingtime s with the mainboard's status and the token
        AppRunner.waitFor("FROM_ANDROID_SendStatus(4660, 7, 0, ", 0, 20000);
        JSONObject ping = post("deviceping tok1 ", ApiStandIn.received().size());
        assertEquals("TAB-0001", ping.getString("device"));
        assertEquals(1000, ping.getInt("pingtime"));
        assertEquals(4660, ping.getLong("statusa"));
        assertEquals(7, ping.getLong("statusb"));
        post("deviceping tok1 ", ApiStandIn.received().size());

        // a local and a mainboard command, answered together in one post
        ApiStandIn.queue("engineversion | readpar 0 1");
        JSONObject r = post("devicecommandresponse tok1 ", 0);
        assertEquals("cmd1", r.getString("uid"));
        assertTrue(r.getString("response"), r.getString("response").matches("engine:30043 tablet:.* android:.*\\|ack M42"));
        AppRunner.idle(3000);
        assertEquals(1, count("devicecommandresponse"));

        // the parts are run without the spaces around '|'
        int from = ApiStandIn.received().size();
        ApiStandIn.queue("speak hello | speak world");
        assertEquals("ok|ok", post("devicecommandresponse tok1 ", from).getString("response"));
        assertEquals(Arrays.asList("hello", "world"), shadowOf(Glo.textToSpeech).getSpokenTextList());

        // the page registers the device with an otp; the token made by the server is shown
        from = PageShadow.shown.size();
        page.TO_ANDROID_RegisterDeviceForApi("123456");
        JSONObject reg = post("deviceregister null ", 0);
        assertEquals("123456", reg.getString("otp"));
        assertEquals("TAB-0001", reg.getString("device"));
        assertTrue(AppRunner.waitFor("FROM_ANDROID_ApiLog(\"token\"", from, 20000).contains("\\\"token\\\":"));

        // disableapi stops the pings, enableapi starts them again
        page.TO_ANDROID_ExecuteCommand("disableapi", "k", "cb");
        AppRunner.idle(1500);
        long pings = count("deviceping");
        AppRunner.idle(3000);
        assertEquals(pings, count("deviceping"));
        page.TO_ANDROID_ExecuteCommand("enableapi", "k", "cb");
        post("deviceping tok1 ", ApiStandIn.received().size());
    }
}
