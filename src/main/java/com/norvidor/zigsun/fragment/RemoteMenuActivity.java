/*
 * Shows the IR remotes stored for the device the application is controlling, one pager page per
 * stored IR device. Above the pages sits a horizontally scrolling navigation bar of device icons,
 * with a trailing "add" item. The pager, the highlighted bar item and the saved position are kept
 * in step through moveClassification, postToPosition and SharedPreferencesUnit. The study button's
 * Boolean tag records whether the current fragment is in study state, and that state is ended on
 * page change, pause and resume. A bottom panel slides down or up by animation. Long-pressing an
 * item offers delete, which runs as a background task and then restarts the screen, or edit.
 */
package com.norvidor.zigsun.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvidor.zigsun.R;
import com.norvidor.zigsun.activity.AddIRDeviceActicity;
import com.norvidor.zigsun.activity.EditDeviceActivty;
import com.norvidor.zigsun.common.BitmapUtils;
import com.norvidor.zigsun.common.CommonUnit;
import com.norvidor.zigsun.common.Settings;
import com.norvidor.zigsun.common.SharedPreferencesUnit;
import com.norvidor.zigsun.db.dao.ButtonTableDao;
import com.norvidor.zigsun.db.dao.IRDeviceDao;
import com.norvidor.zigsun.db.data.IRDevice;
import com.norvidor.zigsun.db.data.ManageDevice;
import com.norvidor.zigsun.view.MMAlert;
import com.norvidor.zigsun.view.MyProgressDialog;
import com.norvidor.zigsun.view.OnSingleClickListener;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Pager page i, navigation bar child i and mClassificationList entry i all refer to the same IR
 * device, because all three are built from one DAO list in the same order.
 */
public class RemoteMenuActivity extends BaseFragmentActivity{
	
	/**
	 * Pages in pager order. TabsAdapter holds this same list object and replaces entries with the
	 * fragments the fragment manager actually shows.
	 */
	private List<BaseFragment> mContentAllView = new ArrayList<BaseFragment>();
	
	
	private ViewPager mViewPager;
	
	private View mClassificationLeft;
	
	private View mClassificationRight;
	
	private HorizontalScrollView mClassificationScroll;
	
	private LinearLayout mClassificationBar;
	
	private FrameLayout mDeviceContantLayout;
	
	private LinearLayout mBottonLayout;
	
	private Button mDownButton;
	
	private Animation mDownAnim;
	
	private Animation mUpAnim;
	
	private Button mEditDeviceButton;
	
	private TextView mTitleText;
	
	private TextView mTemText;
	
	private Button mBackButton;
	
	private Button mIntoStudyButton;
	
	private ManageDevice mDevice;
	
	/**
	 * Replaced by the DAO list in createNaviBar. The index stored in each bar item's tag points
	 * into this list.
	 */
	private List<IRDevice> mClassificationList = new ArrayList<IRDevice>();
	
	/**
	 * Folder that holds the icon images: the IR data path plus the controlled device's MAC. Icon
	 * files are looked up here by their PICTURE name.
	 */
	private String mIconPath;
	
	/**
	 * Index of the highlighted bar item. The edit button also uses it to pick which device to
	 * edit.
	 */
	private int mSelected = 0;
	
	// Tag of the trailing "add" item in the navigation bar
	private int mAddDeviceTag = Integer.MAX_VALUE;
	
