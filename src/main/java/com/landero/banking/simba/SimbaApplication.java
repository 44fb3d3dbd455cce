package com.landero.banking.simba;

import android.content.Context;

import com.landero.banking.simba.activity.hid.crypto.PreferenceCryptoUtil;
import com.google.inject.Module;

import java.util.List;

import roboguice.application.RoboApplication;

/**
 * The Android application: gives RoboGuice the app's bindings (SimbaModule) and keeps the
 * application context for code that has no context of its own.
 */
public class SimbaApplication extends RoboApplication {
	private static Context context;

	private PreferenceCryptoUtil preferenceCryptoUtil;

	@Override
	public void onCreate() {
		super.onCreate();
		context = this;
	}

	@Override
	protected void addApplicationModules(List<Module> modules) {
		modules.add(new SimbaModule());
	}

	public static Context getContext() {
		return context;
	}

	public static String getAppVersion() {
		return BuildConfig.VERSION_NAME;
	}

	/**
	 * Created on first use, since it opens the keystore key.
	 */
	public synchronized PreferenceCryptoUtil getPreferenceCryptoUtil() {
		if (preferenceCryptoUtil == null) {
			preferenceCryptoUtil = new PreferenceCryptoUtil(this);
		}
		return preferenceCryptoUtil;
	}
}
