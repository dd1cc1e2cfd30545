// Stand-in for the Intertrust Wasabi (Marlin DRM) SDK class com.intertrust.wasabi.drm.Service.
package com.intertrust.wasabi.drm;

public class Service {
    private final String uid;

    Service(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }

    public User[] getUsers() {
        return new User[0];
    }
}
