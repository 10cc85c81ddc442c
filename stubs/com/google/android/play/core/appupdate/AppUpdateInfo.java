/* Stand-in for Play Core 1.x's AppUpdateInfo (not served): what the store answers for the app. */
package com.google.android.play.core.appupdate;

import java.util.Set;

/**
 * Unlike Play Core's class, holds no install status, download progress or staleness.
 */
public class AppUpdateInfo {
    private final int updateAvailability;
    private final int availableVersionCode;
    private final Set<Integer> allowedTypes;

    AppUpdateInfo(int updateAvailability, int availableVersionCode, Set<Integer> allowedTypes) {
        this.updateAvailability = updateAvailability;
        this.availableVersionCode = availableVersionCode;
        this.allowedTypes = allowedTypes;
    }

    public int updateAvailability() {
        return updateAvailability;
    }

    public int availableVersionCode() {
        return availableVersionCode;
    }

    public boolean isUpdateTypeAllowed(int appUpdateType) {
        return allowedTypes.contains(appUpdateType);
    }
}
