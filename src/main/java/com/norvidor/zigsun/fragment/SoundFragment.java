/*
 * Shows an infrared remote for a sound device with thirteen buttons, and the switch statements map
 * each one to an index from 0 to 12 read from its view tag. A button counts as studied when a
 * ButtonTable row exists for this controller MAC, IR device and index, and its code bytes are kept
 * in a file under IR_DATA_PATH/<mac>. A tap sends the stored code, or runs a group send when
 * customIndex is set. A tap starts learning instead when the button is unstudied or mInStudy is
 * set. Learning goes through RemoteUnit.enterStudyState, which writes the file and the row and
 * repaints the button. The last button sent is saved as a LastKey and drawn with a highlighted
 * background.
 */
package com.norvidor.zigsun.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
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
 * Button state is repainted only through setImage, setDeleteButtonImage and setLastButtonImage,
 * each keyed by the same index numbering.
 */
public class SoundFragment extends BaseFragment{
	private TextView mIrTitle;
	private Button mOpenButton;
	private Button mMuteButton, mSingleButton, mLoopButton, mSourceButton
	, mCustomOneButton, mCustomTwoButton, mCustomThreeButton;
	private TrapezoidImageButton mNextButton, mUpButton, mLeftButton, mRightButton, mDownButton;
	private ProgressBar mSendCodeProgress;
	
	/**
	 * Bound to the controller device taken from the application, and used for sending, group
	 * sending and learning.
	 */
	private RemoteUnit mRemoteUnit;
	
	/**
	 * Cache of the studied rows for this MAC and IR device; initAllView and setLastButtonImage
	 * paint from it, so it must be reloaded or appended whenever a row changes.
	 */
	private List<ButtonTable> mIRButtonList = new ArrayList<ButtonTable>();
	
	private UIImageUnit mUImageUnit;
	private ManageDevice mDevice;
	private IRDevice mIrDevice;
	/**
	 * Stays null until a LastKey row exists for this MAC/IR pair, or until saveLastButton creates
	 * one on the first send.
	 */
	private LastKey mLastKey;

	/**
	 * Set and cleared only through the intoStudyState/exitStudyState overrides; every click and
	 * touch handler reads it to choose between learning and sending.
	 */
	private boolean mInStudy = false;
	
