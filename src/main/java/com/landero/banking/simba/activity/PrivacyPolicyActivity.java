/*
 * Builds a static text page: the shared simple_text_page layout with the privacy button's label as
 * header and the policy text below it.
 */
package com.landero.banking.simba.activity;

import android.os.Bundle;

import com.landero.banking.simba.GeneralError;
import com.landero.banking.simba.R;
import com.landero.banking.simba.utils.ViewUtils;

/**
 * Shows the privacy policy. Opened from the first screen, before login.
 */
public class PrivacyPolicyActivity extends BaseSimbaActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Installs GeneralError as the default handler for uncaught exceptions on every thread,
		// not only this screen's.
		Thread.setDefaultUncaughtExceptionHandler(new GeneralError(this));
		setContentView(R.layout.simple_text_page);
		ViewUtils.setText(this, R.id.header_Title, R.string.btn_privacy);
		ViewUtils.setText(this, R.id.simpleTextPage_text, R.string.privacyPolicy_text);
	}
}
