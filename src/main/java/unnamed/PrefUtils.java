/*
 * Reads and writes boolean flags in the app's default shared preferences, which are fetched again
 * on each call.
 */
package unnamed;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.rendalor.sweetcamera.application.InstaCameraApplication;

/**
 * Reads and writes flags in the app's default shared preferences.
 */
public class PrefUtils {

    private static SharedPreferences prefs() {
        // Uses the context set in the application's onCreate, so it works only after that has run.
        return PreferenceManager.getDefaultSharedPreferences(InstaCameraApplication.appContext);
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return prefs().getBoolean(key, defValue);
    }

    public static void putBoolean(String key, boolean value) {
        // apply updates memory at once and writes to disk later, so an immediate read already sees
        // the value.
        prefs().edit().putBoolean(key, value).apply();
    }
}
