// Stand-in for com.google.android.gms.common.api.Api (Google Play services, which is not
// rebuilt): the type of an API handed to GoogleApiClient.Builder.addApi, such as Plus.API.
package com.google.android.gms.common.api;

public final class Api {

    private final String mName;

    public Api(String name) {
        mName = name;
    }

    @Override
    public String toString() {
        return mName;
    }
}
