// Stand-in for the HERE Android SDK's SafetySpotChecker (not served by the registry), written from the app's callers.
package com.here.android.mpa.guidance;

import com.here.android.mpa.common.GeoPosition;
import com.here.android.mpa.common.PositioningManager;

public final class SafetySpotChecker {
    private SafetySpotChecker() {
    }

    /** True while the spot lies less than 90 degrees off the current heading. */
    public static boolean isSafetySpotNotificationInfoAhead(SafetySpotNotificationInfo info) {
        GeoPosition position = PositioningManager.getInstance().getPosition();
        if (info == null || position.getCoordinate() == null || position.getHeading() == GeoPosition.UNKNOWN) return false;
        double off = Math.abs(position.getCoordinate().bearingTo(info.coordinate) - position.getHeading()) % 360;
        return Math.min(off, 360 - off) < 90;
    }
}
