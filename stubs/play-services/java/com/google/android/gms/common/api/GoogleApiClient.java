// Stand-in for Google Play services' GoogleApiClient: connects at once, on the main looper, and never fails.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Client for the Play services APIs. connect() posts onConnected(null) to the main looper for each
 * registered callback; disconnect() drops a connection that has not been reported yet.
 */
public final class GoogleApiClient {

    /**
     * Told when the client is connected or suspended.
     */
    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    /**
     * Told when the client cannot connect.
     */
    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    /**
     * Builds a {@link GoogleApiClient} for a context.
     */
    public static final class Builder {

        private final Context mContext;
        private final List<ConnectionCallbacks> mConnectionCallbacks = new ArrayList<>();

        public Builder(Context context) {
            mContext = context;
        }

        /**
         * Nothing to set up: the stand-in's APIs work without being added.
         */
        public Builder addApi(Api api) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            mConnectionCallbacks.add(callbacks);
            return this;
        }

        /**
         * The listener is not kept: the stand-in never fails to connect.
         */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(mContext, mConnectionCallbacks);
        }
    }

    private final Context mContext;
    private final List<ConnectionCallbacks> mConnectionCallbacks;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mReportConnected = new Runnable() {
        @Override
        public void run() {
            for (ConnectionCallbacks callbacks : mConnectionCallbacks) {
                callbacks.onConnected(null);
            }
        }
    };
    private boolean mConnected;

    private GoogleApiClient(Context context, List<ConnectionCallbacks> connectionCallbacks) {
        mContext = context;
        mConnectionCallbacks = connectionCallbacks;
    }

    /**
     * Posts onConnected(null) to the main looper, unless the client is already connected.
     */
    public void connect() {
        if (!mConnected) {
            mConnected = true;
            mHandler.post(mReportConnected);
        }
    }

    public void disconnect() {
        mConnected = false;
        mHandler.removeCallbacks(mReportConnected);
    }

    public boolean isConnected() {
        return mConnected;
    }

    /**
     * @return the context the client was built with
     */
    public Context getContext() {
        return mContext;
    }
}
