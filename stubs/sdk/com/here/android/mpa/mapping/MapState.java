// Stand-in for the HERE Android SDK's MapState (not served by the registry), written from the app's callers:
// passed to transform listeners, which read nothing from it.
package com.here.android.mpa.mapping;

public final class MapState {
    MapState() {
    }
}
