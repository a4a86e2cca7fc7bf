package com.alrelio.snowapp;

import android.app.Application;

public class AppApplication extends Application {

    /**
     * Called by SplashActivity once the user agrees to the privacy policy: the place for whatever
     * may only start after consent. The app uses no such SDK yet, so there is nothing to start.
     */
    public void initSDK() {
    }
}
