/*
 * Starts the driver service in the foreground when the home screen is created. The start is
 * skipped when MyService's static isServiceRunning flag is already set, so a service that is
 * running gets no second start request.
 */
package com.talmetra.driver;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.talmetra.driver.service.MyService;

// The home screen after sign-in; its screen is no part of this code. It starts the driver service.
public class HomeActivity2 extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!MyService.isServiceRunning) {
            ContextCompat.startForegroundService(this, new Intent(this, MyService.class));
        }
    }
}
