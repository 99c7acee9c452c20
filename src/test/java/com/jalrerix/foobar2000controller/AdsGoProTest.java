/*
 * Robolectric tests of the free version's Pro upsell: the ad banner on the now-playing page, the
 * background thread that later hides it, and the disabled settings and dialogs that send the user
 * to the Pro page in the market. Toggler threads are counted by scanning every live thread's
 * stack. Market launches are read from the application's queue of started activities after the
 * positive button of the latest alert dialog is clicked.
 */
package com.jalrerix.foobar2000controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.support.v4.view.ViewPager;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

import foobar2000.Foobar2000Stub;

@RunWith(RobolectricTestRunner.class)
public class AdsGoProTest {

	/**
	 * The data string that every Go Pro path is expected to open with ACTION_VIEW.
	 */
	private static final String MARKET = "market://details?id=com.jalrerix.foobar2000controllerpro";

	private Foobar2000Stub stub;

	@After
	public void stopStandIn() {
		stub.stop();
	}

	@Test
	@Config(qualifiers = "land")
	public void bannerShowsOnNowPlayingAndTheAdTogglerHidesIt() throws Exception {
		stub = StandIn.start(null, null, 0);
		StandIn.saveServer(stub, null, null);
		Activity main = AppHost.launch();
		final View ad = main.findViewById(R.id.ad);
		assertEquals(View.VISIBLE, ad.getVisibility());
		ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
		// The page switches without animation, then the looper idles, so the page change can hide
		// the banner before the check.
		pager.setCurrentItem(MainActivity.PLAYLIST, false);
		AppHost.idle();
		assertEquals(View.GONE, ad.getVisibility());
		pager.setCurrentItem(MainActivity.NOW_PLAYING, false);
		AppHost.idle();
		assertEquals(View.VISIBLE, ad.getVisibility());
		// The toggler hides the banner on its own schedule, so the test polls with waitFor, which
		// advances the main looper's clock 50 ms per round.
		AppHost.waitFor("the ad toggler to hide the banner", new Callable<Boolean>() {
			public Boolean call() {
				return ad.getVisibility() == View.GONE;
			}
		});
		// Taken while this screen's toggler runs. After recreation the test waits until the count
		// equals this value again.
		final int togglers = adTogglers();
		AppHost.recreate(main); // the phone turns: the old screen's toggler ends with it
		AppHost.waitFor("the old screen's toggler to end", new Callable<Boolean>() {
			public Boolean call() {
				return adTogglers() == togglers;
			}
		});
	}

	/** The running threads of the ad toggler (also those left by an earlier test's app). */
	private static int adTogglers() {
		// A thread counts once if any of its frames belongs to a nested or anonymous class of Ads.
		// For example, a thread with two Ads$1 frames counts 1, because the break leaves its stack
		// at the first match.
		int n = 0;
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
			for (StackTraceElement frame : stack)
				if (frame.getClassName().startsWith(Ads.class.getName() + "$")) {
					n++;
					break;
				}
		return n;
	}

	@Test
	public void goProSettingAndServerLimitDialogsOpenTheMarketAndProSettingStaysOff() throws Exception {
		stub = StandIn.start(null, null, 0);
		StandIn.saveServer(stub, null, null);
		// Called twice before launch. The add-server and wizard steps below then expect a
		// server-limit dialog instead of a new server.
		StandIn.saveServer(stub, null, null);
		Activity main = AppHost.launch();
		shadowOf(main).clickMenuItem(R.id.settings);
		PreferenceActivity prefs = (PreferenceActivity) AppHost.follow(main);
		Preference media_buttons = prefs.findPreference("media_buttons_general");
		// The media-buttons preference must be disabled and titled as Pro only.
		assertFalse(media_buttons.isEnabled());
		assertEquals("Media buttons - Pro version only", media_buttons.getTitle().toString());
		PreferencesTest.tap(prefs, "go_pro_preference");
		assertMarketOpensOnPositive();
		PreferencesTest.tap(prefs, "manageServers");
		Activity servers = AppHost.follow(prefs);
		// Adding a server from the server list is expected to open the limit dialog.
		servers.findViewById(R.id.addNewServer).performClick();
		assertMarketOpensOnPositive();
		PreferencesTest.tap(prefs, "wizardServers");
		// The wizard's activity is not needed; only the dialog it shows is checked.
		AppHost.follow(prefs);
		assertMarketOpensOnPositive();
	}

	/** Taps OK / Go Pro in the dialog on screen: the market's Pro page opens. */
	private static void assertMarketOpensOnPositive() {
		// getLatestAlertDialog gives the last alert dialog created, so each call checks the dialog
		// the preceding tap opened.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.idle();
		// getNextStartedActivity removes the intent from the queue, so each check reads only what
		// this positive button started.
		Intent market = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals(MARKET, market.getDataString());
	}
}
