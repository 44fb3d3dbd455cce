package com.landero.banking.simba.async;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import com.landero.banking.mobile.interfaces.IApplication;
import com.landero.banking.simba.R;
import com.landero.banking.simba.activity.data.UpnPaymentStorage;
import com.landero.banking.simba.utils.DialogUtils;
import com.landero.banking.simba.utils.IntentHelper;

import java.lang.ref.WeakReference;

import roboguice.inject.InjectorProvider;

/**
 * Saves the payment as a template under the given name, showing a progress dialog, and reports
 * "quickPaymentSaveResult" to the handler.
 */
public class AsyncSaveQuickPayment extends AsyncTask<String, Void, Boolean> {

	private WeakReference<UpnPaymentStorage> storageReference;
	private WeakReference<Handler> handlerReference;
	private WeakReference<Context> contextReference;

	public AsyncSaveQuickPayment(Context context, Handler handler,
			UpnPaymentStorage storage) {
		this.contextReference = new WeakReference<Context>(context);
		this.handlerReference = new WeakReference<Handler>(handler);
		this.storageReference = new WeakReference<UpnPaymentStorage>(storage);
	}

	@Override
	protected Boolean doInBackground(String... params) {
		// With no name parameter, or once the storage or context is gone, the result is false.
		if (params.length < 1) {
			return false;
		}

		String ime = params[0];
		UpnPaymentStorage storage = storageReference.get();
		Context context = contextReference.get();
		// Saved as a template of the bank, which answers "OK" when it was stored.
		return storage != null && context != null && "OK".equalsIgnoreCase(((InjectorProvider) context.getApplicationContext())
				.getInjector().getInstance(IApplication.class).saveFastPayment(storage.getUpnPayment(), ime));
	}

	@Override
	protected void onPreExecute() {
		Context context = contextReference.get();
		if (context != null) {
			DialogUtils.showProgress(R.string.quickPaymentSave_executing,
					context);
		}
		super.onPreExecute();
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// The dialog is hidden before the handler is messaged, even if it was never shown because
		// the context was gone.
		DialogUtils.hideProgress();
		Handler handler = handlerReference.get();
		if (handler != null) {
			handler.sendMessage(IntentHelper.getMessage("quickPaymentSaveResult", result));
		}
		super.onPostExecute(result);
	}
}
