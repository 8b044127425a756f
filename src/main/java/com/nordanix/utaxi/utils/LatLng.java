package com.nordanix.utaxi.utils;

/**
 * A point of a zone polygon, latitude and longitude in decimal degrees.
 */
public class LatLng {

    /**
     * Final: a point never changes once made.
     */
    public final double Latitude;
    public final double Longitude;

    public LatLng(double latitude, double longitude) {
        Latitude = latitude;
        Longitude = longitude;
    }
}
