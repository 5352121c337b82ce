/*
 * Lets the user set a one-off delay timer for the device currently held by the application, from a
 * preset or a typed number of minutes. onCreate loads the device and its timer fields, binds the
 * views and then asks the device for its status over SocketLinkAccesser. The reply updates the
 * device and nTimer, and refreshView turns the stored entry into the remaining minutes on screen.
 * Saving builds a timer string from the current clock plus the chosen delay and sends it with
 * ORDER_SET_TIMER. Only on success is the device's timer replaced with updataTimer and the screen
 * closed.
 */
package com.norvidor.zigsun.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.norvidor.zigsun.R;
import com.norvidor.zigsun.common.UIImageUnit;
import com.norvidor.zigsun.communication.SocketLinkAccesser;
import com.norvidor.zigsun.db.data.ManageDevice;
import com.norvidor.zigsun.db.data.TimerInfo;
import com.norvidor.zigsun.udpcommunication.OrderUnit;
import com.norvidor.zigsun.udpcommunication.Other;
import com.norvidor.zigsun.udpcommunication.ParseDataUnit;
import com.norvidor.zigsun.view.MyProgressDialog;
import com.norvidor.zigsun.view.OnSingleClickListener;

import java.util.Date;

public class EditDelayTimeActivity extends TitleActivity {

	/**
	 * Timer fields split by ParseDataUnit.gettimerStr; index 0 is read as a count in getTimerData
	 * and index 1 is parsed as the entry shown by refreshView.
	 */
	private String[] 					nTimer;

	/**
	 * Delay choices in minutes, looked up by getRadioId: radio n picks index n, and index 7 is
	 * filled from the typed field on each save.
	 */
	private String[] 					delaytime 			= new String[10];

	private ManageDevice 				mDeviceData;

	private TextView mSetDelayType;
	private EditText mOtherTime;
	private Button mDelayEnablueButton;
	private Button mSaveButton;
	private RadioButton radio1;
	private RadioButton radio2;
	private RadioButton radio3;
	private RadioButton radio4;
	private RadioButton radio5;
	private RadioButton radio6;
	private RadioButton radio7;
	private RadioGroup radioGroup1;
	private RadioGroup radioGroup2;
	private RadioGroup radioGroup3;
	private RadioGroup radioGroup4;
	private LinearLayout mInfoBody;

	/**
	 * Timer string without the name and lock suffix, written by getTimerData and stored on the
	 * device only after the device confirms the save.
	 */
	private String					updataTimer;
	
