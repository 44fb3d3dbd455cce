/*
 * Fetches the payments archive search result, with no filter arguments, off the main thread
 * through the app field of AsyncTaskEx; the callback and context are handed to that superclass.
 */
package com.landero.banking.simba.async;

import android.content.Context;

import com.landero.banking.mobile.interfaces.IPaymentArchiveSearch;
import com.landero.banking.simba.classes.AsyncCallback;

public class AsyncGetPaymentsArchiveSearch extends AsyncTaskEx<Void, Void, IPaymentArchiveSearch> {

    public AsyncGetPaymentsArchiveSearch(AsyncCallback<IPaymentArchiveSearch> mCallback, Context mcontext) {
        super(mCallback, mcontext);
    }

    @Override
    protected IPaymentArchiveSearch doInBackground(Void... params) {
        return app.getPaymentsArchiveSearch();
    }
}
