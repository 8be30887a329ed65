package com.welvelia.easyunlock;

import android.app.admin.DeviceAdminReceiver;

/**
 * AdminReceiver - The device admin (force-lock policy) that lets UnlockService call lockNow().
 */
public class AdminReceiver extends DeviceAdminReceiver {
}
