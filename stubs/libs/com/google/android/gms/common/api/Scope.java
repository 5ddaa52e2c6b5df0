// Stand-in for com.google.android.gms.common.api.Scope (Google Play services, which is not
// rebuilt): an OAuth scope handed to GoogleApiClient.Builder.addScope, such as
// Plus.SCOPE_PLUS_LOGIN.
package com.google.android.gms.common.api;

public final class Scope {

    private final String mScopeUri;

    public Scope(String scopeUri) {
        mScopeUri = scopeUri;
    }

    @Override
    public String toString() {
        return mScopeUri;
    }
}
