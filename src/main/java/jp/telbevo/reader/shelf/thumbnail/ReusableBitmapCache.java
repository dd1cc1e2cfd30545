/*
 * Keeps decoded thumbnails in an in-memory LRU cache and recycles what leaves it: each entry
 * removed from the cache by eviction, replacement or clear is parked as a soft reference in a
 * shared synchronized set. Before a decode, applyReusable marks the options mutable and asks
 * findReusable for a parked mutable bitmap large enough to serve as inBitmap. The chosen bitmap is
 * taken out of the set, so it is handed out only once.
 */
package jp.telbevo.reader.shelf.thumbnail;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.collection.LruCache;

import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

class ReusableBitmapCache implements ImageLoader.ImageCache {
    private final Set reusedBitmaps = Collections.synchronizedSet(new HashSet());
    // Memory cache sized to an eighth of the maximum heap, measured in kilobytes.
    private final LruCache cache = new LruCache((int) (Runtime.getRuntime().maxMemory() / 1024L) / 8) {

        // Evicted bitmaps are kept softly so their memory can be reused for decoding.
        protected void onEntryEvicted(boolean evicted, String key, BitmapHolder oldValue, BitmapHolder newValue) {
            if (ReusableBitmapCache.this.reusedBitmaps != null) {
                ReusableBitmapCache.this.reusedBitmaps.add(new SoftReference(oldValue));
            }
        }

        protected int sizeOfBitmap(String key, BitmapHolder value) {
            // The size is in kilobytes to match the cache limit and is rounded down; for example a
            // 200x300 ARGB_8888 bitmap has 800 row bytes, so 800 * 300 / 1024 = 234.
            return value.getBitmap().getRowBytes() * value.getBitmap().getHeight() / 1024;
        }

        @Override
        protected void entryRemoved(boolean z, Object obj, Object obj2, Object obj3) {
            onEntryEvicted(z, (String) obj, (BitmapHolder) obj2, (BitmapHolder) obj3);
        }

        @Override
        protected int sizeOf(Object obj, Object obj2) {
            return sizeOfBitmap((String) obj, (BitmapHolder) obj2);
        }
    };

    ReusableBitmapCache() {
    }

    static boolean canReuse(Bitmap bitmap, BitmapFactory.Options options) {
        // The decoded size is measured with the candidate's own config, not the requested one; for
        // example outWidth 400, outHeight 600 and inSampleSize 2 give 200 * 300 * 4 = 240000 bytes
        // for an ARGB_8888 candidate, and that must not exceed its allocation.
        return (options.outWidth / options.inSampleSize) * (options.outHeight / options.inSampleSize) * bytesPerPixel(bitmap.getConfig()) <= bitmap.getAllocationByteCount();
    }

    /**
     * Any config other than ARGB_8888, RGB_565 and ARGB_4444 counts as one byte per pixel.
     */
    static int bytesPerPixel(Bitmap.Config config) {
        if (config == Bitmap.Config.ARGB_8888) {
            return 4;
        }
        if (config == Bitmap.Config.RGB_565 || config == Bitmap.Config.ARGB_4444) {
            return 2;
        }
        Bitmap.Config config2 = Bitmap.Config.ALPHA_8;
        return 1;
    }

    @Override
    public void putBitmap(String key, BitmapHolder holder) {
        this.cache.put(key, holder);
    }

    @Override
    public BitmapHolder getBitmap(String key) {
        return (BitmapHolder) this.cache.get(key);
    }

    void applyReusable(BitmapFactory.Options options) {
        if (this.reusedBitmaps != null) {
            // inMutable is set even when no candidate is found, so the bitmap from this decode can
            // later be reused itself.
            options.inMutable = true;
            Bitmap bitmap = findReusable(options);
            if (bitmap != null) {
                options.inBitmap = bitmap;
            }
        }
    }

    Bitmap findReusable(BitmapFactory.Options options) {
        Bitmap bitmap = null;
        if (this.reusedBitmaps == null || this.reusedBitmaps.isEmpty()) {
            return null;
        }
        // Iterating a synchronized set requires holding its lock, and removals go through the
        // iterator; the first fitting bitmap in hash order wins, while cleared references and
        // immutable bitmaps are dropped along the way.
        synchronized (this.reusedBitmaps) {
            Iterator it = this.reusedBitmaps.iterator();
            while (true) {
                if (it.hasNext()) {
                    BitmapHolder holder = (BitmapHolder) ((SoftReference) it.next()).get();
                    if (holder != null && holder.getBitmap().isMutable()) {
                        if (canReuse(holder.getBitmap(), options)) {
                            bitmap = holder.getBitmap();
                            it.remove();
                            break;
                        }
                    } else {
                        it.remove();
                    }
                } else {
                    break;
                }
            }
        }
        return bitmap;
    }

    public void clear() {
        // evictAll reports each entry through entryRemoved, so clearing moves every cached bitmap
        // into the reuse set instead of discarding it.
        this.cache.evictAll();
    }
}
