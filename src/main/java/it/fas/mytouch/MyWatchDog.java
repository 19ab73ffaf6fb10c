/*
 * Android service that launches the app and then, every 5000 ms, sends an unlock command through
 * FasEngine whenever the screen is not interactive. onStartCommand returns START_STICKY, so a
 * killed service is recreated, which runs onCreate again and relaunches the app. onDestroy clears
 * running, and the next scheduled run then shows a toast instead of rescheduling. running,
 * runnable and times are static and shared across instances; times counts onCreate calls.
 */
package it.fas.mytouch;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.widget.Toast;

public class MyWatchDog extends Service {
        public static boolean running = false;

        public Context context = this;
        public Handler handler = null;
        public static Runnable runnable = null;
        public static int times = 0;

        public void StartMyTouch()
        {
                Intent LaunchIntent = getPackageManager().getLaunchIntentForPackage("it.fas.mytouch");
                startActivity(LaunchIntent);
        }

    void CheckScreen()
    {
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // isInteractive is the screen-on test, false when the device is off or asleep.
        boolean isScreenOn = powerManager.isInteractive();

        if (!isScreenOn)
        {
            Glo.mylog.Log("MyWatchDog: CheckScreen: SendUnlockCommand");
            Uti.Log("screen of");
            FasEngine.SendUnlockCommand();
        }
    }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId)
        {
            return START_STICKY;
        }


        @Override
        public IBinder onBind(Intent intent)
        {
            return  null;
        }


    @Override
    public void onCreate() {
        times++;
        running = true;

        StartMyTouch();

        // Created in onCreate, so the checks run on the service's main thread.
        handler = new Handler();

        // checks the screen every 5 seconds while the service is running
        runnable = new Runnable() {
            @Override
            public void run() {
                if (running) {
                    CheckScreen();
                    // Reschedules itself, giving a steady 5-second cadence only while running
                    // stays true.
                    handler.postDelayed(runnable, 5000);
                } else {
                    Toast.makeText(context, "MyWatchDog timer stopped", Toast.LENGTH_SHORT).show();
                }
            }
        };

        handler.postDelayed(runnable, 5000);
    }

    @Override
        public void onDestroy(){
            super.onDestroy();
            running = false;
        }
    }
