/*
 * Saves a learned air-conditioner IR code as a button. The intent supplies the device, an optional
 * existing button, a position index and the code string. The user picks one of five modes and a
 * temperature from a gallery. On save, the code bytes go to a file named after the button code,
 * the button row is created or updated, and the button is returned to the caller. One shared
 * listener moves the highlight between mode buttons and reads the mode from the tapped view's tag.
 */
package com.norvidor.zigsun.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.norvidor.zigsun.R;
import com.norvidor.zigsun.adapter.AcTemAdapter;
import com.norvidor.zigsun.common.FileUtils;
import com.norvidor.zigsun.common.Settings;
import com.norvidor.zigsun.db.dao.ButtonTableDao;
import com.norvidor.zigsun.db.data.ButtonTable;
import com.norvidor.zigsun.db.data.IRDevice;
import com.norvidor.zigsun.view.CustomGallery;
import com.norvidor.zigsun.view.OnSingleClickListener;

import java.io.File;
import java.sql.SQLException;

public class AcStudyActivity extends TitleActivity {
	
	private Button mHeatButton;
	private Button mCoolButton;
	private Button mArefactionButton;
	private Button mSupplyAirButton;
	private Button mAutomaticButton;
	private Button mSaveButton;
	
	private CustomGallery mCustomGallery;
	private AcTemAdapter mAcTemAdapter;
	
	private IRDevice mIrDevice;
	private ButtonTable mIrButton;
	
	private Button mLastButton;
	
	private int mIndex;	
	private String mCode;
	
	/**
	 * Heat is the default; this must match mLastButton = mHeatButton in onCreate, or the
	 * highlighted mode and the saved mode would disagree.
	 */
	private int mMode = AcType.HEAT;
	

	 OnSingleClickListener onSingleClickListener= new OnSingleClickListener() {
			
			@Override
			public void doOnClick(View v) {
				mLastButton.setBackgroundResource(R.drawable.ac_mode_unsel);
				v.setBackgroundResource(R.drawable.ac_mode_sel);
				
				mLastButton.setTextColor(Color.WHITE);
				((Button)v).setTextColor(getResources().getColorStateList(R.color.custom_study_sel));
				
				// Each mode button's tag must be a numeric string matching an AcType value,
				// because parseInt throws on anything else.
				mMode = Integer.parseInt((String) v.getTag());

				mLastButton = (Button)v;
			}
		};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setBackButtonVisble();
		setContentView(R.layout.ac_study_layout);
		
		mIrDevice = (IRDevice)getIntent().getSerializableExtra("INTENT_DEVICE");
		
		mIrButton = (ButtonTable) getIntent().getSerializableExtra("INTENT_BUTTON");
		// The position defaults to 0 when the extra is absent, and it goes into both INDEX and the
		// generated code.
		mIndex = getIntent().getIntExtra("INTENT_POSITION", 0);
		mCode = getIntent().getStringExtra("INTENT_CODE");
		
		findView();
		setListener();
		
		
		mAcTemAdapter = new AcTemAdapter(this);
		mCustomGallery.setAdapter(mAcTemAdapter);
		// Preselects gallery item 11, so the saved temperature is that adapter item unless the
		// user scrolls.
		mCustomGallery.setSelection(11);
		// This must be set before any click reaches the shared listener, which dereferences it
		// first.
		mLastButton = mHeatButton;
	}

	private void findView(){

		mHeatButton = (Button) findViewById(R.id.heat);
		mCoolButton = (Button) findViewById(R.id.cool);
		mArefactionButton  = (Button) findViewById(R.id.arefaction);
		mSupplyAirButton = (Button) findViewById(R.id.supply_air);
		mAutomaticButton = (Button) findViewById(R.id.automatic);
		mSaveButton = (Button) findViewById(R.id.btn_save);
		mCustomGallery = (CustomGallery) findViewById(R.id.gallery);
	}

	private void setListener(){

		mSaveButton.setOnClickListener(new OnSingleClickListener() {
			
			@Override
			public void doOnClick(View v) {
				curstonKeyCode();
			}
		});
		
		mHeatButton.setOnClickListener(onSingleClickListener);
		mCoolButton.setOnClickListener(onSingleClickListener);
		mArefactionButton.setOnClickListener(onSingleClickListener);
		mSupplyAirButton.setOnClickListener(onSingleClickListener);
		mAutomaticButton.setOnClickListener(onSingleClickListener);
		
	}
	
	private void curstonKeyCode(){
		// A button is built only when none was passed in, so an existing button keeps its MAC,
		// index, parent and code. For device id 7 at index 3, the code is "key_7_3".
		if (mIrButton==null) {
			mIrButton=new ButtonTable();
			mIrButton.setMac(mApplication.getmControlDevice().getDeviceMac());
			mIrButton.setINDEX(mIndex);
			mIrButton.setParentID(mIrDevice.getDeviceId());
			mIrButton.setCODE("key_"+mIrDevice.getDeviceId()+"_"+mIndex);
		} 
		mIrButton.setMode(mMode);
		// The key name is the formatted label of whichever gallery item is selected when save is
		// tapped.
		mIrButton.setKEY_NAM(getString(R.string.forma_tem,mAcTemAdapter.getItem(mCustomGallery.getSelectedItemPosition())));
		
		// Writes to IR_DATA_PATH/<device MAC>/<button code>, so the code must be set before this
		// line.
		FileUtils.saveBytesToFile(FileUtils.stringToByte(mCode), Settings.IR_DATA_PATH+File.separator+mApplication.getmControlDevice().getDeviceMac(), mIrButton.getCODE());
		
		// A SQLException is only printed; the activity still returns the button as a successful
		// result.
		try {
			ButtonTableDao dao = new ButtonTableDao(getHelper());
			dao.createOrUpdate(mIrButton);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		Intent intent = new Intent();
		// The "INTENT_DEVICE" extra carries the button row, not the device.
		intent.putExtra("INTENT_DEVICE", mIrButton);
		setResult(RESULT_OK, intent);
		finish();
		overridePendingTransition(0, com.norvidor.zigsun.R.anim.scale_down_in);

	}
	
	/**
	 * Mode values 1 to 5 that end up in ButtonTable's mode, and that the mode buttons' tags must
	 * use.
	 */
	public class AcType{
		
		public final static int HEAT = 1;
		public final static int COOL = 2;
		public final static int AF = 3;
		public final static int AIR = 4;
		public final static int AUTO = 5;
		
	}

}
