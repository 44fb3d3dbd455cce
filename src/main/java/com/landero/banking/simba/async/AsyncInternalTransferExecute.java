/*
 * Executes an internal transfer or prepaid card payment with the bank in the background. It writes
 * either the bank's answer, or an invalid copy with error messages, back into
 * InternalTransferStorage. A progress dialog is shown first, and the boolean outcome goes to the
 * handler as internalTransferResult, the same message key the confirm task uses, so one handler
 * can serve both.
 */
package com.landero.banking.simba.async;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import com.landero.banking.mobile.interfaces.IApplication;
import com.landero.banking.mobile.interfaces.IPaymentInternalTransfer;
import com.landero.banking.simba.R;
import com.landero.banking.simba.activity.data.InternalTransferStorage;
import com.landero.banking.simba.utils.DialogUtils;
import com.landero.banking.simba.utils.IntentHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class AsyncInternalTransferExecute extends
		AsyncTask<InternalTransferStorage, Void, Boolean> {
	private String TAG = getClass().getSimpleName();

	private WeakReference<IApplication> applicationReference;
	private WeakReference<Context> contextReference;
	private WeakReference<Handler> handlerReference;
	private boolean isPrepaidCard;

	public AsyncInternalTransferExecute(IApplication app, Context context,
			Handler handler, boolean isPrepaidCard) {
		applicationReference = new WeakReference<IApplication>(app);
		handlerReference = new WeakReference<Handler>(handler);
		contextReference = new WeakReference<Context>(context);
		this.isPrepaidCard = isPrepaidCard;
	}

	@Override
	protected Boolean doInBackground(InternalTransferStorage... params) {
		IApplication app = applicationReference.get();
		InternalTransferStorage storage = params[0];
		IPaymentInternalTransfer transferStorage = storage
				.getPaymentInternalTransfer();
		// A non-null valuation date replaces the payment date before execution; with a null
		// valuation date the payment date is left as it is.
		if (transferStorage.getDate() != transferStorage.getValutationDate()) {
			if (transferStorage.getValutationDate() != null) {
				transferStorage.setDate(transferStorage.getValutationDate());
			}
		}
		IPaymentInternalTransfer transfer;
		// isPrepaidCard chooses between prepaid card execution and regular transfer execution on
		// the adjusted payment.
		if (isPrepaidCard) {
			transfer = app.executePrepaidCardPayment(transferStorage);
		} else {
			transfer = app.executeInternalTransferPayment(transferStorage);
		}

		if (transfer != null && transfer.getIsValid()) {
			storage.fromPayment(transfer);
			return true;
		} else {
			// On failure the stored payment is flagged invalid and carries either a fixed server
			// error text, when the bank returned null, or the bank's own error messages.
			IPaymentInternalTransfer t = storage.getPaymentInternalTransfer();
			t.setIsValid(false);
			List<String> msg = new ArrayList<String>();
			if (transfer == null) {
				msg.add("Server error!");
			} else {
				msg = transfer.getErrorMessage();
			}
			t.setErrorMessage(msg);
			storage.fromPayment(t);
		}
		return false;
	}

	@Override
	protected void onPreExecute() {// main thread
		Context context = contextReference.get();
		if (context != null) {
			DialogUtils.showProgress(R.string.internalTransfer_executing,
					context);
		}
		super.onPreExecute();
	}

	@Override
	protected void onPostExecute(Boolean result) {// main thread
		super.onPostExecute(result);
		// The dialog is hidden before the handler is notified, so the handler's reaction runs with
		// no progress dialog left open.
		DialogUtils.hideProgress();
		Handler handler = handlerReference.get();
		if (handler != null) {
			handler.sendMessage(IntentHelper.getMessage(
					"internalTransferResult", result));
		}
	}
}
