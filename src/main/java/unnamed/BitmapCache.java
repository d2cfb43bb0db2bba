package unnamed;

import android.graphics.Bitmap;

import java.util.ArrayList;

/**
 * Holds the photos the camera took until the filter screen shows them.
 */
public class BitmapCache {

    private static final BitmapCache instance = new BitmapCache();

    private final ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();

    public static BitmapCache getInstance() {
        return instance;
    }

    public ArrayList<Bitmap> getBitmaps() {
        return bitmaps;
    }
}
