// Stand-in for the Esri ArcGIS Runtime SDK's ArcGISRuntimeEnvironment (not served by the registry), written from the app's callers.
package com.esri.arcgisruntime;

/** Holds the licence key the app sets before building its map. */
public final class ArcGISRuntimeEnvironment {

    private static String license;

    private ArcGISRuntimeEnvironment() {
    }

    public static void setLicense(String licenseKey) {
        license = licenseKey;
    }
}
