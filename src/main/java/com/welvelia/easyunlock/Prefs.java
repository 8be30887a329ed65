/*
 * Reads and writes app settings as key-value pairs in one private SharedPreferences file,
 * "EasyUnlock", which is opened from the given Context on every call. Each put goes through its
 * own editor and commits before returning.
 */
package com.welvelia.easyunlock;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * All settings live in the single private SharedPreferences file "EasyUnlock"; every key used
 * by the service and activities is read and written through these helpers.
 */
public class Prefs {
    // App has ONE SharedPreferences file "EasyUnlock".

    public static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("EasyUnlock", Context.MODE_PRIVATE);
    }
  

    /**
     * commit writes synchronously and returns only once the value is stored, so a get straight
     * afterwards sees it; its success flag is ignored.
     */
    public static void putInt(Context context, String key, int value) {
        getEditor(context).putInt(key, value).commit();
    }

    public static void putString(Context context, String key, String value) {
        getEditor(context).putString(key, value).commit();
    }

    public static void putBoolean(Context context, String key, boolean value) {
        getEditor(context).putBoolean(key, value).commit();
    }


    public static boolean contains(Context context, String key) {
        return getPrefs(context).contains(key);
    }
  
    /**
     * The default is returned when the key is absent; a key stored with another type makes the
     * SharedPreferences getter throw ClassCastException.
     */
    public static int getInt(Context context, String key, int defValue) {
        return getPrefs(context).getInt(key, defValue);
    }



    /**
     * Each call returns a new editor, so separate puts are committed as separate writes.
     */
    public static SharedPreferences.Editor getEditor(Context context) {
        return getPrefs(context).edit();
    }


    public static String getString(Context context, String key, String defValue) {
        return getPrefs(context).getString(key, defValue);
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        if ("NeedUpdate" == key) {
            return false;
        } else {
            return getPrefs(context).getBoolean(key, defValue);
        }

    }


}
