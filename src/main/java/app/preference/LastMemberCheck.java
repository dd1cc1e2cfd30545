/*
 * Keeps the time of the last membership check and a flag saying the offline reading limit has been
 * passed, both stored in the shelf preference file through BLPreferenceManager. The constructor
 * rebuilds the check time in GMT from seven saved integer fields and loads the flag.
 * setLastCheckDate writes those fields back and clears the flag. isOfflineLimitExceeded compares
 * the time elapsed since the check with a day count from the config resource bundle. Once it finds
 * the limit passed it stores the flag, so later calls answer true at once until the check time is
 * set again or the flag is reset.
 */
package app.preference;

import app.shelf.BLPreferenceManager;
import app.shelf.BLPreferenceManager.PrefFileType;
import app.util.LogUtil2;

import java.util.Calendar;
import java.util.ResourceBundle;
import java.util.TimeZone;

/**
 * 最終会員確認日時を管理するクラスです。
 * 
 */
public class LastMemberCheck {
    /** 最終会員確認日時 */
    private Calendar lastCheckDate;
    /** オフライン閲覧超過フラグ */
    private boolean expiredOfflineLimit;
    /** コンフィグのリソースバンドル */
    private static ResourceBundle configBundle = ResourceBundle.getBundle("jp.telbevo.reader.resources.resources");

    /**
     * コンストラクタ
     */
    public LastMemberCheck() {
        // Each field falls back to a default when absent; together the defaults describe the Unix
        // epoch, with month 0 being January because Calendar counts months from zero.
        int year, month, day, hour, minute, second, msec;
        year = BLPreferenceManager.getInstance().getInt("lastYear", 1970, PrefFileType.SHELF_PREFERNCE);
        month = BLPreferenceManager.getInstance().getInt("lastMonth", 0, PrefFileType.SHELF_PREFERNCE);
        day = BLPreferenceManager.getInstance().getInt("lastDay", 1, PrefFileType.SHELF_PREFERNCE);
        hour = BLPreferenceManager.getInstance().getInt("lastHour", 0, PrefFileType.SHELF_PREFERNCE);
        minute = BLPreferenceManager.getInstance().getInt("lastMinute", 0, PrefFileType.SHELF_PREFERNCE);
        second = BLPreferenceManager.getInstance().getInt("lastSecond", 0, PrefFileType.SHELF_PREFERNCE);
        msec = BLPreferenceManager.getInstance().getInt("lastMSecond", 0, PrefFileType.SHELF_PREFERNCE);

        // GMT is used for both reading and writing the fields, so the stored numbers mean the same
        // instant whatever the device zone is; it also makes the all-default fields come out as
        // exactly zero milliseconds below.
        TimeZone tz = TimeZone.getTimeZone("GMT");
        lastCheckDate = Calendar.getInstance(tz);
        // This set call leaves the millisecond field of the new calendar at the current time, so
        // milliseconds must be set separately on the next line.
        lastCheckDate.set(year, month, day, hour, minute, second);
        lastCheckDate.set(Calendar.MILLISECOND, msec);
        LogUtil2.logTagged("LastMemberCheckPreference", "### saved date: " + year + "/" + (month + 1) + "/" + day + " " + hour + ":" + minute + ":"
                + second + "." + msec);
        // A zero instant happens when every field took its default, meaning nothing was saved, so
        // the current time is used instead and the offline period starts now.
        if (0 == lastCheckDate.getTimeInMillis()) {
            // 保存値が無い場合は現在日時を使う
            lastCheckDate = Calendar.getInstance(tz);
        }

        // Loaded from the same file, so a limit found exceeded before a restart is still reported
        // after it.
        expiredOfflineLimit = BLPreferenceManager.getInstance().getBoolean("expired_offline_limit", false, PrefFileType.SHELF_PREFERNCE);
    }

    /**
     * オフライン閲覧超過フラグを設定します。
     * @param flag フラグ
     */
    private void setExpiredOfflineLimit(boolean flag) {
        // The field and the stored value are updated together and committed at once, so the
        // in-memory and saved flags agree.
        expiredOfflineLimit = flag;
        BLPreferenceManager.getInstance().putBoolean("expired_offline_limit", flag, PrefFileType.SHELF_PREFERNCE);
        LogUtil2.logTagged("LastMemberCheckPreference", "### set " + flag + " to expiredOfflineLimit");
        BLPreferenceManager.getInstance().commitPrefs(PrefFileType.SHELF_PREFERNCE);
    }

