/*
 * Tracks the last acquisition date, a server-supplied date, a history count and two badge flags in
 * the SHELF_PREFERNCE file, and decides whether the bookshelf needs a rebuild. Dates are kept as
 * text in yyyy-MM-dd HH:mm:ss form, and the string 1970-01-01T00:00:00Z stands for unset. The date
 * caches are static and shared by every instance. When a new acquisition date is set, a stored
 * server date takes priority over the given value and is then cleared.
 */
package app.preference;

import android.content.Context;

import app.shelf.BLPreferenceManager;
import app.shelf.BLPreferenceManager.PrefFileType;
import app.util.DateUtil;
import app.util.LogUtil2;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.TimeZone;

public class HistoryPreference {
	/**
	 * 「yyyy-MM-dd HH:mm:ss」形式のSimpleDateFormat.
	 */
	private static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");

	/**
	 * 「yyyy-MM-dd」形式のSimpleDateFormat.
	 */
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat(
			"yyyy-MM-dd");

	/**
	 * Static, so a value set through one instance is seen by all; filled by the constructor,
	 * resetAcquisitionDate and setAcquisitionDate3.
	 */
	private static String acquisitionDate;
	/**
	 * Filled only by loadAcquisitionServerDate and resetAcquisitionServerDate; stays null until
	 * one of them runs, which setAcquisitionDate3 ensures before reading it.
	 */
	private static String acquisitionServerDate;

	private static String historyCount = "";
	private static String hasNewVolumeKey = "history_is_has_new_volume";
	private static String actionbarBadgeKey = "history_is_actionbar_badge";
	/**
	 * Loaded once with the class; isRebuildRequired reads its requestRebuiltBookShelf entry as a
	 * day count in text form.
	 */
	private static ResourceBundle resourceBundle = ResourceBundle
			.getBundle("jp.telbevo.reader.resources.resources");

	public HistoryPreference(Context context) {
		// Copies the stored acquisition date into the shared static field, defaulting to the unset
		// string.
		acquisitionDate = BLPreferenceManager.getInstance().getString2(
				"history_acquisition_date",
				"1970-01-01T00:00:00Z", 
				PrefFileType.SHELF_PREFERNCE);
	}

	/**
	 * 本棚の再構築が必要か.
	 * @return 本棚の再構築が必要な場合にtrue
	 */
	public boolean isRebuildRequired() {
		String rebuildDays = resourceBundle.getString("requestRebuiltBookShelf").trim();
		// The multiplication is done in long arithmetic (24L), so it cannot overflow int: a
		// setting of 7 gives 7 × 86,400,000 = 604,800,000 ms. A non-numeric entry throws
		// NumberFormatException.
		long rebuildDaysLong = Integer.parseInt(rebuildDays) * 24L * 60 * 60 * 1000;

		final TimeZone tz = TimeZone.getTimeZone("GMT");
		Calendar now = Calendar.getInstance(tz);
		Calendar target = Calendar.getInstance(tz);

		// 取得日付が未設定の場合は再構築不要.
		if ("1970-01-01T00:00:00Z".equals(getAcquisitionDate3())) {
			return false;
		}
		// Parsed with the full date-time pattern. The Calendars use GMT, but the millisecond
		// difference does not depend on the zone.
		target.setTime(parseAcquisitionDate(dateTimeFormat));
		// 差分を取得しlongにする.
		long diff = now.getTimeInMillis() - target.getTimeInMillis();

		// The logged figures come from integer division: a diff of 90,000,000 ms gives 1500 for
		// the first value and 1 for days.
		long hour = (diff / 1000) / 60;
		long days = hour / 60 / 24;
		LogUtil2.logTagged("HistoryPreference",
				"### spends " + hour + " h about " + days + " day(s)");
		// The comparison is strict, so a diff exactly equal to the limit still returns false.
		return (rebuildDaysLong < diff);
	}
	/**
	 * acquisitionDateを初期化する
	 */
	public void resetAcquisitionDate() {
		BLPreferenceManager.getInstance().putString(
				"history_acquisition_date",
				"1970-01-01T00:00:00Z", 
				PrefFileType.SHELF_PREFERNCE);
		BLPreferenceManager.getInstance().commitPrefs(PrefFileType.SHELF_PREFERNCE);
		// Reread after the commit so the static cache matches what was stored.
		acquisitionDate = BLPreferenceManager.getInstance().getString2(
				"history_acquisition_date",
				"1970-01-01T00:00:00Z", 
				PrefFileType.SHELF_PREFERNCE);
	}
	/**
	 * acquisitionServerDateを初期化します.
	 */
	public void resetAcquisitionServerDate() {
		BLPreferenceManager.getInstance().putString(
				"history_acquisition_serverdate", 
				"1970-01-01T00:00:00Z", 
				PrefFileType.SHELF_PREFERNCE);
		BLPreferenceManager.getInstance().commitPrefs(PrefFileType.SHELF_PREFERNCE);
		// Reread so the static cache holds the unset string that setAcquisitionDate3 checks for.
		acquisitionServerDate = BLPreferenceManager.getInstance().getString2(
				"history_acquisition_serverdate", 
				"1970-01-01T00:00:00Z", 
				PrefFileType.SHELF_PREFERNCE);
	}

