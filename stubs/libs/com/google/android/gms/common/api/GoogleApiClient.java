// Stand-in for com.google.android.gms.common.api.GoogleApiClient with its Builder,
// ConnectionCallbacks and OnConnectionFailedListener (Google Play services sign-in, which is not
// rebuilt).
//
// The device account: the client signs in with the device's Google account, that is the first
// account of type "com.google" that android.accounts.AccountManager holds (tests add one, e.g.
// AccountManager.get(context).addAccountExplicitly(new Account("ann@example.com", "com.google"),
// null, userData)). The Plus stand-in reads that account's person from its user data (keys "id",
// "displayName", "imageUrl", "birthday", "gender"; see Plus).
//
// connect() answers on the main looper, as a real client would: with a Google account on the
// device the client is connected and every ConnectionCallbacks.onConnected(null) is called;
// without one every OnConnectionFailedListener gets ConnectionResult.SIGN_IN_REQUIRED (with no
// resolution). connect() while connecting or connected does nothing; disconnect() drops a
// pending connect.
package com.google.android.gms.common.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

    private static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {

        private final Context mContext;
        private final List<ConnectionCallbacks> mCallbacks = new ArrayList<>();
        private final List<OnConnectionFailedListener> mFailedListeners = new ArrayList<>();
        private final List<Api> mApis = new ArrayList<>();
        private final List<Scope> mScopes = new ArrayList<>();

        public Builder(Context context) {
            mContext = context;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            mCallbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            mFailedListeners.add(listener);
            return this;
        }

        public Builder addApi(Api api) {
            mApis.add(api);
            return this;
        }

        public Builder addScope(Scope scope) {
            mScopes.add(scope);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }

    private final Context mContext;
    private final List<ConnectionCallbacks> mCallbacks;
    private final List<OnConnectionFailedListener> mFailedListeners;
    private final List<Api> mApis;
    private final List<Scope> mScopes;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private int mState = STATE_DISCONNECTED;
    // Counts connect() calls, so that an answer posted for an attempt that disconnect() dropped
    // is not delivered.
    private int mAttempt;
    private Account mAccount;

    private GoogleApiClient(Builder builder) {
        mContext = builder.mContext;
        mCallbacks = new ArrayList<>(builder.mCallbacks);
        mFailedListeners = new ArrayList<>(builder.mFailedListeners);
        mApis = new ArrayList<>(builder.mApis);
        mScopes = new ArrayList<>(builder.mScopes);
    }

    public void connect() {
        if (mState != STATE_DISCONNECTED)
            return;
        mState = STATE_CONNECTING;
        final int attempt = ++mAttempt;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (attempt != mAttempt || mState != STATE_CONNECTING)
                    return;
                Account[] accounts = AccountManager.get(mContext).getAccountsByType(GOOGLE_ACCOUNT_TYPE);
                if (accounts.length > 0) {
                    mAccount = accounts[0];
                    mState = STATE_CONNECTED;
                    for (ConnectionCallbacks callbacks : new ArrayList<>(mCallbacks))
                        callbacks.onConnected(null);
                } else {
                    mState = STATE_DISCONNECTED;
                    ConnectionResult result = new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED);
                    for (OnConnectionFailedListener listener : new ArrayList<>(mFailedListeners))
                        listener.onConnectionFailed(result);
                }
            }
        });
    }

    public void disconnect() {
        mState = STATE_DISCONNECTED;
        mAttempt++;
    }

    public boolean isConnected() {
        return mState == STATE_CONNECTED;
    }

    public boolean isConnecting() {
        return mState == STATE_CONNECTING;
    }

    /** For the Plus stand-in: the context the client was built with. */
    public Context getContext() {
        return mContext;
    }

    /** For the Plus stand-in: the device account this client signed in with, null if none. */
    public Account getSignedInAccount() {
        return mAccount;
    }

    /** For the Plus stand-in: forgets the account; the next connect() signs in again. */
    public void clearSignedInAccount() {
        mAccount = null;
    }
}
