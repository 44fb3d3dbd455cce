/*
 * Saves a payment as a fast payment template, in the background, under a name passed to execute,
 * using the app field of AsyncTaskEx; the String returned by the save call is the task's result.
 */
package com.landero.banking.simba.async;

import android.content.Context;
import android.util.Log;

import com.landero.banking.mobile.interfaces.IPayment;
import com.landero.banking.simba.classes.AsyncCallback;

public class AsyncSaveNewTemplate extends AsyncTaskEx<String, Void, String> {

    private static final String TAG = "AsyncSaveNewTemplate";

    IPayment pmt;

    public AsyncSaveNewTemplate(AsyncCallback<String> mCallback, IPayment ipmt, Context mcontext) {
        super(mCallback, mcontext);
        pmt = ipmt;
    }

    @Override
    protected String doInBackground(String... params) {
        // The template name must be passed as the first parameter.
        if(params.length < 1){
            Log.e(TAG, "Missing param[0] = IPayment, can't execute query.");
            return null;
        }

        String name = params[0];
        // Any exception from the save yields null as the result, just as a missing name does.
        try {
            return app.saveFastPayment(pmt, name);
        } catch (Exception e) {
            return null;
        }
    }


}
