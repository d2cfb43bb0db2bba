/*
 * Drives the filter screen through the Screens helpers. Each activity test starts the screen with
 * solid-colour camera photos and acts on it by tapping strip items, flinging or clicking buttons.
 * It waits with settle for the progress dialog to close, then compares the compose view's pixels
 * against the colour the same filter gives a single pixel. Two tests skip the activity and check
 * FilterRenderer's strength blend and the filter strip's ends directly. A filter argument of 10000
 * keeps FILTERINFO_ID out of the intent, so the screen opens unfiltered.
 */
package com.rendalor.effect;

import static com.rendalor.effect.Screens.BLUE;
import static com.rendalor.effect.Screens.MONO;
import static com.rendalor.effect.Screens.RED;
import static com.rendalor.effect.Screens.SEPIA;
import static com.rendalor.effect.Screens.WARM;
import static com.rendalor.effect.Screens.assertNear;
import static com.rendalor.effect.Screens.camera;
import static com.rendalor.effect.Screens.filtered;
import static com.rendalor.effect.Screens.near;
import static com.rendalor.effect.Screens.pixel;
import static com.rendalor.effect.Screens.settle;
import static com.rendalor.effect.Screens.tapFilter;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.rendalor.effect.adapter.FilterAdapter;
import com.rendalor.effect.model.FilterInfoManager;
import com.rendalor.sweetcamera.commonview.FilterListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.FilterFactory;
import unnamed.FilterItem;
import unnamed.FilterListProvider;
import unnamed.FilterRenderer;
import unnamed.ImageFilter;

/**
 * Picking, swiping and blending filters.
 */
@RunWith(RobolectricTestRunner.class)
public class FilterTest {

    @Test
    public void tappedFilterIsShownWithItsName() throws Exception {
        PhotoAddFilterActivity activity = camera(0, 10000, RED);
        View compose = activity.findViewById(R.id.iv_compose);
        // There is no settle between this tap and the next, so the second tap arrives while the
        // first is still processing, and the checks below expect Sepia to win.
        tapFilter(activity, SEPIA);
        tapFilter(activity, WARM); // dropped: the progress dialog is up
        settle();
        // This reads the centre of the compose view, and assertNear allows 8 per channel, so small
        // differences in the on-screen drawing still pass.
        assertNear(filtered(SEPIA, RED), pixel(compose, 0.5f, 0.5f));
        assertEquals("Sepia", ((TextView) activity.findViewById(R.id.tv_filtername)).getText().toString());
        // Index 0 is the strip's first item, which the final check expects to draw the photo
        // unchanged, so it brings back the plain colour.
        tapFilter(activity, 0);
        settle();
        assertNear(RED, pixel(compose, 0.5f, 0.5f));
    }

