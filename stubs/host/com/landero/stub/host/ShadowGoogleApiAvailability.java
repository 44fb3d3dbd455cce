package com.landero.stub.host;

import android.content.Context;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host stand-in (Robolectric): Google Play services, the device's service that draws the branch-office map, is
 * missing on this host. This shadow reports it present, so that the map screen's own code runs (the map itself is
 * ShadowSupportMapFragment's). Registered for every run in src/test/resources/robolectric.properties.
 */
@Implements(GoogleApiAvailability.class)
public class ShadowGoogleApiAvailability {
    @Implementation
    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
