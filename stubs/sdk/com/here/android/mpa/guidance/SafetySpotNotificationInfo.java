// Stand-in for the HERE Android SDK's SafetySpotNotificationInfo (not served by the registry), written from the app's callers.
package com.here.android.mpa.guidance;

import com.here.android.mpa.common.GeoCoordinate;

public final class SafetySpotNotificationInfo {
    final GeoCoordinate coordinate;

    SafetySpotNotificationInfo(GeoCoordinate coordinate) {
        this.coordinate = coordinate;
    }
}
