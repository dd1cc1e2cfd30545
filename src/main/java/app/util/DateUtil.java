package app.util;

import java.lang.ref.SoftReference;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * 日付系のユーティリティ
 */
public abstract class DateUtil {

	/** GMT時間のタイムゾーン */
	public static final TimeZone GMT_ZONE = TimeZone.getTimeZone( "GMT" );

	/** 日付パターン群 */
	private static final String[] DATE_PATTERNS = { "EEEE, dd-MMM-yy HH:mm:ss zzz", "EEE, dd MMM yyyy HH:mm:ss zzz", "EEE MMM d HH:mm:ss yyyy" };

	/** 開始日。 */
	private static final Date EPOCH_DATE;

	/*
	 * クラスがロードされる際に実行  
	 */
	static {
		// 日付の開始は 2000/1/1 0:00:00。
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeZone( GMT_ZONE );
		calendar.set( 2000, 0, 1, 0, 0, 0 );
		calendar.set( Calendar.MILLISECOND, 0 );
		EPOCH_DATE = calendar.getTime();
	}

	/**
	 * 渡された日付が現在日時に対して、渡された期間に含まれるかチェックする。(for EPUB)
	 * 
	 * @param openTime 期間の開始時刻。テキストフォーマット。上手くDate型にParseできないときは開始時刻なしとして扱う。
	 * @param disableTime 期間の終了時刻。テキストフォーマット。上手くDate型にParseできないときは終了時刻なしとして扱う。
	 * @return 期間に含まれる場合は true。
	 */
	public static boolean isWithinPeriod( String openTime, String disableTime ) {

		// 開始日時と終了日時が無い場合
		if ( StringUtils.isEmpty( openTime ) && StringUtils.isEmpty( disableTime ) ) {
			return true;
		}
		// 現在の日付を取得
		Date now = new Date();

		// 日付パターン(EPUB向け)
		String[] pattern = new String[] { "yyyy-MM-dd HH:mm:ss" };
		Date openTimeDate = null;
		Date disableTimeDate = null;
		try {
			if ( !StringUtils.isEmpty( openTime ) ) {
				openTimeDate = parseDate( openTime, pattern, null, Locale.JAPAN, "Asia/Tokyo" );
			}
		} catch ( Exception e ) {
		}
		try {
			if ( !StringUtils.isEmpty( disableTime ) ) {
				disableTimeDate = parseDate( disableTime, pattern, null, Locale.JAPAN, "Asia/Tokyo" );
			}
		} catch ( Exception e ) {
		}
		if ( openTimeDate != null && disableTimeDate != null ) {
			// 開始日時と終了日時が取れた場合
			boolean nowAfterOpenTime = openTimeDate.after( now );//開始時刻が現在時刻より未来の場合はtrue
			boolean disableTimeAfterNow = disableTimeDate.before( now );//終了時刻が現在時刻より過去の場合はtrue
			return !nowAfterOpenTime && !disableTimeAfterNow;

		} else if ( openTimeDate != null || disableTimeDate != null ) {
			// 開始日時　または　終了日時のみが取れた場合
			if ( openTimeDate != null ) {
				boolean nowAfterOpenTime = openTimeDate.after( now );
				return !nowAfterOpenTime;
			}
			if ( disableTimeDate != null ) {
				boolean disableTimeAfterNow = disableTimeDate.before( now );
				return !disableTimeAfterNow;
			}
		}

		// 開始日時と終了日時のどちらも取れない場合は、期間の制限なしとしてtrueを返却する
		return true;
	}

	/**
	 * 日付文字列をDateに変換する。
	 * <br>
	 * タイムゾーンに「GMT」、ロケールに「アメリカ」を採用する。
	 * 
	 * @param dateValue 日付文字列。
	 * @param dateFormats 日付フォーマット群。<br>デフォルトのものを使用する場合は null を渡す。
	 * @param startDate java.text.SimpleDateFormat.set2DigitYearStart
	 * @return 変換した{@link Date Date}。
	 * @exception ParseException 日付文字列からのDateの取得に失敗した場合。
	 */
	public static Date parseGmtDate( String dateValue, String[] dateFormats, Date startDate )
			throws ParseException {

		return parseDate( dateValue, dateFormats, startDate, Locale.US, "GMT" );
	}

	/**
	 * 日付文字列をDateに変換する。
	 * 
	 * @param dateValue 日付文字列。
	 * @param dateFormats 日付フォーマット群。<br>デフォルトのものを使用する場合は null を渡す。
	 * @param startDate java.text.SimpleDateFormat.set2DigitYearStart
	 * @param locale ロケール。
	 * @param zoneId タイムゾーンのID。<br>DateFormatCache内のみで使用。
	 * @return 変換した{@link Date Date}。
	 * @exception ParseException 日付文字列からのDateの取得に失敗した場合。
	 */
	public static Date parseDate( String dateValue, String[] dateFormats, Date startDate,
			Locale locale, String zoneId )
			throws ParseException {

		if ( dateValue == null ) {
			throw new IllegalArgumentException( "dateValue is null" );
		}

		// 指定されたフォーマットがなければ、デフォルトのフォーマットを使用する
		if ( dateFormats == null ) {
			dateFormats = DATE_PATTERNS;
		}

		// 開始日が指定されていない場合は、2000/1/1を開始日とする
		if ( startDate == null ) {
			startDate = EPOCH_DATE;
		}

		// シングルクォートで囲まれている場合は削除する
		if ( (dateValue.length() > 1) && dateValue.startsWith( "'" ) && dateValue.endsWith( "'" ) ) {
			dateValue = dateValue.substring( 1, dateValue.length() - 1 );
		}

		// 日付フォーマットで順番に変換し、変換できたらそのときの値を返す
		SimpleDateFormat dateParser = null;
		String errorMessage = "";
		int errorOffset = 0;
		for ( int i = 0, length = dateFormats.length; i < length; i++ ) {
			dateParser = DateFormatCache.getFormatter( dateFormats[i], locale, zoneId );
			dateParser.set2DigitYearStart( startDate );
			try {
				return dateParser.parse( dateValue );
			} catch ( ParseException e ) {
				// 変換に失敗した場合は、処理を継続して次のフォーマットで試行する
				errorMessage = e.getMessage();
				errorOffset = e.getErrorOffset();
			}
		}

		// すべてのフォーマットで変換に失敗した場合は例外を投げる
		throw new ParseException( errorMessage, errorOffset );
	}

