package com.welvelia.easyunlock;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;

import java.util.Locale;

/**
 * LocaleActivity - Base activity that wraps the context with the user's
 * preferred locale.
 */
public class LocaleActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        // Read user's preferred language from SharedPreferences and wrap context
        try {
            // On first launch the language is stored as "vi" if the device language is Vietnamese,
            // otherwise "en". Any failure falls back to English without storing anything.
            if (!Prefs.contains(newBase, "Language")) {
                if ("vi".equals(Locale.getDefault().getLanguage())) {
                    // Current device language is Vietnamese
                    Prefs.putString(newBase, "Language", "vi");
                } else {
                    // Default to English
                    Prefs.putString(newBase, "Language", "en");
                }
            }
            super.attachBaseContext(LocaleContextWrapper.wrap(newBase, Prefs.getString(newBase, "Language", "en")));

        } catch (Exception e) {
            super.attachBaseContext(LocaleContextWrapper.wrap(newBase, "en"));
        }


    }
}
