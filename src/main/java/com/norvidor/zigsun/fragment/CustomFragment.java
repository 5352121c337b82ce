/*
 * Draws a free-layout remote for one IR device and sends the learned IR codes of its buttons
 * through RemoteUnit. Button rows are loaded from the database and placed at their saved
 * coordinates inside a frame. Pressing a button that has no code, or any button while study mode
 * is on, starts a learning flow. That flow captures a code from the hardware, writes it to a file
 * under the device MAC folder and saves the row. The button list and the last-pressed key live in
 * fields, and after any change the list is re-read with querAllButton and then redrawn with
 * initView, in that order.
 */
package com.norvidor.zigsun.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.norvidor.zigsun.R;
import com.norvidor.zigsun.activity.AddCustomButtonActicity;
import com.norvidor.zigsun.activity.GroupButtonStudyActivity;
import com.norvidor.zigsun.common.FileUtils;
import com.norvidor.zigsun.common.Settings;
import com.norvidor.zigsun.communication.RemoteUnit;
import com.norvidor.zigsun.communication.RemoteUnit.Result_Back;
import com.norvidor.zigsun.db.dao.ButtonTableDao;
import com.norvidor.zigsun.db.dao.LastKeyDao;
import com.norvidor.zigsun.db.data.ButtonTable;
import com.norvidor.zigsun.db.data.IRDevice;
import com.norvidor.zigsun.db.data.LastKey;
import com.norvidor.zigsun.db.data.ManageDevice;
import com.norvidor.zigsun.view.MMAlert;
import com.norvidor.zigsun.view.OnLongThouchClickListener;
import com.norvidor.zigsun.view.OnSingleClickListener;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class CustomFragment extends BaseFragment implements OnClickListener {

	/**
	 * Built once per view creation and bound to the device being controlled; every send and study
	 * request goes through it.
	 */
	private RemoteUnit mRemoteUnit;

	private FrameLayout mBoadyLayout;
	private Button mEditButton;
	private ProgressBar mSendCodeProgress;

	private ManageDevice mDevice;
	private IRDevice mIrDevice;
	/**
	 * Holds the index of the last button sent for this MAC and IR device pair; addButton compares
	 * against it to pick the highlighted button.
	 */
	private LastKey mLastKey;

	/**
	 * Cleared and refilled in place by querAllButton, so initView always draws the result of the
	 * latest query.
	 */
	private List<ButtonTable> mIrButtonList = new ArrayList<ButtonTable>();
	
	/**
	 * When true, presses on learned buttons lead to re-learning instead of sending; it is switched
	 * by intoStudyState and exitStudyState.
	 */
	private boolean mInStudy = false;

	@Override
	public View setContentView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.control_custom_layout, container,
				false);

		mDevice = mApplication.getmControlDevice();
		mIrDevice = (IRDevice) getArguments().getSerializable(
				"INTENT_DEVICE");
		mRemoteUnit = new RemoteUnit(getActivity(), mDevice);

		// Both queries read the MAC and device id set above, and they run before findView so the
		// list is ready when initView draws.
		queryLastKey();
		querAllButton();

		findView(view);
		setListener();
		initView();

		return view;
	}

	private void findView(View view) {
		mBoadyLayout = (FrameLayout) view.findViewById(R.id.custon_layout);
		mSendCodeProgress = (ProgressBar) view.findViewById(R.id.progress_dialg);
		mEditButton = (Button) view.findViewById(R.id.btn_edit);
	}

	private void setListener() {
		mEditButton.setOnClickListener(new OnSingleClickListener() {

			@Override
			public void doOnClick(View v) {
				Intent intent = new Intent();
				intent.setClass(getActivity(), AddCustomButtonActicity.class);
				intent.putExtra("INTENT_DEVICE", mIrDevice);
				startActivity(intent);
			}
		});
	}

	private void initView() {
		// Clearing first keeps repeated redraws from onResume, from a finished study or from a new
		// last key from stacking duplicate buttons.
		mBoadyLayout.removeAllViews();
		for (ButtonTable buuButton : mIrButtonList) {
			addButton(buuButton.getPos_x(), buuButton.getPos_y(),
					buuButton.getKeytype(), buuButton);
		}
	}
	
	private void querAllButton(){
		try {
			ButtonTableDao dao = new ButtonTableDao(getHelper());
			// The list is emptied before the query runs, so if the query throws, the list stays
			// empty and the layout shows no buttons.
			mIrButtonList.clear();
			mIrButtonList.addAll(dao.queryButton(mDevice.getDeviceMac(),
					mIrDevice.getDeviceId()));
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	//------------------add button---------------------------//
	private void addButton(float x, float y, int keyType, ButtonTable irButton) {
		Button mAddNewButton = new Button(getActivity());
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
		// Saved float positions are truncated to whole pixels from the top-left corner; for
		// example x 120.7 gives a left margin of 120.
		layoutParams.leftMargin = (int) x;
		layoutParams.topMargin = (int) y;
		mAddNewButton.setLayoutParams(layoutParams);
		// This is the unlearned look, which is replaced below when the button has a code.
		mAddNewButton.setBackgroundResource(AddCustomButtonActicity.mUnstudyList[keyType]);
		mAddNewButton.setTextColor(getResources().getColorStateList(
				R.color.custom_unstudy_selector));
		// A non-empty CODE marks a learned button, which uses the studied drawable and colours.
		// mUnstudyList, mStudyList and mSelList are indexed by the key type, so every type must be a
		// valid index in all three arrays.
		if (irButton.getCODE() != null && irButton.getCODE().length() != 0) {
			mAddNewButton
					.setBackgroundResource(AddCustomButtonActicity.mStudyList[keyType]);
			mAddNewButton.setTextColor(getResources().getColorStateList(
					R.color.custom_study_selector));
			// Only a learned button whose index matches the last key is highlighted. Types 10 and
			// 11 show the highlight through their text colour, and other types swap to the
			// mSelList drawable.
			if (mLastKey != null) {
				if (mLastKey.getButtonIndex() == irButton.getINDEX()) {
					if (irButton.getKeytype() == 10 || irButton.getKeytype() == 11) {
						mAddNewButton.setTextColor(getResources().getColorStateList(
								R.color.custom_study_sel));
					} else {
						mAddNewButton.setBackgroundResource(AddCustomButtonActicity.mSelList[keyType]);
					}
				}
			}
		} 
		// Types 0, 1, 2, 3, 6, 7, 8, 9, 14 and 15 get the touch listener, which supports
		// press-and-hold. Every other type gets a plain click handled by onClick.
		if (irButton.getKeytype() == 0 || irButton.getKeytype() == 1
				|| irButton.getKeytype() == 2 || irButton.getKeytype() == 3 || irButton.getKeytype() == 8 || irButton.getKeytype() == 9
				|| irButton.getKeytype() == 7 || irButton.getKeytype() == 6 || irButton.getKeytype() == 14 || irButton.getKeytype() == 15) {
			mAddNewButton.setOnTouchListener(mOnLongThouchClickListener);
		} else {
			mAddNewButton.setOnClickListener(this);
		}
		// Only types 10 and 11 show their stored name as button text.
		if(irButton.getKeytype() == 10 || irButton.getKeytype() == 11){
			mAddNewButton.setText(irButton.getKEY_NAM());
		}
		mAddNewButton.setGravity(Gravity.CENTER);
		mAddNewButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		// The tag carries the row, so every listener gets its ButtonTable back from the view.
		mAddNewButton.setTag(irButton);
		mBoadyLayout.addView(mAddNewButton);
	}

	/**
	 * The code and irButton fields carry state between the callbacks of one touch. doOnLongStart
	 * sets them, so the other callbacks depend on it having run for the current touch.
	 */
	private OnLongThouchClickListener mOnLongThouchClickListener = new OnLongThouchClickListener() {
		String code;
		ButtonTable irButton;
		@Override
		public void doOnLong(View v) {
			// Resends the code read at touch start, and only when not in study mode.
			if(irButton.getCODE() != null && irButton.getCODE().length() > 0){
				if(code != null){
					if(!mInStudy){
						longSendCode(code);
					}
				}
			}
		}

		@Override
		public void doOnLongStart(View v) {
			irButton = (ButtonTable) v.getTag();
			if(irButton.getCODE() != null && irButton.getCODE().length() > 0){
				if(!mInStudy){
					// The code is read from the file IR_DATA_PATH/<mac>/<CODE>, the same path that
					// curstonKeyCode writes to.
					code = FileUtils.getCodeByFilePath(Settings.IR_DATA_PATH
							+ File.separator + mDevice.getDeviceMac() + File.separator
							+ irButton.getCODE());
					mSendCodeProgress.setVisibility(View.VISIBLE);
				}
			}
		}

		@Override
		public void doOnLongEnd(View v) {
			// On release, a learned button in normal mode hides the progress bar and records the
			// last key. In every other case the release opens the study flow.
			if(irButton.getCODE() != null && irButton.getCODE().length() > 0){
				if(!mInStudy){
					mSendCodeProgress.setVisibility(View.GONE);
					saveLastButton(irButton.getINDEX());
				} else {
					studyDialog(irButton);
				}
			} else {
				studyDialog(irButton);
			}
		}

		@Override
		public void doCancel(View v) {
			// Does the same cleanup as a normal release but never starts learning.
			if(irButton.getCODE() != null && irButton.getCODE().length() > 0){
				if(!mInStudy){
					mSendCodeProgress.setVisibility(View.GONE);
					saveLastButton(irButton.getINDEX());
				}
			}
		}
	};

	private void longSendCode(String code) {
		// Both callbacks are empty because the touch callbacks above show and hide the progress
		// bar for held buttons.
		mRemoteUnit.sendRemoteCode(code, new Result_Back() {

			@Override
			public void start() {
			
			}

			@Override
			public void end() {
				
			}
		});
	}
	
	@Override
	public void intoStudyState() {
		super.intoStudyState();
		mInStudy = true;
	}

	@Override
	public void exitStudyState() {
		super.exitStudyState();
		mInStudy = false;
	}

	//------------------button onclick---------------------------//
	@Override
	public void onClick(View v) {
		final ButtonTable irButton = (ButtonTable) v.getTag();
		if(irButton.getCODE() != null && irButton.getCODE().length() > 0){
			if(!mInStudy){
				// A non-empty custom index marks a group button, so the whole row goes to
				// groudButtonSend instead of a single code read from file.
				if(irButton.getCustomIndex() != null && irButton.getCustomIndex().length() > 0){
					mRemoteUnit.groudButtonSend(irButton, new Result_Back() {
						
						@Override
						public void start() {
							mSendCodeProgress.setVisibility(View.VISIBLE);
						}
						
						@Override
						public void end() {
							mSendCodeProgress.setVisibility(View.GONE);
						}
					});
				} else {
					String code = FileUtils.getCodeByFilePath(Settings.IR_DATA_PATH
							+ File.separator + mDevice.getDeviceMac() + File.separator
							+ irButton.getCODE());
					mRemoteUnit.sendRemoteCode(code, new Result_Back() {
						
						@Override
						public void start() {
							mSendCodeProgress.setVisibility(View.VISIBLE);
						}
						
						@Override
						public void end() {
							mSendCodeProgress.setVisibility(View.GONE);
						}
					});
				}
				// The last key is saved right after the send is started, without waiting for end.
				saveLastButton(irButton.getINDEX());
			} else {
				// In study mode, a learned button asks for confirmation before it is learned
				// again.
				new AlertDialog.Builder(getActivity())
			    .setTitle(R.string.app_name)
			    .setMessage(R.string.message_restudy)
			    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int which) {
			        	studyDialog(irButton);
			        }
			    })
			    .setNegativeButton(R.string.cancel, null)
			    .show();
			}
		} else {
			studyDialog(irButton);
		}
	}
	
	private void studyDialog(final ButtonTable buttonTable){
		// Text buttons of types 10 and 11 offer a choice. Item 0 learns one code, and item 1 opens
		// GroupButtonStudyActivity with request code 100.
		if(buttonTable.getKeytype() == 10 || buttonTable.getKeytype() == 11){
			final String[] item = getResources().getStringArray(R.array.study_item);
			MMAlert.showAlert(getActivity(), getString(R.string.notis), item, null,
					new MMAlert.OnAlertSelectId() {
						@Override
						public void onClick(int postion) {
							switch (postion) {
							case 0:
								intoStydy(buttonTable);
								break;

							case 1:
								Intent intent = new Intent();
								intent.setClass(getActivity(), GroupButtonStudyActivity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								intent.putExtra("INTENT_DEVICE", mIrDevice);
								intent.putExtra("INTENT_BUTTON", buttonTable);
								intent.putExtra("INTENT_POSITION", buttonTable.getINDEX());
								intent.putExtra("INTENT_NAME", buttonTable.getKEY_NAM());
								startActivityForResult(intent, 100);
								break;
							}
						}
					}, null).show();
		} else {
			intoStydy(buttonTable);
		}
	}
	
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Every returning result, whatever its request or result code, triggers a reload and
    	// redraw so group edits show up.
    	super.onActivityResult(requestCode, resultCode, data);
    	querAllButton();
    	initView();
    }
	
	private void intoStydy(final ButtonTable buttonTable){
		// The learned code arrives as a string in studySendSuccess.
		mRemoteUnit.enterStudyState("00", new RemoteUnit.StudyResult() {
			
			@Override
			public void studySendSuccess(final String code) {
				// Text buttons ask for a name in a dialog that cannot be cancelled, and the code
				// is stored only once the user confirms.
				if(buttonTable.getKeytype() == 10 || buttonTable.getKeytype() == 11){
					View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_view_layout, null);
					final EditText buttonName = (EditText) view.findViewById(R.id.button_name);
					buttonName.setText(buttonTable.getKEY_NAM());
					new AlertDialog.Builder(getActivity())
					    .setTitle(R.string.msg_write_button_name).setView(view).setCancelable(false)
					    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					        public void onClick(DialogInterface dialog, int which) {
					        	curstonKeyCode(buttonTable, buttonName.getText().toString(), code);
					        }
					    }).show();
				} else {
					curstonKeyCode(buttonTable, null, code);
				}
			}
		});
	}
	
	private void curstonKeyCode(ButtonTable irButton, String buttonName, String code){
		// The code file name is built from the device id and the button index; for example device
		// 3 and index 5 give key_3_5, stored in the folder of the device MAC.
		irButton.setCODE("key_" + mIrDevice.getDeviceId() + "_" + irButton.getINDEX());
		// Non-text buttons pass null here, so their stored name is cleared.
		irButton.setKEY_NAM(buttonName);
		FileUtils.saveBytesToFile(FileUtils.stringToByte(code), Settings.IR_DATA_PATH
				+ File.separator + mDevice.getDeviceMac(), irButton.getCODE());
		try {
			ButtonTableDao dao = new ButtonTableDao(getHelper());
			dao.createOrUpdate(irButton);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// The list is reloaded so the button redraws with its learned look and listener state.
		querAllButton();
		initView();
	}

	//------------------save have been clicked button index---------------------------//
	private void saveLastButton(int buttonIndex) {
		try {
			LastKeyDao dao = new LastKeyDao(getHelper());
			// The first press creates the row keyed by MAC and IR id. Later presses write and
			// redraw only when the index changes, so repeated presses of one button do nothing
			// here.
			if (mLastKey == null) {
				mLastKey = new LastKey();
				mLastKey.setMac(mDevice.getDeviceMac());
				mLastKey.setIrIndex(mIrDevice.getDeviceId());
				mLastKey.setButtonIndex(buttonIndex);
				dao.createOrUpdate(mLastKey);
				// The redraw moves the highlight to the new button.
				initView();
			} else {
				if (mLastKey.getButtonIndex() != buttonIndex) {
					mLastKey.setButtonIndex(buttonIndex);
					dao.createOrUpdate(mLastKey);
					initView();
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	private void queryLastKey() {
		try {
			LastKeyDao dao = new LastKeyDao(getHelper());
			// Loaded once at view creation; after that, saveLastButton keeps the field and the
			// stored row in step.
			mLastKey = dao.queryByMacAndIr(mDevice.getDeviceMac(),
					mIrDevice.getDeviceId());
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Reloading on resume shows buttons that were added or moved in AddCustomButtonActicity
		// after returning to this screen.
		querAllButton();
		initView();
	}

}
