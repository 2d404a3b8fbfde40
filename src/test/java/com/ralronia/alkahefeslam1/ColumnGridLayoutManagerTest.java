/*
 * Robolectric tests of the span count ColumnGridLayoutManager settles on after layout when asked
 * for 3 columns, with screen size and orientation set by qualifiers.
 */
package com.ralronia.alkahefeslam1;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    /**
     * Puts a RecyclerView with the manager into a started activity, then idles the main looper so
     * layout runs before the span count is read.
     */
    private static ColumnGridLayoutManager managerAfterLayout() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        recyclerView.setLayoutManager(manager);
        activity.setContentView(recyclerView);
        shadowOf(Looper.getMainLooper()).idle();
        return manager;
    }

    private static int spanCountAfterLayout() {
        return managerAfterLayout().getSpanCount();
    }

    @Test
    @Config(qualifiers = "w1024dp-h768dp-land-mdpi")
    public void largeScreenSidewaysGetsColumnsOfTheUprightWidth() {
        // A large landscape screen is expected to get 4 columns where 3 were asked for.
        assertEquals(4, spanCountAfterLayout());
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-land-hdpi")
    public void reattachingStartsAgainFromTheRequestedColumns() {
        ColumnGridLayoutManager manager = managerAfterLayout();
        // The manager's own reference to the view it is attached to.
        RecyclerView recyclerView = manager.recyclerViewRef.get();
        ViewGroup parent = (ViewGroup) recyclerView.getParent();
        assertEquals(5, manager.getSpanCount());

        // Detaching and reattaching lays out again from the requested 3, so the count must stay 5
        // rather than grow again.
        parent.removeView(recyclerView);
        parent.addView(recyclerView);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(5, manager.getSpanCount());
    }

    @Test
    @Config(qualifiers = "w768dp-h1024dp-port-mdpi")
    public void largeScreenUprightKeepsRequestedColumns() {
        // Upright, the requested 3 columns stay.
        assertEquals(3, spanCountAfterLayout());
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp-land-xhdpi")
    public void phoneKeepsRequestedColumns() {
        // A phone-sized screen keeps 3 even sideways.
        assertEquals(3, spanCountAfterLayout());
    }
}
