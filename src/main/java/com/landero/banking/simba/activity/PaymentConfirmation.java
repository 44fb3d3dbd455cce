/*
 * Shows the outcome of a submitted payment or transfer and lets the user save it as a template.
 * onResume reads the success, queue and error extras from the launching intent to pick which
 * result panel, header and dialogs to show. On success it clears the cached data and reloads
 * accounts. onSaveTemplate rebuilds the payment from the same intent extras and saves it in the
 * background, with progress and a result dialog. Leaving, whether by back or by the new-payment
 * and back buttons, always sets RESULT_OK and finishes.
 */
package com.landero.banking.simba.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.landero.banking.mobile.interfaces.IPayment;
import com.landero.banking.simba.GeneralError;
import com.landero.banking.simba.R;
import com.landero.banking.simba.activity.data.InternalTransferStorage;
import com.landero.banking.simba.activity.data.UpnPaymentStorage;
import com.landero.banking.simba.activity.fragments.MenuFragment;
import com.landero.banking.simba.activity.storage.Data;
import com.landero.banking.simba.async.AsyncSaveNewTemplate;
import com.landero.banking.simba.classes.AsyncCallback;
import com.landero.banking.simba.classes.MyDialog;
import com.landero.banking.simba.utils.DialogUtils;
import com.landero.banking.simba.utils.IntentHelper;
import com.landero.banking.simba.utils.StringUtils;
import com.landero.banking.simba.utils.ViewHelper;
import com.landero.banking.simba.utils.ViewUtils;

import java.net.URLEncoder;

public class PaymentConfirmation extends BaseSimbaActivity {
	/**
	 * Intent extra keys read in onResume and onSaveTemplate; the error extra's exact value is
	 * compared with INTERNAL_ERROR_REDIRECT_STRING.
	 */
	protected static final String PAYMENT_QUEUE = "upnPaymentQueue";
	protected static final String PAYMENT_ERROR = "paymentError";
	protected static final String PAYMENT_SUCCESS = "paymentSuccess";
	protected static final String UPN_PAYMENT = "upnPayment";
	protected static final String INTERNAL_ERROR_REDIRECT_STRING = "POGODBA NE OBSTAJA";

	private boolean isWaitQueue;
	private String error;
	private	boolean isSuccess;
	@SuppressWarnings("unused")
	private boolean isEditPayment;

