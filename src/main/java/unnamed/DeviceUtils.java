package unnamed;

import android.content.Context;

import java.util.Locale;

/**
 * Screen and locale helpers.
 */
public class DeviceUtils {

    /**
     * Converts density-independent pixels to pixels, rounded.
     */
    public static int dip2px(Context context, float dip) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dip * density + 0.5f);
    }

    /**
     * True for Chinese in mainland China and Singapore, or in the simplified script.
     */
    public static boolean isSimplifiedChinese() {
        Locale locale = Locale.getDefault();
        if (!"zh".equals(locale.getLanguage())) {
            return false;
        }
        if ("Hans".equals(locale.getScript())) {
            return true;
        }
        return locale.getScript().length() == 0 && ("CN".equals(locale.getCountry()) || "SG".equals(locale.getCountry()));
    }

    /**
     * True for Chinese in Taiwan, Hong Kong and Macau, or in the traditional script.
     */
    public static boolean isTraditionalChinese() {
        Locale locale = Locale.getDefault();
        if (!"zh".equals(locale.getLanguage())) {
            return false;
        }
        if ("Hant".equals(locale.getScript())) {
            return true;
        }
        return locale.getScript().length() == 0 && "TW HK MO".contains(locale.getCountry()) && locale.getCountry().length() == 2;
    }
}
