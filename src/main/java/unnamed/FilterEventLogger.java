package unnamed;

import com.flurry.android.FlurryAgent;

import java.util.Map;

/**
 * Logs the filter used when a photo is saved.
 */
public class FilterEventLogger {

    public static void logEvent(Map<String, String> params) {
        FlurryAgent.logEvent("Filter_FilterSaved", params);
    }
}
