/*
 * Offers two ways to share the app's link: an SMS compose screen and a plain-text send chooser for
 * mail. Each button builds its intent only when clicked and starts it directly.
 */
package com.norvidor.zigsun.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.norvidor.zigsun.R;
import com.norvidor.zigsun.view.OnSingleClickListener;

public class ShareQRActivity extends TitleActivity {

	private Button mShareToSms, mShareToEmail;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setBackButtonVisble();
		setContentView(R.layout.share_qr_layout);
		setTitle(R.string.more_share_qr);

		findView();
		setListener();
	}

	private void findView() {
		mShareToSms = (Button) findViewById(R.id.share_sms);
		mShareToEmail = (Button) findViewById(R.id.share_email);
	}

	private void setListener() {
		mShareToSms.setOnClickListener(new OnSingleClickListener() {

			@Override
			public void doOnClick(View v) {

				// "smsto:" with no number opens the compose screen without a recipient, and the
				// body extra joins the share_app_url text with the link.
				Uri uri = Uri.parse("smsto:");
				Intent it = new Intent(Intent.ACTION_SENDTO, uri);
				it.putExtra("sms_body", getString(R.string.share_app_url) + 
						"http://cloud.vendor.example/soft/app_qr.html");
				startActivity(it);
			}
		});

		mShareToEmail.setOnClickListener(new OnSingleClickListener() {

			@Override
			public void doOnClick(View v) {

				// ACTION_SEND with text/plain lets any app accepting plain text respond, not only
				// mail clients; the subject reuses share_app_url and the body is the bare link.
				Intent it = new Intent(Intent.ACTION_SEND);
				it.setType("text/plain");

				// 设置邮件默认地址
				it.putExtra(android.content.Intent.EXTRA_EMAIL, "");
				// 设置邮件默认标题
				it.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.share_app_url));
				// 设置要默认发送的内容
				it.putExtra(android.content.Intent.EXTRA_TEXT, "http://cloud.vendor.example/soft/app_qr.html");
				// 调用系统的邮件系统
				startActivity(it);
			}
		});
	}

}