	/**
	 * Fragment whose study state the study button toggles. It is updated in onPageSelected, and in
	 * instantiateItem when a restored fragment replaces it.
	 */
	private BaseFragment mCurrentFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.slide_menu_layout);
		mDevice = mApplication.getmControlDevice();
		mIconPath = Settings.IR_DATA_PATH + File.separator + mDevice.getDeviceMac(); 
		// initView must run before initData, because the listeners attach to the views it finds.
		// createNaviBar must fill mContentAllView before get(0) below, which needs at least one
		// page.
		initView();
		initData();
		initAnim();
		createNaviBar();
		// The tag is unboxed as Boolean in onResume and the listeners, so it has to be set before
		// any of them run. False means not studying.
		mIntoStudyButton.setTag(false);
		mCurrentFragment = mContentAllView.get(0);
		mViewPager.setAdapter(new TabsAdapter(this, mContentAllView));
		// An explicit 0 and a missing extra look the same, so both fall back to the saved
		// position. For example, extra 0 with saved position 3 opens page 3.
		int postion = getIntent().getIntExtra("INTENT_POSITION",0);
		if(postion == 0){
			postion = SharedPreferencesUnit.getPosition(mApplication.getmControlDevice().getDeviceMac());
		}
		// Scrolls the bar, moves the highlight from item 0 (mSelected starts at 0), then selects
		// the page.
		postToPosition(postion);
		moveClassification(postion);
		mViewPager.setCurrentItem(postion);
		mTitleText.setText(mDevice.getDeviceName());
		mTemText.setText(mDevice.getTem());
	}
	
	private void initView(){
		mViewPager = (ViewPager) findViewById(R.id.content);
		mClassificationLeft = findViewById(R.id.classification_left);
		mClassificationRight = findViewById(R.id.classification_right);
		mClassificationScroll = (HorizontalScrollView) findViewById(R.id.classification_scroll);
		mClassificationBar = (LinearLayout) findViewById(R.id.classification_bar);
		mDeviceContantLayout = (FrameLayout) findViewById(R.id.device_layout);
		mBottonLayout = (LinearLayout) findViewById(R.id.bottom_layout);
		mDownButton = (Button) findViewById(R.id.dowm_button);
		mEditDeviceButton = (Button) findViewById(R.id.edit_device_message);
		mTitleText = (TextView) findViewById(R.id.title);
		mTemText = (TextView) findViewById(R.id.tem);
		
		mBackButton = (Button) findViewById(R.id.btn_return);
		mIntoStudyButton = (Button) findViewById(R.id.btn_into_study);
	}

	private void initData() {
		mBackButton.setOnClickListener(new OnSingleClickListener() {
			@Override
			public void doOnClick(View v) {
				finish();
			}
		});
		mIntoStudyButton.setOnClickListener(new OnSingleClickListener() {
			@Override
			public void doOnClick(View v) {
				if(mCurrentFragment != null){
					// A true tag means studying. The first press therefore goes from false to
					// studying, and the next press returns.
					if(mIntoStudyButton != null && (Boolean)mIntoStudyButton.getTag()){
						mIntoStudyButton.setBackgroundResource(R.drawable.btn_unstudy);
						mIntoStudyButton.setTag(false);
						mCurrentFragment.exitStudyState();
					}else{
						if(mIntoStudyButton != null){
							mIntoStudyButton.setBackgroundResource(R.drawable.btn_instudy);
							mIntoStudyButton.setTag(true);
							mCurrentFragment.intoStudyState();
						}
					}
				}
			}
		});
		// Returning false lets the scroll view still handle the touch. The edge arrows are
		// refreshed on every touch.
		mClassificationScroll.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				setClassificationArrow();
				return false;
			}
		});
		
		mDownButton.setOnClickListener(new OnSingleClickListener() {
			@Override
			public void doOnClick(View v) {
				// The button toggles the panel: it slides down when the panel is visible and
				// slides up otherwise.
				if(mDeviceContantLayout.getVisibility() == View.VISIBLE){
					mBottonLayout.startAnimation(mDownAnim);
				}else{
					mBottonLayout.startAnimation(mUpAnim);
				}
			}
		});
		
		mEditDeviceButton.setOnClickListener(new OnSingleClickListener() {
			@Override
			public void doOnClick(View v) {
				Intent intent = new Intent();
				intent.setClass(RemoteMenuActivity.this, EditDeviceActivty.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("INTENT_CLASS", true);
				// mSelected indexes mClassificationList, so the highlighted bar item decides which
				// device's data is sent.
				intent.putExtra("INTENT_PIC", mClassificationList.get(mSelected).getPICTURE());
				intent.putExtra("INTENT_ID", mClassificationList.get(mSelected).getId());
				intent.putExtra("INTENT_TYPE", mClassificationList.get(mSelected).getTYPE());
				intent.putExtra("INTENT_NAME", mClassificationList.get(mSelected).getNAME());
				startActivity(intent);
				overridePendingTransition(R.anim.roll_left, R.anim.roll);
			}
		});
	}
	
	/**
	 * True from start to end of the down animation, so dispatchTouchEvent does not restart it on
	 * every move event of one gesture.
	 */
	boolean mDownAnimStarting = false;
	
	private void initAnim(){
		mDownAnim = AnimationUtils.loadAnimation(this, R.anim.down_anim);
		mUpAnim = AnimationUtils.loadAnimation(this, R.anim.up_anim);
		mDownAnim.setAnimationListener(new Animation.AnimationListener() { 
			
			@Override 
			public void onAnimationStart(Animation animation) {
				mDownAnimStarting = true;
			} 
			
			@Override 
			public void onAnimationRepeat(Animation animation) { 
				
			} 
			
			@Override 
			public void onAnimationEnd(Animation animation) {
				// The panel is hidden only once the slide-down has finished. The down button is
				// then shown so the panel can be brought back.
				mDownAnimStarting = false;
				mDeviceContantLayout.setVisibility(View.GONE); 
				mDownButton.setVisibility(View.VISIBLE);
			} 
		});
		
		mUpAnim.setAnimationListener(new Animation.AnimationListener() { 
										
										@Override 
										public void onAnimationStart(Animation animation) {
											// The panel is made visible at the start so that the
											// slide-up is seen.
											mDeviceContantLayout.setVisibility(View.VISIBLE); 
										} 
										
										@Override 
										public void onAnimationRepeat(Animation animation) { 
											
									} 
										
										@Override 
										public void onAnimationEnd(Animation animation) { 
											mDownButton.setVisibility(View.GONE);
									} 
		});
			
	}
	
	/**
	 * On SQLException the list stays empty, so no pages or device items are created.
	 */
	private void createNaviBar() {
		List<IRDevice> naviList = new ArrayList<IRDevice>();
		try {
			IRDeviceDao dao = new IRDeviceDao(getHelper());
			naviList.addAll(dao.getDeviceByIRMac(mApplication.getmControlDevice().getDeviceMac()));
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// Fragments are added in DAO order, which keeps page i matched to device i.
		for (int i = 0; i < naviList.size(); i++) {
			mContentAllView.add(getFragmrnt(naviList.get(i)));
		}
		createNaviBar(naviList);
	}
	
	/**
	 * Types 0 to 4 map to the five fragment classes, and any other type returns null. Each
	 * fragment receives its device as the serializable argument "INTENT_DEVICE".
	 */
	private BaseFragment getFragmrnt(IRDevice data) {
		Bundle bundle = new Bundle();
		bundle.putSerializable("INTENT_DEVICE", data);
		BaseFragment fragment = null;
		switch (data.getTYPE()) {
		case 0:
			fragment = new ACFragment();
			fragment.setArguments(bundle);
			break;
		case 1:
			fragment = new TVFragment();
			fragment.setArguments(bundle);
			break;
		case 2:
			fragment = new STBFragment();
			fragment.setArguments(bundle);
			break;
		case 3:
			fragment = new SoundFragment();
			fragment.setArguments(bundle);
			break;
		case 4:
			fragment = new CustomFragment();
			fragment.setArguments(bundle);
			break;
		default:
			break;
		}
		return fragment;
	}
	
	private void createNaviBar(List<IRDevice> classifications) {
		// Clears the bar first, so a rebuild never duplicates items.
		mClassificationBar.removeAllViews();
		mClassificationList = classifications;
		OnSingleClickListener onClickListener = new OnSingleClickListener() {
			@Override
			public void doOnClick(View v) {
				// The tag is either a device index or mAddDeviceTag.
				Integer index = (Integer) v.getTag();
				if(index==mAddDeviceTag){
					Intent intent = new Intent();
					intent.setClass(RemoteMenuActivity.this, AddIRDeviceActicity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					overridePendingTransition(R.anim.roll_up, R.anim.roll);
				}else{
					
					// Selecting a device switches the page, moves the highlight, slides the panel
					// down and saves the index for this MAC.
					mViewPager.setCurrentItem(index);
					moveClassification(index);
					mBottonLayout.startAnimation(mDownAnim);
					SharedPreferencesUnit.putNewPosition(
							mDevice.getDeviceMac(), index);
				}
			}
		};
		// Only device items get this listener, so the add item has no long-press menu. The tag
		// index supplies the alert title.
		View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(final View v) {
				String[] items = new String[] {getString(R.string.delete),getString(R.string.change) };
				MMAlert.showAlert(RemoteMenuActivity.this,
						mClassificationList.get((Integer) v.getTag()).getNAME(),items, null,new MMAlert.OnAlertSelectId() {
							@Override
							public void onClick(int which) {
								switch (which) {
								case 0:
									// The item's index is passed, and the background task reads
									// the device from mClassificationList with it.
									new DeleteTask().execute((Integer) v.getTag());
									break;
								case 1:
									Intent intent = new Intent();
									intent.setClass(RemoteMenuActivity.this, AddIRDeviceActicity.class);
									intent.putExtra("INTENT_DEVICE", mClassificationList.get((Integer)v.getTag()));
									intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									startActivity(intent);
									break;
								}
							}
						}, null).show();
				return false;
			}
		};

		for (int i = 0; i < mClassificationList.size(); i++) {
			View view = getLayoutInflater().inflate(R.layout.remote_item_layout,null);
			ImageView remoteIcon = (ImageView) view.findViewById(R.id.remote_icon);
			TextView remoteName = (TextView) view.findViewById(R.id.remote_name);
			remoteName.setText(mClassificationList.get(i).getNAME());
			view.setTag(i);
			view.setOnClickListener(onClickListener);
			view.setOnLongClickListener(onLongClickListener);

			// mkdir creates only the last folder level, and does nothing if the folder already
			// exists.
			File iconDir = new File(mIconPath);
			iconDir.mkdir();
			File iconFile = new File(mIconPath,mClassificationList.get(i).getPICTURE());
			// decodeFile yields null for a missing or unreadable file, which leaves the layout's
			// default icon background.
			Bitmap bmp = BitmapFactory.decodeFile(iconFile.getAbsolutePath());
			if(bmp != null){
				remoteIcon.setBackgroundDrawable(new BitmapDrawable(BitmapUtils.toRoundCorner(bmp)));
			}
			mClassificationBar.addView(view);
		}
		
		
		
		// The add item is appended after all devices, so device indexes stay 0 to n-1. Its tag is
		// Integer.MAX_VALUE, which no index reaches.
		View view = getLayoutInflater().inflate(R.layout.remote_item_layout,null);
		ImageView remoteIcon = (ImageView) view.findViewById(R.id.remote_icon);
		TextView remoteName = (TextView) view.findViewById(R.id.remote_name);
		remoteName.setText(R.string.add);
		view.setTag(mAddDeviceTag);
		view.setOnClickListener(onClickListener);
		Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.icon_add);
		remoteIcon.setBackgroundDrawable(new BitmapDrawable(BitmapUtils.toRoundCorner(bmp)));
		mClassificationBar.addView(view);
		
		// With more than four devices the right arrow shows from the start. The left arrow is
		// cleared because the bar starts at scroll 0.
		if(mClassificationList.size() > 4){
			mClassificationLeft.setBackgroundDrawable(null);
			mClassificationRight.setBackgroundResource(R.drawable.classification_right);
		}else{
			mClassificationLeft.setBackgroundDrawable(null);
			mClassificationRight.setBackgroundDrawable(null);
		}
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// While the panel is visible, any touch outside it slides the panel down. The event is
		// still dispatched as usual afterwards.
		if(mDeviceContantLayout.getVisibility() == View.VISIBLE){
			if(!inRangeOfView(mDeviceContantLayout, ev)){
				if(!mDownAnimStarting){
					mBottonLayout.startAnimation(mDownAnim);
				}
			}
		}
		return super.dispatchTouchEvent(ev);
	}
	
	/**
	 * Edges count as inside. For example, with the view at (0, 800), 400 high: y 900 is inside,
	 * while y 700 and y 1201 are outside.
	 */
	private boolean inRangeOfView(View view, MotionEvent ev){
	    int[] location = new int[2];
	    view.getLocationOnScreen(location);
	    int x = location[0];
	    int y = location[1];
	    if(ev.getX() < x ||
	       ev.getX() > (x + view.getWidth()) ||
	       ev.getY() < y ||
	       ev.getY() > (y + view.getHeight())){
	       return false;
	    }
	    return true;
	}
	
	

	/**
	 * The progress dialog is shown on the UI thread before the work starts. Files and database
	 * rows are removed in the background, then the screen is rebuilt on finish.
	 */
	class DeleteTask extends AsyncTask<Integer, Void, Void> {
        MyProgressDialog progressDialog;
        @Override
        protected void onPreExecute() {
                super.onPreExecute();
                progressDialog = MyProgressDialog.createDialog(RemoteMenuActivity.this);
                progressDialog.setMessage(getString(R.string.deleting));
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.show();
        }

        @Override
        protected Void doInBackground(Integer... params) {

				// This path is mIconPath plus the device's PICTURE, the same file the bar loaded
				// the icon from.
				File imagFile = new File(Settings.IR_DATA_PATH + File.separator
						+ mDevice.getDeviceMac() + File.separator
						+ mClassificationList.get(params[0]).getPICTURE());
				imagFile.delete();
				// Removes the IR device row and its button rows. An SQLException is only logged,
				// and onPostExecute still runs.
				try {
					IRDeviceDao dao = new IRDeviceDao(getHelper());
					dao.deleteIR(mDevice.getDeviceMac(), mClassificationList.get(params[0]).getDeviceId());
					ButtonTableDao irButtonDao = new ButtonTableDao(getHelper());
					irButtonDao.deleteIRButto(Settings.IR_DATA_PATH+File.separator+ mDevice.getDeviceMac(), mClassificationList.get(params[0]).getDeviceId(), mDevice.getDeviceMac());
				} catch (SQLException e) {
					e.printStackTrace();
				}

                return null;
        }

        @Override
        protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                progressDialog.dismiss();
                // The position is reset to 0 because removing a device shifts the indexes after
                // it.
                SharedPreferencesUnit.putNewPosition(
						mDevice.getDeviceMac(), 0);
				try {
					mSelected = 0;
					List<IRDevice> list = new ArrayList<IRDevice>();
					IRDeviceDao dao = new IRDeviceDao(getHelper());
					list.addAll(dao.getDeviceByIRMac(mDevice.getDeviceMac()));
					
					Intent intent = new Intent();
					// With no devices left, the user goes to the add screen. Otherwise this
					// activity is started again, so the pages and bar are rebuilt from the
					// database.
					if(list.isEmpty()){
						intent.setClass(RemoteMenuActivity.this, AddIRDeviceActicity.class);
						
					}else{
						intent.setClass(RemoteMenuActivity.this, RemoteMenuActivity.class);
					}
					startActivity(intent);
					finish();
					overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
				} catch (SQLException e) {
					e.printStackTrace();
				}
        }

		
}
	
	/**
	 * Child select of the bar is a device item whenever select is below the device count, since
	 * the add item is last.
	 */
	public void selectNaviColumn(int select){
		((TextView)((LinearLayout)mClassificationBar.getChildAt(select)).findViewById(R.id.remote_name)).setBackgroundResource(R.drawable.remove_bg);
		mSelected = select;
	}
	
	public void moveClassification(int toIndex){
		((TextView)((LinearLayout)mClassificationBar.getChildAt(mSelected)).findViewById(R.id.remote_name)).setBackgroundDrawable(null);
		selectNaviColumn(toIndex);
	}
	
	/**
	 * post runs after layout, once widths are measured. Position 3 scrolls to three times the
	 * pixel value of 80 dp, then the arrows are refreshed.
	 */
	public void postToPosition(final int postion){
		mClassificationScroll.post(new Runnable() {          
			@Override
			public void run() {
				mClassificationScroll.scrollTo(postion * CommonUnit.dip2px(RemoteMenuActivity.this, 80), 0);
				setClassificationArrow();
			}
		});
	}
	
	private void setClassificationArrow(){
		// The left arrow shows once scrolled past 0. The right arrow shows while content remains
		// to the right: bar 600, view 400, scrollX 150 gives 150 < 200, so it shows.
		if(mClassificationScroll.getScrollX() == 0){
			mClassificationLeft.setBackgroundDrawable(null);
		}else{
			mClassificationLeft.setBackgroundResource(R.drawable.classification_left);
		}
		if(mClassificationScroll.getScrollX() < (mClassificationBar.getMeasuredWidth()-mClassificationScroll.getMeasuredWidth())){
			mClassificationRight.setBackgroundResource(R.drawable.classification_right);
		}else{
			mClassificationRight.setBackgroundDrawable(null);
		}
	}

	/**
	 * Leaving or returning to the screen ends study state and resets the button, so the tag and
	 * fragment never disagree.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if((Boolean)mIntoStudyButton.getTag() && mCurrentFragment != null){
			mIntoStudyButton.setBackgroundResource(R.drawable.btn_unstudy);
			mIntoStudyButton.setTag(false);
			mCurrentFragment.exitStudyState();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if((Boolean)mIntoStudyButton.getTag() && mCurrentFragment != null){
			mIntoStudyButton.setBackgroundResource(R.drawable.btn_unstudy);
			mIntoStudyButton.setTag(false);
			mCurrentFragment.exitStudyState();
		}
	}
	
	
	/**
	 * The constructor registers the adapter on mViewPager, so initView must have run before the
	 * adapter is built.
	 */
	public class TabsAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener{
		
		private List<BaseFragment> mTabs = new ArrayList<BaseFragment>();

	    public TabsAdapter(FragmentActivity activity, List<BaseFragment> tabs) {
	        super(activity.getSupportFragmentManager());
	        // This is the activity's own list, so set() in instantiateItem also updates
	        // mContentAllView.
	        mTabs = tabs;
	        mViewPager.setOnPageChangeListener(this);
	    }
	    
	    @Override  
	    public int getCount() {  
	        return mTabs.size();  
	    }  
	    
	    @Override
		public Fragment getItem(int position) {
			return mTabs.get(position);
		} 
	    
	    @Override
		public Object instantiateItem(ViewGroup container, int position) {
			// After a recreation the fragment manager hands back the page it restored, not the one
			// in mTabs, so the list and the current fragment take the page that is shown.
			BaseFragment fragment = (BaseFragment) super.instantiateItem(container, position);
			// The identity check moves mCurrentFragment to the restored fragment only when it
			// pointed at the entry being replaced.
			if(mCurrentFragment == mTabs.get(position)){
				mCurrentFragment = fragment;
			}
			mTabs.set(position, fragment);
			return fragment;
		}
	    
	    @Override
		public void onPageScrollStateChanged(int arg0) {
			
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
			
		}

		@Override
		public void onPageSelected(int position) {
			Log.e("position", "position:"+position);
			postToPosition(position);
			moveClassification(position);
			SharedPreferencesUnit.putNewPosition(
					mDevice.getDeviceMac(), position);
			// Study state is ended on the old fragment before mCurrentFragment moves to the new
			// page.
			if((Boolean)mIntoStudyButton.getTag() && mCurrentFragment != null){
				mIntoStudyButton.setBackgroundResource(R.drawable.btn_unstudy);
				mIntoStudyButton.setTag(false);
				mCurrentFragment.exitStudyState();
			}
			mCurrentFragment = mTabs.get(position);
		}
	    
	}

}
