// Stand-in for the HERE Android SDK's TrafficNotificationInfo (not served by the registry), written from the app's callers.
package com.here.android.mpa.guidance;

import com.here.android.mpa.mapping.TrafficEvent;

public final class TrafficNotificationInfo {
    private final TrafficEvent.Severity severity;

    TrafficNotificationInfo(TrafficEvent.Severity severity) {
        this.severity = severity;
    }

    public TrafficEvent.Severity getSeverity() {
        return severity;
    }
}
