// Stand-in for the Intertrust Wasabi (Marlin DRM) SDK interface com.intertrust.wasabi.drm.TransactionListener.
package com.intertrust.wasabi.drm;

public interface TransactionListener {
    void onLicenseDataReceived(byte[] licenseData);

    void onTransactionBegin(TransactionType type);

    void onTransactionEnd(TransactionType type, int errorCode, String errorMessage, String errorLevel);

    void onTransactionProgress(TransactionType type, int currentStep, int totalSteps);
}
