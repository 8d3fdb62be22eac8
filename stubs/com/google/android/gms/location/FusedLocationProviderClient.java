// Stand-in for Google Play services' com.google.android.gms.location.FusedLocationProviderClient.
// Fuses the GPS and network providers of android.location.LocationManager.
package com.google.android.gms.location;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public class FusedLocationProviderClient {

    private static final String[] PROVIDERS = {
        LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER
    };

    private final LocationManager manager;
    private final Map<LocationCallback, Registration> registrations =
            Collections.synchronizedMap(new IdentityHashMap<>());

    FusedLocationProviderClient(LocationManager manager) {
        this.manager = manager;
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback,
            Looper looper) {
        if (looper == null) {
            looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        }
        removeLocationUpdates(callback);

        List<String> enabled = new ArrayList<>();
        for (String provider : PROVIDERS) {
            if (LocationServices.isEnabled(manager, provider)) {
                enabled.add(provider);
            }
        }

        Registration registration = new Registration(callback, request.getNumUpdates());
        registrations.put(callback, registration);

        boolean available = !enabled.isEmpty();
        new Handler(looper).post(() -> {
            if (registration.active) {
                callback.onLocationAvailability(new LocationAvailability(available));
            }
        });

        for (String provider : enabled) {
            // Priority is never read here: every enabled GPS or network provider is asked at the
            // request interval with no minimum distance, whereas Play services picks its sources
            // by the request priority.
            manager.requestLocationUpdates(provider, request.getInterval(), 0f, registration, looper);
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        Registration registration = registrations.remove(callback);
        if (registration != null) {
            registration.active = false;
            manager.removeUpdates(registration);
        }
        return Tasks.forResult(null);
    }

    /** Completed task holding the newest last known location of all providers, or null. */
    public Task<Location> getLastLocation() {
        // Scans every LocationManager provider and returns an already completed task, whereas Play
        // services gives its own fused last location through a task that may complete later.
        Location newest = null;
        for (String provider : manager.getAllProviders()) {
            Location location;
            try {
                location = manager.getLastKnownLocation(provider);
            } catch (SecurityException | IllegalArgumentException e) {
                continue;
            }
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        return Tasks.forResult(newest);
    }

    /** One callback's listener, shared by all providers it is registered with. */
    private final class Registration implements LocationListener {

        private final LocationCallback callback;
        private final int maxUpdates;
        private int delivered;
        private volatile boolean active = true;

        Registration(LocationCallback callback, int maxUpdates) {
            this.callback = callback;
            this.maxUpdates = maxUpdates;
        }

        @Override
        public void onLocationChanged(Location location) {
            if (!active) {
                return;
            }
            delivered++;
            boolean last = delivered >= maxUpdates;
            if (last) {
                // Stop before calling back, so no further update can slip in.
                active = false;
                manager.removeUpdates(this);
                registrations.remove(callback, this);
            }
            callback.onLocationResult(new LocationResult(Collections.singletonList(location)));
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    }
}
