/*
 * Finds a stored board by the MAC in the launching intent, and the IR device stored under that MAC
 * and id, then logs in to the board remotely and opens WidgetFragmentActivity. queryDevice refills
 * the shared ZigsunApplication.allDeviceList and sets mDevice and mIrDevice. onCreate starts the
 * scan and offline-check services, and calls remoteLogin only when both records were found. A
 * successful login stores the returned values on the board and makes it the application's control
 * device before the IR screen opens; a failed login shows the error and closes.
 */
package com.norvidor.zigsun.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.norvidor.zigsun.R;
import com.norvidor.zigsun.ZigsunApplication;
import com.norvidor.zigsun.communication.LoginAccesser;
import com.norvidor.zigsun.db.dao.IRDeviceDao;
import com.norvidor.zigsun.db.dao.ManageDeviceDao;
import com.norvidor.zigsun.db.data.IRDevice;
import com.norvidor.zigsun.db.data.ManageDevice;
import com.norvidor.zigsun.fragment.WidgetFragmentActivity;
import com.norvidor.zigsun.service.CheckDeviceOffLineService;
import com.norvidor.zigsun.service.ScanLocalDeviceService;
import com.norvidor.zigsun.udpcommunication.Other;
import com.norvidor.zigsun.udpcommunication.ParseDataUnit;

import java.sql.SQLException;
import java.util.ArrayList;

/***
 * Widget 默认主板 Activity
 * 
 */
public class WidgetDefalutActivty extends BaseActivity {
	/**
	 * Board whose MAC equals mDeviceMac. It stays null when no stored board matches, which sends
	 * onCreate to the error dialog.
	 */
	private ManageDevice 		mDevice;
	
	private String 				mDeviceMac;
	
	private long 				mId;
	
	private int					mType;
	
	private IRDevice			mIrDevice;
	
	private LoginAccesser 		mLoginAccesser = new LoginAccesser(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.loading_layout);
		
		Intent itIntent = getIntent();
		mDeviceMac = itIntent.getStringExtra("INTENT_MAC");
		// mId and mType fall back to 0 when the extras are missing; mType is only logged here.
		mId = itIntent.getLongExtra(Intent.EXTRA_UID, 0);
		mType = itIntent.getIntExtra("INTENT_TYPE", 0);
		
		Log.i("mDeviceMac:", mDeviceMac+"");
		Log.i("mId:", mId+"");
		Log.i("mType:", mType+"");
		
		// This must run before the null checks below, because it is the only place that sets
		// mDevice and mIrDevice.
		queryDevice();
		if(mDevice != null) {
			Log.i("device_name:", mDevice.getDeviceName()+"");
		}
		
		if(mIrDevice != null) {
			Log.i("Ir_device_name:", mIrDevice.getNAME()+"");
		}
		
		startService(new Intent(this, ScanLocalDeviceService.class));
		startService(new Intent(this, CheckDeviceOffLineService.class));
		
		// Both records are needed: mDevice for the login and mIrDevice for the next screen's
		// extra. Without them, the dialog's button finishes the activity.
		if(mDevice != null && mIrDevice != null) {
			remoteLogin(false);
		} else {
			new AlertDialog.Builder(this)
				.setMessage(R.string.err_no_masterplate)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						finish();
					}
				}).show();
		}
	}
	
	/***
	 * 远程登陆
	 * 
	 * @param agin 是否为超时后的重试
	 */
	private void remoteLogin(final boolean agin) {
		// agin only affects timeout handling. The first timeout retries once with agin set to true
		// when a local IP is known, and the second timeout ends with the network toast, so there
		// are at most two attempts.
		mLoginAccesser.remoteLogin(mDevice, false, new LoginAccesser.LoginReturn() {
			@Override
			public void LoginTimeOut() {
				// a retry needs the board's local address, which only the scan brings
				if (agin || mDevice.getLocalIp() == null) {
					Toast.makeText(WidgetDefalutActivty.this, R.string.err_network, Toast.LENGTH_SHORT).show();
					return;
				} else {
					if (mDevice.getLocalIp() != null) {
						remoteLogin(true);
					}
				}
			}

			@Override
			public void LoginSuccess(String result) {
				intentToRemoteActivity(mDevice, result);
			}

			@Override
			public void LoginFail(String result) {
				// Confirming the dialog closes the activity whatever the status was. The -3
				// handling below still runs at once, since show() does not block.
				new AlertDialog.Builder(WidgetDefalutActivty.this)
						.setMessage(Other.returnError(WidgetDefalutActivty.this, ParseDataUnit.getStatus(result)))
						.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
								finish();
							}
						}).show();

				// For status -3 the stored board is reset (server address and port cleared, marked
				// offline and not new) and written back to the database.
				if (ParseDataUnit.getStatus(result) == -3) {
					ManageDeviceDao dao;
					try {
						mDevice.setServerIp(null);
						mDevice.setServerPort(0);
						mDevice.setOnline(false);
						mDevice.setNews(false);
						dao = new ManageDeviceDao(getHelper());
						dao.createOrUpdate(mDevice);
					} catch (SQLException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	/***
	 * 远程登陆结果处理
	 */
	private void intentToRemoteActivity(ManageDevice localDeviceData, String result) {
		// Resets the shared IR send counter before control passes to the new screen.
		ZigsunApplication.mIrSendCount = 0;
		// The parsed result is read by position, element 0 as magic and element 1 as tem, so it
		// must hold at least two entries.
		String[] re = ParseDataUnit.getRemoteLoginResult(result);
		localDeviceData.setMagic(re[0]);
		localDeviceData.setTem(re[1]);
		mApplication.setControlDevice(localDeviceData);
		// Calling finish() after starting the IR screen takes this loading screen off the back
		// stack.
		startActivity(getIntentIR());
		finish();
	}

	private Intent getIntentIR() {
		Intent intent = new Intent();
		intent.putExtra("INTENT_DEVICE", mIrDevice);
		intent.setClass(this, WidgetFragmentActivity.class);
		return intent;
	}
	
	/***
	 * 查询数据库的主板和主板对应的设备
	 * 
	 */
	private void queryDevice() {
		try {
			ManageDeviceDao localDeviceDataDao = new ManageDeviceDao(getHelper());
			
			// Clearing and then refilling replaces the shared application list with every stored
			// board.
			ZigsunApplication.allDeviceList.clear();
			ZigsunApplication.allDeviceList.addAll(localDeviceDataDao.queryForAll());
			for (ManageDevice manageDevice : ZigsunApplication.allDeviceList) {
				// The first board with an equal MAC wins, and a null mDeviceMac matches nothing.
				if(manageDevice.getDeviceMac().equals(mDeviceMac)) {
					mDevice = manageDevice;
					break;
				}
			}
			
			IRDeviceDao irDeviceDao = new IRDeviceDao(getHelper());
			 ArrayList<IRDevice> list = new ArrayList<IRDevice>();
			 list.addAll(irDeviceDao.queryIRDevice(mDeviceMac, mId));
			 // Only the first matching IR device is kept. An empty result leaves mIrDevice null.
			 if(!list.isEmpty()) {
				 mIrDevice = list.get(0);
			 }
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}
