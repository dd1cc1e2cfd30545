/*
 * Keeps a table of domains that decides how a URL is opened. fetchDomainList posts to the
 * domain-list API and turns each result map into a TitleInfo: url becomes the label,
 * request_header_type the count, and exclude a comma-joined value. saveDomainList replaces the
 * domain_list table with those rows and records the acquisition date. getUserAgentType later looks
 * up a URL's host in that table to choose DEFAULT_UA, CUSTOM_UA or OUTSITE_BROWER. needsUpdate
 * compares the stored date with today's to decide whether updateDomainList should run again, and
 * one shared RequestState carries each fetch's outcome to callers.
 */
package app.shelf;

import app.exception.ModelHandleException;
import app.exception.NotInitializedYetException;
import app.exception.ReceiveDataParseException;
import app.exception.ApiException2;
import app.exception.HttpResponseException;
import app.exception.ShelfException;
import app.model.StorageInfo;
import app.model.TitleInfo;
import app.model.ViewerState;
import app.preference.DomainListPreference;
import app.preference.ShelfStateStore;
import app.util.LogUtil2;
import app.util.XmlMapUtil;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.TimeZone;

import jp.telbevo.reader.control.helper.ApiHttpClient;
import jp.telbevo.reader.control.helper.DatabaseHelper;

public class DomainListManager extends BaseDao {
	private static final String TAG = "DomainListManager";

	/*
	 * 外部ブラウザ起動するために利用する定数
	 */
	public enum UserAgentType {
		/**
		 * Returned for a null or hostless URL, and for a matched, non-excluded domain whose
		 * request_header is 0.
		 */
		DEFAULT_UA,
		/**
		 * Returned only for a matched, non-excluded domain whose request_header is 1.
		 */
		CUSTOM_UA,
		/**
		 * Returned when no row matches, when the host is in the row's exclude list, or when
		 * request_header is neither 0 nor 1.
		 */
		OUTSITE_BROWER
	}

	private static DomainListManager instance = null;
	/**
	 * Shared by every fetch and never replaced once created, so each fetch overwrites the previous
	 * finished flag and error info.
	 */
	private static RequestState requestState = null;

    /**
     * Supplies the asset name under defaultDomainListFile and the API address under domainListURL.
     */
    private static ResourceBundle bundle =
        ResourceBundle.getBundle("jp.telbevo.reader.resources.resources");


	/**
	 * Joins the entries with commas and no trailing comma, e.g. [a.example, b.example] gives
	 * "a.example,b.example". A null list gives the empty string, which isExcludedUrl treats as no
	 * exclusions.
	 */
	private String joinExcludeList(ArrayList exclude) {
		String returnValue = "";
		StringBuilder sb = new StringBuilder();
		if (exclude != null) {
			for (Iterator it = exclude.iterator(); it.hasNext();) {
				String ex = (String)it.next();
				sb.append(ex);

				if (!it.hasNext()) {
					break;
				}

				sb.append(",");
			}

			returnValue = sb.toString();
		}

		LogUtil2.logTagged(TAG, "excludeString = " + returnValue);

		return returnValue;
	}

    /**
     * 外部ブラウザを起動する対象のドメインリストをTitleInfoのリストに変換する
     * 
     * @param dataList
     * @return TitleInfoのdomainListを返す。
     */
	private ArrayList parseDomainList(ArrayList dataList) {
		ArrayList domainList = new ArrayList();

		if (dataList != null) {
			for (Iterator it = dataList.iterator(); it.hasNext();) {
				HashMap map = (HashMap) it.next();

				TitleInfo domainInfo = new TitleInfo();
				domainInfo.setLabel((String)map.get("url"));
				// An empty request_header_type skips setCount, so the TitleInfo keeps the count it
				// was constructed with.
				if (!"".equals(map.get("request_header_type").toString())) {
					domainInfo.setCount(Integer.valueOf(map.get("request_header_type").toString()));
				}

				// A missing exclude becomes "", an empty or non-list value is kept in its string
				// form, and a list is comma-joined. Every row therefore ends up with one string
				// that isExcludedUrl can split on commas.
				if (map.get("exclude") != null) {
					if ("".equals(map.get("exclude").toString()) ||
							!(map.get("exclude") instanceof ArrayList)) {
						domainInfo.setValue(map.get("exclude").toString());
					} else {
						domainInfo.setValue(joinExcludeList((ArrayList)map.get("exclude")));
					}
				} else {
					domainInfo.setValue("");
				}

				LogUtil2.logTagged(TAG, domainInfo.getLabel() + ", " +
						domainInfo.getCount() + ", " + domainInfo.getValue());

				domainList.add(domainInfo);
			}
		}

		return domainList;
	}

