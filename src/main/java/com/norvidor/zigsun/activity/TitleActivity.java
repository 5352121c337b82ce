/*
 * Base screen that places each subclass layout inside a common title bar. The bar offers a title,
 * a temperature label, and refresh, back, share and save buttons. Every button stays in whatever
 * visibility title_layout gives it until a setter here makes it visible and attaches a handler.
 * Subclasses must call super.onCreate before setContentView, because the body container is found
 * there. The back and default save handlers call back(), play the roll-down animation, then call
 * the titleBack hook.
 */
package com.norvidor.zigsun.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvidor.zigsun.R;
import com.norvidor.zigsun.view.OnSingleClickListener;

public class TitleActivity extends BaseActivity {
	private Button mRefreshButton;
	private Button mBackButton;
	private Button mShareButton;
	private Button mSaveButton;
	private RelativeLayout mTitieBG;
	private TextView mTitleText;
	private TextView mTemText;
	private FrameLayout mBody;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The superclass version is called so the frame is installed, not inserted into mBody,
		// which does not exist yet.
		super.setContentView(R.layout.title_layout);
		findView();
		initAllViewBG();
	}

	@Override
	public void setContentView(int layoutResID) {
		getLayoutInflater().inflate(layoutResID, mBody, true);
	}

	private void findView() {
		mBody = (FrameLayout) findViewById(R.id.body);
		mTitieBG = (RelativeLayout) findViewById(R.id.title_bg);
		mTitleText = (TextView) findViewById(R.id.title);
		mTemText = (TextView) findViewById(R.id.tem);
		mRefreshButton = (Button) findViewById(R.id.btn_refresh);
		mBackButton = (Button) findViewById(R.id.btn_return);
		mShareButton = (Button) findViewById(R.id.btn_share);
		mSaveButton = (Button)findViewById(R.id.btn_save);
	}
	private void initAllViewBG(){
		mUIImageUnit.initUIBg(mTitieBG, R.drawable.title_bg);
		mUIImageUnit.initUIBg(mRefreshButton, R.drawable.btn_refresh_selector);
		mUIImageUnit.initUIBg(mBackButton, R.drawable.btn_back_selector);
	}
	@Override
	public void setTitle(int resId) {
		mTitleText.setText(resId);
	}

	public void setTitle(String title) {
		mTitleText.setText(title);
	}
	public void setTem(String tem){
		mTemText.setText(tem);
		mTemText.setVisibility(View.VISIBLE);
	}

	public void setRefreshButtonOnClick(OnSingleClickListener onSingleClickListener) {
		mRefreshButton.setVisibility(View.VISIBLE);
		mRefreshButton.setOnClickListener(onSingleClickListener);
	}
	
	
	/**
	 * Makes the title text itself clickable.
	 */
	public void setTitleClickListener(OnSingleClickListener onSingleClickListener) {
		mTitleText.setOnClickListener(onSingleClickListener);
	}
	public void setRightShareButton(int drawableId,OnSingleClickListener onSingleClickListener){
		mShareButton.setVisibility(View.VISIBLE);
		
		mShareButton.setBackgroundResource(drawableId);
		mShareButton.setOnClickListener(onSingleClickListener);
	}
	public void setBackButtonVisble() {
		mBackButton.setVisibility(View.VISIBLE);
		mBackButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				back();
				overridePendingTransition(0, R.anim.roll_down);
				titleBack();
			}
		});
		
	}
	public void setSaveButtonOnclick() {
		mSaveButton.setVisibility(View.VISIBLE);
		mSaveButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				back();
				overridePendingTransition(0, R.anim.roll_down);
				titleBack();
			}
		});
	}
	public void setSaveButtonOnclick(View.OnClickListener onClickListener) {
		mSaveButton.setVisibility(View.VISIBLE);
		mSaveButton.setOnClickListener(onClickListener);
	}
	/**
	 * Empty hook run after back() by the back and default save buttons; subclasses override it to
	 * add their own steps.
	 */
	public void titleBack()
	{
		
	}
}
