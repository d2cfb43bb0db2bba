package unnamed;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Reads the user's settings from the default shared preferences.
 */
public class SettingsStore {

    public static final String KEY_AUTO_SAVE = "auto_save";

    public static boolean getBoolean(String key, Context context, boolean defValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defValue);
    }
}
