/*
 * Sets up app-wide state when the process starts. It installs a handler that logs any uncaught
 * exception and exits, fills screen and path values in Settings, creates the folder tree and
 * initializes SharedPreferencesUnit. It also holds state shared between screens: tracked
 * activities, static server and device lists, and the device currently being controlled. finish()
 * tears this down in order: it finishes activities and resets the IR send counter, then deletes
 * temp files, closes the database helper and empties the server list.
 */
package com.norvidor.zigsun;

import android.app.Activity;
import android.app.Application;
import android.os.Environment;
import android.util.Log;

import com.norvidor.zigsun.common.CommonUnit;
import com.norvidor.zigsun.common.JsonAndDBUnit;
import com.norvidor.zigsun.common.Settings;
import com.norvidor.zigsun.common.SharedPreferencesUnit;
import com.norvidor.zigsun.db.data.ManageDevice;
import com.norvidor.zigsun.udpcommunication.ServerInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class ZigsunApplication extends Application {

	private static final String TAG = ZigsunApplication.class.getName();
	/**
	 * clearActivityList finishes every activity registered here and then empties the list.
	 */
	public List<Activity> mActivityList = new ArrayList<Activity>();
	public static List<ServerInfo> mServerList = new ArrayList<ServerInfo>();
	/**保存本地设备**/	 
	public static List<ManageDevice> allDeviceList = new ArrayList<ManageDevice>();
	
	public List<ManageDevice> shareList = new ArrayList<ManageDevice>();

	/**
	 * Static counter, reset to zero by clearActivityList.
	 */
	public static int mIrSendCount = 0;

	@Override
	public void onCreate() {
		super.onCreate();
		// Any uncaught exception is logged and the process is exited. Tracked activities, if any,
		// are finished first.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				// Shutdown runs on a new thread, while the error is logged on the thread that
				// failed.
				new Thread(new Runnable() {
					public void run() {
						if (mActivityList.size() > 0) {
							ZigsunApplication.this.finish();
						}
						System.exit(0);
					}
				}).start();
				Log.e(TAG, ex.getMessage(), ex);

			}
		});
		start();
		SharedPreferencesUnit.init(this);
	}

	public ManageDevice mControlDevice;

	public void start() {

		// These static Settings values are read elsewhere, so start must run before other code
		// uses them.
		Settings.P_HEIGHT = getResources().getDisplayMetrics().heightPixels;
		Settings.P_WIDTH = getResources().getDisplayMetrics().widthPixels;
		Settings.STATUS_HEIGHT = getStatusBarHeight();
		// For example, with external storage mounted the root is "<external
		// storage>/broadlink/zigsun", and the temp folder is that root plus "/temp".
		String packName = "broadlink/zigsun";
		String path;
		// Uses external storage when it is mounted, otherwise the app's own files directory. All
		// paths below derive from this choice.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			path = Environment.getExternalStorageDirectory().getPath() + File.separator + packName;
		} else {
			path = getFilesDir().getPath() + File.separator + packName;
		}
		Settings.FILE_PATH = path;
		Settings.TEMP_PATH = path + "/temp";
		Settings.CACHE_PATH = path + "/cache";
		Settings.SHARED_PATH = path + File.separator + "SharedData";
		Settings.DEVICE_ICON_PATH = Settings.SHARED_PATH + File.separator + "DeviceIco";
		
		Settings.IR_DATA_PATH = Settings.SHARED_PATH + File.separator + "IrData";
		
		// mkdirs also creates missing parents, and its result is not checked, so existing folders
		// are left as they are.
		new File(Settings.FILE_PATH).mkdirs();
		new File(Settings.TEMP_PATH).mkdirs();
		new File(Settings.CACHE_PATH).mkdirs();
		// The .nomedia entry is made with mkdirs, so it is created as a directory.
		new File(Settings.CACHE_PATH, ".nomedia").mkdirs();
		new File(Settings.SHARED_PATH).mkdirs();
		new File(Settings.DEVICE_ICON_PATH).mkdirs();
		new File(Settings.DEVICE_ICON_PATH, ".nomedia").mkdirs();
		new File(Settings.IR_DATA_PATH).mkdirs();
	}

	public void clearActivityList() {
		for (int i = 0; i < mActivityList.size(); i++) {
			Activity activity = mActivityList.get(i);
			activity.finish();
		}
		mActivityList.clear();
		
		mIrSendCount = 0;
	}

	public void finish() {
		// Activities are finished before the database helper is closed, so no open screen is left
		// using it.
		clearActivityList();
		CommonUnit.deleteTempFile();
		JsonAndDBUnit.closeDataBaseHelper();
		System.gc();
		mServerList.clear();
	}


	/**
	 * Reads a hidden framework dimension by reflection: the field holds a resource id, which is
	 * parsed from its string form and converted to pixels.
	 */
	private int getStatusBarHeight() {
		int sbar = 0; // 定义结果：状态栏的高度
		try {
			/* 1.取得与"状态条"有关的属性ID */
			// 取得class
			Class<?> dimenClass = Class.forName("com.android.internal.R$dimen");

			// 生成实例
			Object dimen = dimenClass.newInstance();

			// 取得属性ID
			Field field_sbar = dimenClass.getField("status_bar_height");

			// 将属性ID转换为整型
			int resourceId = Integer.parseInt(field_sbar.get(dimen).toString());

			// 取得高度
			sbar = getResources().getDimensionPixelSize(resourceId);
		} catch (Exception e) {
			// 如果在状态栏获取过程出现异常则返回0
		}
		return sbar; // 返回状态栏的高度
	}

	/**
	 * The device being controlled, read by screens such as AcStudyActivity for its MAC address.
	 */
	public ManageDevice getmControlDevice() {
		return mControlDevice;
	}

	public void setControlDevice(ManageDevice mControlDevice) {
		this.mControlDevice = mControlDevice;
	}
	
	public static int value;
}
