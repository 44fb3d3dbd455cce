/*
 * Validates an internal transfer or prepaid card payment with the bank on a background thread. It
 * writes either the checked payment, or an invalid copy carrying error messages, back into
 * InternalTransferStorage. A progress dialog matching the payment kind is shown first, and the
 * boolean outcome is sent to the handler as internalTransferResult. The application, context and
 * handler are held weakly.
 */
package com.landero.banking.simba.async;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import com.landero.banking.mobile.interfaces.IApplication;
import com.landero.banking.mobile.interfaces.IPaymentInternalTransfer;
import com.landero.banking.simba.R;
import com.landero.banking.simba.activity.data.InternalTransferStorage;
import com.landero.banking.simba.utils.DateTimeUtils;
import com.landero.banking.simba.utils.DialogUtils;
import com.landero.banking.simba.utils.IntentHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AsyncInternalTransferConfirm extends
		AsyncTask<InternalTransferStorage, Void, Boolean> {

	private String TAG = getClass().getSimpleName();

	private WeakReference<IApplication> applicationReference;
	private WeakReference<Context> contextReference;
	private WeakReference<Handler> handlerReference;
	private boolean isPrepaidCard;

	public AsyncInternalTransferConfirm(IApplication app, Context context,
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

		IPaymentInternalTransfer transfer;
		// isPrepaidCard, fixed at construction, chooses between the prepaid card check and the
		// regular internal transfer check; both take the storage's current payment.
		if (isPrepaidCard) {
			//prepaid card
			transfer = app.checkPrepaidCardPayment(storage
					.getPaymentInternalTransfer());
		} else {
			//regular payment
			transfer = app.checkInternalTransferPayment(storage
					.getPaymentInternalTransfer());
		}

		if (transfer != null && transfer.getIsValid()) {
			// Check if valuta date is same as in UI
			Date valutaDate = (storage.date);
			// If the bank's valuation date falls on a different day from the date chosen in the
			// UI, the UI date is written into the checked transfer, so the storage keeps the
			// user's date; a difference in time of day alone keeps the bank's value.
			if (!DateTimeUtils.sameDateWhitoutTime(valutaDate,
					transfer.getValutationDate())) {
				transfer.setDate(valutaDate);
			}
			storage.fromPayment(transfer);

			return true;
		}
		else
		{
			// On failure the storage's own payment is marked invalid and given messages: a fixed
			// server error text when the check returned null, otherwise the transfer's own error
			// messages.
			IPaymentInternalTransfer t = storage
					.getPaymentInternalTransfer();
			t.setIsValid(false);
			List<String> msg = new ArrayList<String>();
			if(transfer==null){
				msg.add("Server error!");
			}else{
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
			if(isPrepaidCard) {
				DialogUtils.showProgress(R.string.internalTransfer_prepaid_card_confirm,context);
			} else {
				DialogUtils.showProgress(R.string.internalTransfer_confirm,
					context);
			}
		}
		super.onPreExecute();
	}

	@Override
	protected void onPostExecute(Boolean result) {// main thread
		super.onPostExecute(result);
		DialogUtils.hideProgress();
		Handler handler = handlerReference.get();
		if (handler != null) {
			handler.sendMessage(IntentHelper.getMessage("internalTransferResult",
					result));
		}
	}

}
