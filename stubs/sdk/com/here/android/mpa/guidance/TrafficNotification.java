// Stand-in for the HERE Android SDK's TrafficNotification (not served by the registry), written from the app's callers.
package com.here.android.mpa.guidance;

import java.util.List;

public final class TrafficNotification {
    private final List<TrafficNotificationInfo> infoList;

    TrafficNotification(List<TrafficNotificationInfo> infoList) {
        this.infoList = infoList;
    }

    public List<TrafficNotificationInfo> getInfoList() {
        return infoList;
    }
}