	/**
	 * Set only when the confirmation is for a UPN payment, otherwise reset to null on each resume.
	 */
	private UpnPaymentStorage storage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Thread.setDefaultUncaughtExceptionHandler(new GeneralError(this));
		if (!IntentHelper.checkApplicationClass(this)) return;
		setContentView(R.layout.payment_confirmation);
	}

	@Override
	protected void onResume() {
		// State is read again on every resume, so a new intent delivered to this activity changes
		// the screen the next time it is shown.
		isSuccess = IntentHelper.getBoolean(getIntent(), PAYMENT_SUCCESS);
		isWaitQueue = IntentHelper.getBoolean(getIntent(), PAYMENT_QUEUE);
		error = IntentHelper.getString(getIntent(), PAYMENT_ERROR);

		if (getIntent().hasExtra("EDIT_PAYMENT")) {
			isEditPayment = getIntent().getBooleanExtra("EDIT_PAYMENT", false);
		}

		// The three panels are mutually exclusive: success+queue shows only the wait-queue panel,
		// success without queue shows only the success panel, and any non-success shows the
		// failure panel whatever the queue flag says.
		View successView = findViewById(R.id.paymentConfirmation_success);
		successView.setVisibility(isSuccess && !isWaitQueue ? View.VISIBLE : View.GONE);

		View successWaitQueueView = findViewById(R.id.paymentConfirmation_wait_queue);
		successWaitQueueView.setVisibility(isSuccess && isWaitQueue ? View.VISIBLE : View.GONE);

		View failureView = findViewById(R.id.paymentConfirmation_failure);
		failureView.setVisibility(isSuccess ? View.GONE : View.VISIBLE); 

		// The failure label is overwritten only when a non-empty error arrived; otherwise it keeps
		// the layout's default text.
		if (!isSuccess && !StringUtils.isNullOrEmpty(error)) {
			TextView errorLabel = (TextView) failureView.findViewById(R.id.paymentConfirmation_failure_error);
			errorLabel.setText(error);
		}

		boolean isUpnPayment = IntentHelper.getBoolean(getIntent(), UPN_PAYMENT);

		findViewById(R.id.paymentConfirmation_saveTemplateLayout).setVisibility(isSuccess ? View.VISIBLE : View.GONE);

		// Pre-fills the template name field when the caller passed one, so the user can save
		// without typing.
		if (isSuccess) {
			Intent i = getIntent();
			if (i.hasExtra("TEMPLATE_NAME")) {
				TextView tv = (TextView) findViewById(R.id.paymentConfirmation_saveTemplateName);
				tv.setText(i.getExtras().getString("TEMPLATE_NAME"));
			}
		}

		View header = findViewById(R.id.paymentConfirmation_header);
		if (isUpnPayment) {
			ViewHelper.setHeader(header, R.drawable.gbkr_bank_icon, R.string.upnPayment_title, this);
			storage = new UpnPaymentStorage(this);
			storage.saveFromIntent(getIntent());
		} else {
			// Header choice: UPN flag first, then the prepaidCards extra, else internal transfer.
			if (isPrepaidCardTransfer()) {
				ViewHelper.setHeader(header, R.drawable.gbkr_bank_icon, R.string.prepaidCardsTransfer_title, this);
			} else {
				ViewHelper.setHeader(header, R.drawable.gbkr_bank_icon, R.string.internalTransfer_title, this);
			}
			this.storage = null;
		}

		// brisanje zacasnih podatkov
		if (isSuccess) {
			// Cached data is dropped after a successful payment and accounts are fetched again, so
			// balances on the following screens reflect the payment.
			Data.clear(this);
			Data.accounts(this).retrieve(null, this);
		} else {
			// Only a non-UPN failure whose error exactly equals the redirect string opens this
			// dialog; its OK button starts InternalTransfer and closes this screen with RESULT_OK.
			if (!isUpnPayment && !StringUtils.isNullOrEmpty(error) && error.equals(INTERNAL_ERROR_REDIRECT_STRING)) {
				final MyDialog dialog = new MyDialog(
						R.string.alertTitle, R.string.dialogPayment_redirecting, this, false);
				dialog.setOkButtonText(getString(R.string.common_acceptButton));
				final Context ref = this;
				dialog.setOnClickListeners(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						IntentHelper.startActivity(ref, InternalTransfer.class);
						setResult(RESULT_OK);
						finish();
					}
				},null);

				dialog.show();
			}
		}

		// Called last, after all views and dialogs for this resume are set up.
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		setResult(RESULT_OK);
		finish();
	}

	public void onNewPayment(View view) {
		backToPaymentList();
	}

	public void onSaveTemplate(View view) {
		// An empty or missing name stops here with a toast and no request is sent.
		String templateName = ViewUtils.getEdit(this, R.id.paymentConfirmation_saveTemplateName);
		if (StringUtils.isNullOrEmpty(templateName)) {
			ViewUtils.showToast(R.string.paymentConfirmation_saveMissingName, Gravity.BOTTOM, this);
		} else {
			IPayment transfer;
			// The payment to save is rebuilt from the intent extras using the storage class
			// matching the payment type.
			if (IntentHelper.getBoolean(getIntent(), UPN_PAYMENT)) {
				UpnPaymentStorage storage = new UpnPaymentStorage(this);
				storage.saveFromIntent(getIntent());
				transfer = storage.getUpnPayment();
			} else {
				InternalTransferStorage storage2 = new InternalTransferStorage();
				storage2.saveFromIntent(getIntent());
				transfer = storage2.getPaymentInternalTransfer();
			}
			final MyDialog dialogOk = new MyDialog(
					R.string.alertTitle, R.string.paymentConfirmation_TemplateSaved, this,false);
			final MyDialog dialogFail = new MyDialog(
					R.string.alertTitle, R.string.paymentConfirmation_TemplateNotSaved, this,false);
			dialogOk.setOkButtonText(getString(R.string.common_acceptButton));
			dialogFail.setOkButtonText(getString(R.string.common_acceptButton));
			dialogOk.setOnClickListeners(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dialogOk.dismiss();					
				}
			}, null);
			
			dialogFail.setOnClickListeners(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dialogFail.dismiss();					
				}
			}, null);

			final PaymentConfirmation ref = this;
			AsyncSaveNewTemplate createTemplate = new AsyncSaveNewTemplate(new AsyncCallback<String>() {

				@Override
				public void OnCallback(String result) {
					super.OnCallback(result);
					// Only a result equal to "OK", ignoring case, counts as saved; null or any
					// other text shows the failure dialog.
					if(result !=null && result.equalsIgnoreCase("OK")) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Hiding the save layout on the UI thread prevents saving the same
								// template twice.
								View layout = findViewById(R.id.paymentConfirmation_saveTemplateLayout);
								layout.setVisibility(View.GONE);

							}
						});
						dialogOk.show();
					} else {						
						dialogFail.show();
					}
				}

				@Override
				public void OnCancelled() {
					super.OnCancelled();
					DialogUtils.hideProgress();
				}

				@Override
				public void OnProgressStart() {
					super.OnProgressStart();
					DialogUtils.showProgress(getString(R.string.paymentConfirmation_TemplateSavingProgress), ref);
				}

				@Override
				public void OnProgressEnd() {
					super.OnProgressEnd();
					DialogUtils.hideProgress();
					// The quick-payments cache is cleared after each save attempt so the template
					// list is loaded again.
					Data.quickPayments(PaymentConfirmation.this).clear();
				}
			}, transfer, this);
			try {
				// The name is form-URL-encoded before it is sent, e.g. "My rent" becomes
				// "My+rent".
				templateName = URLEncoder.encode(templateName, "UTF-8");
			} catch (Exception ex) {
				// can never happen in Android
				}
			createTemplate.execute(templateName);
		}
	}

	public void goBack(View view) {
		backToPaymentList();
	}

	private void backToPaymentList() {
		setResult(RESULT_OK);

		// Opens the menu screen with the ActivatePaymentsTab action, then finishes this screen.
		Intent startIntent = new Intent(this, MenuFragment.class);
		startIntent.setAction("ActivatePaymentsTab");
		startActivity(startIntent);

		finish();
	}

	public boolean isPrepaidCardTransfer() {
		Intent intent = getIntent();
		// Missing extra defaults to false, i.e. an internal transfer header.
		return intent.getBooleanExtra("prepaidCards", false);
	}

}
