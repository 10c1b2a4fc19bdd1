/*
 * Keeps the application context in a static field from onCreate on; getContext returns null before
 * then.
 */
package edu.bramebex.mobile.aggie;

import android.app.Application;
import android.content.Context;

public class MainApplication extends Application {
    private static Context mContext;

    public static Context getContext() {
        return mContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = getApplicationContext();
    }
}
