package com.mivorio.dev137436.app246761;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	@Test
	public void probe() {
		AppHost host = new AppHost();
		Radio22797 screen = host.start();
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		View row = list.findViewHolderForAdapterPosition(0).itemView;
		System.out.println("longclick " + row.performLongClick());
		Dialog d = ShadowDialog.getLatestDialog();
		System.out.println("dialog " + d);
		if (d instanceof android.app.AlertDialog) {
			ShadowAlertDialog s = shadowOf((android.app.AlertDialog) d);
			for (CharSequence c : s.getItems()) System.out.println("item " + c);
		}
	}
}
