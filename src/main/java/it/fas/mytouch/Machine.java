/*
 * Static fields shared across the program: the error and status codes with separate "prec" copies,
 * counters and times, a task state, file name and type, debug text, a cloud flag, and buffers for
 * several file contents.
 */
package it.fas.mytouch;

public class Machine {
    public static int err = 0;

    public static long statusA = 0, statusB = 0, statusAprec = 0, statusBprec = 0;
    public static int errprec = 0;
    public static long tickStatus = 0, timefile;

    public static int stategetfiletask = 0;

    public static String fileName = "";
    public static StringBuilder fileprog = new StringBuilder();
    public static StringBuilder fileeva = new StringBuilder();
    public static StringBuilder fileevent = new StringBuilder();
    public static StringBuilder filepaysys = new StringBuilder();
    public static StringBuilder filelog = new StringBuilder();
    public static boolean sendtocloud = false;

    public static String filetype, debug;
}
