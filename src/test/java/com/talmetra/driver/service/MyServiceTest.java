/*
 * Drives MyService under Robolectric through its start, socket registration, incoming dispatch,
 * location ticks and shutdown, checking the notifications, activities and services it starts.
 * setUp grants fine location, turns location on, registers the R.raw.noti sound and stores an
 * AppToken from StandIn.signIn with id 7 and user_name 09120000007 in default shared preferences;
 * the registration tests show the service sends these. Each test calls start() itself, and
 * tearDown destroys the service only while MyService.isServiceRunning is set, so tests that
 * already destroyed it are not destroyed twice. Helpers find posted notifications by title and
 * drain the queue of started activities.
 */
package com.talmetra.driver.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.talmetra.driver.GPSActivity;
import com.talmetra.driver.HomeActivity2;
import com.talmetra.driver.R;
import com.talmetra.driver.StandIn;
import com.talmetra.driver.Url;
import com.talmetra.driver.utils.Common;

import io.socket.client.Socket;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MyServiceTest {
    final Application app = RuntimeEnvironment.getApplication();
    LocationManager locationManager;
    ServiceController<MyService> service;

    @Rule
    public final StandIn server = new StandIn();

    @Before
    public void setUp() throws Exception {
        // The host's part: a device that can play the sound, location permission, location on.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName()
                + "/" + R.raw.noti), new ShadowMediaPlayer.MediaInfo(300, 0));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        setLocation(true);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("AppToken", StandIn.signIn("09120000007", "1234"))
                .putString("id", "7").putString("user_name", "09120000007").commit();
    }

    @After
    public void tearDown() {
        if (MyService.isServiceRunning) service.destroy();
    }

    /**
     * Sets both the global location switch and the GPS provider, so the state is the same whether
     * code asks isLocationEnabled or isProviderEnabled(GPS_PROVIDER).
     */
    void setLocation(boolean enabled) {
        shadowOf(locationManager).setLocationEnabled(enabled);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, enabled);
    }

    void start() {
        // create() runs onCreate and startCommand(0, 1) runs onStartCommand with flags 0 and
        // startId 1; the controller stays in the field for get(), further commands and destroy().
        service = Robolectric.buildService(MyService.class).create().startCommand(0, 1);
    }

    /**
     * Returns the first held notification whose EXTRA_TITLE equals title, or null when none
     * matches, so tests look notifications up by title, not by id.
     */
    Notification posted(String title) {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            if (title.equals(notification.extras.getString(Notification.EXTRA_TITLE))) return notification;
        }
        return null;
    }

    List<String> startedActivities() {
        List<String> started = new ArrayList<>();
        // getNextStartedActivity removes each intent it returns, so one call empties the queue;
        // tests call this and drop the result to clear earlier starts. Explicit intents give a
        // class name, implicit ones their action, such as
        // Settings.ACTION_LOCATION_SOURCE_SETTINGS.
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            started.add(intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction());
        }
        return started;
    }

    @Test
    public void homeStartsServiceOnce_foregroundStatusOpensHome() {
        Robolectric.buildActivity(HomeActivity2.class).setup();
        assertEquals(MyService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        start();
        // The service is already running here, so the second HomeActivity2 setup must queue no
        // further start.
        Robolectric.buildActivity(HomeActivity2.class).setup();
        assertNull(shadowOf(app).getNextStartedService());

        Notification status = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(101, shadowOf(service.get()).getLastForegroundNotificationId());
        assertEquals("AGPSSer", status.getChannelId());
        assertEquals(R.drawable.car_model_icon, status.getSmallIcon().getResId());
        assertEquals(app.getString(R.string.app_name), status.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(HomeActivity2.class.getName(),
                shadowOf(status.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void registersWithStoredTokenAndId_refusedWithAnother() throws Exception {
        start();
        StandIn.waitFor(() -> StandIn.line("driver ") != null);
        assertEquals("driver 7 registered", StandIn.line("driver "));

        // Restarting with id 8 but the same stored token must get the registration refused.
        service.destroy();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("id", "8").commit();
        start();
        StandIn.waitFor(() -> StandIn.line("driver registration refused") != null);
        assertNotNull(StandIn.line("driver registration refused"));
    }

    @Test
    public void newRequestOpensHomeAndPostsFullScreenNotification() throws Exception {
        start();
        StandIn.waitFor(() -> StandIn.line("driver 7 registered") != null);
        // Clears earlier starts so the check below sees only what the dispatch started.
        startedActivities();
        StandIn.post(Url.base + "dispatch", "driver_id=7&origin=Azadi");
        StandIn.waitFor(() -> posted("درخواست جدید") != null);

        Notification request = posted("درخواست جدید");
        assertEquals("newtaxibookrequest", request.getChannelId());
        assertNotNull(request.fullScreenIntent);
        assertTrue(startedActivities().contains(HomeActivity2.class.getName()));
    }

    @Test
    public void reconnectKeepsOneRequestListener() throws Exception {
        start();
        StandIn.waitFor(() -> StandIn.line("driver 7 registered") != null);
        Common.socket.disconnect();
        Common.socket.connect();
        // After disconnect and connect the driver registers twice; if each connection added its
        // own request listener, the one dispatch below would start HomeActivity2 twice, not once.
        StandIn.waitFor(() -> StandIn.printed.stream().filter("driver 7 registered"::equals).count() == 2);
        startedActivities();
        StandIn.post(Url.base + "dispatch", "driver_id=7");
        StandIn.waitFor(() -> posted("درخواست جدید") != null);
        StandIn.run(500);
        assertEquals(1, startedActivities().stream().filter(HomeActivity2.class.getName()::equals).count());
    }

    @Test
    public void secondStartKeepsOneTimer() throws Exception {
        start();
        // A second onStartCommand with startId 2; with location off, settings must still open only
        // once, which fails if each start scheduled its own timer.
        service.startCommand(0, 2);
        setLocation(false);
        startedActivities();
        StandIn.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        StandIn.run(1000);
        assertEquals(1, startedActivities().stream().filter(Settings.ACTION_LOCATION_SOURCE_SETTINGS::equals).count());
    }

    @Test
    public void firstTickPostsOneFixFromLocationManager() throws Exception {
        start();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(35.7);
        fix.setLongitude(51.4);
        // The fix is simulated again on every check, since one sent before the service asks for
        // updates would reach no listener.
        StandIn.waitFor(() -> {
            shadowOf(locationManager).simulateLocation(fix);
            return StandIn.line("location of") != null;
        });
        // The line joins user_name with latitude and longitude: 35.7 and 51.4 give "35.7,51.4".
        assertEquals("location of 09120000007: 35.7,51.4", StandIn.line("location of"));
    }

    @Test
    public void locationOffRaisesGpsAlert() {
        start();
        setLocation(false);
        startedActivities();
        // Calls the tick directly instead of waiting for the service timer.
        service.get().checkAndSendLocation();

        assertNotNull(posted("فعال سازی جی پی اس"));
        List<String> started = startedActivities();
        assertTrue(started.contains(GPSActivity.class.getName()));
        assertTrue(started.contains(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    @Test
    public void noNetworkAlertsAtMostTwoTicksInARow() {
        start();
        // A null active network info stands for no connection at all.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        startedActivities();
        // Ticks 1 and 2 each start GPSActivity (tick 1 also posts the notification); tick 3 starts
        // nothing, so the alert is capped at two ticks in a row.
        service.get().checkAndSendLocation();
        assertNotNull(posted("فعال سازی اینترنت"));
        assertTrue(startedActivities().contains(GPSActivity.class.getName()));
        service.get().checkAndSendLocation();
        assertTrue(startedActivities().contains(GPSActivity.class.getName()));
        service.get().checkAndSendLocation();
        assertTrue(startedActivities().isEmpty());
    }

    @Test
    public void destroyDisconnectsAndReceiverStartsServiceAgain() throws Exception {
        start();
        StandIn.waitFor(() -> Common.socket.connected());
        // Clears the start made by start() so only a start after destroy is seen.
        shadowOf(app).clearStartedServices();
        // Kept before destroy, since destroy sets Common.socket to null.
        Socket socket = Common.socket;
        service.destroy();

        StandIn.waitFor(() -> !socket.connected());
        assertFalse(socket.connected());
        assertNull(Common.socket);
        StandIn.waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        assertEquals(MyService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
