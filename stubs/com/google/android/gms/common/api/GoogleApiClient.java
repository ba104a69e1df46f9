// Stand-in for Google Play services' GoogleApiClient: connecting always succeeds here, and
// onConnected is called on the main thread, as the services app would call it.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        private final Context context;
        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * Every API the stand-ins hold is served, so the one asked for needs no keeping.
         */
        public Builder addApi(Object api) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callback) {
            callbacks.add(callback);
            return this;
        }

        /**
         * The connection never fails here, so the listener is never called.
         */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(context, callbacks);
        }
    }

    private final Context context;
    private final List<ConnectionCallbacks> callbacks;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean connected;

    private final Runnable onConnect = new Runnable() {
        @Override
        public void run() {
            connected = true;
            for (ConnectionCallbacks callback : callbacks) {
                callback.onConnected(null);
            }
        }
    };

    private GoogleApiClient(Context context, List<ConnectionCallbacks> callbacks) {
        this.context = context;
        this.callbacks = new ArrayList<>(callbacks);
    }

    /**
     * The context the client was built with; the location stand-in reads the device through it.
     */
    public Context getContext() {
        return context;
    }

    /**
     * Connects on the main thread; a disconnect before then cancels it.
     */
    public void connect() {
        if (!connected) {
            handler.post(onConnect);
        }
    }

    public void disconnect() {
        handler.removeCallbacks(onConnect);
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }
}
