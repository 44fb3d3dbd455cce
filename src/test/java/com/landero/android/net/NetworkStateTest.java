/*
 * Drives the login screen through Robolectric while faking Android's connectivity changes.
 * connectivity() sets the shadow ConnectivityManager's active network to Wi-Fi with the given
 * state, sends the connectivity broadcast and idles the app so the broadcast is handled before the
 * test goes on. The test shows that a click on the certificate login starts nothing and shows the
 * no-internet dialog while offline, and opens CertificatesImport once the network is back.
 */
package com.landero.android.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.landero.banking.simba.AppDriver;
import com.landero.banking.simba.R;
import com.landero.banking.simba.activity.CertificatesImport;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class NetworkStateTest {

    /**
     * Runs once after every test in the class has finished, to stop what AppDriver started.
     */
    @AfterClass
    public static void stop() {
        AppDriver.stopBank();
    }

    /** Android's connectivity broadcast: the network goes up or down. */
    private static void connectivity(NetworkInfo.State state) {
        Context context = AppDriver.context();
        // Only the State argument differs between calls; detailed state, Wi-Fi type, subtype 0 and
        // availability stay the same.
        shadowOf(WiFiModeManager.getConnectivityManager(context)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, state));
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling lets the queued broadcast be handled before the caller clicks anything.
        AppDriver.idle();
    }

    /** The manifest's receiver sets the app's offline flag; Login refuses to go on while it is off. */
    @Test
    public void loginFollowsTheConnectivityBroadcasts() {
        Activity login = AppDriver.openLogin("CERT");
        connectivity(NetworkInfo.State.DISCONNECTED);
        AppDriver.click(login, R.id.login_certificate);
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals(login.getString(R.string.common_noInternet),
                AppDriver.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).get(0));

        // The offline dialog is closed first, so the next getLatestDialog check cannot pick it up
        // again.
        ShadowDialog.getLatestDialog().dismiss();
        connectivity(NetworkInfo.State.CONNECTED);
        AppDriver.click(login, R.id.login_certificate);
        assertEquals(CertificatesImport.class, AppDriver.next(login).getClass());
    }
}
