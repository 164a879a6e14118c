/*
 * Builds a themed waiting dialog through a factory and lets callers change its message text. The
 * constructor is private, so every instance comes from createDialog, which sets the layout that
 * setMessage looks its TextView up in.
 */
package com.weltaria.photo4nex.view;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.weltaria.photo4nex.R;

/**
 * Waiting dialog: the customprogressdialog layout (a spinning loadingImageView and the message
 * id_tv_loadingmsg) in the CustomProgressDialog style.
 */
public class CustomProgressDialog extends Dialog {

	private CustomProgressDialog(Context context, int theme) {
		super(context, theme);
	}

	public static CustomProgressDialog createDialog(Context context) {
		CustomProgressDialog dialog = new CustomProgressDialog(context, R.style.CustomProgressDialog);
		dialog.setContentView(R.layout.customprogressdialog);
		return dialog;
	}

	public void setMessage(String message) {
		TextView msg = (TextView) findViewById(R.id.id_tv_loadingmsg);
		msg.setText(message);
	}
}
