package com.norvidor.zigsun.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.norvidor.zigsun.ZigsunApplication;
import com.norvidor.zigsun.db.dao.DatabaseHelper;

/**
 * Base of the screens that host remote panels as fragments.
 */
public class BaseFragmentActivity extends FragmentActivity {
	public ZigsunApplication mApplication;
	private DatabaseHelper mDatabaseHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mApplication = (ZigsunApplication) getApplication();
		// Added on create and removed in onDestroy, so mActivityList holds this activity only
		// while it lives.
		mApplication.mActivityList.add(this);
	}

	/**
	 * The helper is taken on first use and released in onDestroy.
	 */
	public DatabaseHelper getHelper() {
		if (mDatabaseHelper == null) {
			// Taken once and released once in onDestroy, which keeps OpenHelperManager's use count
			// balanced.
			mDatabaseHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
		}
		return mDatabaseHelper;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mApplication.mActivityList.remove(this);
		if (mDatabaseHelper != null) {
			OpenHelperManager.releaseHelper();
			mDatabaseHelper = null;
		}
	}
}
