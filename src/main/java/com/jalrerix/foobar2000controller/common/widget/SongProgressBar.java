/*
 * Seek bar that counts playback time on a Handler and reports it to a listener. startCounter
 * schedules a tick. Each tick measures elapsed time from mStartTime and stores it in playControl,
 * then either reports the song finished or reports progress and schedules the next tick on the
 * next whole second. stopCounter removes the pending tick.
 */
package com.jalrerix.foobar2000controller.common.widget;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.SeekBar;

import com.jalrerix.foobar2000controller.common.PlayControl;

public class SongProgressBar extends SeekBar {

	private PlayControl playControl;
	private SongProgressBarListener mListener;

	private boolean counterStarted;
	private Handler mHandler = new Handler();
	protected long millis;
	private int length = -1;
	private long mStartTime;
	private Context context;

	public SongProgressBar(Context context) {
		super(context);
		try {
			// The listener is the context itself when it implements the interface; otherwise the
			// cast failure is swallowed and no listener is set.
			mListener = (SongProgressBarListener) context;
		} catch (ClassCastException e) {
		}
	}

	public SongProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		try {
			mListener = (SongProgressBarListener) context;
		} catch (ClassCastException e) {
		}
	}

	public SongProgressBar(Context context, PlayControl playControl) {
		super(context);
		this.playControl = playControl;
		this.context = context;
		try {
			mListener = (SongProgressBarListener) context;
		} catch (ClassCastException e) {
		}
	}

	public void startCounter(long startTime) {
		mStartTime = startTime;
		counterStarted = true;
		mHandler.removeCallbacks(mUpdateTimeTask);
		mHandler.postDelayed(mUpdateTimeTask, 100);
	}

	/**
	 * Resumes without resetting mStartTime, so elapsed time is still measured from the last start
	 * time given.
	 */
	public void startCounter() {
		counterStarted = true;
		mHandler.removeCallbacks(mUpdateTimeTask);
		mHandler.postDelayed(mUpdateTimeTask, 100);
	}

	public void stopCounter() {
		mHandler.removeCallbacks(mUpdateTimeTask);
		counterStarted = false;
	}

	public boolean isCounterRunning() {
		return counterStarted;
	}

	private Runnable mUpdateTimeTask = new Runnable() {
		public void run() {
			length = playControl.getItemLength();
			final long start = mStartTime;
			// mStartTime must be on the uptimeMillis clock, since it is subtracted here and also
			// used as the base for postAtTime.
			millis = SystemClock.uptimeMillis() - start;
			int seconds = (int) (millis / 1000);
			int minutes = seconds / 60;
			seconds = seconds % 60;

			playControl.setCurrentTime(millis);

			// length is in seconds; a length of zero or less never ends the song, so ticks keep
			// being scheduled.
			if (millis >= length * 1000L && length > 0) {
				mListener.onSongFinished();
			} else {
				mListener.onProgressChanged((int)millis, length);
				// Schedules the next tick on the next whole second: 65400 ms elapsed gives 1 min 5
				// s, so the tick runs at start + 66000.
				mHandler.postAtTime(this, mStartTime
						+ (((minutes * 60) + seconds + 1) * 1000));
			}
		}
	};

	public void updateProgress(int time, int length){
		// time is in seconds and is converted to milliseconds to match the tick reports.
		mListener.onProgressChanged(time * 1000, length);
	}

	public interface SongProgressBarListener {
		  public void onProgressChanged(int time, int length);
		  public void onSongFinished();
	}

}
