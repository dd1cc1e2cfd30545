// Stand-in for the AWS SDK for Android (aws-android-sdk-core): Cognito credentials. No cloud
// identity pool is reachable here, so no credentials are ever obtained.
package com.amazonaws.auth;

import android.content.Context;

import com.amazonaws.regions.Regions;

public class CognitoCachingCredentialsProvider {
    private final String identityPoolId;
    private final Regions region;

    public CognitoCachingCredentialsProvider(Context context, String identityPoolId, Regions region) {
        this.identityPoolId = identityPoolId;
        this.region = region;
    }
}
