/*
 * Exercises the screen's own controls on a single unfiltered red camera photo started through
 * Screens.camera. Clicks use performClick, and touches are synthetic MotionEvents from
 * Screens.touch. The main looper is idled for a set time so that posted work and animations finish
 * before visibility is read. The strength-bar test calls each SeekBar's registered listener
 * directly, around setProgress, as a drag would.
 */
package com.rendalor.effect;

import static com.rendalor.effect.Screens.RED;
import static com.rendalor.effect.Screens.camera;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The screen's own controls: back, press to compare, the filter panel and the strength bars.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    @Test
    public void backButtonAndBackKeyCloseTheScreen() throws Exception {
        PhotoAddFilterActivity activity = camera(0, 10000, RED);
        // The back button is expected to finish the activity at once, with no looper run needed
        // before the check.
        activity.findViewById(R.id.btn_back).performClick();
        assertTrue(activity.isFinishing());

        activity = camera(0, 10000, RED);
        // A back-stacked fragment is added so that the first back key is expected to pop it,
        // return true and leave the screen open.
        activity.getSupportFragmentManager().beginTransaction().add(new Fragment(), "open").addToBackStack(null).commit();
        activity.getSupportFragmentManager().executePendingTransactions();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        activity.getSupportFragmentManager().executePendingTransactions();
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertFalse(activity.isFinishing());
        // With the back stack now empty, the second back key finishes the screen.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pressAndHoldShowsTheOriginal() throws Exception {
        PhotoAddFilterActivity activity = camera(0, 10000, RED);
        View touch = activity.findViewById(R.id.view_touch);
        int[] overlays = {R.id.iv_beautyview, R.id.iv_fadecompose, R.id.iv_compose};
        // A down with no up, followed by 200 ms of looper time, counts as a hold: the three
        // filtered layers hide and only the original view shows.
        Screens.touch(touch, MotionEvent.ACTION_DOWN, 50, 50, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        for (int id : overlays) {
            assertEquals(View.INVISIBLE, activity.findViewById(id).getVisibility());
        }
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_originalView).getVisibility());
        // The up event, timed 300 ms after the down, brings the three overlays back.
        Screens.touch(touch, MotionEvent.ACTION_UP, 50, 50, 300);
        for (int id : overlays) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
    }

    @Test
    public void filterButtonShowsThePanelAndCloseHidesIt() throws Exception {
        PhotoAddFilterActivity activity = camera(0, 10000, RED);
        // The panel and both strength bars appear together after the filter button and hide
        // together after close, and a second of idle time lets any show or hide animation end.
        int[] panel = {R.id.ly_filter, R.id.ly_seek_filter, R.id.ly_seek_soft};
        activity.findViewById(R.id.btn_filter).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        for (int id : panel) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        activity.findViewById(R.id.btn_filterclose).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        for (int id : panel) {
            assertEquals(View.INVISIBLE, activity.findViewById(id).getVisibility());
        }
    }

    @Test
    public void strengthBarsShowTheirLevelWhileDragged() throws Exception {
        PhotoAddFilterActivity activity = camera(0, 10000, RED);
        TextView tag = activity.findViewById(R.id.tv_soft_tag), level = activity.findViewById(R.id.tv_soft_level);
        View levelLayout = activity.findViewById(R.id.ly_soft_level);

        SeekBar bar = activity.findViewById(R.id.filter_seekbar);
        // Robolectric's shadow exposes the listener the screen registered, so calling it around
        // setProgress simulates a drag.
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        bar.setProgress(45);
        assertEquals(View.VISIBLE, levelLayout.getVisibility());
        assertEquals("Effect", tag.getText().toString());
        // Progress 45 shows as "+ 45" and sets both compose layers to alpha 0.45, progress over
        // 100.
        assertEquals("+ 45", level.getText().toString());
        assertEquals(0.45f, activity.findViewById(R.id.iv_compose).getAlpha(), 0.001f);
        assertEquals(0.45f, activity.findViewById(R.id.iv_fadecompose).getAlpha(), 0.001f);
        // Ending the drag hides the level box and clears the tag.
        listener.onStopTrackingTouch(bar);
        assertEquals(View.INVISIBLE, levelLayout.getVisibility());
        assertEquals("", tag.getText().toString());

        bar = activity.findViewById(R.id.sk_soften);
        listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        // The soften bar shares the tag and level views with its own label, and its level text is
        // cleared after the drag.
        bar.setProgress(30);
        assertEquals("Soft", tag.getText().toString());
        assertEquals("+ 30", level.getText().toString());
        listener.onStopTrackingTouch(bar);
        assertEquals("", level.getText().toString());
    }
}
