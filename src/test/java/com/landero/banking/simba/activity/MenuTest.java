/*
 * Checks the two ways the menu ends a session: a back press answered in the logout dialog, and the
 * idle timeout. accountsStatus asks the bank's account list directly, reading 200 as an open
 * session and 401 as an ended one. idleFor moves the two stored last-activity times backwards, so
 * the app's idle checks, fired by an alarm or run on resume, see elapsed time without waiting.
 */
package com.landero.banking.simba.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.landero.banking.simba.AppDriver;
import com.landero.banking.simba.R;
import com.landero.banking.simba.classes.MyDialog;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    @AfterClass
    public static void stopBank() {
        AppDriver.stopBank();
    }

    /** What the stand-in answers for the accounts of the latest session (the app keeps no cookie on http). */
    private static int accountsStatus() throws Exception {
        URL url = new URL("http://127.0.0.1:" + AppDriver.bank().getPort() + "/wst/Services/Accounts/AccountsList?format=json");
        return ((HttpURLConnection) url.openConnection()).getResponseCode();
    }

    @Test
    public void backAsksAndLogoutEndsTheSessionAtTheBankAndRestarts() throws Exception {
        Activity menu = AppDriver.loginWithPassword("janez", "geslo123");
        // Cleared so the later checks see only screens started after the back press.
        shadowOf(menu).clearNextStartedActivities();
        assertEquals(200, accountsStatus());

        menu.onBackPressed();
        MyDialog dialog = (MyDialog) ShadowDialog.getLatestDialog();
        assertEquals(menu.getString(R.string.dialogLogout_question), ((TextView) dialog.findViewById(R.id.dialog_description)).getText().toString());
        // Cancel keeps the session: no screen starts and the bank still answers 200.
        dialog.getCancelButton().performClick();
        assertNull(shadowOf(menu).getNextStartedActivity());
        assertEquals(200, accountsStatus());

        menu.onBackPressed();
        dialog.getOkButton().performClick();
        AppDriver.idle();
        assertEquals(StartUp.class, AppDriver.next(menu).getClass());
        // OK ended the session at the bank, so the same request now gets 401.
        assertEquals(401, accountsStatus());
    }

    /** Moves the stored times of the last activity back, as if the device had waited. */
    private static void idleFor(long minutes) {
        // Two preference files each hold a stamp, and both are moved because the idle checks read
        // either one.
        for (String[] stamp : new String[][] {{"SimbaPrefsFile", "lastActive"}, {"lastAccess", "lastAccessTime"}}) {
            SharedPreferences prefs = AppDriver.context().getSharedPreferences(stamp[0], Context.MODE_PRIVATE);
            // For a stored 1,000,000 and 11 minutes the new value is 1,000,000 - 660,000 =
            // 340,000; a missing key reads as 0 and goes negative. commit writes at once, before
            // the next alarm fires.
            prefs.edit().putLong(stamp[1], prefs.getLong(stamp[1], 0) - minutes * 60000).commit();
        }
    }

    @Test
    public void idleMenuReturnsToTheStart() {
        Activity menu = AppDriver.loginWithPassword("janez", "geslo123");
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        app.clearNextStartedActivities();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) AppDriver.context().getSystemService(Context.ALARM_SERVICE));

        // the idle check a minute after a recent use leaves the menu and checks again later
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        AppDriver.idle();
        assertNull(app.getNextStartedActivity());

        idleFor(11);
        // With both stamps 11 minutes old, the alarm's idle check starts StartUp.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        AppDriver.idle();
        assertEquals(StartUp.class.getName(), app.getNextStartedActivity().getComponent().getClassName());

        // back in the menu after the limit: the login screen opens
        AppDriver.controller(menu).pause();
        idleFor(11);
        AppDriver.controller(menu).resume();
        assertEquals(First.class.getName(), app.getNextStartedActivity().getComponent().getClassName());
    }
}
