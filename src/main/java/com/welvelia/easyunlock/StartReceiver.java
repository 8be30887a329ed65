package com.welvelia.easyunlock;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * StartReceiver - Starts UnlockService after boot when the Service setting is on. The service
 * hands the wake lock back with completeWakefulIntent.
 */
public class StartReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Prefs.getBoolean(context, "Service", false)) {
            startWakefulService(context, new Intent(context, UnlockService.class));
        }
    }
}
