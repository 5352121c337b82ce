/*
 * Shows a TV-style remote control screen for one infrared device on a controller, and lets the
 * user either send stored infrared codes or learn new ones key by key. Each key's string tag is
 * parsed to an integer index that keys the button table, names the code file and selects a case in
 * the three image switches: 0–13 are the fixed keys, 14–19 the custom keys and 1000–1009 the
 * number pad. Taps and holds go through listeners that check the study flag: in study mode they
 * start learning, otherwise they look up the stored button and send its code through the remote
 * unit. A learned key is kept as a database row plus a code file, and the last key sent is stored
 * for this device and drawn with a highlighted image. setContentView builds everything in a fixed
 * order, because later steps read the button list and the views that earlier steps fill.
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
 * Relies on BaseFragment for mApplication, for getHelper() (which supplies the database helper
 * every DAO here is built on) and for the study-state hooks it overrides.
 */
public class TVFragment extends BaseFragment
{
    /**
     * Learned buttons of this IR device, loaded by queryIRButton and appended to after each
     * learning; initAllView repaints from it. Appended entries are not de-duplicated, but
     * repainting the same index twice draws the same image.
     */
    private List<ButtonTable> mIRButtonList = new ArrayList<ButtonTable>();

    /**
     * Controller taken from the application; its MAC names the folder holding code files and
     * scopes every button and last-key query.
     */
    private ManageDevice     mDevice;

    /**
     * IR device passed in the fragment arguments under "INTENT_DEVICE"; its id becomes the parent
     * id of each button row and part of each code file name.
     */
    private IRDevice         mIrDevice;

    private TextView         mIrTitle;

    private Button           mOpenButton;

    private Button           mMuteButton;

    private Button           mSubUpButton;

    private Button           mSubDownButton;

    private Button           mVolumeUpButton;

    private Button           mVolumeDownButton;

    private Button           mTVButton;

    private Button           mHomeButton;

    private Button           mRetrunButton;

    private Button           mCustomOneButton;

    private Button           mCustomTwoButton;

    private Button           mCustomThreeButton;

    private Button           mCustomFourButton;

    private Button           mCustomFiveButton;

    private Button           mCustomSixButton;

    private TrapezoidImageButton mOkButton;

    private TrapezoidImageButton mUpButton;

    private TrapezoidImageButton mLeftButton;

    private TrapezoidImageButton mRightButton;

    private TrapezoidImageButton mDownButton;

    /**
     * Sends codes and enters learning mode on the controller given by mDevice.
     */
    private RemoteUnit       mRemoteUnit;

    private UIImageUnit      mUImageUnit;

    /**
     * True between intoStudyState and exitStudyState. While it is set, taps and holds start
     * learning instead of sending.
     */
    private boolean          mInStudy      = false;

    private Button           mPullKeyBoardButton;

    private LinearLayout     mNumberKeyBoardLayout;

    private Button           mKeyOneButton;

    private Button           mKeyTwoButton;

    private Button           mKeyThreeButton;

    private Button           mKeyFourButton;

    private Button           mKeyFiveButton;

    private Button           mKeySixButton;

    private Button           mKeySenvenButton;

    private Button           mKeyEightButton;

    private Button           mKeyNineButton;

    private Button           mKeyZeroButton;

    /**
     * Slides the number pad in; its listener makes the pad visible as soon as it starts.
     */
    private Animation        mPullOutAnim;

    /**
     * Slides the number pad out; its listener hides the pad only when it ends.
     */
    private Animation        mPullInAnim;

    /**
     * The view that is animated. The visibility of mNumberKeyBoardLayout decides which way the
     * toggle runs.
     */
    private RelativeLayout   mKeyboard;

    /**
     * Last-key record for this controller and IR device. It is null until one is loaded or the
     * first send happens, and saveLastButton creates it lazily.
     */
    private LastKey          mLastKey;

