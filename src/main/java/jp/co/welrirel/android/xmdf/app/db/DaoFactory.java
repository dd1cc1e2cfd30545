package jp.co.welrirel.android.xmdf.app.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The XMDF viewer's own local database: the reader settings (T_BookConfig) and the viewer's
 * bookmarks and last-read positions (T_BookMarkForViewer).
 */
public final class DaoFactory {
    private static final String DB_NAME = "xmdf_viewer.db";
    private static final int DB_VERSION = 1;

    private static DaoFactory sInstance;

    private final Context mContext;
    private final Helper mHelper;
    private final T_BookConfig mBookConfig;
    private final T_BookMarkForViewer mBookMarkForViewer;

    private DaoFactory(Context context) {
        mContext = context;
        mHelper = new Helper(context);
        mBookConfig = new T_BookConfig(mHelper);
        mBookMarkForViewer = new T_BookMarkForViewer(mHelper);
    }

    /**
     * One instance per application context.
     */
    public static synchronized DaoFactory getInstance(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (sInstance == null || sInstance.mContext != app) {
            sInstance = new DaoFactory(app);
        }
        return sInstance;
    }

    public T_BookConfig getBookConfig() {
        return mBookConfig;
    }

    public T_BookMarkForViewer getBookMarkForViewer() {
        return mBookMarkForViewer;
    }

    private static final class Helper extends SQLiteOpenHelper {
        Helper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(T_BookConfig.CREATE_SQL);
            db.execSQL(T_BookMarkForViewer.CREATE_SQL);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
