/*
 * Robolectric test of the AdvancedQuery activity started directly by intent. It taps through the
 * stub's library tree, steps back, and after each step checks both the rows on screen and the
 * library path the stub records.
 */
package com.jalrerix.foobar2000controller;

import static com.jalrerix.foobar2000controller.UserTouch.*;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.jalrerix.foobar2000controller.common.activity.AdvancedQuery;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import foobar2000.Foobar2000Stub;

@RunWith(RobolectricTestRunner.class)
public class AdvancedQueryTest {

	private Foobar2000Stub stub;

	@After
	public void stopStandIn() {
		stub.stop();
	}

	@Test
	public void advancedQueryStepsThroughTheLibraryAndBackToTheSongs() throws Exception {
		stub = StandIn.start(null, null, 0);
		StandIn.saveServer(stub, null, null);
		// Started with AppHost.start, not launch, so no launcher activity or server wizard comes
		// first.
		Activity query = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), AdvancedQuery.class));
		ListView list = (ListView) query.findViewById(R.id.advancedQuery);
		showsRows(list, "Aurora Tones", "Low Frequency Club");
		tap(list, "Aurora Tones");
		showsRows(list, "Morning Set", "Night Set");
		query.findViewById(R.id.stepBack).performClick();
		showsRows(list, "Aurora Tones", "Low Frequency Club");
		// Stepping back to the root leaves the stub's library path empty.
		assertEquals(0, stub.getLibraryPath().size());
		tap(list, "Low Frequency Club");
		showsRows(list, "Basement");
		tap(list, "Basement");
		showsRows(list, "Rumble", "Thump");
		// The path lists each folder tapped since the root, in order.
		assertEquals(Arrays.asList("Low Frequency Club", "Basement"), stub.getLibraryPath());
	}
}
