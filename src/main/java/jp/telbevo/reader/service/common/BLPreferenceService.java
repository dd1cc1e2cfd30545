/*
 * Maps a fixed set of logical preference-file names to Android SharedPreferences so that bound
 * clients read and write settings by passing the name with each call. Reads and writes take
 * different paths. The getters first check the name against the fixed set, then read the file
 * again through the application context. The put, remove and clear calls only stage changes on the
 * service's long-lived Editor for that file. Nothing staged reaches the file or any reader until a
 * client calls commit with the same name, so writers must follow their edits with a commit.
 */
package jp.telbevo.reader.service.common;

import app.shelf.BLPreferenceManager;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.IBinder;
import android.preference.PreferenceManager;

import app.util.LogUtil2;

/**
 * Service that gives other components key-value access to the app's preference files through
 * IBLPreferenceService. Each file is opened once in onCreate with the BLPreferenceManager mode and paired
 * with a single Editor that lives as long as the service.
 */
public class BLPreferenceService extends Service {

    /**
     * Application context captured in onCreate, which the platform runs before onBind hands out
     * the stub; the getters reach it through getServiceContext.
     */
    private Context mContext;
    /**
     * Each file below is held as a SharedPreferences plus the one Editor obtained from it, and
     * both name lookups pick fields in matching pairs. Adding a file therefore needs a new pair, a
     * branch in each lookup and its opening in onCreate.
     */
    private SharedPreferences mAccountPref;
    private Editor mAccountPrefEditor;
    private SharedPreferences mVersionPref;
    private Editor mVersionPrefEditor;
    private SharedPreferences mShelfPref;
    private Editor mShelfPrefEditor;
    private SharedPreferences mViewerPref;
    private Editor mViewerPrefEditor;
    private SharedPreferences mReadingBookPref;
    private Editor mReadingBookPrefEditor;
    private SharedPreferences mDlContentsPref;
    private Editor mDlContentsPrefEditor;
    private SharedPreferences mDlFontSkipPref;
    private Editor mDlFontSkipPrefEditor;
    private SharedPreferences mRecentlyPref;
    private Editor mRecentlyPrefEditor;
    private SharedPreferences mRecentlyLastPref;
    private Editor mRecentlyLastPrefEditor;
    private SharedPreferences mShelfRevisionPref;
    private Editor mShelfRevisionPrefEditor;
    private SharedPreferences mTitleVolumePref;
    private Editor mTitleVolumePrefEditor;
    private SharedPreferences mKinesisLogPref;
    private Editor mKinesisLogPrefEditor;
    private SharedPreferences mFirstGuidancePref;
    private Editor mFirstGuidancePrefEditor;
    private SharedPreferences mDrmLicensePref;
    private Editor mDrmLicensePrefEditor;
    private SharedPreferences mSocialSharePref;
    private Editor mSocialSharePrefEditor;
    private SharedPreferences mLockShelfPref;
    private Editor mLockShelfPrefEditor;
    private SharedPreferences mSortShelfPref;
    private Editor mSortShelfPrefEditor;
    private SharedPreferences mHomeShelfPref;
    private Editor mHomeShelfPrefEditor;
    private SharedPreferences mViewerSubPref;
    private Editor mViewerSubPrefEditor;
    /**
     * This pair refers to the app's default preference file, not to a file literally named
     * defaultPreference; see onCreate.
     */
    private SharedPreferences mDefaultPref;
    private Editor mDefaultPrefEditor;
    private SharedPreferences mCouponPref;
    private Editor mCouponPrefEditor;

