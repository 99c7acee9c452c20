/*
 * Abstract broadcast receiver base that loads the call-handling options from preferences.
 * onReceive stores the context, takes a snapshot of the pausedByCall and mutedByCall flags, then
 * reads the four per-event actions, so a subclass that calls super.onReceive first has every field
 * set before it acts. getAction turns a phone-state broadcast into the current TelephonyManager
 * call state.
 */
package com.jalrerix.foobar2000controller.common.call;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.jalrerix.foobar2000controller.common.activity.Preferences;

public abstract class Call extends BroadcastReceiver {
	protected int onRing;
	protected int onEnd;
	protected int onAnswer;
	protected int onOutgoingCall;
	
	/**
	 * Action codes are stored as numbers in the on_* preferences. PAUSE and PLAY share the value
	 * 1, so the same stored number means pause for ring or answer and resume for call end.
	 */
	static protected final int NOTHING = 0;
	static protected final int PAUSE = 1;
	static protected final int PLAY = 1;
	static protected final int MUTE = 2;
	static protected final int RESUME_PLAYBACK = 3;
	/**
	 * This value lies outside the call states that getCallState returns, so it marks an intent
	 * that is not a phone-state change.
	 */
	static protected final int NO_ACTION = -1;
	
	protected Context mContext;
	protected boolean mPausedByCall;
	protected boolean mMutedByCall;
	protected boolean mIncomingCall;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		mContext = context;
		
		mPausedByCall = Preferences.getBooleanPreference("pausedByCall", context);
		mMutedByCall = Preferences.getBooleanPreference("mutedByCall", context);
		
		getOptions();
	}
	
	protected int getAction(Intent intent) {
		if (intent != null && intent.getAction().equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
			TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
			if (tm != null) {
				return tm.getCallState();
			}
		}
		return NO_ACTION;
	}
	
	protected void getOptions() {
		String onRing = Preferences.getStringPreference("on_ring", mContext);
		// A missing or empty value falls back to a default. Any other non-numeric text makes
		// Integer.parseInt throw NumberFormatException out of onReceive.
		if (onRing == null || onRing.equals("")) {
			this.onRing = PLAY;
		} else {
			this.onRing = Integer.parseInt(onRing);
		}
		
		String onAnswer = Preferences.getStringPreference("on_answer", mContext);
		if (onAnswer == null || onAnswer.equals("")) {
			this.onAnswer = NOTHING;
		} else {
			this.onAnswer = Integer.parseInt(onAnswer);
		}
		
		String onEnd = Preferences.getStringPreference("on_end", mContext);
		if (onEnd == null || onEnd.equals("")) {
			this.onEnd = PLAY;
		} else {
			this.onEnd = Integer.parseInt(onEnd);
		}
		
		String onOutgoingCall = Preferences.getStringPreference("on_outgoing_call", mContext);
		if (onOutgoingCall == null || onOutgoingCall.equals("")) {
			this.onOutgoingCall = NOTHING;
		} else {
			this.onOutgoingCall = Integer.parseInt(onOutgoingCall);
		}
	}
}
