/*
 * Loads a prefilled internal transfer payment from the application on a background thread and
 * hands it to the TaskListener on the main thread.
 */
package com.landero.banking.simba.async;

import android.content.Context;
import android.os.AsyncTask;

import com.landero.banking.mobile.interfaces.IApplication;
import com.landero.banking.mobile.interfaces.IPaymentInternalTransfer;
import com.landero.banking.simba.activity.data.InternalTransferStorage;

import java.lang.ref.WeakReference;

public class AsyncInternalTransferInput extends
		AsyncTask<Void, Void, IPaymentInternalTransfer> {

	/**
	 * onFinished gets the payment exactly as getInternalTransferPayment returned it, on the main
	 * thread.
	 */
	public static interface TaskListener {

		void onFinished(IPaymentInternalTransfer result);

	}

	private String TAG = getClass().getSimpleName();

	private WeakReference<IApplication> appReference;
	private WeakReference<Context> contextReference;

	private final TaskListener taskListener;

	InternalTransferStorage storage;

	public AsyncInternalTransferInput(IApplication app,
			TaskListener taskListener) {
		// Only the application is held weakly; the listener is kept strongly for the task's
		// lifetime.
		appReference = new WeakReference<IApplication>(app);

		this.taskListener = taskListener;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected IPaymentInternalTransfer doInBackground(Void... params) {
		IPaymentInternalTransfer transferStorage = appReference.get()
				.getInternalTransferPayment();

		return transferStorage;
	}

	@Override
	protected void onPostExecute(IPaymentInternalTransfer result) {
		super.onPostExecute(result);
		taskListener.onFinished(result);
	}

}
