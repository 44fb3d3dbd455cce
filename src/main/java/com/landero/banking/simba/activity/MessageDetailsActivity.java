package com.landero.banking.simba.activity;

import android.os.AsyncTask;
import android.os.Bundle;

import com.landero.banking.simba.GeneralError;
import com.landero.banking.simba.R;
import com.landero.banking.simba.utils.IntentHelper;
import com.landero.banking.simba.utils.ViewUtils;

/**
 * Shows the text of one message, given in the "BODY" extra, and marks the message with the "ID" extra read.
 */
public class MessageDetailsActivity extends BaseSimbaActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Thread.setDefaultUncaughtExceptionHandler(new GeneralError(this));
		if (!IntentHelper.checkApplicationClass(this)) {
			return;
		}
		setContentView(R.layout.simple_text_page);
		ViewUtils.setText(this, R.id.header_Title, R.string.messages_title);
		ViewUtils.setText(this, R.id.simpleTextPage_text, getIntent().getStringExtra("BODY"));
		AsyncTask.execute(() -> app.markMessageAsRead(getIntent().getStringExtra("ID")));
	}
}
