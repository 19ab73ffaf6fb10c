package it.fas.mytouch;

import static org.junit.Assert.*;

import android.os.Build;
import android.provider.Settings;
import android.util.Base64;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.net.InetSocketAddress;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/** The page's calls on the started app: commands, database, identification, system info, keys/crypto/preferences, REST. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageShadow.class)
public class BridgeTest {
    /**
     * Each group calls the page object here. It is built on the activity that AppRunner.start
     * returned.
     */
    WebAppInterface page;
    /**
     * An index into PageShadow.shown. Searches start there so that lines from earlier steps cannot
     * match.
     */
    int from;

    @Test
    public void bridge() throws Exception {
        MainActivity activity = AppRunner.start(Map.of("baudrate", "0"));
        // ANDROID_ID is replaced after start. getdeviceid at 711 still answers "a1b2c3", so the id
        // is read when the command runs.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        page = new WebAppInterface(activity);
        while (Glo.askForDataWaiting.get()) AppRunner.idle(100);
        from = PageShadow.shown.size();
        commands();
        database();
        identification();
        systemInfo();
        keysCryptoPreferences();
        rest();
    }

    /** Runs a command as the page does; returns the answer its callback got. */
    String answer(String command) {
        // The size taken before the call limits the search to lines shown after this command.
        int at = PageShadow.shown.size();
        page.TO_ANDROID_ExecuteCommand(command, "k", "cb");
        String end = "', '" + command + "');";
        String line = AppRunner.waitFor(end, at, 15000);
        // An answer line has the form cb('k', '<answer>', '<command>'); and both fixed ends are
        // cut off. "cb('k', 'OK 255', 'getbrightness');" gives "OK 255".
        return line.substring("cb('k', '".length(), line.length() - end.length());
    }

    void commands() throws Exception {
        assertEquals("a1b2c3", answer("getdeviceid"));
        assertEquals("a1b2c3", answer("getmacaddress"));
        // Setting 300 reads back at 714 as "OK 255", so brightness is capped at 255.
        answer("setbrightness 300");
        assertEquals("OK 255", answer("getbrightness"));
        assertTrue(answer("ipaddress").contains("[127.0.0.1]"));
        assertEquals("OK 60", answer("pingtime 60"));
        assertTrue(answer("wifilevel").startsWith("ok from 0 to 10:"));
        assertTrue(answer("telemetrystate").startsWith("ws state: "));
        assertTrue(answer("home").contains("it.fas.mytouch<br>"));
        assertEquals("OK received", answer("updateengine mytouchx"));
        assertEquals("mytouchx", Glo.mytouchname);
        // disablemessages sets MessagesSaved.MAXREC to 0, and enablemessages puts back
        // MAXREC_DEFAULT.
        answer("disablemessages");
        assertEquals(0, MessagesSaved.MAXREC);
        answer("enablemessages");
        assertEquals(MessagesSaved.MAXREC_DEFAULT, MessagesSaved.MAXREC);
        // The row is inserted straight into myfiles, so countevents counts it without an event
        // ever being raised.
        assertEquals("", page.TO_ANDROID_DbExecuteQuery("INSERT INTO myfiles (value) VALUES ('event 1')"));
        assertEquals("OK 1", answer("countevents"));
        assertEquals("OK", answer("deleteallsavedevents"));
        assertEquals("OK 0", answer("countevents"));
        File pem = new File(Glo.startPageDir, Glo.MYPUBLICKEYFILENAME);
        // With no key file the command answers "KO FILE NOT EXIST". Once the file exists it
        // answers "OK" and deletes it.
        assertEquals("KO FILE NOT EXIST", answer("deletepublickey"));
        Uti.WriteAllFile(pem, "-----BEGIN PUBLIC KEY-----");
        assertEquals("OK", answer("deletepublickey"));
        assertFalse(pem.exists());
        // Everything after the key is taken as the value, spaces included. An unknown key is
        // answered with text starting "ko ".
        assertEquals("ok set key [rotation] value [reverse portrait]", answer("setinikey rotation reverse portrait"));
        assertTrue(answer("setinikey nokey 1").startsWith("ko "));
        assertEquals("ok myini.txt saved", answer("saveini"));
        JSONObject ini = new JSONObject(Uti.ReadAllFile(new File(Glo.startPageDir, Glo.MYINIFILENAME).getPath()));
        assertEquals("reverse portrait", ini.getString("rotation"));

        // mainboard commands: queued, cleared, then run by the engine
        page.TO_ANDROID_SuspendGetStatusTask(true);
        AppRunner.idle(500);
        from = PageShadow.shown.size();
        page.TO_ANDROID_ExecuteCommand("readpar 0 1", "k", "cb");
        page.TO_ANDROID_ExecuteCommand("readpar 0 2", "k", "cb");
        assertEquals(2, page.TO_ANDROID_CountCommand());
        page.TO_ANDROID_ClearAllCommand();
        // ClearAllCommand shows a "Deleted:" line for each dropped command. Waiting for the second
        // one means both are gone.
        AppRunner.waitFor("Deleted:readpar 0 2", from, 5000);
        page.TO_ANDROID_ExecuteCommand("readpar 0 3", "k", "cb");
        page.TO_ANDROID_SuspendGetStatusTask(false);
        assertEquals("cb('k', 'ack', 'readpar 0 3');", AppRunner.waitFor("'readpar 0 3');", from, 15000));
        assertNull(PageShadow.find("'readpar 0 1');", from));
        assertEquals(0, page.TO_ANDROID_CountCommand());
    }

    void database() throws Exception {
        assertEquals("", page.TO_ANDROID_DbExecuteQuery("CREATE TABLE notes (id INTEGER, txt TEXT)"));
        assertEquals("", page.TO_ANDROID_DbExecuteQuery("INSERT INTO notes VALUES (7, 'it''s')"));
        assertTrue(page.TO_ANDROID_DbExecuteQuery("INSERT INTO nosuch VALUES (1)").contains("no such table"));
        // Rows come back as JSON under the given key, and every value is a string: the integer 7
        // is returned as "7".
        assertEquals("{\"rows\":[{\"id\":\"7\",\"txt\":\"it's\"}]}", page.TO_ANDROID_DbReturnData("rows", "SELECT id, txt FROM notes"));
        assertTrue(page.TO_ANDROID_DbGetMaximumSize() > 0);
    }

    void identification() {
        page.TO_ANDROID_SetGroupName("g1");
        page.TO_ANDROID_SetLocation("Via Roma 1");
        page.TO_ANDROID_SetInterfaceModel("m1");
        page.TO_ANDROID_SetInterfaceConf("c1");
        page.TO_ANDROID_SetInterfaceMultimedia("mu1");
        page.TO_ANDROID_SetInterfaceCustomer("cu1");
        page.TO_ANDROID_SetMachineConfiguration("mc1");
        page.TO_ANDROID_SetUserForUpdate("u1");
        page.TO_ANDROID_SetPasswordForUpdate("p1");
        page.TO_ANDROID_SetApiServer("http://localhost:1/api");
        page.TO_ANDROID_SetApiToken("tok");
        page.TO_ANDROID_SetApiPingTime("30");
        // GetServer answers "localhost", the server key AppRunner writes to the settings file.
        // GetApiParameters joins server, token and ping time with ';'.
        assertEquals("g1 Via Roma 1 m1 c1 mu1 cu1 mc1 u1 p1 localhost http://localhost:1/api;tok;30", String.join(" ",
                page.TO_ANDROID_GetGroup(), page.TO_ANDROID_GetLocation(), page.TO_ANDROID_GetInterfaceModel(),
                page.TO_ANDROID_GetInterfaceConf(), page.TO_ANDROID_GetInterfaceMultimedia(), page.TO_ANDROID_GetInterfaceCustomer(),
                page.TO_ANDROID_GetMachineConfiguration(), page.TO_ANDROID_GetUserForUpdate(), page.TO_ANDROID_GetPasswordForUpdate(),
                page.TO_ANDROID_GetServer(), page.TO_ANDROID_GetApiParameters()));
        page.TO_ANDROID_SetMACAddress("AA:BB:CC:00:11:22");
        assertEquals("AA:BB:CC:00:11:22", page.TO_ANDROID_GetMACAddress());
        // The MAC address is also written as parameter 0 index 20. The wait matches the shown
        // exchange of the writepar and its ack.
        AppRunner.waitFor("[writepar 0;20;0;AA:BB:CC:00:11:22;] [ack]", from, 15000); // stored on the mainboard
        // The board clock is six whitespace-separated numbers.
        assertTrue(page.TO_ANDROID_ReadBoardClock().matches("\\d+ \\d+ \\d+ \\d+ \\d+ \\d+"));
        assertEquals(Glo.updateUrl, page.TO_ANDROID_GetUpdateUrl());
    }

    void systemInfo() {
        // Eight getters are joined with spaces. The fixed parts are engine version 30043,
        // subversion "dune", low memory false and audio jack "no".
        assertEquals("30043 dune " + Build.VERSION.RELEASE + " " + Build.MODEL + " false no " + Glo.webviewversion + " " + Uti.GetPublicDir(),
                page.TO_ANDROID_GetEngineVersion() + " " + page.TO_ANDROID_GetEngineSubVersion() + " " + page.TO_ANDROID_GetAndroidVersion()
                        + " " + page.TO_ANDROID_GetTabletModel() + " " + page.TO_ANDROID_GetLowMemory() + " " + page.TO_ANDROID_GetAudioJackState()
                        + " " + page.TO_ANDROID_GetWebViewVersion() + " " + page.TO_ANDROID_GetPublicDir());
        assertTrue(page.TO_ANDROID_GetFreeMemory() >= 0);
        page.TO_ANDROID_WebViewClearCache();
        // The prog name is <machinemodel>_mc1_<uuid>.DAT, with mc1 coming from
        // SetMachineConfiguration in identification. The eva name adds an AUDIT_ prefix.
        assertTrue(page.TO_ANDROID_GetProgFileName().matches(Glo.machinemodel + "_mc1_[0-9a-f-]{36}\\.DAT"));
        assertTrue(page.TO_ANDROID_GetEvaFileName().matches("AUDIT_" + Glo.machinemodel + "_[0-9a-f-]{36}\\.DAT"));
    }

    void keysCryptoPreferences() throws Exception {
        page.TO_ANDROID_CreateKeys("k1");
        String pem = page.TO_ANDROID_ReadPublicKey("k1");
        assertTrue(pem.startsWith("-----BEGIN PUBLIC KEY-----\n") && pem.endsWith("\n-----END PUBLIC KEY-----\n"));
        Signature verify = Signature.getInstance("SHA256withRSA");
        // The PEM header and footer are stripped and the Base64 body is decoded as an X.509 key.
        // That key verifies the SHA256withRSA signature of "date: x" in UTF-8.
        verify.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(
                Base64.decode(pem.replaceAll("-----[A-Z ]+-----", ""), Base64.DEFAULT))));
        verify.update("date: x".getBytes("UTF-8"));
        assertTrue(verify.verify(Base64.decode(page.TO_ANDROID_Sign("date: x", "k1"), Base64.DEFAULT)));
        // A missing alias comes back as message text, not as an exception.
        assertEquals("Public Key not found: k2", page.TO_ANDROID_ReadPublicKey("k2"));
        assertEquals("Private Key not found: k2", page.TO_ANDROID_ReadPrivateKey("k2"));
        assertFalse(page.TO_ANDROID_ReadPrivateKey("k1").contains("not found"));
        page.TO_ANDROID_CreateKeys("k2"); // another alias leaves k1 as it was
        assertEquals(pem, page.TO_ANDROID_ReadPublicKey("k1"));
        assertEquals("ungWv48Bz+pBQUDeXa4iI7ADYaOWF3qctBD/YfIAFa0=", page.TO_ANDROID_CreateDigestToBase64("abc"));
        page.TO_ANDROID_SaveStringPreference("token", "t-1");
        assertEquals("t-1", page.TO_ANDROID_ReadStringPreference("token"));
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.ITALY); // the date stays English and GMT
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        String date = page.TO_ANDROID_GetCurretDate();
        Locale.setDefault(locale);
        SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.ENGLISH);
        http.setTimeZone(TimeZone.getTimeZone("GMT"));
        assertTrue(date, Math.abs(http.parse(date).getTime() - System.currentTimeMillis()) < 60000);
        String secret = page.TO_ANDROID_Encrypt("pin 1234");
        assertFalse(secret.contains("pin"));
        assertEquals("pin 1234", page.TO_ANDROID_Decrypt(secret));
        Glo.mydeviceid = "other-device";
        // After Glo.mydeviceid changes, the same ciphertext no longer decrypts to the original
        // text, so decryption depends on the device id.
        assertNotEquals("pin 1234", page.TO_ANDROID_Decrypt(secret));
    }

    void rest() throws Exception {
        // Port 0 lets the system pick a free port. The handler echoes the method, the URI, the
        // X-Sig header and the body, and answers 404 only for /missing.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", ex -> {
            byte[] body = (ex.getRequestMethod() + " " + ex.getRequestURI() + " " + ex.getRequestHeaders().getFirst("X-Sig") + " "
                    + new String(ex.getRequestBody().readAllBytes(), "UTF-8")).getBytes("UTF-8");
            ex.sendResponseHeaders(ex.getRequestURI().getPath().equals("/missing") ? 404 : 200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        String base = "http://localhost:" + server.getAddress().getPort();
        try {
            // CallRest returns "ok" at once, and the result reaches callback rc later as status,
            // body and a third argument.
            assertEquals("ok", page.TO_ANDROID_CallRest(base + "/items?id=7", "GET", "rc", ""));
            assertEquals("rc('ok', 'GET /items?id=7 null ', 'null');", AppRunner.waitFor("rc(", from, 15000));
            page.TO_ANDROID_CallRestExt(base + "/items", "POST", "rx", "{\"n\":1}", "{\"X-Sig\":\"s1\",\"Content-Type\":\"application/json\"}");
            assertEquals("rx('ok', 'POST /items s1 {\"n\":1}', 'null');", AppRunner.waitFor("rx(", from, 15000));
            page.TO_ANDROID_CallRestExt(base + "/missing", "DELETE", "rd", "", "{}");
            // CallRestExt reports a 404 as 'ko' with the echoed body, while CallRest at 851
            // reports it as status code and reason phrase text.
            assertEquals("rd('ko', 'DELETE /missing null ', 'null');", AppRunner.waitFor("rd(", from, 15000));
            page.TO_ANDROID_CallRest(base + "/missing", "PUT", "rp", "{\"encoding\":\"UTF-8\"}");
            assertEquals("rp('ko', 'status code: 404, reason phrase: Not Found', 'null');", AppRunner.waitFor("rp(", from, 15000));
        } finally {
            server.stop(0);
        }
        // With the server stopped, the connection fails and rn gets 'ko' with error text. The
        // longer wait allows for the connect attempt to give up.
        page.TO_ANDROID_CallRestExt(base + "/items", "GET", "rn", "", "{}"); // nobody listens
        assertTrue(AppRunner.waitFor("rn(", from, 30000).startsWith("rn('ko', '"));
    }
}
