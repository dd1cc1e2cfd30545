// Stand-in for the Intertrust Wasabi (Marlin DRM) SDK class com.intertrust.wasabi.drm.Engine.
// Its licence server always refuses: processServiceToken reports the refusal to the listeners
// and throws; no licence data is ever delivered and no key is made.
package com.intertrust.wasabi.drm;

import com.intertrust.wasabi.ErrorCodeException;

import java.util.ArrayList;
import java.util.List;

public class Engine {
    private static boolean personalized = false;
    private final List<TransactionListener> listeners = new ArrayList<>();

    public Engine() throws ErrorCodeException {
    }

    public void addTransactionListener(TransactionListener listener) {
        listeners.add(listener);
    }

    public boolean isPersonalized() throws ErrorCodeException {
        return personalized;
    }

    public void personalize(String token) throws ErrorCodeException {
        personalized = true;
    }

    public void processServiceToken(String token) throws ErrorCodeException {
        String message = "license server refused the request";
        for (TransactionListener listener : listeners) {
            listener.onTransactionBegin(TransactionType.PROCESS_SERVICE_TOKEN);
        }
        for (TransactionListener listener : listeners) {
            listener.onTransactionEnd(TransactionType.PROCESS_SERVICE_TOKEN, ErrorCodeException.ERROR_SERVER_REFUSED, message, "error");
        }
        throw new ErrorCodeException(ErrorCodeException.ERROR_SERVER_REFUSED, message, "Please contact support.");
    }

    /** No broadband service is ever registered with the stand-in. */
    public Service[] getServices() throws ErrorCodeException {
        return new Service[0];
    }

    public Object getProperty(String name) throws ErrorCodeException {
        if ("HttpProxyEnabled".equals(name)) {
            return Boolean.FALSE;
        }
        return null;
    }

    public void destroy() {
        listeners.clear();
    }
}
