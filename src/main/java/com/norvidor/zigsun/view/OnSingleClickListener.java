package com.norvidor.zigsun.view;

import android.view.View;

/**
 * Click listener that ignores a second click arriving within MIN_CLICK_DELAY ms of the last one
 * it passed on, so a double tap does not run an action twice.
 */
public abstract class OnSingleClickListener implements View.OnClickListener {
	private static final long MIN_CLICK_DELAY = 500;
	private long mLastClickTime = 0;

	@Override
	public void onClick(View v) {
		long now = System.currentTimeMillis();
		// The first click always passes because mLastClickTime starts at 0. A dropped click leaves
		// the timer alone, so only clicks that are passed on restart the 500 ms gap.
		if (now - mLastClickTime >= MIN_CLICK_DELAY) {
			mLastClickTime = now;
			doOnClick(v);
		}
	}

	public abstract void doOnClick(View v);
}
