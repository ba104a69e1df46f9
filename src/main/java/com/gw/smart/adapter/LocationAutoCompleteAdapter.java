package com.gw.smart.adapter;

import android.content.Context;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.gw.smart.utility.ServiceUtil;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapter whose rows come from the last autocomplete response. getCount and getItem read only
 * resultList, never the ArrayAdapter's own list.
 */
public class LocationAutoCompleteAdapter extends ArrayAdapter<String> implements Filterable {
    private ArrayList<String> resultList;

    public LocationAutoCompleteAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
    }

    @Override
    public int getCount() {
        // resultList is null until the first filtering pass and after a failed lookup, so the list
        // shows no rows then.
        return resultList == null ? 0 : resultList.size();
    }

    @Override
    public String getItem(int position) {
        return resultList.get(position);
    }

    @Override
    public Filter getFilter() {
        Filter filter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                if (constraint != null) {
                    // performFiltering runs on the Filter's worker thread, so this network call
                    // stays off the UI thread. A failed lookup gives null. The rows are built in a
                    // local list; resultList is only replaced in publishResults.
                    ArrayList<String> lookup = autocomplete(constraint.toString());

                    // Assign the results
                    if (lookup != null) {
                        filterResults.values = lookup;
                        filterResults.count = lookup.size();
                    }
                }
                return filterResults;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // This runs on the UI thread, where getCount and getItem read resultList, so the
                // rows change only here, right before the list is told. Empty or failed lookups
                // invalidate the list, so the dropdown clears instead of keeping old rows.
                resultList = results != null ? (ArrayList<String>) results.values : null;
                if (results != null && results.count > 0) {
                    notifyDataSetChanged();
                }
                else {
                    notifyDataSetInvalidated();
                }
            }};
        return filter;
    }
    
    /**
     * Returns the prediction descriptions for input. Returns null on a non-200 response, on any
     * I/O error, or when the body has no "predictions" key.
     */
    private ArrayList<String> autocomplete(String input) {
        final String LOG_TAG = "SMART";
        ArrayList<String> resultList = null;

        HttpURLConnection conn = null;
        StringBuilder jsonResults = new StringBuilder();
        try {
        	String url = ServiceUtil.getPlacesAutocompleteUrl(this.getContext(), input);
            URL urlObject = new URL(url);
            conn = (HttpURLConnection) urlObject.openConnection();
            int responseCode = conn.getResponseCode();
			conn.getResponseMessage();
			
            if (responseCode != HttpURLConnection.HTTP_OK) {
              return null;
            }
            InputStream in = conn.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            String line;
            while((line = reader.readLine()) != null) {
              jsonResults.append(line);
            }
            in.close();
          }
          catch (Exception e) {
            return null;
          }
          finally {
            // Runs on every path, including the early returns above.
            if (conn != null) conn.disconnect();
          }

          try {
            // Create a JSON object hierarchy from the results
            JSONObject jsonObj = new JSONObject(jsonResults.toString());
            
            // An error message is only logged. Parsing goes on, so "predictions" is still read if
            // it is present.
            if (jsonObj.has("error_message")) {
            	String errorMessage = jsonObj.getString("error_message");
            	Log.d(LOG_TAG,"error_message:"+errorMessage);
            }
            
            if (jsonObj.has("predictions")) {
	            JSONArray predsJsonArray = jsonObj.getJSONArray("predictions");
	
	            // Extract the Place descriptions from the results
	            resultList = new ArrayList<String>(predsJsonArray.length());
	            for (int i = 0; i < predsJsonArray.length(); i++) {
	              resultList.add(predsJsonArray.getJSONObject(i).getString("description"));
	            }
            }
          }
          catch (JSONException e) {
              // A malformed body or a prediction without "description" ends up here. Whatever
              // resultList already holds is returned, which may be a partial list.
              Log.e(LOG_TAG, "Autocomplete JSON failed", e);
          }

          return resultList;
    }
}
