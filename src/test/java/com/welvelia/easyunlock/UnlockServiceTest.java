/*
 * Drives UnlockService through Robolectric's fake sensors, power manager, keyguard, vibrator and
 * notification manager. Each test stores settings and starts the service through start(), then
 * feeds accelerometer and proximity readings, moves the main looper's clock forward, and checks
 * the lock state, wake locks, vibration length, notification or self-stop. Both sensors are
 * registered before each test, so the service can find them when it starts.
 */
package com.welvelia.easyunlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class UnlockServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private SensorManager sensorManager;
    private Sensor accelerometer;
    private Sensor proximity;

    /**
     * The proximity sensor's maximum range is 5, so proximity(5) reads as far and proximity(0) as
     * near.
     */
    @Before
    public void addSensors() {
        sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        shadowOf(proximity).setMaximumRange(5);
        shadowOf(sensorManager).addSensor(accelerometer);
        shadowOf(sensorManager).addSensor(proximity);
    }

    /** Stores the given settings (key, value pairs) and starts the service as Android does. */
    private UnlockService start(Object... settings) {
        // Settings come as key, value pairs: Integer values are stored with putInt, and every
        // other value is cast to Boolean; an odd count fails on settings[i + 1].
        for (int i = 0; i < settings.length; i += 2) {
            if (settings[i + 1] instanceof Integer) {
                Prefs.putInt(app, (String) settings[i], (Integer) settings[i + 1]);
            } else {
                Prefs.putBoolean(app, (String) settings[i], (Boolean) settings[i + 1]);
            }
        }
        // create() then startCommand(0, 1) follows the order Android uses, with an intent carrying
        // no extras.
        return Robolectric.buildService(UnlockService.class, new Intent()).create().startCommand(0, 1).get();
    }

    private void screenOff() {
        // Makes the screen count as off, which the unlock tests need before they try to wake it.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
    }

    private void send(Sensor sensor, float... values) {
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensor).setValues(values).setTimestamp(System.nanoTime()).build());
    }

    /** Face up, then face down and back up, the given number of times. */
    private void flip(int times) {
        // Starts with one face-up reading; each flip is then 10 readings at z = -9.8 (face down)
        // and 10 at +9.8, so flip(2) sends 41 events.
        send(accelerometer, 0, 0, 9.8f);
        for (int i = 0; i < times * 20; i++) {
            send(accelerometer, 0, 0, i % 20 < 10 ? -9.8f : 9.8f);
        }
    }

    private void shake(int times) {
        // Each shake is three readings, alternating x = +15 and -15 across calls, so shake(2)
        // sends six events.
        for (int i = 0; i < times * 3; i++) {
            send(accelerometer, i % 2 == 0 ? 15 : -15, 0, 0);
        }
    }

    /** Robolectric hands every event to every listener: the orientation listener reads three values. */
    private void proximity(float distance) {
        send(proximity, distance, 0, 0);
    }

    private boolean locked() {
        // The tests use the keyguard being locked as the sign that the service locked the device.
        return ((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked();
    }

    private long vibrated() {
        // Reports the length in milliseconds of the last vibration.
        return shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds();
    }

    private void assertWoken() {
        // A wake from the service shows up as the latest wake lock, tagged "TAG" and made with
        // FULL_WAKE_LOCK | ACQUIRE_CAUSES_WAKEUP; the flags are read by reflection from the mFlags
        // field.
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertEquals("TAG", shadowOf(wakeLock).getTag());
        assertEquals(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                (int) ReflectionHelpers.getField(wakeLock, "mFlags"));
    }

    private void idle(long ms) {
        // Advances the looper clock by ms and runs the tasks that come due, including delayed
        // ones.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    @Test
    public void notificationOpensSettingsUnlessSwitchedOff() {
        start();
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        assertEquals("EasyUnlock running", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Touch to open", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // A second start with Notification off should call no startForeground, leaving no
        // foreground notification.
        UnlockService quiet = start("Notification", false);
        assertNull(shadowOf(quiet).getLastForegroundNotification());
    }

    @Test
    public void flipLocksExceptInLandscapeWithOptimizeLock() {
        start("Lock", true, "FlipLock", true, "LockVibrate", true, "OptimizeLock", true);
        // With OptimizeLock on, two flips while the last reading was landscape must not lock.
        send(accelerometer, 9.8f, 0, 0); // landscape
        flip(2);
        assertFalse(locked());

        idle(2000);
        send(accelerometer, 0, 9.8f, 0); // portrait
        // The flip count carries over between calls: one flip does not lock, but the second does,
        // with a 500 ms vibration from LockVibrate.
        flip(1);
        assertFalse(locked());
        flip(1);
        assertTrue(locked());
        assertEquals(500, vibrated());
    }

    @Test
    public void flipWakesExceptWhenNearWithOptimizeUnlock() {
        screenOff();
        start("Unlock", true, "Vibrate", true);
        flip(2);
        assertWoken();
        assertEquals(500, vibrated());

        // After the screen-off broadcast and a near reading, further flips must not wake again, so
        // the latest wake lock stays the same object.
        PowerManager.WakeLock woken = ShadowPowerManager.getLatestWakeLock();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        proximity(0); // near: in a pocket
        flip(2);
        assertSame(woken, ShadowPowerManager.getLatestWakeLock());
    }

    @Test
    public void shakesLock() {
        start("Lock", true, "ShakeLock", true);
        // Three shakes (nine readings) do not lock; the fourth does.
        shake(3);
        assertFalse(locked());
        shake(1);
        assertTrue(locked());
    }

    @Test
    public void shakesWake() {
        screenOff();
        // NumShakeUnlock lowered to 2 lets two shakes wake the screen.
        start("Unlock", true, "ShakeUnlock", true, "NumShakeUnlock", 2);
        shake(2);
        assertWoken();
    }

    @Test
    public void waveLocksOnlyWhenNearForTheWholeDelay() {
        start("Lock", true, "WaveLock", true, "NumWaveLock", 2);
        // Near for 1500 ms and then far: the test expects no lock even 2000 ms later, while an
        // unbroken 2000 ms near spell locks.
        proximity(0);
        idle(1500);
        proximity(5); // far again before the delay ends
        idle(2000);
        assertFalse(locked());

        proximity(0);
        idle(2000);
        assertTrue(locked());
    }

    @Test
    public void waveWakesButNotAfterThePowerKey() {
        screenOff();
        start("Unlock", true, "WaveUnlock", true, "Lock", true);
        proximity(0);
        idle(1000);
        assertWoken();

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        // The screen-on broadcast comes before the delay after the near reading ends, and the test
        // expects no lock after that.
        proximity(0);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON)); // before the delay ends
        shadowOf(Looper.getMainLooper()).idle();
        idle(1000);
        assertFalse(locked());
    }

    @Test
    public void lowBatteryStopsTheServiceWithAutoStop() {
        Prefs.putBoolean(app, "Service", true);
        UnlockService service = start("AutoStop", true, "BatteryStop", 20);
        // With BatteryStop 20, levels 0 and 20 keep the service and its setting, while 19 sets
        // Service to false and makes the service stop itself.
        for (int level : new int[]{0, 20, 19}) {
            app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(level != 19, Prefs.getBoolean(app, "Service", false));
            assertEquals(level == 19, shadowOf(service).isStoppedBySelf());
        }
    }
}
