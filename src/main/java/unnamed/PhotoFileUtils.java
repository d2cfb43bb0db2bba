package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Saves photos to the public pictures folder and announces them to the media scanner.
 */
public class PhotoFileUtils {

    private static long lastStamp;

    /**
     * Writes the bitmap as a JPEG named by time, e.g. IMG_1700000000000.jpg. Returns null when
     * there is no bitmap or the write fails.
     */
    public static synchronized File saveBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        // Two saves in the same millisecond still get different names.
        lastStamp = Math.max(lastStamp + 1, System.currentTimeMillis());
        File file = new File(dir, "IMG_" + lastStamp + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            if (bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out)) {
                return file;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        file.delete();
        return null;
    }

    public static void scanFile(String path, Context context) {
        MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
    }
}
