package com.caldavio.SHDA.carinsurancequotesonline;

import android.app.Application;

/**
 * The application named in the manifest. It hands its context to AppUtils when the app starts.
 */
public class AudioplayerApplication extends Application {

    @Override
    public void onCreate() {

        super.onCreate();
        AppUtils.setContext(this);
    }
}
