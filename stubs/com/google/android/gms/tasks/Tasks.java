// Stand-in for Google Play services' com.google.android.gms.tasks.Tasks (factory for completed tasks).
package com.google.android.gms.tasks;

public final class Tasks {

    private Tasks() {
    }

    public static <T> Task<T> forResult(T result) {
        return new Task<>(result, null);
    }

    public static <T> Task<T> forException(Exception e) {
        if (e == null) {
            throw new IllegalArgumentException("exception must not be null");
        }
        return new Task<>(null, e);
    }
}
