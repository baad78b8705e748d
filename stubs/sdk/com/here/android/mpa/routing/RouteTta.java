// Stand-in for the HERE Android SDK's RouteTta (not served by the registry), written from the app's callers:
// a time to arrival.
package com.here.android.mpa.routing;

public final class RouteTta {
    private final int duration;

    public RouteTta(int durationSeconds) {
        this.duration = durationSeconds;
    }

    /** Seconds. */
    public int getDuration() {
        return duration;
    }
}
