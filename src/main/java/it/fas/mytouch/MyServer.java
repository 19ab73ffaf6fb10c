/*
 * Serves exactly one connection per StartServer call on a background thread. It opens the port
 * given to the constructor, accepts one client and passes it to the subclass's ElaborateRequest.
 * Only the listening socket is closed afterwards; the client socket is left to ElaborateRequest.
 * Failures are printed and end the thread.
 */
package it.fas.mytouch;

import android.content.Context;
import android.os.Process;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public abstract class MyServer {
    int _port;
    Context _context;
    ServerSocket serverSocket;
    Socket clientSocket;
    InetAddress _address;
    Thread t;

    public MyServer(Context context, int port) {
        _context = context;
        _port = port;
    }

    public void StartServer ()
    {

        t = new Thread(new Runnable()
        {
            public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                try {
                    Glo.dbg("Open server");
                    serverSocket = new ServerSocket(_port);

                    clientSocket = serverSocket.accept();

                    ElaborateRequest(clientSocket);

                    serverSocket.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        t.start();
    }

    /**
     * Runs on the server thread and blocks it, so the listening socket is closed only after this
     * returns.
     */
    abstract void ElaborateRequest(Socket socket);
}
