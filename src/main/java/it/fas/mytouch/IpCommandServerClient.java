/*
 * Serves one accepted TCP connection. A background thread reads bytes, builds lines ending in
 * newline, and passes each line to ParseLine. Each line has the form "<id> <command>". A "login"
 * command checks the password and sets logged; until then, any other command gets a refusal and
 * the connection is closed. After login, commands starting with "@" are acknowledged and rendered,
 * "reload" reloads the web view, and any other command goes to the command handler.
 */
package it.fas.mytouch;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

public class IpCommandServerClient {
    /**
     * Loop flag for the reader thread. CloseClient clears it, including when called from ParseLine
     * on that same thread, so the loop stops after the current line.
     */
    boolean running = true;
    /**
     * Set only by CheckLogin, and reset to false at the start of every login attempt.
     */
    boolean logged = false;
    Socket socket;
    String remoteaddress;
    InputStream inputStream;
    /**
     * Holds the current line without CR or LF. It is cleared only after a complete line has been
     * parsed.
     */
    StringBuilder sb = new StringBuilder();
    Thread clientThread;

    public IpCommandServerClient (Socket s) {
        socket = s;
        // Computed before the thread starts, so every reply can include the peer address.
        GetRemoteAddress();
        try {
            inputStream = socket.getInputStream();

            clientThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (running) {
                        int ch;
                        try {
                            // Blocking read of one byte. It returns -1 at end of stream, and
                            // throws once CloseClient has closed the stream.
                            ch = inputStream.read();
                            // remote side closed the connection
                            if (ch == -1) {
                                try {
                                    CloseClient();
                                } catch (Exception e2) {
                                    e2.printStackTrace();
                                }
                                break;
                            }
                            // True only at '\n'. For example, the bytes "7 reload\r\n" leave "7
                            // reload" in sb, which is parsed when the '\n' arrives.
                            if (ReadLine(ch)) {
                                ParseLine(sb.toString());
                                sb.setLength(0);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            try {
                                CloseClient();
                            } catch (Exception e2) {
                                e2.printStackTrace();
                            }
                            break;
                        }
                    }
                }
            });
            clientThread.start();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    boolean ReadLine (int ch) {
        boolean ret = false;
        switch (ch) {
            case '\n':
                ret = true;
                break;
            case '\r':
                break;
            default:
                // Each byte becomes one char, so a multi-byte character arrives as several chars.
                sb.append((char)ch);
                break;
        }
        return ret;
    }

    void Write(String str) {
        try {
            // Uses the platform default charset.
            socket.getOutputStream().write(str.getBytes());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    void CheckLogin(String line) {
        logged = false;
        // The expected password is the customer value followed by the password, e.g. "AB" + "xyz"
        // gives "ABxyz".
        String pwd = String.format("%s%s", Glo.interfacecustomer, Glo.bluetoothpassword);
        Uti.Log("CheckLogin");
        String[] fields = line.split(" ");
        // A password containing a space gives more than three fields and returns here, with no
        // reply and no close.
        if (fields.length != 3) {
            return;
        }
        // expected format: <id> login <password>
        if (fields[2].equals(pwd)) {
            // login is refused while the default password is still set
            if (!Glo.bluetoothpassword.equals(Glo.BLUETOOHPASSWORD_DEFAULT)) {
                logged = true;
            }
        }
        if (logged) {
            Write(String.format("%s logged [%s]\r\n", fields[0], remoteaddress));
        } else {
            Write(String.format("%s sorry not logged [%s]\r\n", fields[0], remoteaddress));
            try {
                CloseClient();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    void ParseLine(String line) {
        // Splits only at the first space, so "7 @go x" gives "7" and "@go x". A line without a
        // space gets an error reply but stays connected.
        String[] fields = line.split(" ", 2);
        if (fields.length < 2) {
            Write("error in format\r\n");
            return;
        }
        // Checked before logged, so a logged-in client can log in again; a failed attempt logs it
        // out and closes the connection.
        if (fields[1].startsWith("login ")) {
            CheckLogin(line);
        } else if (logged) {
            if (fields[1].startsWith("@")) {
                CommandBoss.Command cmd = Glo.commandBoss.CreateCommandObject(fields[1], fields[0], "", "ipcommandserver", 0);
                // Acknowledged immediately with "ack".
                cmd.returnstring = "ack";
                Glo.ipCommandServer.SendResponse(cmd);
                Uti.FROM_ANDROID_RenderText(line);
            } else {
                if (fields[1].equals("reload")) {
                    // Posted to the UI thread through the activity, since the web view is changed
                    // there.
                    Glo.activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Glo.web.loadUrl("file:///" + Glo.startPageDir + "/user_interface1/index.html");
                        }
                    });
                } else {
                    Glo.commandBoss.CreateCommand(fields[1], fields[0], "", "ipcommandserver", 5000);
                }
            }
        } else {
            Write(String.format("%s sorry not logged [%s]\r\n", fields[0], remoteaddress));
            try {
                CloseClient();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    void GetRemoteAddress() {
        SocketAddress socketAddress = socket.getRemoteSocketAddress();
        // The cast requires an IP socket address.
        InetSocketAddress inetSocketAddress = (InetSocketAddress) socketAddress;
        remoteaddress = inetSocketAddress.getAddress().getHostAddress();
    }

    void CloseClient() throws Exception {
        running = false;
        // Closing the stream makes a blocked read throw, which ends the reader loop. Clearing
        // socket makes a second call skip closing it again.
        inputStream.close();
        if (socket != null) {
            socket.close();
            socket = null;
        }
    }

}
