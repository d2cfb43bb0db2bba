/*
 * Shared helpers that start the screen with generated photos, send it taps and gestures, and read
 * back drawn colours. camera writes solid-colour JPEGs, turns auto-save off and starts the screen
 * through Launch.start, which returns once the photos are laid out and the dialog has closed.
 * Expected colours come from filtered, which renders one pixel through FilterRenderer at full
 * strength. near then compares them with a tolerance of 8 per channel, so drawn and saved results
 * need not match exactly.
 */
package com.rendalor.effect;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.rendalor.effect.model.FilterInfoManager;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import unnamed.FilterFactory;
import unnamed.FilterRenderer;
import unnamed.SettingsStore;

/**
 * Photos, gestures and pixel reads shared by the screen's tests.
 */
final class Screens {

    /**
     * RED and BLUE differ by far more than 8 in every channel, so near never takes one for the
     * other.
     */
    static final int RED = Color.rgb(200, 60, 40), BLUE = Color.rgb(40, 90, 200);
    /**
     * These numbers serve tapFilter as child positions in the strip and filtered as filter ids, so
     * the tests assume the strip's n-th item has id n.
     */
    static final int MONO = 1, SEPIA = 2, WARM = 3;

    /**
     * A JPEG whose top half has one colour and bottom half another.
     */
    static File photo(int width, int height, int top, int bottom) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The whole bitmap is filled with the top colour, then rows from height/2 down are painted
        // over; for 400 rows, that is rows 200 to 399.
        bitmap.eraseColor(top);
        Paint paint = new Paint();
        paint.setColor(bottom);
        new Canvas(bitmap).drawRect(0, height / 2, width, height, paint);
        File file = File.createTempFile("photo", ".jpg");
        FileOutputStream out = new FileOutputStream(file);
        // JPEG is lossy even at quality 100, so decoded colours can drift slightly from the ones
        // drawn.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        out.close();
        return file;
    }

    /**
     * Starts the screen with 300x400 camera photos of the given colours, auto-save off.
     */
    static PhotoAddFilterActivity camera(int templateId, int filterId, int... colors) throws Exception {
        // commit writes synchronously, so the setting is stored before the activity starts below.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(SettingsStore.KEY_AUTO_SAVE, false).commit();
        List<File> photos = new ArrayList<File>();
        for (int color : colors) {
            photos.add(photo(300, 400, color, color));
        }
        return Launch.start(photos, false, templateId, filterId).get();
    }

    static void tapFilter(PhotoAddFilterActivity activity, int index) {
        // The strip's first child holds the filter items, and index picks among them; an index out
        // of range gives null and a NullPointerException.
        ViewGroup strip = activity.findViewById(R.id.listview_filter);
        ((ViewGroup) strip.getChildAt(0)).getChildAt(index).performClick();
    }

    /**
     * Waits for the progress dialog to close, then runs what is posted for the next second.
     */
    static void settle() throws Exception {
        // This needs a dialog to have been shown, which Launch.start waits for unless the activity
        // is finishing.
        Launch.await(() -> !ShadowDialog.getLatestDialog().isShowing());
        // idleFor advances the looper clock a full second, so delayed posts and animations within
        // it also run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    static void touch(View view, int action, float x, float y, long time) {
        long now = SystemClock.uptimeMillis();
        // time is added to now for the event time, so an up sent with a larger time reads as a
        // longer press; the final 0 is the meta state.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + time, action, x, y, 0));
    }

    /**
     * A quick swipe over the photo by dx, dy.
     */
    static void fling(PhotoAddFilterActivity activity, float dx, float dy) {
        View view = activity.findViewById(R.id.view_touch);
        // The start is moved back by half the swipe so the swipe is centred; for a view 262 wide
        // with dx -150, it runs from x 206 to 56.
        float x = view.getWidth() / 2f - dx / 2, y = view.getHeight() / 2f - dy / 2;
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i <= 3; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 3 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Four events 10 ms apart (down, two moves and up) each move a third of the way, so
            // the swipe spans 30 ms.
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + 10 * i, action, x + dx * i / 3, y + dy * i / 3, 0));
        }
    }

    /**
     * The colour a view draws at a fraction of its width and height.
     */
    static int pixel(View view, float fx, float fy) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // Scaling by size minus one keeps fraction 1.0 on the last pixel; for width 262, a
        // fraction of 0.5 reads column 130.
        return bitmap.getPixel((int) (fx * (view.getWidth() - 1)), (int) (fy * (view.getHeight() - 1)));
    }

    /**
     * The colour that a filter gives to a colour at full strength.
     */
    static int filtered(int filterId, int color) {
        Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        bitmap.setPixel(0, 0, color);
        FilterFactory factory = FilterFactory.getInstance(RuntimeEnvironment.getApplication());
        // The render uses the same lookup flag as the tests' FilterListProvider call and strength
        // 1.0, giving the full effect that screen pixels are checked against.
        return FilterRenderer.render(RuntimeEnvironment.getApplication(), bitmap,
                factory.createFilter(FilterInfoManager.getInstance().getFilterOrTextureInfoById(false, filterId)), 1.0f).getPixel(0, 0);
    }

    static boolean near(int expected, int actual) {
        // Alpha is ignored, and each colour channel may differ by up to 8.
        return Math.abs(Color.red(expected) - Color.red(actual)) <= 8 && Math.abs(Color.green(expected) - Color.green(actual)) <= 8
                && Math.abs(Color.blue(expected) - Color.blue(actual)) <= 8;
    }

    static void assertNear(int expected, int actual) {
        // The failure message masks off alpha and prints both colours as six hex digits.
        assertTrue(String.format("expected #%06x, was #%06x", expected & 0xffffff, actual & 0xffffff), near(expected, actual));
    }
}
