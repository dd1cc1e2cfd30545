// Stand-in for the AWS SDK for Android (aws-android-sdk-core): the region names the app uses.
package com.amazonaws.regions;

public enum Regions {
    AP_NORTHEAST_1
}
