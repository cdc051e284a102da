// Stand-in for the preferences library: one SharedPreferences file.
package data.prefs.core.shared;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stores all values in one private SharedPreferences file; writes use apply, so they save
 * asynchronously.
 */
public class PrefsHelper {
    private static final String FILE = "plugin_prefs";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    public static int getInt(Context context, String key, int defaultValue) {
        return prefs(context).getInt(key, defaultValue);
    }

    public static void putInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    /** False when the key was never set. */
    public static boolean getBoolean(Context context, String key) {
        return prefs(context).getBoolean(key, false);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }
}
