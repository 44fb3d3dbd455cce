/*
 * Authenticates against a bank with the given credentials in the background while a progress
 * dialog is shown. The bank, credentials, context and handler are held weakly; if the bank or the
 * credentials are gone, the task returns an empty LoginResponseData instead of logging in. On
 * completion the dialog closes and, if the handler and credentials still exist, one message
 * carries the login result code and the certificate id of the credentials.
 */
package com.landero.banking.simba.async;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import com.landero.android.security.ILoginResponseData;
import com.landero.android.security.LoginResponseData;
import com.landero.banking.mobile.interfaces.IBank;
import com.landero.banking.mobile.interfaces.ILoginCredentials;
import com.landero.banking.simba.R;
import com.landero.banking.simba.utils.IntentHelper;
import com.landero.banking.simba.utils.ProgressDialogUtils;

import java.lang.ref.WeakReference;

/**
 * AsyncLogin asynchronous task for bank login authentication
 */
public class AsyncLogin extends AsyncTask<String, Void, ILoginResponseData> {

    private String TAG = getClass().getSimpleName();

    private WeakReference<ILoginCredentials> bankCredentials;
    private WeakReference<Context> contextReference;
    private WeakReference<Handler> handlerReference;
    private WeakReference<IBank> bankReference;

    private ProgressDialogUtils progressBar;

    public AsyncLogin(IBank bank, ILoginCredentials creds, Handler handler, Context context) {
        handlerReference = new WeakReference<>(handler);
        contextReference = new WeakReference<>(context);
        bankReference = new WeakReference<>(bank);
        bankCredentials = new WeakReference<>(creds);
        // The dialog is built here with the login text, so the context must be non-null at
        // construction even though it is held weakly afterwards.
        progressBar = new ProgressDialogUtils(context, context.getString(R.string.login_executing));
    }

    // Background Thread
    @Override
    protected ILoginResponseData doInBackground(String... args) {

        IBank bank = bankReference.get();
        // Starting from a fresh LoginResponseData means a skipped login still returns an object.
        ILoginResponseData response = new LoginResponseData();
        ILoginCredentials credent = bankCredentials.get();
        if (bank != null && credent != null) {
            response = bank.login(credent);
        }
        return response;
    }

    @Override
    protected void onPreExecute() {

        Context context = contextReference.get();
        if (context != null) {
            // Show Progress dialog
            progressBar.showProgress();
        }
    }

    @Override
    protected void onCancelled() {
        progressBar.closeProgress();
        super.onCancelled();
    }

    @Override
    protected void onPostExecute(ILoginResponseData result) {
        super.onPostExecute(result);

        // Close Progress dialog
        progressBar.closeProgress();

        Handler handler = handlerReference.get();
        ILoginCredentials creds = bankCredentials.get();
        if(handler != null && creds != null) {
            // Return the login result code and the selected certificate id to the main thread
            handler.sendMessage(IntentHelper.setMessageString(IntentHelper.getMessage("loginResult",
                    result.getLoginResult()),"selectedCertificate",creds.getCertificateId()));
        }
    }
}
