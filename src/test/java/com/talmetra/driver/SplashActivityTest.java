/*
 * Tests the launcher splash screen: offline handling, the sign-in check sent with stored
 * credentials, where the screen goes next, what it stores, server failure, the GPS prompt and the
 * visibility flag. setUp grants phone state and turns GPS on, so only the case under test differs
 * between tests. signedIn writes the same preference keys that a login would. Each test builds the
 * activity with setup and then waits for the StandIn server's answer to appear as a started
 * activity, a toast or a dialog.
 */
package com.talmetra.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import com.talmetra.driver.utils.Common;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    final Application app = RuntimeEnvironment.getApplication();
    SharedPreferences preferences;

    @Rule
    public final StandIn server = new StandIn();

    @Before
    public void setUp() throws Exception {
        // The default shared preferences, the same store that Common.setDevice_token writes to.
        preferences = PreferenceManager.getDefaultSharedPreferences(app);
        // Phone state is granted and GPS turned on for every test, so only tests that switch GPS
        // off see a location dialog.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        setGps(true);
    }


    void setGps(boolean enabled) {
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, enabled);
    }

    /**
     * Writes user_name, password and is_login together. commit stores them synchronously before
     * the activity is built.
     */
    void signedIn(String userName, String password, boolean isLogin) {
        preferences.edit().putString("user_name", userName).putString("password", password)
                .putBoolean("is_login", isLogin).commit();
    }

    /** Starts the splash screen and returns the screen that it opens next. */
    Intent next(ActivityController<SplashActivity> splash) throws InterruptedException {
        // Runs the main looper until any activity start is queued, then removes and returns it.
        // Returns null if none comes within the 15 s of waitFor.
        StandIn.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * The status line where the screen reports the outcome of the sign-in.
     */
    String progress(ActivityController<SplashActivity> splash) {
        return ((TextView) splash.get().findViewById(R.id.txt_progress)).getText().toString();
    }

    @Test
    public void offlineShowsReloadAndMessage_reloadRecreates() {
        // With no active network, setup alone shows the reload button and the no-internet dialog,
        // with no wait for the server.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();

        View reload = splash.get().findViewById(R.id.bt_reload);
        assertEquals(View.VISIBLE, reload.getVisibility());
        AlertDialog noInternet = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("اتصال به اینترنت وجود ندارد لطفا اینترنت خود را چک کنید.",
                shadowOf(noInternet).getMessage().toString());
        assertNotNull(((TextView) splash.get().findViewById(R.id.txt_brand)).getTypeface());

        // Reload followed by an idle looper must show a new no-internet dialog, which shows that
        // the screen ran its start path again instead of keeping the first dialog.
        reload.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(noInternet, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void signedInDriverGoesHome_storingTokenAndCarTypes() throws Exception {
        // Credentials the server accepts, with is_login set to true, so the next screen is
        // HomeActivity2.
        signedIn("09120000007", "1234", true);
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();

        assertEquals(HomeActivity2.class.getName(), next(splash).getComponent().getClassName());
        assertEquals(app.getString(R.string.sucess), progress(splash));
        assertEquals("active", preferences.getString("driver_status", null));
        assertEquals("TALMETRA", preferences.getString("share_key", null));
        // The server issues a 32-character AppToken, which is kept both in Common and in
        // preferences under AppToken.
        assertEquals(32, Common.AppToken.length());
        assertEquals(Common.AppToken, preferences.getString("AppToken", null));
        // The answer carries two car types, all values stored as strings: entry 0 has car_id "1",
        // and entry 1 has is_selected "0".
        assertEquals(2, Utility.arrayCarTypeList.size());
        assertEquals("1", Utility.arrayCarTypeList.get(0).get("car_id"));
        assertEquals("ون", Utility.arrayCarTypeList.get(1).get("car_type"));
        assertEquals("0", Utility.arrayCarTypeList.get(1).get("is_selected"));
        assertEquals(Common.device_token, preferences.getString("device_token", null));
        // The splash screen finishes itself, so back does not return to it.
        assertTrue(splash.get().isFinishing());
    }

    @Test
    public void successWithoutLoginOpensMain() throws Exception {
        // The same accepted credentials with is_login set to false lead to MainActivity instead.
        signedIn("09120000007", "1234", false);
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();

        assertEquals(MainActivity.class.getName(), next(splash).getComponent().getClassName());
    }

    @Test
    public void refusedSignInShowsMessage_clearsLogin_opensLogin() throws Exception {
        // A wrong password: the server refuses it, txt_progress shows the refusal text, and the
        // stored login is reset to false and empty strings.
        signedIn("09120000007", "wrong", true);
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();

        assertEquals(LoginActivity.class.getName(), next(splash).getComponent().getClassName());
        assertEquals("نام کاربری یا رمز عبور اشتباه است", progress(splash));
        assertFalse(preferences.getBoolean("is_login", true));
        assertEquals("", preferences.getString("user_name", null));
        assertEquals("", preferences.getString("password", null));
        // The car-type list still holds two entries after the refusal.
        assertEquals(2, Utility.arrayCarTypeList.size());
    }

    @Test
    public void serverDownShowsRetryAndReload() throws Exception {
        // With the server down the request fails: progress shows the retry text, reload becomes
        // visible and no screen opens.
        StandIn.stop();
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();

        StandIn.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.retry), progress(splash));
        assertEquals(View.VISIBLE, splash.get().findViewById(R.id.bt_reload).getVisibility());
        assertNull(shadowOf(app).getNextStartedActivity());
        // The server is restarted before the test ends, so the rule's after stops a fresh process.
        StandIn.start();
    }

    @Test
    public void gpsOffOffersLocationSettingsWhenLogoLands() throws Exception {
        setGps(false);
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        // The dialog is waited for rather than checked at once, because with GPS off it appears
        // only after a delay.
        StandIn.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("موقعیت یاب", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        // Other activities may have started before, so started intents are removed until the
        // location-settings action appears or the queue is empty.
        do {
            started = shadowOf(app).getNextStartedActivity();
        } while (started != null && !Settings.ACTION_LOCATION_SOURCE_SETTINGS.equals(started.getAction()));
        assertNotNull(started);
    }

    @Test
    public void gpsOnShowsNoDialog() throws Exception {
        Robolectric.buildActivity(SplashActivity.class).setup();
        // Three seconds of looper time covers the delay after which a GPS dialog would appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void visibilityFollowsResumeAndPause() {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        // setup ends in resume, which sets the static flag, and pause clears it.
        assertTrue(OkswissApplication.activityVisible);
        splash.pause();
        assertFalse(OkswissApplication.activityVisible);
    }
}
