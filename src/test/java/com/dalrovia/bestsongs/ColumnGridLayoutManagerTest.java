package com.dalrovia.bestsongs;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** computeSpanCount on a screen 1080 px wide in portrait, as in its comment's example. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class ColumnGridLayoutManagerTest {
    private Activity activity;
    private RecyclerView list;
    private ColumnGridLayoutManager grid;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        list = new RecyclerView(activity);
        grid = new ColumnGridLayoutManager(activity, 3);
        list.setLayoutManager(grid);
    }

    /** Attaches the list with the given width; it is laid out when the main looper idles. */
    private void attach(int width) {
        activity.setContentView(list, new ViewGroup.LayoutParams(width, 100));
    }

    @Test
    public void countIsRaisedOnceListIsLaidOut() {
        attach(2160);
        assertEquals(3, grid.getSpanCount());
        shadowOf(getMainLooper()).idle();
        assertEquals(6, grid.getSpanCount());
        // Attached again, it widens from its starting count, not from the widened one.
        activity.setContentView(new View(activity));
        attach(2160);
        shadowOf(getMainLooper()).idle();
        assertEquals(6, grid.getSpanCount());
    }

    @Test
    public void computeSpanCountRules() {
        attach(1080 * 12);
        shadowOf(getMainLooper()).idle();
        // At most 8 columns more than the count, however wide the list.
        assertEquals(11, grid.getSpanCount());
        // Target 540: 648 (2 columns) and 432 (3 columns) are both 108 away; the earlier is kept.
        list.layout(0, 0, 1296, 100);
        assertEquals(2, grid.computeSpanCount(2));
        // Narrower than the screen: never fewer columns than the count.
        list.layout(0, 0, 540, 100);
        assertEquals(3, grid.computeSpanCount(3));
        // No list attached: the count is returned unchanged.
        list.layout(0, 0, 2160, 100);
        activity.setContentView(new View(activity));
        assertEquals(3, grid.computeSpanCount(3));
    }
}
