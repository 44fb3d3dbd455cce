package com.landero.banking.simba;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.landero.banking.mobile.interfaces.IApplicationSettings;
import com.landero.stub.keystore.AndroidKeyStoreProvider;

import java.security.Security;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

import roboguice.inject.InjectorProvider;

/** Drives the app under Robolectric as Android and a user would: launch, follow started screens, read texts. */
public final class AppDriver {

    private AppDriver() {
    }

    /** Registers the device keystore stand-in, as Android registers its own provider. */
    public static void registerDeviceKeystore() {
        if (Security.getProvider("AndroidKeyStore") == null) {
            Security.addProvider(new AndroidKeyStoreProvider());
        }
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    public static <T> T inject(Class<T> type) {
        return ((InjectorProvider) context()).getInjector().getInstance(type);
    }

    /** Points the settings rows of a bank at a bank server on this machine (read by the app's start). */
    public static void pointBankAt(String bank, String url) {
        IApplicationSettings settings = inject(IApplicationSettings.class);
        String prefix = "Settings." + bank + ".";
        settings.setAppSetting(prefix + "ConnectionPoint", url);
        settings.setAppSetting(prefix + "WebVirtualDirectory", "/ws");
        settings.setAppSetting(prefix + "WebVirtualDirectoryTokens", "/ts");
        settings.setAppSetting(prefix + "WebTokenData", url + "/");
        settings.setAppSetting(prefix + "WebBranchOfficesOffice", url + "/rss/poslovalnice");
        settings.setAppSetting(prefix + "WebBranchOfficesAtm", url + "/rss/bankomati");
        settings.setAppSetting(prefix + "WebBranchOfficesSef", url + "/rss/sefi");
    }

    /** Launches the manifest's launcher activity, as Android does. */
    public static Activity launch() {
        Intent intent = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        assertNotNull("no launcher activity in the manifest", intent);
        return start(intent);
    }

    /** Creates, starts and resumes the activity an intent names. */
    public static Activity start(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Opens the next screen that an activity started. */
    public static Activity next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(from.getClass().getSimpleName() + " started no screen", intent);
        return start(intent);
    }

    /** Taps an environment (PRODUCTION, PILOT, TEST, DEVELOPMENT) in the chooser and opens the screen it starts. */
    public static Activity chooseEnvironment(Activity chooser, String environment) {
        ListView list = chooser.findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            if (environment.equals(list.getItemAtPosition(i))) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return next(chooser);
            }
        }
        throw new AssertionError("no environment " + environment);
    }

    /** Runs what the main thread has queued, waiting for background tasks that post back to it. */
    public static void idle() {
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts a screen shows, in layout order. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
