/*
 * Records a group button made of up to six learned IR codes, played in order with chosen delays
 * between them. Each slot button, when pressed, puts the shared remote unit into learning mode and
 * stores the received code string in that button's tag. A slot can only be learned once every
 * earlier slot has a tag, and the first slot's tag also gates saving. On save, a background task
 * writes each learned code to its own file under a per-device-MAC folder. It then records the
 * learned slot numbers and delays as comma-separated strings on the ButtonTable row, stores the
 * row, and returns it to the caller before finishing.
 */
package com.norvidor.zigsun.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.norvidor.zigsun.R;
import com.norvidor.zigsun.adapter.AcTemAdapter;
import com.norvidor.zigsun.common.FileUtils;
import com.norvidor.zigsun.common.Settings;
import com.norvidor.zigsun.communication.RemoteUnit;
import com.norvidor.zigsun.db.dao.ButtonTableDao;
import com.norvidor.zigsun.db.data.ButtonTable;
import com.norvidor.zigsun.db.data.IRDevice;
import com.norvidor.zigsun.view.CustomGallery;
import com.norvidor.zigsun.view.MyProgressDialog;
import com.norvidor.zigsun.view.OnSingleClickListener;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class GroupButtonStudyActivity extends TitleActivity{
	
    /**
     * Name typed by the user; it is prefilled from the INTENT_NAME extra and saved as the key
     * name.
     */
    private EditText    		mButtonName;
    private Button    		    mOneButton;
    private Button    		    mTwoButton;
    private Button    		    mThreeButton;
    private Button    		    mFourButton;
    private Button    		    mFiveButton;
    private Button    		    mSixButton;
    private Button              mAddButton;
    /**
     * Delay views between consecutive slots: view N holds the delay before slot N+1 is played.
     */
    private TextView            mIntervalTimeOne;
    private TextView            mIntervalTimeTwo;
    private TextView            mIntervalTimeThree;
    private TextView            mIntervalTimeFour;
    private TextView            mIntervalTimeFive;
    
    private RemoteUnit mRemoteUnit;
    
    /**
     * One listener is shared by all five interval views; the clicked view v is the one whose text
     * is replaced, so each interval keeps its own value.
     */
    private OnSingleClickListener mClickListener = new OnSingleClickListener() {
        
        @Override
        public void doOnClick(final View v) {
            // A fresh dialog and gallery are built on each click, so nothing from an earlier
            // choice carries over.
            View view = getLayoutInflater().inflate(R.layout.select_custom_interval_time_layout, null);
            final CustomGallery gallery = (CustomGallery) view.findViewById(R.id.gallery);
            List<String> datas = new ArrayList<String>();
            datas.add("0.5");
            datas.add("1");
            datas.add("2");
            datas.add("3");
            datas.add("4");
            datas.add("5");
            final AcTemAdapter adapter = new AcTemAdapter(GroupButtonStudyActivity.this, datas);
            gallery.setAdapter(adapter);
            // The text written back is whatever adapter.getItem returns for the gallery's selected
            // position at the moment the dialog is confirmed.
            gallery.setSelection(1002);
            // Only the positive button changes the view; cancelling leaves the previous interval
            // text as it was.
            new AlertDialog.Builder(GroupButtonStudyActivity.this).setTitle(R.string.msg_select_time).setView(view).setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ((TextView)v).setText(adapter.getItem(gallery.getSelectedItemPosition())+"");
                    
                }
            }).show();
        }
    };
	
    /**
     * Null when a new group button is being created; the save task then builds it from mIrDevice
     * and mIndex.
     */
    private ButtonTable             mIrButton;
    private IRDevice           mIrDevice;
    /**
     * Slot index of the button on its device, defaulting to 0 when the extra is absent; it is part
     * of the generated CODE.
     */
    private int                     mIndex;
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.group_button_study_layout);
        setBackButtonVisble();
        setTitle(mApplication.getmControlDevice().getDeviceName());
        setTem(mApplication.getmControlDevice().getTem());
        // The remote unit talks to the application's current control device, the same device whose
        // name and temperature fill the title bar.
        mRemoteUnit = new RemoteUnit(this, mApplication.getmControlDevice());
        mIrDevice = (IRDevice) getIntent().getSerializableExtra("INTENT_DEVICE");
        mIrButton = (ButtonTable)getIntent().getSerializableExtra("INTENT_BUTTON");
        mIndex = getIntent().getIntExtra("INTENT_POSITION", 0);
        findView();
        setListener();
        // This must run after findView, because mButtonName is still null before it.
        mButtonName.setText(getIntent().getStringExtra("INTENT_NAME"));
    }
    
    private void findView(){
        mButtonName = (EditText)findViewById(R.id.key_name);
        mOneButton = (Button) findViewById(R.id.buttton_1);
        mTwoButton = (Button) findViewById(R.id.buttton_2);
        mThreeButton = (Button) findViewById(R.id.buttton_3);
        mFourButton = (Button) findViewById(R.id.buttton_4);
        mFiveButton = (Button) findViewById(R.id.buttton_5);
        mSixButton = (Button) findViewById(R.id.buttton_6);
        mAddButton = (Button) findViewById(R.id.btn_add);
        mIntervalTimeOne = (TextView) findViewById(R.id.interval_time_1);
        mIntervalTimeTwo = (TextView) findViewById(R.id.interval_time_2);
        mIntervalTimeThree = (TextView) findViewById(R.id.interval_time_3);
        mIntervalTimeFour = (TextView) findViewById(R.id.interval_time_4);
        mIntervalTimeFive = (TextView) findViewById(R.id.interval_time_5);
        
    }
    private void setListener() {
        
        mIntervalTimeOne.setOnClickListener(mClickListener);
        mIntervalTimeTwo.setOnClickListener(mClickListener);
        mIntervalTimeThree.setOnClickListener(mClickListener);
        mIntervalTimeFour.setOnClickListener(mClickListener);
        mIntervalTimeFive.setOnClickListener(mClickListener);
        // Saving needs only the first slot learned; later slots with no tag are skipped by the
        // save task.
        setSaveButtonOnclick(new OnSingleClickListener() {
            
            @Override
            public void doOnClick(View v) {
                if (mOneButton.getTag()==null) {
                    showToast(R.string.err_unstudy);
                }else{
                new SaveGroupButtonTask().execute();
                }
            }
        });
		mOneButton.setOnClickListener(new OnSingleClickListener() {
			@Override
			public void doOnClick(View v) {
				intoStudyStatus(mOneButton);
			}
        });
		mTwoButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                // Learning order is enforced through tags: slot N opens only when slots 1 to N-1
                // all hold a learned code, otherwise a toast asks for the previous one.
                if (mOneButton.getTag()!=null) {
                    intoStudyStatus(mTwoButton);
                }else{
                    showToast(R.string.err_study_last);
                }
            }
        });
		mThreeButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                if (mOneButton.getTag()!=null&&mTwoButton.getTag()!=null) {
                    intoStudyStatus(mThreeButton);
                }else{
                    showToast(R.string.err_study_last);
                }
            }
        });
		mFourButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                if (mOneButton.getTag()!=null&&mTwoButton.getTag()!=null&&mThreeButton.getTag()!=null) {
                    intoStudyStatus(mFourButton);
                }else{
                    showToast(R.string.err_study_last);
                }
            }
        });
		mFiveButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                if (mOneButton.getTag()!=null&&mTwoButton.getTag()!=null&&mThreeButton.getTag()!=null&&mFourButton.getTag()!=null) {
                    intoStudyStatus(mFiveButton);
                }else{
                    showToast(R.string.err_study_last);
                }
            }
        });
		mSixButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                if (mOneButton.getTag()!=null&&mTwoButton.getTag()!=null&&mThreeButton.getTag()!=null&&mFourButton.getTag()!=null&&mFiveButton.getTag()!=null) {
                    intoStudyStatus(mSixButton);
                }else{
                    showToast(R.string.err_study_last);
                }
            }
        });
		// Slots four to six start hidden and are revealed one per press, each with the interval
		// view that precedes it, but only after the first three slots are learned.
		mAddButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void doOnClick(View v) {
                if (mOneButton.getTag()!=null&&mTwoButton.getTag()!=null&&mThreeButton.getTag()!=null) {
                    // First press shows slot 4 and interval 3, the second shows slot 5 and
                    // interval 4, and any later press shows slot 6 and interval 5 again.
                    if (mFourButton.getVisibility()==View.INVISIBLE) {
                        mFourButton.setVisibility(View.VISIBLE);
                        mIntervalTimeThree.setVisibility(View.VISIBLE);
                    }else if (mFiveButton.getVisibility()==View.INVISIBLE) {
                        mFiveButton.setVisibility(View.VISIBLE);
                        mIntervalTimeFour.setVisibility(View.VISIBLE);
                    }else{
                        mSixButton.setVisibility(View.VISIBLE);
                        mIntervalTimeFive.setVisibility(View.VISIBLE);
                    }
                }else{
                    showToast(R.string.err_study_last);
                }
            }
        });
		  
    }
    
    private void showToast(int resid){
        Toast.makeText(this, resid, Toast.LENGTH_SHORT).show();
    }
    
    // The learned IR code is kept in the button's tag until saving
    private void intoStudyStatus(final Button button){
        // The code arrives asynchronously through the callback; until then the button keeps no
        // tag, so later slots and saving stay locked.
        mRemoteUnit.enterStudyState("01", new RemoteUnit.StudyResult(){
            
            @Override
            public void studySendSuccess(String result) {
                button.setTag(result);
                // The colour change is the only visible sign that this slot now holds a code.
                button.setTextColor(getResources().getColorStateList(R.color.custom_study_selector));
            }
        });
    }
    
    /**
     * Runs the file and database writes off the UI thread behind a non-cancelable progress dialog,
     * then closes the activity with the result.
     */
    class SaveGroupButtonTask extends AsyncTask<String, Void, Void>{
        MyProgressDialog progressDialog;
        /**
         * Built fresh for each task instance, so every save starts from empty strings.
         */
        private StringBuffer mSpaceTime = new StringBuffer("");
        private StringBuffer mSpaceIndex = new StringBuffer("");
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = MyProgressDialog.createDialog(GroupButtonStudyActivity.this);
            progressDialog.setMessage(getString(R.string.saving));
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(String... params) {
            // Example: for a device id of 7 and mIndex 3, the generated CODE is "key_7_3".
            if(mIrButton == null){
                mIrButton = new ButtonTable();
                mIrButton.setMac(mApplication.getmControlDevice().getDeviceMac());
                mIrButton.setINDEX(mIndex);
                mIrButton.setParentID(mIrDevice.getDeviceId());
                mIrButton.setCODE("key_"+mIrDevice.getDeviceId()+"_"+mIndex);
            }
            // Also covers an existing button passed in with a null or empty CODE, giving it the
            // same generated form.
            if (mIrButton.getCODE() == null || mIrButton.getCODE().length() == 0) {
                mIrButton.setCODE("key_"+mIrDevice.getDeviceId()+"_"+mIndex);
            }
           
            mIrButton.setKEY_NAM(mButtonName.getText().toString().trim());
            // Each learned code is converted to bytes and written as CODE plus the slot suffix,
            // for example "key_7_3_1", under IR_DATA_PATH/<device MAC>. The first slot always gets
            // a delay of "0".
            if (mOneButton.getTag()!=null) {
                FileUtils.saveBytesToFile(FileUtils.stringToByte((String)mOneButton.getTag()), Settings.IR_DATA_PATH+File.separator+mApplication.getmControlDevice().getDeviceMac(), mIrButton.getCODE()+"_1");
                mSpaceIndex.append(1).append(",");
                mSpaceTime.append("0").append(",");
            }
            // Each later slot takes its delay from the interval view before it; slot 2 reads
            // interval 1.
            if (mTwoButton.getTag()!=null) {
                mSpaceIndex.append(2).append(",");
                mSpaceTime.append(mIntervalTimeOne.getText().toString()).append(",");
                FileUtils.saveBytesToFile(FileUtils.stringToByte((String)mTwoButton.getTag()), Settings.IR_DATA_PATH+File.separator+mApplication.getmControlDevice().getDeviceMac(), mIrButton.getCODE()+"_2");
            }
            if (mThreeButton.getTag()!=null) {
                mSpaceIndex.append(3).append(",");
                mSpaceTime.append(mIntervalTimeTwo.getText().toString()).append(",");
                FileUtils.saveBytesToFile(FileUtils.stringToByte((String)mThreeButton.getTag()), Settings.IR_DATA_PATH+File.separator+mApplication.getmControlDevice().getDeviceMac(), mIrButton.getCODE()+"_3");
            }
            if (mFourButton.getTag()!=null) {
                mSpaceIndex.append(4).append(",");
                mSpaceTime.append(mIntervalTimeThree.getText().toString()).append(",");
                FileUtils.saveBytesToFile(FileUtils.stringToByte((String)mFourButton.getTag()), Settings.IR_DATA_PATH+File.separator+mApplication.getmControlDevice().getDeviceMac(), mIrButton.getCODE()+"_4");
            }
            if (mFiveButton.getTag()!=null) {
                mSpaceIndex.append(5).append(",");
                mSpaceTime.append(mIntervalTimeFour.getText().toString()).append(",");
                FileUtils.saveBytesToFile(FileUtils.stringToByte((String)mFiveButton.getTag()), Settings.IR_DATA_PATH+File.separator+mApplication.getmControlDevice().getDeviceMac(), mIrButton.getCODE()+"_5");
            }
            if (mSixButton.getTag()!=null) {
                mSpaceIndex.append(6).append(",");
                // Example: with slots 1 to 3 learned and intervals "1" and "0.5", the index string
                // becomes "1,2,3," and the time string "0,1,0.5,". Slot 6 alone adds no comma
                // after its time, so with all six learned the time string ends with the fifth
                // interval and no comma.
                mSpaceTime.append(mIntervalTimeFive.getText().toString());
                FileUtils.saveBytesToFile(FileUtils.stringToByte((String)mSixButton.getTag()), Settings.IR_DATA_PATH+File.separator+mApplication.getmControlDevice().getDeviceMac(), mIrButton.getCODE()+"_6");
            }
            mIrButton.setCustomIndex(mSpaceIndex.toString());
            mIrButton.setSpaceTime(mSpaceTime.toString());
            // On SQLException the stack trace is printed and the task still reaches onPostExecute,
            // which reports RESULT_OK.
            try {
                ButtonTableDao dao = new ButtonTableDao(getHelper());
                dao.createOrUpdate(mIrButton);
            } catch (SQLException e) {
                e.printStackTrace();
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            Intent intent = new Intent();
            // The saved ButtonTable is returned under the key "INTENT_DEVICE", so the caller must
            // read it back with that key.
            intent.putExtra("INTENT_DEVICE", mIrButton);
            setResult(RESULT_OK, intent);
            finish();
            // Replaces the default closing transition with the scale-down animation.
            overridePendingTransition(0, R.anim.scale_down_in);
        }
    }

}
