package com.milavio.application;

import android.app.Application;
import android.content.Context;

import com.facebook.FacebookSdk;
import com.orhanobut.logger.AndroidLogAdapter;
import com.orhanobut.logger.Logger;

public class SimplerApplication extends Application {

    private static Context context;

    public static Context getContext() {
        return context;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        Logger.addLogAdapter(new AndroidLogAdapter());
        // The app id comes from the manifest's com.facebook.sdk.ApplicationId meta-data.
        FacebookSdk.sdkInitialize(context);
    }
}
