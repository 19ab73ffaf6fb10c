package it.fas.mytouch;

public class ServerList {
    public static String serversListUrl = "";
    public static void Get() { throw new UnsupportedOperationException("TODO"); }
}
