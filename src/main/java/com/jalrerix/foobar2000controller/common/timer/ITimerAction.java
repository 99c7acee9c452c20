/*
 * Single operation a timer performs, given a Context when it fires.
 */
package com.jalrerix.foobar2000controller.common.timer;

import android.content.Context;

public interface ITimerAction {
	public void execute(Context context);	
}
