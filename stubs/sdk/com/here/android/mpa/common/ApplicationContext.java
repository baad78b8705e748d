// Stand-in for the HERE Android SDK's ApplicationContext (not served by the registry), written from the app's callers.
package com.here.android.mpa.common;

import android.content.Context;

public final class ApplicationContext {
    final Context context;
    private String appId;
    private String appCode;
    private String licenseKey;

    public ApplicationContext(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public void setAppIdCode(String appId, String appCode) {
        this.appId = appId;
        this.appCode = appCode;
    }

    public void setLicenseKey(String licenseKey) {
        this.licenseKey = licenseKey;
    }
}