	/**
	 * Sent as enable "01" or "00"; refreshView overwrites it from the device's entry.
	 */
	private boolean 				mDelayEnable 		= true;
	private UIImageUnit 			mUiImageUnit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.edit_delay_time_layout);
		setBackButtonVisble();
		mUiImageUnit =new UIImageUnit(this);
		initData();
		initDelayTime();
		findView();
		initAllView();
		setLinstener();
		
		
		// Switch status 1 labels the timer as a delayed close, anything else as a delayed open;
		// getTimerData makes the same split.
		if (mDeviceData.getSwitchStatus()==1) {
			mSetDelayType.setText(R.string.delay_close);
		}else{
			mSetDelayType.setText(R.string.delay_open);
		
		}
		
		refleshDelayTime();
		
	}

	private void initData() {
		mDeviceData = mApplication.getmControlDevice();
		nTimer = ParseDataUnit.gettimerStr(mDeviceData.getTimer());
		setTitle(mDeviceData.getDeviceName());

	}
	
	/**
	 * 设置预置定时时间
	 */
	private void initDelayTime() {
		delaytime[0] ="0";
		delaytime[1] ="5";
		delaytime[2] ="10";
		delaytime[3] ="30";
		delaytime[4] ="60";
		delaytime[5] ="90";
		delaytime[6] ="120";
	}

	/**
	 * 绑定控件
	 */
	private void findView() {
		mSetDelayType =(TextView) findViewById(R.id.set_delay_type);
		mOtherTime = (EditText) findViewById(R.id.et_other);
		mDelayEnablueButton = (Button) findViewById(R.id.delay_enable);
		mSaveButton = (Button) findViewById(R.id.save_button);
		mInfoBody = (LinearLayout) findViewById(R.id.info_body);
		radioGroup1 = (RadioGroup) findViewById(R.id.radioGroup1);
		radioGroup2 = (RadioGroup) findViewById(R.id.radioGroup2);
		radioGroup3 = (RadioGroup) findViewById(R.id.radioGroup3);
		radioGroup4 = (RadioGroup) findViewById(R.id.radioGroup4);
		radio1 =(RadioButton)findViewById(R.id.radio1);
		radio2 =(RadioButton)findViewById(R.id.radio2);
		radio3 =(RadioButton)findViewById(R.id.radio3);
		radio4 =(RadioButton)findViewById(R.id.radio4);
		radio5 =(RadioButton)findViewById(R.id.radio5);
		radio6 =(RadioButton)findViewById(R.id.radio6);	
		radio7 =(RadioButton)findViewById(R.id.radio7);
	}

	/**
	 * 初始化控件
	 */
	private void initAllView() {
		mUiImageUnit.initUIBg(mInfoBody, R.drawable.view_bg);
		mUiImageUnit.initUIBg(mSaveButton, R.drawable.save_selector);
	}

	private void setLinstener() {
		
		//刷新定时
		setRefreshButtonOnClick(new OnSingleClickListener() {
			
			@Override
			public void doOnClick(View v) {
				refleshDelayTime();
			}
		});
		
		//定时开关
		mDelayEnablueButton.setOnClickListener(new OnSingleClickListener() {
			
			@Override
			public void doOnClick(View v) {
				// Only flips the flag and the button image; nothing is sent until save.
				if (mDelayEnable) {
					mDelayEnable =false;
					mUiImageUnit.initUIBg(mDelayEnablueButton, R.drawable.time_off);
				}else{
					
					mDelayEnable =true;
					mUiImageUnit.initUIBg(mDelayEnablueButton, R.drawable.time_on);
				}
				
			}
		});
		
		//保存
		mSaveButton.setOnClickListener(new OnSingleClickListener() {

			@Override
			public void doOnClick(View v) {
				
				saveDelayTime();
				
			}
		});
		
		// One listener type spans all four groups so that they act as one selection set across the
		// layout.
		radioGroup1.setOnCheckedChangeListener(new ClearRadio());
		radioGroup2.setOnCheckedChangeListener(new ClearRadio());
		radioGroup3.setOnCheckedChangeListener(new ClearRadio());
		radioGroup4.setOnCheckedChangeListener(new ClearRadio());
		
	}
	
	/**
	 * radio选项监听
	 */
	class ClearRadio implements RadioGroup.OnCheckedChangeListener {

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			if (group == null)
				return;

			if (group == radioGroup1) {

				// clearCheck on the other groups calls their listeners with -1, which matches no
				// branch, so clearing does not cascade back.
				if (checkedId == R.id.radio1 || checkedId == R.id.radio2) {
					radioGroup2.clearCheck();
					radioGroup3.clearCheck();
					radioGroup4.clearCheck();
					group.check(checkedId);
				}

			} else if (group == radioGroup2) {

				if (checkedId == R.id.radio3 || checkedId == R.id.radio4) {
					radioGroup1.clearCheck();
					radioGroup3.clearCheck();
					radioGroup4.clearCheck();
					group.check(checkedId);
				}
			} else if (group == radioGroup3) {

				if (checkedId == R.id.radio5 || checkedId == R.id.radio6) {
					radioGroup1.clearCheck();
					radioGroup2.clearCheck();
					radioGroup4.clearCheck();
					group.check(checkedId);
				}
			} else if (group == radioGroup4) {

				if (checkedId == R.id.radio7) {
					radioGroup1.clearCheck();
					radioGroup2.clearCheck();
					radioGroup3.clearCheck();
					group.check(checkedId);
				}
			}
		}
	}
	
	/**
	 * 刷新定时
	 */
	private void refleshDelayTime() {
		// Asks the device for its current status; its callbacks update the UI.
		SocketLinkAccesser socketLinkAccesser =new SocketLinkAccesser(this);
		socketLinkAccesser.socketLink(mDeviceData, OrderUnit.ORDER_GET_STATUS, null, new SocketLinkAccesser.LinkReturn() {
			
			@Override
			public void success(String data) {
				// Index 2 holds the timer fields, 0 the magic value and 6 the lock; the lock later
				// ends the save payload.
				String[] loginRe = ParseDataUnit.getLoginResult(data);
				if (loginRe != null) {
					mDeviceData.setTimer(loginRe[2]);
					nTimer = ParseDataUnit.gettimerStr(mDeviceData.getTimer());
					mDeviceData.setMagic(loginRe[0]);
					mDeviceData.setDeviceLock(loginRe[6]);
				}
				// Runs even when the reply cannot be parsed, showing the previously loaded nTimer.
				refreshView();
			}
			
			@Override
			public void start() {
				
			}
			
			@Override
			public void fail(String data) {
				// Any failed status read shows the mapped error and closes the screen once it is
				// confirmed.
				new AlertDialog.Builder(EditDelayTimeActivity.this).setMessage(Other.returnError(EditDelayTimeActivity.this, ParseDataUnit.getStatus(data))).setPositiveButton(R.string.yes,new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						finish();
					}
				}).show();
			}
			
			@Override
			public void end() {
				
			}
		});
	}


	private void saveDelayTime() {

		String timerData;
		// Integer.parseInt on the typed minutes or on nTimer[0] can throw here.
		try {
			timerData = getTimerData();
		} catch (NumberFormatException e) {
			// the typed minutes are no whole number that fits an int: nothing is sent
			Toast.makeText(this, R.string.msg_select_time, Toast.LENGTH_SHORT).show();
			return;
		}
		SocketLinkAccesser socketLinkAccesser =new SocketLinkAccesser(this);
		socketLinkAccesser.socketLink(mDeviceData, OrderUnit.ORDER_SET_TIMER, timerData, new SocketLinkAccesser.LinkReturn() {
			MyProgressDialog	progressDialog;								

			@Override
			public void success(String data) {
					// Stores updataTimer, not the sent payload, so the name and lock suffix stay
					// off the device record.
					mDeviceData.setTimer(updataTimer);
					mApplication.setControlDevice(mDeviceData);
					finish();
					overridePendingTransition(0, R.anim.scale_down_in);
			}
			
			@Override
			public void start() {
				// end dismisses the dialog created here, so it depends on start having run first.
				progressDialog = MyProgressDialog.createDialog(EditDelayTimeActivity.this);
				progressDialog.setCanceledOnTouchOutside(true);
				progressDialog.show();
			}
			
			@Override
			public void fail(String data) {
				new AlertDialog.Builder(EditDelayTimeActivity.this).setMessage(Other.returnError(EditDelayTimeActivity.this, ParseDataUnit.getStatus(data))).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						finish();
					}
				}).show();
			}
			
			@Override
			public void end() {
				progressDialog.dismiss();
			}
		});
	}
	
	/**
	 * Returns 1 to 7 as an index into delaytime; with no button checked it falls back to 7, the
	 * typed value.
	 */
	public int getRadioId() {
		if (radio1.isChecked() ) {
			return 1;
		}else if (radio2.isChecked()) {
			return 2;
		}else if (radio3.isChecked()) {
			return 3;
		}else if (radio4.isChecked()) {
			return 4;
		}else if (radio5.isChecked()) {
			return 5;
		}else if (radio6.isChecked()) {
			return 6;
		}else if (radio7.isChecked()) {
			return 7;
		}else {
			return 7;
		}
	}

	private String getTimerData() {
		TimerInfo timerDetail = new TimerInfo();
		String now_hour;
		String now_min;
		String set_hour;
		String set_min;
		int getStartHour;
		int getStartMin;
		Date date = new Date();
		int getNowHour = date.getHours();
		int getNowMin = date.getMinutes();
		getStartHour = getNowHour;
		getStartMin = getNowMin;
		int endhou;
		int endmin;

		if (mDelayEnable) {
			timerDetail.setEnable("01");
		} else {
			timerDetail.setEnable("00");
		}

		// Pads single digits, so 7 becomes "07"; the values are parsed back to ints below before
		// conversion.
		if (String.valueOf(getStartHour).length() == 1) {
			now_hour = "0" + getStartHour;
		} else {
			now_hour = String.valueOf(getStartHour);

		}

		if (String.valueOf(getStartMin).length() == 1) {
			now_min = "0" + getStartMin;
		} else {
			now_min = String.valueOf(getStartMin);

		}
		
		if (mOtherTime.getText().toString() == "") {
			delaytime[7] ="10";
		} else {
			delaytime[7] =mOtherTime.getText().toString();
		}
		
		String delayText=delaytime[getRadioId()];

		// An empty typed field becomes a ten-minute delay.
		if (delayText.equals("")) {
			delayText = "10";

		}

		// The chosen preset or typed value is taken as whole minutes; anything non-numeric makes
		// parseInt throw NumberFormatException, which saveDelayTime reports. Values of 1440 and
		// above are capped at one day.
		int delayValue = Integer.parseInt(delayText);
		if (delayValue >= 1440) {
			delayValue = 1440;
		}
		// Example: now 23:50 and 90 minutes gives hou 1, min 30, so end 24:80, carried to 25:20,
		// then wrapped to 01:20.
		if (delayValue >= 60) {
			int hou = delayValue / 60;
			int min = delayValue % 60;
			endhou = getStartHour + hou;
			endmin = getStartMin + min;
			if (endmin >= 60) {
				endhou++;
				endmin = endmin - 60;
			}
		} else {
			endhou = getStartHour;
			endmin = getStartMin + delayValue;

			if (endmin >= 60) {
				endhou++;
				endmin = endmin - 60;
			}
		}
		// One subtraction is enough: with the delay capped at 1440 and the start hour at most 23,
		// endhou never passes 47.
		if (endhou >= 24) {
			endhou = endhou - 24;
		}

		if (String.valueOf(endhou).length() == 1) {
			set_hour = "0" + endhou;
		} else {
			set_hour = String.valueOf(endhou);

		}

		if (String.valueOf(endmin).length() == 1) {
			set_min = "0" + endmin;
		} else {
			set_min = String.valueOf(endmin);

		}
		// For a delayed close the on time is now and the off time is the computed end; for a
		// delayed open the two are swapped, and start and done mark which edge is still pending.
		if (mDeviceData.getSwitchStatus() == 1) {
			timerDetail.setStart("01");
			timerDetail.setDone("00");
			timerDetail.setOn_hour(Other.to16(Integer.parseInt(now_hour)));
			timerDetail.setOn_min(Other.to16(Integer.parseInt(now_min)));

			timerDetail.setOff_hour(Other.to16(Integer.parseInt(set_hour)));
			timerDetail.setOff_min(Other.to16(Integer.parseInt(set_min)));
		} else {

			timerDetail.setStart("00");
			timerDetail.setDone("01");

			timerDetail.setOn_hour(Other.to16(Integer.parseInt(set_hour)));
			timerDetail.setOn_min(Other.to16(Integer.parseInt(set_min)));
			timerDetail.setOff_hour(Other.to16(Integer.parseInt(now_hour)));
			timerDetail.setOff_min(Other.to16(Integer.parseInt(now_min)));
		}
		// Keeps the device timer from character 8 onward and passes it to Other.insertData
		// together with the newly built entry.
		String timer = timerDetail.getTimer();
		String timeEn = mDeviceData.getTimer().substring(8, mDeviceData.getTimer().length());
		String newtimer = Other.insertData(timer, 0, 16, timeEn);

		// A stored count of 0 is sent as 1; any other count is sent unchanged.
		int ccount = Integer.parseInt(nTimer[0]);

		if (ccount == 0) {
			ccount = 1;
		} else {
			ccount = Integer.parseInt(nTimer[0]);
		}

		// A leading "0" is placed before the count, and "000000" before the entry.
		updataTimer =  "0" + ccount + "000000" + newtimer;

		// The payload adds the encoded device name and lock to updataTimer.
		return updataTimer + (Other.deviceNameTo(mDeviceData.getDeviceName())
				+ mDeviceData.getDeviceLock());

	}
	
	private void refreshView() {
		// Shows the first timer entry: when it is enabled the remaining minutes go into the typed
		// field with radio7 selected, otherwise radio1 is selected and the toggle is shown as off.
		TimerInfo timerDetail = ParseDataUnit.getTimeDetail(nTimer[1]);
		if (timerDetail.getEnable().equals("01")) {
			mDelayEnable =true;
			mUiImageUnit.initUIBg(mDelayEnablueButton, R.drawable.time_on);
			int getStartHour;
			int getStartMin;
			int getEndHour;
			int getEndMin;
			int getNowHour;
			int getNowMin;
			int defaultTime = 10;
			Date date = new Date();
			getNowHour = date.getHours();
			getNowMin = date.getMinutes();

			getStartHour = Integer.parseInt(timerDetail.getOn_hour(), 16);
			getStartMin = Integer.parseInt(timerDetail.getOn_min(), 16);

			getEndHour = Integer.parseInt(timerDetail.getOff_hour(), 16);
			getEndMin = Integer.parseInt(timerDetail.getOff_min(), 16);

			// 剩余分钟数，跨天时加一天
			if (timerDetail.getStart().equals("00")) {
				// Example: on time 01:20 at 23:50 gives 80 - 1430 = -1350, plus 1440 makes 90
				// minutes.
				defaultTime = getStartHour * 60 + getStartMin
						- (getNowHour * 60 + getNowMin);

				if (defaultTime < 0) {
					defaultTime += 1440;
				}

			} else {
				// When start is not "00" and done is "00", the off time is still pending and is
				// counted down the same way; otherwise the default of 10 minutes is kept.
				if (timerDetail.getDone().equals("00")) {

					defaultTime = getEndHour * 60 + getEndMin
							- (getNowHour * 60 + getNowMin);

					if (defaultTime < 0) {
						defaultTime += 1440;
					}
				}
			}
			// Checking radio7 fires ClearRadio, which clears the other groups.
			radio7.setChecked(true);
			mOtherTime.setText(String.valueOf(defaultTime));

		} else {
			radio1.setChecked(true);
			
			mDelayEnable =false;
			mUiImageUnit.initUIBg(mDelayEnablueButton, R.drawable.time_off);

		}
	}
	
	
}
