/*
 * Robolectric test of a first launch with no saved server: AppHost.launch follows every activity
 * the launcher starts, and the test expects to end on the server wizard with its view flipper on
 * the first page.
 */
package com.jalrerix.foobar2000controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ViewFlipper;

import com.jalrerix.foobar2000controller.common.wizard.ServerWizardActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Test
	public void firstLaunchWithoutServerShowsWizardWelcome() {
		Activity front = AppHost.launch();
		assertTrue(front instanceof ServerWizardActivity);
		assertEquals(0, ((ViewFlipper) front.findViewById(R.id.ViewFlipper1)).getDisplayedChild());
	}
}
