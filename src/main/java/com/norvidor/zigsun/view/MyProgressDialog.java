/*
 * Builds a dialog styled CustomProgressDialog whose content is my_progress_layout; createDialog
 * has to come before setMessage, because setMessage finds its text view inside that content.
 */
package com.norvidor.zigsun.view;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.norvidor.zigsun.R;

/**
 * Small progress dialog: a spinner with one line of text (my_progress_layout).
 */
public class MyProgressDialog extends Dialog {

	public MyProgressDialog(Context context, int theme) {
		super(context, theme);
	}

	public static MyProgressDialog createDialog(Context context) {
		MyProgressDialog dialog = new MyProgressDialog(context, R.style.CustomProgressDialog);
		dialog.setContentView(R.layout.my_progress_layout);
		return dialog;
	}

	public MyProgressDialog setMessage(String message) {
		// Returns this afterwards, so a call such as createDialog(context).setMessage(text)
		// chains.
		TextView messageText = (TextView) findViewById(R.id.message);
		messageText.setText(message);
		return this;
	}
}
