/*
 * Exercises the login screen's three modes, opened through AppDriver as PASS, TOKEN and CERT,
 * against BankServer. A success leads to MenuFragment; a failure shows a dialog or toast, which
 * dialogText reads from the latest dialog only. The certificate test creates a PKCS12 store with
 * the JDK keytool, imports it through the certificate list and password dialog, then signs in
 * twice, the second time from a freshly opened login screen. The bank is stopped once after all
 * tests.
 */
package com.landero.banking.simba.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import com.landero.banking.simba.AppDriver;
import com.landero.banking.simba.R;
import com.landero.banking.simba.activity.fragments.MenuFragment;
import com.landero.banking.simba.classes.PasswordDialog;
import com.landero.stub.bank.BankServer;

import java.io.File;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @AfterClass
    public static void stopBank() {
        AppDriver.stopBank();
    }

    /**
     * Reads only the latest dialog, so each call reports the message of the most recent click.
     */
    private static String dialogText() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_description)).getText().toString();
    }

    @Test
    public void passwordLoginOpensTheMenuWithAccountsTabsAndReminders() {
        Activity menu = AppDriver.loginWithPassword("janez", "geslo123");

        assertEquals(MenuFragment.class, menu.getClass());
        List<String> texts = AppDriver.texts(menu);
        // The balance uses a dot for thousands and a comma for decimals, and the IBAN is grouped
        // by four.
        assertTrue(texts.toString(), texts.containsAll(List.of("Janez Novak", "SI56 2633 0001 2345 606", "1.850,40 EUR",
                "Accounts", "Payments", "Branch offices")));
        // badges of the unpaid e-invoice, the waiting and the rejected payment
        assertEquals(" 1 ", texts.get(texts.indexOf("e-invoices") + 1));
        // Each badge is the text that directly follows its label in the screen's text order,
        // padded with a space on each side.
        assertEquals(" 1 ", texts.get(texts.indexOf("Pending payments") + 1));
        assertEquals(" 1 ", texts.get(texts.indexOf("Rejected payments") + 1));
    }

    /** Wrong passwords show their message; the third blocks the user, so then even the right one is refused. */
    @Test
    public void wrongPasswordsShowTheirMessageUntilTheUserIsBlocked() {
        Activity login = AppDriver.openLogin("PASS");
        AppDriver.type(login, R.id.login_username_otp, "mojca");
        String blocked = "Your password is blocked. Please contact the bank.";
        // Tries 0 to 2 type geslo0, geslo1 and geslo2; try 3 types geslo456. The third and fourth
        // both expect the blocked message.
        String[] expected = {"Wrong password.", "Wrong password.", blocked, blocked};
        for (int i = 0; i < expected.length; i++) {
            AppDriver.type(login, R.id.login_password, i < 3 ? "geslo" + i : "geslo456");
            AppDriver.click(login, R.id.login_button);
            assertEquals(expected[i], dialogText());
        }
        // None of the four tries may have started another screen.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    /** Token login: username (the key field) and the token's code; an empty code and a wrong code are refused first. */
    @Test
    public void tokenLoginWithUsernameAndCodeOpensTheMenu() {
        Activity login = AppDriver.openLogin("TOKEN");
        AppDriver.type(login, R.id.login_key, "janez");
        AppDriver.click(login, R.id.login_button_otp);
        // An empty code is refused with a toast, not a dialog.
        assertEquals("Enter the activation code.", ShadowToast.getTextOfLatestToast());

        AppDriver.type(login, R.id.login_code, "000000");
        AppDriver.click(login, R.id.login_button_otp);
        // A wrong code gives the generic sign-in failure dialog, not the wrong-password text.
        assertEquals("Sign-in failed. Please try again.", dialogText());

        // BankServer.otp computes a code from the given secret and the current time, so it is
        // valid at the moment of the click.
        AppDriver.type(login, R.id.login_code, BankServer.otp("3132333435363738393031323334353637383930", System.currentTimeMillis()));
        AppDriver.click(login, R.id.login_button_otp);
        Activity menu = AppDriver.next(login);
        assertEquals(MenuFragment.class, menu.getClass());
        // After a token login the menu shows only the activation prompt and its button.
        assertEquals("[Activate the mobile token to continue., Activate mobile token]", AppDriver.texts(menu).toString());
    }

    /** A .p12 on the device's storage is imported; its first log-in sets the device token up (Init), the next uses it (TokenData). */
    @Test
    public void certificateLoginFirstWithTheImportedCertificateThenWithTheStoredOne() throws Exception {
        File p12 = new File(Environment.getExternalStorageDirectory(), "janez.p12");
        p12.getParentFile().mkdirs();
        // The store password p12geslo is the one typed into the password dialog below; the alias
        // and dname set the label checked later.
        assertEquals(0, new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair",
                "-keystore", p12.getPath(), "-storetype", "PKCS12", "-storepass", "p12geslo", "-alias", "janez", "-keyalg", "RSA",
                "-dname", "CN=Janez Novak, O=Landero banka").inheritIO().start().waitFor());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);

        Activity login = AppDriver.openLogin("CERT");
        AppDriver.click(login, R.id.login_certificate);
        Activity certificates = AppDriver.next(login);
        ListView list = certificates.findViewById(android.R.id.list);
        // Clicks adapter position 0, the row built for the first file found, by asking the adapter
        // for that row's view.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // The cast gives direct access to setPassword and the OK button without going through the
        // dialog's views.
        PasswordDialog password = (PasswordDialog) ShadowDialog.getLatestDialog();
        password.setPassword("p12geslo");
        password.getOkButton().performClick();
        AppDriver.idle();
        assertTrue(certificates.isFinishing());

        AppDriver.back(login);
        // certgeslo is the sign-in password, separate from the store password used for the import.
        AppDriver.type(login, R.id.login_password, "certgeslo");
        AppDriver.click(login, R.id.login_button);
        assertEquals(MenuFragment.class, AppDriver.next(login).getClass());

        login = AppDriver.openLogin("CERT");
        // A fresh login screen shows the stored certificate's label without a new import.
        assertTrue(AppDriver.texts(login).contains("Janez Novak (Landero banka)"));
        AppDriver.type(login, R.id.login_password, "napacno");
        AppDriver.click(login, R.id.login_button);
        assertEquals("Wrong password.", dialogText());
        AppDriver.type(login, R.id.login_password, "certgeslo");
        AppDriver.click(login, R.id.login_button);
        assertEquals(MenuFragment.class, AppDriver.next(login).getClass());
    }
}
