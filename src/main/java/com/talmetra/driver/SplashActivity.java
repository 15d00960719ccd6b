/*
 * Startup screen that decides where the driver goes next. It reads the Firebase token and device
 * id, then, when online, posts the saved credentials to fetch car types and account status. The
 * reply fills Utility.arrayCarTypeList and stores driver status, share key and app token in the
 * default SharedPreferences. It then opens HomeActivity2 or MainActivity, depending on is_login.
 * If the status is not success it clears the saved login and opens LoginActivity. Meanwhile the
 * logo slides in after layout, and when that animation ends a dialog offers the location settings
 * if GPS was off. On any failure a reload button is shown, and it recreates the activity to run
 * all of this again.
 */
package com.talmetra.driver;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.talmetra.driver.utils.Common;
import com.google.firebase.iid.FirebaseInstanceId;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class SplashActivity extends AppCompatActivity {
    /**
     * Set once in onCreate. It stays false if the provider check throws, and then the GPS dialog
     * is shown.
     */
    private boolean gps_enabled = false;
    /**
     * Assigned in onCreate before getCarType runs, because getCarType reads the stored user name
     * and password.
     */
    SharedPreferences preferences;
    Button reloadButton;
    private ImageView logoIV;
    TextView brandText;
    Typeface typeface;
    private ImageView landingLogoIV;
    TextView progressText;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so ViewPump can intercept view inflation for every view in this
        // activity.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /**
     * Replaces the shared car-type list with an empty one before the request, so earlier entries
     * are gone even if the request fails. The user name and password sent are empty strings when
     * nothing has been saved.
     */
    public void getCarType() {

        Utility.arrayCarTypeList = new ArrayList<HashMap<String, String>>();

        Ion.with(this)
                .load(Url.driver_cartype)
                .setBodyParameter("app_token", Url.token_app)
                .setBodyParameter("uuid", Common.UUID)
                .setBodyParameter("username", preferences.getString("user_name", ""))
                .setBodyParameter("password", preferences.getString("password", ""))
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        if (e == null) {
                            try {
                                Log.d("jsonObject", "jsonObject = " + result);
                                JSONObject jsonObject = new JSONObject(result);
                                if (jsonObject.has("appversion") && jsonObject.getString("appversion").equalsIgnoreCase("appversion")) {
                                    Common.appversion = jsonObject.getString("appversion");
                                    Integer.parseInt(jsonObject.getString("appversion"));

                                    Integer.parseInt(Url.appversion);
                                }
                                // Only a "success" status leads to HomeActivity2 or MainActivity;
                                // any other status takes the logout branch below.
                                if (jsonObject.has("status") && jsonObject.getString("status").equalsIgnoreCase("success")) {

                                    // Each value is committed on its own editor. If driver_status
                                    // or share_key is missing, getString throws, the catch shows
                                    // reload, and no navigation happens.
                                    SharedPreferences.Editor edt_status = preferences.edit();
                                    edt_status.putString("driver_status", jsonObject.getString("driver_status"));
                                    edt_status.commit();

                                    SharedPreferences.Editor edt_share = preferences.edit();
                                    edt_share.putString("share_key", jsonObject.getString("share_key"));
                                    edt_share.commit();

                                    // Each entry becomes a map with car_id, car_type and
                                    // is_selected set to "0". Missing or empty fields are stored
                                    // as "". For example, {"cab_id":"3"} gives car_id "3",
                                    // car_type "", is_selected "0".
                                    JSONArray car_Type = jsonObject.getJSONArray("Car_Type");
                                    for (int i = 0; i < car_Type.length(); i++) {
                                        JSONObject json = car_Type.getJSONObject(i);
                                        HashMap<String, String> hashMap = new HashMap<String, String>();
                                        if (json.has("cab_id") && !json.getString("cab_id").equalsIgnoreCase("")) {
                                            hashMap.put("car_id", json.getString("cab_id"));
                                        } else {
                                            hashMap.put("car_id", "");
                                        }
                                        Log.d("jsonObject", "jsonObject = " + hashMap.get("car_id"));
                                        if (json.has("cartype") && !json.getString("cartype").equalsIgnoreCase("")) {
                                            hashMap.put("car_type", json.getString("cartype"));
                                        } else {
                                            hashMap.put("car_type", "");
                                        }
                                        hashMap.put("is_selected", "0");
                                        Utility.arrayCarTypeList.add(hashMap);
                                    }
                                    // The app token is kept in Common and in preferences before
                                    // setDevice_token is called.
                                    Common.AppToken = jsonObject.getString("AppToken");
                                    SharedPreferences.Editor edt = preferences.edit();
                                    edt.putString("AppToken", Common.AppToken);
                                    edt.commit();
                                    Common.setDevice_token(SplashActivity.this);
                                    progressText.setText(getResources().getString(R.string.sucess));
                                    // is_login defaults to false, so a first launch goes to
                                    // MainActivity.
                                    if (preferences.getBoolean("is_login", false)) {
                                        Intent intent = new Intent(SplashActivity.this, HomeActivity2.class);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        startActivity(intent);
                                        // finish removes the splash screen, so back does not
                                        // return here.
                                        finish();
                                    } else {
                                        Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        startActivity(intent);
                                        finish();
                                    }
                                } else {
                                    // On a non-success status the server message is shown. The
                                    // login flag, user name and password are then cleared, so the
                                    // next launch sends empty credentials. The car-type list is
                                    // still filled from the same reply.
                                    progressText.setText(jsonObject.getString("message"));
                                    SharedPreferences.Editor edt = preferences.edit();
                                    edt.putBoolean("is_login", false);
                                    edt.commit();

                                    SharedPreferences.Editor edit = preferences.edit();
                                    edit.putString("user_name", "");
                                    edit.commit();

                                    SharedPreferences.Editor edit1 = preferences.edit();
                                    edit1.putString("password", "");
                                    edit1.commit();

                                    JSONArray car_Type = jsonObject.getJSONArray("Car_Type");
                                    for (int i = 0; i < car_Type.length(); i++) {
                                        JSONObject json = car_Type.getJSONObject(i);
                                        HashMap<String, String> hashMap = new HashMap<String, String>();
                                        if (json.has("cab_id") && !json.getString("cab_id").equalsIgnoreCase("")) {
                                            hashMap.put("car_id", json.getString("cab_id"));
                                        } else {
                                            hashMap.put("car_id", "");
                                        }
                                        Log.d("jsonObject", "jsonObject = " + hashMap.get("car_id"));
                                        if (json.has("cartype") && !json.getString("cartype").equalsIgnoreCase("")) {
                                            hashMap.put("car_type", json.getString("cartype"));
                                        } else {
                                            hashMap.put("car_type", "");
                                        }
                                        hashMap.put("is_selected", "0");
                                        Utility.arrayCarTypeList.add(hashMap);
                                    }

                                    // Opens LoginActivity 100 ms later and closes the splash
                                    // screen.
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                            startActivity(intent);
                                            finish();
                                        }
                                    }, 100);
                                }
                            } catch (Exception e1) {
                                reloadButton.setVisibility(View.VISIBLE);
                                e1.printStackTrace();
                            }
                        } else {
                            // A transport failure reveals reload, shows the retry text and toasts
                            // the exception message.
                            reloadButton.setVisibility(View.VISIBLE);
                            progressText.setText(getResources().getString(R.string.retry));
                            Toast.makeText(SplashActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
                            Log.e("driver_cartype", "driver_cartype = " + result);
                        }
                    }
                });
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        typeface  = Typeface.createFromAsset(getAssets(),
                "fonts/IRANSansMobile.ttf");
        // If getting the token throws, device_token keeps its old value, and onResume may fill it
        // from the refresh token.
        try {
            Common.device_token = FirebaseInstanceId.getInstance().getToken();
        } catch (Exception e) {
        }

        reloadButton = findViewById(R.id.bt_reload);
        // When offline, reload is shown at once; getCarType is skipped below.
        if(!Common.isNetworkAvailable(this)){
            reloadButton.setVisibility(View.VISIBLE);
        }
        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // recreate runs onCreate again, which repeats the network check, the request and
                // the animation.
                recreate();
            }
        });

        brandText = findViewById(R.id.txt_brand);
        brandText.setTypeface(typeface);

        progressText = findViewById(R.id.txt_progress);
        logoIV = findViewById(R.id.img_logo);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        ViewTreeObserver vto1 = logoIV.getViewTreeObserver();
        vto1.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

            }
        });

        // requestPermissions returns without waiting for the user's answer, so getDeviceId runs
        // immediately. Any exception it throws is caught, and Common.UUID keeps its previous
        // value.
        try {
            TelephonyManager systemService = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_PHONE_STATE},
                        1001);
            }
            Common.UUID = systemService.getDeviceId();

        } catch (Exception e) {
            e.printStackTrace();
        }

        // The car-type request, and so all navigation, happens only when a network is available at
        // this point.
        if (Common.isNetworkAvailable(this)) {
            getCarType();
        } else {
            Common.showInternetInfo(SplashActivity.this, "اتصال به اینترنت وجود ندارد لطفا اینترنت خود را چک کنید.");
        }

        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        try {
            // GPS state is read once here and is not checked again after the settings screen
            // returns.
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
        }


        // This finds img_logo again, so landingLogoIV and logoIV are the same view.
        landingLogoIV = findViewById(R.id.img_logo);
        ViewTreeObserver vto = landingLogoIV.getViewTreeObserver();
        // On the first layout pass this starts the slide animation, hooks the GPS prompt to its
        // end, and removes itself so it runs only once. Before Jelly Bean the older method name is
        // used.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                Animation startAnimation = AnimationUtils.loadAnimation(SplashActivity.this, R.anim.translate_down_anim);
                startAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {

                        Log.d("gps_enabled", "gps_enabled = " + gps_enabled);
                        // Only when GPS was off: OK opens the location settings with request code
                        // 1, and cancel just dismisses.
                        if (!gps_enabled) {
                            AlertDialog.Builder dialog = new AlertDialog.Builder(SplashActivity.this);
                            dialog.setTitle("موقعیت یاب");
                            dialog.setMessage("برای موقعیت مکانی دقیق شما، لازم است موقعیت یاب خود را فعال کنید.");
                            dialog.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                                    Intent callGPSSettingIntent = new Intent(
                                            Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    startActivityForResult(callGPSSettingIntent, 1);
                                }
                            });
                            dialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                            dialog.show();
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                landingLogoIV.startAnimation(startAnimation);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    landingLogoIV.getViewTreeObserver()
                            .removeOnGlobalLayoutListener(this);
                } else {
                    landingLogoIV.getViewTreeObserver()
                            .removeGlobalOnLayoutListener(this);
                }
            }
        });

        // Starts an animation straight away in onCreate. A view holds one animation at a time, so
        // the one started by the layout listener replaces it.
        Animation startAnimation = AnimationUtils.loadAnimation(SplashActivity.this, R.anim.translate_down_anim);
        startAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        logoIV.startAnimation(startAnimation);
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Paired with activityResumed in onResume.
        OkswissApplication.activityPaused();
    }

    @Override
    public void onResume() {
        super.onResume();
        OkswissApplication.activityResumed();
        // When no Firebase token was obtained, the refresh token stored in Common is used instead.
        if (Common.device_token == null || Common.device_token.equals(""))
            Common.device_token = Common.device_refresh_token;

    }

}
