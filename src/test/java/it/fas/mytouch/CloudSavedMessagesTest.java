package it.fas.mytouch;

import static it.fas.mytouch.CloudStart.*;
import static org.junit.Assert.*;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiManager;

import java.io.File;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Map;
import java.util.concurrent.locks.LockSupport;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** File messages (the page's dummyevent) saved, sent encrypted with www/public.pem, deleted when confirmed, retried then dropped. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PageShadow.class, CloudSavedMessagesTest.SlowWifi.class})
public class CloudSavedMessagesTest {

    /** Wi-Fi that answers the app's threads in 200 ms, as on a busy tablet: a confirmation then comes before the line after the send. */
    @Implements(WifiManager.class)
    public static class SlowWifi extends ShadowWifiManager {
        @Implementation
        @Override
        protected boolean isWifiEnabled() {
            if (Looper.myLooper() != Looper.getMainLooper()) LockSupport.parkNanos(200_000_000L);
            return super.isWifiEnabled();
        }
    }

    @Test
    public void savedFileMessages() throws Exception {
        KeyPair rsa = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        File www = new File(Uti.GetPublicDir(), "www");
        www.mkdirs();
        Uti.WriteAllFile(new File(www, "public.pem"), "-----BEGIN PUBLIC KEY-----\n"
                + Base64.encodeToString(rsa.getPublic().getEncoded(), Base64.DEFAULT) + "-----END PUBLIC KEY-----\n");
        CloudStart.start(Map.of("baudrate", "0"));

        // encrypted, confirmed by the cloud, deleted after one send
        JSONObject message = dummyEvent();
        JSONObject result = new JSONObject(message.getString("result"));
        Cipher rsaCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsaCipher.init(Cipher.DECRYPT_MODE, rsa.getPrivate());
        byte[] key = rsaCipher.doFinal(Base64.decode(result.getString("encriptedAesPassword"), Base64.DEFAULT));
        Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
        String text = new String(aes.doFinal(Base64.decode(result.getString("encriptedmessage"), Base64.DEFAULT)), "UTF-8");
        assertTrue(text, text.startsWith("DXS*FASTESTEVENT*VA*V1/6*1<BR>") && text.contains("EA1*DUMMYEVENT*"));
        waitNoSavedMessages(15000);
        AppRunner.idle(MessagesSaved.RETRYTIMEOUTMS + 6000);
        assertEquals(1, sends(message.getString("uid")));

        // saving switched off: nothing is saved
        assertEquals("OK", page("disablemessages"));
        assertEquals("OK", page("dummyevent"));
        assertEquals("OK 0", page("countevents"));
        assertEquals("OK", page("enablemessages"));

        // the cloud stays silent: sent again MAXRETRY times, then dropped
        cloud.silentSaved = true;
        String uid = dummyEvent().getString("uid");
        assertEquals("OK 1", page("countevents"));
        waitNoSavedMessages(120000);
        assertEquals(MessagesSaved.MAXRETRY + 1, sends(uid));
        page("dummyevent");
        assertEquals("OK", page("deleteallsavedevents"));
        assertEquals("OK 0", page("countevents"));

        // Wi-Fi lost while a message waits: Wi-Fi is switched on again, and the message kept until confirmed
        uid = dummyEvent().getString("uid");
        WifiManager wifi = (WifiManager) Glo.activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(false);
        long end = System.currentTimeMillis() + 40000;
        while (!wifi.isWifiEnabled() && System.currentTimeMillis() < end) AppRunner.idle(200);
        assertTrue("Wi-Fi not switched on again", wifi.isWifiEnabled());
        assertEquals(1, MessagesSaved.Count());
        cloud.silentSaved = false;
        waitNoSavedMessages(60000);
        assertTrue(sends(uid) > 1);
    }

    /** The page runs a command; returns the answer given to its callback. */
    static String page(String command) {
        int from = PageShadow.shown.size();
        new WebAppInterface(Glo.activity).TO_ANDROID_ExecuteCommand(command, "k", "cb");
        String line = AppRunner.waitFor("cb('k', '", from, 10000);
        return line.substring(9, line.lastIndexOf("', '"));
    }

    /** The page runs dummyevent; returns the file message the cloud received. */
    static JSONObject dummyEvent() throws Exception {
        int from = cloud.received().size();
        assertEquals("OK", page("dummyevent"));
        return new JSONObject(waitCloud("\"cmd\":\"event\"", from, 20000));
    }

    static long sends(String uid) {
        return cloud.received().stream().filter(m -> m.contains("\"uid\":\"" + uid + "\"")).count();
    }

    static void waitNoSavedMessages(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (MessagesSaved.Count() > 0 && System.currentTimeMillis() < end) AppRunner.idle(200);
        assertEquals(0, MessagesSaved.Count());
    }
}
