package com.rendalor.sweetcamera.application;

import android.app.Application;
import android.content.Context;

/**
 * The application. Its context is kept for code that has no context of its own.
 */
public class InstaCameraApplication extends Application {

    public static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }
}
