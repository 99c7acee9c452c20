package com.jalrerix.foobar2000controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.jalrerix.foobar2000controller.common.DataHelper;
import com.jalrerix.foobar2000controller.common.activity.Preferences;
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
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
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
		@RealObject
		private Activity activity;
		private final HashMap<Integer, Dialog> dialogs = new HashMap<Integer, Dialog>();

		@Implementation
		@Override
		protected boolean showDialog(int id, Bundle args) {
			Dialog dialog = dialogs.get(id);
			if (dialog == null) {
				dialog = reflector(DialogCallbacks.class, activity).onCreateDialog(id, args);
				if (dialog == null)
					return false;
				dialog.create();
				dialogs.put(id, dialog);
			}
			reflector(DialogCallbacks.class, activity).onPrepareDialog(id, dialog, args);
			dialog.show();
			return true;
		}

		@ForType(Activity.class)
		interface DialogCallbacks {
			Dialog onCreateDialog(int id, Bundle args);

			void onPrepareDialog(int id, Dialog dialog, Bundle args);
		}
	}

	private final ArrayList<Foobar2000Stub> stubs = new ArrayList<Foobar2000Stub>();

	@After
	public void stopStandIns() {
		for (Foobar2000Stub stub : stubs)
			stub.stop();
	}

	private Foobar2000Stub standIn(String user, String pass, int wolPort) throws Exception {
		Foobar2000Stub stub = StandIn.start(user, pass, wolPort);
		stubs.add(stub);
		return stub;
	}

	@Test
	public void wizardManualTestAndDoneSaveServerAndMainScreenShowsStandInSong() throws Exception {
		final Foobar2000Stub stub = standIn(null, null, 0);
		final Activity wizard = choosePage();
		wizard.findViewById(R.id.manual_button).performClick();
		type(wizard, R.id.ip_manual, "127.0.0.1");
		type(wizard, R.id.port_manual, String.valueOf(stub.getPort()));
		type(wizard, R.id.name_manual, "PC");
		wizard.findViewById(R.id.test_server_manual).performClick();
		waitForToast(wizard.getString(R.string.connected_successfully));
		wizard.findViewById(R.id.add_server_manual_done).performClick();
		assertEquals(7, ((ViewFlipper) wizard.findViewById(R.id.ViewFlipper1)).getDisplayedChild());
		HashMap<String, String> saved = servers().get(0);
		assertEquals("127.0.0.1:" + stub.getPort() + " PC", saved.get("ip") + ":" + saved.get("port") + " " + saved.get("name"));
		assertEquals(Long.parseLong(saved.get("id")), Preferences.getLongPreference("selectedServerId", wizard));
		wizard.findViewById(R.id.last_step_finish_button).performClick();
		final Activity main = AppHost.follow(wizard);
		assertTrue(main instanceof MainActivity);
		main.findViewById(R.id.playButton).performClick();
		AppHost.waitFor("the stand-in's song on the main screen", new Callable<Boolean>() {
			public Boolean call() {
				return stub.getPlayingTitle() != null && stub.getPlayingTitle().equals(text(main, R.id.track));
			}
		});
	}

	@Test
	public void wizardSearchAsksForIpThenFindsStandInOnLoopbackAndSavesItWithPassword() throws Exception {
		Foobar2000Stub stub = standIn("fb", "secret", 0);
		final Activity wizard = choosePage();
		wizard.findViewById(R.id.auto_button).performClick();
		wizard.findViewById(R.id.search_server_button).performClick();
		AlertDialog ask = waitForDialog(wizard.getString(R.string.set_ip_and_port_title));
		((EditText) ask.findViewById(R.id.set_ip_ipaddress)).setText("127.0.0.1");
		((EditText) ask.findViewById(R.id.set_port)).setText(String.valueOf(stub.getPort()));
		click(ask, DialogInterface.BUTTON_POSITIVE);
		wizard.findViewById(R.id.search_server_button).performClick();
		final ListView found = (ListView) wizard.findViewById(R.id.discovered_servers_list);
		AppHost.waitFor("the search to end", new Callable<Boolean>() {
			public Boolean call() {
				return !wizard.findViewById(R.id.auto_search_progressbar).isShown();
			}
		});
		assertEquals(1, found.getAdapter().getCount());
		assertEquals("127.0.0.1 *", found.getAdapter().getItem(0));
		found.performItemClick(null, 0, 0);
		AlertDialog name = waitForDialog(wizard.getString(R.string.add_new_server_));
		((EditText) name.findViewById(R.id.server_name_input)).setText("PC");
		((EditText) name.findViewById(R.id.server_user_input)).setText("fb");
		((EditText) name.findViewById(R.id.server_pass_input)).setText("secret");
		click(name, DialogInterface.BUTTON_POSITIVE);
		HashMap<String, String> saved = servers().get(0);
		assertEquals("127.0.0.1:" + stub.getPort() + " PC fb/secret", saved.get("ip") + ":" + saved.get("port") + " "
				+ saved.get("name") + " " + saved.get("user") + "/" + saved.get("pass"));
		assertEquals(7, ((ViewFlipper) wizard.findViewById(R.id.ViewFlipper1)).getDisplayedChild());
	}

	// ------------------------------------------------------------ helpers

	private static AlertDialog waitForDialog(final String title) throws Exception {
		AppHost.waitFor("dialog " + title, new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
				return d != null && d.isShowing() && title.equals(String.valueOf(shadowOf(d).getTitle()));
			}
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** First run: the wizard's welcome page, the next pages (the Wi-Fi question answered no), the choice page. */
	private static Activity choosePage() throws Exception {
		Activity wizard = AppHost.launch();
		assertTrue(wizard instanceof ServerWizardActivity);
		wizard.findViewById(R.id.next_0).performClick();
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
		DataHelper dh = new DataHelper(RuntimeEnvironment.getApplication());
		ArrayList<HashMap<String, String>> list = dh.getAllServers();
		dh.close();
		return list;
	}
}
