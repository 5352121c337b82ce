/*
 * Shows a set-top-box remote whose keys each map to an integer index read from the view's tag, and
 * either sends the infrared code learned for that index or starts learning one. Learned keys are
 * rows in the button table, cached in mIRButtonList, and each row's raw code is stored in a file
 * under the IR data path named after the row's CODE. Taps and long presses check mInStudy: in
 * study mode, or when a key has no row yet, they lead to learning; otherwise they send through
 * RemoteUnit. After each send the last key is saved and redrawn with a highlighted look. Every
 * key's look comes from three parallel index switches, for the unlearned, learned and last-used
 * states.
 */
package com.norvidor.zigsun.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvidor.zigsun.R;
import com.norvidor.zigsun.activity.GroupButtonStudyActivity;
import com.norvidor.zigsun.common.FileUtils;
import com.norvidor.zigsun.common.Settings;
import com.norvidor.zigsun.common.UIImageUnit;
import com.norvidor.zigsun.communication.RemoteUnit;
import com.norvidor.zigsun.db.dao.ButtonTableDao;
import com.norvidor.zigsun.db.dao.LastKeyDao;
import com.norvidor.zigsun.db.data.ButtonTable;
import com.norvidor.zigsun.db.data.IRDevice;
import com.norvidor.zigsun.db.data.LastKey;
import com.norvidor.zigsun.db.data.ManageDevice;
import com.norvidor.zigsun.view.MMAlert;
import com.norvidor.zigsun.view.OnLongThouchClickListener;
import com.norvidor.zigsun.view.OnSingleClickListener;
import com.norvidor.zigsun.view.TrapezoidImageButton;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Extends BaseFragment, from which it inherits mApplication, getHelper() and the intoStudyState
 * and exitStudyState hooks overridden below.
 */
public class STBFragment extends BaseFragment {

	private TextView mIrTitle;

	/**
	 * Slide animations for the number pad. Their listeners make the pad visible when sliding out
	 * starts and hide it only after sliding in ends, so the pad stays visible for the whole of
	 * either animation.
	 */
	private Animation mPullOutAnim;
	private Animation mPullInAnim;

	private Button mOpenButton;
	private Button mMuteButton;
	private Button mSubUpButton;
	private Button mSubDownButton;
	private Button mVolumeUpButton;
	private Button mVolumeDownButton;
	private Button mHomeButton;
	private Button mRetrunButton;
	private Button mCustomOneButton;
	private Button mCustomTwoButton;
	private Button mCustomThreeButton;
	private Button mCustomFourButton;
	private Button mCustomFiveButton;
	private Button mCustomSixButton;

	private TrapezoidImageButton mOkButton;
	private TrapezoidImageButton mUpButton;
	private TrapezoidImageButton mLeftButton;
	private TrapezoidImageButton mRightButton;
	private TrapezoidImageButton mDownButton;
	private ProgressBar mSendCodeProgress;
	private LinearLayout mNumberKeyBoardLayout;
	private RelativeLayout mKeyboard;

	private Button mPullKeyBoardButton;
	private Button mKeyOneButton;
	private Button mKeyTwoButton;
	private Button mKeyThreeButton;
	private Button mKeyFourButton;
	private Button mKeyFiveButton;
	private Button mKeySixButton;
	private Button mKeySenvenButton;
	private Button mKeyEightButton;
	private Button mKeyNineButton;
	private Button mKeyZeroButton;

	/**
	 * The infrared device whose keys this screen controls, taken from the fragment arguments. Its
	 * id, together with mDevice's MAC, scopes every button and last-key query.
	 */
	private IRDevice mIrDevice;
	/**
	 * The controlling device taken from the application; its MAC names the code folder and keys
	 * the database rows.
	 */
	private ManageDevice mDevice;
	/**
	 * In-memory copy of this device's learned button rows. initAllView repaints from it, so every
	 * path that learns or deletes a key also updates this list.
	 */
	private List<ButtonTable> mIRButtonList = new ArrayList<>();
	private RemoteUnit mRemoteUnit;
	private UIImageUnit mUImageUnit;
	/**
	 * Set and cleared only by intoStudyState and exitStudyState; while true, clicks and long
	 * presses learn a code instead of sending one.
	 */
	private boolean mInStudy = false;

