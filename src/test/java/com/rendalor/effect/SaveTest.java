/*
 * Checks writing photos into the public Pictures folder and the one-time tip overlays. Before each
 * test, emptyPictures removes the folder. The saved helper then waits until exactly one file
 * exists and the media scanner has recorded exactly one path, so the file it reads is the one just
 * written. Most tests start through Screens.camera, which turns auto-save off. The auto-save test
 * starts through Launch.start without touching that preference. Tips marked seen stay seen for
 * later screens in the same test.
 */
package com.rendalor.effect;

import static com.rendalor.effect.Screens.RED;
import static com.rendalor.effect.Screens.SEPIA;
import static com.rendalor.effect.Screens.WARM;
import static com.rendalor.effect.Screens.assertNear;
import static com.rendalor.effect.Screens.camera;
import static com.rendalor.effect.Screens.filtered;
import static com.rendalor.effect.Screens.photo;
import static com.rendalor.effect.Screens.settle;
import static com.rendalor.effect.Screens.tapFilter;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import unnamed.SettingsStore;

/**
 * Saving what is on screen, the camera photos' auto-save, and the one-time tips.
 */
@RunWith(RobolectricTestRunner.class)
public class SaveTest {

    /**
     * This is Robolectric's public Pictures directory, the folder the save checks list and read.
     */
    private final File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

    @Before
    public void emptyPictures() {
        // listFiles returns null when the folder does not exist, which the loop guard handles, and
        // the folder itself is then deleted.
        File[] files = pictures.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            files[i].delete();
        }
        pictures.delete();
    }

    /**
     * Waits for the single saved photo, checks that it was scanned, and decodes it.
     */
    private Bitmap saved() throws Exception {
        // Requiring a count of one for both the folder and the scanner's paths keeps this from
        // reading before both the file and its scan exist, and await throws if that never happens.
        Launch.await(() -> pictures.list() != null && pictures.list().length == 1
                && ShadowMediaScannerConnection.getSavedPaths().size() == 1);
        File file = pictures.listFiles()[0];
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(file.getAbsolutePath()));
        return BitmapFactory.decodeFile(file.getPath());
    }

    @Test
    public void saveWritesWhatIsOnScreen() throws Exception {
        PhotoAddFilterActivity activity = camera(0, 10000, RED);
        tapFilter(activity, SEPIA);
        settle();
        // The save is expected to write the image box at its 262-pixel width for template 0, and
        // 131,175 is the centre of 262 by 350.
        activity.findViewById(R.id.btn_save).performClick();
        Bitmap photo = saved();
        // settle lets the dialog close and posted work run before the box is resized below.
        settle();
        assertEquals(262, photo.getWidth());
        assertNear(filtered(SEPIA, RED), photo.getPixel(131, 175));

        // an image box of no size gives no picture to write
        View container = activity.findViewById(R.id.filterimagecontainer);
        // A width of 0 plus a looper run gives a zero-size box, so saving must show the failure
        // toast and leave the earlier file as the only one.
        container.getLayoutParams().width = 0;
        container.requestLayout();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.btn_save).performClick();
        settle();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.photo_share_save_fail), ShadowToast.getTextOfLatestToast());
        assertEquals(1, pictures.list().length);
    }

    @Test
    public void watermarkSitsAtTheBottomRightAndIsSaved() throws Exception {
        PhotoAddFilterActivity activity = camera(0, 10000, RED);
        View watermark = activity.findViewById(R.id.iv_wm);
        assertTrue(watermark.getWidth() > 0 && watermark.getHeight() > 0);
        // The watermark's right and bottom edges sit 5 pixels inside the 262 by 350 image box.
        assertEquals(262 - 5, watermark.getRight());
        assertEquals(350 - 5, watermark.getBottom());
        activity.findViewById(R.id.btn_save).performClick();
        // the photo is what was on screen at the tap, not what the screen shows later
        watermark.setVisibility(View.INVISIBLE);
        // The centre of the watermark's bounds in the saved file must still show the fixed
        // watermark colour, even though the view was hidden after the tap.
        assertNear(0xffffa000, saved().getPixel((watermark.getLeft() + watermark.getRight()) / 2, (watermark.getTop() + watermark.getBottom()) / 2));
    }

    @Test
    public void cameraPhotosAreSavedOnTheirOwnUnlessAutoSaveIsOff() throws Exception {
        File photo = photo(300, 400, RED, RED);
        // Launch.start does not set auto-save to false, so the camera photo is expected to be
        // written on its own.
        PhotoAddFilterActivity activity = Launch.start(List.of(photo), false, 0, 10000).get();
        Bitmap beauty = saved();
        View view = activity.findViewById(R.id.iv_beautyview);
        // The auto-saved picture is 1.5 times the beauty view on each side, cast down to whole
        // pixels; for example, a width of 262 gives 393.
        assertEquals((int) (view.getWidth() * 1.5f), beauty.getWidth());
        assertEquals((int) (view.getHeight() * 1.5f), beauty.getHeight());
        assertNear(RED, beauty.getPixel(beauty.getWidth() / 2, beauty.getHeight() / 2));

        // Here the folder is reset, a camera screen turns auto-save off, and then an album screen
        // starts; neither may write a file.
        emptyPictures();
        camera(0, 10000, RED);
        Launch.start(List.of(photo), true, 0, 10000);
        // The expected outcome is no file, so there is nothing to await, and a fixed wait gives
        // any write time to happen.
        Thread.sleep(1500);
        assertTrue(pictures.list() == null || pictures.list().length == 0);
    }

    @Test
    public void tipsShowAfterTheFirstFilterUntilSeen() throws Exception {
        PhotoAddFilterActivity activity = camera(0, 10000, RED);
        View slide = activity.findViewById(R.id.layout_tip_fliping), random = activity.findViewById(R.id.layout_tip_random);
        // The slide tip stays hidden until a filter is chosen.
        assertEquals(View.INVISIBLE, slide.getVisibility());
        tapFilter(activity, SEPIA);
        settle();
        assertEquals(View.VISIBLE, slide.getVisibility());
        assertEquals(View.VISIBLE, random.getVisibility());
        // A down and an up at the same point 50 ms apart on the touch view dismiss both tips, and
        // the later filter does not bring them back.
        Screens.touch(activity.findViewById(R.id.view_touch), MotionEvent.ACTION_DOWN, 50, 50, 0);
        Screens.touch(activity.findViewById(R.id.view_touch), MotionEvent.ACTION_UP, 50, 50, 50);
        assertEquals(View.INVISIBLE, slide.getVisibility());
        assertEquals(View.INVISIBLE, random.getVisibility());
        tapFilter(activity, WARM);
        settle();
        assertEquals(View.INVISIBLE, slide.getVisibility());

        // A second screen in the same test keeps the tips hidden, so the seen state outlives the
        // first activity.
        activity = camera(0, 10000, RED);
        tapFilter(activity, SEPIA);
        settle();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.layout_tip_fliping).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.layout_tip_random).getVisibility());
    }

    @Test
    public void closingTheScreenMarksTheTipsSeen() throws Exception {
        // An album screen is opened and taken through pause, stop and destroy without any filter
        // chosen, and the next screen is expected to treat the tips as seen.
        ActivityController<PhotoAddFilterActivity> controller = Launch.start(List.of(photo(300, 400, RED, RED)), true, 0, 10000);
        controller.pause().stop().destroy();
        PhotoAddFilterActivity activity = camera(0, 10000, RED);
        tapFilter(activity, SEPIA);
        settle();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.layout_tip_fliping).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.layout_tip_random).getVisibility());
    }
}
