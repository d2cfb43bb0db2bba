/*
 * Robolectric tests that open the filter screen with one album photo and check what it shows.
 * start launches the screen, asserts the container's pixel size and returns the compose view, and
 * pixel samples that view at fractions of its width and height. A landscape photo, a portrait
 * photo, and a landscape photo tagged as rotated 90 degrees must each get a container of the
 * matching shape with their colours in the expected places. An unreadable path must finish the
 * activity with the crop-error toast.
 */
package com.rendalor.effect;

import static com.rendalor.effect.Screens.BLUE;
import static com.rendalor.effect.Screens.RED;
import static com.rendalor.effect.Screens.assertNear;
import static com.rendalor.effect.Screens.photo;
import static com.rendalor.effect.Screens.pixel;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.ExifInterface;
import android.view.View;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Album photos, decoded from their URIs and laid out in the template that suits their shape.
 */
@RunWith(RobolectricTestRunner.class)
public class AlbumTest {

    private static View start(File photo, int width, int height) throws Exception {
        View container = Launch.start(List.of(photo), true, 0, 10000).get().findViewById(R.id.filterimagecontainer);
        assertEquals(width, container.getWidth());
        assertEquals(height, container.getHeight());
        return container.findViewById(R.id.iv_compose);
    }

    @Test
    public void albumPhotoOpensUprightInATemplateOfItsShape() throws Exception {
        // A 400x300 photo gets a 320x240 container of the same 4:3 shape, and blue is expected
        // near the bottom centre.
        assertNear(BLUE, pixel(start(photo(400, 300, RED, BLUE), 320, 240), 0.5f, 0.9f));
        // A 300x400 photo gets 262x350, about 3:4 (262/350 ≈ 0.75), with red near the top.
        assertNear(RED, pixel(start(photo(300, 400, RED, BLUE), 262, 350), 0.5f, 0.1f));
        // stored on its side: turned 90 degrees clockwise, its top comes to the right
        File turned = photo(400, 300, RED, BLUE);
        ExifInterface exif = new ExifInterface(turned.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        // Upright, the stored 400x300 image is 300x400, so it gets the portrait container.
        View compose = start(turned, 262, 350);
        assertNear(RED, pixel(compose, 0.9f, 0.5f));
        assertNear(BLUE, pixel(compose, 0.1f, 0.5f));
    }

    @Test
    public void unreadableImageTellsTheUserAndCloses() throws Exception {
        PhotoAddFilterActivity activity = Launch.start(List.of(new File("/nonexistent/photo.jpg")), true, 0, 10000).get();
        assertTrue(activity.isFinishing());
        // Compared with the resource string, so the check holds in any locale.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_crop_image), ShadowToast.getTextOfLatestToast());
    }
}
