/*
 * Shows the timer entries held in the control device's timer string as a list and lets the user
 * add, edit, delete or switch them on and off. The string is parsed by parseTimeToList into
 * mTimeList, which the adapter reads directly. Delete and on/off changes rebuild the whole string
 * (getDeleteNewsTime, getChageTime), keep it in mNewTimeString, and send it with sendTimer. The
 * new string is stored on the device and the list re-parsed only after the send succeeds. Refresh
 * asks the device for its status and takes the timer from that reply. onResume reloads everything
 * from the application's control device.
 */
package com.norvidor.zigsun.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.norvidor.zigsun.R;
import com.norvidor.zigsun.common.CommonUnit;
import com.norvidor.zigsun.common.UIImageUnit;
import com.norvidor.zigsun.communication.SocketLinkAccesser;
import com.norvidor.zigsun.db.data.ManageDevice;
import com.norvidor.zigsun.db.data.TimerInfo;
import com.norvidor.zigsun.udpcommunication.OrderUnit;
import com.norvidor.zigsun.udpcommunication.Other;
import com.norvidor.zigsun.udpcommunication.ParseDataUnit;
import com.norvidor.zigsun.view.MyProgressDialog;
import com.norvidor.zigsun.view.OnSingleClickListener;

import java.util.ArrayList;
import java.util.List;

