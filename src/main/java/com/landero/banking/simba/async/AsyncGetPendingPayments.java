/*
 * Fetches pending payments as archive entries on a background thread via the app field of
 * AsyncTaskEx; the callback and context pass straight to that superclass.
 */
package com.landero.banking.simba.async;

import android.content.Context;

import com.landero.banking.mobile.interfaces.IPaymentArchive;
import com.landero.banking.simba.classes.AsyncCallback;

import java.util.List;

public class AsyncGetPendingPayments extends
		AsyncTaskEx<Void, Void, List<IPaymentArchive>> {

	public AsyncGetPendingPayments(
			AsyncCallback<List<IPaymentArchive>> mCallback, Context mcontext) {
		super(mCallback, mcontext);
	}

	protected List<IPaymentArchive> doInBackground(Void... params) {
		return app.getPendingPayments();
	}
}
