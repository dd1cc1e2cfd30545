package app.shelf;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.util.LogUtil2;

/**
 * The reading period of a time-limited (rental) book, checked before the book opens. It is given
 * either the period itself (start and end date, or a key and the end date), or a title and volume,
 * whose read_expiration is then looked up in the shelf database. A book with no end date is never
 * over its limit. All the is... methods are the same check: the end date has passed.
 */
public class TimeLimitChecker {

    private static final String[] DATE_FORMATS = {
            "yyyy-MM-dd HH:mm:ss", "yyyy/MM/dd HH:mm:ss", "yyyyMMddHHmmss", "yyyy-MM-dd", "yyyy/MM/dd"
    };

    /** End of the reading period, or null when the book has none. */
    private final Date limit;

    /**
     * @param first start date, key, or title id
     * @param second end date; when it is no date, first and second are a title id and a volume
     */
    public TimeLimitChecker(String first, String second) {
        Date end = parseDate(second);
        if (end == null && first != null && second != null && !second.isEmpty()) {
            end = parseDate(lookUpExpiration(first, second));
        }
        this.limit = end;
    }

    public TimeLimitChecker(String titleId, int volNo) {
        this.limit = parseDate(lookUpExpiration(titleId, String.valueOf(volNo)));
    }

    private static Date parseDate(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        for (String format : DATE_FORMATS) {
            SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.JAPAN);
            sdf.setLenient(false);
            try {
                return sdf.parse(text.trim());
            } catch (ParseException e) {
                // try the next format
            }
        }
        return null;
    }

    /** read_expiration of the volume, matched by number ("7" and "007" agree); null if none. */
    private static String lookUpExpiration(String titleId, String volNo) {
        try {
            SQLiteDatabase db = BookShelfDao.getInstance().getDatabase();
            if (db == null) {
                return null;
            }
            Cursor c = db.rawQuery("SELECT read_expiration FROM book_title_volume WHERE title_id = ? "
                    + "AND CAST(vol_no AS INTEGER) = CAST(? AS INTEGER) LIMIT 1", new String[] { titleId, volNo });
            try {
                return c.moveToFirst() ? c.getString(0) : null;
            } finally {
                c.close();
            }
        } catch (RuntimeException e) {
            LogUtil2.logExceptionDetail(e);
            return null;
        }
    }

    public boolean isExpired() {
        return limit != null && new Date().after(limit);
    }

    public boolean isExceeded() {
        return isExpired();
    }

    public boolean isLimited() {
        return isExpired();
    }

    public boolean isOverLimit() {
        return isExpired();
    }

    public boolean isOverTimeLimit() {
        return isExpired();
    }

    public boolean isTimeLimitExceeded() {
        return isExpired();
    }

    public boolean isTimeLimited() {
        return isExpired();
    }
}
