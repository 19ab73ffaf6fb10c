/*
 * Connects once to a fixed TCP address and lets a subclass write data. StartClient connects on a
 * new thread to the address and port given at construction, hands the socket to SendData and
 * closes it; any failure is logged and the socket is closed.
 */
package it.fas.mytouch;

import android.content.Context;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

public abstract class MyClient
{

    InetAddress _address;
    int _port;
    Socket _socket;
    Context _context;

    public MyClient(Context context, InetAddress address, int port)
    {
        _context = context;
        _address = address;
        _port = port;
    }

    public void StartClient()
    {
        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    _socket = new Socket();
                    _socket.bind(null);
                    // The connect gives up after 5000 ms and lands in the catch.
                    _socket.connect((new InetSocketAddress(_address, _port)), 5000);
                    SendData(_socket);
                    _socket.close();
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                    try {Glo.dbg(e.getMessage());}catch (Exception e1) {e1.printStackTrace();}
                    try {_socket.close();}catch (Exception e1) {e1.printStackTrace();}
                }
            }
        });
        t.start();
    }

    /**
     * Runs on the worker thread while the socket is connected; the socket is closed when it
     * returns.
     */
    abstract void SendData(Socket socket) ;
}
