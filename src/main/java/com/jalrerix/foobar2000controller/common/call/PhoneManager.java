/*
 * Broadcast receiver that applies the call options through a Foovar connection. onReceive creates
 * the Foovar and takes a snapshot of the pausedByCall and mutedByCall preferences. A worker thread
 * checks the connection and posts back to the receiving thread, which loads the ring, answer and
 * end options and starts RequestInfo. RequestInfo's onPreExecute reads the call state and, if the
 * call is already idle, restores playback locally and cancels the task. Otherwise doInBackground
 * fetches the player state from the server and onPostExecute pauses, mutes or restores according
 * to the call state. Toggles are sent on separate threads through PlayControl, while the flags are
 * written at once.
 */
package com.jalrerix.foobar2000controller.common.call;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.telephony.TelephonyManager;

import com.jalrerix.foobar2000controller.common.Foovar;
import com.jalrerix.foobar2000controller.common.PlayControl;
import com.jalrerix.foobar2000controller.common.activity.Preferences;

public class PhoneManager extends BroadcastReceiver {
	private Context context;
	private TelephonyManager tm;
	private Foovar foo;
	private boolean pausedByCall;
	private boolean mutedByCall;
	private int onRing;
	private int onEnd;
	private int onAnswer;
	private String volume;
	private int playingState;