    /**
     * Resolves a logical file name to the SharedPreferences opened in onCreate by exact,
     * case-sensitive comparison. For example, "shelfRevision" yields mShelfRevisionPref, while
     * "ShelfRevision" falls through to the error branch. A null name throws NullPointerException
     * from the first equals call.
     */
    private SharedPreferences getPreferences(String prefName) {
        SharedPreferences newPref;
        if (prefName.equals("accountPreference")) {
            newPref = mAccountPref;
        } else if (prefName.equals("versionPreference")) {
            newPref = mVersionPref;
        } else if (prefName.equals("shelfPreference")) {
            newPref = mShelfPref;
        } else if (prefName.equals("viewerPreference")) {
            newPref = mViewerPref;
        } else if (prefName.equals("currentReadingBook")) {
            newPref = mReadingBookPref;
        } else if (prefName.equals("dlContentsIdInfo")) {
            newPref = mDlContentsPref;
        } else if (prefName.equals("Pref_dlfont_skip")) {
            newPref = mDlFontSkipPref;
        } else if (prefName.equals("recentlyReadBooks")) {
            newPref = mRecentlyPref;
        } else if (prefName.equals("recentlyReadBooksLast")) {
            newPref = mRecentlyLastPref;
        } else if (prefName.equals("shelfRevision")) {
            newPref = mShelfRevisionPref;
        } else if (prefName.equals("titleVolume")) {
            newPref = mTitleVolumePref;
        } else if (prefName.equals("kinesisLogPreference")) {
            newPref = mKinesisLogPref;
        } else if (prefName.equals("firstGuidancePreference")) {
            newPref = mFirstGuidancePref;
        } else if (prefName.equals("drmLicensePreference")) {
            newPref = mDrmLicensePref;
        } else if (prefName.equals("socialSharePreference")) {
            newPref = mSocialSharePref;
        } else if (prefName.equals("lockShelfPreference")) {
            newPref = mLockShelfPref;
        } else if (prefName.equals("sortShelfPreference")) {
            newPref = mSortShelfPref;
        } else if (prefName.equals("homeShelfPreference")) {
            newPref = mHomeShelfPref;
        } else if (prefName.equals("viewerSubPreference")) {
            newPref = mViewerSubPref;
        } else if (prefName.equals("defaultPreference")) {
            newPref = mDefaultPref;
        } else if (prefName.equals("couponPreference")) {
            newPref = mCouponPref;
        } else {
            // Any name outside the list is logged and then rejected with a RuntimeException that
            // carries no message, so the log line is the only description of the failure; it
            // propagates out to the stub method that asked for the file.
            LogUtil2.logForced("Preference FileType Error");
            throw new RuntimeException();
        }
        return newPref;
    }