    @Test
    public void chineseLocalesShowTheLocalizedName() throws Exception {
        PhotoAddFilterActivity activity = camera(0, 10000, RED);
        TextView name = activity.findViewById(R.id.tv_filtername);
        // The default locale is JVM-wide and outlives the test, so it is saved here and restored
        // in the finally block whatever the assertions do.
        Locale locale = Locale.getDefault();
        try {
            Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
            tapFilter(activity, SEPIA);
            settle();
            assertEquals("怀旧", name.getText().toString());
            Locale.setDefault(Locale.TRADITIONAL_CHINESE);
            // Switching to MONO first keeps the later SEPIA tap off the already-selected item,
            // which another test shows toggles the strength bars instead of applying the filter.
            tapFilter(activity, MONO);
            settle();
            tapFilter(activity, SEPIA);
            settle();
            assertEquals("懷舊", name.getText().toString());
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void filterPassedInIsAppliedOnceProcessed() throws Exception {
        // With a filter id passed in, the screen is expected to show that filter once Launch.start
        // has waited for the dialog to close; with 10000, nothing is applied.
        assertNear(filtered(SEPIA, RED), pixel(camera(0, SEPIA, RED).findViewById(R.id.iv_compose), 0.5f, 0.5f));
        assertNear(RED, pixel(camera(0, 10000, RED).findViewById(R.id.iv_compose), 0.5f, 0.5f));
    }

    @Test
    public void flingsStepThroughTheFilters() throws Exception {
        PhotoAddFilterActivity activity = camera(0, 10000, RED);
        View compose = activity.findViewById(R.id.iv_compose);
        // A leftward swipe of 150 is expected to step from the unfiltered first item to MONO, the
        // next id.
        Screens.fling(activity, -150, 0);
        settle();
        assertNear(filtered(MONO, RED), pixel(compose, 0.5f, 0.5f));
        // A move of 80 across and 200 down is expected not to step, so MONO stays.
        Screens.fling(activity, -80, 200);
        settle();
        assertNear(filtered(MONO, RED), pixel(compose, 0.5f, 0.5f));
        // Swiping right by 150 steps back to the first item, which draws the plain colour.
        Screens.fling(activity, 150, 0);
        settle();
        assertNear(RED, pixel(compose, 0.5f, 0.5f));
    }

    @Test
    public void tappingTheSelectedFilterTogglesTheStrengthBars() throws Exception {
        PhotoAddFilterActivity activity = camera(0, 10000, RED);
        tapFilter(activity, SEPIA);
        settle();
        // The first tap selected and applied Sepia, so this second tap on the same item is
        // expected to show both bars, and the third tap hides them.
        tapFilter(activity, SEPIA);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ly_seek_filter).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ly_seek_soft).getVisibility());
        tapFilter(activity, SEPIA);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.ly_seek_filter).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.ly_seek_soft).getVisibility());
        // the soften bar is for one photo only
        activity = camera(1, 10000, RED, BLUE);
        tapFilter(activity, SEPIA);
        settle();
        tapFilter(activity, SEPIA);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ly_seek_filter).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.ly_seek_soft).getVisibility());
    }

    @Test
    public void filterShowsInEveryCell() throws Exception {
        // Template 1 places the two photos side by side, so sampling at a quarter and three
        // quarters of the width reads one cell each.
        PhotoAddFilterActivity activity = camera(1, 10000, RED, BLUE);
        tapFilter(activity, SEPIA);
        settle();
        View compose = activity.findViewById(R.id.iv_compose);
        assertNear(filtered(SEPIA, RED), pixel(compose, 0.25f, 0.5f));
        assertNear(filtered(SEPIA, BLUE), pixel(compose, 0.75f, 0.5f));
    }

    @Test
    public void randomButtonAppliesOneOfTheFilters() throws Exception {
        PhotoAddFilterActivity activity = camera(0, 10000, RED);
        View compose = activity.findViewById(R.id.iv_compose);
        List<Integer> outputs = new ArrayList<Integer>();
        // This builds the full-strength result of every strip filter on RED, and the random
        // button's output must match one of them.
        for (FilterItem item : FilterListProvider.getFilterItems(false)) {
            outputs.add(filtered(item.id, RED));
        }
        // the Original looks like no change, so tap until another filter comes up
        for (int i = 0; i < 20 && near(RED, pixel(compose, 0.5f, 0.5f)); i++) {
            activity.findViewById(R.id.btn_random).performClick();
            settle();
        }
        // If all twenty clicks land on the first item, shown stays near RED and the assertion
        // fails rather than the loop running on.
        int shown = pixel(compose, 0.5f, 0.5f);
        assertTrue(!near(RED, shown) && outputs.stream().anyMatch(output -> near(output, shown)));

        activity = camera(0, 10000, RED);
        tapFilter(activity, SEPIA);
        // Sepia was tapped without settle, so this click comes while the dialog is still up, and
        // the screen is expected to keep showing Sepia.
        activity.findViewById(R.id.btn_random).performClick();
        settle();
        assertNear(filtered(SEPIA, RED), pixel(activity.findViewById(R.id.iv_compose), 0.5f, 0.5f));
    }

    @Test
    public void rendererBlendsByStrength() {
        // A single pixel rendered directly through FilterRenderer gives an exact value, with no
        // view drawing in between.
        Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        bitmap.setPixel(0, 0, Color.rgb(10, 100, 200));
        FilterFactory factory = FilterFactory.getInstance(RuntimeEnvironment.getApplication());
        ImageFilter sepia = factory.createFilter(FilterInfoManager.getInstance().getFilterOrTextureInfoById(false, SEPIA));
        // Strength 0 must return the input pixel unchanged, and strength 1 must give the full
        // Sepia result; assertEquals allows no tolerance here.
        assertEquals(Color.rgb(10, 100, 200), FilterRenderer.render(RuntimeEnvironment.getApplication(), bitmap, sepia, 0f).getPixel(0, 0));
        assertEquals(Color.rgb(119, 106, 82), FilterRenderer.render(RuntimeEnvironment.getApplication(), bitmap, sepia, 1f).getPixel(0, 0));
    }

    @Test
    public void stripStopsAtItsEnds() {
        // The strip is built outside any activity, with a null attribute set, and the listener
        // records each id it reports.
        FilterListView strip = new FilterListView(RuntimeEnvironment.getApplication(), null);
        List<FilterItem> items = FilterListProvider.getFilterItems(false);
        strip.setAdapter(new FilterAdapter(RuntimeEnvironment.getApplication(), items));
        final List<Integer> picked = new ArrayList<Integer>();
        strip.setCommonListener((filterId, data, isNoShowFilter) -> picked.add(filterId));
        int last = items.get(items.size() - 1).id;
        // Selecting the last id reports it, nextOneSelected(true) at the end is expected to add
        // nothing, and nextOneSelected(false) steps back to the second-to-last.
        strip.setItemSelectedById(last);
        strip.nextOneSelected(true);
        strip.nextOneSelected(false);
        strip.setItemSelectedById(0);
        // At id 0, stepping back is expected to report nothing, so the recorded list ends with 0.
        strip.nextOneSelected(false);
        assertEquals(List.of(last, items.get(items.size() - 2).id, 0), picked);
    }
}
