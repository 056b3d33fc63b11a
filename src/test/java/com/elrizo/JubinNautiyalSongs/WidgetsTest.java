/*
 * Checks how many columns ColumnGridLayoutManager shows in landscape and in portrait, and that
 * CustomCheckboxPreference lets its title wrap, with Robolectric qualifiers setting the screen
 * size and orientation.
 */
package com.elrizo.JubinNautiyalSongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    /**
     * Lays the list out with 2 requested columns, then detaches and reattaches it to check that a
     * second layout keeps the same count.
     */
    private int spanCountShown() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 2);
        recyclerView.setLayoutManager(layoutManager);
        activity.setContentView(recyclerView);
        shadowOf(Looper.getMainLooper()).idle();
        int spanCount = layoutManager.getSpanCount();

        activity.setContentView(new View(activity));
        activity.setContentView(recyclerView);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(spanCount, layoutManager.getSpanCount());
        return spanCount;
    }

    @Test
    @Config(qualifiers = "w800dp-h400dp-land")
    public void columnsAreFittedToTheWidthInLandscape() {
        // Expected 4: the 800dp width is twice the 400dp reference width, which is the smaller
        // side of the screen, so 2 × 2 columns.
        assertEquals(4, spanCountShown());
    }

    @Test
    @Config(qualifiers = "w400dp-h800dp-port")
    public void columnsStayAsRequestedInPortrait() {
        // In portrait the count is not fitted, so the 2 requested columns stay.
        assertEquals(2, spanCountShown());
    }

    @Test
    public void checkboxTitleMayTakeSeveralLines() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The support library's preference layout supplies a real title view for binding.
        View view = LayoutInflater.from(activity).inflate(android.support.v7.preference.R.layout.preference, null);
        CustomCheckboxPreference preference = new CustomCheckboxPreference(activity);
        preference.setTitle("A title long enough to wrap");

        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(view));

        TextView title = (TextView) view.findViewById(android.R.id.title);
        assertEquals("A title long enough to wrap", title.getText().toString());
        // More than one line means the title can wrap instead of being cut to a single line.
        assertTrue(title.getMaxLines() > 1);
    }
}
