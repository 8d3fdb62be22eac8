// Stand-in for Google Play services' com.google.android.gms.location.LocationServices.
// Clients work directly on android.location.LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;

public final class LocationServices {

    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(locationManager(context));
    }

    public static SettingsClient getSettingsClient(Context context) {
        return new SettingsClient(locationManager(context));
    }

    static LocationManager locationManager(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            throw new IllegalStateException("no LocationManager available");
        }
        return manager;
    }

    /** True when the provider exists on this device and is switched on. */
    static boolean isEnabled(LocationManager manager, String provider) {
        return manager.getAllProviders().contains(provider) && manager.isProviderEnabled(provider);
    }
}
