// Stand-in for Google Play services' com.google.android.gms.location.LocationSettingsResponse.
package com.google.android.gms.location;

public final class LocationSettingsResponse {

    LocationSettingsResponse() {
    }
}
