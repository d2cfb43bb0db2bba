/*
 * Decodes image URIs as an AsyncTask. onPreExecute reports how many URIs there are, doInBackground
 * decodes each one in order, and onPostExecute hands the list and the extra degree to the listener
 * on the main thread. Each decode opens the URI three times, once each for bounds, downsampled
 * pixels and EXIF orientation, then rotates by the EXIF angle plus the extra degree. The listener
 * and URIs must be set before execute, because the URIs come from setUris and not from the execute
 * arguments.
 */
package unnamed;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;

import com.rendalor.sweetcamera.application.InstaCameraApplication;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Decodes image URIs off the main thread, scaled down and turned upright. An image that cannot be
 * read is null in the result.
 */
public class UriImageProcessor extends AsyncTask<ArrayList<Uri>, Void, ArrayList<Bitmap>> {

    /**
     * The decoded longer side is at most this many pixels; power-of-two sampling can land well
     * below it.
     */
    private static final int MAX_SIZE = 1600;

    public interface ProcessListener {
        void onTotalCount(int totalNum);

        void onProcessed(ArrayList<Bitmap> bitmaps, int imageRotation);
    }

    private ProcessListener listener;
    private ArrayList<Uri> uris;
    /**
     * Stays 0 unless setDegree is called.
     */
    private int degree;

    public void setListener(ProcessListener listener) {
        this.listener = listener;
    }

    public void setUris(ArrayList<Uri> uris) {
        this.uris = uris;
    }

    /**
     * Extra rotation applied to every image after its EXIF orientation.
     */
    public void setDegree(int degree) {
        this.degree = degree;
    }

    @Override
    protected void onPreExecute() {
        // Runs on the main thread before any decoding, so the listener learns the total first.
        listener.onTotalCount(uris.size());
    }

    @Override
    protected ArrayList<Bitmap> doInBackground(ArrayList<Uri>... params) {
        ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();
        for (Uri uri : uris) {
            try {
                // A failed URI leaves null in its place, so result indices keep matching the URI
                // list.
                bitmaps.add(decode(uri));
            } catch (Exception e) {
                e.printStackTrace();
                bitmaps.add(null);
            }
        }
        return bitmaps;
    }

    @Override
    protected void onPostExecute(ArrayList<Bitmap> bitmaps) {
        // Passes the degree as given; it has already been applied to the bitmaps.
        listener.onProcessed(bitmaps, degree);
    }

    private Bitmap decode(Uri uri) throws IOException {
        ContentResolver resolver = InstaCameraApplication.appContext.getContentResolver();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (InputStream in = resolver.openInputStream(uri)) {
            // With inJustDecodeBounds set only outWidth and outHeight are filled, and no pixels
            // are allocated.
            BitmapFactory.decodeStream(in, null, options);
        }
        // Halve until the longer side fits, e.g. 4000x3000 is read at 1000x750.
        int longer = Math.max(options.outWidth, options.outHeight);
        options.inSampleSize = 1;
        // Integer division: a 3200 px side stops at sample 2, since 1600 is not over the limit.
        while (longer / options.inSampleSize > MAX_SIZE) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap bitmap;
        try (InputStream in = resolver.openInputStream(uri)) {
            bitmap = BitmapFactory.decodeStream(in, null, options);
        }
        int orientation;
        // A new stream is opened because the earlier ones were read and closed.
        try (InputStream in = resolver.openInputStream(uri)) {
            orientation = new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        }
        // EXIF 90 plus an extra 270 gives 360, which the modulo check treats as no turn.
        int rotation = DegreeUtils.getDegree(orientation) + degree;
        if (bitmap != null && rotation % 360 != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);
            Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            // createBitmap can return the same object when nothing changes, and recycling it would
            // destroy the result.
            if (rotated != bitmap) {
                bitmap.recycle();
            }
            bitmap = rotated;
        }
        return bitmap;
    }
}