	public static synchronized DomainListManager getInstance(){
		if(instance == null){
			instance = new DomainListManager();
		}
		return instance;
	}

	/**
	 * Synchronized lazy creation, so concurrent callers share one RequestState.
	 */
	private synchronized RequestState getRequestState() {
		if(requestState == null){
			requestState = new RequestState();
		}
		return requestState;
	}

    /* リクエスト処理が正常に終了した場合にTRUEを返す
     */
	private boolean isResultOk(HashMap resultMap) {
		LogUtil2.logTagged(TAG, "start.");

		boolean result = true;
		if(resultMap.get("result_cd") != null){
			if(!"0".equals(resultMap.get("result_cd"))) {
				result = false;
			}
		}
		LogUtil2.logTagged(TAG, "end:" + result);
		return result;
	}

    /* 更新日を保存する。
     */
	private void recordUpdateDate() {
		Calendar currentDate = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		long timeInMillis = currentDate.getTimeInMillis();

		Date date = new Date(timeInMillis);

		/* 更新日の保存 */
		DomainListPreference domainListPreference = new DomainListPreference(context);
		domainListPreference.setAcquisitionDateFromDate(date);
	}

    /*
     * ドメインリストを保存する。
     */
	private void saveDomainList(ArrayList domainList) {
		LogUtil2.logTagged(TAG, "start.");
        // The drop, create and inserts share one transaction. An SQLException rolls them back in
        // finally, so the old table survives and no acquisition date is recorded.
        DatabaseHelper dbHelper = new DatabaseHelper(context);
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            db.beginTransaction();

            // テーブル削除
            StringBuilder dropSql = new StringBuilder();
            dropSql.append("drop table if exists ").append("domain_list");
            db.execSQL(dropSql.toString());

            // テーブル作成
            StringBuilder createTable = new StringBuilder();
            createTable.append("create table ").append("domain_list")
                       .append(" (")
                       .append("domain").append(" text not null, ")
                       .append("request_header").append(" integer not null, ")
                       .append("exclude").append(" text ")
                       .append(");");
            db.execSQL(createTable.toString());

            // データ登録
            for (Iterator iter = domainList.iterator(); iter.hasNext();) {
                TitleInfo domainInfo = (TitleInfo) iter.next();

                ContentValues values = new ContentValues();
                values.put("domain", domainInfo.getLabel());
                // The count is written as text; the integer column's affinity stores numeric text
                // such as "1" as the integer 1, which getUserAgentType reads back with getInt.
                values.put("request_header", String.valueOf(domainInfo.getCount()));
                values.put("exclude", domainInfo.getValue());

                db.insert("domain_list", null, values);
            }

            db.setTransactionSuccessful();
            // Reached only when every statement above ran without an SQLException.
            recordUpdateDate();
        } catch (SQLException ex) {
            LogUtil2.logTagged(TAG, "SQLException" + ex);
        } finally {
            if (db != null && db.inTransaction()) {
                db.endTransaction();
            }
            if (db != null && db.isOpen()) {
                db.close();
            }
        }

