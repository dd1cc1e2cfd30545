/*
 * Stores network responses for the request queue as plain files, one per URL, located through
 * ThumbnailFiles.fileFor. Only the response body is written and headers are not kept. get rebuilds
 * an entry from the bytes alone with no expiry, so once a file exists the queue can serve it
 * without going to the network. A missing file shows up as an IOException in get and becomes a
 * cache miss.
 */
package jp.telbevo.reader.shelf.thumbnail;

import app.exception.ApiException2;
import app.exception.ShelfException;

import app.util.LogUtil2;

import com.android.volley.Cache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ThumbnailDiskCache implements Cache {
    /**
     * Returns null instead of throwing when the path cannot be built, so put skips writing and get
     * reports a miss.
     */
    private File toFile(String url) {
        try {
            return ThumbnailFiles.fileFor(url);
        } catch (ShelfException e) {
            LogUtil2.debugFormat("%s: %s", url, e.toString());
        } catch (ApiException2 e2) {
            LogUtil2.debugFormat("%s: %s", url, e2.toString());
        } catch (IllegalArgumentException e3) {
            LogUtil2.debugFormat("%s: %s", url, e3.toString());
        }
        return null;
    }

    @Override
    public void initialize() {
    }

    @Override
    public void put(String key, Cache.Entry entry) {
        File file = toFile(key);
        if (file != null) {
            // The mkdirs result is not checked; if the directory is still missing, the
            // FileOutputStream constructor throws and the catch below handles it.
            file.getParentFile().mkdirs();
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(file);
                fos.write(entry.data);
                fos.close();
            } catch (IOException e) {
                LogUtil2.debugFormat("%s: %s", file.getAbsolutePath(), e.toString());
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e2) {
                    }
                }
                // A partly written file is deleted so a later get cannot return truncated image
                // data.
                if (!file.delete()) {
                    LogUtil2.debugFormat("Could not clean up file %s", file.getAbsolutePath());
                }
            }
        }
    }

    @Override
    public void remove(String key) {
    }

    @Override
    public void invalidate(String key, boolean fullExpire) {
    }

    @Override
    public void clear() {
    }

    @Override
    public Cache.Entry get(String key) {
        File file = toFile(key);
        if (file == null) {
            return null;
        }
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            // The buffer is sized from the file length when the file is opened; a stream that ends
            // sooner makes readFully throw.
            byte[] data = readFully(fis, (int) file.length());
            Cache.Entry entry = new Cache.Entry();
            entry.data = data;
            // Cached thumbnails never expire on their own.
            entry.ttl = Long.MAX_VALUE;
            entry.softTtl = Long.MAX_VALUE;
            try {
                fis.close();
            } catch (IOException e) {
                return null;
            }
            return entry;
        } catch (IOException e) {
            LogUtil2.debugFormat("%s: %s", file.getAbsolutePath(), e.toString());
            remove(key);
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e2) {
                }
            }
            return null;
        } catch (Throwable th) {
            // Unchecked errors still get the stream closed before they are rethrown.
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    return null;
                }
            }
            throw th;
        }
    }

    /**
     * Loops because a single read may return fewer bytes than asked; for length 1000, reads of 600
     * and then 400 finish after two calls, while -1 after 600 throws "Expected 1000 bytes, read
     * 600 bytes".
     */
    private byte[] readFully(InputStream is, int length) throws IOException {
        byte[] data = new byte[length];
        int bytesRead = 0;
        while (bytesRead < length) {
            int read = is.read(data, bytesRead, length - bytesRead);
            if (read != -1) {
                bytesRead += read;
            } else {
                throw new IOException("Expected " + length + " bytes, read " + bytesRead + " bytes");
            }
        }
        return data;
    }
}
