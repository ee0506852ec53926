/*
 * Thin wrappers over the default SharedPreferences for string and int values; each call looks the
 * preferences up again, so a value saved through one wrapper is what the next read returns.
 */
package csv.file.converter.utility;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Reads and writes single values in the app's default shared preferences.
 */
public class PreferenceUtility {

    public static String getStringPrefrence(Context context, String key, String default_value) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, default_value);
    }

    public static int getIntegerPrefrence(Context context, String key, int default_value) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(key, default_value);
    }

    public static void saveStringPrefrence(Context context, String key, String value) {
        // apply changes the in-memory preferences at once and writes to disk in the background, so
        // no result or error comes back.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).apply();
    }

    public static void saveIntegerPrefrence(Context context, String key, int value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(key, value).apply();
    }
}