    /**
     * Same name-to-field dispatch as getPreferences, but returns the shared Editor. Every put,
     * remove, clear and commit for one name goes to this single object, so edits from separate
     * calls, and from separate clients, accumulate together until the next commit.
     */
    private Editor getPreferencesEditor(String prefName) {
        Editor editor;
        if (prefName.equals("accountPreference")) {
            editor = mAccountPrefEditor;
        } else if (prefName.equals("versionPreference")) {
            editor = mVersionPrefEditor;
        } else if (prefName.equals("shelfPreference")) {
            editor = mShelfPrefEditor;
        } else if (prefName.equals("viewerPreference")) {
            editor = mViewerPrefEditor;
        } else if (prefName.equals("currentReadingBook")) {
            editor = mReadingBookPrefEditor;
        } else if (prefName.equals("dlContentsIdInfo")) {
            editor = mDlContentsPrefEditor;
        } else if (prefName.equals("Pref_dlfont_skip")) {
            editor = mDlFontSkipPrefEditor;
        } else if (prefName.equals("recentlyReadBooks")) {
            editor = mRecentlyPrefEditor;
        } else if (prefName.equals("recentlyReadBooksLast")) {
            editor = mRecentlyLastPrefEditor;
        } else if (prefName.equals("shelfRevision")) {
            editor = mShelfRevisionPrefEditor;
        } else if (prefName.equals("titleVolume")) {
            editor = mTitleVolumePrefEditor;
        } else if (prefName.equals("kinesisLogPreference")) {
            editor = mKinesisLogPrefEditor;
        } else if (prefName.equals("firstGuidancePreference")) {
            editor = mFirstGuidancePrefEditor;
        } else if (prefName.equals("drmLicensePreference")) {
            editor = mDrmLicensePrefEditor;
        } else if (prefName.equals("socialSharePreference")) {
            editor = mSocialSharePrefEditor;
        } else if (prefName.equals("lockShelfPreference")) {
            editor = mLockShelfPrefEditor;
        } else if (prefName.equals("sortShelfPreference")) {
            editor = mSortShelfPrefEditor;
        } else if (prefName.equals("homeShelfPreference")) {
            editor = mHomeShelfPrefEditor;
        } else if (prefName.equals("viewerSubPreference")) {
            editor = mViewerSubPrefEditor;
        } else if (prefName.equals("defaultPreference")) {
            editor = mDefaultPrefEditor;
        } else if (prefName.equals("couponPreference")) {
            editor = mCouponPrefEditor;
        } else {
            // Unknown names fail here too, so a write to a misspelled file throws instead of being
            // staged.
            LogUtil2.logForced("Preference FileType Error");
            throw new RuntimeException();
        }
        return editor;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind receives the same stub instance, created along with the service object, so
        // all clients share the editors held in the fields.
        return BLPreferenceServiceIf;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // All files are opened here up front, so every lookup field is non-null once onCreate
        // returns.
        mContext = getApplicationContext();
        mAccountPref = mContext.getSharedPreferences(
                "accountPreference", BLPreferenceManager.getPrefsMode());
        // Each editor is created once and reused; edits staged on it stay in memory across binder
        // calls until a commit for that name.
        mAccountPrefEditor = mAccountPref.edit();
        mVersionPref = mContext.getSharedPreferences(
                "versionPreference", BLPreferenceManager.getPrefsMode());
        mVersionPrefEditor = mVersionPref.edit();
        mShelfPref = mContext.getSharedPreferences(
                "shelfPreference", BLPreferenceManager.getPrefsMode());
        mShelfPrefEditor = mShelfPref.edit();
        mViewerPref = mContext.getSharedPreferences(
                "viewerPreference", BLPreferenceManager.getPrefsMode());
        mViewerPrefEditor = mViewerPref.edit();
        mReadingBookPref = mContext.getSharedPreferences(
                "currentReadingBook", BLPreferenceManager.getPrefsMode());
        mReadingBookPrefEditor = mReadingBookPref.edit();
        mDlContentsPref = mContext.getSharedPreferences(
                "dlContentsIdInfo", BLPreferenceManager.getPrefsMode());
        mDlContentsPrefEditor = mDlContentsPref.edit();
        mDlFontSkipPref = mContext.getSharedPreferences(
                "Pref_dlfont_skip", BLPreferenceManager.getPrefsMode());
        mDlFontSkipPrefEditor = mDlFontSkipPref.edit();
        mRecentlyPref = mContext.getSharedPreferences(
                "recentlyReadBooks", BLPreferenceManager.getPrefsMode());
        mRecentlyPrefEditor = mRecentlyPref.edit();
        mRecentlyLastPref = mContext.getSharedPreferences(
                "recentlyReadBooksLast", BLPreferenceManager.getPrefsMode());
        mRecentlyLastPrefEditor = mRecentlyLastPref.edit();
        mShelfRevisionPref = mContext.getSharedPreferences(
                "shelfRevision", BLPreferenceManager.getPrefsMode());
        mShelfRevisionPrefEditor = mShelfRevisionPref.edit();
        mTitleVolumePref = mContext.getSharedPreferences(
                "titleVolume", BLPreferenceManager.getPrefsMode());
        mTitleVolumePrefEditor = mTitleVolumePref.edit();
        mKinesisLogPref = mContext.getSharedPreferences(
                "kinesisLogPreference", BLPreferenceManager.getPrefsMode());
        mKinesisLogPrefEditor = mKinesisLogPref.edit();
        mFirstGuidancePref = mContext.getSharedPreferences(
                "firstGuidancePreference", BLPreferenceManager.getPrefsMode());
        mFirstGuidancePrefEditor = mFirstGuidancePref.edit();
        mDrmLicensePref = mContext.getSharedPreferences(
                "drmLicensePreference", BLPreferenceManager.getPrefsMode());
        mDrmLicensePrefEditor = mDrmLicensePref.edit();
        mSocialSharePref = mContext.getSharedPreferences("socialSharePreference", BLPreferenceManager.getPrefsMode());
        mSocialSharePrefEditor = mSocialSharePref.edit();
        mLockShelfPref = mContext.getSharedPreferences(
                "lockShelfPreference", BLPreferenceManager.getPrefsMode());
        mLockShelfPrefEditor = mLockShelfPref.edit();
        mSortShelfPref = mContext.getSharedPreferences(
                "sortShelfPreference", BLPreferenceManager.getPrefsMode());
        mSortShelfPrefEditor = mSortShelfPref.edit();
        mHomeShelfPref = mContext.getSharedPreferences("homeShelfPreference",
                BLPreferenceManager.getPrefsMode());
        mHomeShelfPrefEditor = mHomeShelfPref.edit();
        mViewerSubPref = mContext.getSharedPreferences("viewerSubPreference",
                BLPreferenceManager.getPrefsMode());
        mViewerSubPrefEditor = mViewerSubPref.edit();
        // The default file is opened through PreferenceManager and not with the
        // BLPreferenceManager mode, so the logical name defaultPreference never names a file of
        // its own; the getters repeat this special case for the same reason.
        mDefaultPref = PreferenceManager.getDefaultSharedPreferences(mContext);
        mDefaultPrefEditor = mDefaultPref.edit();
        mCouponPref = mContext.getSharedPreferences("couponPreference",
                BLPreferenceManager.getPrefsMode());
        mCouponPrefEditor = mCouponPref.edit();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Delegating to Service returns false, so the platform will not call onRebind when clients
        // bind again. Staged but uncommitted edits live only in this object's editors and are lost
        // if the service is destroyed.
        return super.onUnbind(intent);
    }

