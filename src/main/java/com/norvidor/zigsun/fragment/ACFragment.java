/*
 * Shows an air-conditioner remote screen with two rows of controls: a header of four fixed keys
 * plus a power key, each mapped to a small index by its view tag, and a list of custom keys. A
 * click either sends the key's stored IR code through RemoteUnit or, in study mode or for an
 * unlearned key, learns a new code. Learned codes are written as byte files under
 * Settings.IR_DATA_PATH/<mac>/<CODE> and described by ButtonTable rows. The last sent key is kept
 * in LastKey so the fixed buttons and list rows can draw it with a highlighted "_sel" drawable.
 * Every database failure is only printed, never shown to the user.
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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norvidor.zigsun.R;
import com.norvidor.zigsun.activity.AcStudyActivity;
import com.norvidor.zigsun.adapter.AcTemAdapter;
import com.norvidor.zigsun.common.FileUtils;
import com.norvidor.zigsun.common.Settings;
import com.norvidor.zigsun.communication.RemoteUnit;
import com.norvidor.zigsun.db.dao.ButtonTableDao;
import com.norvidor.zigsun.db.dao.LastKeyDao;
import com.norvidor.zigsun.db.data.ButtonTable;
import com.norvidor.zigsun.db.data.IRDevice;
import com.norvidor.zigsun.db.data.LastKey;
import com.norvidor.zigsun.db.data.ManageDevice;
import com.norvidor.zigsun.view.CustomGallery;
import com.norvidor.zigsun.view.MMAlert;
import com.norvidor.zigsun.view.OnSingleClickListener;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class ACFragment extends BaseFragment {
    /**
     * First index given to a custom list key when none exist yet; indexes 0–3 belong to the fixed
     * header keys in setStudyImage, setLastButtonImage and setDeleteButtonImage.
     */
    public static final int          MIN_CUSTOM_TAG         = 4;
    private TextView                 mIrTitle;
    private ImageButton              mAddAcButton;
    private Button                   mCoolOneBurtton;
    private Button                   mCoolTwoBurtton;
    private Button                   mHeatBurtton;
    private Button                   mAutoBurtton;
    private TextView                 mCoolOneTextView;
    private TextView                 mCoolTwoTextView;
    private TextView                 mHeatTextView;
    private TextView                 mAutoTextView;
    private ProgressBar              mSendCodeProgress;
    private RemoteUnit               mRemoteUnit;
    /**
     * Custom keys shown as list rows. A list click at position p maps to entry p-1 because the
     * header takes position 0.
     */
    private List<ButtonTable>        mIrButtonList          = new ArrayList<ButtonTable>();
    /**
     * Learned keys used to redraw the fixed header and power buttons. getAllButton replaces this
     * reference with the query result rather than filling it.
     */
    private List<ButtonTable>        mDefaluButtonList      = new ArrayList<ButtonTable>();
    private ManageDevice             mDevice;
    private IRDevice                 mIrDevice;
    private View                     mHeadDefalutView;
    private Button                   mCloseBurtton;
    private ListView                 mAcListView;
    /**
     * Set by intoStudyState and cleared by exitStudyState. Every click handler checks it to choose
     * between sending and learning.
     */
    private boolean                  mInStudy               = false;
    /**
     * First visible list position, saved before the restudy dialog and restored after
     * AcStudyActivity returns, so the reloaded list keeps its scroll.
     */
    private int                      mWindowFistPostion;
    /**
     * Last sent key for this controller mac and IR device, or null before the first send. getResId
     * and setLastButtonImage compare indexes against it.
     */
    private LastKey                  mLastKey;
    private AcListAdapter            mAcListAdapter;

    /**
     * Integer.MAX_VALUE keeps the power key's index apart from the fixed indexes 0–3 and the
     * custom ones that count up from MIN_CUSTOM_TAG.
     */
    private static final int         COLSE_BUTTON_TAG       = Integer.MAX_VALUE;                                  // 关机按键的Tag

    /**
     * Shared by the power button and the four header buttons, whose tags are strings parsed to
     * their indexes.
     */
    private OnSingleClickListener    mOnSingleClickListener = new OnSingleClickListener() {
                                                                @Override
                                                                public void doOnClick(View v) {
                                                                    if (mInStudy) {
                                                                        studyKey(v);// 点击学习
                                                                    } else {
                                                                        buttonSingClick(v);// 单机按钮
                                                                    }

                                                                }
                                                            };

    @Override
    public View setContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.control_ac_layout, container, false);
        mDevice = mApplication.getmControlDevice();
        // The IR device must be passed as a Serializable under "INTENT_DEVICE". It is dereferenced
        // below and in every database query.
        mIrDevice = (IRDevice) getArguments().getSerializable("INTENT_DEVICE");
        mRemoteUnit = new RemoteUnit(getActivity(), mDevice);
        // Database state is loaded before the views exist because initAllButton and
        // setLastButtonImage need the lists and mLastKey. The highlight is applied after
        // initAllButton, which would otherwise overwrite it with the plain learned image.
        getAllButton();
        queryLastKey();
        findView(view);
        setListener();
        initAllButton();
        mIrTitle.setText(mIrDevice.getNAME());
        mAcListAdapter = new AcListAdapter();
        mAcListView.setAdapter(mAcListAdapter);
        if (mLastKey != null) {
            setLastButtonImage(mLastKey.getButtonIndex());
        }
        return view;
    }

    private void findView(View view) {
        mIrTitle = (TextView) view.findViewById(R.id.ir_title);
        mAcListView = (ListView) view.findViewById(R.id.ac_list);
        mAddAcButton = (ImageButton) view.findViewById(R.id.btn_add);
        mCloseBurtton = (Button) view.findViewById(R.id.btn_open);

        // The fixed keys live in a separate header view, so they scroll with the custom rows once
        // setListener adds the header.
        mHeadDefalutView = getActivity().getLayoutInflater().inflate(R.layout.ac_head_layout, null, true);
        mCoolOneBurtton = (Button) mHeadDefalutView.findViewById(R.id.btn_refrigeration);
        mCoolTwoBurtton = (Button) mHeadDefalutView.findViewById(R.id.btn_refrigeration_two);
        mHeatBurtton = (Button) mHeadDefalutView.findViewById(R.id.btn_heating);
        mAutoBurtton = (Button) mHeadDefalutView.findViewById(R.id.btn_automatic);

        mCoolOneTextView = (TextView) mHeadDefalutView.findViewById(R.id.text_refrigeration);
        mCoolTwoTextView = (TextView) mHeadDefalutView.findViewById(R.id.text_refrigeration_two);
        mHeatTextView = (TextView) mHeadDefalutView.findViewById(R.id.text_heating);
        mAutoTextView = (TextView) mHeadDefalutView.findViewById(R.id.text_automatic);

        mSendCodeProgress = (ProgressBar) view.findViewById(R.id.progress_dialg);
    }

    private void setListener() {
        // The header is added before setContentView calls setAdapter, which older Android ListView
        // versions require.
        mAcListView.addHeaderView(mHeadDefalutView);
        mCloseBurtton.setOnClickListener(mOnSingleClickListener);
        mCoolOneBurtton.setOnClickListener(mOnSingleClickListener);
        mCoolTwoBurtton.setOnClickListener(mOnSingleClickListener);
        mHeatBurtton.setOnClickListener(mOnSingleClickListener);
        mAutoBurtton.setOnClickListener(mOnSingleClickListener);
        mAddAcButton.setOnClickListener(new OnSingleClickListener() {

            @Override
            public void doOnClick(View v) {
                // The next custom index is the last entry's INDEX plus one, or MIN_CUSTOM_TAG when
                // empty. For example, a last INDEX of 6 gives 7 and an empty list gives 4. This
                // relies on the last entry holding the largest index.
                int position = mIrButtonList.isEmpty() ? MIN_CUSTOM_TAG : mIrButtonList.get(mIrButtonList.size() - 1).getINDEX() + 1;
                intoStudy(null, position);
            }
        });

        mAcListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the header view, which has its own button listeners.
                if (position > 0) {
                    final ButtonTable irButton = mIrButtonList.get(position - 1);
                    if (!mInStudy) {
                        // When a different key from the last sent one is pressed, the fixed
                        // buttons are reset to their plain images; the list is redrawn after
                        // sendCode records the new key, so only the new row is highlighted.
                        if (mLastKey != null && mLastKey.getButtonIndex() != irButton.getINDEX()) {
                            initAllButton();
                        }
                        sendCode(irButton);
                        mAcListAdapter.notifyDataSetChanged();
                    } else {
                        // Saved before leaving the list so onActivityResult can restore the scroll
                        // after a re-learn.
                        mWindowFistPostion = mAcListView.getFirstVisiblePosition();
                        showDialog(irButton);
                    }
                }
            }
        });

    }

    /**
     * Outside study mode, an unlearned fixed key (no ButtonTable row for its tag index) goes
     * straight to learning. A learned one is sent, and then the highlight is moved. The list is
     * redrawn because sendCode has already updated mLastKey, initAllButton clears the old header
     * highlight, and the pressed button is highlighted last.
     */
    private void buttonSingClick(View v) {
        ButtonTable irButton = dBIsExit(Integer.parseInt((String) v.getTag()));
        if (irButton == null) {
            studyKey(v);
        } else {
            sendCode(irButton);
            mAcListAdapter.notifyDataSetChanged();
            initAllButton();
            setLastButtonImage(irButton.getINDEX());
        }
    }

    /**
     * 显示重新学习对话框
     */
    private void showDialog(final ButtonTable irButton) {
        // Choice 0 deletes the custom key from the list and database. Choice 1 re-learns it
        // through AcStudyActivity under the same index, so its CODE and file name are reused.
        // Other choices do nothing.
        String[] item = getResources().getStringArray(R.array.restudy_array);
        MMAlert.showAlert(getActivity(), getString(R.string.notis), item, null, new MMAlert.OnAlertSelectId() {

            @Override
            public void onClick(int postion) {
                switch (postion) {
                    case 0:
                        mIrButtonList.remove(irButton);
                        deleteButtonKey(irButton);
                        mAcListAdapter.notifyDataSetChanged();
                        break;
                    case 1:
                        intoStudy(irButton, irButton.getINDEX());
                        break;
                    default:
                        break;
                }

            }
        }, null).show();
    }

    /**
     * 学习按键
     */
    private void studyKey(View v) {
        // Used for the fixed and power keys. If a row exists, the user confirms, then the row is
        // deleted and the lists are reloaded so initAllButton no longer redraws it. The button is
        // reset to its unlearned look before learning starts again.
        final Integer index = Integer.parseInt((String) v.getTag());
        final ButtonTable irButton = dBIsExit(index);
        if (irButton != null) {// 学习提示
            new AlertDialog.Builder(getActivity()).setTitle(R.string.app_name)
                    .setMessage(R.string.message_restudy).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            deleteButtonKey(irButton);
                            getAllButton();
                            setDeleteButtonImage(index);
                            // The old ButtonTable is passed on so curstonKeyCode reuses its mac,
                            // index and CODE, and the new code overwrites the same file.
                            intoStudyStatus(irButton, index);

                        }
                    }).setNegativeButton(R.string.cancel, null).show();
        } else {// 未学习过
            intoStudyStatus(irButton, index);
        }
    }

    /**
     * 进入学习模式
     */
    private void intoStudyStatus(final ButtonTable irButton, final int index) {
        // The callback receives the learned code as a string. The power key is saved with an empty
        // name. The other keys first ask for a temperature label.
        mRemoteUnit.enterStudyState("00", new RemoteUnit.StudyResult() {

            @Override
            public void studySendSuccess(final String code) {
                if (index == COLSE_BUTTON_TAG) {
                    curstonKeyCode("", irButton, index, code);
                } else {
                    View view = getActivity().getLayoutInflater().inflate(R.layout.ac_tem_select_layout, null);
                    final CustomGallery gallery = (CustomGallery) view.findViewById(R.id.gallery);
                    final AcTemAdapter adapter = new AcTemAdapter(getActivity());
                    gallery.setAdapter(new AcTemAdapter(getActivity()));
                    // The picker opens at position 11. The dialog cannot be cancelled and has only
                    // a confirm button, so the learned code is always saved.
                    gallery.setSelection(11);
                    new AlertDialog.Builder(getActivity()).setTitle(R.string.msg_select_tem).setView(view).setCancelable(false)
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The key name is the adapter item at the gallery's selected
                                    // position, formatted with R.string.forma_tem.
                                    curstonKeyCode(getString(R.string.forma_tem, adapter.getItem(gallery.getSelectedItemPosition())),
                                                   irButton, index, code);
                                }
                            }).show();
                }
            }
        });
    }

    /**
     * 学习成功后，保存按键码和名字，并设置按键图标
     */
    private void curstonKeyCode(final String buttonName, ButtonTable irButton, int index, String code) {
        // A key with no row gets a new ButtonTable. CODE doubles as the file name, so device id 3
        // and index 2 give "key_3_2", stored at IR_DATA_PATH/<mac>/key_3_2, the same path sendCode
        // reads.
        if (irButton == null) {
            irButton = new ButtonTable();
            irButton.setMac(mDevice.getDeviceMac());
            irButton.setINDEX(index);
            irButton.setParentID(mIrDevice.getDeviceId());
            irButton.setCODE("key_" + mIrDevice.getDeviceId() + "_" + index);

        }
        irButton.setKEY_NAM(buttonName);
        // The code file is written before the database row. A failed insert still leaves the file.
        FileUtils.saveBytesToFile(FileUtils.stringToByte(code),
                                  Settings.IR_DATA_PATH + File.separator + mDevice.getDeviceMac(),
                                  irButton.getCODE());
        setStudyImage(irButton);
        try {
            ButtonTableDao dao = new ButtonTableDao(getHelper());
            dao.createOrUpdate(irButton);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        // The key is appended to the in-memory list of learned fixed keys, so initAllButton draws
        // it without a reload.
        mDefaluButtonList.add(irButton);
        initAllButton();
    }

    /**
     * 删除按键
     */
    private void deleteButtonKey(final ButtonTable irButton) {
        // Only the database row is removed. SQLException is printed and swallowed, so callers
        // continue as if the delete succeeded.
        ButtonTableDao daButtonDao;
        try {
            daButtonDao = new ButtonTableDao(getHelper());
            daButtonDao.delete(irButton);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * 查询此按键是否存在
     */
    private ButtonTable dBIsExit(int index) {
        // Returns null both when no row matches mac, device id and index and when the query
        // throws. Callers treat null as an unlearned key.
        ButtonTable button = null;
        try {
            ButtonTableDao dao = new ButtonTableDao(getHelper());
            button = dao.querySingButton(mDevice.getDeviceMac(), mIrDevice.getDeviceId(), index);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return button;
    }

    /**
     * 发送按键
     */
    private void sendCode(final ButtonTable irButton) {
        // Rebuilds the same IR_DATA_PATH/<mac>/<CODE> path that curstonKeyCode writes to. The
        // progress bar is shown and hidden through the start and end callbacks.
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
        // The last key is recorded as soon as sendRemoteCode returns, not in end(), so callers can
        // redraw highlights right away.
        saveLastButton(irButton.getINDEX());
    }

    /**
     * 进入学习状态
     */
    private void intoStudy(final ButtonTable irButton, final int index) {
        // Unlike intoStudyStatus, the learned code is handed to AcStudyActivity together with the
        // device, the existing button (null for a new key) and its index. Request code 100 is
        // matched in onActivityResult.
        mRemoteUnit.enterStudyState("00", new RemoteUnit.StudyResult() {

            @Override
            public void studySendSuccess(String code) {
                Intent intent = new Intent();
                intent.setClass(getActivity(), AcStudyActivity.class);
                intent.putExtra("INTENT_DEVICE", mIrDevice);
                intent.putExtra("INTENT_BUTTON", irButton);
                intent.putExtra("INTENT_POSITION", index);
                intent.putExtra("INTENT_CODE", code);
                startActivityForResult(intent, 100);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful study result reloads the lists. Any other result leaves the screen as
        // it was.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            getAllButton();
            mAcListView.setSelection(mWindowFistPostion);
            mAcListAdapter.notifyDataSetChanged();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Modes 1, 2 and 5 show the key name as a temperature label in list rows. Other modes hide it.
     */
    public boolean isCoolOrHeat(int mode) {
        return mode == 1 || mode == 2 || mode == 5;
    }

    /**
     * Picks a drawable family by mode: 1 heating, 2 refrigeration, 3 arefacti, 4 aeration, and any
     * other value automatic. Within a family, the "_sel" variant is used when the index equals the
     * last sent key. For example, mode 2 with a matching index gives ac_refrigeration_study_sel.
     */
    public int getResId(int postion, int mode) {
        return mode == 1 ? ((mLastKey != null && postion == mLastKey.getButtonIndex()) ? R.drawable.ac_heating_study_sel
                : R.drawable.ac_heating_study_selector)
                : mode == 2 ? ((mLastKey != null && postion == mLastKey.getButtonIndex()) ? R.drawable.ac_refrigeration_study_sel
                : R.drawable.ac_refrigeration_study_selector) : mode == 3 ?
                        ((mLastKey != null && postion == mLastKey.getButtonIndex()) ? R.drawable.ac_arefacti_study_sel
                : R.drawable.ac_arefacti_study_selector) : mode == 4 ?
                        ((mLastKey != null && postion == mLastKey.getButtonIndex()) ? R.drawable.ac_aeration_study_sel
                : R.drawable.ac_aeration_study_selector)
                : ((mLastKey != null && postion == mLastKey.getButtonIndex()) ? R.drawable.ac_automatic_study_sel
                        : R.drawable.ac_automatic_study_selector);
    }

    @Override
    public void intoStudyState() {
        super.intoStudyState();
        mInStudy = true;
        // The add button for new custom keys is visible only in study mode.
        mAddAcButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void exitStudyState() {
        super.exitStudyState();
        mInStudy = false;
        mAddAcButton.setVisibility(View.GONE);
    }

    /**
     * 显示数据库中已学习按键的名字和图标
     */

    private void initAllButton() {
        // Redraws every learned fixed key with its plain learned selector, which also clears any
        // "_sel" highlight. Unlearned buttons keep whatever image they have.
        for (final ButtonTable irButton : mDefaluButtonList) {
            setStudyImage(irButton);
        }
    }

    /**
     * 设置学习过的按键
     */
    private void setStudyImage(ButtonTable irButton) {
        // Only indexes 0–3 and the power index touch the header. Custom indexes fall to default
        // because their rows are drawn by the adapter.
        switch (irButton.getINDEX()) {
            case 0:
                mCoolOneTextView.setText(irButton.getKEY_NAM());
                mCoolOneBurtton.setBackgroundResource(R.drawable.ac_refrigeration_study_selector);
                break;
            case 1:
                mCoolTwoTextView.setText(irButton.getKEY_NAM());
                mCoolTwoBurtton.setBackgroundResource(R.drawable.ac_refrigeration_study_selector);
                break;
            case 2:
                mHeatTextView.setText(irButton.getKEY_NAM());
                mHeatBurtton.setBackgroundResource(R.drawable.ac_heating_study_selector);
                break;
            case 3:
                mAutoTextView.setText(irButton.getKEY_NAM());
                mAutoBurtton.setBackgroundResource(R.drawable.ac_automatic_study_selector);
                break;
            case COLSE_BUTTON_TAG:
                mCloseBurtton.setBackgroundResource(R.drawable.c_off_study_selector);
                break;
            default:
                break;
        }
    }

    /**
     * 设置最后一次发送的按键
     */

    private void setLastButtonImage(int index) {
        // Highlights only if the key still has a database row, so a deleted last key is not drawn
        // as selected.
        ButtonTable button = dBIsExit(index);
        if (button != null) {
            switch (index) {
                case 0:
                    mCoolOneBurtton.setBackgroundResource(R.drawable.ac_refrigeration_study_sel);
                    break;
                case 1:
                    mCoolTwoBurtton.setBackgroundResource(R.drawable.ac_refrigeration_study_sel);
                    break;
                case 2:
                    mHeatBurtton.setBackgroundResource(R.drawable.ac_heating_study_sel);
                    break;
                case 3:
                    mAutoBurtton.setBackgroundResource(R.drawable.ac_automatic_study_sel);
                    break;
                case COLSE_BUTTON_TAG:
                    mCloseBurtton.setBackgroundResource(R.drawable.c_off_tudy_sel);
                    break;
                default:
                    break;

            }
        }
    }

    /**
     * 按键删除后，还原为未学习模式，并修改Name为默认按键名字
     */
    private void setDeleteButtonImage(int index) {
        // Restores the default R.string.tem label and the unlearned drawable. The power button has
        // no label to reset.
        switch (index) {
            case 0:
                mCoolOneTextView.setText(R.string.tem);
                mCoolOneBurtton.setBackgroundResource(R.drawable.ac_refrigeration_unstudy_selector);
                break;
            case 1:
                mCoolTwoTextView.setText(R.string.tem);
                mCoolTwoBurtton.setBackgroundResource(R.drawable.ac_refrigeration_unstudy_selector);
                break;
            case 2:
                mHeatTextView.setText(R.string.tem);
                mHeatBurtton.setBackgroundResource(R.drawable.ac_heating_unstudy_selector);
                break;
            case 3:
                mAutoTextView.setText(R.string.tem);
                mAutoBurtton.setBackgroundResource(R.drawable.ac_automatic_unstudy_selector);
                break;
            case COLSE_BUTTON_TAG:
                mCloseBurtton.setBackgroundResource(R.drawable.c_off_unstudy_selector);
                break;
            default:
                break;
        }
    }

    /**
     * 获取空调所有的按键
     */
    private void getAllButton() {
        // If a query throws, the lists stay cleared or partly filled and the error is only
        // printed.
        try {
            ButtonTableDao dao = new ButtonTableDao(getHelper());
            mIrButtonList.clear();
            mDefaluButtonList.clear();
            mIrButtonList.addAll(dao.queryACListButton(mDevice.getDeviceMac(), mIrDevice.getDeviceId()));
            // Custom keys and the learned fixed and power keys come from two separate queries for
            // the same mac and device id.
            mDefaluButtonList = dao.queryACCloseButton(mDevice.getDeviceMac(), mIrDevice.getDeviceId());
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private void queryLastKey() {
        try {
            LastKeyDao dao = new LastKeyDao(getHelper());
            mLastKey = dao.queryByMacAndIr(mDevice.getDeviceMac(), mIrDevice.getDeviceId());
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private void saveLastButton(int buttonIndex) {
        try {
            LastKeyDao dao = new LastKeyDao(getHelper());
            // A LastKey row is created on the first send. Afterwards it is written only when the
            // index changes, so repeated presses of the same key skip the database write.
            if (mLastKey == null) {
                mLastKey = new LastKey();
                mLastKey.setMac(mDevice.getDeviceMac());
                mLastKey.setIrIndex(mIrDevice.getDeviceId());
                mLastKey.setButtonIndex(buttonIndex);
                dao.createOrUpdate(mLastKey);
            } else if (mLastKey.getButtonIndex() != buttonIndex) {
                mLastKey.setButtonIndex(buttonIndex);
                dao.createOrUpdate(mLastKey);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplies the device name each time the fragment resumes, including after returning from
        // AcStudyActivity.
        mIrTitle.setText(mIrDevice.getNAME());
    }

    class AcListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // The count excludes the header. ListView wraps this adapter, so getView positions
            // start at the first custom key while click positions include the header.
            return mIrButtonList.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position, not the ButtonTable. The click handler reads mIrButtonList
            // directly.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            // Rows are recycled: a new view and holder are made only when no convertView is
            // passed, and otherwise the holder is read from its tag.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = getActivity().getLayoutInflater().inflate(R.layout.ac_item_layout, null);
                viewHolder.mItemBg = (ImageView) convertView.findViewById(R.id.btn_heating);
                viewHolder.mTem = (TextView) convertView.findViewById(R.id.text_heating);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // The row background follows getResId, so after notifyDataSetChanged only the row
            // whose INDEX equals mLastKey shows the highlighted drawable.
            viewHolder.mItemBg.setBackgroundResource(getResId(mIrButtonList.get(position).getINDEX(),
                                                              mIrButtonList.get(position).getMode()));
            if (isCoolOrHeat(mIrButtonList.get(position).getMode())) {
                viewHolder.mTem.setText(mIrButtonList.get(position).getKEY_NAM());
                viewHolder.mTem.setVisibility(View.VISIBLE);
            } else {
                viewHolder.mTem.setVisibility(View.GONE);
            }
            return convertView;
        }

        class ViewHolder {
            ImageView mItemBg;
            TextView  mTem;
        }

    }

}
