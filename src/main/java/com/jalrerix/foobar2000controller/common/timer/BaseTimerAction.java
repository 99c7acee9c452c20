/*
 * Common base for timer actions that run later and travel through intents as Parcelables.
 */
package com.jalrerix.foobar2000controller.common.timer;

import android.os.Parcelable;

public abstract class BaseTimerAction implements ITimerAction, Parcelable {
	
}
