/*
 * Loads the statements of one card for the active bank in the background and wires the callback
 * around the task's lifecycle. Progress starts before the work; afterwards the callback receives
 * the list and only then is progress ended; a cancelled task ends progress without delivering a
 * result.
 */
package com.landero.banking.simba.async;

import android.content.Context;
import android.os.AsyncTask;

import com.landero.banking.mobile.interfaces.IApplication;
import com.landero.banking.mobile.interfaces.ICard;
import com.landero.banking.mobile.interfaces.ICardStatement;
import com.landero.banking.simba.classes.AsyncCallback;

import java.util.List;

import roboguice.inject.InjectorProvider;

public class AsyncGetStatementsList extends
		AsyncTask<ICard, Void, List<ICardStatement>> {

	AsyncCallback<List<ICardStatement>> mCallback;
	IApplication app;

	public AsyncGetStatementsList(
			AsyncCallback<List<ICardStatement>> mCallback, Context mcontext) {
		// The application context must implement InjectorProvider, or this cast throws
		// ClassCastException at construction.
		this.app = ((InjectorProvider) mcontext.getApplicationContext())
				.getInjector().getInstance(IApplication.class);
		this.mCallback = mCallback;
	}

	protected List<ICardStatement> doInBackground(ICard... params) {
		// Only the first card passed to execute is used; any further cards are ignored.
		return app.getCardStatementsList(app.getActiveBank(), params[0]);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		mCallback.OnProgressStart();
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		mCallback.OnProgressEnd();
	}

	@Override
	protected void onPostExecute(List<ICardStatement> result) {
		super.onPostExecute(result);
		mCallback.OnCallback(result);
		mCallback.OnProgressEnd();
	}
}
