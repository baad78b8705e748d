// Stand-in for the Esri ArcGIS Runtime SDK's Credential (not served by the registry), written from the app's callers.
package com.esri.arcgisruntime.security;

public abstract class Credential {
}
