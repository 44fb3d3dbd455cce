package com.landero.banking.simba.async;

import android.content.Context;

import com.landero.banking.mobile.interfaces.IHidMigrationData;
import com.landero.banking.simba.classes.AsyncCallback;

/**
 * AsyncTask class for retrieving HID migration data.
 */
public class AsyncGetHidMigrationData extends AsyncTaskEx<Void, Void, IHidMigrationData>
{
    /**
     * Constructor
     * @param callback Callback interface for calling the clients from Activities
     * @param context The context of the Activity
     */
    public AsyncGetHidMigrationData(AsyncCallback<IHidMigrationData> callback, Context context)
    {
        super(callback, context);
    }

    /**
     * Request processing
     * @param params Void
     * @return HID migration data
     */
    @Override
    protected IHidMigrationData doInBackground(Void... params)
    {
        // The application's value is returned unchanged as the task result, null included, with no
        // checks here.
        return app.getHidMigrationData();
    }
}
