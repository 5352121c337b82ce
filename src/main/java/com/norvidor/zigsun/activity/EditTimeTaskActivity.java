/*
 * Android screen that edits one stored timer slot of the device held by the application, or adds a
 * new slot. onCreate loads the device, reads the slot index from the intent and splits the
 * device's timer string with ParseDataUnit. initTime then fills the open and close times, their
 * on/off toggles and the seven weekday buttons, either from the current clock (add mode) or from
 * the stored entry. Clicks flip the fields flags, mStartEnable and mEndEnable together with their
 * backgrounds, and the time fields open AlertTimeSelectActivity, whose reply onActivityResult
 * writes back. Saving builds a hex timer record in getTimeData, sends it through
 * SocketLinkAccesser, and on success stores mUpdataTimer into the device.
 */
package com.norvidor.zigsun.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvidor.zigsun.R;
import com.norvidor.zigsun.common.CommonUnit;
import com.norvidor.zigsun.communication.SocketLinkAccesser;
import com.norvidor.zigsun.db.data.ManageDevice;
import com.norvidor.zigsun.db.data.TimerInfo;
import com.norvidor.zigsun.udpcommunication.OrderUnit;
import com.norvidor.zigsun.udpcommunication.Other;
import com.norvidor.zigsun.udpcommunication.ParseDataUnit;
import com.norvidor.zigsun.view.MyProgressDialog;
import com.norvidor.zigsun.view.OnSingleClickListener;

import java.util.Date;

public class EditTimeTaskActivity extends TitleActivity {
	/** 命令前字符串 */
	private String mUpdataTimer;

	private LinearLayout mInfoBG;

	private LinearLayout mWeekBG;

	private LinearLayout mOpenTimeBG;

	private LinearLayout mCloseTimeBG;

	/** state 0 off,1 on */
	private boolean mStartEnable = true;
	/** state 0 off,1 on */
	private boolean mEndEnable = true;

	/**
	 * Replaced in initArray by the localized names from R.array.array_date; index i must line up
	 * with flags[i], because initTime selects a day by finding that name inside the weekday text.
	 */
	private String[] dayNames = new String[7];
	private ManageDevice mDeviceData;
	private boolean isAddNew;
	private TextView mOpenTime;
	/** mStartEnable */
	private Button mOpenTimeStateButton;
	/** mEndEnable */
	private Button mCloseTimeStateButton;
	private TextView mCloseTime;
	private Button mWeekOne;
	private Button mWeekTwo;
	private Button mWeekThree;
	private Button mWeekFour;
	private Button mWeekFive;
	private Button mWeekSix;
	private Button mWeekSeven;
	private Button mSaveButton;
	/**
	 * Selected weekdays: index 0 belongs to mWeekOne (Monday text in initWeeks) through index 6
	 * for mWeekSeven (Sunday text); getTimeData turns them into the week bit mask.
	 */
	private boolean[] flags = new boolean[7];

	/**
	 * Whole-timer enable, copied from the stored entry in edit mode and written back by
	 * getTimeData as "01" or "00"; only initTime assigns it in this class.
	 */
	private boolean mThisTimeEnable = true;
	/**
	 * Element 0 is parsed as the current timer count, and element mTimePosition is the entry
	 * loaded in edit mode.
	 */
	private String[] nTimer;
	/** 定时器id */
	private int mTimePosition;

	/**
	 * Request codes for the picker; onActivityResult uses them to decide which text field receives
	 * the chosen time.
	 */
	private final int SELECT_START_TIME = 0;
	private final int SELECT_FINISH_TIME = 1;

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.norvidor.zigsun.activity.TitleActivity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// findView must run before initViewBG, setListener and initTime, since all three use the
		// views it looks up.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_time_task_layout);
		setBackButtonVisble();
		mDeviceData = mApplication.getmControlDevice();

