package it.fas.mytouch;

import android.app.admin.DeviceAdminReceiver;

/**
 * The device admin component: as device owner the app hands it to setLockTaskPackages (Uti.MyDeviceAdmin).
 */
public class MyAdmin extends DeviceAdminReceiver {
}
