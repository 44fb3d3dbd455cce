// A stand-in for the root-detection library the SDK calls (served by no registry): it checks this host for the usual
// signs of a rooted Android device, a su binary or superuser app in the system paths and a build signed with test keys.
package com.example.crypto.runtime;

import android.content.Context;
import android.os.Build;

import java.io.File;

public final class EnvironmentChecker {

    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su",
            "/system/sd/xbin/su", "/data/local/xbin/su", "/data/local/bin/su", "/system/app/Superuser.apk"};

    private EnvironmentChecker() {
    }

    /** 0 when no sign of root was found; otherwise the number of signs found. */
    public static int evaluate(final Context context) {
        int signs = Build.TAGS != null && Build.TAGS.contains("test-keys") ? 1 : 0;
        for (final String path : SU_PATHS) {
            if (new File(path).exists()) {
                signs++;
            }
        }
        return signs;
    }
}
