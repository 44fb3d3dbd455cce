package com.landero.banking.simba.classes;

import android.app.ProgressDialog;
import android.content.Context;

import com.landero.banking.simba.R;

/**
 * One wait dialog for the whole app. Showing it again (for example in a new activity after a
 * rotation) closes the one shown before.
 */
public class CustomWaitDialog {

	private static final CustomWaitDialog instance = new CustomWaitDialog();

	private ProgressDialog dialog;

	public static CustomWaitDialog getInstance() {
		return instance;
	}

	public void showWaitDialog(Context context, String message) {
		dismissWaitDialog();
		dialog = new ProgressDialog(context, R.style.CustomProgressDialogStyle);
		dialog.setCancelable(false);
		dialog.setMessage(message);
		dialog.show();
	}

	public boolean isShowing() {
		return dialog != null && dialog.isShowing();
	}

	public void dismissWaitDialog() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		dialog = null;
	}
}
