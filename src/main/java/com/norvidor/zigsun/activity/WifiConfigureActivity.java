/*
 * Sends a Wi-Fi name and password to a nearby device through the BroadLink network unit, while a
 * popup shows a 60-step progress bar. onResume and the refresh button call checkWifi, which fills
 * the form from the phone's current connection, the password saved for that SSID and the DHCP
 * gateway. Submitting validates the SSID, opens the popup, starts the loadThread ticker and calls
 * ConfigWiFi. Its success and timeout callbacks stop the ticker on the UI thread. The close button
 * stops both the configuration and the ticker, and leaves the screen only after a success.
 */
package com.norvidor.zigsun.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.format.Formatter;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.broadlink.BLNetworkUnit.BLNetworkUnit;

import com.norvidor.zigsun.R;
import com.norvidor.zigsun.common.CommonUnit;
import com.norvidor.zigsun.udpcommunication.Other;
import com.norvidor.zigsun.view.OnSingleClickListener;

public class WifiConfigureActivity extends TitleActivity {
	private TextView 			mConFigResult;
	private LinearLayout 		mBodyLayout;
	private PopupWindow 		mPopAlert;
	private TextView 			mErrorWifi;
	private EditText 			mSsidValue;
	private EditText 			mPassWord;
	private CheckBox 			mShowPassword;
	private Button 				mSubmitButton;
	private String 				mSSID;
	private ProgressBar 		mProgressBar;
	/**
	 * Seconds counted by loadThread since popShow reset the count to 0; the count stops at
	 * MAX_CONFIG_TIME.
	 */
	private int 				mNewProgress;
	/**
	 * Maps each SSID to the last password submitted for it.
	 */
	private SharedPreferences 	mWifiSharedPreferences;
	private Handler 			handler = new Handler();
	/**
	 * Set by the BroadLink callbacks and read by the close button to decide whether to leave the
	 * screen.
	 */
	private boolean 			mConfigSuccess = false;
	private BLNetworkUnit 		mBlNetworkUnit = BLNetworkUnit.getBLNetworkUnit();
	private static final int 	MAX_CONFIG_TIME = 60;
	/**
	 * Set only by checkWifi when a connection is found, so otherwise it keeps its earlier value.
	 */
	private String 				mWifiGateWay;

