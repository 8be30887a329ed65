/*
 * Runs as a long-lived started service that locks the screen through the device policy manager
 * while it is on, and wakes it while it is off, when the user flips the phone, shakes it or holds
 * something near the proximity sensor. The screen receiver keeps lockSc in step with the display
 * and then registers just the accelerometer and proximity listeners that the new state and
 * settings use. onSensorChanged routes each reading to the flip, shake or wave logic. Counters and
 * delayed runnables share the main-thread handler, so each gesture must repeat within fixed time
 * windows, and the orientation and proximity flags can veto an action.
 */
package com.welvelia.easyunlock;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.OrientationEventListener;
import android.widget.Toast;

/**
 * UnlockService - Core unlock/lock service for EasyUnlock app.
 * 
 * Locks or wakes the screen on flip, shake (accelerometer) or wave (proximity) gestures.
 */
public class UnlockService extends Service implements SensorEventListener {
    /**
     * Partial CPU wake lock taken in onCreate with a five-minute timeout, after which it lapses on
     * its own; onDestroy releases it only if it is still held.
     */
    private PowerManager.WakeLock wk;
    /**
     * Used only for lockNow, which throws a SecurityException unless the app is an active device
     * admin; every caller catches this and shows a toast.
     */
    private DevicePolicyManager dPM;
    /**
     * Set only by the first onStartCommand. Until then the register and unregister helpers do
     * nothing, so screen changes received earlier register no sensors.
     */
    private SensorManager sensorManager;

    private OrientationEventListener orientationEventListener;

    /**
     * Zero means there is no baseline yet; otherwise its sign is the side, face up or face down,
     * last confirmed by ten opposite-sign samples.
     */
    private float lastFlipZ = 0;  // For detecting Z-axis zero-crossings (flip/unflip)
    /**
     * Counts consecutive samples whose Z sign differs from lastFlipZ; reaching 10 confirms the
     * side change.
     */
    private int flipZeroCrossings = 0;
    /**
     * Time of the last accepted shake sample; a qualifying sample that arrives 200 ms or more
     * after it restarts the sequence.
     */
    private long lastShakeTime;

    // Shake detection state (separate from flip)
    private long shakeStartTime = 0;  // When the current shake sequence started
    private int shakeSampleCount = 0;  // Rapid consecutive samples in current sequence
    private float lastShakeX = 0;     // Last recorded X for delta calculation
    private float lastShakeY = 0;     // Last recorded Y for delta calculation
    private float lastShakeZ = 0;     // Last recorded Z for delta calculation

    // Tracks whether sensor listeners and the orientation listener have been set up
    private boolean orientationInitialized = false;

    /**
     * Counts confirmed side changes, not full flips: face down and back up counts 2, which is why
     * the thresholds multiply the setting by 2.
     */
    private int numOfFlip = 0;
    /**
     * Confirmed shakes in the current 2 s window, compared against NumShakeLock or NumShakeUnlock.
     */
    private int numOfShake = 0;

    /**
     * True while the screen is off; every handler uses it to choose between the lock path (false)
     * and the unlock path (true).
     */
    private boolean lockSc = false;
    /**
     * True while the proximity sensor reads near. Besides gating the wave action, it lets
     * OptimizeUnlock veto flip and shake unlocks.
     */
    private boolean nearWave = false;
    private boolean flipReg = false;    // Was Accelerometer listener registered?
    /**
     * Same role as flipReg, for the proximity listener.
     */
    private boolean waveReg = false;

    private int screenOrientationRot = 0;
    /**
     * Set by the orientation listener; like nearWave, it can veto a flip or shake unlock.
     */
    private boolean isUpsideDown = false;
    /**
     * Set by the orientation listener; while OptimizeLock is on, a lock gesture is ignored
     * whenever this is true.
     */
    private boolean isLandscape = false;

    /**
     * Created during construction on the main thread, so the wave action and both counter resets
     * run on that thread.
     */
    private Handler handler = new Handler();