    /**
     * オフライン閲覧期限超過を確認します。
     * <p>
     * <br>
     * リソースに指定された期限日数からオフライン閲覧可能か否か判定する。 オフライン閲覧不可の印として内部状態としてオフライン閲覧超過フラグ
     * {@link #expiredOfflineLimit} を使う。このフラグが立っていれば、オフライン閲覧超過(期限日数を経過)していることを表す (日付のチェックを実施せず即時)。<br>
     * 無ければ期限の日数を計算しオフライン閲覧可能か否か計算し、必要であればこの {@link #expiredOfflineLimit} をセットする。
     * 
     * @return true:期限超過、false:期限内
     */
    public boolean isOfflineLimitExceeded() {
        if (getExpiredOfflineLimit()) {
            return true; // 過去に超過が判明していたので、デバイス日付などの状態に依存せずtrue
        }

        // The day limit is read from the config bundle on each call; a missing key or a
        // non-numeric value makes this throw instead of returning.
        int maxOfflineDays = Integer.parseInt(configBundle.getString("maxOfflineDays").trim());
        // The leading 1000L makes the product a long; with 30 days the limit is 1000*60*60*24*30 =
        // 2,592,000,000 ms.
        long maxOfflineDataMilSec = 1000L * 60 * 60 * 24 * maxOfflineDays;
        Calendar nowCal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        // Both values are epoch milliseconds, so the zones do not affect the difference; a check
        // time in the future gives a negative diff, which counts as within the limit.
        long diff = nowCal.getTimeInMillis() - getLastCheckDate().getTimeInMillis();

        LogUtil2.logTagged("LastMemberCheckPreference", "### spends " + diff + " msec. about " + diff / 1000 / 60 / 60 / 24 + " day(s)");

        // Exactly reaching the limit counts as exceeded, and only then is the flag stored.
        if (maxOfflineDataMilSec > diff) {
            return false; // 期限内
        } else {
            setExpiredOfflineLimit(true); // 期限オーバー
            return true;
        }
    }

    /**
     * 期限超過フラグ {@link #expiredOfflineLimit} をリセットします。
     */
    public void resetExpiredOfflineLimit() {
        // The check time is left unchanged, so the next limit check measures again from the saved
        // time.
        setExpiredOfflineLimit(false);
    }

    /**
     * 前回オンライン閲覧日時を返します。
     * 
     * @return Calendar 前回オンライン閲覧日時
     */
    public Calendar getLastCheckDate() {
        return lastCheckDate;
    }

    /**
     * オフライン閲覧オーバーしたか否かを返します。
     * 
     * @return boolean 前回オフライン閲覧上限に達した場合:true
     */
    public boolean getExpiredOfflineLimit() {
        return expiredOfflineLimit;
    }

    /**
     * 前回オンライン閲覧日時を設定します。
     * 
     * 合わせて期限フラグ {@link #expiredOfflineLimit} をfalseにします。
     * 
     * @param cal 前回チェック日時(GMT)
     */
    public void setLastCheckDate(Calendar cal) {
        // The given object itself is kept, not a copy, so later changes to it by the caller also
        // change what getLastCheckDate returns.
        this.lastCheckDate = cal;
        // Fields are read in cal's own zone while the constructor rebuilds them as GMT, so passing
        // a GMT calendar gives back the same instant on the next load.
        int year = cal.get(Calendar.YEAR);
        BLPreferenceManager.getInstance().putInt("lastYear", year, PrefFileType.SHELF_PREFERNCE);
        int month = cal.get(Calendar.MONTH);
        BLPreferenceManager.getInstance().putInt("lastMonth", month, PrefFileType.SHELF_PREFERNCE);
        int day = cal.get(Calendar.DATE);
        BLPreferenceManager.getInstance().putInt("lastDay", day, PrefFileType.SHELF_PREFERNCE);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        BLPreferenceManager.getInstance().putInt("lastHour", hour, PrefFileType.SHELF_PREFERNCE);
        int minute = cal.get(Calendar.MINUTE);
        BLPreferenceManager.getInstance().putInt("lastMinute", minute, PrefFileType.SHELF_PREFERNCE);
        int second = cal.get(Calendar.SECOND);
        BLPreferenceManager.getInstance().putInt("lastSecond", second, PrefFileType.SHELF_PREFERNCE);
        int msecond = cal.get(Calendar.MILLISECOND);
        BLPreferenceManager.getInstance().putInt("lastMSecond", msecond, PrefFileType.SHELF_PREFERNCE);
        LogUtil2.logTagged(
                "LastMemberCheckPreference",
                "### save date: " + year + "/" + (month + 1) + "/" + day + " " + hour + ":" + minute + ":" + second + "."
                        + msecond);
        BLPreferenceManager.getInstance().commitPrefs(PrefFileType.SHELF_PREFERNCE);
        // Runs after the date commit and commits again, so a new check time always starts with the
        // limit flag cleared.
        setExpiredOfflineLimit(false);
    }
}
