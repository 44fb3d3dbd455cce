package com.landero.banking.simba;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.landero.banking.simba.activity.StartUp;
import com.landero.banking.simba.activity.hid.helper.HidLog;
import com.landero.banking.simba.utils.IntentHelper;
import com.landero.banking.simba.utils.StringUtils;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Serves both as the error screen and as the process-wide uncaught exception handler. The handler
 * state is static because each screen creates a new instance.
 */
public class GeneralError extends Activity implements Thread.UncaughtExceptionHandler {
	// error message intent extra
	private static final String INTENT_MESSAGE = "errorMessage";

	// activity used to start the error screen from any thread
	private static Activity myCurrentActivity;

	// tag for logging
	private static final String TAG = "GeneralErrorPage";

	// default handler of android
	private static Thread.UncaughtExceptionHandler defaultHandler;

	public GeneralError() {
		if (defaultHandler == null) {
			defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		}
	}

	public GeneralError(Activity currentActivity) {
		setCurrentActivity(currentActivity);

		if (defaultHandler == null) {
			defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		}
	}

	public GeneralError(Fragment fragment) {
		// getActivity() is null while the fragment is detached; that clears the current activity,
		// so uncaught errors go to the platform handler.
		setCurrentActivity(fragment.getActivity());

		if (defaultHandler == null) {
			defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		}
	}

	/**
	 * Sets current activity. This will help with showing error screen when
	 * unhandled exception occurs.
	 * 
	 * @param activity
	 *            current activity
	 */
	public static void setCurrentActivity(Activity activity) {
		myCurrentActivity = activity;
	}

	/**
	 * Called when program dies from uncaught exception. Shows the error screen
	 * if a current activity is known, otherwise passes the error to the
	 * default handler.
	 * 
	 * @param thread
	 *            current thread
	 * 
	 * @param error
	 *            error that has been thrown
	 */
	@Override
	public void uncaughtException(Thread thread, Throwable error) {
		HidLog.e(TAG, "A wild 'Uncaught exeption' appeared!");
		error.printStackTrace();
		if (myCurrentActivity != null) {
			HidLog.e(TAG, "Starting error activity");
			Throwable cause = error.getCause();
			String errorMessage = (cause != null ? cause : error).getMessage();
			if (!StringUtils.isNullOrEmpty(errorMessage)) {
				HidLog.e(TAG, errorMessage);
				errorMessage = myCurrentActivity
						.getString(R.string.common_checkInternetConnection);
			}
			// Passing false finishes the activity and kills the process after starting the error
			// screen, so the failed process does not keep running.
			showErrorActivity(myCurrentActivity, errorMessage, false);
		} else {
			HidLog.e(TAG,
					"No current activity set -> error activity couldn't be started");
			// With no activity to show the screen, the error is handed on unchanged.
			defaultHandler.uncaughtException(thread, error);
		}
	}

	/**
	 * Displays message with throwable stack trace.
	 * 
	 * @param activity
	 *            activity that was active when error occured.
	 * @param e
	 *            exception.
	 * @param showBackButton
	 *            if false, current activity is finished and the process is
	 *            killed.
	 */
	public static void showErrorLog(Activity activity, Exception e,
			boolean showBackButton) {
		String message = throwableToString(e);
		showErrorActivity(activity, message, showBackButton);
	}

	/**
	 * Gets string representation of throwable with stack trace
	 * 
	 * @param e
	 *            throwable
	 * @return exception with stack trace
	 */
	public static String throwableToString(Throwable e) {
		String result = "";
		StringWriter stringWriter = new StringWriter();
		PrintWriter printWriter = new PrintWriter(stringWriter);
		// Gives the same text printStackTrace writes to the log, including any "Caused by"
		// sections.
		e.printStackTrace(printWriter);
		result = stringWriter.toString();
		printWriter.close();

		return result;
	}

	/**
	 * Shows error activity with message
	 * 
	 * @param activity
	 *            activity that was active when error occured.
	 * @param message
	 *            error message.
	 * @param showBackButton
	 *            if false, current activity is finished and the process is
	 *            killed.
	 */
	private static void showErrorActivity(Activity activity, String message,
			boolean showBackButton) {
		// With a null activity nothing is shown and the process keeps running, even when
		// showBackButton is false.
		if (activity != null) {
			// This activity also becomes the one the uncaught handler uses from now on.
			myCurrentActivity = activity;

			Intent intent = new Intent(myCurrentActivity, GeneralError.class);
			intent.putExtra(INTENT_MESSAGE, message);

			myCurrentActivity.startActivity(intent);

			if (!showBackButton) {
				activity.finish();
				android.os.Process.killProcess(android.os.Process.myPid());
				System.exit(1);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loadErrorLayout();
	}

	/**
	 * Loads layout
	 */
	private void loadErrorLayout() {
		setContentView(R.layout.general_error);

		setTitle(getString(R.string.app_name) + " - "
				+ getString(R.string.common_generalErrorTitle));

		String errorMessage = getIntent().getStringExtra(INTENT_MESSAGE);
		// A missing or empty message keeps the layout's own text.
		if (!StringUtils.isNullOrEmpty(errorMessage)) {
			TextView messageTextView = (TextView) findViewById(R.id.generalError_errorText);
			messageTextView.setText(errorMessage);
		}
	}

	public void refresh(View view) {
		IntentHelper.startActivity(this, StartUp.class);
	}

	@Override
	public void onBackPressed() {
		// Back never returns to the screen that failed; it always restarts from StartUp.
		refresh(null);
	}

}
