/*
 * Loads the payments archive as a list off the main thread. The callback and context go to
 * AsyncTaskEx, whose app field supplies the data.
 */
package com.landero.banking.simba.async;

import android.content.Context;

import com.landero.banking.mobile.interfaces.IPaymentArchive;
import com.landero.banking.simba.classes.AsyncCallback;

import java.util.List;

public class AsyncGetPaymentsArchive extends AsyncTaskEx<Void, Void, List<IPaymentArchive>> {

    public AsyncGetPaymentsArchive (AsyncCallback<List<IPaymentArchive>> mCallback,Context mcontext) {
        super(mCallback,mcontext);
    }

    @Override
    protected List<IPaymentArchive> doInBackground(Void... params) {
        return app.getPaymentsArchive();
    }



}
