// Stand-in for the Intertrust Wasabi (Marlin DRM) SDK class com.intertrust.wasabi.media.MediaStream.
// Protected content can't be opened without a licence, and the stand-in holds none.
package com.intertrust.wasabi.media;

import com.intertrust.wasabi.ErrorCodeException;

public class MediaStream {
    public enum SourceType {
        DCF,
        AES128CBC
    }

    public static class FormatInfoGeneric {
        public String content_id;
        public byte[] license_data;
        public String ms3_url;
        public long clear_text_size;
    }

    /**
     * Throws ERROR_NO_LICENSE for any url and format info, so no instance exists; the Wasabi SDK
     * opens the stream once licensed.
     */
    public MediaStream(String url, SourceType sourceType, FormatInfoGeneric formatInfo) throws ErrorCodeException {
        throw new ErrorCodeException(ErrorCodeException.ERROR_NO_LICENSE, "no license for " + url, "Please obtain a new copy of this content.");
    }

    public long getSize() throws ErrorCodeException {
        throw noStream();
    }

    public int read(byte[] buffer) throws ErrorCodeException {
        throw noStream();
    }

    public int read(byte[] buffer, int offset, int length) throws ErrorCodeException {
        throw noStream();
    }

    public void seek(long position) throws ErrorCodeException {
        throw noStream();
    }

    public long tell() throws ErrorCodeException {
        throw noStream();
    }

    public void close() {
    }

    private static ErrorCodeException noStream() {
        return new ErrorCodeException(ErrorCodeException.ERROR_NO_LICENSE, "stream not open", "Please try again");
    }
}
