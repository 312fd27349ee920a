// Stand-in for Google Play services' GoogleApiClient: connecting always succeeds, and the
// ConnectionCallbacks are told so on the main looper. Location work goes to LocationManager
// through the com.google.android.gms.location stand-ins, which take the client's Context.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);
    }

    public static class Builder {
        private final Context context;
        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
            callbacks.add(listener);
            return this;
        }

        /**
         * Builds with no API added, where the real Builder throws unless addApi was called first.
         */
        public GoogleApiClient build() {
            return new GoogleApiClient(context, callbacks);
        }
    }

    private final Context context;
    private final List<ConnectionCallbacks> callbacks;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean connected;

    private final Runnable connectRunnable = new Runnable() {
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
        this.callbacks = callbacks;
    }

    public Context getContext() {
        return context;
    }

    /**
     * The real client can fail to connect and then tells its OnConnectionFailedListeners, which
     * this Builder does not take.
     */
    public void connect() {
        handler.post(connectRunnable);
    }

    public void disconnect() {
        handler.removeCallbacks(connectRunnable);
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }
}
