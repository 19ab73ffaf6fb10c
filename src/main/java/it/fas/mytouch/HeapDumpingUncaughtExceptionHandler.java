/*
 * Logs the message of any uncaught exception and ends the process with status 1. PrintMemoryDump
 * writes a given text to MYTOUCH.DUMP, showing write errors on screen.
 */
package it.fas.mytouch;

import java.io.File;

public class HeapDumpingUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
    private static final String FILEDUMPNAME = Uti.GetPublicDir() + "/MYTOUCH.DUMP";

    // Called whenever an uncaught exception is thrown
    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
    	Uti.Log("uncaughtException: " + ex.getMessage());
    	System.exit(1);
    }
    

    public static void PrintMemoryDump(String msg) {
    	try {
			Uti.WriteAllFile(new File(FILEDUMPNAME), msg);
		} catch (Exception e) {
			e.printStackTrace();
			Uti.FROM_ANDROID_RenderText(e.getMessage());
		}
    }

}
