package com.rendalor.effect;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import unnamed.BitmapCache;

/**
 * Does the host's part: starts PhotoAddFilterActivity as the camera screen (photos in BitmapCache and
 * TEMPLATE_ID) or, with -Dalbum=true, as the album screen (file URIs) would, runs the main looper until
 * the photos are laid out, and draws the window into a PNG. Surefire's default includes skip it:
 * mvn test -Dtest=Launch -Dphotos=a.jpg,b.jpg [-Dtemplate=1] [-Dalbum=true] [-Dfilter=2] -Dout=screen.png
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void launch() throws Exception {
        List<File> photos = new ArrayList<File>();
        for (String path : System.getProperty("photos", "").split(",")) {
            photos.add(new File(path));
        }
        PhotoAddFilterActivity activity = start(photos, Boolean.getBoolean("album"), Integer.getInteger("template", 0), Integer.getInteger("filter", 10000)).get();
        View window = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screen));
        File out = new File(System.getProperty("out", "screen.png")).getAbsoluteFile();
        FileOutputStream stream = new FileOutputStream(out);
        screen.compress(Bitmap.CompressFormat.PNG, 100, stream);
        stream.close();
        System.out.println(out);
    }

    static ActivityController<PhotoAddFilterActivity> start(List<File> photos, boolean album, int templateId, int filterId) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoAddFilterActivity.class);
        if (album) {
            ArrayList<String> uris = new ArrayList<String>();
            for (File photo : photos) {
                uris.add(Uri.fromFile(photo).toString());
            }
            intent.putExtra("PHOTO_FROM_ALBUM", true).putStringArrayListExtra("URIS_FROM_ALBUM", uris);
        } else {
            ArrayList<Bitmap> cached = BitmapCache.getInstance().getBitmaps();
            cached.clear();
            for (File photo : photos) {
                cached.add(BitmapFactory.decodeFile(photo.getPath()));
            }
            intent.putExtra("TEMPLATE_ID", templateId);
        }
        if (filterId != 10000) {
            intent.putExtra("FILTERINFO_ID", filterId);
        }
        ActivityController<PhotoAddFilterActivity> controller = Robolectric.buildActivity(PhotoAddFilterActivity.class, intent).setup();
        final PhotoAddFilterActivity activity = controller.get();
        final View container = activity.findViewById(R.id.filterimagecontainer);
        // Laid out once the container has the size layoutImages gave it, and processed once the
        // progress dialog (processing, then the filter passed in) has closed.
        await(() -> activity.isFinishing() || (container.getWidth() == container.getLayoutParams().width
                && ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing()));
        return controller;
    }

    /**
     * Runs the main looper until the condition holds, for ten seconds at most.
     */
    static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 400 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        if (!condition.call()) {
            throw new AssertionError("timed out");
        }
    }
}
