/*
 * Hosts one remote-control panel fragment, chosen from the IRDevice in the intent extra
 * "INTENT_DEVICE", under a title bar that shows the application's control device name and
 * temperature. onCreate builds the views and adds the fragment only on first creation. It also
 * wires the back button and the study toggle. The toggle's Boolean view tag records study mode,
 * and the click handler and onPause change the tag, the background and the fragment state
 * together.
 */
package com.norvidor.zigsun.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.norvidor.zigsun.R;
import com.norvidor.zigsun.db.data.IRDevice;
import com.norvidor.zigsun.view.OnSingleClickListener;

/**
 * 桌面小控件Fragment容器
 * 
 * 
 */
public class WidgetFragmentActivity extends BaseFragmentActivity {

	/**
	 * Set only by getFragment, so it stays null for a device type outside 0 to 4 or when the
	 * activity is rebuilt from saved state; the study button then does nothing.
	 */
	private BaseFragment 		mCurrentFragment;
	
	private TextView			mTitleText;
	private TextView			mTemText;
	private Button				mBackButton;
	private Button				mIntoStudyButton;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.widget_layout);
		
		mTitleText = (TextView)findViewById(R.id.title);
		mTemText   = (TextView)findViewById(R.id.tem);
		mBackButton = (Button)findViewById(R.id.btn_return);
		mIntoStudyButton = (Button)findViewById(R.id.btn_into_study);
		
		// The tag must be a Boolean before any click or pause, because both handlers cast it.
		mIntoStudyButton.setTag(false);
		
		mTitleText.setText(mApplication.getmControlDevice().getDeviceName());
		mTemText.setText(mApplication.getmControlDevice().getTem());
		
		// On recreation the fragment manager restores the earlier fragment, so adding here again
		// would stack a second copy.
		if (savedInstanceState == null) {
			IRDevice irDevice = (IRDevice) getIntent().getSerializableExtra("INTENT_DEVICE");
			getSupportFragmentManager().beginTransaction().add(R.id.content, getFragment(irDevice)).commit();
		}
		
		mBackButton.setOnClickListener(new OnSingleClickListener() {
			
			@Override
			public void doOnClick(View v) {
				finish();
			}
		});
		
		mIntoStudyButton.setOnClickListener(new OnSingleClickListener() {
			
			@Override
			public void doOnClick(View v) {
				
				if (mCurrentFragment != null) {
					
					// A true tag means study mode is on and the click turns it off; otherwise the
					// click turns it on.
					if (mIntoStudyButton != null && (Boolean)mIntoStudyButton.getTag()) {
						
						mIntoStudyButton.setBackgroundResource(R.drawable.btn_unstudy);
						mIntoStudyButton.setTag(false);
						mCurrentFragment.exitStudyState();
						
					} else if (mIntoStudyButton != null) {
						
						mIntoStudyButton.setBackgroundResource(R.drawable.btn_instudy);
						mIntoStudyButton.setTag(true);
						mCurrentFragment.intoStudyState();
					}
					
				}
				
			}
		});
	}

	
	/**
	 * 根据面板类型传入具体的fragment
	 * 
	 * @param device
	 *            当前遥控器信息
	 * @return 具体的fragment
	 */
	private BaseFragment getFragment(IRDevice device) {
		BaseFragment fragment = null;
		Bundle bundle = new Bundle();
		bundle.putSerializable("INTENT_DEVICE", device);
		// Types 0 to 4 pick ACFragment, TVFragment, STBFragment, SoundFragment and CustomFragment;
		// any other type returns null and leaves mCurrentFragment unchanged.
		switch (device.getTYPE()) {
		case 0:
			mCurrentFragment = new ACFragment();
			mCurrentFragment.setArguments(bundle);
			fragment = mCurrentFragment;
			break;
		case 1:
			mCurrentFragment = new TVFragment();
			mCurrentFragment.setArguments(bundle);
			fragment = mCurrentFragment;
			break;
		case 2:
			mCurrentFragment = new STBFragment();
			mCurrentFragment.setArguments(bundle);
			fragment = mCurrentFragment;
			break;
		case 3:
			mCurrentFragment = new SoundFragment();
			mCurrentFragment.setArguments(bundle);
			fragment = mCurrentFragment;
			break;
		case 4:
			mCurrentFragment = new CustomFragment();
			mCurrentFragment.setArguments(bundle);
			fragment = mCurrentFragment;
			break;
		default:
			break;
		}
		return fragment;
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		// Leaving the screen in study mode resets both the button and the fragment, so the toggle
		// is off on return.
		if (((Boolean)(mIntoStudyButton.getTag()) == true) && mCurrentFragment != null) {
			
			mIntoStudyButton.setBackgroundResource(R.drawable.btn_unstudy);
			mIntoStudyButton.setTag(false);
			mCurrentFragment.exitStudyState();
			
		}
	}
}
