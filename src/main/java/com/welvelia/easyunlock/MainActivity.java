/*
 * Builds the settings screen from parallel arrays of preference keys, defaults and view ids,
 * showing each stored value and writing every change back through Prefs at once. Switch changes go
 * through onSwitchChanged, which for the Service switch also starts or stops UnlockService and for
 * the Lock switch, when turned on, asks for the device admin. Number fields store each edit that
 * parses as an int. The language radio group stores "vi" or "en" and recreates the activity, and
 * onResume re-reads the Service setting in case it changed while the screen was hidden.
 */
package com.welvelia.easyunlock;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;

/**
 * MainActivity - The settings screen: one control per setting that UnlockService reads, each
 * showing the stored value (or the service's default) and storing a change at once.
 */
public class MainActivity extends LocaleActivity {

    /**
     * SWITCH_KEYS, SWITCH_DEFAULTS and SWITCH_IDS are read by the same index, so all three must
     * keep the same length and order; for example, index 4 is FlipUnlock with default true shown
     * in R.id.flip_unlock, and adding a switch means adding to all three arrays.
     */
    private static final String[] SWITCH_KEYS = {"Service", "Lock", "Unlock", "FlipLock", "FlipUnlock",
            "ShakeLock", "ShakeUnlock", "WaveLock", "WaveUnlock", "OptimizeLock", "OptimizeUnlock",
            "LockVibrate", "Vibrate", "Notification", "AutoStop"};
    private static final boolean[] SWITCH_DEFAULTS = {false, false, false, false, true,
            false, false, false, false, false, true,
            false, false, true, false};
    private static final int[] SWITCH_IDS = {R.id.service, R.id.lock, R.id.unlock, R.id.flip_lock, R.id.flip_unlock,
            R.id.shake_lock, R.id.shake_unlock, R.id.wave_lock, R.id.wave_unlock, R.id.optimize_lock, R.id.optimize_unlock,
            R.id.lock_vibrate, R.id.vibrate, R.id.notification, R.id.auto_stop};

    /**
     * Same parallel-array rule as the switches: index 6 is BatteryStop, default 15, shown in
     * R.id.battery_stop.
     */
    private static final String[] NUMBER_KEYS = {"NumFlipLock", "NumFlipUnlock", "NumShakeLock", "NumShakeUnlock",
            "NumWaveLock", "NumWaveUnlock", "BatteryStop"};
    private static final int[] NUMBER_DEFAULTS = {2, 2, 4, 4, 1, 1, 15};
    private static final int[] NUMBER_IDS = {R.id.num_flip_lock, R.id.num_flip_unlock, R.id.num_shake_lock, R.id.num_shake_unlock,
            R.id.num_wave_lock, R.id.num_wave_unlock, R.id.battery_stop};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        for (int i = 0; i < SWITCH_KEYS.length; i++) {
            final String key = SWITCH_KEYS[i];
            CompoundButton button = findViewById(SWITCH_IDS[i]);
            // The stored state is set before the listener is attached, so filling the screen does
            // not call onSwitchChanged, which would otherwise start the service or open the admin
            // prompt on every launch.
            button.setChecked(Prefs.getBoolean(this, key, SWITCH_DEFAULTS[i]));
            button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    onSwitchChanged(key, isChecked);
                }
            });
        }

        for (int i = 0; i < NUMBER_KEYS.length; i++) {
            final String key = NUMBER_KEYS[i];
            EditText field = findViewById(NUMBER_IDS[i]);
            // The text is set before the watcher is added, so showing the stored number does not
            // write it back.
            field.setText(String.valueOf(Prefs.getInt(this, key, NUMBER_DEFAULTS[i])));
            field.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    try {
                        // Runs on every keystroke, so typing "15" stores 1 and then 15; a lone "-"
                        // fails to parse as well, and the previously stored value stays.
                        Prefs.putInt(MainActivity.this, key, Integer.parseInt(s.toString()));
                    } catch (NumberFormatException e) {
                        // An empty (or too long) field stores nothing.
                    }
                }
            });
        }

        RadioGroup language = findViewById(R.id.language);
        // Any stored value other than "vi" checks English.
        language.check("vi".equals(Prefs.getString(this, "Language", "en")) ? R.id.vietnamese : R.id.english);
        language.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The choice is stored before recreate() so that the new instance reads it while
                // being created.
                Prefs.putString(MainActivity.this, "Language", checkedId == R.id.vietnamese ? "vi" : "en");
                // Created again, LocaleActivity applies the new language.
                recreate();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The service's battery receiver may have set Service to false while this screen was away.
        CompoundButton service = findViewById(R.id.service);
        // If the stored value differs from the switch, setChecked fires the listener, so
        // onSwitchChanged stores false again and calls stopService.
        service.setChecked(Prefs.getBoolean(this, "Service", false));
    }

    /**
     * The value is always stored first; only Service and Lock have further effects, and Lock only
     * when turned on, so turning it off leaves an already active admin in place.
     */
    private void onSwitchChanged(String key, boolean isChecked) {
        Prefs.putBoolean(this, key, isChecked);
        if ("Service".equals(key)) {
            Intent intent = new Intent(this, UnlockService.class);
            if (isChecked) {
                startService(intent);
            } else {
                stopService(intent);
            }
        } else if ("Lock".equals(key) && isChecked) {
            // lockNow() is allowed only to an active device admin.
            ComponentName admin = new ComponentName(this, AdminReceiver.class);
            DevicePolicyManager dPM = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
            // The prompt appears only while the admin is inactive; once granted, turning Lock on
            // again opens nothing.
            if (dPM != null && !dPM.isAdminActive(admin)) {
                // The result of the prompt is not awaited, so Lock stays stored as true even if
                // the user declines.
                startActivity(new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
                        .putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, admin));
            }
        }
    }
}