	/**
	 * historyCountを空文字にします.
	 */
	public void resetHistoryCount() {
		setHistoryCount("");
	}
	public void resetBadges() {
		// Each flag is written with its own commit.
		setHasNewVolume(false);
		setActionbarBadge(false);
	}

	/**
	 * 最終購入日時を取得します.
	 * 
	 * @return　最終購入日時
	 */
	public String getAcquisitionDate3() {
		LogUtil2.logTagged("HistoryPreference", "getAcquisitionDate() : " + acquisitionDate);
		return acquisitionDate;
	}
	/**
	 * acquisitionDateを任意のフォーマットを用いてパースしてDate型として取得します.
	 * @param sdf 取得時に使用するSimpleDateFormat
	 * @return パース後のDate型のデータ
	 */
	public Date parseAcquisitionDate(SimpleDateFormat sdf) {
		// A null format falls back to the full date-time pattern. A ParseException is logged and
		// null is returned, so callers must handle null.
		Date tempDate = null;
		try {
			if (sdf != null) {
				tempDate = sdf.parse(getAcquisitionDate3());
			} else {
				tempDate = dateTimeFormat.parse(getAcquisitionDate3());
			}
		} catch (ParseException e) {
			LogUtil2.logForced("getAcquisitionDate() catched exception:" + e);
		}
		return tempDate;
	}
	/**
	 * 最終購入日時をDate型として取得します.
	 * 
	 * @param sdf
	 *            取得時に使用するSimpleDateFormat
	 * @return パース後のDate型のデータ
	 */
	public Date getParsedAcquisitionDate(SimpleDateFormat sdf) {
		// 取得すると同時にDate型に変換しておく.
		Date acqDate;
		// Unlike parseAcquisitionDate, a null format here selects the date-only pattern. Because
		// SimpleDateFormat.parse(String) stops once the pattern is satisfied, a stored date-time
		// parses to midnight of its day.
		if (sdf != null) {
			acqDate = parseAcquisitionDate(sdf);
		} else {
			acqDate = parseAcquisitionDate(dateFormat);
		}
		return acqDate;
	}
	/**
	 * 購入日記録数.
	 * 
	 * @return 購入日記録数
	 */
	public String getHistoryCount() {
		// Also refreshes the static historyCount, which setHistoryCount writes back when it is
		// given null.
		historyCount = BLPreferenceManager.getInstance().getString2(
				"history_count",
				"", 
				PrefFileType.SHELF_PREFERNCE);
		return historyCount;
	}

	/**
	 * AcquisitionServerDateを取得.
	 */
	public void loadAcquisitionServerDate() {
		acquisitionServerDate = BLPreferenceManager.getInstance().getString2(
				"history_acquisition_serverdate", 
				"1970-01-01T00:00:00Z", 
				PrefFileType.SHELF_PREFERNCE);
	}
	/**
	 * アクションバーにバッジを付けるか否か.
	 * @return アクションバーにバッジを付ける場合にtrue
	 */
	public boolean isActionbarBadge() {
		return BLPreferenceManager.getInstance().getBoolean2(actionbarBadgeKey, false, PrefFileType.SHELF_PREFERNCE);
	}
	/**
	 * 新しい巻があるか否か.
	 * @return 取得時に新しい巻があった場合にtrue
	 */
	public boolean isHasNewVolume() {
		return BLPreferenceManager.getInstance().getBoolean2(hasNewVolumeKey, false, PrefFileType.SHELF_PREFERNCE);
	}
	/**
	 * 購入日記録數が空か否か.
	 * @return 購入日記録數が空の場合にtrue
	 */
	public boolean isHistoryCountEmpty() {
		// Reads storage on each call; a missing key counts as empty.
		return "".equals(getHistoryCount());
	}

