// Stand-in for the Intertrust Wasabi (Marlin DRM) SDK class com.intertrust.wasabi.licensestore.LicenseStore.
// The stand-in's licence server grants nothing, so the store holds no licence.
package com.intertrust.wasabi.licensestore;

import com.intertrust.wasabi.ErrorCodeException;

public class LicenseStore {
    public LicenseStore() throws ErrorCodeException {
    }

    public void addLicense(String licenseData, String tag) throws ErrorCodeException {
        throw new ErrorCodeException(ErrorCodeException.ERROR_SERVER_REFUSED, "license not accepted", "Please contact support.");
    }

    public License[] findLicensesByContentIds(String[] contentIds) throws ErrorCodeException {
        return new License[0];
    }

    public void removeLicense(int licenseId) throws ErrorCodeException {
    }

    public void close() {
    }
}
