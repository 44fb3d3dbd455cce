/*
 * Fetches the UPN purpose codes of the active bank in the background. Back on the main thread, it
 * seeds the storage with them when the storage holds none, then pushes the storage's list to an
 * optional adapter. All three collaborators are held weakly, so a collected context skips the
 * fetch and a collected storage or adapter skips its step.
 */
package com.landero.banking.simba.async;

import android.content.Context;
import android.os.AsyncTask;

import com.landero.banking.mobile.interfaces.IApplication;
import com.landero.banking.mobile.interfaces.IPaymentUpnPurposeCode;
import com.landero.banking.simba.activity.adapter.UpnPurposeCodesAdapter;
import com.landero.banking.simba.activity.storage.UpnPurposeCodesStorage;

import java.lang.ref.WeakReference;
import java.util.List;

import roboguice.inject.InjectorProvider;

public class AsyncGetUpnPurposeCodes extends AsyncTask<String, Void, List<IPaymentUpnPurposeCode>> {

	private String TAG = getClass().getSimpleName();

	private WeakReference<UpnPurposeCodesAdapter> adapterReference;
	private WeakReference<UpnPurposeCodesStorage> storageReference;
	private WeakReference<Context> contextReference;

	public AsyncGetUpnPurposeCodes(UpnPurposeCodesStorage storage,
			UpnPurposeCodesAdapter adapter, Context context){
		// A null adapter is allowed; adapterReference then stays null and onPostExecute skips the
		// adapter update.
		adapterReference = (adapter != null) ? new WeakReference<UpnPurposeCodesAdapter>(adapter) : null;
		storageReference = new WeakReference<UpnPurposeCodesStorage>(storage);
		contextReference = new WeakReference<Context>(context);
	}

	@Override
	protected List<IPaymentUpnPurposeCode> doInBackground(String... params) {
		// A collected context fetches nothing.
		Context context = contextReference.get();
		if (context == null) {
			return null;
		}
		IApplication iApp = ((InjectorProvider)context.getApplicationContext())
				.getInjector().getInstance(IApplication.class);
		return iApp.getUpnPurposeCodes(iApp.getActiveBank());
	}

	@Override
	protected void onPostExecute(List<IPaymentUpnPurposeCode> data) {
		super.onPostExecute(data);
		UpnPurposeCodesStorage storage = storageReference.get();
		List<IPaymentUpnPurposeCode> codes = storage != null ? storage.getList() : null;
		
		// Fetched codes are stored only when the storage list is null or empty and the fetch
		// returned at least one code, so an existing list wins over fresh data; with a collected
		// storage the adapter gets null.
		if(storage != null && (codes == null || codes.size() == 0) && data != null && data.size() > 0 ){
			storage.store(data);
			codes = data;
		}
		if(adapterReference != null){
			UpnPurposeCodesAdapter adapter = adapterReference.get();
			if(adapter != null){
				adapter.setItems(codes);
				adapter.notifyDataSetChanged();
			}
		}
		
	}

}
