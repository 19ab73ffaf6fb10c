/*
 * Serves one connected socket as a line-based command console. The constructor starts a thread
 * that reads text lines and hands each one to ParseLine, which dispatches on the first
 * space-separated word. Handlers reply through Write with lines that start with "ok" or "ko" and
 * end in CRLF. Some handlers change static settings on FasEngine, and one sets this client's
 * onlystatus flag. When a read fails or the peer closes, the thread closes the reader, the stream
 * and the socket, then ends.
 */
package it.fas.mytouch;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Socket;

public class MyLogServerClient {
    /**
     * Per-client flag, false until an "onlystatus yes" command sets it.
     */
    public boolean onlystatus = false;
    Socket socket;
    InputStream inputStream;
    BufferedReader bufferedReader;
    Thread clientThread;

    public MyLogServerClient(Socket sock) {
        socket = sock;
        try {
            inputStream = socket.getInputStream();
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            bufferedReader = new BufferedReader(inputStreamReader);
            // Commands are handled on this thread, so every handler and every Write call runs off
            // the thread that built the object.
            clientThread = new Thread(new Runnable() {
                @Override
                public void run() {

                    // Reads the socket and handles one command line at a time
                    while (true) {
                        try {
                            // readLine blocks until a whole line arrives, and gives null once the
                            // client closed the connection.
                            String line = bufferedReader.readLine();
                            if (line == null) {
                                // Turning end of stream into an IOException sends it through the
                                // same cleanup path as a read error.
                                throw new EOFException("closed by the client");
                            }
                            ParseLine(line);
                        } catch (IOException e) {
                            e.printStackTrace();
                            try {
                                bufferedReader.close();
                                inputStream.close();
                                if (socket != null) {
                                    socket.close();
                                    socket = null;
                                }
                            } catch (IOException ioException) {
                                ioException.printStackTrace();
                            }
                            break;
                        }
                    }
                }
            });
            clientThread.start();

        } catch (IOException e) {

            // If the input stream cannot be obtained, no reader thread is started and the error is
            // only printed.
            e.printStackTrace();

        }
    }

    void Write(String str){
        try {
            // getBytes uses the platform default charset, and write errors are printed and
            // swallowed, so callers get no failure signal.
            socket.getOutputStream().write(str.getBytes());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    void GetStatus() {
        // Only sets a static flag and writes no reply, unlike the other commands.
        FasEngine._forcesendstatus=true;
    }

    void NoScheduledStatus(String[] fields) {
        if (fields.length != 2) {
            Write("ko Error in command\r\n");
            return;
        }
        // Parameters are matched exactly and case-sensitively, and anything besides yes or no
        // leaves the period unchanged.
        if (fields[1].equals("yes")) {
            // The period is static, so the value set here is shared by every client.
            FasEngine._timerlogstatusperiod=-1L;
        } else if (fields[1].equals("no")){
            FasEngine._timerlogstatusperiod=3000L;
        } else {
            Write("ko Error in command parameter\r\n");
            return;
        }
        Write("ok\r\n");
    }

    void OnlyStatus(String[] fields) {
        if (fields.length != 2) {
            Write("ko Error in command\r\n");
            return;
        }
        if (fields[1].equals("yes")) {
            onlystatus=true;
        } else if (fields[1].equals("no")){
            onlystatus=false;
        } else {
            Write("ko Error in command parameter\r\n");
            return;
        }
        Write("ok\r\n");
    }

    void Help() {
        Write(String.format("ok MyTouch Version: %s\r\n", 15963) +
                String.format("onlystatus <yes|no> -> show only status message\r\n") +
                String.format("noscheduledstatus <yes|no> -> show only status when changed\r\n"));
    }

    void ParseLine(String line) {
        // "onlystatus yes" gives two fields, but "onlystatus  yes" with two spaces gives three and
        // is rejected. Trailing empty fields are dropped by split, and an empty line yields one
        // empty field that falls through to the default reply.
        String[] fields = line.split(" ");
        switch (fields[0]) {
            case "help":
                Help();
                break;
            case "onlystatus":
                OnlyStatus(fields);
                break;
            case "getstatus":
                GetStatus();
                break;
            case "noscheduledstatus":
                NoScheduledStatus(fields);
                break;
            default:
                Write("ko Command not found\r\n");
        }
    }
}
