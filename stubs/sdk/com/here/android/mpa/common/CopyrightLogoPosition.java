// Stand-in for the HERE Android SDK's CopyrightLogoPosition (not served by the registry), written from the app's callers.
package com.here.android.mpa.common;

public enum CopyrightLogoPosition {
    BOTTOM_LEFT
}