	@Override
	public View setContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.control_stb_layout, container, false);
		// Both devices must be set before RemoteUnit and queryIRButton use them. findView must run
		// before the listener setup and initAllView touch any view.
		mDevice = mApplication.getmControlDevice();
		mIrDevice = (IRDevice) getArguments().getSerializable("INTENT_DEVICE");
		mRemoteUnit = new RemoteUnit(getActivity(), mDevice);
		mUImageUnit = new UIImageUnit(getActivity());
		initAnim();
		queryIRButton();
		findView(view);
		setSingClick();
		setLonkClick();
		initAllView();
		mIrTitle.setText(mIrDevice.getNAME());
		// The last-used key is loaded after the learned looks are painted, so its highlight is
		// drawn on top of them.
		queryLastKey();
		if (mLastKey != null) {
			setLastButtonImage(mLastKey.getButtonIndex());
		}
		return view;
	}

	/**
	 * Binds every view used later; an id missing from the layout leaves its field null, and
	 * attaching a listener to it then throws.
	 */
	private void findView(View view) {
		mIrTitle = (TextView) view.findViewById(R.id.ir_title);
		mOpenButton = (Button) view.findViewById(R.id.btn_open);
		mMuteButton = (Button) view.findViewById(R.id.btn_mute);
		mSubUpButton = (Button) view.findViewById(R.id.btn_sub_up);
		mSubDownButton = (Button) view.findViewById(R.id.btn_sub_down);
		mVolumeUpButton = (Button) view.findViewById(R.id.btn_volume_up);
		mVolumeDownButton = (Button) view.findViewById(R.id.btn_volume_down);
		mHomeButton = (Button) view.findViewById(R.id.btn_home);
		mRetrunButton = (Button) view.findViewById(R.id.btn_return);
		mCustomOneButton = (Button) view.findViewById(R.id.btn_custom_one);
		mCustomTwoButton = (Button) view.findViewById(R.id.btn_custom_two);
		mCustomThreeButton = (Button) view.findViewById(R.id.btn_custom_three);
		mCustomFourButton = (Button) view.findViewById(R.id.btn_custom_four);
		mCustomFiveButton = (Button) view.findViewById(R.id.btn_custom_five);
		mCustomSixButton = (Button) view.findViewById(R.id.btn_custom_six);
		mOkButton = (TrapezoidImageButton) view.findViewById(R.id.btn_ok);
		mUpButton = (TrapezoidImageButton) view.findViewById(R.id.btn_up);
		mLeftButton = (TrapezoidImageButton) view.findViewById(R.id.btn_left);
		mRightButton = (TrapezoidImageButton) view.findViewById(R.id.btn_right);
		mDownButton = (TrapezoidImageButton) view.findViewById(R.id.btn_down);
		mSendCodeProgress = (ProgressBar) view.findViewById(R.id.progress_dialg);
		mNumberKeyBoardLayout = (LinearLayout) view.findViewById(R.id.number_layout);
		mKeyboard = (RelativeLayout) view.findViewById(R.id.keyboard);
		mPullKeyBoardButton = (Button) view.findViewById(R.id.pull_out_keyboard);

		mKeyOneButton = (Button) view.findViewById(R.id.btn_number_one);
		mKeyTwoButton = (Button) view.findViewById(R.id.btn_number_two);
		mKeyThreeButton = (Button) view.findViewById(R.id.btn_number_three);
		mKeyFourButton = (Button) view.findViewById(R.id.btn_number_four);
		mKeyFiveButton = (Button) view.findViewById(R.id.btn_number_five);
		mKeySixButton = (Button) view.findViewById(R.id.btn_number_six);
		mKeySenvenButton = (Button) view.findViewById(R.id.btn_number_senven);
		mKeyEightButton = (Button) view.findViewById(R.id.btn_number_eight);
		mKeyNineButton = (Button) view.findViewById(R.id.btn_number_nine);
		mKeyZeroButton = (Button) view.findViewById(R.id.btn_number_zero);

	}

	private void initAnim() {
		mPullOutAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.pull_out_anim);
		mPullInAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.pull_in_anim);
		mPullOutAnim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				mNumberKeyBoardLayout.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {

			}
		});
		mPullInAnim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				mNumberKeyBoardLayout.setVisibility(View.GONE);
			}
		});
	}

	private void setSingClick() {
		mPullKeyBoardButton.setOnClickListener(new OnSingleClickListener() {

			@Override
			public void doOnClick(View v) {
				// The pad's current visibility, not the animation state, decides which animation
				// runs next. The animation runs on the whole keyboard container, while the
				// listeners toggle only the number layout inside it.
				if (mNumberKeyBoardLayout.getVisibility() == View.GONE) {
					mKeyboard.startAnimation(mPullOutAnim);
				} else {
					mKeyboard.startAnimation(mPullInAnim);
				}
			}
		});
		// Fixed-function keys and digits share defalutButtonClick, so they learn a single unnamed
		// code.
		mMuteButton.setOnClickListener(defalutButtonClick);
		mOkButton.setOnClickListener(defalutButtonClick);
		mHomeButton.setOnClickListener(defalutButtonClick);
		mRetrunButton.setOnClickListener(defalutButtonClick);
		mKeyOneButton.setOnClickListener(defalutButtonClick);
		mKeyTwoButton.setOnClickListener(defalutButtonClick);
		mKeyThreeButton.setOnClickListener(defalutButtonClick);
		mKeyFourButton.setOnClickListener(defalutButtonClick);
		mKeyFiveButton.setOnClickListener(defalutButtonClick);
		mKeySixButton.setOnClickListener(defalutButtonClick);
		mKeySenvenButton.setOnClickListener(defalutButtonClick);
		mKeyEightButton.setOnClickListener(defalutButtonClick);
		mKeyNineButton.setOnClickListener(defalutButtonClick);
		mKeyZeroButton.setOnClickListener(defalutButtonClick);

		// The open button takes the custom path, so it can also be learned as a group.
		// customStudyStatus skips the name prompt for its index 0.
		mOpenButton.setOnClickListener(customButtonClick);

		mCustomOneButton.setOnClickListener(customButtonClick);
		mCustomTwoButton.setOnClickListener(customButtonClick);
		mCustomThreeButton.setOnClickListener(customButtonClick);
		mCustomFourButton.setOnClickListener(customButtonClick);
		mCustomFiveButton.setOnClickListener(customButtonClick);
		mCustomSixButton.setOnClickListener(customButtonClick);
	}

	private void setLonkClick() {
		// Arrow, channel and volume keys get the touch-based listener, with its start, hold, end
		// and cancel callbacks, instead of a click listener.
		mUpButton.setOnTouchListener(mOnLongThouchClickListener);
		mLeftButton.setOnTouchListener(mOnLongThouchClickListener);
		mRightButton.setOnTouchListener(mOnLongThouchClickListener);
		mDownButton.setOnTouchListener(mOnLongThouchClickListener);
		mSubUpButton.setOnTouchListener(mOnLongThouchClickListener);
		mSubDownButton.setOnTouchListener(mOnLongThouchClickListener);
		mVolumeUpButton.setOnTouchListener(mOnLongThouchClickListener);
		mVolumeDownButton.setOnTouchListener(mOnLongThouchClickListener);
	}

	/**
	 * In study mode a tap relearns the key. Otherwise it sends the learned code, or starts
	 * learning when no code exists.
	 */
	OnSingleClickListener defalutButtonClick = new OnSingleClickListener() {

		@Override
		public void doOnClick(View v) {
			if (mInStudy) {
				studyKey(v);
			} else {
				buttonSingClick(v);
			}

		}
	};

	/**
	 * Same split as defalutButtonClick, but learning goes through showDialog, which offers a
	 * choice between single-code and group learning.
	 */
	OnSingleClickListener customButtonClick = new OnSingleClickListener() {

		@Override
		public void doOnClick(View v) {
			if (mInStudy) {
				custonButtonStudy(v);
			} else {
				customButtonSingClick(v);
			}

		}
	};

	/**
	 * Keeps the row and code found at press start in its own fields, so that one press's hold, end
	 * and cancel callbacks share them.
	 */
	private OnLongThouchClickListener mOnLongThouchClickListener = new OnLongThouchClickListener() {

		ButtonTable irButton;
		String code;

		@Override
		public void doOnLong(View v) {
			// Sends only when the press began outside study mode on a learned key whose code file
			// gave a code.
			if (irButton != null && code != null && mInStudy == false) {
				longSendCode(code);
			}
		}

		@Override
		public void doOnLongStart(View v) {
			irButton = dBIsExit(Integer.parseInt((String) v.getTag()));
			if (irButton != null && mInStudy == false) {
				// The path is IR_DATA_PATH/<device MAC>/<row CODE>, where curstonKeyCode writes
				// the file. The spinner appears only if a code was read.
				code = FileUtils.getCodeByFilePath(Settings.IR_DATA_PATH + File.separator + mDevice.getDeviceMac() + File.separator
						+ irButton.getCODE());
				if (code != null) {
					mSendCodeProgress.setVisibility(View.VISIBLE);
				}
			}

		}

		@Override
		public void doOnLongEnd(View v) {
			if (irButton != null && code != null && mInStudy == false) {
				mSendCodeProgress.setVisibility(View.GONE);
				saveLastButton(Integer.parseInt((String) v.getTag()));
			} else {
				// A press that did not send, whether because the key is unlearned or because study
				// mode is on, ends by offering to learn the key.
				studyKey(v);
			}
		}

		@Override
		public void doCancel(View v) {
			// Cancel tidies up after a sending press like a normal end, but never starts learning.
			if (irButton != null && code != null && mInStudy == false) {
				mSendCodeProgress.setVisibility(View.GONE);
				saveLastButton(Integer.parseInt((String) v.getTag()));

			}
		}
	};

	/**
	 * Passes empty callbacks; for held keys, doOnLongStart shows the spinner and doOnLongEnd or
	 * doCancel hides it.
	 */
	private void longSendCode(String code) {
		mRemoteUnit.sendRemoteCode(code, new RemoteUnit.Result_Back() {

			@Override
			public void start() {
			}

			@Override
			public void end() {
			}
		});
	}

	/**
	 * Removes the row, restores the unlearned look and reloads mIRButtonList from the database so
	 * the cache matches. On SQLException only the stack trace is printed, and the look and the
	 * list stay unchanged.
	 */
	private void deleteButtonKey(ButtonTable irButton) {
		try {
			ButtonTableDao daButtonDao = new ButtonTableDao(getHelper());
			daButtonDao.delete(irButton);
			setDeleteButtonImage(irButton.getINDEX());
			queryIRButton();

		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/** 学习按键 */
	private void studyKey(View v) {
		// The view tag must be a decimal string; a missing or non-numeric tag throws here.
		final Integer index = Integer.parseInt((String) v.getTag());
		final ButtonTable irButton = dBIsExit(index);
		// A learned key needs confirmation first, after which its row is deleted before learning
		// starts. An unlearned key goes straight to learning with a null row.
		if (irButton != null) {
			new AlertDialog.Builder(getActivity()).setTitle(R.string.app_name).setMessage(R.string.message_restudy)
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							deleteButtonKey(irButton);
							intoStudyStatus(irButton, index);
						}
					}).setNegativeButton(R.string.cancel, null).show();
		} else {
			intoStudyStatus(irButton, index);
		}

	}

	/** 学习自定义按键*/
	private void custonButtonStudy(View v) {
		// Captures the button's current label before anything changes it, so it can prefill the
		// name prompt later.
		final String buttonName = ((Button) v).getText().toString();
		final Integer index = Integer.parseInt((String) v.getTag());
		final ButtonTable irButton = dBIsExit(index);
		// Same confirm-then-delete step as studyKey, but it leads to the learning choice instead
		// of direct learning.
		if (irButton != null) {
			new AlertDialog.Builder(getActivity()).setTitle(R.string.app_name).setMessage(R.string.message_restudy)
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							deleteButtonKey(irButton);
							showDialog(buttonName, irButton, index);
						}
					}).setNegativeButton(R.string.cancel, null).show();
		} else {
			showDialog(buttonName, irButton, index);
		}
	}

	/**
	 * Position 0 of the study_item list learns one code directly. Position 1 opens
	 * GroupButtonStudyActivity with request code 100, whose result onActivityResult handles. Any
	 * other position does nothing.
	 */
	private void showDialog(final String buttonName, final ButtonTable irButton, final int index) {
		String[] item = getResources().getStringArray(R.array.study_item);
		MMAlert.showAlert(getActivity(), getString(R.string.study_title), item, null, new MMAlert.OnAlertSelectId() {

			@Override
			public void onClick(int postion) {
				switch (postion) {
				case 0:
					customStudyStatus(buttonName, irButton, index);
					break;
				case 1:
					Intent intent = new Intent();
					intent.setClass(getActivity(), GroupButtonStudyActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("INTENT_DEVICE", mIrDevice);
					intent.putExtra("INTENT_BUTTON", irButton);
					intent.putExtra("INTENT_POSITION", index);
					intent.putExtra("INTENT_NAME", buttonName);
					startActivityForResult(intent, 100);
					break;
				default:
					break;
				}

			}
		}, null).show();

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a confirmed result for request 100 is handled. If the group screen is cancelled
		// during relearning, the key stays deleted, because its row was removed before the choice
		// was shown.
		if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
			// The returned row arrives under the INTENT_DEVICE key. It is appended to the cache
			// and painted; no database write happens here.
			ButtonTable irButton = (ButtonTable) data.getSerializableExtra("INTENT_DEVICE");
			mIRButtonList.add(irButton);
			setImage(irButton);
		}
	}

	/** 自定义学习状态 */
	private void customStudyStatus(final String name, final ButtonTable irButton, final int index) {
		mRemoteUnit.enterStudyState("00", new RemoteUnit.StudyResult() {

			@Override
			public void studySendSuccess(final String code) {
				// Index 0 is saved without a name because its learned look is a background image,
				// not a label. Any other index first asks for a name in a dialog that cannot be
				// cancelled, prefilled with the button's current text.
				if (index == 0) {
					curstonKeyCode(null, index, code);
				} else {
					View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_view_layout, null);
					final EditText buttonName = (EditText) view.findViewById(R.id.button_name);
					buttonName.setText(name);
					new AlertDialog.Builder(getActivity()).setTitle(R.string.msg_write_button_name).setView(view).setCancelable(false)
							.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									// The typed text becomes KEY_NAM, which setImage shows as the
									// custom button's label; an empty entry is stored as an empty
									// string.
									curstonKeyCode(buttonName.getText().toString(), index, code);
								}
							}).show();
				}

			}

		});
	}

	/** 学习状态 */
	private void intoStudyStatus(final ButtonTable irButton, final int index) {
		// Learns a single code and saves it without a name; this is the learning path for every
		// key wired to defalutButtonClick or the long-press listener.
		mRemoteUnit.enterStudyState("00", new RemoteUnit.StudyResult() {

			@Override
			public void studySendSuccess(String code) {
				saveKeyCode(index, code);
			}
		});
	}

	/** 保存按键code和图片 */
	private void saveKeyCode(int index, String code) {
		curstonKeyCode(null, index, code);
	}

	private void curstonKeyCode(String buttonName, int index, String code) {
		// The row is built from the two device ids and the index. For example, device id 5 and
		// index 7 give CODE key_5_7, whose bytes are written to IR_DATA_PATH/<MAC>/key_5_7.
		ButtonTable irButton = new ButtonTable();
		irButton.setMac(mDevice.getDeviceMac());
		irButton.setINDEX(index);
		irButton.setParentID(mIrDevice.getDeviceId());
		irButton.setCODE("key_" + mIrDevice.getDeviceId() + "_" + index);
		irButton.setKEY_NAM(buttonName);
		FileUtils.saveBytesToFile(FileUtils.stringToByte(code), Settings.IR_DATA_PATH + File.separator + mDevice.getDeviceMac(),
				irButton.getCODE());
		// The file is written before the database row. If createOrUpdate throws, the key is still
		// added to the cache and painted as learned for this session.
		try {
			ButtonTableDao dao = new ButtonTableDao(getHelper());
			dao.createOrUpdate(irButton);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		mIRButtonList.add(irButton);
		setImage(irButton);
	}

	/** 查询红外设备的所有按键 */
	private void queryIRButton() {
		try {
			ButtonTableDao dao = new ButtonTableDao(getHelper());
			// Clearing happens before queryButton runs, so if the query throws, the cache is left
			// empty.
			mIRButtonList.clear();
			mIRButtonList.addAll(dao.queryButton(mDevice.getDeviceMac(), mIrDevice.getDeviceId()));
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Paints every cached learned key; keys absent from the list keep the look they already had.
	 */
	private void initAllView() {
		for (int i = 0; i < mIRButtonList.size(); i++) {
			setImage(mIRButtonList.get(i));
		}
	}

	/**
	 * Inverse of setImage. Indices 0 to 12 get their unlearned background, 13 to 18 get the
	 * default custom label back, and 1000 to 1009 change only their text color. Unknown indices
	 * are ignored.
	 */
	private void setDeleteButtonImage(int index) {
		switch (index) {
		case 0:
			mUImageUnit.initUIBg(mOpenButton, R.drawable.t_open_unstudy_selector);
			break;
		case 1:
			mUImageUnit.initUIBg(mMuteButton, R.drawable.t_mute_unstudy_selector);
			break;
		case 2:
			mUImageUnit.initUIBg(mUpButton, R.drawable.t_up_unstudy_selector);
			break;
		case 3:
			mUImageUnit.initUIBg(mDownButton, R.drawable.t_down_unstudy_selector);
			break;
		case 4:
			mUImageUnit.initUIBg(mLeftButton, R.drawable.t_left_unstudy_selector);
			break;
		case 5:
			mUImageUnit.initUIBg(mRightButton, R.drawable.t_right_unstudy_selector);
			break;
		case 6:
			mUImageUnit.initUIBg(mOkButton, R.drawable.t_ok_unstudy_selector);
			break;
		case 7:
			mUImageUnit.initUIBg(mSubUpButton, R.drawable.t_sub_up_unstudy_selector);
			break;
		case 8:
			mUImageUnit.initUIBg(mSubDownButton, R.drawable.t_sub_down_unstudy_selector);
			break;
		case 9:
			mUImageUnit.initUIBg(mVolumeUpButton, R.drawable.t_volume_up_unstduy_selector);
			break;
		case 10:
			mUImageUnit.initUIBg(mVolumeDownButton, R.drawable.t_volume_down_unstudy_selector);
			break;
		case 11:
			mUImageUnit.initUIBg(mHomeButton, R.drawable.t_menu_unstudy_selector);
			break;
		case 12:
			mUImageUnit.initUIBg(mRetrunButton, R.drawable.t_return_unstudy_selector);
			break;
		case 13:
			mCustomOneButton.setText(R.string.custom);
			mCustomOneButton.setTextColor(getResources().getColorStateList(R.color.custom_unstudy_selector));
			break;
		case 14:
			mCustomTwoButton.setText(R.string.custom);
			mCustomTwoButton.setTextColor(getResources().getColorStateList(R.color.custom_unstudy_selector));
			break;
		case 15:
			mCustomThreeButton.setText(R.string.custom);
			mCustomThreeButton.setTextColor(getResources().getColorStateList(R.color.custom_unstudy_selector));
			break;
		case 16:
			mCustomFourButton.setText(R.string.custom);
			mCustomFourButton.setTextColor(getResources().getColorStateList(R.color.custom_unstudy_selector));
			break;
		case 17:
			mCustomFiveButton.setText(R.string.custom);
			mCustomFiveButton.setTextColor(getResources().getColorStateList(R.color.custom_unstudy_selector));
			break;
		case 18:
			mCustomSixButton.setText(R.string.custom);
			mCustomSixButton.setTextColor(getResources().getColorStateList(R.color.custom_unstudy_selector));
			break;
		case 1000:
			mKeyZeroButton.setTextColor(getResources().getColorStateList(R.color.custom_unstudy_selector));
			break;
		case 1001:
			mKeyOneButton.setTextColor(getResources().getColorStateList(R.color.custom_unstudy_selector));
			break;
		case 1002:
			mKeyTwoButton.setTextColor(getResources().getColorStateList(R.color.custom_unstudy_selector));
			break;
		case 1003:
			mKeyThreeButton.setTextColor(getResources().getColorStateList(R.color.custom_unstudy_selector));
			break;
		case 1004:
			mKeyFourButton.setTextColor(getResources().getColorStateList(R.color.custom_unstudy_selector));
			break;
		case 1005:
			mKeyFiveButton.setTextColor(getResources().getColorStateList(R.color.custom_unstudy_selector));
			break;
		case 1006:
			mKeySixButton.setTextColor(getResources().getColorStateList(R.color.custom_unstudy_selector));
			break;
		case 1007:
			mKeySenvenButton.setTextColor(getResources().getColorStateList(R.color.custom_unstudy_selector));
			break;
		case 1008:
			mKeyEightButton.setTextColor(getResources().getColorStateList(R.color.custom_unstudy_selector));
			break;
		case 1009:
			mKeyNineButton.setTextColor(getResources().getColorStateList(R.color.custom_unstudy_selector));
			break;
		default:
			break;
		}
	}

	private void setImage(ButtonTable irButton) {
		// Indices 0 to 12 are fixed keys with image backgrounds and 13 to 18 are the six custom
		// keys, which show the stored name. 1000 to 1009 are the digits: 1000 is zero and 1001 to
		// 1009 are one to nine.
		switch (irButton.getINDEX()) {
		case 0:
			mUImageUnit.initUIBg(mOpenButton, R.drawable.t_open_study_selector);
			break;
		case 1:
			mUImageUnit.initUIBg(mMuteButton, R.drawable.t_mute_study_selector);
			break;
		case 2:
			mUImageUnit.initUIBg(mUpButton, R.drawable.t_up_study_selector);
			break;
		case 3:
			mUImageUnit.initUIBg(mDownButton, R.drawable.t_down_study_selector);
			break;
		case 4:
			mUImageUnit.initUIBg(mLeftButton, R.drawable.t_left_study_selector);
			break;
		case 5:
			mUImageUnit.initUIBg(mRightButton, R.drawable.t_right_study_selector);
			break;
		case 6:
			mUImageUnit.initUIBg(mOkButton, R.drawable.t_ok_study_selector);
			break;
		case 7:
			mUImageUnit.initUIBg(mSubUpButton, R.drawable.t_sub_up_study_selector);
			break;
		case 8:
			mUImageUnit.initUIBg(mSubDownButton, R.drawable.t_sub_down_study_selector);
			break;
		case 9:
			mUImageUnit.initUIBg(mVolumeUpButton, R.drawable.t_volume_up_stduy_selector);
			break;
		case 10:
			mUImageUnit.initUIBg(mVolumeDownButton, R.drawable.t_volume_down_study_selector);
			break;
		case 11:
			mUImageUnit.initUIBg(mHomeButton, R.drawable.t_menu_study_selector);
			break;
		case 12:
			mUImageUnit.initUIBg(mRetrunButton, R.drawable.t_return_study_selector);
			break;
		case 13:
			mCustomOneButton.setText(irButton.getKEY_NAM());
			mCustomOneButton.setTextColor(getResources().getColorStateList(R.color.custom_study_selector));
			break;
		case 14:
			mCustomTwoButton.setText(irButton.getKEY_NAM());
			mCustomTwoButton.setTextColor(getResources().getColorStateList(R.color.custom_study_selector));
			break;
		case 15:
			mCustomThreeButton.setText(irButton.getKEY_NAM());
			mCustomThreeButton.setTextColor(getResources().getColorStateList(R.color.custom_study_selector));
			break;
		case 16:
			mCustomFourButton.setText(irButton.getKEY_NAM());
			mCustomFourButton.setTextColor(getResources().getColorStateList(R.color.custom_study_selector));
			break;
		case 17:
			mCustomFiveButton.setText(irButton.getKEY_NAM());
			mCustomFiveButton.setTextColor(getResources().getColorStateList(R.color.custom_study_selector));
			break;
		case 18:
			mCustomSixButton.setText(irButton.getKEY_NAM());
			mCustomSixButton.setTextColor(getResources().getColorStateList(R.color.custom_study_selector));
			break;
		case 1000:
			mKeyZeroButton.setTextColor(getResources().getColorStateList(R.color.custom_study_selector));
			break;
		case 1001:
			mKeyOneButton.setTextColor(getResources().getColorStateList(R.color.custom_study_selector));
			break;
		case 1002:
			mKeyTwoButton.setTextColor(getResources().getColorStateList(R.color.custom_study_selector));
			break;
		case 1003:
			mKeyThreeButton.setTextColor(getResources().getColorStateList(R.color.custom_study_selector));
			break;
		case 1004:
			mKeyFourButton.setTextColor(getResources().getColorStateList(R.color.custom_study_selector));
			break;
		case 1005:
			mKeyFiveButton.setTextColor(getResources().getColorStateList(R.color.custom_study_selector));
			break;
		case 1006:
			mKeySixButton.setTextColor(getResources().getColorStateList(R.color.custom_study_selector));
			break;
		case 1007:
			mKeySenvenButton.setTextColor(getResources().getColorStateList(R.color.custom_study_selector));
			break;
		case 1008:
			mKeyEightButton.setTextColor(getResources().getColorStateList(R.color.custom_study_selector));
			break;
		case 1009:
			mKeyNineButton.setTextColor(getResources().getColorStateList(R.color.custom_study_selector));
			break;
		default:
			break;
		}
	}

	private void setLastButtonImage(int index) {
		// Repainting all learned keys first clears the previous last-used highlight. The sel
		// variant is then applied only if this index still has a row in the database.
		initAllView();
		ButtonTable irButton = dBIsExit(index);
		if (irButton != null) {
			switch (irButton.getINDEX()) {
			case 0:
				mUImageUnit.initUIBg(mOpenButton, R.drawable.t_open_study_sel);
				break;
			case 1:
				mUImageUnit.initUIBg(mMuteButton, R.drawable.t_mute_study_sel);
				break;
			case 2:
				mUImageUnit.initUIBg(mUpButton, R.drawable.t_up_study_sel);
				break;
			case 3:
				mUImageUnit.initUIBg(mDownButton, R.drawable.t_down_study_sel);
				break;
			case 4:
				mUImageUnit.initUIBg(mLeftButton, R.drawable.t_left_study_sel);
				break;
			case 5:
				mUImageUnit.initUIBg(mRightButton, R.drawable.t_right_study_sel);
				break;
			case 6:
				mUImageUnit.initUIBg(mOkButton, R.drawable.t_ok_study_sel);
				break;
			case 7:
				mUImageUnit.initUIBg(mSubUpButton, R.drawable.t_sub_up_study_sel);
				break;
			case 8:
				mUImageUnit.initUIBg(mSubDownButton, R.drawable.t_sub_down_study_sel);
				break;
			case 9:
				mUImageUnit.initUIBg(mVolumeUpButton, R.drawable.t_volume_up_stduy_sel);
				break;
			case 10:
				mUImageUnit.initUIBg(mVolumeDownButton, R.drawable.t_volume_down_study_sel);
				break;
			case 11:
				mUImageUnit.initUIBg(mHomeButton, R.drawable.t_menu_study_sel);
				break;
			case 12:
				mUImageUnit.initUIBg(mRetrunButton, R.drawable.t_return_study_sel);
				break;
			// Custom keys keep the label that initAllView just set and change only their color.
			case 13:
				mCustomOneButton.setTextColor(getResources().getColorStateList(R.color.custom_study_sel));
				break;
			case 14:
				mCustomTwoButton.setTextColor(getResources().getColorStateList(R.color.custom_study_sel));
				break;
			case 15:
				mCustomThreeButton.setTextColor(getResources().getColorStateList(R.color.custom_study_sel));
				break;
			case 16:
				mCustomFourButton.setTextColor(getResources().getColorStateList(R.color.custom_study_sel));
				break;
			case 17:
				mCustomFiveButton.setTextColor(getResources().getColorStateList(R.color.custom_study_sel));
				break;
			case 18:
				mCustomSixButton.setTextColor(getResources().getColorStateList(R.color.custom_study_sel));
				break;
			case 1000:
				mKeyZeroButton.setTextColor(getResources().getColorStateList(R.color.custom_study_sel));
				break;
			case 1001:
				mKeyOneButton.setTextColor(getResources().getColorStateList(R.color.custom_study_sel));
				break;
			case 1002:
				mKeyTwoButton.setTextColor(getResources().getColorStateList(R.color.custom_study_sel));
				break;
			case 1003:
				mKeyThreeButton.setTextColor(getResources().getColorStateList(R.color.custom_study_sel));
				break;
			case 1004:
				mKeyFourButton.setTextColor(getResources().getColorStateList(R.color.custom_study_sel));
				break;
			case 1005:
				mKeyFiveButton.setTextColor(getResources().getColorStateList(R.color.custom_study_sel));
				break;
			case 1006:
				mKeySixButton.setTextColor(getResources().getColorStateList(R.color.custom_study_sel));
				break;
			case 1007:
				mKeySenvenButton.setTextColor(getResources().getColorStateList(R.color.custom_study_sel));
				break;
			case 1008:
				mKeyEightButton.setTextColor(getResources().getColorStateList(R.color.custom_study_sel));
				break;
			case 1009:
				mKeyNineButton.setTextColor(getResources().getColorStateList(R.color.custom_study_sel));
				break;
			default:
				break;
			}
		}
	}

	private void buttonSingClick(View v) {
		ButtonTable irButton = dBIsExit(Integer.parseInt((String) v.getTag()));
		// Tapping an unlearned key starts learning even outside study mode.
		if (irButton == null) {
			studyKey(v);
		} else {
			sendCode(irButton);
		}
	}

	private void customButtonSingClick(View v) {
		int index = Integer.parseInt((String) v.getTag());
		ButtonTable irButton = dBIsExit(index);
		// An unlearned custom key opens the learning choice, with its current label as the default
		// name.
		if (irButton == null) {
			String buttonName = ((Button) v).getText().toString();
			showDialog(buttonName, irButton, index);
		} else {
			sendCode(irButton);
		}
	}

	private void sendCode(ButtonTable irButton) {
		// A non-empty customIndex marks a group button, which groudButtonSend handles. Otherwise
		// the single code is read from the key's file and sent.
		if (irButton.getCustomIndex() != null && irButton.getCustomIndex().length() > 0) {
			mRemoteUnit.groudButtonSend(irButton, new RemoteUnit.Result_Back() {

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
			String code = FileUtils.getCodeByFilePath(Settings.IR_DATA_PATH + File.separator + mDevice.getDeviceMac() + File.separator
					+ irButton.getCODE());
			mRemoteUnit.sendRemoteCode(code, new RemoteUnit.Result_Back() {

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
		// The key is recorded as last used right after the send call, without depending on the
		// callbacks.
		saveLastButton(irButton.getINDEX());
	}

	/**
	 * Looks up the row by MAC, device id and index. It returns null both when no row exists and
	 * when the query throws, so callers treat a database error as an unlearned key.
	 */
	private ButtonTable dBIsExit(int index) {
		ButtonTable irButton = null;
		try {
			ButtonTableDao dao = new ButtonTableDao(getHelper());
			irButton = dao.querySingButton(mDevice.getDeviceMac(), mIrDevice.getDeviceId(), index);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return irButton;
	}

	@Override
	public void intoStudyState() {
		super.intoStudyState();
		Log.e("intoStudyState", "STB_intoStudyState");
		// Only the flag changes here; key looks are not repainted when study mode starts or ends.
		mInStudy = true;
	}

	@Override
	public void exitStudyState() {
		super.exitStudyState();
		Log.e("intoStudyState", "STB_exitStudyState");
		mInStudy = false;
	}

	/**
	 * Writes only when the index changes; for example, sending index 7 twice saves and repaints
	 * once. The first save creates the LastKey, keyed by MAC and device id. mLastKey is updated in
	 * memory before the write, so it keeps the new index even if the write fails.
	 */
	private void saveLastButton(int buttonIndex) {
		try {
			LastKeyDao dao = new LastKeyDao(getHelper());
			if (mLastKey == null) {
				mLastKey = new LastKey();
				mLastKey.setMac(mDevice.getDeviceMac());
				mLastKey.setIrIndex(mIrDevice.getDeviceId());
				mLastKey.setButtonIndex(buttonIndex);
				dao.createOrUpdate(mLastKey);
				setLastButtonImage(buttonIndex);
			} else if (mLastKey.getButtonIndex() != buttonIndex) {
				mLastKey.setButtonIndex(buttonIndex);
				dao.createOrUpdate(mLastKey);
				setLastButtonImage(buttonIndex);
			}

		} catch (SQLException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Null until queryLastKey finds a row or the first send creates one.
	 */
	private LastKey mLastKey;

	@Override
	public void onResume() {
		super.onResume();
		// Re-reads the name from the held IRDevice each time the fragment resumes.
		mIrTitle.setText(mIrDevice.getNAME());
	}

	private void queryLastKey() {
		try {
			LastKeyDao dao = new LastKeyDao(getHelper());
			// Leaves mLastKey null when no row exists or the query throws; setContentView then
			// skips the highlight.
			mLastKey = dao.queryByMacAndIr(mDevice.getDeviceMac(), mIrDevice.getDeviceId());
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}
