/*
 * Checks ColumnGridLayoutManager's column count after a real layout pass on two screen
 * configurations. A grid of 12 blank items, given 3 columns, becomes an activity's content, and
 * the main looper is idled before getSpanCount is read. On a 1600dp-wide landscape tablet the
 * count becomes 4 and stays 4 after the grid is detached and attached again; on a 360dp portrait
 * phone it stays at 3.
 */
package com.caldavio.SHDA.carinsurancequotesonline;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    private static RecyclerView grid(Activity activity) {
        RecyclerView recyclerView = new RecyclerView(activity);
        recyclerView.setLayoutManager(new ColumnGridLayoutManager(activity, 3));
        recyclerView.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 12;
            }
        });
        return recyclerView;
    }

    // Attaches the grid as the activity's content and returns its column count after layout.
    private static int columnsAfterLayout(Activity activity, RecyclerView recyclerView) {
        activity.setContentView(recyclerView);
        // Idling the main looper for 100 ms lets the queued layout run before the column count is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return ((ColumnGridLayoutManager) recyclerView.getLayoutManager()).getSpanCount();
    }

    @Test
    @Config(qualifiers = "w1600dp-h1200dp-land-mdpi")
    public void onALandscapeTabletTheColumnsFollowTheWidth() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = grid(activity);
        assertEquals(4, columnsAfterLayout(activity, recyclerView));

        // Replacing the content detaches the grid, so the second call checks that attaching and
        // laying out again keeps the count.
        activity.setContentView(new View(activity));
        assertEquals(4, columnsAfterLayout(activity, recyclerView));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-port-mdpi")
    public void onAPhoneTheColumnCountStays() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertEquals(3, columnsAfterLayout(activity, grid(activity)));
    }
}
