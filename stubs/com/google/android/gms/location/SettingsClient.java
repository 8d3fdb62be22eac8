// Stand-in for Google Play services' com.google.android.gms.location.SettingsClient.
// Settings are satisfied when the GPS or the network provider is on.
package com.google.android.gms.location;

import android.location.LocationManager;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class SettingsClient {

    private final LocationManager manager;

    SettingsClient(LocationManager manager) {
        this.manager = manager;
    }

    /**
     * Ignores the request; Play services checks the settings against it.
     */
    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        if (LocationServices.isEnabled(manager, LocationManager.GPS_PROVIDER)
                || LocationServices.isEnabled(manager, LocationManager.NETWORK_PROVIDER)) {
            return Tasks.forResult(new LocationSettingsResponse());
        }
        return Tasks.forException(new ResolvableApiException("location settings are off"));
    }
}
