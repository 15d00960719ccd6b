/*
 * Runs as a foreground Android service that keeps reporting the driver's position to a server and
 * listens on a Socket.IO connection for incoming requests. onStartCommand posts the ongoing status
 * notification, builds or reuses the shared socket in Common.socket, and schedules a Timer whose
 * ticks are posted back to the main thread to run checkAndSendLocation. Each tick raises alerts
 * when location or network is off and, when location is on, takes one SmartLocation fix that
 * sendLocation posts with Ion. A second path, the fused-location callback through updateLocation,
 * posts currentLocation and copies it into Common.lat and Common.lon. onDestroy cancels the static
 * timer, drops the socket and broadcasts to MyReceiver.
 */
package com.talmetra.driver.service;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.talmetra.driver.GPSActivity;
import com.talmetra.driver.HomeActivity2;
import com.talmetra.driver.R;
import com.talmetra.driver.Url;
import com.talmetra.driver.utils.Common;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.SettingsClient;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;

import io.nlopez.smartlocation.OnLocationUpdatedListener;
import io.nlopez.smartlocation.SmartLocation;
import io.nlopez.smartlocation.location.config.LocationAccuracy;
import io.nlopez.smartlocation.location.config.LocationParams;
import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.text.DateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only started, never bound: onBind returns null. The lifecycle is onCreate once, then
 * onStartCommand for each start, then onDestroy. Several fields are static, so their state
 * outlives a single instance.
 */
public class MyService extends Service {
    private FusedLocationProviderClient mFusedLocationClient;
    /**
     * Built by createLocationCallback. Each result batch keeps only the last location and then
     * calls updateLocation.
     */
    private LocationCallback locationCallback;
    /**
     * These three keys are read back only by updateValuesFromBundle, and each one is restored only
     * when it is present.
     */
    private static final String KEY_REQUESTING_LOCATION_UPDATES = "requesting-location-updates";
    private static final String KEY_LOCATION = "location";
    private static final String KEY_LAST_UPDATED_TIME_STRING = "last-updated-time-string";
    /**
     * 60000 ms is one minute. The same constant is also the Timer period in onStartCommand, so the
     * fused interval and the tick period change together.
     */
    private static final long UPDATE_INTERVAL_IN_MILLISECONDS = 60000;
    /**
     * Equal to the normal interval, so fused updates are not delivered faster than once a minute.
     */
    private static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = 60000;
    private Location currentLocation;
    /**
     * A boxed Boolean, written only from a restored bundle. It stays null until then.
     */
    private Boolean requestingLocationUpdates;
    private String lastUpdateTime;
    private LocationRequest locationRequest;
    private LocationSettingsRequest locationSettingsRequest;
    private SettingsClient settingsClient;
    private static final int REQUEST_CHECK_SETTINGS = 1;
    private static final int REQUEST_PERMISSIONS_REQUEST_CODE = 2;


    /**
     * Static, and assigned only on Android O and later, where the first channel block of
     * onStartCommand runs.
     */
    private static NotificationManager notifManager;
    private Location mylocation;
    private int connectionLostCount = 0;
    /**
     * Public and static so other classes can check it. The constructor sets it to false, onCreate
     * to true and onDestroy back to false, so it is true only between onCreate and onDestroy.
     */
    public static boolean isServiceRunning = false;
    /**
     * Owned by this instance: it is created in onCreate and released in onDestroy.
     */
    private MediaPlayer soundPlayer;
    /**
     * Static so that a later onStartCommand, even on a new instance, can cancel the schedule left
     * by an earlier one. Null means no schedule is active.
     */
    private static Timer timer;
    /**
     * Channel for the GPS and internet alerts raised by checkAndSendLocation.
     */
    private String channel_id = "NewOrder";
    /**
     * Used as both the id and the name of the channel that carries the foreground status
     * notification.
     */
    private String gpsservice = "AGPSSer";
    /**
     * Holds FLAG_IMMUTABLE until onStartCommand sets it by API level. A PendingIntent built before
     * the first start would use this default.
     */
    int pendingIntentFlags = PendingIntent.FLAG_IMMUTABLE;

