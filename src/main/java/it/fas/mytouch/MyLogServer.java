/*
 * Accepts up to 10 TCP clients on port 8888 on a background thread and sends text lines to them.
 * Each client is wrapped in a MyLogServerClient carrying its socket and an onlystatus flag; status
 * lines reach every client, other lines only those without onlystatus. The accept loop and the
 * broadcast share socketlist under the instance lock. A client whose socket is null or whose write
 * fails is removed during the next broadcast. The constructor starts listening immediately.
 */
package it.fas.mytouch;

import android.content.Context;
import android.os.Process;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;

public class MyLogServer {
    int PORT = 8888;
    Context _context;
    ServerSocket serverSocket;
    Thread t;
    ArrayList<MyLogServerClient> socketlist;

    public MyLogServer(Context context)
    {
        _context = context;
        socketlist = new ArrayList<MyLogServerClient>();
        StartServer();
    }


    /**
     * Writes directly to one socket without taking the lock; used for the client rejected when the
     * list is full.
     */
    public void Log(Socket socket, String text, String append)
    {
        try {
            socket.getOutputStream().write((text + append).getBytes());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // a status line goes to every client
    public void LogStatus(String text, String append)
    {
        Log(text, append, true);
    }

    // the rest not to the clients that asked for onlystatus
    public void Log(String text, String append)
    {
        Log(text, append, false);
    }

    /**
     * Synchronized with the accept loop's block on the same object, so the list is not changed
     * during iteration; the i-- after each removal keeps the index on the element that moved into
     * the freed slot.
     */
    synchronized void Log(String text, String append, boolean status)
    {
        String message = text + append;
        for(int i = 0; i < socketlist.size(); ++i)
        {
            Socket socket = socketlist.get(i).socket;
            if (socket == null) // its reader closed it
            {
                socketlist.remove(i);
                i--;
                continue;
            }
            if (status || !socketlist.get(i).onlystatus)
            {
                try
                {
                    socket.getOutputStream().write(message.getBytes());
                } catch (IOException e)
                {
                    Uti.Log(String.format("Client987 %d is closed !!!", i));
                    try { socket.close(); } catch (IOException e1) { e1.printStackTrace(); }
                    socketlist.remove(i);
                    i--;
                    e.printStackTrace();
                }
            }

        }

    }

    public void StartServer ()
    {
        t = new Thread(new Runnable()
        {
            public void run() {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                try {
                    Glo.dbg("Open server");
                    serverSocket = new ServerSocket(PORT);

                    // Runs until accept or bind throws; the IOException ends the thread and the
                    // server is not restarted here.
                    while (true)
                    {
                        Socket clientSocket = serverSocket.accept();

                        String msg;

                        synchronized (MyLogServer.this)
                        {
                            // Allows 10 clients; the 11th receives "To much client" and is closed
                            // at once.
                            if (socketlist.size() < 10)
                            {
                                socketlist.add(new MyLogServerClient(clientSocket));
                                msg = String.format("Hello :-) you are one of %d clients!", socketlist.size() );
                                // Sent through the broadcast, so every client without onlystatus
                                // sees the new count, not only the newcomer; the lock is
                                // reentrant, so calling the synchronized Log here is allowed.
                                Log(msg, "\r\n");
                            }
                            else
                            {
                                Log(clientSocket, "To much client", "\r\n" );
                                clientSocket.close();
                            }
                        }
                    }
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        t.start();
    }
}
