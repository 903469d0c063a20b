package com.ixvirio.offloader;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * A horizontal progress bar that counts down to a deadline: it shows the time left out of a
 * period and shrinks by itself until the deadline passes.
 */
public class TimeoutProgressBar extends ProgressBar {
	private long mDeadline;
	private int mInterval;

	private final Runnable mTick = new Runnable() {
		@Override
		public void run() {
			update();
		}
	};

	public TimeoutProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Restarts the countdown.
	 * 
	 * @param period the full period in ms, e.g. 60000
	 * @param remaining the ms left until the deadline; 0 or less shows an empty bar
	 * @param interval the ms between redraws
	 */
	public void reset(int period, int remaining, int interval) {
		removeCallbacks(mTick);
		setMax(period);
		mInterval = interval;
		mDeadline = SystemClock.uptimeMillis() + remaining;
		update();
	}

	private void update() {
		long left = mDeadline - SystemClock.uptimeMillis();
		if (left > 0) {
			setProgress((int) left);
			postDelayed(mTick, mInterval);
		} else {
			setProgress(0);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		removeCallbacks(mTick);
		super.onDetachedFromWindow();
	}
}
