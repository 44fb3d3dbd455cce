/*
 * Checks the First screen's language buttons and privacy link under Robolectric. first() launches
 * the app, moves to the next screen and picks the TEST environment. switchTo clicks a button and
 * returns the activity that click starts. Each test registers the device keystore before reaching
 * First.
 */
package com.landero.banking.simba.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.landero.banking.simba.AppDriver;
import com.landero.banking.simba.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FirstScreenTest {

    private static Activity first() {
        // Launch, then the screen it starts, then the TEST environment choice, which yields First.
        return AppDriver.chooseEnvironment(AppDriver.next(AppDriver.launch()), "TEST");
    }

    private static Activity switchTo(Activity first, int button) {
        first.findViewById(button).performClick();
        return AppDriver.next(first);
    }

    /** First's language buttons relabel the screen; the choice is kept over a restart on an English device. */
    @Test
    public void firstSwitchesToSlovenianKeepsItOverARestartAndSwitchesBack() {
        AppDriver.registerDeviceKeystore();
        Activity first = first();
        assertEquals("[Sign in, Check notifications, Branch offices, Slovensko, English, Privacy policy]",
                AppDriver.texts(first).toString());

        Activity sl = switchTo(first, R.id.first_language_sl);
        assertEquals("[Prijava, Preveri obvestila, Poslovalnice, Slovensko, English, Politika zasebnosti]",
                AppDriver.texts(sl).toString());

        // The device is set to English, yet the restarted First shows Slovenian labels, so the
        // stored choice wins over the device language.
        RuntimeEnvironment.setQualifiers("en");
        Activity restarted = first();
        assertEquals("Prijava", AppDriver.texts(restarted).get(0));

        // Switching back restores the same English labels as at the start.
        Activity en = switchTo(restarted, R.id.first_language_en);
        assertEquals("[Sign in, Check notifications, Branch offices, Slovensko, English, Privacy policy]",
                AppDriver.texts(en).toString());
    }

    @Test
    public void privacyLinkOpensThePolicy() {
        AppDriver.registerDeviceKeystore();
        Activity first = first();
        first.findViewById(R.id.first_logo_terms).performClick();
        Activity policy = AppDriver.next(first);

        assertEquals(PrivacyPolicyActivity.class, policy.getClass());
        assertEquals("Privacy policy", AppDriver.texts(policy).get(0));
        // The policy's body is the second text on the screen, after its title.
        assertTrue(AppDriver.texts(policy).get(1).startsWith("The app keeps your settings"));
    }
}
