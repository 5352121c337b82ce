package com.norvidor.zigsun.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.norvidor.zigsun.R;
import com.norvidor.zigsun.view.OnSingleClickListener;
import com.norvidor.zigsun.view.WheelAdapter;
import com.norvidor.zigsun.view.WheelView;

/**
 * Time picker shown as a dialog: an hour wheel and a minute wheel, preset from the INTENT_HOUR
 * and INTENT_MIN extras (decimal strings). Save returns RESULT_OK with the picked hour and minute
 * in the same extras, as decimal strings; cancel returns RESULT_CANCELED.
 */
public class AlertTimeSelectActivity extends BaseActivity {

	private WheelView mHourWheel;
	private WheelView mMinWheel;
	private Button mSaveButton;
	private Button mCancelButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.control_alert_time);

		mHourWheel = (WheelView) findViewById(R.id.hour);
		mMinWheel = (WheelView) findViewById(R.id.mins);
		mSaveButton = (Button) findViewById(R.id.save);
		mCancelButton = (Button) findViewById(R.id.cancel);

		// 23 gives 24 items, 00 to 23. The wheel index is the hour itself, so the preset and the
		// result need no offset.
		mHourWheel.setAdapter(new NumericWheelAdapter(23));
		mHourWheel.setCyclic(true);
		// Both extras are required. parseInt throws on a missing or non-decimal value, e.g. null
		// or "7a".
		mHourWheel.setCurrentItem(Integer.parseInt(getIntent().getStringExtra("INTENT_HOUR")));
		mMinWheel.setAdapter(new NumericWheelAdapter(59));
		mMinWheel.setCyclic(true);
		mMinWheel.setCurrentItem(Integer.parseInt(getIntent().getStringExtra("INTENT_MIN")));

		mSaveButton.setOnClickListener(new OnSingleClickListener() {

			@Override
			public void doOnClick(View v) {
				Intent data = new Intent();
				// The result is unpadded: 7 comes back as "7", not "07".
				data.putExtra("INTENT_HOUR", String.valueOf(mHourWheel.getCurrentItem()));
				data.putExtra("INTENT_MIN", String.valueOf(mMinWheel.getCurrentItem()));
				setResult(RESULT_OK, data);
				finish();
			}
		});
		mCancelButton.setOnClickListener(new OnSingleClickListener() {

			@Override
			public void doOnClick(View v) {
				// finish without setResult leaves RESULT_CANCELED for the caller.
				finish();
			}
		});
	}

	/**
	 * The numbers 0 to max, two digits each.
	 */
	private static class NumericWheelAdapter implements WheelAdapter {
		private int mMax;

		NumericWheelAdapter(int max) {
			mMax = max;
		}

		@Override
		public int getItemsCount() {
			// The range includes max, so 59 gives 60 items, 00 to 59.
			return mMax + 1;
		}

		@Override
		public String getItem(int index) {
			return String.format("%02d", index);
		}

		@Override
		public int getMaximumLength() {
			return 2;
		}
	}
}
