// Stand-in for the licence service's client: no licence server can be reached here, so every
// check is refused.
package com.google.android.vending.licensing;

import android.content.Context;

public final class LicenseChecker {

    public static final int NOT_LICENSED = 0x0231;

    public LicenseChecker(Context context) {
    }

    public void checkAccess(LicenseCheckerCallback callback) {
        callback.dontAllow(NOT_LICENSED);
    }
}
