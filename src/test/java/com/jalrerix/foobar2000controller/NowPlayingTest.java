package com.jalrerix.foobar2000controller;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import foobar2000.Foobar2000Stub;

@RunWith(RobolectricTestRunner.class)
public class NowPlayingTest {

	private Foobar2000Stub stub;

	@After
	public void stopStandIn() {
		stub.stop();
	}

	@Test
	public void playButtonStartsStandInAndScreenShowsItsSong() throws Exception {
		stub = StandIn.start(null, null, 0);
		StandIn.saveServer(stub, null, null);
		final Activity main = AppHost.launch();
		main.findViewById(R.id.playButton).performClick();
		AppHost.waitFor("the stand-in to play", new Callable<Boolean>() {
			public Boolean call() {
				return Foobar2000Stub.STATE_PLAYING.equals(stub.getPlaybackState());
			}
		});
		AppHost.waitFor("the song on screen", new Callable<Boolean>() {
			public Boolean call() {
				return stub.getPlayingTitle().equals(((TextView) main.findViewById(R.id.track)).getText().toString());
			}
		});
		assertEquals(stub.getPlayingTitle(), ((TextView) main.findViewById(R.id.track)).getText().toString());
	}
}
