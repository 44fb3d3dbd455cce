/*
 * Works out whether the device's natural (rotation zero) orientation is portrait or landscape by
 * comparing the display's current rotation with the current configuration orientation.
 */
package com.landero.android.utility;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.Surface;

/**
 * Android class for managing display options.
 */
public final class DisplayUtility {

    public static int getNaturalDeviceOrientation(Activity activity) {

        int rotation = activity.getWindow().getWindowManager().getDefaultDisplay().getRotation();
        int orientation = activity.getResources().getConfiguration().orientation;
        // A quarter turn swaps width and height, so portrait at 0 or 180 degrees means a
        // portrait-natural device.
        if (((rotation == Surface.ROTATION_0) || (rotation == Surface.ROTATION_180))
                && orientation == Configuration.ORIENTATION_PORTRAIT) {

            return Configuration.ORIENTATION_PORTRAIT;
        } else if (((rotation == Surface.ROTATION_90) || (rotation == Surface.ROTATION_270))
                && orientation == Configuration.ORIENTATION_LANDSCAPE) {

            // Landscape at 90 or 270 degrees also means portrait-natural; for example rotation 90
            // with landscape returns portrait.
            return Configuration.ORIENTATION_PORTRAIT;
        } else {

            // Every other pair ends here, such as rotation 0 while landscape on a
            // landscape-natural device, or an undefined orientation.
            return Configuration.ORIENTATION_LANDSCAPE;
        }
    }
}