	@Override
	public View setContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.control_sound_layout, container, false);
		mDevice = mApplication.getmControlDevice();
		// The fragment must be created with arguments holding the IR device under "INTENT_DEVICE";
		// the title, queries and code paths all depend on its id.
		mIrDevice = (IRDevice) getArguments().getSerializable("INTENT_DEVICE");
		mRemoteUnit = new RemoteUnit(getActivity(), mDevice);
		mUImageUnit = new UIImageUnit(getActivity());
		
		// Must run before initAllView, which paints only what is in mIRButtonList.
		queryIRButton();
		
		// Views have to be bound before listeners are attached and images painted, or those calls
		// would hit null fields.
		findView(view);
		setSingClick();
		setOnlongClick();
		
		initAllView();
		mIrTitle.setText(mIrDevice.getNAME());
		// Loaded after the buttons are painted, so that setLastButtonImage can overlay its
		// highlight on the normal studied backgrounds.
		queryLastKey();
		if (mLastKey != null)
			setLastButtonImage(mLastKey.getButtonIndex());
		return view;
	}
	
	private void findView(View view) {
		mIrTitle = (TextView) view.findViewById(R.id.ir_title);
		mOpenButton = (Button) view.findViewById(R.id.btn_open);
		mMuteButton = (Button) view.findViewById(R.id.btn_mute);
		mSingleButton = (Button) view.findViewById(R.id.btn_single);
		mLoopButton = (Button) view.findViewById(R.id.btn_loop);
		mSourceButton = (Button) view.findViewById(R.id.btn_source);
		mCustomOneButton = (Button) view.findViewById(R.id.btn_custom_one);
		mCustomTwoButton = (Button) view.findViewById(R.id.btn_custom_two);
		mCustomThreeButton = (Button) view.findViewById(R.id.btn_custom_three);
		mNextButton = (TrapezoidImageButton) view.findViewById(R.id.btn_next);
		mUpButton = (TrapezoidImageButton) view.findViewById(R.id.btn_up);
		mLeftButton = (TrapezoidImageButton) view.findViewById(R.id.btn_left);
		mRightButton = (TrapezoidImageButton) view.findViewById(R.id.btn_right);
		mDownButton = (TrapezoidImageButton) view.findViewById(R.id.btn_down);
		mSendCodeProgress = (ProgressBar) view.findViewById(R.id.progress_dialg);
	}

	/**
	 * Attaches tap handlers to the eight plain and custom buttons, while the four direction
	 * buttons get the touch listener instead; Next has both paths, as a plain tap here. Custom
	 * buttons go through the naming/group dialog rather than a direct learn.
	 */
	private void setSingClick() {
		mOpenButton.setOnClickListener(new OnSingleClickListener() {
			
			@Override
			public void doOnClick(View v) {
				if (mInStudy) {
					studyKey(v);
				} else {
					buttonSingClick(v);
				}
			}
		});
		mMuteButton.setOnClickListener(new OnSingleClickListener() {
			
			@Override
			public void doOnClick(View v) {
				if (mInStudy) {
					studyKey(v);
				} else {
					buttonSingClick(v);
				}
			}
		});
		mLoopButton.setOnClickListener(new OnSingleClickListener() {
			
			@Override
			public void doOnClick(View v) {
				if (mInStudy) {
					studyKey(v);
				} else {
					buttonSingClick(v);
				}
			}
		});
		mSingleButton.setOnClickListener(new OnSingleClickListener() {
			
			@Override
			public void doOnClick(View v) {
				if (mInStudy) {
					studyKey(v);
				} else {
					buttonSingClick(v);
				}
			}
		});
		mSourceButton.setOnClickListener(new OnSingleClickListener() {
			
			@Override
			public void doOnClick(View v) {
				if (mInStudy) {
					studyKey(v);
				} else {
					buttonSingClick(v);
				}
			}
		});
		
		mNextButton.setOnClickListener(new OnSingleClickListener() {
			
			@Override
			public void doOnClick(View v) {
				if (mInStudy) {
					studyKey(v);
				} else {
					buttonSingClick(v);
				}
			}
		});
		mCustomOneButton.setOnClickListener(new OnSingleClickListener() {
			
			@Override
			public void doOnClick(View v) {
				if (mInStudy) {
					custonButtonStudy(v);
				} else {
					customButtonSingClick(v);
				}
			}
		});
		mCustomTwoButton.setOnClickListener(new OnSingleClickListener() {
			
			@Override
			public void doOnClick(View v) {
				if (mInStudy) {
					custonButtonStudy(v);
				} else {
					customButtonSingClick(v);
				}
			}
		});
		mCustomThreeButton.setOnClickListener(new OnSingleClickListener() {
			
			@Override
			public void doOnClick(View v) {
				if (mInStudy) {
					custonButtonStudy(v);
				} else {
					customButtonSingClick(v);
				}
			}
		});
	}

	/**
	 * Up, down, left and right respond only through the touch listener, which covers both a
	 * press-and-hold send and the learn fallback.
	 */
	private void setOnlongClick() {
		mUpButton.setOnTouchListener(mOnLongThouchClickListener);
		mLeftButton.setOnTouchListener(mOnLongThouchClickListener);
		mRightButton.setOnTouchListener(mOnLongThouchClickListener);
		mDownButton.setOnTouchListener(mOnLongThouchClickListener);
	}

	/**
	 * The callbacks are left empty because the touch listener itself shows and hides the progress
	 * bar around the whole hold.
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
	 * If the button is already studied, the user must confirm a re-study; the old row is deleted
	 * first and learning then starts. Cancel leaves the stored code as it was.
	 */
	private void studyKey(View v) {
		final Integer index = Integer.parseInt((String) v.getTag());
		final ButtonTable irButton = dBIsExit(index);
		if (irButton != null) {
			new AlertDialog.Builder(getActivity()).setTitle(R.string.app_name).setMessage(R.string.message_restudy).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				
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
	
	
	/**
	 * Resets the button to its unstudied look and reloads the cache, so that mIRButtonList no
	 * longer contains the deleted row. A failed delete is only logged, and the image stays as it
	 * was.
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

	/**
	 * Takes the button's current label as the default name shown later in the naming dialog.
	 */
	private void custonButtonStudy(View v) {
		final String buttonName = ((Button) v).getText().toString();
		final Integer index = Integer.parseInt((String) v.getTag());
		final ButtonTable irButton = dBIsExit(index);
		
		if (irButton != null) {
			new AlertDialog.Builder(getActivity()).setTitle(R.string.app_name).setMessage(R.string.message_restudy).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				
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
	 * Item 0 learns one code and asks for a name. Item 1 opens GroupButtonStudyActivity with
	 * request code 100, whose result arrives in onActivityResult. irButton may be null here when
	 * the button was never studied.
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
		// The group activity returns its new ButtonTable under the extra "INTENT_DEVICE". It is
		// appended and painted here without a reload, so the cache and the view stay in step with
		// the database.
		if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
			ButtonTable irButton = (ButtonTable) data.getSerializableExtra("INTENT_DEVICE");
			mIRButtonList.add(irButton);
			setImage(irButton);
		}
	}
	
	/**
	 * Once a code is learned, a dialog that cannot be cancelled asks for a name. Its only button,
	 * yes, saves the code under whatever name was entered.
	 */
	private void customStudyStatus(final String name, final ButtonTable irButton, final int index) {
		mRemoteUnit.enterStudyState("00", new RemoteUnit.StudyResult() {
			
			@Override
			public void studySendSuccess(final String code) {
				View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_view_layout, null);
				final EditText buttonName = (EditText) view.findViewById(R.id.button_name);
				buttonName.setText(name);
				new AlertDialog.Builder(getActivity()).setTitle(R.string.msg_write_button_name).setView(view).setCancelable(false).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						curstonKeyCode(buttonName.getText().toString(), index, code);
					}
				}).show();
			}
		});
		
	}

	
	/**
	 * Fixed buttons are saved without a name, so KEY_NAM stays null for them; the "00" argument is
	 * passed to the study call as it is.
	 */
	private void intoStudyStatus(final ButtonTable irButton, final int index) {
		mRemoteUnit.enterStudyState("00", new RemoteUnit.StudyResult() {
			
			@Override
			public void studySendSuccess(String code) {
				saveKeyCode(index, code);
			}
		});
	}

	
	private void saveKeyCode(final int index, final String code) {
		curstonKeyCode(null, index, code);
	}

	/**
	 * For example, device id 7 and index 3 give the code name "key_7_3". The bytes go to
	 * IR_DATA_PATH/<mac>/key_7_3, and the row is stored with createOrUpdate. The file name and the
	 * row's CODE must match, because getCodeAndSend rebuilds the path from CODE.
	 */
	private void curstonKeyCode(String buttonName, int index, String code) {
		ButtonTable irButton = new ButtonTable();
		irButton.setMac(mDevice.getDeviceMac());
		irButton.setINDEX(index);
		irButton.setParentID(mIrDevice.getDeviceId());
		irButton.setCODE("key_" + mIrDevice.getDeviceId() + "_" + index);
		irButton.setKEY_NAM(buttonName);
		FileUtils.saveBytesToFile(FileUtils.stringToByte(code), Settings.IR_DATA_PATH + File.separator + mDevice.getDeviceMac(), irButton.getCODE());
		try {
			ButtonTableDao dao = new ButtonTableDao(getHelper());
			dao.createOrUpdate(irButton);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		mIRButtonList.add(irButton);
		setImage(irButton);
	}

	/**
	 * Replaces the cache with the rows for this MAC and IR device. Clearing comes first so that
	 * re-queried rows are not added twice.
	 */
	private void queryIRButton() {
		try {
			ButtonTableDao dao = new ButtonTableDao(getHelper());
			mIRButtonList.clear();
			mIRButtonList.addAll(dao.queryButton(mDevice.getDeviceMac(), mIrDevice.getDeviceId()));
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Paints only studied buttons; unstudied ones keep the background given by the layout.
	 */
	private void initAllView() {
		for (int i = 0; i < mIRButtonList.size(); i++) {
			setImage(mIRButtonList.get(i));
		}
	}
	
	
	/**
	 * For indexes 0–9 the unstudy selector is restored; for 10–12 the label goes back to the
	 * default "custom" text with the unstudied colour. Any other index is ignored.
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
			mUImageUnit.initUIBg(mUpButton, R.drawable.s_up_unstudy_selector);
			break;
		case 3:
			mUImageUnit.initUIBg(mDownButton, R.drawable.s_down_unstudy_selector);
			break;
		case 4:
			mUImageUnit.initUIBg(mLeftButton, R.drawable.s_left_unstudy_selector);
			break;
		case 5:
			mUImageUnit.initUIBg(mRightButton, R.drawable.s_rigth_unstudy_selector);
			break;
		case 6:
			mUImageUnit.initUIBg(mNextButton, R.drawable.s_next_unstudy_selector);
			break;
		case 7:
			mUImageUnit.initUIBg(mSingleButton, R.drawable.s_single_unstudy_selector);
			break;
		case 8:
			mUImageUnit.initUIBg(mLoopButton, R.drawable.s_loop_unstudy_selector);
			break;
		case 9:
			mUImageUnit.initUIBg(mSourceButton, R.drawable.s_source_unstudy_selector);
			break;
		case 10:
			mCustomOneButton.setText(R.string.custom);
			mCustomOneButton.setTextColor(getResources().getColorStateList(R.color.custom_unstudy_selector));
			break;
		case 11:
			mCustomTwoButton.setText(R.string.custom);
			mCustomTwoButton.setTextColor(getResources().getColorStateList(R.color.custom_unstudy_selector));
			break;
		case 12:
			mCustomThreeButton.setText(R.string.custom);
			mCustomThreeButton.setTextColor(getResources().getColorStateList(R.color.custom_unstudy_selector));
			break;
		default:
			break;
		}
	}

	/**
	 * Custom buttons (10–12) show the stored KEY_NAM as their label rather than changing
	 * background.
	 */
	private void setImage(ButtonTable irButton) {
		switch (irButton.getINDEX()) {
		case 0:
			mUImageUnit.initUIBg(mOpenButton, R.drawable.t_open_study_selector);
			break;
		case 1:
			mUImageUnit.initUIBg(mMuteButton, R.drawable.t_mute_study_selector);
			break;
		case 2:
			mUImageUnit.initUIBg(mUpButton, R.drawable.s_up_study_selector);
			break;
		case 3:
			mUImageUnit.initUIBg(mDownButton, R.drawable.s_down_study_selector);
			break;
		case 4:
			mUImageUnit.initUIBg(mLeftButton, R.drawable.s_left_study_selector);
			break;
		case 5:
			mUImageUnit.initUIBg(mRightButton, R.drawable.s_rigth_study_selector);
			break;
		case 6:
			mUImageUnit.initUIBg(mNextButton, R.drawable.s_next_study_selector);
			break;
		case 7:
			mUImageUnit.initUIBg(mSingleButton, R.drawable.s_single_study_selector);
			break;
		case 8:
			mUImageUnit.initUIBg(mLoopButton, R.drawable.s_loop_study_selector);
			break;
		case 9:
			mUImageUnit.initUIBg(mSourceButton, R.drawable.s_source_study_selector);
			break;
		case 10:
			mCustomOneButton.setText(irButton.getKEY_NAM());
			mCustomOneButton.setTextColor(getResources().getColorStateList(R.color.custom_study_selector));
			break;
		case 11:
			mCustomTwoButton.setText(irButton.getKEY_NAM());
			mCustomTwoButton.setTextColor(getResources().getColorStateList(R.color.custom_study_selector));
			break;
		case 12:
			mCustomThreeButton.setText(irButton.getKEY_NAM());
			mCustomThreeButton.setTextColor(getResources().getColorStateList(R.color.custom_study_selector));
			break;

		default:
			break;
		}
	}

	/**
	 * Repaints every studied button first, which removes the previous highlight, then applies the
	 * "sel" drawable to the given index. Nothing is highlighted when that index has no row. Custom
	 * buttons change only their text colour.
	 */
	private void setLastButtonImage(int index) {
		initAllView();
		final ButtonTable irButton = dBIsExit(index);
		if (irButton != null) {
			switch (index) {
			case 0:
				mUImageUnit.initUIBg(mOpenButton, R.drawable.t_open_study_sel);
				break;
			case 1:
				mUImageUnit.initUIBg(mMuteButton, R.drawable.t_mute_study_sel);
				break;
			case 2:
				mUImageUnit.initUIBg(mUpButton, R.drawable.s_up_study_sel);
				break;
			case 3:
				mUImageUnit.initUIBg(mDownButton, R.drawable.s_down_study_sel);
				break;
			case 4:
				mUImageUnit.initUIBg(mLeftButton, R.drawable.s_left_study_sel);
				break;
			case 5:
				mUImageUnit.initUIBg(mRightButton, R.drawable.s_rigth_study_sel);
				break;
			case 6:
				mUImageUnit.initUIBg(mNextButton, R.drawable.s_next_study_sel);
				break;
			case 7:
				mUImageUnit.initUIBg(mSingleButton, R.drawable.s_single_study_sel);
				break;
			case 8:
				mUImageUnit.initUIBg(mLoopButton, R.drawable.s_loop_study_sel);
				break;
			case 9:
				mUImageUnit.initUIBg(mSourceButton, R.drawable.s_source_study_sel);
				break;
			case 10:
				mCustomOneButton.setTextColor(getResources().getColorStateList(R.color.custom_study_sel));
				break;
			case 11:
				mCustomTwoButton.setTextColor(getResources().getColorStateList(R.color.custom_study_sel));
				break;
			case 12:
				mCustomThreeButton.setTextColor(getResources().getColorStateList(R.color.custom_study_sel));
				break;
			default:
				break;
			}
		}
	}

	/**
	 * An unstudied button goes straight into learning even outside study mode, so the first tap on
	 * a new key teaches it.
	 */
	private void buttonSingClick(View v) {
		ButtonTable irButton = dBIsExit(Integer.parseInt((String) v.getTag()));
		if (irButton == null) {
			studyKey(v);
		} else {
			
			getCodeAndSend(irButton);
		}
	}

	/**
	 * An unstudied custom button opens the learn/group choice, with its current label as the
	 * proposed name.
	 */
	private void customButtonSingClick(View v) {
		int index = Integer.parseInt((String) v.getTag());
		final ButtonTable irButton = dBIsExit(index);
		if (irButton == null) {
			showDialog(((Button) v).getText().toString(), irButton, index);
		} else {
			getCodeAndSend(irButton);
		}
	}

	/**
	 * A non-empty customIndex marks a group button sent by RemoteUnit.groudButtonSend; otherwise
	 * the code is read from IR_DATA_PATH/<mac>/<CODE>. The last-key update runs right after the
	 * send is issued, whichever branch ran.
	 */
	private void getCodeAndSend(final ButtonTable irButton) {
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
			String code = FileUtils.getCodeByFilePath(Settings.IR_DATA_PATH + File.separator + mDevice.getDeviceMac() + File.separator + irButton.getCODE());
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
		saveLastButton(irButton.getINDEX());
	}

	/**
	 * Returns null both when no row matches and when the query throws, so callers treat a database
	 * error as an unstudied button.
	 */
	private ButtonTable dBIsExit(int index) {
		ButtonTable table = null;
		try {
			ButtonTableDao dao = new ButtonTableDao(getHelper());
			table = dao.querySingButton(mDevice.getDeviceMac(), mIrDevice.getDeviceId(), index);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return table;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refreshes the title on each resume, so a renamed device shows its new name when the user
		// returns.
		mIrTitle.setText(mIrDevice.getNAME());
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

	
	/**
	 * Writes to the database and repaints only when the index differs from the stored one, so
	 * repeated presses of the same key leave both untouched. The first send creates the LastKey
	 * for this MAC/IR pair.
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
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	
	/**
	 * Leaves mLastKey null when no row exists or the query fails; setContentView then skips the
	 * highlight.
	 */
	private void queryLastKey() {
		try {
			LastKeyDao dao = new LastKeyDao(getHelper());
			mLastKey = dao.queryByMacAndIr(mDevice.getDeviceMac(), mIrDevice.getDeviceId());
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	
	/**
	 * irButton and code hold state from one touch start to its end or cancel, so every callback in
	 * a gesture sees the same row and code.
	 */
	private OnLongThouchClickListener mOnLongThouchClickListener = new OnLongThouchClickListener() {
		ButtonTable irButton;
		String code;
		
		@Override
		public void doOnLong(View v) {
			// Sends only when the start callback found a studied row and a readable code outside
			// study mode.
			if (irButton != null && code != null && !mInStudy) {
				longSendCode(code);
			}
		}
		
		@Override
		public void doOnLongStart(View v) {
			// Both fields are reloaded at the start of each touch, and the progress bar appears
			// only when a code file was read.
			irButton = dBIsExit(Integer.parseInt((String) v.getTag()));
			if (irButton != null && !mInStudy) {
				code = FileUtils.getCodeByFilePath(Settings.IR_DATA_PATH + File.separator + mDevice.getDeviceMac() + File.separator + irButton.getCODE());
				if (code != null) {
					mSendCodeProgress.setVisibility(View.VISIBLE);
				}
			}
		}
		
		@Override
		public void doOnLongEnd(View v) {
			// The else branch covers an unstudied button, an unreadable code and study mode, so in
			// all three cases releasing the button starts learning.
			if (irButton != null && code != null && !mInStudy) {
				mSendCodeProgress.setVisibility(View.GONE);
				saveLastButton(Integer.parseInt((String) v.getTag()));
			} else {
				studyKey(v);
			}
		}

		@Override
		public void doCancel(View v) {
			// Unlike a normal release, a cancelled touch never falls back to learning; it only
			// hides the progress bar and records the last key after a valid send.
			if (irButton != null && code != null && !mInStudy ) {
				mSendCodeProgress.setVisibility(View.GONE);
				saveLastButton(Integer.parseInt((String) v.getTag()));
			}
		}
	};
}
