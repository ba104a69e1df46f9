/*
 * Runs one HTTP request off the UI thread and hands the response body to two abstract callbacks. A
 * caller picks one of three entry points, which set the cache mode and optional form body on the
 * instance and then start the task. doInBackground reads those fields, so they must be set before
 * execute. A 200 response is read as text and passed to resultsReturned; any other status, an
 * exception or an empty body ends in noResults. An AsyncTask can be executed only once, so each
 * instance serves a single request.
 */
package com.gw.smart.model.async;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public abstract class AbstractGetTask extends AsyncTask<String, Void, String> {
    private static final String CACHE_CONTROL_NO_CACHE = "no-cache";
    private static final String CACHE_CONTROL_MAX_STALE = "max-stale=";
    private boolean useCache = false;
    private String cacheControl = CACHE_CONTROL_NO_CACHE;
    private String formBody;

    public void getNoCache(String url) {
        this.useCache = false;
        this.cacheControl = CACHE_CONTROL_NO_CACHE;
        this.execute(url);
    }

    /** Posts formBody as a form instead of getting, so what it carries stays out of the address. */
    public void postNoCache(String url, String formBody) {
        this.formBody = formBody;
        getNoCache(url);
    }

    public void getWithCache(String url,int minutesValid) {
        this.useCache = true;
        // Converts minutes to seconds for the max-stale directive; for example, 5 minutes gives
        // "max-stale=300".
        this.cacheControl = CACHE_CONTROL_MAX_STALE + (minutesValid * 60);
        this.execute(url);
    }

    @Override
    protected String doInBackground(String...urls) {
        String result = "";
        String url = urls[0];
        HttpURLConnection urlConnection = null;
        try {
            urlConnection = (HttpURLConnection) new URL(url).openConnection();
            urlConnection.addRequestProperty("Cache-Control", cacheControl);
            urlConnection.setUseCaches(useCache);
            // formBody is non-null only after postNoCache, so that path alone switches the request
            // to POST.
            urlConnection.setRequestMethod(formBody == null ? "GET" : "POST");
            urlConnection.setConnectTimeout(60000);
            if (formBody != null) {
                urlConnection.setDoOutput(true);
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream os = urlConnection.getOutputStream();
                // The body must be written before getResponseCode, because that call sends the
                // request.
                os.write(formBody.getBytes("UTF-8"));
                os.close();
            }

            int statusCode = urlConnection.getResponseCode();
            Log.d("SMART", "Message:" + urlConnection.getResponseMessage() + " Code:" + statusCode);
            if (statusCode == HttpURLConnection.HTTP_OK) {
                InputStream is = urlConnection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                StringBuilder sb = new StringBuilder();

                String line;
                // readLine strips line breaks, so a multi-line body comes back joined into one
                // line.
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                result = sb.toString();
                is.close();
            }

        } catch (Exception ex) {
            // Any failure is only logged, leaving result empty.
            Log.e("SMART", "Get failed from: " + url, ex);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        // An empty string stands for failure or a non-200 status, and onPostExecute routes it to
        // noResults.
        return result;
    }

    @Override
    protected void onPostExecute(String result) {
        if (result != null && !result.equals("")) {
            resultsReturned(result);
        } else {
            noResults();
        }
    }

    public abstract void resultsReturned(String results);

    public abstract void noResults();
}
