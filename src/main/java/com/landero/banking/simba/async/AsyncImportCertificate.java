/*
 * Imports a certificate file with its password in the background, reporting to a
 * CertificatesImport activity that can be detached and attached again. A progress dialog is shown
 * before the work; afterwards it is dismissed, the activity receives the boolean outcome, and the
 * outcome is kept along with a finished flag for later queries.
 */
package com.landero.banking.simba.async;

import android.os.AsyncTask;

import com.landero.banking.mobile.interfaces.IApplication;
import com.landero.banking.mobile.interfaces.IApplicationSettings;
import com.landero.banking.simba.R;
import com.landero.banking.simba.activity.CertificatesImport;
import com.google.inject.Injector;

public class AsyncImportCertificate extends AsyncTask<String, Void, Boolean> {

	private CertificatesImport activity;
	private boolean result;
	private boolean isFinished;

	public AsyncImportCertificate(CertificatesImport activity) {
		attach(activity);
	}

	public void detach() {
		activity = null;
	}

	public void attach(CertificatesImport activity) {
		this.activity = activity;
	}

	public boolean isFinished() {
		return isFinished;
	}

	public void showProgressDialog() {
		this.activity.showProgressDialog(R.string.certificate_import_executing);
	}

	@Override
	protected Boolean doInBackground(String... params) {
		Injector injector = activity.getInjector();
		IApplicationSettings iSettings = injector
				.getInstance(IApplicationSettings.class);
		IApplication iApp = injector.getInstance(IApplication.class);
		String path = null;
		String pass = null;

		// Path and password are read only when at least two parameters are given; otherwise both
		// stay null and are passed on as null.
		if (params.length > 1) {
			path = params[0];
			pass = params[1];
		}
		long id = iApp.storeCertificateInMemory(path, pass);
		// storeCertificateInMemory signals failure with -1; any other id counts as success.
		result = (id != -1);
		return result;
	}

	@Override
	protected void onPreExecute() {
		showProgressDialog();
		super.onPreExecute();
	}

	@Override
	protected void onPostExecute(Boolean result) {
		activity.dismissProgressDialog();
		activity.storedCertificate(result);
		isFinished = true;
		super.onPostExecute(result);
	}

	public boolean getResult() {
		return result;
	}
}
