/*
 * Reads and writes a few integer settings in the app's default SharedPreferences and caches each
 * one in a static field, where 0 means not loaded yet. Getters read the preference on first use
 * and return the cache after that, while setters write the preference and the cache together.
 */
package com.gardatro.phonedisk;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PdSettings {


    private static final String TAG = PdSettings.class.getSimpleName();

    /**
     * StayAwake is 1 for true and 2 for false, and an unset http_stay_awake defaults to 2, so it
     * reads as false.
     */
    static public boolean shouldTakeFullWakeLock() {
        if (StayAwake != 0)
            return StayAwake == 1;
        StayAwake = getSharedPreferences().getInt("http_stay_awake", 2);
        return StayAwake == 1;
    }

    public static void setTakeFullWakeLock(boolean value) {
        final SharedPreferences.Editor preferences = getSharedPreferences().edit();
        // The remove is applied as its own change before the put, so the key ends up holding only
        // the new value.
        preferences.remove("http_stay_awake").apply();
        StayAwake = value ? 1 : 2;
        preferences.putInt("http_stay_awake", StayAwake).apply();
    }

    public static int getMode() {
        // Mode defaults to 1; after setMode(0) the cache is back at the 0 marker, so each call
        // reads the stored 0 again.
        if (Mode != 0) return Mode;
        Mode = getSharedPreferences().getInt("Mode", 1);
        return Mode;
    }

    public static void setPermission(int permission) {
        final SharedPreferences.Editor preferences = getSharedPreferences().edit();
        preferences.remove("Permission").apply();
        preferences.putInt("Permission", permission).apply();
        Permission = permission;
    }

    public static int getPermission() {
        // Since 0 is both the default and the not-loaded marker, a stored Permission of 0 is never
        // cached, and every call reads the preferences again and returns 0.
        if (Permission != 0) return Permission;
        Permission = getSharedPreferences().getInt("Permission", 0);
        return Permission;
    }

    public static void setMode(int mode) {
        final SharedPreferences.Editor preferences = getSharedPreferences().edit();
        preferences.remove("Mode").apply();
        preferences.putInt("Mode", mode).apply();
        Mode = mode;
    }

    private static int HttpPort = 0;
    private static int StayAwake = 0;
    private static int Mode = 0;
    private static int Permission = 0;

    private static SharedPreferences getSharedPreferences() {
        Context context = App.getAppContext();
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

}
