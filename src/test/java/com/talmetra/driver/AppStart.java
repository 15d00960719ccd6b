/*
 * Drives the app step by step without a device. Stored preferences are seeded from a property,
 * sound and permissions are faked, and then each started component is built and given time to
 * exchange data with the server. After each step the visible text, dialogs, toasts and
 * notifications are printed. The next component comes from the intents that the previous step
 * recorded, with services taking priority over activities. The loop stops after six components or
 * when a step starts nothing that can be followed.
 */
package com.talmetra.driver;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The start, not a test: Robolectric in the host's place. It starts SplashActivity, the launcher,
 * against the running server, then each activity and service that the app starts in turn, and
 * prints what each screen shows. -Dstart.prefs=user_name=...,password=...,is_login=true,id=...
 * stores a sign-in first, as the login screen would.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void start() throws Exception {
        SharedPreferences.Editor preferences = PreferenceManager.getDefaultSharedPreferences(app).edit();
        // Each pair is split at its first equals sign only, so a value may itself contain '='.
        // Pairs without one are skipped, including the empty string that an unset property gives.
        for (String pair : System.getProperty("start.prefs", "").split(",")) {
            String[] entry = pair.split("=", 2);
            if (entry.length < 2) continue;
            // Only the exact strings true and false become booleans, so is_login=true is stored as
            // a boolean, matching getBoolean reads. Any other value, even 1, is stored as a
            // string.
            if (entry[1].matches("true|false")) preferences.putBoolean(entry[0], Boolean.parseBoolean(entry[1]));
            else preferences.putString(entry[0], entry[1]);
        }
        // Committing before the first activity is built means the splash screen starts with the
        // seeded values already stored.
        preferences.commit();
        // A device that can play the app's sound, with the permissions granted.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName()
                + "/" + R.raw.noti), new ShadowMediaPlayer.MediaInfo(300, 0));
        // Both permissions are granted up front, so checks for them succeed in every step.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION);

        Intent next = new Intent(Intent.ACTION_MAIN).setClass(app, SplashActivity.class);
        // At most six components are built. A chain such as splash, home screen and the service it
        // starts ends well within that, and a cycle of screens cannot run forever.
        for (int step = 0; step < 6 && next != null; step++) {
            // The class is loaded from the intent's component name, so only explicit intents can
            // be followed.
            Class<?> started = Class.forName(next.getComponent().getClassName());
            System.out.println("== " + started.getSimpleName());
            if (Service.class.isAssignableFrom(started)) {
                // A service gets create, then startCommand with flags 0 and start id 1, then about
                // seven seconds of looper time for its work before its results are printed.
                Robolectric.buildService(started.asSubclass(Service.class), next).create().startCommand(0, 1);
                StandIn.run(7000);
            } else {
                // setup takes the activity through create, start and resume. The decor view is
                // kept so that the whole window, not just the content view, is printed after a
                // three-second wait.
                View screen = Robolectric.buildActivity(started.asSubclass(android.app.Activity.class), next)
                        .setup().get().getWindow().getDecorView();
                StandIn.run(3000);
                print(screen);
            }
            // Only the latest dialog and toast are reported for each step. Resetting both
            // afterwards stops output from one step appearing again in the next.
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null) System.out.println("dialog: " + shadowOf(dialog).getTitle() + " " + shadowOf(dialog).getMessage());
            if (ShadowToast.getLatestToast() != null) System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            ShadowAlertDialog.reset();
            ShadowToast.reset();
            // Notifications are never cleared here, so one posted earlier is printed again at each
            // later step.
            for (Notification notification : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
                print(notification);
            }
            next = null;
            // Every started service is printed, and the last one becomes next. A service started
            // in a step therefore always wins over any activity started in the same step.
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; next = intent) {
                System.out.println("started service: " + intent.getComponent().getClassName());
            }
            // The activity queue is emptied so nothing carries over to the next step. The first
            // explicit activity is followed only when no service was chosen, and implicit ones,
            // such as a browser view, are printed but never built.
            for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
                System.out.println("started activity: " + (intent.getComponent() != null ? intent.getComponent().getClassName() : intent));
                if (next == null && intent.getComponent() != null) next = intent;
            }
        }
    }

    /**
     * Walks the view tree depth first and prints each shown TextView that has text. Buttons and
     * edit fields are TextView subclasses, so their labels appear too.
     */
    static void print(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }

    /**
     * Title and text are read from the notification extras, and a missing one prints as null.
     */
    static void print(Notification notification) {
        System.out.println("notification: " + notification.extras.getString(Notification.EXTRA_TITLE)
                + " - " + notification.extras.getString(Notification.EXTRA_TEXT));
    }
}
