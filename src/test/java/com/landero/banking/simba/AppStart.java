package com.landero.banking.simba;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches the manifest's launcher activity under Robolectric (the app's host here) as Android would,
 * goes through the environment chooser and prints the screen it reaches.
 * mvn -q test -Dtest=AppStart [-Denvironment=TEST] [-Dbank.url=http://127.0.0.1:8080]
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        AppDriver.registerDeviceKeystore();
        String bankUrl = System.getProperty("bank.url");
        if (bankUrl != null) {
            AppDriver.pointBankAt(AppDriver.context().getString(R.string.defaultBank), bankUrl);
        }
        Activity screen = AppDriver.next(AppDriver.launch());
        if (screen.findViewById(android.R.id.list) != null) {
            screen = AppDriver.chooseEnvironment(screen, System.getProperty("environment", "TEST"));
        }
        System.out.println("Screen: " + screen.getClass().getName());
        for (String text : AppDriver.texts(screen)) {
            System.out.println("  " + text);
        }
    }
}
