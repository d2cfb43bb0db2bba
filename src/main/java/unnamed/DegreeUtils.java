package unnamed;

import android.media.ExifInterface;

/**
 * Maps EXIF orientation values to rotation degrees.
 */
public class DegreeUtils {

    /**
     * The clockwise rotation that makes an image with this orientation upright; 0 for normal,
     * unknown or mirrored values.
     */
    public static int getDegree(int orientation) {
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            default:
                return 0;
        }
    }
}