	private static final int NOTHING = 0;
	private static final int PAUSE = 1;
	private static final int PLAY = 1;
	private static final int MUTE = 2;
	private boolean lastVersion;
	private Intent intent;

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent != null) {
			this.context = context;
			this.intent = intent;
			try {
				// The Handler is created on the thread running onReceive, so the posted runnable,
				// and with it getActions and the AsyncTask start, run on that thread and not on
				// the worker.
				final Handler uiThreadCallback = new Handler();
				foo = PlayControl.createFoovar(context, null);
				pausedByCall = Preferences.getBooleanPreference("pausedByCall",context);
				mutedByCall = Preferences.getBooleanPreference("mutedByCall",context);
				final Runnable runInUIThread = new Runnable() {
					@Override
					public void run() {
						getActions();
						new RequestInfo().execute();
					}
				};
				new Thread() {
					@Override
					public void run() {
						// When createFoovar returns null, nothing further happens for this
						// broadcast.
						if (foo != null) {
							// Check if foo is connected
							foo.isConnected();
							uiThreadCallback.post(runInUIThread);
						}
					}
				}.start();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void getActions() {
		String onRing = Preferences.getStringPreference("on_ring", context);
		// An empty value selects the default: PLAY (1) for ring and end, NOTHING for answer. Any
		// other text is parsed as the action number.
		if (onRing.equals("")) {
			this.onRing = PLAY;
		} else {
			this.onRing = Integer.parseInt(onRing);
		}
		String onAnswer = Preferences.getStringPreference("on_answer", context);
		if (onAnswer.equals("")) {
			this.onAnswer = NOTHING;
		} else {
			this.onAnswer = Integer.parseInt(onAnswer);
		}
		String onEnd = Preferences.getStringPreference("on_end", context);
		if (onEnd.equals("")) {
			this.onEnd = PLAY;
		} else {
			this.onEnd = Integer.parseInt(onEnd);
		}

	}

	private class RequestInfo extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean is_connected = false;
			if (foo != null && foo.connected()) {
				// The detected installer version chooses which status file the server is asked
				// for: info.json for the latest version, state.json otherwise. The action and the
				// other parameters stay null.
				lastVersion=foo.DetectLastInstallerVersion();
				String action = null;
				String param1 = null;
				String param2 = null;
				String param3 = "info.json";
				if (!lastVersion) {
					param3 = "state.json";
				}
				foo.sendRequest(action, param1, param2, param3);
				// The result is true only when foo was connected and the request was sent, and
				// onPostExecute acts only on true.
				is_connected = true;
			}
			return is_connected;
		}

		@Override
		protected void onPostExecute(Boolean foo_is_ok) {
			
			if ((foo_is_ok) && (foo.getIsConnected())) {
				playingState = PlayControl.getPlayingState(foo);
				volume = PlayControl.getVolume(foo);
					if (intent.getAction().equals("android.intent.action.PHONE_STATE") ||
             			intent.getAction().equals("android.intent.action.NEW_OUTGOING_CALL")) {
						// Uses the TelephonyManager stored by onPreExecute and reads the call
						// state again, which may differ from what onPreExecute saw.
						switch (tm.getCallState()) {
						case TelephonyManager.CALL_STATE_IDLE:
							// With these same fields, onPreExecute has already restored and
							// cancelled the task if the state was idle then. This branch therefore
							// acts only when the call went idle after onPreExecute ran.
							if ((pausedByCall || mutedByCall) && onEnd != NOTHING) {
								switch (onEnd) {
								case PLAY:
	
									if (playingState != PlayControl.PLAYING) {
										new Thread() {
										@Override
										public void run() {
										PlayControl.SimplePlayPause(context);}
										}.start();
										Preferences.putBooleanPreference("pausedByCall",false, context);
									}
									break;
								case MUTE:
	
									// volume holds the player's volume as text, and "0" counts as
									// muted.
									if (volume.equals("0")) {
										new Thread() {
										@Override
										public void run() {
										PlayControl.SimpleToggleMute(context);}
										}.start();
										Preferences.putBooleanPreference("mutedByCall",false, context);
									}
									break;
								default:
									break;
								}
							}
							break;
						case TelephonyManager.CALL_STATE_RINGING:
							if (onRing != NOTHING) {
								switch (onRing) {
								case PAUSE:
	
									if (playingState == PlayControl.PLAYING) {
										new Thread() {
										@Override
										public void run() {
										PlayControl.SimplePlayPause(context);}
										}.start();
										Preferences.putBooleanPreference("pausedByCall",true, context);
									}
									break;
								case MUTE:
	
									if (!volume.equals("0")) {
										new Thread() {
										@Override
										public void run() {
										PlayControl.SimpleToggleMute(context);}
										}.start();
										Preferences.putBooleanPreference("mutedByCall", true, context);
									}
									break;
								default:
									break;
								}
							}
	
							break;
	
						case TelephonyManager.CALL_STATE_OFFHOOK:
							// Skips a second toggle when answering repeats the ring action after a
							// pause from ring. With onRing and onAnswer both 1 and pausedByCall
							// true, the condition is false, so another PlayPause does not resume
							// playback.
							if ((onAnswer != NOTHING)
									&& (!pausedByCall || onRing != onAnswer)) {
								switch (onAnswer) {
								case PAUSE:
	
									if (playingState == PlayControl.PLAYING) {
										new Thread() {
										@Override
										public void run() {
										PlayControl.SimplePlayPause(context);}
										}.start();
										Preferences.putBooleanPreference("pausedByCall", true, context);
									}
									break;
								case MUTE:
	
									if (!volume.equals("0")) {
										new Thread() {
										@Override
										public void run() {
										PlayControl.SimpleToggleMute(context);}
										}.start();
										Preferences.putBooleanPreference("mutedByCall", true, context);
									}
									break;
								default:
									break;
								}
							}
	
							break;
						default:
							break;
						}
					}
				
			}
		}

		@Override
		protected void onPreExecute() {
			tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			if (tm != null) {
				switch (tm.getCallState()) {
					case TelephonyManager.CALL_STATE_IDLE:
						// Call already over: restore what the call changed and skip the request
						if ((pausedByCall || mutedByCall)
								&& onEnd != NOTHING) {
							boolean playDone = false;
							boolean muteDone = false;
							// onRing decides the first undo: with 1, a pause from the call is
							// undone by PlayPause, and with 2, a mute is undone by ToggleMute. The
							// done flags stop the onAnswer switch from toggling the same thing
							// twice. For example, onRing 1, onAnswer 1 and pausedByCall true
							// produce a single PlayPause.
							switch (onRing) {
								case PLAY:
									if (pausedByCall) {
										new Thread() {
											@Override
											public void run() {
												PlayControl.SimplePlayPause(context);
												}
											}.start();
										playDone = true;
							         }
								break;
								case MUTE:
									if (mutedByCall) {
										new Thread() {
											@Override
											public void run() {
												PlayControl.SimpleToggleMute(context);
												}
											}.start();
										muteDone = true;
									}
										break;
								default:
									break;
									}
							switch (onAnswer) {
								case PLAY:
									if (!playDone && pausedByCall) {
										new Thread() {
												@Override
												public void run() {
													PlayControl.SimplePlayPause(context);
												}
											}.start();
										}
								break;
								case MUTE:
									if (!muteDone && mutedByCall) {
										new Thread() {
											@Override
											public void run() {
												PlayControl.SimpleToggleMute(context);
												}
											}.start();
										}
										break;
								default:
									break;
									}
								// Both flags are cleared even when no toggle was sent. Calling
								// cancel(true) before doInBackground makes AsyncTask call
								// onCancelled instead of onPostExecute.
								Preferences.putBooleanPreference("pausedByCall",false, context);
								Preferences.putBooleanPreference("mutedByCall", false, context);
								cancel(true);
							}
							break;
						default:
							break;
						}
					}
			}

		@Override
		protected void onCancelled() {
		}
	}
}