public class TimeTaskActivity extends TitleActivity {
	/**
	 * Shared with TimeTaskAdapter by reference, so it is cleared and refilled in place rather than
	 * replaced; the adapter sees the new contents after notifyDataSetChanged.
	 */
	private List<String> mTimeList = new ArrayList<String>();
	private SocketLinkAccesser	mSocketLinkAccesser;
	private TimeTaskAdapter		mTimeTaskAdapter;
	private Button				mAddTimeButton;
	private ListView			mTimeListView;
	/**
	 * The rebuilt timer string from the last getDeleteNewsTime or getChageTime call, without name
	 * and lock; sendTimer's success handler stores it, so it must be set before each send.
	 */
	private String 				mNewTimeString;
	private ManageDevice		mDeviceData;
	/**
	 * The leading count parsed from the timer string; the list holds one entry fewer than this
	 * value.
	 */
	private int					mCount;
	private FrameLayout			mInfoBG;
	private UIImageUnit			mUiImageUnit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.time_task_layout);
		mUiImageUnit = new UIImageUnit(this);
		mSocketLinkAccesser = new SocketLinkAccesser(this);
		mDeviceData = mApplication.getmControlDevice();
		setBackButtonVisble();
		setTitle(mDeviceData.getDeviceName());
		findView();
		initAllViewBG();
		setListener();
		// Must run before the adapter is built so the first layout already has rows.
		parseTimeToList(mDeviceData.getTimer());
		mTimeTaskAdapter = new TimeTaskAdapter(mTimeList);
		mTimeListView.setAdapter(mTimeTaskAdapter);
	}

	private void findView() {
		mAddTimeButton = (Button) findViewById(R.id.time_task_add);
		mTimeListView = (ListView) findViewById(R.id.time_listview);
		mInfoBG =(FrameLayout)findViewById(R.id.info_bg);
	}
	private void initAllViewBG(){
		mUiImageUnit.initUIBg(mInfoBG, R.drawable.view_bg);
		mUiImageUnit.initUIBg(mAddTimeButton, R.drawable.time_task_add);
	}
	private void setListener() {
		setRefreshButtonOnClick(new OnSingleClickListener() {

			@Override
			public void doOnClick(View v) {
				refreshTimeTask();
			}
		});
		mAddTimeButton.setOnClickListener(new OnSingleClickListener() {

					@Override
					public void doOnClick(View v) {
						// The next free slot is one past the count; a count of 0 gives 1, which is
						// moved to 2 because list entries start at slot 2. Example: mCount 3 opens
						// slot 4; mCount 8 gives 9 and only shows the limit toast.
						int newCount = mCount + 1;
						if(newCount==1){
							newCount = 2;
						}
						// Slots 2 to 8 allow seven entries, matching the message shown.
						if (newCount>8 ) {
							Toast.makeText(TimeTaskActivity.this,
									R.string.error_max_7_count_list,
									Toast.LENGTH_LONG).show();
						} else {
							toEditTimeActivity(newCount,true);
						}
					}
				});

		mTimeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
						// List row 0 is timer slot 2, so the row index is shifted by two.
						toEditTimeActivity(position + 2,false);
			}
		});
		mTimeListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					final int position, long id) {
				new AlertDialog.Builder(TimeTaskActivity.this)
						.setMessage(R.string.del_this_task)
						.setPositiveButton(R.string.yes,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int which) {
										// The argument is built first, so mNewTimeString is
										// already set when sendTimer runs.
										sendTimer(getDeleteNewsTime(position + 2));
									}
								}).setNegativeButton(R.string.cancel, null).show();
				// Returns true, so lifting the finger does not also open the editor.
				return true;
			}
		});
	}

	/**
	 * Opens the editor with the slot number and an add/change marker; CLEAR_TOP removes any
	 * activities above an existing instance of the editor in the task.
	 */
	private void toEditTimeActivity(int timeCount,boolean isAdd) {
		Intent intent = new Intent();
		intent.setClass(this, EditTimeTaskActivity.class);
		if(isAdd){
			intent.putExtra("INTENT_TIME_ADD", "INTENT_ADD_TIME");
		}else{
			intent.putExtra("INTENT_TIME_ADD", "INTENT_CHANGE_TIME");
		}
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("INTENT_TIME_COUNT", timeCount); 
		startActivity(intent);
		overridePendingTransition(R.anim.roll_up, R.anim.roll);
	}
	/**
	 * Sends a full timer string with the set-timer order, showing a non-cancellable progress
	 * dialog between start and end.
	 */
	private void sendTimer(String order) {
		mSocketLinkAccesser.socketLink(mDeviceData,OrderUnit.ORDER_SET_TIMER, order,new SocketLinkAccesser.LinkReturn() {
					MyProgressDialog progressDialog;
					@Override
					public void start() {
						progressDialog = MyProgressDialog.createDialog(TimeTaskActivity.this);
						progressDialog.setCanceledOnTouchOutside(false);
						progressDialog.show();			
					}
					
					@Override
					public void end() {
						progressDialog.dismiss();
					}
					
					@Override
					public void success(String result) {
						// Commits the locally built string only once the device has accepted it,
						// then rebuilds the list from that same string.
						mDeviceData.setTimer(mNewTimeString);
						mApplication.setControlDevice(mDeviceData);
						parseTimeToList(mNewTimeString);
						mTimeTaskAdapter.notifyDataSetChanged();
					}
					
					@Override
					public void fail(String result) {
						new AlertDialog.Builder(TimeTaskActivity.this)
								.setMessage(Other.returnError(TimeTaskActivity.this, ParseDataUnit.getStatus(result)))
								.setPositiveButton(R.string.yes,
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												dialog.dismiss();
												// Closes this screen after any failed send, once the
												// error is acknowledged.
												finish();
											}
										})
								.show();	
					}
				});
	}

	/**
	 * Requests the device status without a payload; a successful reply replaces the stored timer,
	 * name, lock and magic value.
	 */
	private void refreshTimeTask() {
		mSocketLinkAccesser.socketLink(mDeviceData,OrderUnit.ORDER_GET_STATUS, null,new SocketLinkAccesser.LinkReturn() {
					MyProgressDialog progressDialog;
					@Override
					public void start() {
						progressDialog = MyProgressDialog.createDialog(TimeTaskActivity.this);
						progressDialog.setCanceledOnTouchOutside(false);
						progressDialog.show();
						
					}

					@Override
					public void end() {
						progressDialog.dismiss();
					}

					@Override
					public void success(String result) {
						parseLoginResult(result);
						// Runs even when the reply could not be parsed, in which case the list is
						// unchanged.
						mTimeTaskAdapter.notifyDataSetChanged();
					}

					@Override
					public void fail(String result) {
						new AlertDialog.Builder(TimeTaskActivity.this)
								.setMessage(Other.returnError(TimeTaskActivity.this, ParseDataUnit.getStatus(result)))
								.setPositiveButton(R.string.yes,new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.dismiss();
										finish();
									}
								}).show();
					}
				});
	}
	/**
	 * Takes fields 0, 2, 4 and 6 of the parsed reply; a null parse leaves the device data
	 * untouched.
	 */
	private void parseLoginResult(String loginResult){
		String[] reuslt = ParseDataUnit.getLoginResult(loginResult);
		if (reuslt != null) {
			mDeviceData.setMagic(reuslt[0]);
			mDeviceData.setTimer(reuslt[2]);
			mDeviceData.setDeviceName(reuslt[4]);
			mDeviceData.setDeviceLock(reuslt[6]);
			mApplication.setControlDevice(mDeviceData);
			parseTimeToList(mDeviceData.getTimer());
		}
	}
	/**
	 * Builds the timer string with one slot removed and the count reduced by one, then appends the
	 * encoded device name and lock.
	 */
	private String getDeleteNewsTime(int deletePostion) {
		String newtimer="";
		TimerInfo timerInfo = new TimerInfo();
		String timer = mDeviceData.getTimer();
		// Drops the 8-character header so only the 16-character slot entries remain.
		String timeEn = timer.substring(8, timer.length());
		// Passes the bounds of the slot to delete with an empty replacement, then appends the
		// string of a fresh TimerInfo. Example: slot 2 gives bounds 16 and 32.
		newtimer = Other.insertData("", (deletePostion-1) * 16, deletePostion * 16,
				timeEn)
				+ timerInfo.getTimer();
		int ccount = mCount - 1;
		// "0" + count + "000000" is 8 characters while the count is a single digit, matching the
		// header removed above.
		mNewTimeString = "0" + ccount + "000000" + newtimer;
		return mNewTimeString + Other.deviceNameTo(mDeviceData.getDeviceName())+mDeviceData.getDeviceLock();
	}

	/**
	 * Element 0 of the parsed array is the count and entries start at element 2; a count of 0 or 1
	 * adds no rows. A non-numeric count throws from parseInt.
	 */
	private void parseTimeToList(String timer) {
		String[] nTimer = ParseDataUnit.gettimerStr(timer);
		mTimeList.clear();
		mCount = Integer.parseInt(nTimer[0]);
		for (int i = 0; i < Integer.parseInt(nTimer[0])-1; i++) {
			mTimeList.add(nTimer[i + 2]);
		}
	}

	/**
	 * Like getDeleteNewsTime but replaces the slot's 16 characters with replaceTime and keeps the
	 * count unchanged.
	 */
	private String getChageTime(int postion, String replaceTime) {
		String newtimer = "";
		String timer = mDeviceData.getTimer();
		String timeEn = timer.substring(8, timer.length());
		newtimer = Other.insertData(replaceTime, (postion - 1) * 16, postion * 16,
				timeEn);
		mNewTimeString = "0" + mCount + "000000" + newtimer;
		return mNewTimeString + Other.deviceNameTo(mDeviceData.getDeviceName())+mDeviceData.getDeviceLock();
	}
	/**
	 * Renders one row per timer entry: on/off button, on and off times, run-state labels and seven
	 * weekday markers.
	 */
	class TimeTaskAdapter extends BaseAdapter {

		class ViewHolder {
			Button openState;
			
			TextView openTime;
			TextView closeTime;
			
			TextView openTimeState;
			TextView closeTimeState;
			
			TextView weekOne;
			TextView weekTwo;
			TextView weekThree;
			TextView weekFour;
			TextView weekFive;
			TextView weekSix;
			TextView weekSeven;
		}
		private List<String> dateList;

		public TimeTaskAdapter(List<String> dateList) {
			this.dateList = dateList;
		}

		@Override
		public int getCount() {
			return dateList.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View v, final ViewGroup parent) {
			final ViewHolder viewHolder;
			// Rows are reused; the holder saved in the tag avoids repeated view lookups.
			if (v == null) {
				viewHolder = new ViewHolder();
				v = getLayoutInflater().inflate(R.layout.time_task_item_layout, null);
				viewHolder.openState = (Button) v.findViewById(R.id.open_state);
				viewHolder.openTime = (TextView) v.findViewById(R.id.open_time);
				viewHolder.closeTime = (TextView) v.findViewById(R.id.close_time);
				viewHolder.openTimeState = (TextView) v.findViewById(R.id.open_run_state);
				viewHolder.closeTimeState = (TextView) v.findViewById(R.id.close_run_state);
				
				viewHolder.weekOne = (TextView) v.findViewById(R.id.week_one);
				viewHolder.weekTwo = (TextView) v.findViewById(R.id.week_two);
				viewHolder.weekThree = (TextView) v.findViewById(R.id.week_three);
				viewHolder.weekFour = (TextView) v.findViewById(R.id.week_four);
				viewHolder.weekFive = (TextView) v.findViewById(R.id.week_five);
				viewHolder.weekSix = (TextView) v.findViewById(R.id.week_six);
				viewHolder.weekSeven = (TextView) v.findViewById(R.id.week_seven);
				v.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) v.getTag();
			}
			final  TimerInfo timerDetail = ParseDataUnit.getTimeDetail(dateList.get(position));
			// "01" marks an enabled entry; any other value draws the off image.
			if (timerDetail.getEnable().equals("01")) {
				mUiImageUnit.initUIBg(viewHolder.openState,R.drawable.time_on);
			} else {
				mUiImageUnit.initUIBg(viewHolder.openState, R.drawable.time_off);
			}
			// Hours and minutes are hexadecimal fields; a value outside 0–23 or 0–59 is treated as
			// unset and shown as dashes with no state label.
			int onHou = Integer.parseInt(timerDetail.getOn_hour(), 16);
			int onMin = Integer.parseInt(timerDetail.getOn_min(), 16);
			int offHou = Integer.parseInt(timerDetail.getOff_hour(), 16);
			int offMin = Integer.parseInt(timerDetail.getOff_min(), 16);

			if ((onHou < 0 || onHou >= 24) || (onMin < 0 || onMin >= 60)) {
				viewHolder.openTime.setText("--  --");
				
			} else {
				viewHolder.openTime.setText(CommonUnit.toTime(onHou, onMin));
			}
			
			if ((offHou < 0 || offHou >= 24) || (offMin < 0 || offMin >= 60)) {
				viewHolder.closeTime.setText("--  --");
			} else {
				viewHolder.closeTime.setText(CommonUnit.toTime(offHou, offMin));
			}
			
			String weeks = ParseDataUnit.getweekLan(timerDetail.getWeek(),TimeTaskActivity.this);
			// a recycled row keeps no state of an unset time
			viewHolder.openTimeState.setText(null);
			viewHolder.closeTimeState.setText(null);
			// When the weekday text contains the "never" string, a past time is shown as finished;
			// otherwise a repeating time is shown as running. In both cases a true stat() or
			// done() shows the not-yet-run label.
			if (weeks.contains(getString(R.string.nerver))) {
				if ((onHou >= 0 && onHou < 24) && (onMin >= 0 && onMin < 60)) {
					if (timerDetail.stat()) {
						viewHolder.openTimeState.setText(R.string.unrunn);
					}else{
						viewHolder.openTimeState.setText(R.string.run_finish);
					}
				}
				if ((offHou >= 0 && offHou < 24) && (offMin >= 0 && offMin < 60)) {
					if (timerDetail.done()) {
						viewHolder.closeTimeState.setText(R.string.unrunn);
					}else{
						viewHolder.closeTimeState.setText(R.string.run_finish);
					}
				}	
			}else{
				if ((onHou >= 0 && onHou < 24) && (onMin >= 0 && onMin < 60)) {
					if (timerDetail.stat()) {
						viewHolder.openTimeState.setText(R.string.unrunn);
					}else{
						viewHolder.openTimeState.setText(R.string.running);
					}
				}
				if ((offHou >= 0 && offHou < 24) && (offMin >= 0 && offMin < 60)) {
					if (timerDetail.done()) {
						viewHolder.closeTimeState.setText(R.string.unrunn);
					}else{
						viewHolder.closeTimeState.setText(R.string.running);
					}
				}	
			}
			// Each weekday marker is chosen by whether the localized short day name appears in the
			// weekday text.
			if (weeks.contains(getString(R.string.monday_mini))) {
				mUiImageUnit.initUIBg(viewHolder.weekOne, R.drawable.week_select);
			} else {
				mUiImageUnit.initUIBg(viewHolder.weekOne, R.drawable.week_unselect);
			}
			if (weeks.contains(getString(R.string.tuesday_mini))) {
				mUiImageUnit.initUIBg(viewHolder.weekTwo, R.drawable.week_select);
			} else {
				mUiImageUnit.initUIBg(viewHolder.weekTwo, R.drawable.week_unselect);
			}
			if (weeks.contains(getString(R.string.wednesday_mini))) {
				mUiImageUnit.initUIBg(viewHolder.weekThree, R.drawable.week_select);
			} else {
				mUiImageUnit.initUIBg(viewHolder.weekThree, R.drawable.week_unselect);
			}
			if (weeks.contains(getString(R.string.thursday_mini))) {
				mUiImageUnit.initUIBg(viewHolder.weekFour, R.drawable.week_select);
			} else {
				mUiImageUnit.initUIBg(viewHolder.weekFour, R.drawable.week_unselect);
			}
			if (weeks.contains(getString(R.string.friday_mini))) {
				mUiImageUnit.initUIBg(viewHolder.weekFive, R.drawable.week_select);
			} else {
				mUiImageUnit.initUIBg(viewHolder.weekFive, R.drawable.week_unselect);
			}
			if (weeks.contains(getString(R.string.saturday_mini))) {
				mUiImageUnit.initUIBg(viewHolder.weekSix, R.drawable.week_select);
			} else {
				mUiImageUnit.initUIBg(viewHolder.weekSix, R.drawable.week_unselect);
			}
			if (weeks.contains(getString(R.string.sunday_mini))) {
				mUiImageUnit.initUIBg(viewHolder.weekSeven, R.drawable.week_select);
			} else {
				mUiImageUnit.initUIBg(viewHolder.weekSeven, R.drawable.week_unselect);
			}
			// Flips the enable flag on this row's parsed entry and sends the whole timer string
			// with that slot replaced; the list changes only after the device accepts it.
			viewHolder.openState.setOnClickListener(new OnSingleClickListener() {

				@Override
				public void doOnClick(View v) {
					if (timerDetail.getEnable().equals("01")) {
						timerDetail.setEnable("00");
					} else {
						timerDetail.setEnable("01");
					}
					sendTimer(getChageTime(position + 2, timerDetail.getTimer()));
				}
			});
			return v;
		}
	}
	/**
	 * Also runs right after onCreate, so the adapter already exists here; it reloads the control
	 * device and picks up changes made while this screen was hidden.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		mDeviceData = mApplication.getmControlDevice();
		parseTimeToList(mDeviceData.getTimer());
		mTimeTaskAdapter.notifyDataSetChanged();
	}
}
