/*
 * Loads reminders as a map from String keys to Integer values in the background through the app
 * field of AsyncTaskEx, handing the callback and context to it.
 */
package com.landero.banking.simba.async;

import android.content.Context;

import com.landero.banking.simba.classes.AsyncCallback;

import java.util.Map;

public class AsyncGetReminders extends AsyncTaskEx<Void, Void, Map<String, Integer>> {

    public AsyncGetReminders (AsyncCallback<Map<String, Integer>> mCallback, Context mcontext) {
        super(mCallback, mcontext);
    }

    @Override
    protected Map<String, Integer> doInBackground(Void... params) {
        return app.getReminders();
    }
}
