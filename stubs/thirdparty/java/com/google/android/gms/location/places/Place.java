/*
 * Stand-in for an unserved third-party library (the legacy Google Places SDK, play-services-places),
 * written from its callers: the members GmsUtils.placeToMessage reads from a picked place.
 * getLatLng returns the real LatLng of play-services-maps.
 */
package com.google.android.gms.location.places;

import android.net.Uri;

import com.google.android.gms.maps.model.LatLng;

public interface Place {
    String getId();

    CharSequence getName();

    CharSequence getAddress();

    CharSequence getPhoneNumber();

    Uri getWebsiteUri();

    LatLng getLatLng();
}