    /**
     * Shown while a code is being sent: by the send callbacks for a tap, or for the whole of a
     * hold.
     */
    private ProgressBar      mSendCodeProgress;
    @Override
    public View setContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.control_tv_layout, container, false);
        mDevice = mApplication.getmControlDevice();
        // Throws if the arguments are missing, so callers must pass the device under this key.
        mIrDevice = (IRDevice) getArguments().getSerializable("INTENT_DEVICE");
        mRemoteUnit = new RemoteUnit(getActivity(), mDevice);
        mUImageUnit = new UIImageUnit(getActivity());
        initAnim();
        // Needs mDevice and mIrDevice already set, since the query filters by the controller MAC
        // and the device id; initAllView paints from the list it fills.
        queryIRButton();
        findView(view);
        // Listeners are attached only after findView has filled the fields; earlier, the fields
        // would still be null.
        setSingClick();
        setLonkClick();
        initAllView();
        mIrTitle.setText(mIrDevice.getNAME());
        // Runs after the views are painted, because setLastButtonImage repaints every learned key
        // and then highlights one on top.
        queryLastKey();
        if (mLastKey != null) {
            setLastButtonImage(mLastKey.getButtonIndex());
        }
        return view;
    }

    /**
     * Each cast must match the widget type declared in the layout; the five direction and OK keys
     * use the trapezoid image button.
     */
    private void findView(View view) {
        mIrTitle = (TextView) view.findViewById(R.id.ir_title);
        mOpenButton = (Button) view.findViewById(R.id.btn_open);
        mMuteButton = (Button) view.findViewById(R.id.btn_mute);
        mSubUpButton = (Button) view.findViewById(R.id.btn_sub_up);
        mSubDownButton = (Button) view.findViewById(R.id.btn_sub_down);
        mVolumeUpButton = (Button) view.findViewById(R.id.btn_volume_up);
        mVolumeDownButton = (Button) view.findViewById(R.id.btn_volume_down);
        mTVButton = (Button) view.findViewById(R.id.btn_tv);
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

    /**
     * The two listeners split the visibility work, so the pad stays visible for the whole slide in
     * either direction.
     */
    private void initAnim() {
        mPullOutAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.pull_out_anim);
        mPullInAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.pull_in_anim);

        mPullOutAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Made visible at the start so the pad can be seen while it slides out.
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
                // Hidden only at the end; hiding it earlier would cut off the slide-in animation.
                mNumberKeyBoardLayout.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Wires tap handling. The fixed and number keys share one listener and the custom keys share
     * another, so each group is routed by the study flag in a single place.
     */
    private void setSingClick() {
        mPullKeyBoardButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // GONE means the pad is closed, so the tap opens it; any other state, including
                // VISIBLE during a slide-in still running, starts the slide-in.
                if (mNumberKeyBoardLayout.getVisibility() == View.GONE) {
                    mKeyboard.startAnimation(mPullOutAnim);

                } else {
                    mKeyboard.startAnimation(mPullInAnim);
                }

            }
        });

        // Default keys send when learned and ask to learn when not; see defaultButtonClick.
        mOpenButton.setOnClickListener(defaultButtonClick);
        mMuteButton.setOnClickListener(defaultButtonClick);
        mOkButton.setOnClickListener(defaultButtonClick);
        mTVButton.setOnClickListener(defaultButtonClick);
        mHomeButton.setOnClickListener(defaultButtonClick);
        mRetrunButton.setOnClickListener(defaultButtonClick);

        mKeyOneButton.setOnClickListener(defaultButtonClick);
        mKeyTwoButton.setOnClickListener(defaultButtonClick);
        mKeyThreeButton.setOnClickListener(defaultButtonClick);
        mKeyFourButton.setOnClickListener(defaultButtonClick);
        mKeyFiveButton.setOnClickListener(defaultButtonClick);
        mKeySixButton.setOnClickListener(defaultButtonClick);
        mKeySenvenButton.setOnClickListener(defaultButtonClick);
        mKeyEightButton.setOnClickListener(defaultButtonClick);
        mKeyNineButton.setOnClickListener(defaultButtonClick);
        mKeyZeroButton.setOnClickListener(defaultButtonClick);

        // Custom keys go through the learning-method dialog, so the user can give a name or record
        // a group.
        mCustomOneButton.setOnClickListener(customButtonClick);
        mCustomTwoButton.setOnClickListener(customButtonClick);
        mCustomThreeButton.setOnClickListener(customButtonClick);
        mCustomFourButton.setOnClickListener(customButtonClick);
        mCustomFiveButton.setOnClickListener(customButtonClick);
        mCustomSixButton.setOnClickListener(customButtonClick);
    }

    /**
     * Channel, volume and direction keys get only a touch listener and no tap listener here, so
     * sending on them is done by the hold callbacks, which may call doOnLong repeatedly.
     */
    private void setLonkClick() {
        mSubUpButton.setOnTouchListener(mOnLongThouchClickListener);
        mSubDownButton.setOnTouchListener(mOnLongThouchClickListener);
        mVolumeDownButton.setOnTouchListener(mOnLongThouchClickListener);
        mVolumeUpButton.setOnTouchListener(mOnLongThouchClickListener);

        mUpButton.setOnTouchListener(mOnLongThouchClickListener);
        mLeftButton.setOnTouchListener(mOnLongThouchClickListener);
        mRightButton.setOnTouchListener(mOnLongThouchClickListener);
        mDownButton.setOnTouchListener(mOnLongThouchClickListener);
    }

    /**
     * In study mode, offers to relearn or starts learning; otherwise sends the stored code, or
     * starts learning if the key has none.
     */
    OnSingleClickListener defaultButtonClick = new OnSingleClickListener() {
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
     * Same routing as defaultButtonClick, but learning goes through the name and group dialog.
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
     * irButton and code are set in doOnLongStart and read by the later callbacks of the same hold,
     * so a hold's start, repeats and end all act on one lookup.
     */
    private OnLongThouchClickListener mOnLongThouchClickListener = new OnLongThouchClickListener() {
        ButtonTable irButton;

        String      code;

        @Override
        public void doOnLongStart(View v) {
            // The tag is parsed the same way as in the tap path, so the index matches the one
            // learning stored.
            irButton = dBIsExit(Integer.parseInt((String) v.getTag()));
            if (irButton != null && mInStudy == false) {
                // Path is IR_DATA_PATH, then the controller MAC, then the stored code name; for
                // example, MAC folder plus "key_7_2" for the up key of device 7.
                code = FileUtils.getCodeByFilePath(Settings.IR_DATA_PATH + File.separator
                        + mDevice.getDeviceMac() + File.separator + irButton.getCODE());
                // With a code, the progress bar shows for the whole hold and is hidden again in
                // doOnLongEnd or doCancel.
                if (code != null) {
                    mSendCodeProgress.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        public void doOnLongEnd(View v) {
            // When the send path was not taken (no stored button, no code read, or study mode on),
            // releasing the key falls through to studyKey, which offers to relearn or starts
            // learning.
            if (irButton != null && code != null && mInStudy == false) {
                mSendCodeProgress.setVisibility(View.GONE);
                // The last key is recorded when the hold ends, not on each repeat, so the database
                // write happens once per hold.
                saveLastButton(Integer.parseInt((String) v.getTag()));
            } else {
                studyKey(v);
            }
        }

        @Override
        public void doCancel(View v) {
            // A cancelled hold clears the progress bar and records the key like a normal release,
            // but never falls through to learning.
            if (irButton != null && code != null && mInStudy == false) {
                mSendCodeProgress.setVisibility(View.GONE);
                saveLastButton(Integer.parseInt((String) v.getTag()));
            }
        }

        @Override
        public void doOnLong(View v) {
            // Each repeat sends the code read at the start of the hold, so the code file is read
            // only once per hold.
            if (irButton != null && code != null && mInStudy == false) {
                longSendCode(code);
            }
        }
    };

    /**
     * Removes the row, repaints the key as unlearned and reloads the list, so a later initAllView
     * does not repaint the removed key as learned. The code file is left on disk; relearning
     * writes the same file name again.
     */
    private void deleteButtonKey(ButtonTable irButton) {
        try {
            ButtonTableDao daButtonDao = new ButtonTableDao(getHelper());
            daButtonDao.delete(irButton);
            setDeleteButtonImage(irButton.getINDEX());
            // Reloaded after the delete, because mIRButtonList still holds the removed row.
            queryIRButton();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * For a learned key, asks before relearning; for an unlearned key, goes straight to learning.
     */
    private void studyKey(View v) {
        final Integer index = Integer.parseInt((String) v.getTag());
        final ButtonTable irButton = dBIsExit(index);
        if (irButton != null) {
            // Cancel leaves both the row and the image unchanged; Yes deletes the row before
            // learning starts, so the old code is gone even if no new code arrives.
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.message_restudy)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            deleteButtonKey(irButton);
                            intoStudyStatus(index);
                        }
                    }).setNegativeButton(R.string.cancel, null).show();

        } else {
            intoStudyStatus(index);
        }
    }

    /**
     * Same confirmation as studyKey, but continues to the learning-method dialog. The button's
     * current text is offered as the default name.
     */
    private void custonButtonStudy(View v) {
        final String buttonName = ((Button) v).getText().toString();
        final Integer index = Integer.parseInt((String) v.getTag());
        final ButtonTable irButton = dBIsExit(index);
        if (irButton != null) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.message_restudy)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            deleteButtonKey(irButton);
                            // The row object deleted a moment ago is still passed on, so the group
                            // activity receives it as its starting button.
                            showDialog(buttonName, irButton, index);
                        }
                    }).setNegativeButton(R.string.cancel, null).show();

        } else {
            showDialog(buttonName, irButton, index);
        }
    }

    /**
     * The list items come from the study_item array: position 0 learns one code, and position 1
     * opens the group activity with request code 100. Other positions do nothing.
     */
    private void showDialog(final String buttonName, final ButtonTable irButton, final int index) {
        String[] item = getResources().getStringArray(R.array.study_item);
        MMAlert.showAlert(getActivity(), getString(R.string.study_title), item, null,
                new MMAlert.OnAlertSelectId() {
                    @Override
                    public void onClick(int postion) {
                        switch (postion) {
                        case 0:
                            customStudyStatus(buttonName, irButton, index);
                            break;
                        case 1:
                            Intent intent = new Intent();
                            intent.setClass(getActivity(), GroupButtonStudyActivity.class);
                            // With CLEAR_TOP, an existing instance of the group activity is
                            // brought forward rather than stacked twice.
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtra("INTENT_DEVICE", mIrDevice);
                            intent.putExtra("INTENT_BUTTON", irButton);
                            intent.putExtra("INTENT_POSITION", index);
                            intent.putExtra("INTENT_NAME", buttonName);
                            // The result comes back to onActivityResult under request code 100.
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
        // Handles only OK results of request 100. The returned button is appended and painted; no
        // database write happens here.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            ButtonTable irButton = (ButtonTable) data
                    .getSerializableExtra("INTENT_DEVICE");
            mIRButtonList.add(irButton);
            setImage(irButton);
        }
    }

    /**
     * Puts the controller in learning mode; when a code comes back, asks for the key name and then
     * saves row and file through curstonKeyCode.
     */
    private void customStudyStatus(final String name, final ButtonTable irButton, final int index) {

        mRemoteUnit.enterStudyState("00", new RemoteUnit.StudyResult() {
            @Override
            public void studySendSuccess(final String code) {
                // Inflated only when the learned code arrives, since the dialog needs that code.
                View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_view_layout,
                        null);
                final EditText buttonName = (EditText) view.findViewById(R.id.button_name);
                buttonName.setText(name);
                // Not cancelable and offering only a positive button, so it closes only on
                // confirm; whatever text is in the field, even empty, becomes the key name.
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.msg_write_button_name).setView(view)
                        .setCancelable(false)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                curstonKeyCode(buttonName.getText().toString(), index, code);
                            }
                        }).show();

            }
        });

    }

    /**
     * Learning for fixed and number keys: no name is asked, so the row is saved with a null name.
     */
    private void intoStudyStatus(final int index) {
        mRemoteUnit.enterStudyState("00", new RemoteUnit.StudyResult() {

            @Override
            public void studySendSuccess(String code) {
                saveKeyCode(index, code);
            }
        });

    }

    private void saveKeyCode(int index, String code) {
        curstonKeyCode(null, index, code);
    }

    /**
     * Builds the row from the controller MAC, the index and the device id; writes the code bytes
     * to a file named by the row; stores the row; then appends it to the list and paints the key.
     */
    private void curstonKeyCode(String buttonName, int index, String code) {
        ButtonTable irButton = new ButtonTable();
        irButton.setMac(mDevice.getDeviceMac());
        irButton.setINDEX(index);
        irButton.setParentID(mIrDevice.getDeviceId());
        // The name depends only on device and index, so for device 7 and index 1003 it is
        // "key_7_1003" on every relearn, and the new file takes the old file's place.
        irButton.setCODE("key_" + mIrDevice.getDeviceId() + "_" + index);
        irButton.setKEY_NAM(buttonName);
        // The learned code string is turned into bytes and written under the controller's folder
        // before the row is stored.
        FileUtils.saveBytesToFile(FileUtils.stringToByte(code), Settings.IR_DATA_PATH
                + File.separator + mDevice.getDeviceMac(), irButton.getCODE());
        try {
            ButtonTableDao dao = new ButtonTableDao(getHelper());
            // createOrUpdate inserts a new row or replaces the one with the same identity. A
            // SQLException is only printed, and the list and image are still updated below.
            dao.createOrUpdate(irButton);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        mIRButtonList.add(irButton);
        setImage(irButton);
    }

    /**
     * Clears before adding, so a reload after a delete replaces the list instead of appending to
     * it. If the query throws after the clear, the list stays empty.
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
     * Paints only learned keys. Keys not in the list keep whatever image they already have, from
     * the layout or from setDeleteButtonImage.
     */
    private void initAllView() {
        for (int i = 0; i < mIRButtonList.size(); i++) {
            setImage(mIRButtonList.get(i));
        }
    }

    /**
     * Restores the unlearned look for one index. Fixed keys get their unlearned drawable, custom
     * keys get the default label and color back, and number keys only get the color. Indexes
     * outside the switch change nothing.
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
            mUImageUnit.initUIBg(mTVButton, R.drawable.t_tv_unstudy_selector);
            break;
        case 12:
            mUImageUnit.initUIBg(mHomeButton, R.drawable.t_menu_unstudy_selector);
            break;
        case 13:
            mUImageUnit.initUIBg(mRetrunButton, R.drawable.t_return_unstudy_selector);
            break;
        case 14:
            // The custom label falls back to the shared custom string, since the learned name was
            // deleted with the row.
            mCustomOneButton.setText(R.string.custom);
            mCustomOneButton.setTextColor(getResources().getColorStateList(
                    R.color.custom_unstudy_selector));
            break;
        case 15:
            mCustomTwoButton.setText(R.string.custom);
            mCustomTwoButton.setTextColor(getResources().getColorStateList(
                    R.color.custom_unstudy_selector));
            break;
        case 16:
            mCustomThreeButton.setText(R.string.custom);
            mCustomThreeButton.setTextColor(getResources().getColorStateList(
                    R.color.custom_unstudy_selector));
            break;
        case 17:
            mCustomFourButton.setText(R.string.custom);
            mCustomFourButton.setTextColor(getResources().getColorStateList(
                    R.color.custom_unstudy_selector));
            break;
        case 18:
            mCustomFiveButton.setText(R.string.custom);
            mCustomFiveButton.setTextColor(getResources().getColorStateList(
                    R.color.custom_unstudy_selector));
            break;
        case 19:
            mCustomSixButton.setText(R.string.custom);
            mCustomSixButton.setTextColor(getResources().getColorStateList(
                    R.color.custom_unstudy_selector));
            break;
        // Number keys use 1000 plus the digit, so 1000 is zero and 1009 is nine.
        case 1000:
            mKeyZeroButton.setTextColor(getResources().getColorStateList(
                    R.color.custom_unstudy_selector));
            break;
        case 1001:
            mKeyOneButton.setTextColor(getResources().getColorStateList(
                    R.color.custom_unstudy_selector));
            break;
        case 1002:
            mKeyTwoButton.setTextColor(getResources().getColorStateList(
                    R.color.custom_unstudy_selector));
            break;
        case 1003:
            mKeyThreeButton.setTextColor(getResources().getColorStateList(
                    R.color.custom_unstudy_selector));
            break;
        case 1004:
            mKeyFourButton.setTextColor(getResources().getColorStateList(
                    R.color.custom_unstudy_selector));
            break;
        case 1005:
            mKeyFiveButton.setTextColor(getResources().getColorStateList(
                    R.color.custom_unstudy_selector));
            break;
        case 1006:
            mKeySixButton.setTextColor(getResources().getColorStateList(
                    R.color.custom_unstudy_selector));
            break;
        case 1007:
            mKeySenvenButton.setTextColor(getResources().getColorStateList(
                    R.color.custom_unstudy_selector));
            break;
        case 1008:
            mKeyEightButton.setTextColor(getResources().getColorStateList(
                    R.color.custom_unstudy_selector));
            break;
        case 1009:
            mKeyNineButton.setTextColor(getResources().getColorStateList(
                    R.color.custom_unstudy_selector));
            break;

        default:
            break;
        }
    }

    /**
     * Gives a learned key its learned look. Custom keys also show their stored name; number keys
     * only change color.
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
            mUImageUnit.initUIBg(mTVButton, R.drawable.t_tv_study_selector);
            break;
        case 12:
            mUImageUnit.initUIBg(mHomeButton, R.drawable.t_menu_study_selector);
            break;
        case 13:
            mUImageUnit.initUIBg(mRetrunButton, R.drawable.t_return_study_selector);
            break;
        case 14:
            // Shows the name typed in the learning dialog, or the name returned by the group
            // activity.
            mCustomOneButton.setText(irButton.getKEY_NAM());
            mCustomOneButton.setTextColor(getResources().getColorStateList(
                    R.color.custom_study_selector));
            break;
        case 15:
            mCustomTwoButton.setText(irButton.getKEY_NAM());
            mCustomTwoButton.setTextColor(getResources().getColorStateList(
                    R.color.custom_study_selector));
            break;
        case 16:
            mCustomThreeButton.setText(irButton.getKEY_NAM());
            mCustomThreeButton.setTextColor(getResources().getColorStateList(
                    R.color.custom_study_selector));
            break;
        case 17:
            mCustomFourButton.setText(irButton.getKEY_NAM());
            mCustomFourButton.setTextColor(getResources().getColorStateList(
                    R.color.custom_study_selector));
            break;
        case 18:
            mCustomFiveButton.setText(irButton.getKEY_NAM());
            mCustomFiveButton.setTextColor(getResources().getColorStateList(
                    R.color.custom_study_selector));
            break;
        case 19:
            mCustomSixButton.setText(irButton.getKEY_NAM());
            mCustomSixButton.setTextColor(getResources().getColorStateList(
                    R.color.custom_study_selector));
            break;
        case 1000:
            mKeyZeroButton.setTextColor(getResources().getColorStateList(
                    R.color.custom_study_selector));
            break;
        case 1001:
            mKeyOneButton.setTextColor(getResources().getColorStateList(
                    R.color.custom_study_selector));
            break;
        case 1002:
            mKeyTwoButton.setTextColor(getResources().getColorStateList(
                    R.color.custom_study_selector));
            break;
        case 1003:
            mKeyThreeButton.setTextColor(getResources().getColorStateList(
                    R.color.custom_study_selector));
            break;
        case 1004:
            mKeyFourButton.setTextColor(getResources().getColorStateList(
                    R.color.custom_study_selector));
            break;
        case 1005:
            mKeyFiveButton.setTextColor(getResources().getColorStateList(
                    R.color.custom_study_selector));
            break;
        case 1006:
            mKeySixButton.setTextColor(getResources().getColorStateList(
                    R.color.custom_study_selector));
            break;
        case 1007:
            mKeySenvenButton.setTextColor(getResources().getColorStateList(
                    R.color.custom_study_selector));
            break;
        case 1008:
            mKeyEightButton.setTextColor(getResources().getColorStateList(
                    R.color.custom_study_selector));
            break;
        case 1009:
            mKeyNineButton.setTextColor(getResources().getColorStateList(
                    R.color.custom_study_selector));
            break;

        default:
            break;
        }
    }

    /**
     * Repaints every learned key with its normal learned image, which clears the previous
     * highlight, then gives the chosen index its highlighted image if that index still has a
     * stored row.
     */
    private void setLastButtonImage(int index) {
        initAllView();
        // Checked against the database, not the list, so a key deleted since it was last sent is
        // left unhighlighted.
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
                mUImageUnit.initUIBg(mTVButton, R.drawable.t_tv_study_sel);
                break;
            case 12:
                mUImageUnit.initUIBg(mHomeButton, R.drawable.t_menu_study_sel);
                break;
            case 13:
                mUImageUnit.initUIBg(mRetrunButton, R.drawable.t_return_study_sel);
                break;
            case 14:
                // Custom keys keep their learned text; only the text color changes to the
                // highlight.
                mCustomOneButton.setTextColor(getResources().getColorStateList(
                        R.color.custom_study_sel));
                break;
            case 15:
                mCustomTwoButton.setTextColor(getResources().getColorStateList(
                        R.color.custom_study_sel));
                break;
            case 16:
                mCustomThreeButton.setTextColor(getResources().getColorStateList(
                        R.color.custom_study_sel));
                break;
            case 17:
                mCustomFourButton.setTextColor(getResources().getColorStateList(
                        R.color.custom_study_sel));
                break;
            case 18:
                mCustomFiveButton.setTextColor(getResources().getColorStateList(
                        R.color.custom_study_sel));
                break;
            case 19:
                mCustomSixButton.setTextColor(getResources().getColorStateList(
                        R.color.custom_study_sel));
                break;
            case 1000:
                mKeyZeroButton.setTextColor(getResources().getColorStateList(
                        R.color.custom_study_sel));
                break;
            case 1001:
                mKeyOneButton.setTextColor(getResources().getColorStateList(
                        R.color.custom_study_sel));
                break;
            case 1002:
                mKeyTwoButton.setTextColor(getResources().getColorStateList(
                        R.color.custom_study_sel));
                break;
            case 1003:
                mKeyThreeButton.setTextColor(getResources().getColorStateList(
                        R.color.custom_study_sel));
                break;
            case 1004:
                mKeyFourButton.setTextColor(getResources().getColorStateList(
                        R.color.custom_study_sel));
                break;
            case 1005:
                mKeyFiveButton.setTextColor(getResources().getColorStateList(
                        R.color.custom_study_sel));
                break;
            case 1006:
                mKeySixButton.setTextColor(getResources().getColorStateList(
                        R.color.custom_study_sel));
                break;
            case 1007:
                mKeySenvenButton.setTextColor(getResources().getColorStateList(
                        R.color.custom_study_sel));
                break;
            case 1008:
                mKeyEightButton.setTextColor(getResources().getColorStateList(
                        R.color.custom_study_sel));
                break;
            case 1009:
                mKeyNineButton.setTextColor(getResources().getColorStateList(
                        R.color.custom_study_sel));
                break;

            default:
                break;
            }
        }
    }

    /**
     * An unlearned key starts learning even outside study mode, so a first tap on a fresh key
     * leads into learning.
     */
    private void buttonSingClick(View v) {
        ButtonTable irButton = dBIsExit(Integer.parseInt((String) v.getTag()));
        if (irButton == null) {
            studyKey(v);
        } else {
            sendCode(irButton);
        }
    }

    /**
     * An unlearned custom key opens the learning-method dialog with a null button and its current
     * text as the name.
     */
    private void customButtonSingClick(View v) {
        int index = Integer.parseInt((String) v.getTag());
        ButtonTable irButton = dBIsExit(index);
        if (irButton == null) {
            showDialog(((Button) v).getText().toString(), irButton, index);
        } else {
            sendCode(irButton);
        }
    }

    /**
     * Synchronized on the fragment so repeats from a hold are started one at a time. The callbacks
     * are empty because the hold listener shows and hides the progress bar itself.
     */
    private synchronized void longSendCode(String code) {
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
     * Sends a stored button, then records it as the last key. The progress bar follows the start
     * and end callbacks of the remote unit.
     */
    private void sendCode(ButtonTable irButton) {
        // A non-empty custom index marks a group button, which the remote unit sends as a group.
        // Null or empty means a single code read from its file.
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
            // Same path rule as the hold listener: IR_DATA_PATH / controller MAC / stored code
            // name.
            String code = FileUtils.getCodeByFilePath(Settings.IR_DATA_PATH + File.separator
                    + mDevice.getDeviceMac() + File.separator + irButton.getCODE());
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
        // Runs right after the send call returns in both branches, so the highlight moves even
        // before the end callback.
        saveLastButton(irButton.getINDEX());
    }

    /**
     * Looks up one stored button by controller MAC, device id and index. Returns null when none
     * exists, and also when the query throws, so callers treat a database error as an unlearned
     * key.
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

    /**
     * Sets the flag after the base class has run its own handling, so listeners switch to learning
     * from the next event.
     */
    @Override
    public void intoStudyState() {
        super.intoStudyState();
        mInStudy = true;
    }

    @Override
    public void exitStudyState() {
        // Clears the flag so taps and holds send codes again.
        super.exitStudyState();
        mInStudy = false;
    }

    /**
     * Stores the last key sent for this controller and device. It creates the record on first use,
     * and afterwards writes only when the index changes: with 2 stored, sending 2 again does
     * nothing, while sending 1003 updates the record and moves the highlight.
     */
    private void saveLastButton(int buttonIndex) {
        try {
            LastKeyDao dao = new LastKeyDao(getHelper());
            if (mLastKey == null) {
                mLastKey = new LastKey();
                mLastKey.setMac(mDevice.getDeviceMac());
                mLastKey.setIrIndex(mIrDevice.getDeviceId());
                mLastKey.setButtonIndex(buttonIndex);
                // createOrUpdate makes the first save and each later change go through one call.
                dao.createOrUpdate(mLastKey);
                setLastButtonImage(buttonIndex);
            } else {
                // Skipping an unchanged index avoids a database write and a full repaint on every
                // repeat of the same key.
                if (mLastKey.getButtonIndex() != buttonIndex) {
                    mLastKey.setButtonIndex(buttonIndex);
                    dao.createOrUpdate(mLastKey);
                    setLastButtonImage(buttonIndex);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        // The title is set again from mIrDevice on each resume, before the base class runs.
        mIrTitle.setText(mIrDevice.getNAME());
        super.onResume();
    }

    /**
     * Loads the stored last key for this pair, or null if none exists. On a SQLException, mLastKey
     * keeps its previous value.
     */
    private void queryLastKey() {
        try {
            LastKeyDao dao = new LastKeyDao(getHelper());
            mLastKey = dao.queryByMacAndIr(mDevice.getDeviceMac(), mIrDevice.getDeviceId());
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
