/*
 * Holds the process-wide AppModel and a launchedApp flag, and publishes itself through
 * getInstance, which returns null until onCreate has run.
 */
package jp.co.valvario.rbcapp;

import android.app.Application;

public class CustomApplication extends Application {
    static final String TAG = "CustomApplication";
    static final boolean DEBUG = false;

    private static CustomApplication instance;

    private AppModel mModel;
    /**
     * Starts as false; DialogMessagingActivity reads it to choose between the push dialog and the
     * splash screen.
     */
    private Boolean launchedApp = false;

    public static CustomApplication getInstance() {
        return instance;
    }

    public AppModel getModel() {
        return mModel;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        instance = this;

        mModel = new AppModel(this);

    }

    public void setLaunchedApp(Boolean launchedApp) {
        this.launchedApp = launchedApp;
    }

    public Boolean getLaunchedApp(){
        return this.launchedApp;
    }


}