    /** ApplicationからServiceに対してのインターフェース */
    private IBLPreferenceService.Stub BLPreferenceServiceIf = new IBLPreferenceService.Stub() {

        @Override
        public boolean getBoolean(String key, boolean defValue, String prefName) {
            // The lookup's return value is not used. The call rejects names outside the known set
            // by throwing before any file is read.
            loadPreferences(BLPreferenceService.this, prefName);
            SharedPreferences prefs;
            // defaultPreference maps to the app's default file, matching onCreate. Any other
            // accepted name is opened by its own name with the shared mode, which gives the same
            // file onCreate opened under that name.
            if (prefName.equals("defaultPreference")) {
                prefs = PreferenceManager.getDefaultSharedPreferences(getServiceContext(BLPreferenceService.this));
            } else {
                prefs = getServiceContext(BLPreferenceService.this).getSharedPreferences(
                        prefName, BLPreferenceManager.getPrefsMode());
            }
            // Reads see only committed values: after a putBoolean without a commit, this still
            // returns the stored value or defValue. A key stored under another type makes the
            // platform throw ClassCastException.
            return prefs.getBoolean(key, defValue);
        }

        @Override
        public float getFloat(String key, float defValue, String prefName) {
            // Same validate-then-read sequence as getBoolean, with the same rule that staged
            // floats stay invisible until commit.
            loadPreferences(BLPreferenceService.this, prefName);
            SharedPreferences prefs;
            if (prefName.equals("defaultPreference")) {
                prefs = PreferenceManager.getDefaultSharedPreferences(getServiceContext(BLPreferenceService.this));
            } else {
                prefs = getServiceContext(BLPreferenceService.this).getSharedPreferences(
                        prefName, BLPreferenceManager.getPrefsMode());
            }
            return prefs.getFloat(key, defValue);
        }

        @Override
        public int getInt(String key, int defValue, String prefName) {
            // The stored type must match: a value written with putLong cannot be read back here
            // without a ClassCastException.
            loadPreferences(BLPreferenceService.this, prefName);
            SharedPreferences prefs;
            if (prefName.equals("defaultPreference")) {
                prefs = PreferenceManager.getDefaultSharedPreferences(getServiceContext(BLPreferenceService.this));
            } else {
                prefs = getServiceContext(BLPreferenceService.this).getSharedPreferences(
                        prefName, BLPreferenceManager.getPrefsMode());
            }
            return prefs.getInt(key, defValue);
        }

        @Override
        public long getLong(String key, long defValue, String prefName) {
            // Validates the name, then reads through the context like the other getters; defValue
            // is returned when the key is absent or only staged.
            loadPreferences(BLPreferenceService.this, prefName);
            SharedPreferences prefs;
            if (prefName.equals("defaultPreference")) {
                prefs = PreferenceManager.getDefaultSharedPreferences(getServiceContext(BLPreferenceService.this));
            } else {
                prefs = getServiceContext(BLPreferenceService.this).getSharedPreferences(
                        prefName, BLPreferenceManager.getPrefsMode());
            }
            return prefs.getLong(key, defValue);
        }

        @Override
        public String getString(String key, String defValue, String prefName) {
            // defValue may be null, in which case a missing key returns null to the client.
            loadPreferences(BLPreferenceService.this, prefName);
            SharedPreferences prefs;
            if (prefName.equals("defaultPreference")) {
                prefs = PreferenceManager.getDefaultSharedPreferences(getServiceContext(BLPreferenceService.this));
            } else {
                prefs = getServiceContext(BLPreferenceService.this).getSharedPreferences(
                        prefName, BLPreferenceManager.getPrefsMode());
            }
            return prefs.getString(key, defValue);
        }

        @Override
        public void clear(String prefName) {
            // Stages removal of every key in the file. Under the Editor contract, the clear is
            // applied before other staged puts on commit, whatever order they were made in, so
            // clear followed by puts keeps only the puts.
            loadPreferencesEditor(BLPreferenceService.this, prefName).clear();
        }

        @Override
        public void commit(String prefName) {
            // Writes everything staged on this file's editor synchronously and updates the
            // in-memory values the getters read. The success flag that commit returns does not
            // reach the client, because this method returns nothing.
            loadPreferencesEditor(BLPreferenceService.this, prefName).commit();
        }

        @Override
        public void putBoolean(String key, boolean value, String prefName) {
            // Stages only; getBoolean and other clients' reads do not see the value until
            // commit(prefName).
            loadPreferencesEditor(BLPreferenceService.this, prefName).putBoolean(key, value);
        }

        @Override
        public void putFloat(String key, float value, String prefName) {
            // Stages a float on the shared editor; a later put of the same key before commit
            // replaces this one.
            loadPreferencesEditor(BLPreferenceService.this, prefName).putFloat(key, value);
        }

        @Override
        public void putInt(String key, int value, String prefName) {
            // Staged like the other puts; a later putInt or remove of the same key before commit
            // decides the final value.
            loadPreferencesEditor(BLPreferenceService.this, prefName).putInt(key, value);
        }

        @Override
        public void putLong(String key, long value, String prefName) {
            // Stages a long; it must be read back with getLong, since the stored type is kept.
            loadPreferencesEditor(BLPreferenceService.this, prefName).putLong(key, value);
        }

        @Override
        public void putString(String key, String value, String prefName) {
            // A null value stages removal of the key, as the Editor contract defines it.
            loadPreferencesEditor(BLPreferenceService.this, prefName).putString(key, value);
        }

        @Override
        public void remove(String key, String prefName) {
            // Removal is staged like a put and takes effect at commit; removing an absent key
            // changes nothing then.
            loadPreferencesEditor(BLPreferenceService.this, prefName).remove(key);
        }
    };

    // package public
    static SharedPreferences loadPreferences(BLPreferenceService servbinder,
            String prefName) {
        // These static accessors take the service explicitly and reach its private members. They
        // add no checks of their own, so the lookup's RuntimeException passes straight through to
        // the stub.
        return servbinder.getPreferences(prefName);
    }

    static Editor loadPreferencesEditor(BLPreferenceService servbinder,
            String prefName) {
        // Hands back the long-lived editor itself, so anything staged through it is shared with
        // every other caller of the same name.
        return servbinder.getPreferencesEditor(prefName);
    }

    static Context getServiceContext(BLPreferenceService servbinder) {
        // Returns null if called before onCreate has run.
        return servbinder.mContext;
    }
}
