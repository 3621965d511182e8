package com.velnetra.louis.sleepdown;

import android.app.admin.DeviceAdminReceiver;

/**
 * The device-admin receiver whose rights let MainActivity lock the screen.
 */
public class MyAdmin extends DeviceAdminReceiver {
}
