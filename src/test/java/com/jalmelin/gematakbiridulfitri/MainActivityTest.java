/*
 * Opens the launcher activity and checks that its list shows seven sections, from the first
 * section's title to the last one's.
 */
package com.jalmelin.gematakbiridulfitri;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void listsTheSevenSectionsByTitle() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The list is the first child of the activity's content view.
        ListView list = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(7, list.getCount());
        assertEquals(activity.getString(R.string.Audio530631_activity_title), list.getItemAtPosition(0));
        // Position 6 is the seventh and last row.
        assertEquals(activity.getString(R.string.Audio530640_activity_title), list.getItemAtPosition(6));
    }
}
