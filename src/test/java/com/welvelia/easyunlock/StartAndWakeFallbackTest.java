/*
 * Tests the boot path through StartReceiver and the TransActivity screen-on fallback. One test
 * checks that boot starts UnlockService only with Service on and that the boot wake lock is
 * released once the service handles its start command. The other checks TransActivity's window
 * flags and its immediate finish.
 */
package com.welvelia.easyunlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class StartAndWakeFallbackTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Sends the boot broadcast, idles the main looper so the receiver runs, and returns the next
     * started service, or null if none was started.
     */
    private Intent boot() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void bootStartsTheServiceWakefullyOnlyWhenServiceIsOn() {
        assertNull(boot());

        Prefs.putBoolean(app, "Service", true);
        Intent started = boot();
        assertEquals(UnlockService.class.getName(), started.getComponent().getClassName());
        // startWakefulService holds a wake lock until the service completes the wakeful intent, so
        // the lock is held before startCommand and released after it.
        PowerManager.WakeLock bootLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(bootLock.isHeld());
        Robolectric.buildService(UnlockService.class, started).create().startCommand(0, 1);
        assertFalse(bootLock.isHeld());
    }

    @Test
    public void transActivityFromTheServiceTurnsTheScreenOnOverTheLockScreenAndFinishes() {
        // The "fromService" extra must be true; without it TransActivity adds neither flag.
        TransActivity activity = Robolectric.buildActivity(TransActivity.class,
                new Intent(app, TransActivity.class).putExtra("fromService", true)).setup().get();
        int flags = activity.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON) != 0);
        assertTrue((flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED) != 0);
        // Finishing comes from onAttachedToWindow, which setup() reaches when the window is
        // attached.
        assertTrue(activity.isFinishing());
    }
}
