/*
 * Keeps one static flag that screens set on resume and clear on pause. Any code can read it to
 * learn whether a screen of the app is in front.
 */
package com.talmetra.driver;

import android.app.Application;

public class OkswissApplication extends Application {
    // Whether a screen of the app is in front.
    static boolean activityVisible;

    public static void activityResumed() {
        activityVisible = true;
    }

    public static void activityPaused() {
        activityVisible = false;
    }
}
