package io.nlopez.smartlocation;

import android.location.Location;

// Stand-in for the SmartLocation library (not served here): the listener that takes a fix.
public interface OnLocationUpdatedListener {
    void onLocationUpdated(Location location);
}
