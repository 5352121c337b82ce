/*
 * Turns a press on a view into repeated callbacks. A down event calls doOnLongStart, then starts a
 * timer that calls doOnLong at once and every 200 ms after. An up or cancel event calls its own
 * hook and stops and drops that timer.
 */
package com.norvidor.zigsun.view;

import android.view.MotionEvent;
import android.view.View;

import java.util.Timer;
import java.util.TimerTask;

public abstract class OnLongThouchClickListener implements View.OnTouchListener {

	Timer timer = null;
	@Override
	public boolean onTouch(final View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			doOnLongStart(v);
			if (timer == null) {
				timer = new Timer();
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						// Runs on the Timer's own background thread, not on the UI thread.
						doOnLong(v);
					}
				}, 0, 200);
			}
			break;
		case MotionEvent.ACTION_UP:
			doOnLongEnd(v);
			if (timer != null) {
				timer.cancel();
				timer = null;
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			doCancel(v);
			if (timer != null) {
				timer.cancel();
				timer = null;
			}
			break;
		}
		return false;
	}
	
	public abstract void doOnLong(View v);

	public abstract void doOnLongStart(View v);
	
	public abstract void doOnLongEnd(View v);
	
	public abstract void doCancel(View v);
}
