/*
 * Lets the user lay out custom remote-control buttons for one IR device on a FrameLayout body. The
 * stored ButtonTable rows for the device are loaded into mIrButtonList, and each row is drawn as a
 * Button at its saved offset. Dragging an icon out of the DragGrid palette into the body creates,
 * saves and draws a new row. Dragging a placed button moves it within the body and saves the new
 * place. Releasing it over the delete icon removes it instead. After most changes, initView
 * rebuilds every view from the shared list, so the list must stay in step with the database.
 */
package com.norvidor.zigsun.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.norvidor.zigsun.R;
import com.norvidor.zigsun.common.CommonUnit;
import com.norvidor.zigsun.common.Settings;
import com.norvidor.zigsun.db.dao.ButtonTableDao;
import com.norvidor.zigsun.db.data.ButtonTable;
import com.norvidor.zigsun.db.data.IRDevice;
import com.norvidor.zigsun.db.data.ManageDevice;
import com.norvidor.zigsun.view.DragGrid;
import com.norvidor.zigsun.view.OnSingleClickListener;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The activity is the touch listener for every Button that addButton creates.
 */
public class AddCustomButtonActicity extends TitleActivity implements View.OnTouchListener{
	
	/**
	 * Backgrounds for buttons whose record has no learned code, indexed by keytype.
	 */
	public static int[] mUnstudyList = { 
		R.drawable.c_left_unstudy_selector, R.drawable.c_right_unstudy_selector,
		R.drawable.c_up_unstudy_selector, R.drawable.c_down_unstudy_selector, 
		R.drawable.c_ok_unstudy_selector, R.drawable.t_open_unstudy_selector,
		R.drawable.c_add_unstudy_selector, 	R.drawable.c_rd_unstudy_selector,
		R.drawable.c_vadd_unstudy_selector,	R.drawable.c_vrd_unstudy_selector,
		R.drawable.c_dig_selector,	R.drawable.custom_selector, 
		R.drawable.c_off_unstudy_selector, R.drawable.c_on_unstudy_selector, 
		R.drawable.t_volume_up_unstduy_selector, R.drawable.t_volume_down_unstudy_selector,
		R.drawable.t_mute_unstudy_selector,	R.drawable.t_menu_unstudy_selector,
		R.drawable.t_return_unstudy_selector, R.drawable.t_tv_unstudy_selector
		};
	
	/**
	 * Backgrounds used instead of mUnstudyList once a record's CODE is non-empty.
	 */
	public static int[] mStudyList = { R.drawable.c_left_study_selector,
			R.drawable.c_right_study_selector, R.drawable.c_up_study_selector,
			R.drawable.c_down_study_selector, R.drawable.c_ok_study_selector,
			R.drawable.t_open_study_selector, R.drawable.c_add_study_selector,
			R.drawable.c_rd_study_slector, R.drawable.c_vadd_study_selector,
			R.drawable.c_vrd_study_selector, R.drawable.c_dig_selector,R.drawable.custom_selector, 
			R.drawable.c_off_study_selector, R.drawable.c_on_study_selector, 
			R.drawable.t_volume_up_stduy_selector, R.drawable.t_volume_down_study_selector,
			R.drawable.t_mute_study_selector, R.drawable.t_menu_study_selector,
			R.drawable.t_return_study_selector, R.drawable.t_tv_study_selector
			};
	
	public static int[] mSelList = { R.drawable.c_left_study_sel,
			R.drawable.c_right_study_sel, R.drawable.c_up_study_sel,
			R.drawable.c_down_study_sel, R.drawable.c_ok_study_sel,
			R.drawable.t_open_study_sel, R.drawable.c_add_study_sel,
			R.drawable.c_rd_study_sel,
			R.drawable.c_vadd_study_sel,
			R.drawable.c_vrd_study_sel,
			R.drawable.c_dig_sel,	
			R.drawable.custom_sel,	
			R.drawable.c_off_tudy_sel,
			R.drawable.c_on_study_sel,
			R.drawable.t_volume_up_stduy_sel,
			R.drawable.t_volume_down_study_sel,
			R.drawable.t_mute_study_sel,	
			R.drawable.t_menu_study_sel,
			R.drawable.t_return_study_sel, 
			R.drawable.t_tv_study_sel,
			};
	
