// Stand-in for the HERE Android SDK's SafetySpotNotification (not served by the registry), written from the app's callers.
package com.here.android.mpa.guidance;

import java.util.List;

public final class SafetySpotNotification {
    private final List<SafetySpotNotificationInfo> infos;

    SafetySpotNotification(List<SafetySpotNotificationInfo> infos) {
        this.infos = infos;
    }

    public List<SafetySpotNotificationInfo> getSafetySpotNotificationInfos() {
        return infos;
    }
}
