package com.appsflyer;

import android.app.Application;

/**
 * Stand-in for the AppsFlyer attribution SDK, an ad service that is not rebuilt here. It keeps what
 * it is given and sends nothing anywhere.
 */
public class AppsFlyerLib {
    private static final AppsFlyerLib sInstance = new AppsFlyerLib();

    private String mGcmProjectNumber;
    private String mDevKey;
    private Application mApplication;

    public static AppsFlyerLib getInstance() {
        return sInstance;
    }

    public void setGCMProjectNumber(String projectNumber) {
        mGcmProjectNumber = projectNumber;
    }

    public void startTracking(Application application, String devKey) {
        mApplication = application;
        mDevKey = devKey;
    }
}
