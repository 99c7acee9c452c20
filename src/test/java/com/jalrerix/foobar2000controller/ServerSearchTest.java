/*
 * Runs the server manager's LAN discovery against an interface created for the test. One stub
 * listens on that subnet, and another is already saved as the existing server. Before each test,
 * setup refuses to run unless the network namespace holds only the loopback link, then creates a
 * veth pair and gives its device end two addresses. Teardown stops every stub started and deletes
 * the link if it was made. The test opens settings, follows to the discovery screen, scans, picks
 * the single result and saves it, then checks that it became the active server.
 */
package com.jalrerix.foobar2000controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrerix.foobar2000controller.common.DataHelper;
import com.jalrerix.foobar2000controller.common.DiscoverFoobar;
import com.jalrerix.foobar2000controller.common.activity.Preferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import foobar2000.Foobar2000Stub;

/**
 * The server manager's LAN search, confined to the test's own network namespace: a veth pair whose eth0 holds
 * 10.99.0.2 (the device) and 10.99.0.7 (the stand-in's host); nothing answers on the other addresses of the
 * subnet, so each of them times out as an absent host does on a LAN.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerSearchTest {

	/**
	 * Set only once the veth link exists, so teardown deletes only a link this test created.
	 */
	private boolean hostMade;
	/**
	 * Each stub started by the test, kept so teardown can stop it.
	 */
	private final ArrayList<Foobar2000Stub> stubs = new ArrayList<Foobar2000Stub>();

	/** Makes the test host, only inside a network namespace that has nothing but lo (never the machine's own). */
	@Before
	public void makeTestHost() throws Exception {
		// Each line of /proc/net/dev that contains a colon names an interface before the colon;
		// the header lines have none.
		List<String> links = new ArrayList<String>();
		for (String line : Files.readAllLines(Paths.get("/proc/net/dev")))
			if (line.contains(":"))
				links.add(line.substring(0, line.indexOf(':')).trim());
		// The list's string form must be exactly [lo], or the test refuses to change the network.
		if (!links.toString().equals("[lo]"))
			throw new AssertionError("ServerSearchTest adds a test host only in a network namespace with only lo "
					+ "(run it under unshare -n as .ci/run does); this one has " + links);
		ip("link", "add", "eth0", "type", "veth", "peer", "name", "fbpeer0");
		// Set right after the link is added, so a failure in a later ip step still leads to the
		// link's removal.
		hostMade = true;
		// Both addresses sit in the same /24 on eth0, one for the app and one for the LAN stub, so
		// a scan of that subnet reaches the stub locally.
		ip("addr", "add", "10.99.0.2/24", "dev", "eth0");
		ip("addr", "add", "10.99.0.7/24", "dev", "eth0");
		// Both ends of the pair must be up before the addresses can be used.
		ip("link", "set", "fbpeer0", "up");
		ip("link", "set", "eth0", "up");
	}

	@After
	public void removeTestHost() throws Exception {
		for (Foobar2000Stub stub : stubs)
			stub.stop();
		// Deleting one end of a veth pair also removes its peer.
		if (hostMade)
			ip("link", "del", "eth0");
	}

	/**
	 * Runs the ip tool with these arguments, sharing the test's output streams, and fails the test
	 * on a non-zero exit code.
	 */
	private static void ip(String... args) throws Exception {
		List<String> command = new ArrayList<String>();
		command.add("ip");
		for (String arg : args)
			command.add(arg);
		Process p = new ProcessBuilder(command).inheritIO().start();
		if (p.waitFor() != 0)
			throw new AssertionError("failed: " + command);
	}

	@Test
	public void managerSearchOnWifiFindsStandInOnSubnetAndSavesItAsActive() throws Exception {
		Foobar2000Stub saved = StandIn.start(null, null, 0);
		// This stub listens on the second address given to eth0, at port 8888, and serves files
		// from stubs/music.
		Foobar2000Stub lan = new Foobar2000Stub("10.99.0.7", 8888, null, null, null, new File("stubs/music"), 0);
		stubs.add(saved);
		stubs.add(lan);
		lan.start();
		StandIn.saveServer(saved, null, null);
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Reports a connected Wi-Fi network as the active one, the network kind the manager's
		// search is expected to run on.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		Activity main = AppHost.launch();
		shadowOf(main).clickMenuItem(R.id.settings);
		PreferenceActivity prefs = (PreferenceActivity) AppHost.follow(main);
		ListView items = prefs.getListView();
		// Finds the preference keyed manageServers in the settings list and taps its row, which
		// starts the next screen.
		for (int i = 0; i < items.getAdapter().getCount(); i++)
			if (items.getAdapter().getItem(i) instanceof Preference && "manageServers".equals(((Preference) items.getAdapter().getItem(i)).getKey()))
				items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
		// follow returns the activity started next, and it must be the discovery screen.
		Activity df = AppHost.follow(prefs);
		assertTrue(df instanceof DiscoverFoobar);
		df.findViewById(R.id.discover).performClick();
		// 10.99.0.1 to .254: each absent host times out at NetworkHelper.TIMEOUT, about a minute in all; the main
		// looper runs the task's posts as they come (the app's clock stands still meanwhile).
		String done = df.getString(R.string.foundXservers).replace("{0}", "1");
		// Polls for at most two minutes of wall-clock time, idling the main looper between checks
		// so the scan's posts run.
		long end = System.currentTimeMillis() + 120000;
		while (!ShadowToast.showedToast(done) && System.currentTimeMillis() < end) {
			AppHost.idle();
			Thread.sleep(10);
		}
		assertTrue("toast " + done, ShadowToast.showedToast(done));
		ListView found = (ListView) df.findViewById(R.id.serversFound);
		assertEquals(1, found.getAdapter().getCount());
		TextView row = (TextView) found.getAdapter().getView(0, null, found);
		// The row ends with an empty MAC field.
		assertEquals("IP: 10.99.0.7\nPort: 8888\nFolder: foobar2000controller/\nMAC: ", row.getText().toString());
		// Tapping the result fills the address, port and folder fields of the add form.
		found.performItemClick(row, 0, 0);
		assertEquals("10.99.0.7:8888/foobar2000controller", text(df, R.id.serverIP) + ":" + text(df, R.id.serverPort) + "/" + text(df, R.id.serverFolder));
		((EditText) df.findViewById(R.id.serverName)).setText("found");
		df.findViewById(R.id.addServerButton).performClick();
		assertEquals("found is now the active server", ShadowToast.getTextOfLatestToast());
		DataHelper dh = new DataHelper(df);
		// Index 1 is the found server, since the stub saved earlier holds the first row.
		HashMap<String, String> server = dh.getAllServers().get(1);
		dh.close();
		assertEquals("10.99.0.7:8888/foobar2000controller found", server.get("ip") + ":" + server.get("port") + "/" + server.get("folder") + " " + server.get("name"));
		// The new row's id must now be the selectedServerId preference.
		assertEquals(Long.parseLong(server.get("id")), Preferences.getLongPreference("selectedServerId", df));
		final ListView servers = (ListView) df.findViewById(R.id.addedServers);
		// The added-servers list updates asynchronously, so its count is polled until both servers
		// are listed.
		AppHost.waitFor("the manager to list the found server", new Callable<Boolean>() {
			public Boolean call() {
				return servers.getAdapter().getCount() == 2;
			}
		});
		assertEquals("found", ((TextView) servers.getAdapter().getView(1, null, servers)).getText().toString());
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
