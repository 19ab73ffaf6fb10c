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
    ArrayList<Socket> socketlist;

    public MyLogServer(Context context)
    {
        _context = context;
        socketlist = new ArrayList<Socket>();
        StartServer();
    }


    public void Log(Socket socket, String text, String append)
    {
        try {
            socket.getOutputStream().write(text.getBytes());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void Log(String text, String append)
    {
        String message = text + append;
        for(int i = 0; i < socketlist.size(); ++i)
        {
            Socket socket = socketlist.get(i);
            if (socket != null)
            {
                try
                {
                    socket.getOutputStream().write(message.getBytes());
                } catch (IOException e)
                {
                    Uti.Log(String.format("Client987 %d is closed !!!", i));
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

                    while (true)
                    {
                        Socket clientSocket = serverSocket.accept();

                        String msg;

                        if (socketlist.size() < 10)
                        {
                            socketlist.add(clientSocket);
                            msg = String.format("Hello :-) you are one of %d clients!", socketlist.size() );
                            Log(msg, "\r\n");
                        }
                        else
                        {
                            Log(clientSocket, "To much client", "\r\n" );
                            clientSocket.close();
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
