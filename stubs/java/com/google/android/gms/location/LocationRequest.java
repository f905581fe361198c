/*
 * Stand-in for the Play services location client: hands on to the platform's android.location.LocationManager.
 * A request turns into a platform android.location.LocationRequest (see FusedLocationProviderClient).
 */
package com.google.android.gms.location;

public final class LocationRequest {
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = Priority.PRIORITY_BALANCED_POWER_ACCURACY;

    private final int priority;
    private final long intervalMillis;
    private final long minUpdateIntervalMillis;
    private final long maxUpdateDelayMillis;

    private LocationRequest(Builder builder) {
        this.priority = builder.priority;
        this.intervalMillis = builder.intervalMillis;
        this.minUpdateIntervalMillis = builder.minUpdateIntervalMillis;
        this.maxUpdateDelayMillis = builder.maxUpdateDelayMillis;
    }

    /** The platform request: same quality, interval and batching delay; no fastest rate unless the SDK set one. */
    android.location.LocationRequest toPlatformRequest() {
        return new android.location.LocationRequest.Builder(intervalMillis)
                .setQuality(priority)
                .setMinUpdateIntervalMillis(minUpdateIntervalMillis)
                .setMaxUpdateDelayMillis(maxUpdateDelayMillis)
                .build();
    }

    int getPriority() {
        return priority;
    }

    public static final class Builder {
        private final int priority;
        private final long intervalMillis;
        /**
         * Starts at zero, letting the platform deliver fixes as fast as they come. Play services'
         * Builder instead leaves this value implicit, based on the interval, until it is set.
         */
        private long minUpdateIntervalMillis = 0L;
        private long maxUpdateDelayMillis = 0L;

        public Builder(int priority, long intervalMillis) {
            this.priority = priority;
            this.intervalMillis = intervalMillis;
        }

        public Builder setMinUpdateIntervalMillis(long minUpdateIntervalMillis) {
            this.minUpdateIntervalMillis = minUpdateIntervalMillis;
            return this;
        }

        public Builder setMaxUpdateDelayMillis(long maxUpdateDelayMillis) {
            this.maxUpdateDelayMillis = maxUpdateDelayMillis;
            return this;
        }

        public LocationRequest build() {
            return new LocationRequest(this);
        }
    }
}
