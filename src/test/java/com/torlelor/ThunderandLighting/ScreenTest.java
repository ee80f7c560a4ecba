/*
 * Checks the freshly started sound screen under Robolectric: the action bar title, one list row
 * for each entry of the track title array in the same order, and the player's idle labels.
 */
package com.torlelor.ThunderandLighting;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

	@Test
	public void opensWithOneRowPerTrackAndIdleControls() throws Exception {
		// Screen services are bound before the activity is built, so they are in place when its
		// setup runs.
		new Host().bindScreenServices();
		Audio225696 activity = Robolectric.buildActivity(Audio225696.class).setup().get();

		assertEquals("Thunder Sounds", activity.getActionBar().getTitle().toString());
		RecyclerView list = activity.findViewById(R.id.recycler);
		String[] titles = activity.getResources().getStringArray(R.array.Audio225696_track_titles);
		// Counting children works because setup lays out the list, and each row is itself a
		// TextView holding one title.
		assertEquals(titles.length, list.getChildCount());
		for (int n = 0; n < titles.length; n++) {
			assertEquals(titles[n], ((TextView) list.getChildAt(n)).getText().toString());
		}
		assertEquals("No track", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
		assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_current)).getText().toString());
		assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_total)).getText().toString());
	}
}
