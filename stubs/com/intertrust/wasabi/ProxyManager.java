// Stand-in for the Intertrust Wasabi (Marlin DRM) SDK class com.intertrust.wasabi.ProxyManager.
package com.intertrust.wasabi;

public final class ProxyManager {
    private ProxyManager() {
    }

    public static void setHttpProxy(String host, int port) throws ErrorCodeException {
    }

    public static void setHttpsProxy(String host, int port) throws ErrorCodeException {
    }
}
