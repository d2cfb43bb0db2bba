package com.rendalor.effect;

import static com.rendalor.effect.Screens.BLUE;
import static com.rendalor.effect.Screens.RED;
import static com.rendalor.effect.Screens.assertNear;
import static com.rendalor.effect.Screens.camera;
import static com.rendalor.effect.Screens.pixel;
import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.TemplateManager;

/**
 * Camera photos laid out in their template (Robolectric's screen: 320x470 at density 1, so the
 * image box fits in 320x350).
 */
@RunWith(RobolectricTestRunner.class)
public class TemplateTest {

    private static final int[] STACK = {R.id.iv_originalView, R.id.iv_beautyview, R.id.iv_fadecompose, R.id.iv_compose};

    @Test
    public void cameraPhotosAreDrawnInTheirCells() throws Exception {
        // one cell of ratio 0.75: only the first photo shows
        PhotoAddFilterActivity activity = camera(0, 10000, RED, BLUE);
        View container = activity.findViewById(R.id.filterimagecontainer);
        assertEquals(262, container.getWidth());
        assertEquals(350, container.getHeight());
        for (int id : STACK) {
            assertNear(RED, pixel(activity.findViewById(id), 0.9f, 0.5f));
        }
        // two cells side by side, ratio 1.5
        activity = camera(1, 10000, RED, BLUE);
        container = activity.findViewById(R.id.filterimagecontainer);
        assertEquals(320, container.getWidth());
        assertEquals(213, container.getHeight());
        for (int id : STACK) {
            assertNear(RED, pixel(activity.findViewById(id), 0.25f, 0.5f));
            assertNear(BLUE, pixel(activity.findViewById(id), 0.75f, 0.5f));
        }
    }

    @Test
    public void templateByRatioSuitsThePhoto() {
        TemplateManager templates = TemplateManager.getInstance();
        assertEquals(1.3333f, templates.getTemplateByRatio(4000 / 3000f).ratio, 0.001f);
        assertEquals(0.75f, templates.getTemplateByRatio(3000 / 4000f).ratio, 0.001f);
        assertEquals(1.7778f, templates.getTemplateByRatio(1920 / 1080f).ratio, 0.001f);
        assertEquals(1, templates.getTemplateByRatio(1.7f).cells.size());
    }

    @Test
    public void cellsAreClippedToTheirScaledOutline() throws Exception {
        // two cells split by a slant from 0.6 at the top to 0.4 at the bottom, rounded corners
        PhotoAddFilterActivity activity = camera(4, 10000, RED, BLUE);
        View compose = activity.findViewById(R.id.iv_compose);
        assertNear(RED, pixel(compose, 0.55f, 0.05f));
        assertNear(BLUE, pixel(compose, 0.45f, 0.95f));
        assertNear(Color.WHITE, pixel(compose, 0.005f, 0.005f));
    }
}
