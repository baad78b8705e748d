// Stand-in for the HERE Android SDK's MapSettings (not served by the registry), written from the app's callers.
package com.here.android.mpa.common;

public final class MapSettings {
    private static String diskCacheRootPath;

    private MapSettings() {
    }

    public static void setDiskCacheRootPath(String path) {
        diskCacheRootPath = path;
    }
}
