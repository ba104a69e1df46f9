package com.gw.smart;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Test shadow of the platform Geocoder, the device's geocoding service. Robolectric's own
 * ShadowGeocoder keeps its answers per instance (the app makes a new Geocoder in every task) and
 * leaves the synchronous getFromLocationName to the platform, which waits 15 s and throws; this
 * one answers every instance from the addresses a test sets (none: the Geocoder has nothing).
 */
@Implements(Geocoder.class)
public class ShadowAnsweringGeocoder {
    static final List<Address> byName = new ArrayList<>();
    static final List<Address> byLocation = new ArrayList<>();

    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) {
        return new ArrayList<>(byName.subList(0, Math.min(maxResults, byName.size())));
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        return new ArrayList<>(byLocation.subList(0, Math.min(maxResults, byLocation.size())));
    }

    /** An address with its coordinate, street lines, town and country. */
    static Address address(double latitude, double longitude, String locality, String... lines) {
        Address address = new Address(Locale.US);
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        address.setLocality(locality);
        address.setCountryName("United States");
        for (int i = 0; i < lines.length; i++) {
            address.setAddressLine(i, lines[i]);
        }
        return address;
    }
}
