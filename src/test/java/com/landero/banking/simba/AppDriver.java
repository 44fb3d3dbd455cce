package com.landero.banking.simba;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.DatePicker;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.landero.banking.mobile.interfaces.IApplication;
import com.landero.banking.mobile.interfaces.IApplicationSettings;
import com.landero.banking.simba.activity.hid.storage.SharePreferenceStorage;
import com.landero.stub.bank.BankServer;
import com.landero.stub.keystore.AndroidKeyStoreProvider;

import java.security.Security;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import roboguice.inject.InjectorProvider;

/** Drives the app under Robolectric as Android and a user would: launch, follow started screens, read texts. */
public final class AppDriver {

    private static BankServer bank;
    private static final Map<Activity, ActivityController<? extends Activity>> controllers = new WeakHashMap<>();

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
        return start(intent, null);
    }

    /** The same, for a screen started for a result by caller (its getCallingActivity()). */
    private static Activity start(Intent intent, Activity caller) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
            if (caller != null) {
                shadowOf(controller.get()).setCallingActivity(caller.getComponentName());
            }
            controller.setup();
            controllers.put(controller.get(), controller);
            idle();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Returns to a screen after the ones above it finished: stopped (its state saved) when covered, restarted now. */
    public static Activity back(Activity screen) {
        controllers.get(screen).pause().stop().saveInstanceState(new Bundle()).restart().start().resume();
        idle();
        return screen;
    }

    /** Turns the device: Android recreates the screen. */
    public static Activity rotate(Activity screen) {
        ActivityController<? extends Activity> controller = controllers.remove(screen).recreate();
        controllers.put(controller.get(), controller);
        idle();
        return controller.get();
    }

    /** Returns to a screen that started another one for a result, handing it the result the finished one set. */
    public static Activity back(Activity screen, Activity finished) {
        shadowOf(screen).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        return back(screen);
    }

    /** The life-cycle driver of a started screen (to pause and resume it). */
    public static ActivityController<? extends Activity> controller(Activity screen) {
        return controllers.get(screen);
    }

    /** Opens the next screen that an activity started. */
    public static Activity next(Activity from) {
        IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(from.getClass().getSimpleName() + " started no screen", intent);
        return start(intent, started != null && started.intent == intent && started.requestCode >= 0 ? from : null);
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

    /** The bank server stand-in on 127.0.0.1, started if none runs (stopBank() in @AfterClass: a fresh one per class). */
    public static BankServer bank() {
        try {
            return bank != null ? bank : (bank = BankServer.start(0));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    public static void stopBank() {
        if (bank != null) {
            bank.stop();
            bank = null;
        }
    }

    /**
     * From the start to the Login screen: the active bank's settings point at the stand-in and the login type Login
     * stored last (PASS, TOKEN or CERT) is set, the TEST environment is picked and First's login button tapped.
     */
    public static Activity openLogin(String loginType) {
        return openLogin(loginType, context().getString(R.string.defaultBank));
    }

    /** As openLogin(loginType), with a bank the app's own setActiveBank makes active after the start set the default. */
    public static Activity openLogin(String loginType, String bankName) {
        registerDeviceKeystore();
        pointBankAt(bankName, "http://127.0.0.1:" + bank().getPort());
        inject(IApplicationSettings.class).setAppSetting("UserLoginTypeKey", loginType);
        Activity first = chooseEnvironment(next(launch()), "TEST");
        inject(IApplication.class).setActiveBank(bankName);
        click(first, R.string.login_okButton);
        return next(first);
    }

    /**
     * Logs in with username and password from the start and returns the main screen (MenuFragment). The device is
     * marked as having completed the mobile token's activation (the menu shows its tabs only then; the activation
     * itself needs the token provisioning service, which this host lacks).
     */
    public static Activity loginWithPassword(String user, String password) {
        return loginWithPassword(context().getString(R.string.defaultBank), user, password);
    }

    /** As loginWithPassword(user, password) to another bank, e.g. "Demo" (its bundled data, no server). */
    public static Activity loginWithPassword(String bankName, String user, String password) {
        new SharePreferenceStorage().setHidActivationCompleted(context(), true);
        Activity login = openLogin("PASS", bankName);
        type(login, R.id.login_username_otp, user);
        type(login, R.id.login_password, password);
        click(login, R.id.login_button);
        return next(login);
    }

    /**
     * Logs in with username and the token's current code (credentials type 2, which may send payments) from the
     * start and returns the main screen. The Login screen is reached while the mobile token is not yet activated;
     * the device is then marked as activated, as loginWithPassword does, so the menu shows its tabs.
     */
    public static Activity loginWithToken(String user, String hexSecret) {
        new SharePreferenceStorage().setHidActivationCompleted(context(), false);
        Activity login = openLogin("TOKEN");
        type(login, R.id.login_key, user);
        type(login, R.id.login_code, BankServer.otp(hexSecret, System.currentTimeMillis()));
        click(login, R.id.login_button_otp);
        new SharePreferenceStorage().setHidActivationCompleted(context(), true);
        return next(login);
    }

    public static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** Clicks the view with an id, or else the visible view showing a string resource's text, as a finger would, and idles. */
    public static void click(Activity activity, int idOrText) {
        View view = activity.findViewById(idOrText);
        if (view == null) {
            String text = activity.getString(idOrText);
            ArrayList<View> found = new ArrayList<>();
            activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            found.removeIf(v -> !v.isShown());
            assertNotNull("no view shows " + text, view = found.isEmpty() ? null : found.get(0));
        }
        // a finger on a label lands on the nearest clickable view around it
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        // a toggle or checkbox answers by changing its state, with no click listener
        assertTrue("nothing clickable at " + activity.getResources().getResourceEntryName(idOrText),
                view.performClick() || view instanceof CompoundButton);
        idle();
    }

    /** Types digits on a PIN pad (HidPasswordActivity's keys) and idles. */
    public static void pin(Activity pad, String digits) {
        int[] keys = {R.id.btnZero, R.id.btnOne, R.id.btnTwo, R.id.btnThree, R.id.btnFour, R.id.btnFive, R.id.btnSix,
                R.id.btnSeven, R.id.btnEight, R.id.btnNine};
        for (char digit : digits.toCharArray()) {
            pad.findViewById(keys[digit - '0']).performClick();
        }
        idle();
    }

    /** Clicks the list row that shows exactly this text, as a finger on it would, and idles. */
    public static void clickRow(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            View row = view;
            while (row.getParent() instanceof View && !(row.getParent() instanceof AdapterView)) {
                row = (View) row.getParent();
            }
            if (view.isShown() && text.contentEquals(((TextView) view).getText()) && row.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) row.getParent();
                int position = list.getPositionForView(row);
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
                idle();
                return;
            }
        }
        throw new AssertionError("no row shows " + text);
    }

    /** Picks a day in a DateSpinner as a user would: taps its field, turns the dialog's picker to the day, taps OK. */
    public static void pickDate(Activity activity, int dateSpinner, Calendar day) {
        activity.findViewById(dateSpinner).findViewById(R.id.dateSpinner_edit).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        DatePicker picker = (DatePicker) ((ViewGroup) dialog.findViewById(R.id.dialog_entryField)).getChildAt(0);
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        dialog.findViewById(R.id.dialog_button_accept).performClick();
        idle();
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
        return texts(activity.getWindow().getDecorView());
    }

    /** The texts a view (a dialog's decor view, a list row) shows, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    /** The texts of the dialog that shows last (title, message, buttons); empty when none shows. */
    public static List<String> dialogTexts() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? texts(dialog.getWindow().getDecorView()) : new ArrayList<>();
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
