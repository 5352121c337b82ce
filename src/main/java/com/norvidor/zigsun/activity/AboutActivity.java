/*
 * Looks up this package's version name and shows it, through the format_version string, in the
 * version text of a titled screen with a back button.
 */
package com.norvidor.zigsun.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.norvidor.zigsun.R;

/**
 * Shows the app's version.
 */
public class AboutActivity extends TitleActivity {

	private TextView mVersionText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setBackButtonVisble();
		setContentView(R.layout.about_layout);
		setTitle(R.string.more_about);

		mVersionText = (TextView) findViewById(R.id.version);
		try {
			// Flag 0 requests no extra package details; only versionName is used.
			String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			mVersionText.setText(getString(R.string.format_version, versionName));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
}