	/**
	 * Palette images shown by CustomAdapter, so the grid has 20 cells. A cell's position becomes
	 * the new button's keytype. Positions 10 and 11 use c_custom images and match the keytypes
	 * 0x0A and 0x0B that addButton labels with KEY_NAM.
	 */
	public static int[] mGrilItemList = { 
			R.drawable.c_left_study_sel, 
			R.drawable.c_right_study_sel,  
			R.drawable.c_up_study_sel,
			R.drawable.c_down_study_sel, 
			R.drawable.c_ok_study_sel,
			R.drawable.t_open_study_sel,  
			R.drawable.c_add_study_sel,
			R.drawable.c_rd_study_sel,
			R.drawable.c_vadd_study_sel,
			R.drawable.c_vrd_study_sel,
			R.drawable.c_custom_1,	
			R.drawable.c_custom_2,	
			R.drawable.c_off_tudy_sel,
			R.drawable.c_on_study_sel,
			R.drawable.t_volume_up_stduy_sel,
			R.drawable.t_volume_down_study_sel,
			R.drawable.t_mute_study_sel,	
			R.drawable.t_menu_study_sel,
			R.drawable.t_return_study_sel, 
			R.drawable.t_tv_study_sel,
			};
	
	
	/**
	 * In-memory copy of this device's rows. It is filled by querAllButton, extended by saveButton
	 * and drawn by initView.
	 */
	private List<ButtonTable> mIrButtonList = new ArrayList<ButtonTable>();
	private Button mShowButton;
	private DragGrid mDragGridOne;
	private ManageDevice mDevice;
	private IRDevice mIrDevice;
	private ImageView mDeleteImage;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_custom_layout);
		this.setBackButtonVisble();
		setSaveButtonOnclick();
		// Offset that inDeleteLocation adds to a body-relative top so it can be compared with the
		// delete icon's screen position.
		mStatusHeight = Settings.STATUS_HEIGHT +CommonUnit.dip2px(this, 42);
		mDevice = mApplication.getmControlDevice();
		// The extra must be present, because getNAME and getDeviceId are called on it without a
		// null check.
		mIrDevice = (IRDevice) getIntent().getSerializableExtra(
				"INTENT_DEVICE");
		this.setTitle(mIrDevice.getNAME());
		// querAllButton needs mDevice and mIrDevice, and initView needs mBoadyLayout from
		// findView, so this order must hold.
		querAllButton();
		findView();
		setListener();
		initView();
		mDragGridOne.setAdapter(new CustomAdapter());
	};
	
	private FrameLayout mBoadyLayout;

	
	private void findView(){
		mDragGridOne = (DragGrid) findViewById(R.id.grid_1);
		mBoadyLayout = (FrameLayout) findViewById(R.id.body_layout);
		
		mShowButton = (Button) findViewById(R.id.add_btn);
		mDeleteImage = (ImageView) findViewById(R.id.delete_icon);
	}
	
	/**
	 * Body size in pixels. It is zero until onWindowFocusChanged runs, and until then inBoady
	 * rejects every drop.
	 */
	private int mBodyHeight;
	private int mBodyWidth;
	/**
	 * Screen origin of the body, captured when a palette drag starts and used to turn drop points
	 * into body offsets.
	 */
	private float mLeft, mTop;
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// The size is read here rather than in onCreate because the layout has been measured by
		// the time focus arrives, and it is refreshed on each focus change.
		mBodyWidth = mBoadyLayout.getWidth();
		mBodyHeight = mBoadyLayout.getHeight();
	}


	private void setListener(){
		
		mShowButton.setOnClickListener(new OnSingleClickListener() {
			
			@Override
			public void doOnClick(View v) {
				mDragGridOne.setVisibility(View.VISIBLE);
				
			}
		});
		
		// A palette drag hides the grid at its start and, on a drop inside the body, adds a button
		// of the dragged cell's keytype.
		mDragGridOne.setOnItemSlidListener(new DragGrid.OnItemSlidListener() {
			
			private int mPostion;
			@Override
			public void startMove(int postion) {
				mPostion = postion;
				int[] mOutLocation= new int[2];
				mBoadyLayout.getLocationOnScreen(mOutLocation);
				mLeft = (float) mOutLocation[0];
				mTop = (float) mOutLocation[1];
				mDragGridOne.setVisibility(View.GONE);
			}
			
			@Override
			public void endMove(int x, int y) {
				if(inBoady(x, y)){
					// Drops within 50 px of the screen's bottom or right edge are pulled back 50
					// px. For example, y 1900 with P_HEIGHT 1920 becomes 1850.
					if(y + 50 > Settings.P_HEIGHT){
						y = y - 50;
					}
					if(x + 50 > Settings.P_WIDTH){
						x = x - 50;
					}
					// Converts to body offsets. With the body at (0, 200), a drop at (300, 900)
					// gives margins (300, 700).
					addButton(x - mLeft, y - mTop, mPostion, null);
				}
				
			}
		});
	}
	
	private boolean inBoady(int x, int y){
		boolean result = false;
		// Strict comparisons, so a point exactly on the body's edge counts as outside.
		if(x  > mLeft && x  < (mLeft + mBodyWidth) && y > mTop && y < (mTop + mBodyHeight)){
			result = true;
		}
		
		return result;
	}
	
	/**
	 * Draws one button. When irButton is null it also creates and saves a record, so a newly
	 * dropped button always starts with the unlearned look.
	 */
	private void addButton(float x , float y,final int index, ButtonTable irButton){
		Button mAddNewButton = new Button(this);
		mAddNewButton.setOnTouchListener(this);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.TOP | Gravity.LEFT;
		params.leftMargin = (int)x;
		params.topMargin =  (int)y;
		mAddNewButton.setLayoutParams(params);
		// The index argument is the key type, and it picks the drawable from mUnstudyList, mStudyList
		// and mGrilItemList. These arrays must therefore keep the same length and order, with 20
		// entries each.
		mAddNewButton.setBackgroundResource(mUnstudyList[index]);
		// The text colour follows the same split as the background, unlearned here and learned in
		// the branch below.
		mAddNewButton.setTextColor(getResources().getColorStateList(R.color.custom_unstudy_selector));
		if(irButton == null){
			irButton = saveButton(x, y, index, null);
		}else{
			if(irButton.getCODE() != null && irButton.getCODE().length() != 0){
				mAddNewButton.setBackgroundResource(mStudyList[index]);
				mAddNewButton.setTextColor(getResources().getColorStateList(R.color.custom_study_selector));
			}
		}
		if (irButton.getKeytype() == 0x0A || irButton.getKeytype() == 0x0B) {
			mAddNewButton.setText(irButton.getKEY_NAM());
		}
		mAddNewButton.setGravity(Gravity.CENTER);
		mAddNewButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
		// onTouch reads this tag to find the record for drag, save and delete.
		mAddNewButton.setTag(irButton);
		mBoadyLayout.addView(mAddNewButton);
	}
	
	/**
	 * When buttonTable is null, builds a record with the next INDEX, the last list element's INDEX
	 * plus one or 0 for an empty list, and appends it. The index argument is used only in that
	 * case. The position is then written with createOrUpdate. If it throws, the error is printed
	 * and the record still stays in the list.
	 */
	private ButtonTable saveButton(float x , float y,final int index, ButtonTable buttonTable){
		if(buttonTable == null){
			// 构建新数据
			buttonTable = new ButtonTable();
			buttonTable.setMac(mDevice.getDeviceMac());
			buttonTable.setParentID(mIrDevice.getDeviceId());
			if(mIrButtonList.isEmpty()){
				buttonTable.setINDEX(0);
			}else{
				buttonTable.setINDEX(mIrButtonList.get(mIrButtonList.size() -1).getINDEX() + 1);
			}
			buttonTable.setKeytype(index);
			mIrButtonList.add(buttonTable);
		}
		buttonTable.setPos_x(x);
		buttonTable.setPos_y(y);
		try {
			ButtonTableDao dao = new ButtonTableDao(getHelper());
			dao.createOrUpdate(buttonTable);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return buttonTable;
	}
	

	private int mStatusHeight;
	/**
	 * INDEX of the button being dragged, or Integer.MAX_VALUE when none is.
	 */
	private int tagButton = Integer.MAX_VALUE;
	/**
	 * Raw screen coordinates of the previous event, used for each move's delta.
	 */
	float lastX,lastY;
	/**
	 * Current body-relative left and top of the dragged button.
	 */
	float left = 0 ,top = 0;
	long downTime = 0;
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Only one button can be dragged at a time: tagButton holds the INDEX of the button being
		// dragged, and Integer.MAX_VALUE means no drag is active. Touches on any other button are
		// ignored until ACTION_UP or ACTION_CANCEL resets it.
		if(tagButton == Integer.MAX_VALUE || tagButton == ((ButtonTable)v.getTag()).getINDEX()){
			
		}else {
			return false;
		}
		
		int action = event.getAction();
		switch (action) {
		case MotionEvent.ACTION_DOWN:{
			tagButton = ((ButtonTable)v.getTag()).getINDEX();
			mDeleteImage.setVisibility(View.VISIBLE);
		    lastX = (int) event.getRawX();
		    lastY = (int) event.getRawY();
		    // A tap with no move leaves the button where it is.
		    left = v.getLeft();
		    top = v.getTop();
		    downTime = System.currentTimeMillis();
			break;
		}
		// Moves the button by the finger's delta and clamps it inside the body. For example, a 100
		// px wide view at left 950 in a 1000 px body gives right 1050, so right becomes 1000 and
		// left 900.
		case MotionEvent.ACTION_MOVE:
			float dx = event.getRawX() - lastX ;//移动距离
	        float dy = event.getRawY() - lastY ;
	        left = v.getLeft() + dx;
            top = v.getTop() + dy;
            float right = v.getRight() + dx;
            float bottom = v.getBottom() + dy;
            if(left < 0){
                left = 0;
                right = left + v.getWidth();
            }
            if(right > mBodyWidth){
                right = mBodyWidth;
                left = right - v.getWidth();
            }
            if(top < 0){
                top = 0;
                bottom = top + v.getHeight();
            }
            if(bottom > mBodyHeight){
                bottom = mBodyHeight;
                top = bottom - v.getHeight();
            }
            // layout() moves the view only until the next layout pass. ACTION_UP therefore writes
            // the margins so that the place persists.
            v.layout((int)left, (int)top, (int)right, (int)bottom);
            lastX = (int) event.getRawX();// 更新lastX lastY，为下次移动计算位移
            lastY = (int) event.getRawY();
            // The delete test uses the button's top-right corner.
            if(inDeleteLocation(left + v.getWidth(), top)){
            	mDeleteImage.setBackgroundResource(R.drawable.delete_icon);
            }else {
            	mDeleteImage.setBackgroundResource(R.drawable.undelete_icon);
			}
			break;
		case MotionEvent.ACTION_UP:
			tagButton = Integer.MAX_VALUE;
			// left and top hold the button's place from ACTION_DOWN or the last ACTION_MOVE.
			if(inDeleteLocation(left + v.getWidth(), top)){//删除
				// Removed from both the list and the database before the redraw, so initView does
				// not draw it again.
				ButtonTable irButton = (ButtonTable) v.getTag();
				mIrButtonList.remove(irButton);
				deleteButtonKey(irButton);
				initView();
			} else {
				FrameLayout.LayoutParams 	 layoutParams = (FrameLayout.LayoutParams) v.getLayoutParams();
				layoutParams.gravity =  Gravity.TOP | Gravity.LEFT;
				layoutParams.leftMargin = (int)left;
				layoutParams.topMargin =  (int)top;
				v.setLayoutParams(layoutParams);
				ButtonTable irButton = (ButtonTable) v.getTag();
				if(irButton != null){
					// The record is passed in, so saveButton only updates its position and does
					// not create a new row.
					saveButton(left, top, irButton.getINDEX(), irButton);
				}
				// Rebuilds every button from mIrButtonList, so the moved view is replaced by a
				// fresh one.
				initView();
			}
			mDeleteImage.setVisibility(View.GONE);
			break;
		case MotionEvent.ACTION_CANCEL:
			tagButton = Integer.MAX_VALUE;
			mDeleteImage.setVisibility(View.GONE);
			break;

		default:
			break;
		}
		// Always false, so the Button's own touch handling still runs after this listener.
		return false;
	}
	
	/**
	 * 是否在删除图标的位置
	 */
	private boolean inDeleteLocation(float raw_x, float raw_y){
		boolean result = false;
		float x = raw_x;
		// The x value is compared as given, while the y value is shifted by mStatusHeight. The
		// bounds are inclusive. With mStatusHeight 150, an icon at (600, 100) sized 80 by 80 and a
		// corner at (650, 0), y becomes 150 and the point is inside.
		float y = raw_y + mStatusHeight;
		int[] mOutLocation = new int[2];
		mDeleteImage.getLocationOnScreen(mOutLocation);
		int left = mOutLocation[0];
		int top = mOutLocation[1];
		int width = mDeleteImage.getWidth();
		int hight = mDeleteImage.getHeight();
		if(left > x ||  (left + width) < x){
			result = false;
		}else if( top > y || (top + hight) < y){
			result = false;
		}else {
			result = true;
		}
		
		return result;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Reloads from the database and redraws, replacing any in-memory state.
		querAllButton();
		initView();
	}

	private void deleteButtonKey(ButtonTable irButton){
		try {
			ButtonTableDao daButtonDao = new ButtonTableDao(getHelper());
			daButtonDao.delete(irButton);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only touches that no child view consumes reach here. A touch outside the visible palette
	 * hides it.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(mDragGridOne.getVisibility() == View.VISIBLE){
			if(!inRangeOfView(mDragGridOne, event)){
				mDragGridOne.setVisibility(View.GONE);
			}
		}
		return super.onTouchEvent(event);
	};
	
	private boolean inRangeOfView(View view, MotionEvent ev) {
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		int x = location[0];
		int y = location[1];
		// Compares the event's getX and getY with the view's screen box, with edges counting as
		// inside.
		if (ev.getX() < x
				|| ev.getX() > (x + view.getWidth())
				|| ev.getY() < y
				|| ev.getY() > (y + view.getHeight())) {
			return false;
		}
		return true;
	}
	
	private void initView() {
		// Clears all views first, so the body shows exactly the records in mIrButtonList. Records
		// are passed in, so nothing is saved again.
		mBoadyLayout.removeAllViews();
		for (ButtonTable irButton : mIrButtonList) {
			addButton(irButton.getPos_x(), irButton.getPos_y(),
					irButton.getKeytype(), irButton);
		}
	}
	
	
	private void querAllButton() {
		try {
			ButtonTableDao dao = new ButtonTableDao(getHelper());
			// The list is cleared before the query, so a failed query leaves it empty.
			mIrButtonList.clear();
			mIrButtonList.addAll(dao.queryButton(mDevice.getDeviceMac(),
					mIrDevice.getDeviceId()));
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	class CustomAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			// One cell per palette image, and the position doubles as the keytype.
			return mGrilItemList.length;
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
		public View getView(int position, View convertView, ViewGroup parent) {
			// Builds a new 60dp square ImageView on every call and does not reuse convertView.
			int width = CommonUnit.dip2px(AddCustomButtonActicity.this, 60);
			ImageView imageView = new ImageView(AddCustomButtonActicity.this);
			imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			imageView.setLayoutParams(new AbsListView.LayoutParams(width, width));
			imageView.setImageDrawable(getResources().getDrawable(
					mGrilItemList[position]));
			return imageView;
		}
		
		
		
	}
}
