// Stand-in for the HERE Android SDK's ViewObject (not served by the registry), written from the app's callers:
// the base of everything a map tap can select.
package com.here.android.mpa.common;

public abstract class ViewObject {
}
