/*
 * Logs the action of each broadcast it receives under a debug tag; the screen-off branch is empty
 * and takes no action.
 */
package it.fas.mytouch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class RemoteControlReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("dinoreceiver", intent.getAction());

        if (intent.getAction().equals("android.intent.action.SCREEN_OFF")) {
        }

    }
}
