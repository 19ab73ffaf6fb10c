/*
 * Replaces Glo.MYSERVER with the server list read over HTTPS, trying each address in
 * Glo.SERVERLISTREMOTEREADADDRESS in order. Get keeps the first list with at least one valid
 * server, and Read fetches one URL with fixed timeouts.
 */
package it.fas.mytouch;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

/**
 * Reloads the cloud server list (Glo.MYSERVER) from serverlist.txt on the download endpoint of the first
 * address of Glo.SERVERLISTREMOTEREADADDRESS that answers, when the settings file's serverlistremoteread is on.
 */
public class ServerList {
    public static String serversListUrl = "";

    public static void Get() {
        // Off in the settings file: the server list already in Glo.MYSERVER stays.
        if (!MyIni.serverlistremoteread) return;
        for (String address : Glo.SERVERLISTREMOTEREADADDRESS) {
            // Left holding the last address tried, which the log lines report.
            serversListUrl = String.format("https://%s/fascloud/download.php?file=serverlist.txt", address);
            try {
                String content = Read(serversListUrl);
                ArrayList<String> validServer = new ArrayList<String>();
                // Entries are split on any whitespace; those CheckIfValidServer rejects are
                // dropped.
                for (String server : content.trim().split("\\s+")) {
                    if (Uti.CheckIfValidServer(server)) validServer.add(server);
                }
                // A list with no valid entry moves on to the next address.
                if (validServer.size() > 0) {
                    Glo.MYSERVER = validServer.toArray(new String[validServer.size()]);
                    Uti.Log("ServerList.Get: " + String.join(" ", Glo.MYSERVER) + " from " + serversListUrl);
                    return;
                }
                Uti.Log("ServerList.Get: no valid server in " + serversListUrl);
            } catch (Exception e) {
                Uti.Log("ServerList.Get: " + serversListUrl + " " + e.getMessage());
            }
        }
        // Every address failed, so the caller gets an unchecked exception.
        throw new RuntimeException("server list not read");
    }

    static String Read(String address) throws Exception {
        HttpsURLConnection conn = (HttpsURLConnection) new URL(address).openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);
        try {
            int responseCode = conn.getResponseCode();
            // Anything but 200 becomes an exception, which Get logs before trying the next
            // address.
            if (responseCode != HttpsURLConnection.HTTP_OK) throw new Exception("HTTP code " + responseCode);
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
            in.close();
            return out.toString("UTF-8");
        } finally {
            // Runs on every path, so the connection is released even after an error.
            conn.disconnect();
        }
    }
}