    public MyService() {
        isServiceRunning = false;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Must run after createLocationRequest, because it wraps whatever locationRequest holds at
     * call time.
     */
    private void buildLocationSettingsRequest() {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(locationRequest);
        locationSettingsRequest = builder.build();
    }

    /**
     * Any locations delivered before the last one in a batch are dropped. The time string holds
     * only the time of day, in the default locale format, with no date.
     */
    private void createLocationCallback() {
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);

                currentLocation = locationResult.getLastLocation();
                lastUpdateTime = DateFormat.getTimeInstance().format(new Date());
                updateLocation();

            }
        };
    }

    /**
     * The request asks for high accuracy with both intervals at one minute. startLocationUpdates
     * and buildLocationSettingsRequest both read the locationRequest field it fills.
     */
    private void createLocationRequest() {
        locationRequest = new LocationRequest();
        locationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
        locationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    /**
     * Posts currentLocation to Url.set_driver_location and does nothing while it is null. The
     * timeout 60*60*1000 comes to 3,600,000 ms, one hour. Network errors arrive asynchronously in
     * the callback, not in the catch below.
     */
    private void updateLocation() {
        try {
            if (currentLocation != null) {

                // The token and phone come from the default preferences under AppToken and
                // user_name. A missing key is sent as an empty string.
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MyService.this);
                Ion.with(getApplicationContext())
                        .load(Url.set_driver_location)
                        .setTimeout(60 * 60 * 1000)
                        .setBodyParameter("app_token", prefs.getString("AppToken", ""))
                        .setBodyParameter("phone", prefs.getString("user_name", ""))
                        .setBodyParameter("lat", String.valueOf(currentLocation.getLatitude()))
                        .setBodyParameter("lon", String.valueOf(currentLocation.getLongitude()))
                        .asString()
                        .setCallback(new FutureCallback<String>() {
                            // Runs on success and on failure alike, so connectionLostCount is reset and
                            // Common.lat/lon are written even when e is set. currentLocation is
                            // read at completion, so a fix that arrived while the request was in
                            // flight is the one stored.
                            @Override
                            public void onCompleted(Exception e, String result) {
                                if (result != null) {
                                    Log.d("updateLocation", result);
                                }
                                connectionLostCount = 0;
                                Common.lat = String.valueOf(currentLocation.getLatitude());
                                Common.lon = String.valueOf(currentLocation.getLongitude());
                            }
                        });
            }
        } catch (Exception e) {
            // Only synchronous errors land here, such as a failure while building the request.
            // They are printed and the update is skipped.
            e.printStackTrace();
        }

    }

    /**
     * A null bundle does nothing and sends nothing. Otherwise each key overwrites its field only
     * if present, so absent keys keep the current values, and then updateLocation posts the
     * result.
     */
    private void updateValuesFromBundle(Bundle savedInstanceState) {
        if (savedInstanceState != null) {

            if (savedInstanceState.containsKey(KEY_REQUESTING_LOCATION_UPDATES)) {
                requestingLocationUpdates = savedInstanceState.getBoolean(KEY_REQUESTING_LOCATION_UPDATES);
            }
            if (savedInstanceState.containsKey(KEY_LOCATION)) {
                currentLocation = savedInstanceState.getParcelable(KEY_LOCATION);
            }
            if (savedInstanceState.containsKey(KEY_LAST_UPDATED_TIME_STRING)) {
                lastUpdateTime = savedInstanceState.getString(KEY_LAST_UPDATED_TIME_STRING);
            }
            updateLocation();

        }
    }


    /**
     * True only when an active network exists and is both available and connected. A missing
     * network, or any exception such as a null ConnectivityManager, yields false.
     */
    public boolean isConnected() {
        boolean connected = false;
        try {
            ConnectivityManager cm = (ConnectivityManager) getApplicationContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo nInfo = cm.getActiveNetworkInfo();
            connected = nInfo != null && nInfo.isAvailable() && nInfo.isConnected();
            return connected;
        } catch (Exception e) {
            Log.e("Connectivity Exception", e.getMessage());
        }
        return connected;
    }

    /**
     * On KitKat and later it reads LOCATION_MODE, and any mode other than LOCATION_MODE_OFF counts
     * as enabled. A missing setting returns false. Earlier versions check the allowed-providers
     * string: null or empty gives false, and any non-empty list gives true.
     */
    public boolean isLocationEnabled() {
        int locationMode = 0;
        String locationProviders;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                locationMode = Settings.Secure.getInt(this.getContentResolver(), Settings.Secure.LOCATION_MODE);

            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
                return false;
            }
            return locationMode != Settings.Secure.LOCATION_MODE_OFF;

        } else {
            locationProviders = Settings.Secure.getString(getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return !TextUtils.isEmpty(locationProviders);
        }


    }

    /**
     * Runs once per instance, before the first onStartCommand, so soundPlayer exists before any
     * other method of this class touches it.
     */
    @Override
    public void onCreate() {


        isServiceRunning = true;
        soundPlayer = MediaPlayer.create(this, R.raw.noti);
        soundPlayer.setLooping(false); // Set looping


    }

    /**
     * The flag is cleared first. Cancelling the timer stops further checkAndSendLocation ticks. Nulling the
     * socket makes the next onStartCommand build and register a new one.
     */
    @Override
    public void onDestroy() {
        // Teardown order: flag, timer, socket, sound, broadcast, foreground state, location
        // updates.
        isServiceRunning = false;

        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (Common.socket != null) {
            Common.socket.disconnect();
            Common.socket = null;
        }
        soundPlayer.release();
        // An explicit broadcast to MyReceiver goes out on every destroy.
        Intent broadcastIntent = new Intent(this, MyReceiver.class);
        sendBroadcast(broadcastIntent);
        // Passing true also removes the status notification posted under id 101.
        stopForeground(true);
        stopLocationUpdates();
    }


    /**
     * Each call runs the same steps in order: create the channels, pick the PendingIntent flags,
     * go to the foreground, set up the socket, then reschedule the timer. Repeated starts
     * therefore rebuild the notification and restart the tick schedule.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // The id matches the one the status notification below is built with, so on O and
            // later the channel exists before startForeground posts to it.
            NotificationChannel myChannel = new NotificationChannel(gpsservice, gpsservice, NotificationManager.IMPORTANCE_DEFAULT);
            myChannel.setDescription("Node Channel");
            notifManager = getSystemService(NotificationManager.class);
            notifManager.createNotificationChannel(myChannel);
        }


        // Registers the same gpsservice id again, this time with the name "Update service", no
        // importance and private lockscreen visibility.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel chan = new NotificationChannel(gpsservice,
                    "Update service", NotificationManager.IMPORTANCE_NONE);
            chan.setLightColor(Color.BLUE);
            chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(chan);
        }

        // final so the connect listener can read it later. AppToken and id are read at each
        // connect event, not at start, so a reconnect sends the values current then.
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Overrides the field's initial value on every start. The PendingIntents built in the
        // socket listener and in checkAndSendLocation reuse this value.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            pendingIntentFlags = PendingIntent.FLAG_IMMUTABLE;
        } else {
            pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT;
        }
        // Tapping the status notification opens HomeActivity2. The request code is 0.
        PendingIntent notificationIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, HomeActivity2.class), pendingIntentFlags);

        Notification statusNotification = new NotificationCompat.Builder(this, gpsservice)
                .setSmallIcon(R.drawable.car_model_icon)
                .setContentTitle(getString(R.string.app_name))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentText("وضعیت شما فعال است")
                .setContentIntent(notificationIntent)
                .build();
        // Id 101 differs from id 0, which the alerts use, so no alert ever replaces the status
        // notification.
        startForeground(101, statusNotification);


        try {
            // An already connected socket is kept. Otherwise a disconnected instance is closed, so
            // it stops reconnecting, and Common.socket is replaced.
            if (Common.socket != null && Common.socket.connected()) {
                Log.d("node disconet", String.valueOf(Common.socket.connected()));
            } else {
                if (Common.socket != null) Common.socket.close();
                // IO.socket throws on a malformed URL. The catch below then logs it, Common.socket
                // stays null and the timer setup still runs.
                Common.socket = IO.socket(Url.socket_url);
                // Registration is sent on every connect event, and the "Driver" listener is
                // attached in the same place, in place of the one a previous connect attached.
                Common.socket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {

                    @Override
                    public void call(Object... args) {
                        // If a put fails, the object is still emitted with the keys added before
                        // the failure.
                        JSONObject emitobj = new JSONObject();
                        try {
                            emitobj.put("server_token", Url.NodeToken);
                            emitobj.put("driver_token", preferences.getString("AppToken", ""));
                            emitobj.put("driver_id", preferences.getString("id", ""));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Registers this driver with the server on every connect, including
                        // automatic reconnects.
                        Common.socket.emit("New Driver Register", emitobj);
                        Log.e("emitobj", "driver_id=" + emitobj.optString("driver_id"));
                        Common.socket.off("Driver");
                        Common.socket.on("Driver", new Emitter.Listener() {

                            @Override
                            public void call(Object... args) {
                                // The payload must be a JSONObject, because the cast throws
                                // otherwise.
                                JSONObject receivedData = (JSONObject) args[0];
                                Intent notifyIntent = new Intent(getApplicationContext(), HomeActivity2.class);
                                notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                                notifyIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                notifyIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                                // A Service has no task of its own, so FLAG_ACTIVITY_NEW_TASK is
                                // required to start an activity from it. HomeActivity2 is launched
                                // directly and is also offered through the full-screen intent.
                                startActivity(notifyIntent);
                                PendingIntent pendingIntent = PendingIntent.getActivity(
                                        getApplicationContext(), 0, notifyIntent, pendingIntentFlags);
                                // Posts to channel "newtaxibookrequest", which the block below
                                // creates on O and later before notify is called.
                                NotificationCompat.Builder builder =
                                        new NotificationCompat.Builder(getApplicationContext(), "newtaxibookrequest")
                                                .setSmallIcon(R.drawable.logo)
                                                .setContentTitle("درخواست جدید")
                                                .setContentText("درخواست جدیدی برای شما ارسال شده است.")
                                                .setPriority(NotificationCompat.PRIORITY_HIGH)
                                                .setCategory(NotificationCompat.CATEGORY_CALL)
                                                .setAutoCancel(true)
                                                .setFullScreenIntent(pendingIntent, true);

                                NotificationManager notificationManager =
                                        (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                                    NotificationChannel channel = new NotificationChannel(
                                            "newtaxibookrequest",
                                            "newtaxibookrequest",
                                            NotificationManager.IMPORTANCE_DEFAULT);
                                    channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                                    notificationManager.createNotificationChannel(channel);

                                }
                                // Id 0 is shared with the GPS and internet alerts in checkAndSendLocation, so
                                // each new alert replaces the previous one.
                                notificationManager.notify(0, builder.build());
                            }
                        });

                    }

                }).on("event", new Emitter.Listener() {
                    @Override
                    public void call(Object... args) {

                    }
                }).on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {
                    @Override
                    public void call(Object... args) {

                    }
                });

                // connect returns at once. The EVENT_CONNECT listener runs later, when the
                // connection is established.
                Common.socket.connect();
            }

        } catch (Exception e) {
            // A socket failure is only logged. The timer block below runs regardless, so location
            // reporting continues without the socket.
            Log.d("Exception node", e.toString());
        }
        try {

            // Handler() binds to the looper of the calling thread. onStartCommand runs on the main
            // thread, so checkAndSendLocation runs there, not on the Timer's thread.
            final Handler handler = new Handler();
            // Cancelling the old timer keeps repeated starts from stacking schedules. Each start
            // also restarts the 5 s initial delay.
            if (timer != null) timer.cancel();
            timer = new Timer();

            TimerTask doAsynchronousTask = new TimerTask() {
                @Override
                public void run() {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            checkAndSendLocation();
                        }
                    });
                }
            };
            // schedule with a period uses fixed-delay timing. Each tick only posts to the handler,
            // so the ticks fall near 5 s, 65 s, 125 s and so on.
            timer.schedule(doAsynchronousTask, 5000, UPDATE_INTERVAL_IN_MILLISECONDS); // first run after 5 s, then once a minute
        } catch (Exception e) {
            e.printStackTrace();
        }
        // With START_NOT_STICKY the system does not recreate the service after killing it unless a
        // new start command arrives.
        return START_NOT_STICKY;

    }


    /**
     * mylocation must be non-null; a null value throws inside the try and nothing is sent.
     * Completion resets connectionLostCount whether the request succeeded or failed.
     */
    public void sendLocation() {
        try {

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MyService.this);

            // Same endpoint and parameters as updateLocation, but it reads mylocation and leaves
            // Common.lat and Common.lon unchanged.
            Ion.with(getApplicationContext())
                    .load(Url.set_driver_location)
                    .setTimeout(60 * 60 * 1000)
                    .setBodyParameter("app_token", prefs.getString("AppToken", ""))
                    .setBodyParameter("phone", prefs.getString("user_name", ""))
                    .setBodyParameter("lat", String.valueOf(mylocation.getLatitude()))
                    .setBodyParameter("lon", String.valueOf(mylocation.getLongitude()))
                    .asString()
                    .setCallback(new FutureCallback<String>() {
                        @Override
                        public void onCompleted(Exception e, String result) {
                            if (result != null) {
                                Log.d("result", result);
                            }
                            connectionLostCount = 0;
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs once per timer tick on the main thread. It makes three independent checks: location
     * off, network off while under the cap, and location on. In one tick both alerts can fire, and
     * the internet alert then replaces the GPS alert under id 0.
     */
    public void checkAndSendLocation() {
        try {
            // When location is off, this branch alerts, and the isLocationEnabled check further
            // down also fails, so no fix is requested on this tick.
            if (!isLocationEnabled()) {

                Intent notifyIntent = new Intent(getApplicationContext(), GPSActivity.class);
                notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                notifyIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                notifyIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

                startActivity(notifyIntent);

                // Request code 0 is also used by the internet alert for the same GPSActivity
                // intent.
                PendingIntent pendingIntent = PendingIntent.getActivity(
                        getApplicationContext(), 0, notifyIntent, pendingIntentFlags);
                // Built on channel_id, which the block below creates on O and later before notify
                // is called.
                NotificationCompat.Builder builder =
                        new NotificationCompat.Builder(getApplicationContext(), channel_id)
                                .setSmallIcon(R.drawable.logo)
                                .setContentTitle("فعال سازی جی پی اس")
                                .setContentText("دسترسی به جی پی اس شما قطع شده است")
                                .setPriority(NotificationCompat.PRIORITY_HIGH)
                                .setCategory(NotificationCompat.CATEGORY_CALL)
                                .setAutoCancel(true)
                                .setFullScreenIntent(pendingIntent, true);

                NotificationManager notificationManager =
                        (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationChannel channel = new NotificationChannel(
                            channel_id,
                            channel_id,
                            NotificationManager.IMPORTANCE_DEFAULT);
                    notificationManager.createNotificationChannel(channel);

                }
                notificationManager.notify(0, builder.build());
                // This branch starts three activities: GPSActivity, the system location settings
                // screen, and GPSActivity again.
                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                notifyIntent = new Intent(getApplicationContext(), GPSActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(notifyIntent);

            }
            // connectionLostCount caps the internet alert at two ticks in a row. It is reset only when a
            // location request completes. For example, if no request completes while offline,
            // minutes 1 and 2 alert and minute 3 stays silent.
            if (!isConnected() && connectionLostCount < 2) {
                Intent notifyIntent = new Intent(getApplicationContext(), GPSActivity.class);
                notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
                notifyIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                notifyIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                startActivity(notifyIntent);
                // The count goes up only when an alert is actually raised, so two offline ticks
                // reach the cap of 2.
                connectionLostCount++;
                PendingIntent pendingIntent = PendingIntent.getActivity(
                        getApplicationContext(), 0, notifyIntent, pendingIntentFlags);
                NotificationCompat.Builder builder =
                        new NotificationCompat.Builder(getApplicationContext(), channel_id)
                                .setSmallIcon(R.drawable.logo)
                                .setContentTitle("فعال سازی اینترنت")
                                .setContentText("دسترسی به اینترنت شما قطع شده است")
                                .setPriority(NotificationCompat.PRIORITY_HIGH)
                                .setCategory(NotificationCompat.CATEGORY_CALL)
                                .setAutoCancel(true)
                                .setFullScreenIntent(pendingIntent, true);

                NotificationManager notificationManager =
                        (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationChannel channel = new NotificationChannel(
                            channel_id,
                            channel_id,
                            NotificationManager.IMPORTANCE_DEFAULT);
                    notificationManager.createNotificationChannel(channel);

                }
                notificationManager.notify(0, builder.build());
                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                startActivity(new Intent(getApplicationContext(), GPSActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));


            }
            // The check runs again instead of reusing the first result, so it reflects the setting
            // at this moment.
            if (isLocationEnabled()) {
                LocationAccuracy accuracy = LocationAccuracy.HIGH;
                LocationParams.Builder builder1 = new LocationParams.Builder().setAccuracy(accuracy);
                SmartLocation smartLocation = SmartLocation.with(getApplicationContext());
                // oneFix makes the listener fire at most once per tick, so each tick posts at most
                // one location.
                smartLocation.location().config(LocationParams.BEST_EFFORT).config(builder1.build()).oneFix()
                        .start(new OnLocationUpdatedListener() {
                            @Override
                            public void onLocationUpdated(Location location) {
                                // Assigned before sendLocation runs, which meets its requirement
                                // that mylocation be non-null.
                                mylocation = location;

                                sendLocation();

                            }

                        });

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Registers locationCallback with locationRequest on the calling thread's looper, then posts
     * whatever currentLocation already holds. createLocationRequest and createLocationCallback
     * must run first, or null request and callback objects are passed in.
     */
    public void startLocationUpdates() {
        if (ContextCompat.checkSelfPermission(MyService.this,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ContextCompat.checkSelfPermission(MyService.this,
                    Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        mFusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
        updateLocation();
    }


    private void stopLocationUpdates() {
    }

}
