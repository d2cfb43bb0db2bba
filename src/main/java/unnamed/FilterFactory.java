/*
 * Wraps a filter info's colour matrix in an ImageFilter, and marks the filter as the Original when
 * the info has no matrix.
 */
package unnamed;

import android.content.Context;

import com.rendalor.effect.model.FilterInfo;

/**
 * Turns filter infos into filters the renderer can apply.
 */
public class FilterFactory {

    private static FilterFactory instance = new FilterFactory();

    public static FilterFactory getInstance(Context context) {
        return instance;
    }

    public ImageFilter createFilter(FilterInfo info) {
        ImageFilter filter = new ImageFilter();
        // The array is shared with the info, not copied, so a change to one shows in the other.
        filter.matrix = info.matrix;
        filter.isOriginal = info.matrix == null;
        return filter;
    }
}
