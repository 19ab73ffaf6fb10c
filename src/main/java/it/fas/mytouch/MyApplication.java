/*
 * Runs once when the process starts: stores the Application in Glo, initialises Uti then Glo, and
 * installs the crash handler.
 */
package it.fas.mytouch;

import android.app.Application;

public class MyApplication extends Application {
    public static boolean pressHome = false;

    @Override
    public void onCreate() {
        super.onCreate();
        Glo.application = this;
        Uti.Init();
        Glo.Init();
        Thread.setDefaultUncaughtExceptionHandler(new HeapDumpingUncaughtExceptionHandler());
    }
}
