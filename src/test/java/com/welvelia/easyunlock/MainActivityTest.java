/*
 * Robolectric tests of MainActivity that open the screen through open() and check what it writes
 * to Prefs and which services and activities it starts. They cover the language shown and stored,
 * the Service switch starting and stopping UnlockService, the Service switch being refreshed on
 * resume, number fields storing valid input only, and the Lock switch asking for the device admin.
 */
package com.welvelia.easyunlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * setup() runs create, start and resume, so the listeners are attached and onResume has run
     * before a test touches the views.
     */
    private ActivityController<MainActivity> open() {
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /**
     * The Service switch's label shows which language's strings the screen was built with.
     */
    private String label(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.service)).getText().toString();
    }

    @Test
    public void opensInTheStoredOrDeviceLanguage() {
        // With nothing stored and an English default locale, the test expects the English label
        // and expects "en" to have been stored by opening the screen.
        assertEquals("Service", label(open().get()));
        assertEquals("en", Prefs.getString(app, "Language", null));

        Prefs.putString(app, "Language", "vi");
        assertEquals("Dịch vụ", label(open().get()));

        // commit() clears the store synchronously, so the next open finds no Language value and
        // has to fall back to the default locale, set here to Vietnamese.
        Prefs.getEditor(app).clear().commit();
        Locale.setDefault(new Locale("vi"));
        assertEquals("Dịch vụ", label(open().get()));
        assertEquals("vi", Prefs.getString(app, "Language", null));
    }

    @Test
    public void choosingALanguageStoresItAndShowsTheScreenInIt() {
        ActivityController<MainActivity> controller = open();
        // The click fires the radio group listener, which stores "vi" and calls recreate(); idling
        // the main looper lets the recreation run before the checks.
        controller.get().findViewById(R.id.vietnamese).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("vi", Prefs.getString(app, "Language", null));
        assertEquals("Dịch vụ", label(controller.get()));
    }

    @Test
    public void serviceSwitchStartsAndStopsTheServiceAndShowsTheStoredState() {
        ActivityController<MainActivity> controller = open();
        CompoundButton service = controller.get().findViewById(R.id.service);
        // Each click toggles the switch: the first turns it on and should start UnlockService, and
        // the second turns it off and should stop it.
        service.performClick();
        assertTrue(Prefs.getBoolean(app, "Service", false));
        assertEquals(UnlockService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        service.performClick();
        assertFalse(Prefs.getBoolean(app, "Service", true));
        assertEquals(UnlockService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // The third click turns the switch on again, and the stored value is then cleared while
        // paused; resume must show it off, which only onResume's re-read provides.
        service.performClick();
        controller.pause();
        Prefs.putBoolean(app, "Service", false); // the battery receiver stopped the service
        controller.resume();
        assertFalse(service.isChecked());
    }

    @Test
    public void numberFieldStoresItsValueAndAnEmptyOneNothing() {
        EditText flips = open().get().findViewById(R.id.num_flip_lock);
        assertEquals("2", flips.getText().toString());
        // setText fires afterTextChanged, storing 3; the empty text then fails to parse, so 3
        // remains instead of the default 2 that getInt would return for a missing key.
        flips.setText("3");
        assertEquals(3, Prefs.getInt(app, "NumFlipLock", 2));
        flips.setText("");
        assertEquals(3, Prefs.getInt(app, "NumFlipLock", 2));
    }

    @Test
    public void lockSwitchAsksForTheDeviceAdmin() {
        // The test relies on the admin being inactive at start, so turning Lock on both stores
        // true and opens the add-admin request naming AdminReceiver.
        open().get().findViewById(R.id.lock).performClick();
        assertTrue(Prefs.getBoolean(app, "Lock", false));
        Intent asked = shadowOf(app).getNextStartedActivity();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, asked.getAction());
        assertEquals(new ComponentName(app, AdminReceiver.class),
                asked.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
    }
}
