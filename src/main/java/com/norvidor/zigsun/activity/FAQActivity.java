package com.norvidor.zigsun.activity;

import android.os.Bundle;
import android.webkit.WebView;

import com.norvidor.zigsun.R;

/**
 * Shows the questions and answers page kept in the app's assets.
 */
public class FAQActivity extends TitleActivity {

	private WebView mWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setBackButtonVisble();
		setContentView(R.layout.faq_layout);
		setTitle(R.string.more_faq);

		mWebView = (WebView) findViewById(R.id.wv);
		// Read from the assets folder, so the page shows without a network.
		mWebView.loadUrl("file:///android_asset/faq.html");
	}
}
