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
        return isChinese("Hans", "CN SG");
    }

    /**
     * True for Chinese in Taiwan, Hong Kong and Macau, or in the traditional script.
     */
    public static boolean isTraditionalChinese() {
        return isChinese("Hant", "TW HK MO");
    }

    // Chinese in the given script, or with no script in one of the given countries
    private static boolean isChinese(String script, String countries) {
        Locale locale = Locale.getDefault();
        return "zh".equals(locale.getLanguage()) && (script.equals(locale.getScript())
                || locale.getScript().length() == 0 && locale.getCountry().length() == 2 && countries.contains(locale.getCountry()));
    }
}
