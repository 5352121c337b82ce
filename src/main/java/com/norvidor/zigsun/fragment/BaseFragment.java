package com.norvidor.zigsun.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.norvidor.zigsun.ZigsunApplication;
import com.norvidor.zigsun.db.dao.DatabaseHelper;

/**
 * Base of the remote panels. Subclasses build their view in setContentView and react to the
 * study (learning) state through intoStudyState and exitStudyState.
 */
public abstract class BaseFragment extends Fragment {
	public ZigsunApplication mApplication;
	private DatabaseHelper mDatabaseHelper;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// getActivity is used here because the fragment is attached while its view is built.
		mApplication = (ZigsunApplication) getActivity().getApplication();
		return setContentView(inflater, container, savedInstanceState);
	}

	public abstract View setContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

	/**
	 * Hook for entering study state; subclasses keep their own state after calling super.
	 */
	public void intoStudyState() {
	}

	/**
	 * Hook for leaving study state.
	 */
	public void exitStudyState() {
	}

	/**
	 * The helper is taken on first use and released in onDestroy.
	 */
	public DatabaseHelper getHelper() {
		// OpenHelperManager counts getHelper calls. Caching keeps this fragment at one acquire,
		// matched by the single release in onDestroy.
		if (mDatabaseHelper == null) {
			mDatabaseHelper = OpenHelperManager.getHelper(getActivity(), DatabaseHelper.class);
		}
		return mDatabaseHelper;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mDatabaseHelper != null) {
			OpenHelperManager.releaseHelper();
			// Cleared so a later getHelper acquires again instead of reusing a released helper.
			mDatabaseHelper = null;
		}
	}
}
