/*
 * Memoises title lookups for BookEntry rows in an LRU map of at most 100 DownloadEntry objects
 * keyed by titleKey. On a miss, loadEntry asks BookShelfDao for the row, raises its priority to
 * the BookEntry's when that is higher, and stores it. The other public lookups delegate to
 * findCached or loadEntry. Every method that touches the map is synchronized on the instance, so
 * the database call runs while that lock is held.
 */
package app.model;

import androidx.collection.LruCache;

import app.exception.DatabaseException;
import app.shelf.BookShelfDao;
import app.util.LogUtil2;

public class BookEntryCache {
    private LruCache cache;
    private int cacheSize = 100;

    public BookEntryCache() {
        this.cache = new LruCache(this.cacheSize);
    }

    private synchronized DownloadEntry findCached(BookEntry bookEntry) {
        DownloadEntry downloadEntry;
        if (bookEntry == null || bookEntry.getTitleKey() == null || bookEntry.getTitleKey().length() <= 0) {
            downloadEntry = null;
        } else {
            downloadEntry = (DownloadEntry) this.cache.get(bookEntry.getTitleKey());
        }
        return downloadEntry;
    }

    private synchronized void putCached(DownloadEntry downloadEntry) {
        if (downloadEntry != null) {
            if (downloadEntry.getTitleKey() != null && downloadEntry.getTitleKey().length() > 0) {
                this.cache.put(downloadEntry.getTitleKey(), downloadEntry);
            }
        }
    }

    public synchronized void clear() {
        this.cache.evictAll();
    }

    /**
     * The int argument goes to the DAO but is not part of the key, so a cached entry is returned
     * whatever its value. A DatabaseException yields a fresh, uncached DownloadEntry, and a null
     * result is returned without caching. Example: BookEntry priority 3 with a loaded priority of
     * 1 stores priority 3.
     */
    public synchronized DownloadEntry loadEntry(BookEntry bookEntry, int i) {
        DownloadEntry titleInfo;
        DownloadEntry downloadEntryFindCached = findCached(bookEntry);
        if (downloadEntryFindCached != null) {
            return downloadEntryFindCached;
        }
        try {
            titleInfo = BookShelfDao.getInstance().getTitleInfo(bookEntry.getLocation(), bookEntry.getPublisher(), i, bookEntry.isDownloadable(true));
            // a group row (one a title) keeps its volume count
            if (titleInfo != null && bookEntry.getPriority() > titleInfo.getPriority()) {
                titleInfo.setPriority(bookEntry.getPriority());
            }
            // Stored under the loaded row's own titleKey, while lookups use the BookEntry's
            // titleKey, so later calls hit only when the two match.
            putCached(titleInfo);
        } catch (DatabaseException e) {
            LogUtil2.logExceptionDetail(e);
            titleInfo = new DownloadEntry();
        }
        return titleInfo;
    }

    public synchronized DownloadEntry getCached(BookEntry bookEntry) {
        return findCached(bookEntry);
    }

    public DownloadEntry createItem(BookEntry bookEntry, int i) {
        return loadEntry(bookEntry, i);
    }

    public DownloadEntry createDownloadEntry(BookEntry bookEntry, int i) {
        return loadEntry(bookEntry, i);
    }

    public DownloadEntry toDownloadEntry(BookEntry bookEntry, int i) {
        return loadEntry(bookEntry, i);
    }
}