		// Used as a 1-based slot: getTimeData covers characters (mTimePosition - 1) * 16 to
		// mTimePosition * 16, so slot 2 spans characters 16 to 32.
		mTimePosition = getIntent().getIntExtra("INTENT_TIME_COUNT", 0);

		// Has to be filled before initTime, which reads nTimer[mTimePosition] when editing.
		nTimer = ParseDataUnit.gettimerStr(mDeviceData.getTimer());

		// Must precede initTime, whose weekday loop compares against dayNames.
		initArray();

		findView();
		initViewBG();
		setListener();
		initTime();
		setTitle(mDeviceData.getDeviceName());

	}

	private void findView() {
		mWeekOne = (Button) findViewById(R.id.week_one);
		mWeekTwo = (Button) findViewById(R.id.week_two);
		mWeekThree = (Button) findViewById(R.id.week_three);
		mWeekFour = (Button) findViewById(R.id.week_four);
		mWeekFive = (Button) findViewById(R.id.week_five);
		mWeekSix = (Button) findViewById(R.id.week_six);
		mWeekSeven = (Button) findViewById(R.id.week_seven);

		mOpenTimeStateButton = (Button) findViewById(R.id.open_time_state);
		mCloseTimeStateButton = (Button) findViewById(R.id.close_time_state);

		mSaveButton = (Button) findViewById(R.id.save_button);

		mOpenTime = (TextView) findViewById(R.id.open_time);
		mCloseTime = (TextView) findViewById(R.id.close_time);
	}

	private void initViewBG() {
		mInfoBG = (LinearLayout) findViewById(R.id.info_bg);
		mWeekBG = (LinearLayout) findViewById(R.id.week_bg);
		mOpenTimeBG = (LinearLayout) findViewById(R.id.open_time_bg);
		mCloseTimeBG = (LinearLayout) findViewById(R.id.close_time_bg);

		mUIImageUnit.initUIBg(mInfoBG, R.drawable.view_bg);
		mUIImageUnit.initUIBg(mWeekBG, R.drawable.edit_week_bg);
		mUIImageUnit.initUIBg(mOpenTimeBG, R.drawable.edit_set);
		mUIImageUnit.initUIBg(mCloseTimeBG, R.drawable.edit_set);
		mUIImageUnit.initUIBg(mSaveButton, R.drawable.save_selector);

		mUIImageUnit.initUIBg(mOpenTime, R.drawable.edit_time_bg);
		mUIImageUnit.initUIBg(mCloseTime, R.drawable.edit_time_bg);
	}

	private void initArray() {
		dayNames = getResources().getStringArray(R.array.array_date);
	}

	private void setListener() {
		mOpenTimeStateButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// point_2 shows the time as enabled and point_1 as disabled, the same mapping
				// initTime uses for the first backgrounds.
				if (mStartEnable) {
					mUIImageUnit.initUIBg(mOpenTimeStateButton, R.drawable.point_1);
					mStartEnable = false;
				} else {
					mUIImageUnit.initUIBg(mOpenTimeStateButton, R.drawable.point_2);
					mStartEnable = true;
				}

			}
		});

		mCloseTimeStateButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (mEndEnable) {
					mUIImageUnit.initUIBg(mCloseTimeStateButton, R.drawable.point_1);
					mEndEnable = false;
				} else {
					mUIImageUnit.initUIBg(mCloseTimeStateButton, R.drawable.point_2);
					mEndEnable = true;
				}

			}
		});

		mSaveButton.setOnClickListener(new OnSingleClickListener() {

			@Override
			public void doOnClick(View arg0) {
				saveTimeTask();
			}
		});

		mWeekOne.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Each weekday button flips its own flags entry and background; the seven
				// listeners differ only in index and button.
				if (flags[0]) {
					mUIImageUnit.initUIBg(mWeekOne, R.drawable.edit_week_unselect);
					flags[0] = false;
				} else {
					mUIImageUnit.initUIBg(mWeekOne, R.drawable.edit_week_select);
					flags[0] = true;
				}

			}
		});

		mWeekTwo.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (flags[1]) {
					mUIImageUnit.initUIBg(mWeekTwo, R.drawable.edit_week_unselect);
					flags[1] = false;
				} else {
					mUIImageUnit.initUIBg(mWeekTwo, R.drawable.edit_week_select);
					flags[1] = true;
				}

			}
		});

		mWeekThree.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (flags[2]) {
					mUIImageUnit.initUIBg(mWeekThree, R.drawable.edit_week_unselect);
					flags[2] = false;
				} else {
					mUIImageUnit.initUIBg(mWeekThree, R.drawable.edit_week_select);
					flags[2] = true;
				}

			}
		});

		mWeekFour.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (flags[3]) {
					mUIImageUnit.initUIBg(mWeekFour, R.drawable.edit_week_unselect);
					flags[3] = false;
				} else {
					mUIImageUnit.initUIBg(mWeekFour, R.drawable.edit_week_select);
					flags[3] = true;
				}

			}
		});

		mWeekFive.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (flags[4]) {
					mUIImageUnit.initUIBg(mWeekFive, R.drawable.edit_week_unselect);
					flags[4] = false;
				} else {
					mUIImageUnit.initUIBg(mWeekFive, R.drawable.edit_week_select);
					flags[4] = true;
				}

			}
		});

		mWeekSix.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (flags[5]) {
					mUIImageUnit.initUIBg(mWeekSix, R.drawable.edit_week_unselect);
					flags[5] = false;
				} else {
					mUIImageUnit.initUIBg(mWeekSix, R.drawable.edit_week_select);
					flags[5] = true;
				}

			}
		});

		mWeekSeven.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (flags[6]) {
					mUIImageUnit.initUIBg(mWeekSeven, R.drawable.edit_week_unselect);
					flags[6] = false;
				} else {
					mUIImageUnit.initUIBg(mWeekSeven, R.drawable.edit_week_select);
					flags[6] = true;
				}

			}
		});

		mOpenTime.setOnClickListener(new OnSingleClickListener() {

			@Override
			public void doOnClick(View v) {
				startToSelectTime(SELECT_START_TIME, mOpenTime);
			}
		});

		mCloseTime.setOnClickListener(new OnSingleClickListener() {

			@Override
			public void doOnClick(View v) {
				startToSelectTime(SELECT_FINISH_TIME, mCloseTime);
			}
		});

	}

	/**
	 * @param slectType request code returned in onActivityResult
	 * @param selectText time text to preset the picker from
	 */
	private void startToSelectTime(int slectType, TextView selectText) {
		// The fallback picker time is now plus two minutes: 10:58 gives hour 11 and minute 2, and
		// 23:59 gives hour 0 and minute 2.
		Date date = new Date();
		int curentHours = date.getHours();
		int curentMin = date.getMinutes() + 2;
		if (curentMin >= 60) {
			curentMin = 2;
			curentHours++;
		}

		if (curentHours > 23) {
			curentHours = 0;
		}

		Intent intent = new Intent();
		// Text containing "-" is the "-- --" placeholder of a disabled time, so the picker starts
		// from the computed clock time; otherwise the shown hour:minute text is split at ':' and
		// passed on as strings.
		if (!selectText.getText().toString().contains("-")) {
			String[] start_time_str_array = selectText.getText().toString().split(":");
			intent.putExtra("INTENT_HOUR", start_time_str_array[0]);
			intent.putExtra("INTENT_MIN", start_time_str_array[1]);
		} else {
			intent.putExtra("INTENT_HOUR", curentHours + "");
			intent.putExtra("INTENT_MIN", curentMin + "");
		}

		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.setClass(this, AlertTimeSelectActivity.class);
		startActivityForResult(intent, slectType);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only an OK reply is read; its hour and minute strings are parsed as decimal and
		// reformatted, while the enable toggles stay as they were.
		if (resultCode == Activity.RESULT_OK) {
			String hour = data.getExtras().getString("INTENT_HOUR");
			String min = data.getExtras().getString("INTENT_MIN");
			switch (requestCode) {
			case SELECT_START_TIME:
				mOpenTime.setText(CommonUnit.toTime(Integer.parseInt(hour), Integer.parseInt(min)));
				break;
			case SELECT_FINISH_TIME:
				mCloseTime.setText(CommonUnit.toTime(Integer.parseInt(hour), Integer.parseInt(min)));
				break;
			}

		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void saveTimeTask() {
		SocketLinkAccesser socketLinkAccesser = new SocketLinkAccesser(this);
		// getTimeData runs before the request starts, so mUpdataTimer already holds the new timer
		// string when success is called.
		socketLinkAccesser.socketLink(mDeviceData, OrderUnit.ORDER_SET_TIMER, getTimeData(), new SocketLinkAccesser.LinkReturn() {
			MyProgressDialog progressDialog;

			@Override
			public void start() {
				// end dismisses this dialog, so it relies on start having been called first.
				progressDialog = MyProgressDialog.createDialog(EditTimeTaskActivity.this);
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.show();
			}

			@Override
			public void end() {
				progressDialog.dismiss();
			}

			@Override
			public void success(String result) {
				// The application's device copy changes only after the device accepts the command;
				// then the screen closes with its exit animation.
				mDeviceData.setTimer(mUpdataTimer);
				mApplication.setControlDevice(mDeviceData);
				finish();
				overridePendingTransition(0, R.anim.scale_down_in);
			}

			@Override
			public void fail(String result) {
				// The reply's status is turned into a message by Other.returnError; confirming the
				// dialog also closes the screen and leaves the stored timer unchanged.
				new android.app.AlertDialog.Builder(EditTimeTaskActivity.this)
						.setMessage(Other.returnError(EditTimeTaskActivity.this, ParseDataUnit.getStatus(result)))
						.setPositiveButton(R.string.yes, new android.content.DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
								finish();
							}
						}).show();
			}
		});
	}

	private void initTime() {
		String mTimeCycle = "";
		// An INTENT_TIME_ADD extra equal to INTENT_ADD_TIME selects add mode; any other value
		// edits the entry at mTimePosition.
		if (getIntent().getStringExtra("INTENT_TIME_ADD").equals("INTENT_ADD_TIME")) {
			isAddNew = true;

			Date date = new Date();
			int curentHours = date.getHours();
			// New timers open at now plus two minutes and close at now plus seven: at 14:55 the
			// open time is 14:57 and the close time, after the minute wraps, is 15:07.
			int curentMin = date.getMinutes() + 2;
			if (curentMin >= 60) {
				curentMin = 2;
				curentHours++;
			}
			if (curentHours > 23) {
				curentHours = 0;
			}

			int OffHours = date.getHours();
			int OffMin = date.getMinutes() + 7;
			if (OffMin >= 60) {
				OffMin = 7;
				OffHours++;
			}
			if (OffHours > 23) {
				OffHours = 0;
			}

			mOpenTime.setText(CommonUnit.toTime(curentHours, curentMin));
			mCloseTime.setText(CommonUnit.toTime(OffHours, OffMin));

		} else {
			isAddNew = false;
			TimerInfo timerDetail = ParseDataUnit.getTimeDetail(nTimer[mTimePosition]);
			if (Integer.parseInt(timerDetail.getEnable()) == 1) {
				mThisTimeEnable = true;
			} else {
				mThisTimeEnable = false;
			}

			// Stored hours and minutes are parsed as hex text, so "0A" becomes 10; a value outside
			// the checked range, such as the 0x1e/0x3e marker written by getTimeData, shows "--
			// --" and switches that toggle off.
			int onHou = Integer.parseInt(timerDetail.getOn_hour(), 16);
			int onMin = Integer.parseInt(timerDetail.getOn_min(), 16);

			int offHou = Integer.parseInt(timerDetail.getOff_hour(), 16);
			int offMin = Integer.parseInt(timerDetail.getOff_min(), 16);

			if (onHou < 0 || onHou > 24 || onMin < 0 || onMin > 59) {
				mStartEnable = false;
				mOpenTime.setText("-- --");
			} else {
				mStartEnable = true;
				mOpenTime.setText(CommonUnit.toTime(onHou, onMin));
			}
			if (offHou < 0 || offHou > 24 || offMin < 0 || offMin > 59) {
				mEndEnable = false;
				mCloseTime.setText("-- --");
			} else {
				mEndEnable = true;
				mCloseTime.setText(CommonUnit.toTime(offHou, offMin));
			}

			// initWeeks only sets button backgrounds; the loop below derives flags from the same
			// mTimeCycle text.
			mTimeCycle = ParseDataUnit.getweekLan(timerDetail.getWeek(), this);
			initWeeks(mTimeCycle);
		}

		// In add mode mTimeCycle stays empty, so every flag ends up false and no weekday is
		// selected.
		for (int i = 0; i < 7; i++) {
			if (mTimeCycle.contains(dayNames[i])) {
				flags[i] = true;
			} else {
				flags[i] = false;
			}
		}

		// Sets the toggle backgrounds once from the loaded state; afterwards the click listeners
		// keep them in step.
		if (mStartEnable) {
			mUIImageUnit.initUIBg(mOpenTimeStateButton, R.drawable.point_2);
		} else {
			mUIImageUnit.initUIBg(mOpenTimeStateButton, R.drawable.point_1);
		}
		if (mEndEnable) {
			mUIImageUnit.initUIBg(mCloseTimeStateButton, R.drawable.point_2);
		} else {
			mUIImageUnit.initUIBg(mCloseTimeStateButton, R.drawable.point_1);
		}

	}

	/**
	 * @param weeks localized weekday text of the timer
	 */
	private void initWeeks(String weeks) {
		// Each button is matched against the short day string from resources, Monday for mWeekOne
		// through Sunday for mWeekSeven.
		if (weeks.contains(getString(R.string.monday_mini))) {
			mUIImageUnit.initUIBg(mWeekOne, R.drawable.edit_week_select);
		} else {
			mUIImageUnit.initUIBg(mWeekOne, R.drawable.edit_week_unselect);
		}
		if (weeks.contains(getString(R.string.tuesday_mini))) {
			mUIImageUnit.initUIBg(mWeekTwo, R.drawable.edit_week_select);
		} else {
			mUIImageUnit.initUIBg(mWeekTwo, R.drawable.edit_week_unselect);
		}
		if (weeks.contains(getString(R.string.wednesday_mini))) {
			mUIImageUnit.initUIBg(mWeekThree, R.drawable.edit_week_select);
		} else {
			mUIImageUnit.initUIBg(mWeekThree, R.drawable.edit_week_unselect);
		}
		if (weeks.contains(getString(R.string.thursday_mini))) {
			mUIImageUnit.initUIBg(mWeekFour, R.drawable.edit_week_select);
		} else {
			mUIImageUnit.initUIBg(mWeekFour, R.drawable.edit_week_unselect);
		}

		if (weeks.contains(getString(R.string.friday_mini))) {
			mUIImageUnit.initUIBg(mWeekFive, R.drawable.edit_week_select);
		} else {
			mUIImageUnit.initUIBg(mWeekFive, R.drawable.edit_week_unselect);
		}

		if (weeks.contains(getString(R.string.saturday_mini))) {
			mUIImageUnit.initUIBg(mWeekSix, R.drawable.edit_week_select);
		} else {
			mUIImageUnit.initUIBg(mWeekSix, R.drawable.edit_week_unselect);
		}
		if (weeks.contains(getString(R.string.sunday_mini))) {
			mUIImageUnit.initUIBg(mWeekSeven, R.drawable.edit_week_select);
		} else {
			mUIImageUnit.initUIBg(mWeekSeven, R.drawable.edit_week_unselect);
		}

	}

	private String getTimeData() {
		TimerInfo timerDetail = new TimerInfo();
		if (mThisTimeEnable) {
			timerDetail.setEnable("01");
		} else {
			timerDetail.setEnable("00");
		}

		// Collects the seven flags as 0 or 1 digits for the binary string built below.
		int[] weekDay = new int[8];
		for (int i = 0; i < 7; i++) {
			if (flags[i]) {
				weekDay[i] = 1;
			} else {
				weekDay[i] = 0;
			}
		}
		// bit mask from high to low: Sat Fri Thu Wed Tue Mon Sun
		String week = Other.to16(Integer.parseInt("0" + weekDay[5] + weekDay[4] + weekDay[3] + weekDay[2]
				+ weekDay[1] + weekDay[0] + weekDay[6], 2));
		// With only Monday and Sunday chosen the binary text is 00000011, which parses to 3 before
		// Other.to16 formats it.
		timerDetail.setWeek(week);

		// out-of-range hour/minute marks a disabled time
		int getStartHour = 0x1e;
		// 0x1e is 30 and 0x3e is 62, both outside the ranges initTime accepts; they remain when
		// the toggle is off or the text is the "-- --" placeholder.
		int getStartMin = 0x3e;
		if (mStartEnable) {
			if (!mOpenTime.getText().toString().contains("-")) {
				String start_time_str = mOpenTime.getText().toString();
				String[] start_time_str_array = start_time_str.split(":");
				getStartHour = Integer.parseInt(start_time_str_array[0]);
				getStartMin = Integer.parseInt(start_time_str_array[1]);
			}
		}
		timerDetail.setOn_hour(Other.to16(getStartHour));
		timerDetail.setOn_min(Other.to16(getStartMin));

		// The close time follows the same rule: the marker values stay unless the toggle is on and
		// the text holds a real hour:minute.
		int getEndHour = 0x1e;
		int getEndMin = 0x3e;
		if (mEndEnable) {
			if (!mCloseTime.getText().toString().contains("-")) {
				String finish_time_str = mCloseTime.getText().toString();
				String[] finish_time_str_array = finish_time_str.split(":");
				getEndHour = Integer.parseInt(finish_time_str_array[0]);
				getEndMin = Integer.parseInt(finish_time_str_array[1]);
			}
		}
		timerDetail.setOff_hour(Other.to16(getEndHour));
		timerDetail.setOff_min(Other.to16(getEndMin));

		// Skips the first 8 characters of the device timer, the part that mUpdataTimer rebuilds
		// from the count, and keeps the 16-character entries after it.
		String timeEn = mDeviceData.getTimer().substring(8, mDeviceData.getTimer().length());
		// Other.insertData is given the new entry and the slot's 16-character range inside the
		// existing entries.
		String newtimer = Other.insertData(timerDetail.getTimer(), (mTimePosition - 1) * 16, mTimePosition * 16,
				timeEn);

		int ccount;
		// In add mode the expression reduces to mTimePosition, so adding slot 4 to three timers
		// yields a count of 4; editing keeps the stored count.
		if (isAddNew) {
			ccount = Integer.parseInt(nTimer[0]) + (mTimePosition - Integer.parseInt(nTimer[0]));
		} else {
			ccount = Integer.parseInt(nTimer[0]);
		}
		// Kept in the field so success can store exactly the string that was sent.
		mUpdataTimer = "0" + ccount + "000000" + newtimer;

		// The payload appends the device name converted by Other.deviceNameTo and the device lock
		// after the timer string.
		return mUpdataTimer + Other.deviceNameTo(mDeviceData.getDeviceName()) + mDeviceData.getDeviceLock();
	}

}
