/*
 * Static holder for the device settings shared across the app, with no instances needed.
 */
package it.fas.mytouch;

public class MyIni {

    public static  boolean fileiniexist;
    public static String rotation;
    public static String server;
    public static String serverlistremotereadaddress;
    public static boolean serverlistremoteread;
    public static String port;
    public static String password;
    public static String interfaceinterface;
    public static String iddevice;
    public static String customer;

    public static int baudrate;
    public static String apiserver;
    public static String apitoken;
    public static int apipingtime;

    public static long socket_timerPing;
    public static long timerforcesendstatus;
    public static boolean trafficsaving;

    public static String bluetoothpassword;

    /**
     * Must run before any field is read, otherwise the strings are null and the numbers 0; it
     * resets all fields, e.g. baudrate 38400, apipingtime 900, socket_timerPing 60000 and
     * timerforcesendstatus 180000.
     */
    public static void Init()
    {
        fileiniexist = false;
        rotation = "";
        server = "";
        serverlistremotereadaddress = "";
        serverlistremoteread = true;
        port = "";
        password = "";
        interfaceinterface = "";
        iddevice = "";
        customer = "";
        baudrate = 38400;
        apiserver = "";
        apitoken = "";
        apipingtime = 900;

        socket_timerPing = 60000;
        timerforcesendstatus = 180000;
        trafficsaving = false;

        bluetoothpassword = "";
    }
}
