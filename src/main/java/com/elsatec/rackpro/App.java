package com.elsatec.rackpro;

import android.app.Application;

import com.bugfender.sdk.Bugfender;

/**
 * Sets up Bugfender logging and crash reporting once per process, before any activity or receiver
 * runs.
 */
public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        //Init the app with Bugfender.
        Bugfender.init(this, "YOUR_BUGFENDER_APP_KEY", false);

        //Enable crash reporting.
        Bugfender.enableCrashReporting();
    }
}