		LogUtil2.logTagged(TAG, "end.");
	}

    /* デフォルトのドメインリストをメモリ上に読み込む
     * 
     * @return デフォルトのドメインリスト
     */
    public ArrayList loadDefaultDomainList() {
        // Reads the bundled XML asset and parses its "item" elements into maps under "result",
        // converting them the same way as an API response. The list is only returned, never
        // written to the table, and is null when the asset cannot be opened or parsed.
        LogUtil2.logTagged(TAG, "start.");

        ArrayList domainList = null;
        String filename = bundle.getString("defaultDomainListFile").trim();

        InputStream is = null;
        try {
            is = context.getAssets().open(filename);

            String[] parseFlagList = {"item"};
            HashMap resultList = XmlMapUtil.parseXmlToMap(is, parseFlagList);

            if (resultList != null) {
                domainList = parseDomainList((ArrayList)resultList.get("result"));
            }
        } catch (IOException ex) {
            LogUtil2.logForced("## IOException");
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ex) {
                    LogUtil2.logForced("## IOException");
                }
            }
        }

        LogUtil2.logTagged(TAG, "end.");

        return domainList;
    }

    /* ドメインリストを取得し、DBに保存するメソッド
     * 
     */
	public synchronized void updateDomainList() {
		// Holding the instance lock across fetch and save keeps two updates from interleaving
		// their table rewrites; the synchronized fetchDomainList re-enters the same lock.
		LogUtil2.logTagged(TAG, "start.");
		
		ArrayList domainList = this.fetchDomainList();
		
		if (domainList != null) {
			// ドメインリストを保存（保存に成功した場合のみ更新日を保存する）
			saveDomainList(domainList);
		}
		
		LogUtil2.logTagged(TAG, "end.");
		return;
	}

    /* ドメインリスト取得APIを呼び出し、リストを取得する
     */
	@SuppressWarnings("null")
	public synchronized ArrayList fetchDomainList() {
		// Afterwards the shared RequestState's finished flag is true exactly when null is
		// returned. It is cleared before the post and set on every path that ends without a list,
		// including caught exceptions through the check at the end.
		LogUtil2.logTagged(TAG, "start.");

		ArrayList domainList = null;

		try {
			RequestState r = getRequestState();

            String url = bundle.getString("domainListURL").trim();

			ViewerState viewerState = new ViewerState();

			ApiHttpClient client = new ApiHttpClient();
			client.setTimeout(ApiHttpClient.connectTimeout);
			URL httpUrl = client.buildApiUrl(url);
			StorageInfo storageInfo = CommonEnvironment.getEnvironmentModel();
			client.putCredentials(r);
			client.putVersionAndUdid(storageInfo);
			r.setFinished(false);
            HashMap resultMap = client.postUrl(httpUrl);

			if (resultMap != null) {
				if (isResultOk(resultMap)) {
					// A present but empty result means the call succeeded with no domains; that
					// case returns null like a failure.
					if (resultMap.get("result") != null &&
							!"".equals(resultMap.get("result"))) {

						/* ドメインリストのパース */
						domainList = parseDomainList((ArrayList)resultMap.get("result"));

	                    // Once this flag is set, needsUpdate returns false for as long as the
	                    // store keeps it set.
	                    ShelfStateStore shelfStateStore = new ShelfStateStore(context);
						shelfStateStore.setWebviewPermission(true);
					} else {
						/* リクエスト結果が正常終了だけどドメインリストが取得できなかった場合 */
						r.setFinished(true);
					}
				} else {
					/* リクエスト結果がエラーの場合 */
					viewerState.setFinished(true);

					// ViewerState is reused as an error carrier: currentPage holds the error code
					// and bookmark holds the error message.
					viewerState.setCurrentPage((String)resultMap.get("Error Code"));
					viewerState.setBookmark((String)resultMap.get("Error Message"));
					r.setFinished(true);
					r.setErrorInfo(viewerState);
				}
			} else {
				r.setFinished(true);
			}
		} catch (ShelfException e) {
			LogUtil2.logForced("## NotInitializedYetException");
		} catch (ApiException2 e) {
			LogUtil2.logForced("## ModelHandleException");
		} catch (MalformedURLException e) {
			LogUtil2.logForced("## MalformedURLException");
		} catch (HttpResponseException e) {
			LogUtil2.logForced("## ReceiveDataParseException");
		} catch (IOException e) {
			LogUtil2.logForced("## IOException");
		}

		if (domainList == null) {
			getRequestState().setFinished(true);
		}

		LogUtil2.logTagged(TAG, "end.");
		return domainList;
	}

    /**
     * 除外URLチェック処理
     * @param targetUrl
     * @param titleInfo
     * @return 指定したタイトルからURLが除外リストに一致しているかを強いて有効時はtrue  無効時はfalse
     */
    public boolean isExcludedUrl(String targetUrl, TitleInfo titleInfo) {
        // Matches whole entries exactly: with exclude "a.example,b.example", "b.example" matches
        // but "x.b.example" does not.
        boolean result = false;

        String excludeString = titleInfo.getValue();

        if (excludeString == null || "".equals(excludeString)) {
            result = false;
            LogUtil2.logTagged("LOG_TAG", "excludeString is empty.");
        } else {
            String[] excludeList = excludeString.split(",");

            for (int i = 0; i < excludeList.length; i++) {
                if (targetUrl.equals(excludeList[i])) {
                    LogUtil2.logTagged("LOG_TAG", "Match the exclude URL.");
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

    /* チェックを実施する
     * 戻り値はtrueの場合は更新日が今日の日付と比較して違う場合
     *
     */
	public boolean needsUpdate() {
		boolean result = false;

	    ShelfStateStore shelfStateStore = new ShelfStateStore(context);
	    result = shelfStateStore.isWebviewPermission();

        // webview permissionが利用されていた場合は処理を終える。
        if (result) {
            return false;
        }

        // 前回更新日を取得
        DomainListPreference domainListPreference = new DomainListPreference(context);
		String acquisitionDateString = domainListPreference.getAcquisitionDateFormatted();

		LogUtil2.logTagged(TAG, "start:" + acquisitionDateString);

		Calendar currentDate = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		long timeInMillis = currentDate.getTimeInMillis();

		Date date = new Date(timeInMillis);

		// This formatter uses the device's default time zone, so the GMT calendar above does not
		// affect the day that is compared against the stored string.
		SimpleDateFormat dataFormat = new SimpleDateFormat("yyyy-MM-dd");
		String currentDateString = dataFormat.format(date);

		LogUtil2.logTagged(TAG, "end:" + currentDateString);

		if (currentDateString.equals(acquisitionDateString)) {
			result = false;
		} else {
			result = true;
		}

		return result;
	}

    /** Same as needsUpdate. */
    public boolean isUpdateRequired() {
        return needsUpdate();
    }

    /** Same as updateDomainList. */
    public void update() {
        updateDomainList();
    }

    /**
     * ユーザーエージェント判定処理
     * @param targetUrl
     * @return
     */
	public synchronized UserAgentType getUserAgentType(String targetUrl) {
        // A null URL or a URL without a host returns DEFAULT_UA. Otherwise the result starts as
        // OUTSITE_BROWER and changes only for a matching, non-excluded row whose request_header is
        // 0 or 1.
        UserAgentType uaType = UserAgentType.DEFAULT_UA;

		LogUtil2.logTagged(TAG, "start:" + targetUrl);

        if (null == targetUrl) {
            return UserAgentType.DEFAULT_UA;
        }

        uaType = UserAgentType.OUTSITE_BROWER;
        Uri uri = Uri.parse(targetUrl);
        String host = uri.getHost();
        if (null == host) {
        	return UserAgentType.DEFAULT_UA;
        }

    	// ホスト名はバインド引数で渡す
    	StringBuilder sql = new StringBuilder();
    	ArrayList<String> args = new ArrayList<String>();
    	// The IN list tries the exact host, a wildcard form of the host and of each parent domain,
    	// and a literal '*' row that matches any host.
    	sql.append("select ")
    	   .append("domain").append(", ")
    	   .append("request_header").append(", ")
    	   .append("exclude").append(" ")
    	   .append("from ")
    	   .append("domain_list").append(" ")
    	   .append("where ")
    	   .append("domain").append(" in ( ").append("?, ");
    	args.add(host);

        // Each character of the delimiter string, here backslash and dot, splits tokens. For host
        // a.b.example the loop adds *.a.b.example, *.b.example and *.example, stripping one
        // leading label per pass; the last pass finds no dot after the label and leaves the host
        // unchanged.
        StringTokenizer token = new StringTokenizer(host,"\\.");

        while (token.hasMoreTokens()) {
            sql.append("?, ");
            args.add("*." + host);
        	host = host.replaceFirst(token.nextToken() + "\\.", "");
        }
        sql.append("'*' )");

        DatabaseHelper dbHelper = new DatabaseHelper(context);
        SQLiteDatabase db = null;
        Cursor cursor = null;
        TitleInfo titleInfo = null;
        try {
        	LogUtil2.logTagged(TAG, "SQL:" + sql);
        	db = dbHelper.getReadableDatabase();
        	cursor = db.rawQuery(sql.toString(), args.toArray(new String[0]));

        	// Only the first returned row is used; with no ORDER BY, SQLite decides which of
        	// several matching rows comes first.
        	if (cursor != null && cursor.getCount() > 0) {
            	cursor.moveToFirst();

        	    titleInfo = new TitleInfo();
        	    titleInfo.setLabel(cursor.getString(cursor.getColumnIndex("domain")));
        	    titleInfo.setCount(cursor.getInt(cursor.getColumnIndex("request_header")));
        	    titleInfo.setValue(cursor.getString(cursor.getColumnIndex("exclude")));

        		LogUtil2.logTagged(TAG, titleInfo.getLabel() + ", " +
        							titleInfo.getCount() + ", " + titleInfo.getValue());
        	}
        } catch (SQLException ex) {
			// A query failure is only logged and leaves titleInfo null, so the URL gets
			// OUTSITE_BROWER.
			LogUtil2.logTagged(TAG, "SQLException" + ex);
        } finally {
        	if (cursor != null) {
        		cursor.close();
        	}

        	if (db != null && db.isOpen()) {
        		db.close();
        	}
        }

        if (titleInfo != null) {
            // 該当あり
            String host2 = uri.getHost();

            // 除外リストチェック
            if (isExcludedUrl(host2, titleInfo)) {
                uaType = UserAgentType.OUTSITE_BROWER;
            } else {
                // 除外リストに一致しない
                switch(titleInfo.getCount()) {
                case 0:
                    // 端末自身のWebviewで開く。 デフォルトのUAを付ける
                    uaType = UserAgentType.DEFAULT_UA;
                    break;

                case 1:
                    // 端末自身のWebviewで開く。カスタムUAを付ける
                    uaType = UserAgentType.CUSTOM_UA;
                    break;
                }
            }
        }

		LogUtil2.logTagged(TAG, "end:" + uaType);

        return uaType;
	}

}