	/** 
	 * DateをSimpleDateFormatに定義されたフォーマットに変換する。
	 */
	public static String formatDate( Date date, DateFormatType formatType ) {
		return formatType.getSimpleDateFormat().format( date );
	}

	/** 
	 * java.sql.Date を ISOのフォーマットに変換する。
	 * 
	 * @param date 日付
	 */
	public static String formatIsoDate( java.sql.Date date ) {
		return DateFormatType.ISO.getSimpleDateFormat().format( date );
	}

	/**
	 * 日付文字列をDateに変換する。
	 * <br>各地域に応じて変換するのではなく、引数の指定したタイムゾーンとフォーマットに変換する。
	 * <br>なお、上記の通り変換されたあと、Date型を再度、タイムゾーンで「Asia/Tokyo」に変換する。
	 * 
	 * @param dateValue 日付文字列。
	 * @param simpleDateFormat 変換するフォーマットと同じにすること。
	 * @param tomeZoneId タイムゾーンID。
	 * @return 変換した{@link Date Date}。<br>なお、変換失敗時はnullが返る。
	 */
	public static final Date parseZonedDate( String dateValue, String simpleDateFormat, Locale locale, String tomeZoneId ) {
		Date formatedDate = null;

		try {
			DateFormat sdf = new SimpleDateFormat( simpleDateFormat, locale );
			sdf.setTimeZone( TimeZone.getTimeZone( tomeZoneId ) );

			formatedDate = sdf.parse( dateValue );

			//Tokyo時間をDate型に格納したい為、再度、パーズする
			sdf = DateFormatType.JST.getSimpleDateFormat();
			sdf.setTimeZone( TimeZone.getTimeZone( "Asia/Tokyo" ) );
			formatedDate = sdf.parse( sdf.format( formatedDate ) );
		} catch ( ParseException e ) {
			LogUtil2.logExceptionDetail( e );
			formatedDate = null;
		}

		return formatedDate;
	}

	/**
	 * スレッドセーフキャッシュ。<br>
	 * ThreadLocal と SoftReference を使用し ThreadLocal 内の HashMap に DateFormat をキャッシュする。
	 * 
	 */
	abstract static class DateFormatCache {

		/*
		 * ThreadLocal
		 */
		private static final ThreadLocal CACHE = new ThreadLocal() {

			@Override
			protected SoftReference initialValue() {
				return new SoftReference( new HashMap() );
			}
		};

		/**
		 * SimpleDateFormatを生成する。<br>
		 * 
		 * @param pattern パターン
		 * @param locale ロケール
		 * @param zoneId タイムゾーンID
		 * @return シンプルな日付フォーマット。
		 */
		@SuppressWarnings("unchecked")
		public static SimpleDateFormat getFormatter( String pattern, Locale locale, String zoneId ) {
			SoftReference ref = (SoftReference) CACHE.get();
			Map formatters = (Map) ref.get();
			if ( formatters == null ) {
				formatters = new HashMap();
				CACHE.set( new SoftReference( formatters ) );
			}

			String key = pattern + "\u0000" + locale + "\u0000" + zoneId;
			SimpleDateFormat format = (SimpleDateFormat) formatters.get( key );
			if ( format == null ) {
				format = new SimpleDateFormat( pattern, locale );
				format.setTimeZone( java.util.TimeZone.getTimeZone( zoneId ) );
				formatters.put( key, format );
			}
			return format;
		}
	}

	/**
	 * 日付フォーマットの種類。
	 */
	public enum DateFormatType {

		ISO( "yyyy-MM-dd'T'HH:mm:ss.SSS" ), JST( "yyyy-MM-dd HH:mm:ss" );

		// ==================================================================================================================
		// 変数
		// ==================================================================================================================
		/** フォーマット */
		private final String mFormat;

		/** シンプルな日付フォーマット。 */
		private final SimpleDateFormat mSimpleDateFormat;

		/**
		 * 非公開のコンストラクタ。
		 * 
		 * @param simpleDateFormat 日付フォーマットを示す文字列
		 */
		private DateFormatType( String simpleDateFormat ) {
			mFormat = simpleDateFormat;
			mSimpleDateFormat = new SimpleDateFormat( simpleDateFormat );
		}

		public String getFormat() {
			return mFormat;
		}

		public SimpleDateFormat getSimpleDateFormat() {
			return (SimpleDateFormat) mSimpleDateFormat.clone();
		}
	}
}
