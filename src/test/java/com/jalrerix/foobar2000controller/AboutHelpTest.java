/*
 * Robolectric tests for the About, Help and release-notes screens. Each test starts a
 * Foobar2000Stub, saves it as the app's server, launches the app through AppHost and reads the
 * texts of the activities or dialogs that result. Because the @After method calls stop on the
 * stub, every test has to go through launch() before anything else.
 */
package com.jalrerix.foobar2000controller;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.preference.PreferenceActivity;

import com.jalrerix.foobar2000controller.common.activity.About;
import com.jalrerix.foobar2000controller.common.activity.Help;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import foobar2000.Foobar2000Stub;

@RunWith(RobolectricTestRunner.class)
public class AboutHelpTest {

	private Foobar2000Stub stub;

	@After
	public void stopStandIn() {
		// Runs after each test; stub is assigned only in launch(), which both tests call first.
		stub.stop();
	}

	@Test
	public void menuOpensAboutAndHelpAndSettingsShowReleaseNotes() throws Exception {
		Activity main = launch();
		shadowOf(main).clickMenuItem(R.id.about);
		// follow idles the main looper and starts each activity that the menu click queued,
		// returning the one in front.
		Activity about = AppHost.follow(main);
		assertTrue(about instanceof About);
		assertTrue(AppHost.texts(about.getWindow().getDecorView()).contains("foobar2000 controller 1.0"));
		shadowOf(main).clickMenuItem(R.id.help);
		Activity help = AppHost.follow(main);
		assertTrue(help instanceof Help);
		assertTrue(AppHost.texts(help.getWindow().getDecorView()).contains(help.getString(R.string.help_text)));
		shadowOf(main).clickMenuItem(R.id.settings);
		PreferenceActivity prefs = (PreferenceActivity) AppHost.follow(main);
		// Tapping this preference opens a dialog; its title and body are then read from all
		// dialogs still showing.
		PreferencesTest.tap(prefs, "release_notes_preference");
		assertTrue(dialogTexts().contains("Release notes"));
		// The body is the two string resources joined with no separator.
		assertTrue(dialogTexts().contains(main.getString(R.string.last_release) + main.getString(R.string.release)));
	}

	@Test
	public void releaseNotesShowOnceTheAppIsUpgraded() throws Exception {
		launch();
		// A fresh install at version 1.0 shows no "New in version" notes on launch.
		assertFalse(dialogTexts().contains("New in version 1.0"));
		Application app = RuntimeEnvironment.getApplication();
		// Editing the package manager's own PackageInfo makes the next launch see version code 2,
		// name 1.1, so the app treats it as an upgrade and shows the notes.
		PackageInfo installed = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
		installed.versionCode = 2;
		installed.versionName = "1.1";
		// Launched again directly, not through launch(), so the same stub and saved server stay in
		// place.
		AppHost.launch();
		assertTrue(dialogTexts().contains("New in version 1.1"));
		assertTrue(dialogTexts().contains(app.getString(R.string.last_release) + app.getString(R.string.release)));
	}

	private Activity launch() throws Exception {
		stub = StandIn.start(null, null, 0);
		StandIn.saveServer(stub, null, null);
		return AppHost.launch();
	}

	/** The texts of the dialogs on screen. */
	private static List<String> dialogTexts() {
		List<String> out = new ArrayList<String>();
		// The isShowing check drops dialogs that were shown earlier but have since closed.
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog.isShowing())
				out.addAll(AppHost.texts(dialog.getWindow().getDecorView()));
		return out;
	}
}
