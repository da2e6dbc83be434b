/*
 * Starts the launcher screen under Robolectric and checks three things: the toolbar title, that
 * the list has one row for each entry in the track titles array, and that the first row's text
 * matches the first title.
 */
package com.mivorio.dev137436.app246761;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StationScreenTest {
	@Test
	public void launcherScreenStartsAndListsTheStationEntries() {
		Radio22797 screen = new AppHost().start();

		Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
		assertEquals("Radio 22797", toolbar.getTitle().toString());
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		String[] titles = screen.getResources().getStringArray(R.array.Radio22797_track_titles);
		assertEquals(titles.length, list.getAdapter().getItemCount());
		// Measuring and laying out the list creates its row views, so a view holder exists at
		// position 0 for the lookup below.
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(0);
		assertEquals(titles[0], ((TextView) row.itemView.findViewById(R.id.playlist_item_title)).getText().toString());
	}
}
