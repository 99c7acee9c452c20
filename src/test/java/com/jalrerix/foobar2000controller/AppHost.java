package com.jalrerix.foobar2000controller;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** The host's part in tests and the start: launches activities as Android does and reads the screen. */
public class AppHost {

	/** Starts the launcher activity as the home screen does, then each activity started in turn. */
	public static Activity launch() {
		Application app = RuntimeEnvironment.getApplication();
		// Following the launcher activity brings to the front whatever it starts in turn, such as
		// the wizard when no server is saved.
		return follow(start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())));
	}

	/** Creates the activity the intent names, then starts and resumes it unless it finished in onCreate. */
	public static Activity start(Intent intent) {
		try {
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).create();
			// An activity that finishes in onCreate is destroyed and returned without being
			// started or resumed.
			if (controller.get().isFinishing())
				return controller.destroy().get();
			return controller.start().postCreate(null).resume().visible().get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Re-creates the activity as Android does when the phone turns; returns the new one. */
	public static Activity recreate(Activity old) {
		// The activity's controller is read from a private field of Robolectric's shadow, so this
		// depends on that field's name.
		ActivityController<? extends Activity> controller = ReflectionHelpers.getField(shadowOf(old), "controller");
		controller.recreate();
		idle();
		return controller.get();
	}

	/** Brings each activity started since to the front; returns the one in front. */
	public static Activity follow(Activity front) {
		Intent next;
		idle();
		// Each started intent is taken off the queue once, so the loop follows chains of starts
		// until none is left.
		while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			front = start(next);
			idle();
		}
		return front;
	}

	/** Lets the app run, its clock, alarms and services with it, until the condition holds (30 s at most). */
	public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		// Each round moves the app's clock 50 ms and sleeps 50 ms of real time so background
		// threads can progress; this gives about 600 rounds at most.
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
			runServices();
			if (condition.call())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(50);
		}
	}

	/** The dialog in front, once one shows that is not the loading dialog. */
	public static AlertDialog dialog() throws Exception {
		waitFor("a dialog", new Callable<Boolean>() {
			public Boolean call() {
				Dialog d = ShadowDialog.getLatestDialog();
				// ProgressDialog extends AlertDialog, so it has to be excluded by name.
				return d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing();
			}
		});
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Starts and stops the services the app asked for, one instance per class, as Android does. */
	public static void runServices() {
		Application app = RuntimeEnvironment.getApplication();
		// A new Application is created for each test, so the services of an earlier one are
		// dropped and alarms are set to run by themselves again.
		if (servicesApp != app) {
			services.clear();
			servicesApp = app;
			ShadowAlarmManager.setAutoSchedule(true);
		}
		Intent intent;
		// Stops are handled before starts, so a class that was stopped and then started again gets
		// a fresh instance.
		while ((intent = shadowOf(app).getNextStoppedService()) != null) {
			ServiceController<? extends Service> stopped = services.remove(intent.getComponent().getClassName());
			if (stopped != null)
				stopped.destroy();
		}
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			String name = intent.getComponent().getClassName();
			ServiceController<? extends Service> controller = services.get(name);
			try {
				if (controller == null)
					services.put(name, controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create());
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			// Start ids increase across all services and tests and are never reused.
			controller.withIntent(intent).startCommand(0, ++startId);
			// A service that stopped itself during this command is destroyed and dropped, so the
			// next start creates it anew.
			if (shadowOf(controller.get()).isStoppedBySelf())
				services.remove(name).destroy();
		}
	}

	private static final Map<String, ServiceController<? extends Service>> services = new HashMap<String, ServiceController<? extends Service>>();
	private static Application servicesApp;
	private static int startId;

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The texts shown on the screen, in layout order. */
	public static List<String> texts(View view) {
		List<String> out = new ArrayList<String>();
		// Hidden views add nothing, and neither do their children.
		if (!view.isShown())
			return out;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			out.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				out.addAll(texts(((ViewGroup) view).getChildAt(i)));
		return out;
	}
}
