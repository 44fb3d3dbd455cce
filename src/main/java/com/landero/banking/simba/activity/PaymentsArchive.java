/*
 * Lists archived payments with a search icon in the header that opens
 * PaymentsArchiveSearchActivity. The list machinery comes from BasePaymentList, which gets its
 * adapter from getAdapter. getAdapter builds the adapter once over the cached archive storage. It
 * starts a background fetch only when that storage is not fresh and no progress dialog was carried
 * over from a configuration change.
 */
package com.landero.banking.simba.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.ListAdapter;

import com.landero.banking.mobile.interfaces.IPaymentArchiveSearch;
import com.landero.banking.simba.R;
import com.landero.banking.simba.activity.adapter.PaymentsArchiveAdapter;
import com.landero.banking.simba.activity.data.ProgressStorage;
import com.landero.banking.simba.activity.storage.Data;
import com.landero.banking.simba.activity.storage.PaymentsArchiveStorage;
import com.landero.banking.simba.async.AsyncGetPaymentsArchiveSearch;
import com.landero.banking.simba.classes.AsyncCallback;
import com.landero.banking.simba.utils.DialogUtils;

public class PaymentsArchive extends BasePaymentList implements OnClickListener {
	
	private ImageView ivSearch;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setExtraForArchivePayment = true;
		
		initLayout();
		initListeners();
	}
	
	private void initLayout() {
		ivSearch = (ImageView) findViewById(R.id.header_search);
		ivSearch.setVisibility(View.VISIBLE);
	}
	
	private void initListeners() {
		ivSearch.setOnClickListener(this);
	}

	@Override
	protected ListAdapter getAdapter() {
		PaymentsArchiveStorage storage = Data.paymentsArchive(this);
		// The adapter is created on the first call and reused afterwards; the fetch check below
		// still runs on every call.
		if (adapter == null) {
			adapter = new PaymentsArchiveAdapter(this, R.layout.payment_list_archive_payment_item, storage, true);
		}

		// A retained ProgressStorage showing progress means a fetch is already running, so none is
		// started here.
		ProgressStorage progressData = (ProgressStorage) getLastNonConfigurationInstance();
		final Context ctx = this;
		if ((progressData == null || !progressData.isShowingProgress) && !storage.isDataFresh()) {
			AsyncCallback<IPaymentArchiveSearch> callback = new AsyncCallback<IPaymentArchiveSearch>() {

				@Override
				public void OnCallback(IPaymentArchiveSearch result) {
					super.OnCallback(result);
					// A null result leaves the adapter's current payments unchanged.
					if (result != null) {
						((PaymentsArchiveAdapter) adapter).setPayments(result.getPaymentsArchive());
					}
				}

				@Override
				public void OnProgressStart() {
					super.OnProgressStart();
					DialogUtils.showProgress(R.string.paymentsArchive_executing, ctx);
				}

				@Override
				public void OnProgressEnd() {
					super.OnProgressEnd();
					DialogUtils.hideProgress();
				}

			};

			// The task gets the application context, while the progress dialog uses the activity
			// context captured in ctx.
			AsyncGetPaymentsArchiveSearch task = new AsyncGetPaymentsArchiveSearch(callback, getApplicationContext());
			task.execute();
		}

		return adapter;
	}
	
	@Override
	public void onClick(View v) {
		// Only the header search icon is registered with this listener.
		if (v.getId() == R.id.header_search) {
			startActivity(new Intent(this, PaymentsArchiveSearchActivity.class));
		}
	}
	
	@Override
	protected int getTitleResource() {
		return R.string.paymentList_archive_title;
	}
}
