/*
 * Started by the timer alarm or by a cancel request, it does one job and stops that start id. The
 * timer action unparcels the stored actions, runs each on its own AsyncTask, and clears the timer
 * state. The cancel action removes the pending alarm through TimerC.
 */
package com.jalrerix.foobar2000controller.common.timer;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import java.util.List;

public class TimerReceiverService extends Service {
	
	public static final String TIME = "time";
	public static final String SHOW_DIALOG = "showDialog";
	
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent arrives when the system restarts the service, so there is nothing to do.
		if (intent == null) {
			stopSelf(startId);
			return super.onStartCommand(intent, flags, startId);
		} else { 		
			String action = intent.getAction();
			System.out.println(action);
			if (TimerC.TIMER_INTENT_ACTION.equals(action))
				executeActions(intent);
			else if (TimerC.CANCEL_TIMER_ACTION.equals(action))
				cancelTimer();
			stopSelf(startId);
			return super.onStartCommand(intent, flags, startId);
		}
	}

	@Override
    public IBinder onBind(Intent intent) {
        return null;
    }
	
	private void executeActions(Intent intent) {
		intent.getExtras().getInt(TIME);
		List<BaseTimerAction> mActions = intent.getParcelableArrayListExtra(TimerC.ACTIONS);
		// Actions run in parallel tasks, and reset runs right after they are launched, not after
		// they finish.
		for (BaseTimerAction action : mActions) {
			if (action != null) {
				new ExecuteActions().execute(action);
			}
		}
		TimerC timer_c = new TimerC(this);
		timer_c.reset();
	}
	
	private void cancelTimer() {
		TimerC timer_c = new TimerC(this);
		timer_c.cancel();
	}
	
	private class ExecuteActions extends AsyncTask<BaseTimerAction, Void, Void> {
		
		/**
		 * Each task receives exactly one action.
		 */
		protected Void doInBackground(BaseTimerAction... data) {
			BaseTimerAction action = data[0];
			action.execute(getApplicationContext());
			return null;
		}
		
		protected void onPostExecute(Void v) {
			super.onPostExecute(v);
		}
		
	}
}
