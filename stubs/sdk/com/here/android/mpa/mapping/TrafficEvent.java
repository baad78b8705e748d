// Stand-in for the HERE Android SDK's TrafficEvent (not served by the registry), written from the app's callers.
package com.here.android.mpa.mapping;

public final class TrafficEvent {
    private TrafficEvent() {
    }

    public enum Severity {
        BLOCKING
    }
}
