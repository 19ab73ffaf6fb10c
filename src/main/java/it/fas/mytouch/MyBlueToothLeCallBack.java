/*
 * Receives events from MyBlueToothLe: status messages, file requests, connections, file-read
 * progress and mouse coordinates parsed from remote clients.
 */
package it.fas.mytouch;

import android.bluetooth.BluetoothDevice;

public abstract class MyBlueToothLeCallBack
{
    abstract void onMessage(String type, String message);
    abstract void onRequestNewFile();
    abstract void onConnected(BluetoothDevice bd);
    abstract void onDisconnected(BluetoothDevice bd);
    abstract void onFileProgress(int totlen, int curlen);
    abstract void onMousePosition(float x, float y);
}
