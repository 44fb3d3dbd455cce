/*
 * Fetches migration data in the background while a non-cancelable progress dialog is shown, then
 * hands off to activation or shows an error. OnCallback stores the result in a field, and
 * OnProgressEnd reads that field afterwards, so the outcome depends on data having arrived before
 * progress ends. The storage flag is set only on success, before activation continues.
 */
package com.landero.banking.simba.activity.hid;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.WindowManager;

import com.landero.banking.mobile.interfaces.IHidMigrationData;
import com.landero.banking.simba.R;
import com.landero.banking.simba.activity.BaseSimbaActivity;
import com.landero.banking.simba.activity.hid.helper.IntentUtil;
import com.landero.banking.simba.activity.hid.listener.IStorage;
import com.landero.banking.simba.activity.hid.storage.SharePreferenceStorage;
import com.landero.banking.simba.async.AsyncGetHidMigrationData;
import com.landero.banking.simba.classes.AsyncCallback;
import com.landero.banking.simba.utils.LoginErrorUtils;

public class HidMigrationActivity extends BaseSimbaActivity {

	/**
	 * Created lazily and reused by later setProgress calls; closeProgress nulls it so the next
	 * call builds a fresh one.
	 */
	private ProgressDialog dialog = null;

	private IHidMigrationData hidMigrationData;
	private IStorage storage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hid_activation);
		// Keeps the screen awake during the fetch so the hand-off isn't interrupted by the display
		// sleeping.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		storage = new SharePreferenceStorage();

		getMigrationData();
	}

	private void getMigrationData() {
		new AsyncGetHidMigrationData(new AsyncCallback<IHidMigrationData>(){
			@Override
			public void OnCallback(IHidMigrationData data) {
				super.OnCallback(data);

				// Kept in a field because OnProgressEnd, not this callback, decides what happens
				// next.
				hidMigrationData = data;
			}

			@Override
			public void OnProgressStart() {
				super.OnProgressStart();

				setProgress(HidMigrationActivity.this, getString(R.string.getting_migration_data));

			}

			@Override
			public void OnProgressEnd() {
				super.OnProgressEnd();

				closeProgress();

				// Null here covers both no callback and a null result, and both lead to the error
				// message.
				if(hidMigrationData != null) {
					storage.setMigrationInProgress(HidMigrationActivity.this, true);
					IntentUtil.continueActivation(HidMigrationActivity.this, hidMigrationData.getProvisionUserCode(), hidMigrationData.getProvisionInviteCode(), "");
				}
				else {
					LoginErrorUtils.showHidErrorMessage(HidMigrationActivity.this, getString(R.string.migration_error), true);
				}
			}
		}, getApplicationContext()).execute();
	}

	public void setProgress(final Context context, final String msg) {
		// Posted to the UI thread so the async task callbacks can call it from any thread.
		runOnUiThread(new Runnable() {

			public void run() {
				if (dialog == null) {
					dialog = new ProgressDialog(context, R.style.CustomProgressDialogStyle);
					dialog.setCancelable(false);
				}
				dialog.setMessage(msg);
				dialog.show();
			}
		});
	}

	public void closeProgress() {
		runOnUiThread(new Runnable() {
			public void run() {
				// A dialog that exists but isn't showing is left in place and reused rather than
				// reset.
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
					dialog = null;
				}
			}
		});
	}
}