	/**
	 * 最終購入日時を設定します.
	 * 
	 * @param value
	 *            最終購入日時
	 */
	public void setAcquisitionDate3(final String value) {
		// If the stored server date is the unset string, value is stored as given. Otherwise the
		// server date is stored instead and value is ignored, and the server date is reset, so it
		// wins only once.
		loadAcquisitionServerDate();// メモリ受け取り用を同期
		if (acquisitionServerDate.equals("1970-01-01T00:00:00Z")) {
			acquisitionDate = value;
		} else {
			acquisitionDate = acquisitionServerDate;// サーバー取得時の時間を優先
			resetAcquisitionServerDate();
		}
		LogUtil2.logTagged("HistoryPreference", "setAcquisitionDate() : " + acquisitionDate);
		BLPreferenceManager.getInstance().putString(
				"history_acquisition_date", 
				acquisitionDate, 
				PrefFileType.SHELF_PREFERNCE);
		BLPreferenceManager.getInstance().commitPrefs(PrefFileType.SHELF_PREFERNCE);
	}

	/**
	 * 最終購入日時を設定します.
	 * 
	 * @param d
	 *            設定するDate型のデータ
	 */
	public void setAcquisitionDateTime(Date d) {
		// Formats with the same pattern that isRebuildRequired parses with.
		String dateStr = dateTimeFormat.format(d);
		setAcquisitionDate3(dateStr);
	}

	/**
	 * ActionBarバッジ表示フラグの設定.
	 * @param set 表示する場合にtrue
	 */
	public void setActionbarBadge(boolean set) {
		BLPreferenceManager.getInstance().putBoolean(actionbarBadgeKey, set, PrefFileType.SHELF_PREFERNCE);
		BLPreferenceManager.getInstance().commitPrefs(PrefFileType.SHELF_PREFERNCE);
	}

	/**
	 * acquisitionDateValueを保存します.
	 * 
	 * @param d
	 *            設定するDate型のデータ
	 */
	public void setAcquisitionDateValue(Date d) {
		setAcquisitionDateTime(d);
	}
	public void setHasNewVolume(boolean set) {
		BLPreferenceManager.getInstance().putBoolean(hasNewVolumeKey, set, PrefFileType.SHELF_PREFERNCE);
		BLPreferenceManager.getInstance().commitPrefs(PrefFileType.SHELF_PREFERNCE);
	}
	/**
	 * 購入日記録數の設定.
	 * @param history 取得した値、または新しい値
	 */
	public void setHistoryCount(final String history) {
		// With null, the previously cached count is kept and written back unchanged.
		if (history != null) {
			historyCount = history;
		}
		BLPreferenceManager.getInstance().putString(
				"history_count", 
				historyCount, 
				PrefFileType.SHELF_PREFERNCE);
		BLPreferenceManager.getInstance().commitPrefs(PrefFileType.SHELF_PREFERNCE);
	}

	/**
	 * サーバの日付文字列からServerDateを設定.
	 * @param s
	 *            サーバの日付文字列
	 */
	public void updateServerDate(String s) {
		// Null or empty input leaves the stored server date as it is. Otherwise the text is parsed
		// with an English-locale weekday/month pattern in GMT and reformatted to yyyy-MM-dd
		// HH:mm:ss, the form setAcquisitionDate3 copies into the acquisition date.
		if ((s != null) && (!s.equals(""))) {
			Date d = DateUtil.parseZonedDate(s, "EEE, dd MMM yyyy HH:mm:ss z",
					Locale.US, "Etc/GMT");
			setAcquisitionServerDate(dateTimeFormat.format(d));
		}
	}
	/**
	 * AcquisitionServerDateをセット
	 * @param dateString 日付文字列
	 */
	public void setAcquisitionServerDate(String dateString) {
		// Stored without a format check; setAcquisitionDate3 treats any value other than the unset
		// string as a server date.
		BLPreferenceManager.getInstance().putString(
				"history_acquisition_serverdate", 
				dateString, 
				PrefFileType.SHELF_PREFERNCE);
		BLPreferenceManager.getInstance().commitPrefs(PrefFileType.SHELF_PREFERNCE);
	}
}
