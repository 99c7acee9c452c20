/*
 * Receiver that applies the call options to the player. Each phone-state broadcast first runs
 * Call.onReceive to load the options and the flag snapshots, then builds a FoobarBackground
 * control. If the call state differs from the last one handled, it passes that state to a worker
 * thread. The ring, answer, outgoing and end handlers then pause, mute or restore playback, and
 * record in the pausedByCall and mutedByCall preferences what the call changed, so later
 * broadcasts undo exactly that. The incoming_call preference is set on ring and cleared on end,
 * and it tells an answered incoming call from an outgoing one when the state goes off-hook.
 */
package com.jalrerix.foobar2000controller.common.call;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.jalrerix.foobar2000controller.common.PlayControl;
import com.jalrerix.foobar2000controller.common.activity.Preferences;
import com.jalrerix.foobar2000controller.common.control.FoobarBackground;
import com.jalrerix.foobar2000controller.common.control.IPlayControl;

/*
 * Pauses, mutes or resumes playback according to the call preferences
 * whenever the phone call state changes.
 */
public class CallActionExecuter extends Call {
	IPlayControl mPlay_control;
	// last handled call state, so repeated broadcasts for the same state are ignored;
	// none yet in a new process, which may start during a call
	private static int lastAction = NO_ACTION;
	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
		
		mPlay_control = new FoobarBackground(context);

		// This is read from the preference written during an earlier ringing broadcast, so the
		// sequence ringing then off-hook leads to onCallAnswered and a bare off-hook leads to
		// onOutgoingCall.
		mIncomingCall = Preferences.getBooleanPreference("incoming_call", context);
		if (intent != null) {
			final int action = getAction(intent);
			
			// NO_ACTION from an intent of another kind is also recorded here, so such an intent
			// arriving between two identical call states lets the second one run again.
			if (action != lastAction) {
				lastAction = action;
				// The player queries and commands run on this thread rather than on the thread
				// that delivered the broadcast.
				new Thread () {
					@Override
					public void run () {
						switch (action) {
						case TelephonyManager.CALL_STATE_IDLE:
							onCallEnded();
							break;
						case TelephonyManager.CALL_STATE_RINGING:
							onIncomingCall();
							break;
						case TelephonyManager.CALL_STATE_OFFHOOK:
							if (mIncomingCall) {
								onCallAnswered();
							}
							else {
								onOutgoingCall();
							}
							break;
						default:
							break;
						}
					}
				}.start();
			}
		}
	}
	
	private void onIncomingCall() {
		System.out.println("on incoming call");
		Preferences.putBooleanPreference("incoming_call", true, mContext);
		if (onRing != NOTHING) {
			int playingState = mPlay_control.getPlayingStatus();
			int volume = mPlay_control.getVolume();
			switch (onRing) {
			case PAUSE:
				if (playingState == PlayControl.PLAYING) {
					mPlay_control.PlayPause();
					System.out.println("playpause");
					Preferences.putBooleanPreference("pausedByCall", true, mContext);
				}
				break;
			case MUTE:
				// A volume of zero counts as already muted. Mute is toggled only while sound is
				// on, and the flag is set only when this call did the muting.
				if (volume != 0) {
					mPlay_control.ToggleMute();
					System.out.println("togglemute");
					Preferences.putBooleanPreference("mutedByCall", true, mContext);
				}
				break;
			default:
				break;
			}
		}
	}
	
	private void onCallAnswered() {
		System.out.println("on call answ");
		int playingState = mPlay_control.getPlayingStatus();
		int volume = mPlay_control.getVolume();
		if (onAnswer != NOTHING || (!mPausedByCall && !mMutedByCall)) {
			switch (onAnswer) {
			case PAUSE:
				if (playingState == PlayControl.PLAYING) {
					mPlay_control.PlayPause();
					System.out.println("playpause");
					Preferences.putBooleanPreference("pausedByCall", true, mContext);
				}
				break;
			case MUTE:
				if (volume != 0) {
					mPlay_control.ToggleMute();
					System.out.println("togglemute");
					Preferences.putBooleanPreference("mutedByCall", true, mContext);
				}
				break;
			// Restores only what the call changed. A recorded pause or mute is toggled back if the
			// player is still in that state, and the flag is cleared either way. For example, if
			// playback was paused on ring but resumed by hand, playingState is PLAYING, so no
			// PlayPause is sent (it would pause again) and only pausedByCall is reset.
			case RESUME_PLAYBACK:
				if (playingState != PlayControl.PLAYING && mPausedByCall) {
					mPlay_control.PlayPause();
					System.out.println("playpause");
					Preferences.putBooleanPreference("pausedByCall", false, mContext);
				}
				
				if (playingState == PlayControl.PLAYING && mPausedByCall) {
					Preferences.putBooleanPreference("pausedByCall", false, mContext);
				}
				
				if (volume == 0 && mMutedByCall) {
					mPlay_control.ToggleMute();
					System.out.println("togglemute");
					Preferences.putBooleanPreference("mutedByCall", false, mContext);
				}
				
				if (volume != 0 && mMutedByCall) {
					Preferences.putBooleanPreference("mutedByCall", false, mContext);
				}
				break;
			default:
				break;
			}
		}
	}
	
	private void onOutgoingCall() {
		System.out.println("on out call");
		int playingState = mPlay_control.getPlayingStatus();
		int volume = mPlay_control.getVolume();
		if (onOutgoingCall != NOTHING) {
			switch (onOutgoingCall) {
			case PAUSE:
				if (playingState == PlayControl.PLAYING) {
					mPlay_control.PlayPause();
					System.out.println("playpause");
					Preferences.putBooleanPreference("pausedByCall", true, mContext);
				}
				break;
			case MUTE:
				if (volume != 0) {
					mPlay_control.ToggleMute();
					System.out.println("togglemute");
					Preferences.putBooleanPreference("mutedByCall", true, mContext);
				}
				break;
			default:
				break;
			}
		}
	}
	
	private void onCallEnded() {
		System.out.println("on call ended");
		Preferences.putBooleanPreference("incoming_call", false, mContext);
		int playingState = mPlay_control.getPlayingStatus();
		int volume = mPlay_control.getVolume();
		if (onEnd != NOTHING || !mPausedByCall || !mMutedByCall)
		{
			switch (onEnd) {
			// PLAY and RESUME_PLAYBACK both restore here. Because PLAY equals PAUSE, a stored 1
			// that pauses on ring also resumes on end. The flags come from the snapshot taken at
			// the start of this broadcast.
			case PLAY:
			case RESUME_PLAYBACK:
				if (playingState != PlayControl.PLAYING && mPausedByCall) {
					mPlay_control.PlayPause();
					System.out.println("playpause");
					Preferences.putBooleanPreference("pausedByCall", false, mContext);
				}
				
				if (playingState == PlayControl.PLAYING && mPausedByCall) {
					Preferences.putBooleanPreference("pausedByCall", false, mContext);
				}
				
				if (volume == 0 && mMutedByCall) {
					mPlay_control.ToggleMute();
					System.out.println("togglemute");
					Preferences.putBooleanPreference("mutedByCall", false, mContext);
				}
				
				if (volume != 0 && mMutedByCall) {
					Preferences.putBooleanPreference("mutedByCall", false, mContext);
				}
				
				break;
			default:
				break;
			}
		}
	}
}
