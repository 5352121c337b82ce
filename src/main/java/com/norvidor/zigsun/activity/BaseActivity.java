package com.norvidor.zigsun.activity;

import android.app.ActivityGroup;
import android.os.Bundle;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.norvidor.zigsun.ZigsunApplication;
import com.norvidor.zigsun.common.UIImageUnit;
import com.norvidor.zigsun.db.dao.DatabaseHelper;

/**
 * Base of every screen: holds the application, the skin image helper and the database helper,
 * and keeps each open activity in the application's activity list.
 */
public class BaseActivity extends ActivityGroup {
	public ZigsunApplication mApplication;
	public UIImageUnit mUIImageUnit;
	private DatabaseHelper mDatabaseHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mApplication = (ZigsunApplication) getApplication();
		mUIImageUnit = new UIImageUnit(this);
		// Added here and removed in onDestroy, so the list holds only activities not yet
		// destroyed.
		mApplication.mActivityList.add(this);
	}

	/**
	 * The helper is taken on first use and released in onDestroy.
	 */
	public DatabaseHelper getHelper() {
		if (mDatabaseHelper == null) {
			// OpenHelperManager counts each getHelper. The matching releaseHelper in onDestroy
			// runs only when this activity took one.
			mDatabaseHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
		}
		return mDatabaseHelper;
	}

	public void back() {
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mApplication.mActivityList.remove(this);
		if (mDatabaseHelper != null) {
			OpenHelperManager.releaseHelper();
			// Cleared so a later getHelper takes a fresh, counted helper.
			mDatabaseHelper = null;
		}
	}
}