	Runnable loadThread = new Runnable() {
		@Override
		public void run() {
			// Each run adds one step and reposts itself one second later. When the count reaches
			// 60, the repost just made is removed. Example: popShow sets 0, the first run shows 1,
			// and the sixtieth run shows 60 and stops.
			mNewProgress++;
			mProgressBar.setProgress(mNewProgress);
			handler.postDelayed(loadThread, 1000);
			if (mNewProgress == MAX_CONFIG_TIME) {
				handler.removeCallbacks(loadThread);
				return;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.config_layout);
		setBackButtonVisble();
		setTitle(R.string.add_new_device);

		mWifiSharedPreferences = getSharedPreferences("shared_wifi", Context.MODE_PRIVATE);
		findView();
		// initMenu builds the popup, progress bar and result text that popShow and ConfigWiFi use
		// later.
		initView();
		initMenu();
	}

	private void findView() {
		mBodyLayout = (LinearLayout) findViewById(R.id.body_layout);
		mErrorWifi = (TextView) findViewById(R.id.errorWifi);
		mSsidValue = (EditText) findViewById(R.id.ssid_value);
		mPassWord = (EditText) findViewById(R.id.pass);
		mShowPassword = (CheckBox) findViewById(R.id.pass_show);
		mSubmitButton = (Button) findViewById(R.id.submit);
	}

	private void initView() {
		mShowPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				if (isChecked) {
					// 显示为普通的文本
					mPassWord.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
					// Puts the cursor back at the end of the text after the input type changes.
					mPassWord.setSelection(mPassWord.getText().length());
				} else {
					// 密码隐藏
					mPassWord.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
					mPassWord.setSelection(mPassWord.getText().length());
				}
			}
		});

		mSubmitButton.setOnClickListener(new OnSingleClickListener() {
			@Override
			public void doOnClick(View v) {
				closeInputMethod();
				mSSID = mSsidValue.getText().toString();
				// An SSID with any character outside printable ASCII is rejected before the popup
				// opens.
				if (checkSSID(mSSID)) {
					// The popup is already showing before the configuration callbacks update or
					// dismiss it.
					popShow();
					ConfigWiFi();
				} else {
					Toast.makeText(WifiConfigureActivity.this, R.string.err_ssid, Toast.LENGTH_SHORT).show();
				}
			}
		});

		setRefreshButtonOnClick(new OnSingleClickListener() {
			@Override
			public void doOnClick(View v) {
				checkWifi();
			}
		});
	}

	/***
	 * 配置wifi
	 * 
	 */
	private void ConfigWiFi() {
		SharedPreferences.Editor editor = mWifiSharedPreferences.edit();
		// The password is saved under the SSID before configuration starts, so it is kept even
		// when configuration times out.
		editor.putString(mSSID, mPassWord.getText().toString());
		editor.commit();
		mBlNetworkUnit.BLNetworkUnit_NetworkConfigration(this, mWifiGateWay,mSSID, mPassWord.getText().toString(), new BLNetworkUnit.BLNetworkUnit_Callback() {

			@Override
			public void Configration_Success() {
				mConfigSuccess = true;
				// runOnUiThread runs this block on the main thread, where the views may be
				// touched.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						mProgressBar.setProgress(MAX_CONFIG_TIME);
						handler.removeCallbacks(loadThread);
						Toast.makeText(WifiConfigureActivity.this,
								R.string.configSuc, Toast.LENGTH_SHORT)
								.show();
						mPopAlert.dismiss();
						finish();
						overridePendingTransition(0, R.anim.roll_down);
					}
				});
			}

			@Override
			public void Configration_Timeout() {
				mConfigSuccess = false;
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// On timeout the popup stays open with the failure text and a full bar,
						// until the user presses close.
						mConFigResult.setText(R.string.configFal);
						mProgressBar.setProgress(MAX_CONFIG_TIME);
						handler.removeCallbacks(loadThread);
					}
				});
			}
		});
	}

	private void initMenu() {
		View alertLayout = getLayoutInflater().inflate(R.layout.config_alert_layout, null);
		mConFigResult = (TextView) alertLayout.findViewById(R.id.title);
		mProgressBar = (ProgressBar) alertLayout.findViewById(R.id.config_progress);
		mProgressBar.setMax(MAX_CONFIG_TIME);
		Button closeButton = (Button) alertLayout.findViewById(R.id.close);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPopAlert.dismiss();
				// After a failure, or while configuration is still running, closing only hides the
				// popup, so the form stays available for another try.
				if (mConfigSuccess) {
					finish();
					overridePendingTransition(0, R.anim.roll_down);
				}
				// Stopping the network unit and the ticker here also covers a close that happens
				// before any callback arrives.
				mBlNetworkUnit.BLNetworkUnit_NetworkConfigration_Stop();
				handler.removeCallbacks(loadThread);
			}
		});

		mPopAlert = new PopupWindow(alertLayout, LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
	}

	private void popShow() {
		// Resets the count so each attempt starts from an empty bar.
		mNewProgress = 0;
		mPopAlert.showAtLocation((View) findViewById(R.id.view_config), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		mPopAlert.setFocusable(true);
		mPopAlert.setTouchable(true);
		mPopAlert.setOutsideTouchable(false);
		mConFigResult.setText(getString(R.string.configing));
		// post runs the first tick at once, and loadThread then reschedules itself every second.
		handler.post(loadThread);
	}

	/***
	 * 获取当前Wifi的 SSID
	 * 
	 */
	public void checkWifi() {
		WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		mSSID = "";
		try {
			WifiInfo info = wifi.getConnectionInfo();
			// If the raw SSID appears in the WifiInfo text without quotes around it, it is kept as
			// is; otherwise the quotes are removed (newer WifiInfo texts show the quotes too). Any
			// exception leaves mSSID empty, which shows the error view.
			String CurInfoStr = info.toString();
			String CurSsidStr = info.getSSID();
			if (CurInfoStr.contains(CurSsidStr) && !CurSsidStr.startsWith("\"")) {
				mSSID = CurSsidStr;
			} else {
				CurSsidStr = CurSsidStr.replaceAll("\"", "");
				mSSID = CurSsidStr;
			}
		} catch (Exception e) {
		}

		// The form is shown only while Wi-Fi is connected and Other.isNull does not flag the SSID;
		// otherwise the error view replaces it.
		if (!CommonUnit.isWifiConnect(this) || Other.isNull(mSSID)) {
			mErrorWifi.setVisibility(View.VISIBLE);
			mBodyLayout.setVisibility(View.GONE);
		} else {
			mErrorWifi.setVisibility(View.GONE);
			mBodyLayout.setVisibility(View.VISIBLE);
			mSsidValue.setText(mSSID);
			// getString returns null when no password was saved for this SSID.
			mPassWord.setText(mWifiSharedPreferences.getString(mSSID, null));
			mWifiGateWay = getGateWay();
		}
	}

	/***
	 * 获取wifi 网关
	 */
	public String getGateWay() {
		WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
		// DhcpInfo.gateway is an int holding the IPv4 address with its first octet in the lowest
		// byte, and formatIpAddress turns it into dotted text.
		return Formatter.formatIpAddress(dhcpInfo.gateway);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Any touch that reaches the activity hides the soft keyboard.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			closeInputMethod();
		}
		return super.onTouchEvent(event);
	}

	private void closeInputMethod() {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// Without a focused view that has a window token, there is no window to hide the keyboard
		// from, so nothing is done.
		if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	public boolean checkSSID(String ssid) {
		// Scans from the last character to the first and accepts codes 32 to 126. An empty string
		// passes because the loop never runs. Example: "Café" fails at 'é', code 233.
		int index = ssid.length();
		while (--index >= 0) {
			int chr = ssid.charAt(index);
			if (chr < 32 || chr > 126)
				return false;
		}
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshes the form from the current connection every time the screen comes back to the
		// front.
		checkWifi();
	}

}
