package io.nlopez.smartlocation.location.config;

// Stand-in for the SmartLocation library (not served here): the settings of a location request.
public class LocationParams {
    /**
     * Holds only accuracy; the library's params also carry an interval and a distance.
     */
    public static final LocationParams BEST_EFFORT = new Builder().setAccuracy(LocationAccuracy.MEDIUM).build();

    private final LocationAccuracy accuracy;

    private LocationParams(LocationAccuracy accuracy) {
        this.accuracy = accuracy;
    }

    public LocationAccuracy getAccuracy() {
        return accuracy;
    }

    public static class Builder {
        private LocationAccuracy accuracy = LocationAccuracy.MEDIUM;

        public Builder setAccuracy(LocationAccuracy accuracy) {
            this.accuracy = accuracy;
            return this;
        }

        public LocationParams build() {
            return new LocationParams(accuracy);
        }
    }
}
