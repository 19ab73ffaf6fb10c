package it.fas.mytouch;

/*
 * Stand-in for the cloud's download endpoint (https://<server>/fascloud/download.php?file=NAME, port 443), the part
 * of the cloud server the tablet's updates download from. It serves the files of a folder over HTTPS for
 * 'localhost' with the build's self-signed keystore (-Dtest.tls.keystore, password changeit): 200 with
 * "Content-Disposition: attachment; filename=NAME", or 404 when the file is missing. NAME.md5 not in the folder
 * is the MD5 of NAME.zip computed from the zip. Every requested path (with its query) is kept in requests.
 *
 * Use: DownloadStandIn d = DownloadStandIn.start(folder); ... d.requests ... d.stop();
 */

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class DownloadStandIn {
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final File folder;
    private HttpsServer server;

    private DownloadStandIn(File folder) {
        this.folder = folder;
    }

    public static DownloadStandIn start(File folder) throws Exception {
        DownloadStandIn d = new DownloadStandIn(folder);
        char[] pwd = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("test.tls.keystore"))) {
            ks.load(in, pwd);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pwd);
        SSLContext ssl = SSLContext.getInstance("TLS"); // Conscrypt under Robolectric (see BUILD.md)
        ssl.init(kmf.getKeyManagers(), null, null);

        d.server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        d.server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        d.server.createContext("/fascloud/download.php", ex -> {
            String query = ex.getRequestURI().getRawQuery();
            d.requests.add(ex.getRequestURI().toString());
            String name = "";
            for (String p : (query == null ? "" : query).split("&"))
                if (p.startsWith("file=")) name = URLDecoder.decode(p.substring(5), "UTF-8");
            byte[] body = d.read(name);
            if (body == null) {
                ex.sendResponseHeaders(404, -1);
            } else {
                ex.getResponseHeaders().add("Content-Disposition", "attachment; filename=" + name);
                ex.sendResponseHeaders(200, body.length);
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(body);
                }
            }
            ex.close();
        });
        d.server.setExecutor(Executors.newCachedThreadPool());
        d.server.start();
        return d;
    }

    /** The file's bytes, the MD5 of NAME.zip for a NAME.md5 not in the folder, or null when missing. */
    private byte[] read(String name) {
        try {
            if (name.isEmpty() || name.contains("/") || name.contains("\\") || name.startsWith(".")) return null;
            File f = new File(folder, name);
            if (f.isFile()) return Files.readAllBytes(f.toPath());
            File zip = new File(folder, name.replaceAll("\\.md5$", ".zip"));
            if (!name.endsWith(".md5") || !zip.isFile()) return null;
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(zip.toPath())))
                hex.append(String.format("%02x", b));
            return hex.toString().getBytes("UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    public void stop() {
        server.stop(0);
    }
}
