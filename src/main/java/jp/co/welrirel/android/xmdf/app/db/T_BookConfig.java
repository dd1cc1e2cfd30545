package jp.co.welrirel.android.xmdf.app.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import jp.co.welrirel.android.xmdf.FontInfo;

/**
 * The reader settings, one integer value per key (booleans as 1/0). The keys the viewer writes:
 * 1 font size, 2 vertical, 3 character size index, 4 ruby, 5 bold, 8 character pitch, 9 margin,
 * 10 magnify rate, 11 vibration, 12 text colour, 13 background colour, 15 backlight blink,
 * 16 line pitch, 17 volume, 19 horizontal fit, 20 page effect, 21 tap navigation, 22 mincho font,
 * 23 columns (negative: centre spread).
 */
public class T_BookConfig {
    static final String TABLE = "T_BookConfig";
    static final String CREATE_SQL = "CREATE TABLE " + TABLE
            + " (config_key INTEGER PRIMARY KEY, config_value INTEGER NOT NULL)";

    /** read(int) answers this for a key that has no value. */
    public static final int NOT_SET = -1;

    private final SQLiteOpenHelper mHelper;

    T_BookConfig(SQLiteOpenHelper helper) {
        mHelper = helper;
    }

    public void insert(int key, int value) {
        ContentValues values = new ContentValues();
        values.put("config_key", key);
        values.put("config_value", value);
        mHelper.getWritableDatabase().insertWithOnConflict(TABLE, null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void insert(int key, Integer value) {
        insert(key, value.intValue());
    }

    public void insert(int key, boolean value) {
        insert(key, value ? 1 : 0);
    }

    /**
     * @return the value stored under key, or -1 when none is stored
     */
    public int read(int key) {
        Cursor c = mHelper.getReadableDatabase().rawQuery(
                "SELECT config_value FROM " + TABLE + " WHERE config_key = ?",
                new String[] {String.valueOf(key)});
        try {
            return c.moveToFirst() ? c.getInt(0) : NOT_SET;
        } finally {
            c.close();
        }
    }

    /**
     * The stored settings as the engine's FontInfo; keys that are not stored keep FontInfo's
     * defaults.
     */
    public FontInfo read() {
        FontInfo fi = new FontInfo();
        int v;
        if ((v = read(2)) != NOT_SET) fi.setDirectionForApp(v != 0);
        if ((v = read(3)) != NOT_SET) fi.setCharSizeIndex((byte) v);
        if ((v = read(4)) != NOT_SET) fi.setRubyFlag(v != 0);
        if ((v = read(5)) != NOT_SET) fi.setBoldFlag(v != 0);
        if ((v = read(8)) != NOT_SET) fi.setCharPitch(v);
        if ((v = read(9)) != NOT_SET) fi.setMargin(v);
        if ((v = read(10)) != NOT_SET) fi.setMagnifyRate(v);
        if ((v = read(11)) != NOT_SET) fi.setHardwareVibrationFlag(v != 0);
        if (has(12)) fi.setForegroundColor(read(12));
        if (has(13)) fi.setBackgroundColor(read(13));
        if ((v = read(15)) != NOT_SET) fi.setBacklightBlinkFlag(v != 0);
        if ((v = read(16)) != NOT_SET) fi.setLinePitch(v);
        if ((v = read(19)) != NOT_SET) fi.setHorizontalFitFlag(v != 0);
        if (has(23)) {
            v = read(23);
            fi.setColumn(Math.abs(v), v < 0);
        }
        return fi;
    }

    private boolean has(int key) {
        Cursor c = mHelper.getReadableDatabase().rawQuery(
                "SELECT 1 FROM " + TABLE + " WHERE config_key = ?", new String[] {String.valueOf(key)});
        try {
            return c.moveToFirst();
        } finally {
            c.close();
        }
    }

    public int getCount() {
        Cursor c = mHelper.getReadableDatabase().rawQuery("SELECT COUNT(*) FROM " + TABLE, null);
        try {
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }

    public void truncate() {
        mHelper.getWritableDatabase().delete(TABLE, null, null);
    }
}
