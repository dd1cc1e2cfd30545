// Stand-in for the Intertrust Wasabi (Marlin DRM) SDK class com.intertrust.wasabi.drm.User.
package com.intertrust.wasabi.drm;

public class User {
    private final String uid;

    User(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }

    /** The stand-in's licence server registers no device. */
    public boolean isDeviceRegistered() {
        return false;
    }
}
