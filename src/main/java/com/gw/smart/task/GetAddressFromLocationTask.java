/*
 * Reverse geocodes one Location in the background and writes a formatted address into a TextView
 * on the UI thread. doInBackground asks the platform Geocoder for one match and formats it with a
 * string resource. Failures and empty matches yield an empty string. onPostExecute then either
 * clears the view and shows an alert, or sets the text. In both cases it toggles focusability
 * around the change.
 */
package com.gw.smart.task;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.TextView;

import com.gw.smart.R;
import com.gw.smart.utility.PopupUtil;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class GetAddressFromLocationTask extends AsyncTask<Location, Void, String> {
    private TextView textView;
    private Context context;

    /*
    Reverse geocodes the given location and sets the resulting address, if any, to the
    given TextView
     */
    public GetAddressFromLocationTask(Context context,TextView textView) {
        this.context = context;
        this.textView = textView;
    }
    @Override
    protected String doInBackground(Location...locations){
        List<Address> addresses = null;
        // Uses the device's default locale, so the address wording follows it.
        Geocoder geocoder = new Geocoder(context, Locale.getDefault());
        Location loc = locations[0];

        try {
            // Requests at most one match. Exceptions below are logged and leave addresses null,
            // which leads to the empty result.
            addresses = geocoder.getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);
        } catch (IOException e) {
            Log.e("SMART", "GetAddressTask - IOException - geocoder.getFromLocation", e);
        } catch (IllegalArgumentException e) {
            Log.e("SMART", "GetAddressTask - IllegalArgumentException - geocoder.getFromLocation", e);
        } catch (Exception e) {
            Log.e("SMART", "GetAddressTask", e);
        }

        String addressTxt = "";
        if(addresses != null && addresses.size() > 0){
            Address address = addresses.get(0);
            int addressLines = address.getMaxAddressLineIndex();
            if(addressLines>0)
                addressTxt = address.getAddressLine(0) + ",";
            return context.getString(R.string.address_output_string,addressTxt,address.getLocality() + ",",address.getCountryName());
        }

        return "";
    }
    @Override
    protected void onPostExecute(String address){
        // The empty string is doInBackground's signal that no address was found.
        if(address == null || address.equals("")) {
            // Reset the view focus around setting the text
            textView.setFocusable(false);
            textView.setFocusableInTouchMode(false);
            textView.setText("");
            textView.setFocusable(true);
            textView.setFocusableInTouchMode(true);
            PopupUtil.buildAlert(context, R.string.alert_no_address_title, R.string.alert_no_address_message);
        }
        else{
            // Reset the view focus around setting the text
            textView.setFocusable(false);
            textView.setFocusableInTouchMode(false);
            textView.setText(address);
            textView.setFocusable(true);
            textView.setFocusableInTouchMode(true);
        }
    }
}
