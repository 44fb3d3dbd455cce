/*
 * Drives the login screen's certificate flow end to end. It writes PKCS12 key stores with the JDK
 * keytool onto emulated external storage and grants read permission. It then walks the file list,
 * the password dialog, the chooser, the details screen and removal through AppDriver. The helpers
 * answer and longPress idle the main looper after each click, so the dialog or screen they trigger
 * exists before the next assertion runs. Files must be written before the certificate screen
 * opens.
 */
package com.landero.banking.simba.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.os.Environment;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.landero.banking.simba.AppDriver;
import com.landero.banking.simba.R;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CertificatesTest {

    /**
     * Runs once after every test of the class, so the bank held by AppDriver is stopped only at
     * the end.
     */
    @AfterClass
    public static void stop() {
        AppDriver.stopBank();
    }

    /**
     * From Login's certificate field: files found on the storage, an empty and a wrong password refused, the right one
     * imports; the chooser lists the certificate, shows its details and removes it.
     */
    @Test
    public void importChooseShowDetailsAndRemove() throws Exception {
        File storage = Environment.getExternalStorageDirectory();
        keytool(new File(storage, "janez.p12"), "CN=Janez Novak, O=Test Bank");
        keytool(new File(storage, "certs/mojca.pfx"), "CN=Mojca Kranjc, OU=Retail, O=Test Bank");
        new File(storage, "certs/old").mkdirs();
        // The three stores sit at the root, one folder down and two folders down; the assertion
        // below expects only the first two in the list, so the search must not reach certs/old.
        Files.copy(new File(storage, "janez.p12").toPath(), new File(storage, "certs/old/deep.p12").toPath());
        // Granted before Login opens, since the file list is read from external storage when the
        // certificate field is clicked.
        shadowOf((Application) AppDriver.context()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);

        Activity login = AppDriver.openLogin("CERT");
        AppDriver.click(login, R.id.login_certificate);
        Activity found = AppDriver.next(login);
        List<String> files = AppDriver.texts(found);
        assertTrue(files.toString(), files.contains("janez.p12") && files.contains("mojca.pfx") && !files.contains("deep.p12"));

        AppDriver.clickRow(found, "mojca.pfx");
        Dialog password = ShadowDialog.getLatestDialog();
        answer(password, "");
        // An empty password gives a toast with the common_emptyList text instead of a notice
        // dialog, and the password dialog stays for the next try.
        assertEquals(found.getString(R.string.common_emptyList), ShadowToast.getTextOfLatestToast());
        answer(password, "napacno");
        assertEquals("[Notice, Wrong password., OK]", AppDriver.dialogTexts().toString());
        // Accepting the notice closes only the notice; the password dialog underneath must still
        // be showing.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_accept).performClick();
        assertTrue(password.isShowing());
        // This matches the -storepass given to keytool, so the import succeeds and the file list
        // finishes.
        answer(password, "tajno123");
        assertTrue(found.isFinishing());

        AppDriver.back(login);
        // Rotation recreates Login; the imported certificate's "name (organization)" label must
        // survive it, with no wait dialog left showing.
        login = AppDriver.rotate(login);
        assertTrue(AppDriver.texts(login).contains("Mojca Kranjc (Test Bank)"));
        assertFalse("a wait dialog while nothing runs", ShadowDialog.getLatestDialog().isShowing());
        AppDriver.click(login, R.id.login_certificate);
        Activity choose = AppDriver.next(login);
        assertTrue(AppDriver.texts(choose).containsAll(List.of("Mojca Kranjc", "Test Bank")));

        // A long press opens a dialog titled with the certificate label; its accept button leads
        // to the details screen.
        longPress(choose, "Mojca Kranjc");
        assertEquals("Mojca Kranjc (Test Bank)", AppDriver.dialogTexts().get(0));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_accept).performClick();
        Activity details = AppDriver.next(choose);
        // The details list the subject's OU and an Issuer entry, which the chooser row does not
        // show.
        assertTrue(AppDriver.texts(details).toString(),
                AppDriver.texts(details).containsAll(List.of("Mojca Kranjc", "Retail", "Test Bank", "Issuer")));

        AppDriver.back(choose);
        longPress(choose, "Mojca Kranjc");
        // On this dialog the cancel button removes the certificate, confirmed by the "Done" toast
        // once the looper has run.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_cancel).performClick();
        AppDriver.idle();
        assertEquals("Done", ShadowToast.getTextOfLatestToast());
        assertFalse(AppDriver.texts(choose).contains("Mojca Kranjc"));
        AppDriver.back(login);
        // With no certificate left, the login button falls back to the import label.
        assertEquals(login.getString(R.string.login_certificateImport), ((android.widget.TextView) login.findViewById(R.id.login_button)).getText());
    }

    /**
     * Creates any missing folders first, then runs keytool for a new RSA key pair under alias me
     * with store password tajno123; inheritIO sends its output to the test log, and waitFor blocks
     * until it exits, where any exit code other than 0 fails the test.
     */
    private static void keytool(File file, String name) throws Exception {
        file.getParentFile().mkdirs();
        assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA",
                "-storetype", "PKCS12", "-keystore", file.getPath(), "-storepass", "tajno123", "-alias", "me", "-dname", name)
                .inheritIO().start().waitFor());
    }

    /** Types into the password dialog and presses its OK button. */
    private static void answer(Dialog dialog, String password) {
        ((EditText) ((ViewGroup) dialog.findViewById(R.id.dialog_entryField)).getChildAt(0)).setText(password);
        // The password sits in the first child of the entry field's ViewGroup; the looper is idled
        // after OK so the import and its toast or notice happen before returning.
        dialog.findViewById(R.id.dialog_button_accept).performClick();
        AppDriver.idle();
    }

    /**
     * Scans only the row views the list has created (getChildCount), not every adapter item; the
     * first row whose texts contain the text is long-pressed, and no match fails the test with an
     * AssertionError.
     */
    private static void longPress(Activity screen, String text) {
        ListView list = screen.findViewById(android.R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppDriver.texts(list.getChildAt(i)).contains(text)) {
                list.getChildAt(i).performLongClick();
                AppDriver.idle();
                return;
            }
        }
        throw new AssertionError("no row shows " + text);
    }
}
