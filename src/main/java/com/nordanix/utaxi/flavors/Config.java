package com.nordanix.utaxi.flavors;

import org.osmdroid.api.IGeoPoint;

/**
 * Settings that differ between the app's flavours (taxi companies): where the map starts and
 * which city and country narrow the address search.
 */
public interface Config {

    /** Point the map is centred on when it is created. */
    IGeoPoint getCityCenter();

    /** City appended to a typed address before it is geocoded. */
    String getCityName();

    /** Country appended to a typed address before it is geocoded. */
    String getCountryName();
}
