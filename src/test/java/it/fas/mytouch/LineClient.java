package it.fas.mytouch;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.regex.Pattern;

/** A technician's plain TCP client on localhost: sends lines, reads lines while the app's main looper keeps running. */
class LineClient implements AutoCloseable {
    final Socket socket;
    final InputStream in;
    final StringBuilder sb = new StringBuilder();

    LineClient(int port) throws IOException {
        this(new Socket("localhost", port));
    }

    /** From another local address (the IP command server keeps one client per address). */
    LineClient(int port, String localAddress) throws IOException {
        this(new Socket(InetAddress.getByName("127.0.0.1"), port, InetAddress.getByName(localAddress), 0));
    }

    private LineClient(Socket socket) throws IOException {
        this.socket = socket;
        socket.setSoTimeout(50);
        in = socket.getInputStream();
    }

    void send(String line) throws IOException {
        socket.getOutputStream().write((line + "\r\n").getBytes());
    }

    /** The next line (without \r\n), null once the server closed the connection; fails after ms. */
    String line(long ms) throws IOException {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            int ch;
            try {
                ch = in.read();
            } catch (SocketTimeoutException e) {
                if (System.currentTimeMillis() > end) throw new AssertionError("no line within " + ms + " ms, got: " + sb);
                AppRunner.idle(20);
                continue;
            }
            if (ch == -1) return null;
            if (ch == '\n') {
                String s = sb.toString().replace("\r", "");
                sb.setLength(0);
                return s;
            }
            sb.append((char) ch);
        }
    }

    /** Reads lines until one matches regex and returns it; fails if another line matches notRegex first. */
    String expect(String regex, String notRegex, long ms) throws IOException {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            String s = line(Math.max(1, end - System.currentTimeMillis()));
            if (s == null) throw new AssertionError("closed while waiting for " + regex);
            if (Pattern.matches(regex, s)) return s;
            if (notRegex != null && Pattern.matches(notRegex, s)) throw new AssertionError("got \"" + s + "\" before " + regex);
        }
    }

    /** Reads lines for ms; fails if one matches regex. */
    void none(String regex, long ms) throws IOException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            String s;
            try {
                s = line(end - System.currentTimeMillis());
            } catch (AssertionError timeout) {
                return;
            }
            if (s == null || Pattern.matches(regex, s)) throw new AssertionError("got \"" + s + "\"");
        }
    }

    String expect(String regex) throws IOException {
        return expect(regex, null, 15000);
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
