package com.welvelia.easyunlock;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import java.util.Locale;

/**
 * Wraps a Context to apply a specific locale for language switching.
 */
public class LocaleContextWrapper extends ContextWrapper {

    public LocaleContextWrapper(Context base) {
        super(base);

    }

    /*
     * Wrap a Context to apply the given locale
     * @param context The context to apply the locale to
     * @param language The language to apply; an empty string leaves the context unchanged
     * @return a new context which wraps context and has the given locale
     */
    public static

    ContextWrapper wrap(Context context, String language) {

        Resources res = context.getResources();
        Configuration configuration = res.getConfiguration();


        if (!language.equals("")) {

            Locale locale = new Locale(language);
            // Also changes the process-wide default Locale, not only this context.
            Locale.setDefault(locale);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                setLocaleApi24(configuration, locale);
            } else {
                setLocaleLegacy(configuration, locale);
            }


            // From API 17 a new configuration context is created; below that, the existing
            // Resources are updated in place.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                context = context.createConfigurationContext(configuration);
            } else {
                //noinspection deprecation
                res.updateConfiguration(configuration, context.getResources().getDisplayMetrics());
            }

        }

        // Always returns a wrapper, even when the language is empty and the context is unchanged.
        return new LocaleContextWrapper(context);

    }

    @SuppressWarnings("deprecation")
    public static void setLocaleLegacy(Configuration configuration, Locale locale) {
        configuration.locale = locale;
    }

    @TargetApi(Build.VERSION_CODES.N)
    public static void setLocaleApi24(Configuration configuration, Locale locale) {
        configuration.setLocale(locale);
    }

}
