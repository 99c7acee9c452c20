/*
 * Adds the URI this activity was started with to the selected server's playlist, then reopens the
 * main screen with that URI. The network call runs on a new thread, and a Handler created here
 * hands control back to the main thread once it returns. Only then does this activity finish and
 * launch MainActivity.
 */
package com.jalrerix.foobar2000controller.common.integration.service;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import com.jalrerix.foobar2000controller.MainActivity;
import com.jalrerix.foobar2000controller.common.Foovar;
import com.jalrerix.foobar2000controller.common.PlayControl;
import com.jalrerix.foobar2000controller.common.api.Fb2kAPI;
import com.jalrerix.foobar2000controller.common.holder.Server;

public class PlaylistRadioReceiver extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		// The intent's data URI is the item to add; its string form goes both to the server and to
		// the "url" extra.
		final Uri data = intent.getData();

		Server server = PlayControl.getSelectedServer(this);
		final Foovar foo = PlayControl.createFoovar(this, server);

		// Created in onCreate on the main thread, so the Runnable posted to it later runs on the
		// main thread too.
		final Handler uiThreadCallback = new Handler();
		final Runnable runInUIThread = new Runnable() {
			@Override
			public void run() {
				PlaylistRadioReceiver.this.finish();
				Intent newIntent = new Intent(PlaylistRadioReceiver.this, MainActivity.class);
				// With CLEAR_TOP plus SINGLE_TOP, an existing MainActivity in the task has the
				// activities above it cleared and gets this intent in onNewIntent instead of being
				// recreated.
				newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				newIntent.putExtra("source", "PlaylistRadioReceiver");
				newIntent.putExtra("url", data.toString());
				startActivity(newIntent);
			}
		};

		new Thread() {
			@Override
			public void run() {
				// Runs off the main thread because it talks to the server.
				Fb2kAPI.AddFileToPlaylist(foo, data.toString());
				// Posted only after the add call returns, so the main screen opens once the
				// request has finished.
				uiThreadCallback.post(runInUIThread);
			}
		}.start();
	}
}
