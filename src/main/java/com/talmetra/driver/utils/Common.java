/*
 * Holds the app's shared static state and a few helpers that use it. UUID, the version, AppToken
 * and the device tokens start as empty strings until set. Mobile and ActivityName tell the SMS
 * screen which number and which flow it serves, while MoneyAmount, socket, lat and lon hold data
 * for the current session. The helpers store the device token in default shared preferences,
 * report whether a network is connected, and show a no-internet dialog or a long toast. All state
 * is static, so it outlives screens and must be set before the code that reads it runs.
 */
package com.talmetra.driver.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.widget.Toast;

import io.socket.client.Socket;

public class Common {
    public static String UUID = "";
    public static String appversion = "";
    public static String AppToken = "";
    public static String device_token = "";
    public static String device_refresh_token = "";
    // Set by the sign-up, login, change-mobile and change-password flows before the SMS screen.
    public static String Mobile = "";
    /**
     * Names the flow that opened the SMS screen. The tests use SignUp, ChangeMobile, Login and
     * ChangePassword, and only ChangePassword leads to the password step.
     */
    public static String ActivityName = "";
    /**
     * The tests show it holding the balance read on the account screen. Each accepted withdrawal
     * lowers it, for example from 45000 to 40000 after 5000 is taken.
     */
    public static int MoneyAmount;
    public static Socket socket;
    /**
     * The last known position, as text, and empty until something sets it.
     */
    public static String lat = "";
    public static String lon = "";

    /**
     * Writes whatever the static device_token holds at the time of the call, so set the field
     * first. commit writes synchronously.
     */
    public static void setDevice_token(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("device_token", device_token).commit();
    }

    /**
     * Returns false both when there is no active network and when one exists but is not connected.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * The title is fixed and only the message varies. OK only dismisses the dialog, because the
     * button has no listener.
     */
    public static void showInternetInfo(Activity activity, String message) {
        new AlertDialog.Builder(activity)
                .setTitle("اینترنت در دسترس نیست")
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    public static void showMkError(Activity activity, String message) {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }
}
