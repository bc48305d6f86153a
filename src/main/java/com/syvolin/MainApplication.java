/*
 * Holds two process-wide flags, whether the game activity exists and whether it is on screen,
 * which AndroidLauncher sets from its lifecycle callbacks and any code can read statically.
 */
package com.syvolin;

import android.app.Application;

public class MainApplication extends Application {
    private static boolean activityAlive;
    private static boolean activityVisible;


    public static boolean isActivityAlive() {
        return activityAlive;
    }

    public static void setActivityAlive(boolean activityAlive) {
        MainApplication.activityAlive = activityAlive;
    }

    public static boolean isActivityVisible() {
        return activityVisible;
    }

    public static void setActivityVisible(boolean activityVisible) {
        MainApplication.activityVisible = activityVisible;
    }

}
