/*
 * Keeps one shared StoreManager that records whether the viewer is active and which ViewerPhase it
 * is in. It also answers lookup questions: whether a URL contains either of two configured
 * strings, and shelf facts read through BookShelfDao. The DAO lookups swallow DatabaseException
 * and fall back to 0 or false, so callers never see a database failure. reset() drops the shared
 * instance, and the next getInstance call builds a fresh one starting at INIT and inactive.
 */
package jp.telbevo.reader.store;

import app.shelf.BookShelfDao;

import app.exception.DatabaseException;

import app.util.LogUtil2;

import java.util.ResourceBundle;

public class StoreManager {
    private static StoreManager instance;
    private boolean mActive;
    private ViewerPhase mState;

    public enum ViewerPhase {
        INIT,
        VIEWER_STARTING,
        VIEWER_FINISHL,
        APP_END_WAITING
    }

    public StoreManager() {
        this.mActive = false;
        this.mState = ViewerPhase.INIT;
    }

    /**
     * Creates the instance lazily on first call and returns the same one until reset() clears it.
     */
    public static synchronized StoreManager getInstance() {
        StoreManager storeManager;
        synchronized (StoreManager.class) {
            if (instance == null) {
                instance = new StoreManager();
            }
            storeManager = instance;
        }
        return storeManager;
    }

    /**
     * Returns true when str contains either trimmed bundle value as a substring, checked in order
     * and stopping at the first match; null input returns false. The bundle is looked up again on
     * every call.
     */
    public boolean isSpecialUrl(String str) {
        boolean z = false;
        if (str != null) {
            String[] strArr = new String[2];
            ResourceBundle bundle = ResourceBundle.getBundle("jp.telbevo.reader.resources.resources");
            strArr[0] = bundle.getString("AfterReadingURL").trim();
            strArr[1] = bundle.getString("AndroidReviewApp").trim();
            int i = 0;
            while (true) {
                if (i >= 2) {
                    break;
                } else if (str.contains(strArr[i])) {
                    z = true;
                    break;
                } else {
                    i++;
                }
            }
        }
        return z;
    }

    /**
     * Returns the DAO's next volume number for the two keys, or 0 when the lookup throws
     * DatabaseException.
     */
    public int queryStatus(String str, String str2) {
        int i = 0;
        try {
            return BookShelfDao.getInstance().getNextVolumeNo(str, str2);
        } catch (DatabaseException e) {
            return i;
        }
    }

    /**
     * True if the shelf has a sample entry or a recommend entry for str; a DatabaseException is
     * logged and gives false.
     */
    public boolean isSampleContent(String str) {
        boolean z = false;
        try {
            if (BookShelfDao.getInstance().hasSampleEntry(str)) {
                return true;
            }
            if (BookShelfDao.getInstance().hasRecommendEntry(str)) {
                return true;
            }
            return z;
        } catch (DatabaseException e) {
            LogUtil2.logForced("CheckSampleContents err" + e);
            return z;
        }
    }

    /**
     * Only nulls the static reference; mState on this object is untouched, and callers still
     * holding it keep using the old object.
     */
    public void reset() {
        this.mActive = false;
        instance = null;
    }

    public ViewerPhase getState() {
        return this.mState;
    }

    public boolean isActive() {
        return this.mActive;
    }

    public void setActive(boolean z) {
        this.mActive = z;
    }

    public void setState(ViewerPhase viewerPhase) {
        this.mState = viewerPhase;
    }
}
