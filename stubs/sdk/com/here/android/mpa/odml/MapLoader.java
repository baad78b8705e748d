// Stand-in for the HERE Android SDK's MapLoader (not served by the registry), written from the app's callers:
// the stand-in keeps no map data on the device, so there is nothing to update.
package com.here.android.mpa.odml;

public final class MapLoader {
    private static MapLoader instance;

    private MapLoader() {
    }

    public static synchronized MapLoader getInstance() {
        if (instance == null) instance = new MapLoader();
        return instance;
    }

    /** Starts a check for newer map data; false, as there is no map data to check. */
    public boolean checkForMapDataUpdate() {
        return false;
    }

    /** Starts updating the map data; false, as there is none. */
    public boolean performMapDataUpdate() {
        return false;
    }
}
