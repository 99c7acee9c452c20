/*
 * Drives the app's server jobs end to end under Robolectric against Foobar2000Stub servers on
 * loopback: the first-run wizard's manual and search paths, the server manager's add, modify,
 * check, delete and wake actions, the free build's two-server limit, switching servers and the
 * disconnected dialog. Each test starts stubs through standIn, saves servers through the app's own
 * database code or drives the screens, then polls with AppHost.waitFor until a toast, dialog, list
 * or the stub's state matches. serverManager must run before tapPreference, since it sets the main
 * and prefs fields that later steps read.
 */
package com.jalrerix.foobar2000controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.jalrerix.foobar2000controller.common.DataHelper;
import com.jalrerix.foobar2000controller.common.DiscoverFoobar;
import com.jalrerix.foobar2000controller.common.activity.Preferences;
import com.jalrerix.foobar2000controller.common.wizard.DatabaseHelper;
import com.jalrerix.foobar2000controller.common.wizard.ServerWizardActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.ForType;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.Callable;

import foobar2000.Foobar2000Stub;

/** Server jobs: the wizard (manual and search), the server manager, switching servers, Wake-on-LAN. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServersTest.ManagedDialogs.class)
public class ServersTest {

	/**
	 * The host's managed dialogs as Android has them: showDialog creates the dialog before onPrepareDialog, which
	 * runs on each show (Robolectric's runs onPrepareDialog first, where the wizard finds no views yet).
	 */
	@Implements(Activity.class)
	public static class ManagedDialogs extends ShadowActivity {
		/**
		 * The real Activity behind this shadow; reflector calls go to its own onCreateDialog and
		 * onPrepareDialog.
		 */
		@RealObject
		private Activity activity;
		/**
		 * One dialog per id for this activity: it is created on the first showDialog and reused on
		 * every later one, so what a dialog holds carries over between shows.
		 */
		private final HashMap<Integer, Dialog> dialogs = new HashMap<Integer, Dialog>();

		@Implementation
		@Override
		protected boolean showDialog(int id, Bundle args) {
			Dialog dialog = dialogs.get(id);
			if (dialog == null) {
				// reflector reaches the activity's protected callback directly, running the app's
				// own override rather than a shadow.
				dialog = reflector(DialogCallbacks.class, activity).onCreateDialog(id, args);
				// Nothing is cached on null, so a later showDialog with the same id asks
				// onCreateDialog again.
				if (dialog == null)
					return false;
				// create() builds the content views now, so findViewById inside onPrepareDialog
				// finds the wizard's fields.
				dialog.create();
				dialogs.put(id, dialog);
			}
			// Runs on every show, the first included, and always after the dialog exists.
			reflector(DialogCallbacks.class, activity).onPrepareDialog(id, dialog, args);
			dialog.show();
			return true;
		}

		/**
		 * Lets reflector call Activity's protected dialog callbacks by name.
		 */
		@ForType(Activity.class)
		interface DialogCallbacks {
			Dialog onCreateDialog(int id, Bundle args);

			void onPrepareDialog(int id, Dialog dialog, Bundle args);
		}
	}

	/**
	 * Set by serverManager and used after the manager screen is done, e.g. to open its menu or to
	 * check its song.
	 */
	private Activity main;
	/**
	 * The settings screen serverManager opens; tapPreference needs it.
	 */
	private PreferenceActivity prefs;
	/**
	 * Every stub this test started, so each one is stopped even when the test fails.
	 */
	private final ArrayList<Foobar2000Stub> stubs = new ArrayList<Foobar2000Stub>();

	/** Stops the stand-ins, then lets the app's threads post their last results while this test's host lives. */
	@After
	public void stopStandIns() throws Exception {
		for (Foobar2000Stub stub : stubs)
			stub.stop();
		// The condition only turns true once 2500 ms have passed, so this is a fixed wait whatever
		// the app does.
		final long end = System.currentTimeMillis() + 2500;
		AppHost.waitFor("the app's threads to end", new Callable<Boolean>() {
			public Boolean call() {
				return System.currentTimeMillis() > end;
			}
		});
	}

	/**
	 * null user and pass start a stub without login; the tests that count magic packets pass 9 as
	 * wolPort, the others 0.
	 */
	private Foobar2000Stub standIn(String user, String pass, int wolPort) throws Exception {
		Foobar2000Stub stub = StandIn.start(user, pass, wolPort);
		stubs.add(stub);
		return stub;
	}

	@Test
	public void wizardManualTestAndDoneSaveServerAndMainScreenShowsStandInSong() throws Exception {
		final Foobar2000Stub stub = standIn(null, null, 0);
		// The wizard now shows the choice between manual entry and search.
		final Activity wizard = choosePage();
		wizard.findViewById(R.id.manual_button).performClick();
		type(wizard, R.id.ip_manual, "127.0.0.1");
		type(wizard, R.id.port_manual, String.valueOf(stub.getPort()));
		type(wizard, R.id.name_manual, "PC");
		wizard.findViewById(R.id.test_server_manual).performClick();
		// The test button must report success before Done is pressed.
		waitForToast(wizard.getString(R.string.connected_successfully));
		wizard.findViewById(R.id.add_server_manual_done).performClick();
		// After Done the flipper shows child 7, and the server is already saved and selected
		// before Finish.
		assertEquals(7, ((ViewFlipper) wizard.findViewById(R.id.ViewFlipper1)).getDisplayedChild());
		HashMap<String, String> saved = servers().get(0);
		// One joined string shows ip, port and name together when the check fails.
		assertEquals("127.0.0.1:" + stub.getPort() + " PC", saved.get("ip") + ":" + saved.get("port") + " " + saved.get("name"));
		assertEquals(Long.parseLong(saved.get("id")), Preferences.getLongPreference("selectedServerId", wizard));
		wizard.findViewById(R.id.last_step_finish_button).performClick();
		// follow returns the activity the wizard started, expected to be the main screen.
		final Activity main = AppHost.follow(wizard);
		assertTrue(main instanceof MainActivity);
		playShowsSong(main, stub);
	}

	@Test
	public void wizardSearchAsksForIpThenFindsStandInOnLoopbackAndSavesItWithPassword() throws Exception {
		Foobar2000Stub stub = standIn("fb", "secret", 0);
		final Activity wizard = choosePage();
		wizard.findViewById(R.id.auto_button).performClick();
		// The first search opens the dialog for an address and port; the search itself runs on the
		// second click, once both are filled in.
		wizard.findViewById(R.id.search_server_button).performClick();
		AlertDialog ask = waitForDialog(wizard.getString(R.string.set_ip_and_port_title));
		((EditText) ask.findViewById(R.id.set_ip_ipaddress)).setText("127.0.0.1");
		((EditText) ask.findViewById(R.id.set_port)).setText(String.valueOf(stub.getPort()));
		click(ask, DialogInterface.BUTTON_POSITIVE);
		wizard.findViewById(R.id.search_server_button).performClick();
		final ListView found = (ListView) wizard.findViewById(R.id.discovered_servers_list);
		// The progress bar hides when the search has ended, so the list is final after this.
		AppHost.waitFor("the search to end", new Callable<Boolean>() {
			public Boolean call() {
				return !wizard.findViewById(R.id.auto_search_progressbar).isShown();
			}
		});
		assertEquals(1, found.getAdapter().getCount());
		assertEquals("127.0.0.1 *", found.getAdapter().getItem(0));
		// Tapping the found row opens the dialog that names the new server and takes its login.
		found.performItemClick(null, 0, 0);
		AlertDialog name = waitForDialog(wizard.getString(R.string.add_new_server_));
		((EditText) name.findViewById(R.id.server_name_input)).setText("PC");
		((EditText) name.findViewById(R.id.server_user_input)).setText("fb");
		((EditText) name.findViewById(R.id.server_pass_input)).setText("secret");
		click(name, DialogInterface.BUTTON_POSITIVE);
		HashMap<String, String> saved = servers().get(0);
		// The saved row must carry the login typed in the dialog, or the stub would refuse the
		// app.
		assertEquals("127.0.0.1:" + stub.getPort() + " PC fb/secret", saved.get("ip") + ":" + saved.get("port") + " "
				+ saved.get("name") + " " + saved.get("user") + "/" + saved.get("pass"));
		assertEquals(7, ((ViewFlipper) wizard.findViewById(R.id.ViewFlipper1)).getDisplayedChild());
	}

	@Test
	public void serverManagerModifiesThenAddsByFormSetsActiveChecksAndDeletesAndMainScreenFollows() throws Exception {
		Foobar2000Stub stub = standIn(null, null, 0);
		Foobar2000Stub other = standIn(null, null, 0);
		long first = StandIn.saveServer(stub, null, null);
		final Activity df = serverManager();
		modify(df, R.id.serverName, "first");
		// Opens the empty form; addServerButton then adds rather than modifies.
		df.findViewById(R.id.addManualButton).performClick();
		type(df, R.id.serverName, "second");
		type(df, R.id.serverIP, "127.0.0.1");
		type(df, R.id.serverPort, String.valueOf(other.getPort()));
		df.findViewById(R.id.addServerButton).performClick();
		// Adding by the form makes the new server active, told by this toast.
		assertEquals("second is now the active server", ShadowToast.getTextOfLatestToast());
		assertEquals("[first, second]", shownServers(df, 2).toString());
		long second = Long.parseLong(servers().get(1).get("id"));
		assertEquals(second, Preferences.getLongPreference("selectedServerId", df));
		ListView list = (ListView) df.findViewById(R.id.addedServers);
		// Tapping a row makes that server active, checked through selectedServerId.
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertEquals(first, Preferences.getLongPreference("selectedServerId", df));
		list.performItemClick(list.getChildAt(1), 1, 1);
		contextItem(df, 1, R.string.checkServer);
		waitForToast(df.getString(R.string.connected_successfully));
		// Deletes row 0, "first", leaving only "second".
		contextItem(df, 0, R.string.deleteServer);
		assertEquals("[second]", shownServers(df, 1).toString());
		// Back finishes the manager; the main screen must then be connected to other, while stub,
		// the deleted server, was never played.
		df.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(df.isFinishing());
		playShowsSong(main, other);
		assertEquals(Foobar2000Stub.STATE_STOPPED, stub.getPlaybackState());
	}

	@Test
	public void serverManagerCheckTellsWrongPasswordWrongFolderAndConnectionError() throws Exception {
		Foobar2000Stub stub = standIn("fb", "secret", 0);
		StandIn.saveServer(stub, "fb", "secret");
		Activity df = serverManager();
		// Robolectric reports no Wi-Fi, so discovery only shows this toast.
		df.findViewById(R.id.discover).performClick();
		assertEquals(df.getString(R.string.noWifi), ShadowToast.getTextOfLatestToast());
		modify(df, R.id.serverPass, "wrong");
		assertEquals(df.getString(R.string.server_modified_successfully), ShadowToast.getTextOfLatestToast());
		contextItem(df, 0, R.string.checkServer);
		waitForToast(df.getString(R.string.wrong_user_password));
		modify(df, R.id.serverPass, "secret");
		modify(df, R.id.serverFolder, "other");
		contextItem(df, 0, R.string.checkServer);
		waitForToast(df.getString(R.string.wrong_folder));
		// With the stub stopped and the folder restored, only the connection can fail in the next
		// check.
		stub.stop();
		modify(df, R.id.serverFolder, "foobar2000controller");
		contextItem(df, 0, R.string.checkServer);
		waitForToast(df.getString(R.string.connection_error));
	}

	@Test
	public void freeBuildRefusesThirdServerInManagerServerDialogAndWizard() throws Exception {
		Foobar2000Stub stub = standIn(null, null, 0);
		StandIn.saveServer(stub, null, null);
		// Two servers saved, the limit of the free build.
		saveServer("127.0.0.1", stub.getPort(), "other", "", false);
		Activity df = serverManager();
		shownServers(df, 2);
		df.findViewById(R.id.addNewServer).performClick();
		// The manager's add button is refused at once with this dialog.
		waitForDialog(df.getString(R.string.numOfServersExceeded));
		df.findViewById(R.id.addManualButton).performClick();
		type(df, R.id.serverName, "third");
		df.findViewById(R.id.addServerButton).performClick();
		// The form's add is refused too; the negative button closes the dialog without saving.
		AlertDialog refused = waitForDialog(df.getString(R.string.numOfServersExceeded));
		click(refused, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(2, servers().size());
		shadowOf(main).clickMenuItem(R.id.change_server);
		// The neutral button of the chooser opens the manager.
		click(waitForDialog(main.getString(R.string.choose_server)), DialogInterface.BUTTON_NEUTRAL);
		assertTrue(AppHost.follow(main) instanceof DiscoverFoobar);
		// The wizard, opened from settings, shows the same refusal on start.
		Activity wizard = tapPreference("wizardServers");
		assertTrue(wizard instanceof ServerWizardActivity);
		waitForDialog(wizard.getString(R.string.numOfServersExceeded));
		assertEquals(2, servers().size());
		// Deleting all leaves the manager with an empty list.
		contextItem(df, 0, R.string.deleteAllServers);
		assertEquals("[]", shownServers(df, 0).toString());
	}

	@Test
	public void changeServerFromMenuConnectsToOtherStandIn() throws Exception {
		Foobar2000Stub first = standIn(null, null, 0);
		final Foobar2000Stub second = standIn(null, null, 0);
		StandIn.saveServer(first, null, null);
		saveServer("127.0.0.1", second.getPort(), "second", "", false);
		// This local main shadows the field, which this test leaves unset.
		final Activity main = AppHost.launch();
		shadowOf(main).clickMenuItem(R.id.change_server);
		AlertDialog choose = waitForDialog(main.getString(R.string.choose_server));
		assertEquals("second", String.valueOf(shadowOf(choose).getItems()[0]));
		shadowOf(choose).clickOnItem(0);
		playShowsSong(main, second);
		// Switching must leave the first stub untouched.
		assertEquals(Foobar2000Stub.STATE_STOPPED, first.getPlaybackState());
	}

	@Test
	public void disconnectedDialogTakesFixedIpAndReconnects() throws Exception {
		final Foobar2000Stub stub = standIn(null, null, 0);
		saveServer("127.0.0.2", stub.getPort(), "pc", "", true);
		final Activity main = AppHost.launch();
		AlertDialog dialog = waitForDialog(main.getString(R.string.disconnected));
		((EditText) dialog.findViewById(R.id.ip_field)).setText("127.0.0.1");
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		// The dialog writes the address typed into the saved server itself.
		assertEquals("127.0.0.1", servers().get(0).get("ip"));
		playShowsSong(main, stub);
	}

	@Test
	public void wakeOnLanAutomaticallyAndFromDisconnectedDialogReachesStandIn() throws Exception {
		final Foobar2000Stub stub = standIn(null, null, 9);
		// Nothing listens on port 1, so the app cannot connect and shows the disconnected dialog.
		saveServer("127.0.0.1", 1, "asleep", "00:11:22:AA:BB:CC", true);
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("automatic_wol_preference", true).commit();
		Activity main = AppHost.launch();
		AlertDialog dialog = waitForDialog(main.getString(R.string.disconnected));
		// The automatic wake alone brings the stub's count to 2; the dialog's action adds 2 more.
		waitForMacs(stub, 2);
		dialog.findViewById(R.id.server_more_actions).performClick();
		AppHost.idle();
		shadowOf(waitForDialog(main.getString(R.string.server_actions))).clickOnItem(0);
		waitForMacs(stub, 4);
		waitForToast(main.getString(R.string.WOLsignalSent));
		// A TreeSet drops repeats, so this shows that every packet carried the one MAC saved.
		assertEquals("[00:11:22:AA:BB:CC]", new TreeSet<String>(stub.getWakeOnLanMacs()).toString());
	}

	@Test
	public void serverManagerWakesOneAndAllAndRefusesServerWithoutSubnet() throws Exception {
		Foobar2000Stub stub = standIn(null, null, 9);
		StandIn.saveServer(stub, null, null);
		// A server saved by host name: the manager refuses to wake it with nosubnetWOL.
		saveServer("localhost", stub.getPort(), "byname", "00:11:22:AA:BB:CD", false);
		Activity df = serverManager();
		modify(df, R.id.serverMAC, "00:11:22:AA:BB:CC");
		contextItem(df, 0, R.string.wakeServer);
		waitForToast(df.getString(R.string.WOLsignalSent));
		waitForMacs(stub, 2);
		contextItem(df, 1, R.string.wakeServer);
		assertEquals(df.getString(R.string.nosubnetWOL), ShadowToast.getTextOfLatestToast());
		// Waking all brings 4 packets, all with the first server's MAC, so the server saved by
		// name is skipped here too.
		contextItem(df, 0, R.string.wakeAllServers);
		waitForMacs(stub, 4);
		assertEquals("[00:11:22:AA:BB:CC]", new TreeSet<String>(stub.getWakeOnLanMacs()).toString());
	}

	// ------------------------------------------------------------ helpers

	/** Saves a server through the app's DatabaseHelper; makes it active (as the wizard's Done does) if asked. */
	private static void saveServer(String ip, int port, String name, String mac, boolean active) {
		DatabaseHelper dh = new DatabaseHelper(RuntimeEnvironment.getApplication());
		// The nulls are the fields after port and after mac and the last two, where
		// StandIn.saveServer passes user and pass; servers saved here have no login.
		long id = dh.insert(ip, String.valueOf(port), null, name, mac, null, null, null);
		dh.close();
		// Only active servers get selectedServerId, which the app reads on start.
		if (active)
			Preferences.putLongPreference("selectedServerId", id, RuntimeEnvironment.getApplication());
	}

	/** Play on the main screen: the stand-in plays and the screen shows its song. */
	private static void playShowsSong(final Activity main, final Foobar2000Stub stub) throws Exception {
		AppHost.waitFor("the main screen connected", new Callable<Boolean>() {
			public Boolean call() {
				Dialog front = ShadowDialog.getLatestDialog();
				// Connected means the play button shows and no progress dialog is up in front.
				return main.findViewById(R.id.playButton).isShown() && !(front instanceof ProgressDialog && front.isShowing());
			}
		});
		main.findViewById(R.id.playButton).performClick();
		AppHost.waitFor("the stand-in to play", new Callable<Boolean>() {
			public Boolean call() {
				return stub.getPlayingTitle() != null;
			}
		});
		// Refresh makes the screen fetch the song the stub now plays.
		shadowOf(main).clickMenuItem(R.id.refresh);
		AppHost.waitFor("the stand-in's song on the main screen", new Callable<Boolean>() {
			public Boolean call() {
				return stub.getPlayingTitle().equals(text(main, R.id.track));
			}
		});
	}

	private static void waitForMacs(final Foobar2000Stub stub, final int count) throws Exception {
		AppHost.waitFor(count + " magic packets", new Callable<Boolean>() {
			public Boolean call() {
				// Equality, not at least: a packet beyond count keeps the wait from ending.
				return stub.getWakeOnLanMacs().size() == count;
			}
		});
	}

	/** The server manager's modify on the first server: one field changed, then the form's button. */
	private static void modify(Activity df, int field, String value) throws Exception {
		// The list's adapter is set once the servers are loaded; until then there is nothing to
		// modify.
		AppHost.waitFor("the saved servers", () -> ((ListView) df.findViewById(R.id.addedServers)).getAdapter() != null);
		// shownServers also lays the list out, so contextItem finds row 0 as a child view.
		shownServers(df, ((ListView) df.findViewById(R.id.addedServers)).getAdapter().getCount());
		contextItem(df, 0, R.string.modifyServer);
		type(df, field, value);
		df.findViewById(R.id.addServerButton).performClick();
	}

	/** The main screen, its menu settings, then manage servers in the preferences. */
	private Activity serverManager() throws Exception {
		// Sets main and prefs, which tapPreference and later steps read.
		main = AppHost.launch();
		shadowOf(main).clickMenuItem(R.id.settings);
		prefs = (PreferenceActivity) AppHost.follow(main);
		Activity df = tapPreference("manageServers");
		assertTrue(df instanceof DiscoverFoobar);
		return df;
	}

	/** Taps the preference with the key on the settings screen; returns the activity it brings to front. */
	private Activity tapPreference(String key) {
		ListView list = prefs.getListView();
		// Every preference with the key is clicked; getView builds a row for the click to come
		// from.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) instanceof Preference && key.equals(((Preference) list.getAdapter().getItem(i)).getKey()))
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
		return AppHost.follow(prefs);
	}

	/** The names the server manager lists, once it lists count of them. */
	private static List<String> shownServers(Activity df, final int count) throws Exception {
		final ListView list = (ListView) df.findViewById(R.id.addedServers);
		AppHost.waitFor(count + " servers listed", new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter() != null && list.getAdapter().getCount() == count;
			}
		});
		// A measure and layout at 480x800 make the ListView create its row views, which
		// contextItem reaches by getChildAt.
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < count; i++)
			names.add(((TextView) list.getAdapter().getView(i, null, list)).getText().toString());
		return names;
	}

	/** Long-presses the server manager's row and picks the context menu item titled with the string. */
	private static void contextItem(Activity df, int position, int title) {
		ListView list = (ListView) df.findViewById(R.id.addedServers);
		// The row must already be laid out (see shownServers), else getChildAt gives null.
		list.getChildAt(position).performLongClick();
		// The long press shows the context menu as the latest alert dialog.
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		for (int i = 0; i < shadowOf(menu).getAdapter().getCount(); i++)
			if (df.getString(title).equals(String.valueOf(shadowOf(menu).getAdapter().getItem(i))))
				shadowOf(menu).clickOnItem(i);
		AppHost.idle();
	}

	private static AlertDialog waitForDialog(final String title) throws Exception {
		AppHost.waitFor("dialog " + title, new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
				// Both showing and titled as asked, so an older dialog with the same title that
				// was dismissed does not count.
				return d != null && d.isShowing() && title.equals(String.valueOf(shadowOf(d).getTitle()));
			}
		});
		// Returns the latest dialog again, the one the wait matched unless another opened
		// meanwhile.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** First run: the wizard's welcome page, the next pages (the Wi-Fi question answered no), the choice page. */
	private static Activity choosePage() throws Exception {
		Activity wizard = AppHost.launch();
		assertTrue(wizard instanceof ServerWizardActivity);
		wizard.findViewById(R.id.next_0).performClick();
		// The Wi-Fi question appears only at times; when it does, it is answered no.
		AlertDialog wifi = ShadowAlertDialog.getLatestAlertDialog();
		if (wifi != null && wifi.isShowing())
			click(wifi, DialogInterface.BUTTON_NEGATIVE);
		wizard.findViewById(R.id.next_1).performClick();
		wizard.findViewById(R.id.next_2).performClick();
		return wizard;
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Runs what the click posted to the main looper before the test goes on.
		AppHost.idle();
	}

	private static void waitForToast(final String text) throws Exception {
		AppHost.waitFor("toast " + text, new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	private static ArrayList<HashMap<String, String>> servers() {
		// Reads the database afresh each call, so it sees rows the app saved itself.
		DataHelper dh = new DataHelper(RuntimeEnvironment.getApplication());
		ArrayList<HashMap<String, String>> list = dh.getAllServers();
		dh.close();
		return list;
	}
}
