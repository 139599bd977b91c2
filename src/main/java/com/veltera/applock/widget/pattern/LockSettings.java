/*
 * Keeps the lock's PIN and pattern as strings in one private SharedPreferences file, and a pattern
 * round-trips through the string form of its char array.
 */
package com.veltera.applock.widget.pattern;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stored lock settings.
 */
public class LockSettings {

    private static final String PREF_NAME = "lock_settings";

    private LockSettings() {
    }

    /**
     * The stored PIN and pattern (the pattern as its encrypter made it). Each is null until set.
     */
    public static class LockSecurity {
        private static final String PREF_PIN = "pin";
        private static final String PREF_PATTERN = "pattern";

        private LockSecurity() {
        }

        public static String getPin(Context context) {
            return prefs(context).getString(PREF_PIN, null);
        }

        public static void setPin(Context context, String pin) {
            // commit() writes synchronously, so the PIN is stored before this returns.
            prefs(context).edit().putString(PREF_PIN, pin).commit();
        }

        public static char[] getPattern(Context context) {
            String pattern = prefs(context).getString(PREF_PATTERN, null);
            // An unset pattern comes back as null, not an empty array, so callers can tell "never
            // set" apart.
            return pattern != null ? pattern.toCharArray() : null;
        }

        public static void setPattern(Context context, char[] pattern) {
            prefs(context).edit().putString(PREF_PATTERN, new String(pattern)).commit();
        }

        private static SharedPreferences prefs(Context context) {
            // Every accessor goes through this, so PIN and pattern share the single
            // "lock_settings" file.
            return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        }
    }
}
