package unnamed;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Applies a filter's colour matrix to every pixel of a mutable bitmap, in place.
 */
public class FilterRenderer {

    /**
     * The matrix is blended with identity by strength, so 0 keeps the pixels and 1 is the full
     * filter. Each channel is the row's weighted sum of R, G, B, A plus its offset, clamped to
     * 0..255.
     */
    public static Bitmap render(Context context, Bitmap bitmap, ImageFilter filter, float strength) {
        if (filter.isOriginal || strength == 0) {
            return bitmap;
        }
        float[] m = new float[20];
        for (int i = 0; i < 20; i++) {
            float identity = (i % 6 == 0) ? 1 : 0;
            m[i] = identity + (filter.matrix[i] - identity) * strength;
        }
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        int[] out = new int[4];
        for (int p = 0; p < pixels.length; p++) {
            int c = pixels[p];
            int a = c >>> 24, r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
            for (int row = 0; row < 4; row++) {
                int k = row * 5;
                float v = m[k] * r + m[k + 1] * g + m[k + 2] * b + m[k + 3] * a + m[k + 4];
                out[row] = Math.max(0, Math.min(255, Math.round(v)));
            }
            pixels[p] = (out[3] << 24) | (out[0] << 16) | (out[1] << 8) | out[2];
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }
}