    // Wave lock/unlock timers
    // Phát hiện sóng lại thì thực hiện khóa/mở màn hình sau 1 khoảng thời gian
    private Runnable waveRunnable = new Runnable() {
        // Runs after the proximity sensor has stayed near for the configured seconds. It reads
        // lockSc again at run time, so it locks if the screen is on and Lock is enabled, and
        // otherwise wakes the screen if it is off and Unlock is enabled.
        @Override
        public void run() {
            if (Prefs.getBoolean(UnlockService.this, "Lock", false) && !lockSc) {
                // While OptimizeLock is enabled, nothing happens if the phone is held in
                // landscape.
                if (!Prefs.getBoolean(UnlockService.this, "OptimizeLock", false) || !isLandscape) {
                    try {
                        dPM.lockNow();
                        if (Prefs.getBoolean(UnlockService.this, "LockVibrate", false)) {
                            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                            if (vibrator != null) vibrator.vibrate(500);
                        }
                    } catch (Exception e) {
                        try {
                            Toast.makeText(UnlockService.this, "Error occurred, please make sure the device admin is enabled!", Toast.LENGTH_SHORT).show();
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }
                }
            } else {
                if (Prefs.getBoolean(UnlockService.this, "Unlock", false) && lockSc) {
                    wakeScreenAndVibrate();
                }
            }
        }
    };

    // Reset flip/shake counters after 2 seconds
    private Runnable flipResetRunnable = new Runnable() {
        // Posted 2 s after each confirmed side change and cancelled by the next one. Every flip
        // needed for an action must therefore follow within 2 s, or the count starts over.
        @Override
        public void run() {
            numOfFlip = 0;
        }
    };
    /**
     * The same 2 s window, applied to confirmed shakes.
     */
    private Runnable shakeResetRunnable = new Runnable() {
        @Override
        public void run() {
            numOfShake = 0;
        }
    };

    /**
     * Holds the 2 s delayed proximity registration. Both screen branches cancel it first, so a
     * registration queued for the previous screen state never runs.
     */
    private Handler delayHandler = new Handler();
    private Runnable registerWaveRunnable = new Runnable() {
        @Override
        public void run() {
            registerWaveListener();
        }
    };

    // Screen ON/OFF broadcast receiver
    private BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        // Each screen change first drops the pending proximity registration and both listeners,
        // then registers only what the new state uses. Clearing nearWave and the queued wave
        // action this way keeps anything from the previous state from carrying over.
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (intent.getAction() != null && intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                    lockSc = false;
                    delayHandler.removeCallbacks(registerWaveRunnable);
                    unregisterFlipListener();
                    unregisterWaveListener();
                    // Screen on: registers for lock gestures. The proximity sensor waits 2 s, so a
                    // near reading in that time cannot start a wave lock.
                    if (Prefs.getBoolean(UnlockService.this, "Lock", false)) {
                        if (Prefs.getBoolean(UnlockService.this, "FlipLock", false)
                                || Prefs.getBoolean(UnlockService.this, "ShakeLock", false)) {
                            registerFlipListener();
                        }
                        if (Prefs.getBoolean(UnlockService.this, "WaveLock", false)) {
                            delayHandler.postDelayed(registerWaveRunnable, 2000);
                        }
                    }
                } else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                    lockSc = true;
                    delayHandler.removeCallbacks(registerWaveRunnable);
                    unregisterFlipListener();
                    unregisterWaveListener();
                    if (Prefs.getBoolean(UnlockService.this, "Unlock", false)) {
                        if (Prefs.getBoolean(UnlockService.this, "FlipUnlock", true)
                                || Prefs.getBoolean(UnlockService.this, "ShakeUnlock", false)) {
                            registerFlipListener();
                        }
                        // OptimizeUnlock, which defaults to true, registers the proximity sensor
                        // at once even when WaveUnlock is off, so nearWave can veto flip and shake
                        // unlocks; with WaveUnlock off, a near reading then only sets nearWave.
                        if (Prefs.getBoolean(UnlockService.this, "OptimizeUnlock", true)) {
                            registerWaveListener();
                        } else {
                            if (Prefs.getBoolean(UnlockService.this, "WaveUnlock", false)) {
                                delayHandler.postDelayed(registerWaveRunnable, 2000);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Log.e("UnlockService", "No Sensor");
            }
        }
    };

    // Battery change broadcast receiver - auto-stop service when battery is low
    private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // ACTION_BATTERY_CHANGED is sticky, so registering delivers the current level at once.
            // The level is compared with BatteryStop (default 15): for example, 12 stores Service
            // as false and stops the service, while -1 for a missing extra and 0 never match.
            if (intent.getAction() == null) return;
            if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
                int batteryPct = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                if (batteryPct > 0 && batteryPct < Prefs.getInt(context, "BatteryStop", 15)) {
                    Prefs.putBoolean(context, "Service", false);
                    stopSelf();
                }
            }
        }
    };

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // The service is started only; binding is not supported.
        return null;
    }

    @Override
    public void onCreate() {
        // With the Notification setting on, which is the default, the service posts notification
        // id 1 and runs in the foreground with it; with the setting off, it runs without one.
        super.onCreate();
        // Create persistent notification if enabled
        if (Prefs.getBoolean(UnlockService.this, "Notification", true)) {
            NotificationCompat.Builder notificationCompatBuilder = new NotificationCompat.Builder(this)
                    .setContentTitle(getString(R.string.app_name) + " " + getString(R.string.running))
                    .setContentText(getString(R.string.touch_open));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                notificationCompatBuilder.setSmallIcon(R.drawable.phone_lock);
            } else {
                notificationCompatBuilder.setSmallIcon(R.mipmap.ic_launcher);
            }
            // Tapping the notification opens MainActivity.
            notificationCompatBuilder.setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_UPDATE_CURRENT));
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            Notification notification = notificationCompatBuilder.build();
            if (notificationManager != null) {
                notificationManager.notify(1, notification);
            }
            startForeground(1, notification);
        }
        dPM = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (powerManager != null) {
            wk = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakeLock");
        }
        if (wk != null && !wk.isHeld()) {
            // Acquired with a timeout, so the lock lapses by itself after five minutes even though
            // the service keeps running.
            wk.acquire(5 * 60 * 1000);
        }

        // The same receiver is registered once per action; the single unregisterReceiver call in
        // onDestroy removes both registrations.
        registerReceiver(screenReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
        registerReceiver(screenReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels queued wave actions, counter resets and the delayed proximity registration, so
        // none of them runs after the service is gone.
        handler.removeCallbacksAndMessages(null);
        delayHandler.removeCallbacksAndMessages(null);
        try {
            orientationEventListener.disable();
            isUpsideDown = false;
            isLandscape = false;
            if (wk != null && wk.isHeld()) {
                wk.release();
            }
            unregisterFlipListener();
            unregisterWaveListener();
            unregisterReceiver(screenReceiver);
            // This throws when AutoStop was off at first start and the battery receiver was never
            // registered; because it comes last in the block, that exception skips nothing else.
            unregisterReceiver(batteryReceiver);
        } catch (Exception e) {
            Log.e("UnlockService", "Receiver not register");
        }
    }

    /**
     * Sensor event handler.
     * Routes to the appropriate handler based on sensor type:
     * - TYPE_ACCELEROMETER -> flip/shake detection
     * - TYPE_PROXIMITY -> near/far detection for wave lock
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        try {
            // Preferences are read again on every reading, so changed settings apply without
            // restarting the service.
            switch (event.sensor.getType()) {
                case Sensor.TYPE_ACCELEROMETER:
                    // Flip detection - only when Flip settings are enabled
                    boolean flipLockActive = Prefs.getBoolean(this, "FlipLock", false) && !lockSc;
                    boolean flipUnlockActive = Prefs.getBoolean(this, "FlipUnlock", true) && lockSc;
                    if (flipLockActive || flipUnlockActive) {
                        handleFlip(event);
                    }
                    
                    // Shake detection
                    boolean shakeLockActive = Prefs.getBoolean(this, "ShakeLock", false) && !lockSc;
                    boolean shakeUnlockActive = Prefs.getBoolean(this, "ShakeUnlock", false) && lockSc;
                    if (shakeLockActive || shakeUnlockActive) {
                        handleShake(event);
                    }
                    break;
                    
                case Sensor.TYPE_PROXIMITY:
                    // Near means a distance below the sensor's maximum range. Each near reading
                    // schedules the wave action after NumWaveLock or NumWaveUnlock seconds
                    // (default 1, giving 1000 ms; a setting of 3 gives 3000 ms), and a far reading
                    // cancels it, so the hand must stay near for that long.
                    if (event.values[0] < event.sensor.getMaximumRange()) {
                        nearWave = true;
                        if (Prefs.getBoolean(this, "Lock", false) && !lockSc) {
                            if (Prefs.getBoolean(this, "WaveLock", false)) {
                                handler.postDelayed(waveRunnable, Prefs.getInt(this, "NumWaveLock", 1) * 1000);
                            }
                        } else if (Prefs.getBoolean(this, "Unlock", false) && lockSc) {
                            if (Prefs.getBoolean(this, "WaveUnlock", false)) {
                                handler.postDelayed(waveRunnable, Prefs.getInt(this, "NumWaveUnlock", 1) * 1000);
                            }
                        }
                    } else {
                        nearWave = false;
                        handler.removeCallbacks(waveRunnable);
                    }
                    break;
            }
        } catch (Exception e) {
            Log.e("MotionControlService", "error");
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            PowerManager pM = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (pM != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // On both branches, a device that is not interactive counts as locked.
                    lockSc = !pM.isInteractive();
                } else {
                    lockSc = !pM.isScreenOn();
                }
            }
            if (!orientationInitialized) {
                sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
                if (Prefs.getBoolean(this, "Lock", false)) {
                    if (Prefs.getBoolean(this, "FlipLock", false)
                            || Prefs.getBoolean(this, "ShakeLock", false)) {
                        registerFlipListener();
                    }
                    if (Prefs.getBoolean(this, "WaveLock", false)) {
                        registerWaveListener();
                    }
                }
                if (Prefs.getBoolean(this, "Unlock", false)) {
                    if (Prefs.getBoolean(this, "FlipUnlock", true)
                            || Prefs.getBoolean(this, "ShakeUnlock", false)) {
                        registerFlipListener();
                    }
                    if (Prefs.getBoolean(this, "WaveUnlock", false)) {
                        registerWaveListener();
                    }
                }
                // AutoStop is read only here, so a change to it takes effect only in a new service
                // instance.
                if (Prefs.getBoolean(this, "AutoStop", false)) {
                    registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                }
                orientationEventListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_UI) {
                    @Override
                    public void onOrientationChanged(int rot) {
                        // rot is in degrees from 0 to 359: 320 to 40 is portrait, 230 to 310 and
                        // 50 to 110 are landscape, and 115 to 220 is upside down. Readings in the
                        // gaps between bands, and ORIENTATION_UNKNOWN (-1) when the phone lies
                        // flat, match no band and leave the previous flags unchanged.
                        if (rot >= 320 && rot < 360 || rot >= 0 && rot <= 40) {
                            screenOrientationRot = 0;
                            isUpsideDown = false;
                            isLandscape = false;
                        } else if (rot >= 230 && rot <= 310) {
                            screenOrientationRot = 90;
                            isUpsideDown = false;
                            isLandscape = true;
                        } else if (rot >= 115 && rot <= 220) {
                            screenOrientationRot = 180;
                            isUpsideDown = true;
                            isLandscape = false;
                        } else if (rot >= 50 && rot <= 110) {
                            screenOrientationRot = -90;
                            isUpsideDown = false;
                            isLandscape = true;
                        }
                    }
                };
                orientationEventListener.enable();
                orientationInitialized = true;
            }
            if (intent != null) {
                // A null intent arrives when the system restarts this sticky service, so only
                // non-null intents are handed on.
                StartReceiver.completeWakefulIntent(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // START_STICKY asks the system to recreate the service after it is killed and then call
        // onStartCommand with a null intent.
        return Service.START_STICKY;
    }

    // =========================================================================
    // Flip detection:
    // The Z-axis value changes sign when the phone is turned face-down/up.
    // After 10 consecutive samples on the other side of zero the flip is counted.
    // =========================================================================

    private void handleFlip(SensorEvent event) {
        // Example: lying face up, z is about 9.8 and becomes the baseline. After the phone is
        // turned face down, the tenth sample below zero makes the negative value the new baseline
        // and counts 1. Turning back up, the tenth positive sample counts 2 and checks the
        // threshold, which defaults to 2 * 2 = 4, so two full down-and-up flips act. Only the
        // return to face up can trigger an action.
        float z = event.values[2];

        if (lastFlipZ == 0) {
            // First sensor reading - just store it as baseline
            lastFlipZ = z;
        } else if ((lastFlipZ * z) < 0) {
            // Z crossed zero
            flipZeroCrossings++;  // Count consecutive samples past zero

            // At SENSOR_DELAY_GAME, nominally 20 ms per sample, ten samples take about 200 ms, so
            // brief wobbles around zero are not counted.
            if (flipZeroCrossings == 10) {
                lastFlipZ = z;
                flipZeroCrossings = 0;

                if (z > 0) {
                    numOfFlip += 1;
                    handler.removeCallbacks(flipResetRunnable);
                    handler.postDelayed(flipResetRunnable, 2000);

                    if (Prefs.getBoolean(this, "Lock", false) && !lockSc) {
                        if (numOfFlip >= (Prefs.getInt(this, "NumFlipLock", 2) * 2)) {
                            // When OptimizeLock blocks a landscape lock, the count is kept until
                            // the 2 s reset clears it.
                            if (!Prefs.getBoolean(this, "OptimizeLock", false) || !isLandscape) {
                                try {
                                    dPM.lockNow();
                                    if (Prefs.getBoolean(this, "LockVibrate", false)) {
                                        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                                        if (vibrator != null) vibrator.vibrate(500);
                                    }
                                } catch (Exception e) {
                                    try {
                                        Toast.makeText(this, "Error occurred, please make sure the device admin is enabled!", Toast.LENGTH_SHORT).show();
                                    } catch (Exception e1) {
                                        e1.printStackTrace();
                                    }
                                }
                                numOfFlip = 0;
                                handler.removeCallbacks(flipResetRunnable);
                            }
                        }
                    } else if (Prefs.getBoolean(this, "Unlock", false) && lockSc) {
                        if (numOfFlip >= (Prefs.getInt(this, "NumFlipUnlock", 2) * 2)) {
                            // With OptimizeUnlock on, reaching the threshold while the proximity
                            // sensor reads near or the phone is upside down clears the count
                            // without waking the screen; otherwise the screen is woken.
                            if (nearWave || isUpsideDown) {
                                if (Prefs.getBoolean(this, "OptimizeUnlock", true)) {
                                    numOfFlip = 0;
                                    handler.removeCallbacks(flipResetRunnable);
                                } else {
                                    wakeScreenAndVibrate();
                                    numOfFlip = 0;
                                    handler.removeCallbacks(flipResetRunnable);
                                }
                            } else {
                                wakeScreenAndVibrate();
                                numOfFlip = 0;
                                handler.removeCallbacks(flipResetRunnable);
                            }
                        }
                    }
                } else if (z < 0) {
                    numOfFlip += 1;
                    handler.removeCallbacks(flipResetRunnable);
                    handler.postDelayed(flipResetRunnable, 2000);
                }
            }
        } else if (flipZeroCrossings > 0) {
            // Z went back before the crossing completed - reset baseline
            lastFlipZ = z;
            // A sample back on the baseline side, or exactly zero, before the tenth crossing
            // discards the partial crossing. An exact zero also becomes the baseline, so the next
            // reading replaces it.
            flipZeroCrossings = 0;
        }
    }

    /**
     * Flip and shake share this one accelerometer registration. flipReg keeps it from being
     * registered twice and stays false if registration fails, so a later call tries again.
     */
    private void registerFlipListener() {
        if (sensorManager != null && !flipReg) {
            flipReg = sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
        }
    }

    /**
     * Clears flipReg whatever the unregister call did, so the next registerFlipListener call
     * registers afresh.
     */
    private void unregisterFlipListener() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
            flipReg = false;
        }
    }

    // =========================================================================
    // Shake detection (uses same Accelerometer but different detection math)
    // - Requires delta from previous sample > 10 m/s^2 (sudden change, shake motion)
    // - Requires 3+ rapid consecutive samples within 400ms (not normal movement)
    // - Counted shakes are reset after 2 seconds without a new shake
    // =========================================================================

    private void handleShake(SensorEvent event) {
        // The change is measured on the sum of the three axes against the last accepted sample,
        // which is zero after a reset. Lying flat face up, the sum is near 9.8, so the first delta
        // stays at or below 10 and no sequence starts.
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];

        float delta = Math.abs((x + y + z) - (lastShakeX + lastShakeY + lastShakeZ));
        if (delta > 10) {
            long now = System.currentTimeMillis();

            // Start a new shake sequence or continue current one
            if (shakeStartTime == 0) {
                // The first qualifying sample opens a sequence with both times set to now, so it
                // passes the 200 ms test below and counts as sample 1.
                shakeStartTime = now;
                lastShakeTime = now;
            }

            // Check for rapid consecutive shake (within 200ms of each other)
            if (now - lastShakeTime < 200) {
                // Example: samples accepted at 0, 100 and 180 ms reach a count of 3 within 400 ms
                // and give one shake. A qualifying sample 200 ms or more after the last accepted
                // one resets everything and is itself dropped, while samples with a change of 10
                // or less are ignored without a reset.
                lastShakeTime = now;
                // If three samples arrive but take 400 ms or more, the elapsed time only grows, so
                // no shake is confirmed until a gap of 200 ms or more resets the sequence.
                shakeSampleCount++;
                lastShakeX = x;
                lastShakeY = y;
                lastShakeZ = z;

                // Shake confirmed after 3+ rapid samples within 400ms
                if (shakeSampleCount >= 3 && (now - shakeStartTime) < 400) {
                    // Shake detected! Increment count and start full 2s reset window
                    numOfShake += 1;
                    handler.removeCallbacks(shakeResetRunnable);
                    handler.postDelayed(shakeResetRunnable, 2000);

                    // Check if user shook enough times to lock or unlock
                    if (Prefs.getBoolean(this, "Lock", false) && !lockSc) {
                        // Defaults to 4 shakes, each confirmed within 2 s of the previous one.
                        if (numOfShake >= Prefs.getInt(this, "NumShakeLock", 4)) {
                            if (!Prefs.getBoolean(this, "OptimizeLock", false) || !isLandscape) {
                                try {
                                    dPM.lockNow();
                                    if (Prefs.getBoolean(this, "LockVibrate", false)) {
                                        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                                        if (vibrator != null) vibrator.vibrate(500);
                                    }
                                } catch (Exception e) {
                                    try {
                                        Toast.makeText(this, "Error occurred, please make sure the device admin is enabled!", Toast.LENGTH_SHORT).show();
                                    } catch (Exception e1) {
                                        e1.printStackTrace();
                                    }
                                }
                                numOfShake = 0;
                                handler.removeCallbacks(shakeResetRunnable);
                            }
                        }
                    } else if (Prefs.getBoolean(this, "Unlock", false) && lockSc) {
                        if (numOfShake >= Prefs.getInt(this, "NumShakeUnlock", 4)) {
                            // Same OptimizeUnlock veto as for flips: near or upside down clears
                            // the count without waking the screen.
                            if (nearWave || isUpsideDown) {
                                if (Prefs.getBoolean(this, "OptimizeUnlock", true)) {
                                    numOfShake = 0;
                                    handler.removeCallbacks(shakeResetRunnable);
                                } else {
                                    wakeScreenAndVibrate();
                                    numOfShake = 0;
                                    handler.removeCallbacks(shakeResetRunnable);
                                }
                            } else {
                                wakeScreenAndVibrate();
                                numOfShake = 0;
                                handler.removeCallbacks(shakeResetRunnable);
                            }
                        }
                    }

                    // Reset for next shake detection
                    resetShakeState();
                }
            } else {
                resetShakeState();
            }
        }
    }

    /**
     * Zeroing shakeStartTime marks that no sequence is open, and zeroing the stored axes makes the
     * next change relative to zero. It is called after every confirmed shake, whether or not that
     * shake locked or woke the screen, and on every late sample.
     */
    private void resetShakeState() {
        shakeStartTime = 0;
        shakeSampleCount = 0;
        lastShakeTime = 0;
        lastShakeX = 0;
        lastShakeY = 0;
        lastShakeZ = 0;
    }

    /**
     * Same registration guard as registerFlipListener, applied to the proximity sensor.
     */
    @SuppressWarnings("deprecation")
    private void registerWaveListener() {
        if (sensorManager != null && !waveReg) {
            waveReg = sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY), SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    private void unregisterWaveListener() {
        // Cleared so a stale "near" cannot suppress a flip or shake unlock after the proximity
        // sensor stops reporting, and the pending wave action is cancelled as a "far" reading
        // would, so it cannot run in the next screen state.
        nearWave = false;
        handler.removeCallbacks(waveRunnable);
        if (sensorManager != null) {
            sensorManager.unregisterListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY));
            waveReg = false;
        }
    }

    /**
     * Accuracy changes do not affect detection; the method exists only to satisfy
     * SensorEventListener.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Acquiring a full wake lock with ACQUIRE_CAUSES_WAKEUP turns the screen on as it is acquired,
     * and the lock is released straight away, so the timeout passed to acquire has no effect. If
     * any step throws, TransActivity is started with fromService set instead; it needs
     * FLAG_ACTIVITY_NEW_TASK because it is launched from a service.
     */
    private void wakeScreenAndVibrate() {
        try {
            PowerManager powerManager = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
            if (powerManager != null) {
                PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK |
                        PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG");
                wakeLock.acquire(5 * 60 * 1000);
                wakeLock.release();
            }
            // Uses the Vibrate setting, which is separate from the LockVibrate setting used on the
            // lock paths.
            if (Prefs.getBoolean(this, "Vibrate", false)) {
                Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                if (vibrator != null) vibrator.vibrate(500);
            }
        } catch (Exception e) {
            Intent intent = new Intent(this, TransActivity.class);
            intent.putExtra("fromService", true);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }
}
