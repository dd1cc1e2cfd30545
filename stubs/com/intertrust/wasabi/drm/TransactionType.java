// Stand-in for the Intertrust Wasabi (Marlin DRM) SDK enum com.intertrust.wasabi.drm.TransactionType.
package com.intertrust.wasabi.drm;

public enum TransactionType {
    PROCESS_SERVICE_TOKEN
}
