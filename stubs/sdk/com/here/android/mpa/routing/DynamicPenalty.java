// Stand-in for the HERE Android SDK's DynamicPenalty (not served by the registry), written from the app's callers.
package com.here.android.mpa.routing;

public final class DynamicPenalty {
    private Route.TrafficPenaltyMode trafficPenaltyMode = Route.TrafficPenaltyMode.DISABLED;

    public DynamicPenalty() {
    }

    public Route.TrafficPenaltyMode getTrafficPenaltyMode() {
        return trafficPenaltyMode;
    }

    public void setTrafficPenaltyMode(Route.TrafficPenaltyMode mode) {
        trafficPenaltyMode = mode;
    }
}
