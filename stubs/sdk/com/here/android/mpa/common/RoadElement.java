// Stand-in for the HERE Android SDK's RoadElement (not served by the registry), written from the app's callers.
package com.here.android.mpa.common;

public final class RoadElement {
    private final float speedLimit;

    RoadElement(float speedLimit) {
        this.speedLimit = speedLimit;
    }

    /** Speed limit in m/s. */
    public float getSpeedLimit() {
        return speedLimit;
    }
}
