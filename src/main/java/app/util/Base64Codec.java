package app.util;

import android.util.Base64;

/**
 * Base64 of the API parameters and tokens (android.util.Base64, no line breaks).
 */
public abstract class Base64Codec {
    /** Base64-encodes data. */
    public static byte[] transform(byte[] data) {
        return Base64.encode(data, Base64.NO_WRAP);
    }

    /** Decodes Base64 data; throws IllegalArgumentException on bad input. */
    public static byte[] decode(byte[] data) {
        return Base64.decode(data, Base64.DEFAULT);
    }
}
