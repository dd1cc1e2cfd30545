// Stand-in for the Intertrust Wasabi (Marlin DRM) SDK class com.intertrust.wasabi.licensestore.License.
package com.intertrust.wasabi.licensestore;

public class License {
    private final int id;

    License(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
