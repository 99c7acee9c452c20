package com.jalrerix.foobar2000controller;

import android.app.Application;
import android.preference.PreferenceManager;

import com.jalrerix.foobar2000controller.common.wizard.DatabaseHelper;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;

import foobar2000.Foobar2000Stub;

/** Test helper: the foobar2000 stand-in of stubs/ on loopback, and a server saved for it by the app's own code. */
public class StandIn {

	/** Starts the stand-in on an ephemeral port of 127.0.0.1 with stubs/music; user and pass may be null. */
	public static Foobar2000Stub start(String user, String pass, int wolPort) throws IOException {
		// Port 0 takes an ephemeral port and a null folder takes the default one. stubs/music is
		// resolved from the working directory.
		Foobar2000Stub stub = new Foobar2000Stub("127.0.0.1", 0, null, user, pass, new File("stubs/music"), wolPort);
		stub.start();
		return stub;
	}

	/** Saves the stand-in as a server and makes it active, as the wizard's Done does; returns its id. */
	public static long saveServer(Foobar2000Stub stub, String user, String pass) {
		Application app = RuntimeEnvironment.getApplication();
		DatabaseHelper dh = new DatabaseHelper(app);
		// The port is known only after start() and is stored as text.
		long id = dh.insert("127.0.0.1", String.valueOf(stub.getPort()), null, "stand-in", null, null, user, pass);
		dh.close();
		// commit() writes the preference before returning, so the app finds the selected server as
		// soon as it starts.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("selectedServerId", id).commit();
		return id;
	}
}
