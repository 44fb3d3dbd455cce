package com.landero.banking.simba.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.landero.banking.simba.AppDriver;
import com.landero.banking.simba.activity.fragments.MenuFragment;

import java.util.List;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @AfterClass
    public static void stopBank() {
        AppDriver.stopBank();
    }

    @Test
    public void passwordLoginOpensTheMenuWithAccountsTabsAndReminders() {
        Activity menu = AppDriver.loginWithPassword("janez", "geslo123");

        assertEquals(MenuFragment.class, menu.getClass());
        List<String> texts = AppDriver.texts(menu);
        assertTrue(texts.toString(), texts.containsAll(List.of("Janez Novak", "SI56 2633 0001 2345 606", "1.850,40 EUR",
                "Accounts", "Payments", "Branch offices")));
        // badges of the unpaid e-invoice, the waiting and the rejected payment
        assertEquals(" 1 ", texts.get(texts.indexOf("e-invoices") + 1));
        assertEquals(" 1 ", texts.get(texts.indexOf("Pending payments") + 1));
        assertEquals(" 1 ", texts.get(texts.indexOf("Rejected payments") + 1));
    }
}
