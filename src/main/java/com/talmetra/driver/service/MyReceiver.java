/*
 * Works with MyService to keep it running: each broadcast is logged and turned into a foreground
 * start request. ContextCompat makes that a plain start on platforms that have no foreground
 * start.
 */
package com.talmetra.driver.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.content.ContextCompat;

// Receives the broadcast that MyService sends from onDestroy, and starts the service again.
public class MyReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("MyReceiver", "MyService stopped, starting it again");
        ContextCompat.startForegroundService(context, new Intent(context, MyService.class));
    }
}
