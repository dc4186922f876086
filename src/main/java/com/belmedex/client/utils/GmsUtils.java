/*
 * Wraps the Google Play Services place picker for a fragment: one method starts the picker for a
 * result, and the other turns the result intent into message text. The caller passes the data
 * received for that request code back into placeToMessage.
 */
package com.belmedex.client.utils;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlacePicker;

import java.util.Locale;

public class GmsUtils {
    /**
     * No instances; all members are static.
     */
    private GmsUtils(){
    }

    /**
     * A repairable Play Services error shows the library's error dialog with request code 0.
     * Missing services show a short toast instead.
     */
    public static void showPlacePicker(Fragment fragment, int requestCode) {
        final PlacePicker.IntentBuilder builder = new PlacePicker.IntentBuilder();
        try {
            final Intent intent = builder.build(fragment.getActivity());
            // Start the intent by requesting a result,
            // identified by a request code.
            fragment.startActivityForResult(intent, requestCode);

        } catch (GooglePlayServicesRepairableException e) {
            e.printStackTrace();
            GooglePlayServicesUtil.getErrorDialog(e.getConnectionStatusCode(), fragment.getActivity(), 0).show();
        } catch (GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
            Toast.makeText(fragment.getActivity(), "Google Play Services is not available.", Toast.LENGTH_SHORT).show();
        }
    }

    public static String placeToMessage(Fragment fragment, Intent data) {
        final Place place = PlacePicker.getPlace(data, fragment.getActivity());
        final CharSequence name = place.getName();
        final CharSequence address = place.getAddress();
        final CharSequence phone = place.getPhoneNumber();
        place.getId();
        PlacePicker.getAttributions(data);
        // Locale.US keeps a dot as the decimal mark, and %f prints six decimals; for example,
        // latitude 1.5 and longitude 2.25 give "loc:1.500000,2.250000".
        final String link = String.format(Locale.US, "https://maps.google.com/maps?q=loc:%f,%f", place.getLatLng().latitude, place.getLatLng().longitude);
        String result = "";
        // The name is skipped when it starts with "(" or ends with ")", because either match makes
        // the condition false.
        if (!name.toString().startsWith("(") && !name.toString().endsWith(")"))
            result = name.toString() + "\n";

        if (!TextUtils.isEmpty(address))
            result += address.toString() + "\n";
        if (!TextUtils.isEmpty(phone))
            result += phone.toString() + "\n";
        if (place.getWebsiteUri() != null)
            result += place.getWebsiteUri() + "\n\n";

        result += link;
        return result;
    }
}
