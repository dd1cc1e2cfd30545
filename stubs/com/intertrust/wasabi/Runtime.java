// Stand-in for the Intertrust Wasabi (Marlin DRM) SDK class com.intertrust.wasabi.Runtime:
// keeps its properties and storage directory in memory; holds no licence, so checkLicense refuses.
package com.intertrust.wasabi;

import java.io.File;
import java.util.EnumMap;
import java.util.Map;

public final class Runtime {
    public enum Property {
        KEY_SPACE,
        ROOTED_OK,
        STORAGE_DIRECTORY
    }

    private static final Map<Property, Object> properties = new EnumMap<>(Property.class);
    private static boolean initialized = false;

    static {
        properties.put(Property.KEY_SPACE, "STAND-IN-KEYS");
    }

    private Runtime() {
    }

    public static synchronized void initializeEx(String storagePath, String dbName) throws ErrorCodeException {
        new File(storagePath).mkdirs();
        properties.put(Property.STORAGE_DIRECTORY, storagePath);
        initialized = true;
    }

    public static synchronized void setProperty(Property property, Object value) throws ErrorCodeException {
        properties.put(property, value);
    }

    public static synchronized Object getProperty(Property property) throws ErrorCodeException {
        if (property == Property.STORAGE_DIRECTORY && !initialized) {
            throw new ErrorCodeException(ErrorCodeException.ERROR_NOT_INITIALIZED, "runtime not initialized", "Please try again");
        }
        return properties.get(property);
    }

    /** No licence can be obtained from the stand-in's licence server, so none is ever found. */
    public static void checkLicense(String contentId) throws ErrorCodeException {
        throw new ErrorCodeException(ErrorCodeException.ERROR_NO_LICENSE, "no license for " + contentId, "Please obtain a new copy of this content.");
    }

    public static synchronized void shutdown() throws ErrorCodeException {
        initialized = false;
        properties.remove(Property.STORAGE_DIRECTORY);
    }
}
