// Stand-in for Google Play services' com.google.android.gms.location.LocationRequest.
// The short setter names are the ones the (minified) app calls:
// p = number of updates, r = priority, m = interval in milliseconds.
package com.google.android.gms.location;

public class LocationRequest {

    private int numUpdates = Integer.MAX_VALUE;
    private int priority = 102;
    private long interval = 3_600_000L;

    public LocationRequest() {
    }

    public LocationRequest p(int numUpdates) {
        if (numUpdates <= 0) {
            throw new IllegalArgumentException("invalid numUpdates: " + numUpdates);
        }
        this.numUpdates = numUpdates;
        return this;
    }

    public LocationRequest r(int priority) {
        // Accepts any value, unlike the library, which rejects unknown priorities.
        this.priority = priority;
        return this;
    }

    public LocationRequest m(long interval) {
        if (interval < 0) {
            throw new IllegalArgumentException("invalid interval: " + interval);
        }
        this.interval = interval;
        return this;
    }

    int getNumUpdates() {
        return numUpdates;
    }

    int getPriority() {
        return priority;
    }

    long getInterval() {
        return interval;
    }
}
