/*
 * Stand-in for an unserved third-party library (the place picker of the legacy Google Places SDK,
 * play-services-places), written from its callers (GmsUtils): IntentBuilder.build, getPlace and
 * getAttributions. build checks Google Play services with the real GoogleApiAvailability and throws
 * the real exceptions GmsUtils catches; it returns the picker's PICK_PLACE intent. The picked place
 * is read back from the extras of the result intent (EXTRA_* below).
 */
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;

public class PlacePicker {
    public static final String EXTRA_ID = "place_id";
    public static final String EXTRA_NAME = "place_name";
    public static final String EXTRA_ADDRESS = "place_address";
    public static final String EXTRA_PHONE_NUMBER = "place_phone_number";
    public static final String EXTRA_WEBSITE_URI = "place_website_uri";
    public static final String EXTRA_LAT_LNG = "place_lat_lng";
    public static final String EXTRA_ATTRIBUTIONS = "third_party_attributions";

    private PlacePicker() {
    }

    public static class IntentBuilder {
        private final Intent mIntent = new Intent("com.google.android.gms.location.places.ui.PICK_PLACE");

        public IntentBuilder() {
            mIntent.setPackage(GoogleApiAvailability.GOOGLE_PLAY_SERVICES_PACKAGE);
        }

        public Intent build(Activity activity) throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
            GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
            int status = availability.isGooglePlayServicesAvailable(activity);
            if (status != ConnectionResult.SUCCESS) {
                if (availability.isUserResolvableError(status)) {
                    throw new GooglePlayServicesRepairableException(status, "Google Play services not available",
                            availability.getErrorResolutionIntent(activity, status, null));
                }
                throw new GooglePlayServicesNotAvailableException(status);
            }
            return mIntent;
        }
    }

    /** The place picked by the user, read from the result intent of the picker. */
    public static Place getPlace(final Intent intent, Context context) {
        return new Place() {
            @Override
            public String getId() {
                return intent.getStringExtra(EXTRA_ID);
            }

            @Override
            public CharSequence getName() {
                return intent.getCharSequenceExtra(EXTRA_NAME);
            }

            @Override
            public CharSequence getAddress() {
                return intent.getCharSequenceExtra(EXTRA_ADDRESS);
            }

            @Override
            public CharSequence getPhoneNumber() {
                return intent.getCharSequenceExtra(EXTRA_PHONE_NUMBER);
            }

            @Override
            public Uri getWebsiteUri() {
                return intent.getParcelableExtra(EXTRA_WEBSITE_URI);
            }

            @Override
            public LatLng getLatLng() {
                return intent.getParcelableExtra(EXTRA_LAT_LNG);
            }
        };
    }

    /** The attributions to show for the picked place, or null. */
    public static String getAttributions(Intent intent) {
        return intent.getStringExtra(EXTRA_ATTRIBUTIONS);
    }
}
