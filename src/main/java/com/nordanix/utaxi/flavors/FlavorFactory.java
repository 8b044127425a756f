package com.nordanix.utaxi.flavors;

import com.nordanix.utaxi.GLO;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.GeoPoint;

/**
 * Values of the maxiTaxi flavour (application id com.nordanix.MAXI_uctaxiDriver). Code that
 * compares AS_TAXI_PACKAGE_NAME with that id takes the "AS taxi" variant of this flavour.
 */
public class FlavorFactory {

    /**
     * Compared as a string, so it must equal the application id exactly.
     */
    public static final String AS_TAXI_PACKAGE_NAME = "com.nordanix.MAXI_uctaxiDriver";

    /** Longitude of the city centre; the latitude is GLO.LAT_CITY_CENTER (Novi Sad). */
    private static final double LNG_CITY_CENTER = 19.8451;

    /**
     * Called from GLO's static initialiser, so it needs no Context and reads only constants.
     */
    public static Config getConfiguration() {
        // A new instance on every call; it holds no state.
        return new MaxiTaxiConfig();
    }

    private static class MaxiTaxiConfig implements Config {

        @Override
        public IGeoPoint getCityCenter() {
            // A new GeoPoint on every call, so a caller that changes it does not move the centre
            // for others.
            return new GeoPoint(GLO.LAT_CITY_CENTER, LNG_CITY_CENTER);
        }

        @Override
        public String getCityName() {
            return "Novi Sad";
        }

        @Override
        public String getCountryName() {
            return "Serbia";
        }
    }
}
