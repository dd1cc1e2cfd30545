/*
 * Wraps the store's HTTP API and a bound background sync service behind one lazily created
 * singleton. Each HTTP method reads an endpoint name from properties, builds a fresh
 * ApiHttpClient, adds the RequestState credentials plus the environment's version and device id,
 * sends a GET or POST, checks result_cd, maps the result maps into model objects and reports
 * failure through setFinished and setErrorInfo on the RequestState. The request* and listener
 * methods forward to IStoreService, which is set only after start binds the service and
 * onServiceConnected runs; until then they do nothing. getSession hands out one shared static
 * RequestState.
 */
package app.shelf;

import app.analytics.AnalyticsTracker;

import app.exception.ApiException2;
import app.exception.CipherException;
import app.exception.ConfigException;
import app.exception.HttpResponseException;
import app.exception.ShelfException;

import app.model.BookDetail;
import app.model.BookDetail2;
import app.model.BookDraft;
import app.model.BookList;
import app.model.BookMetadata;
import app.model.BookRecord;
import app.model.BookState;
import app.model.BookUrls;
import app.model.DownloadEntry;
import app.model.DownloadRecord;
import app.model.ItemList;
import app.model.ShelfCollection;
import app.model.ShelfContent;
import app.model.ShelfInfo;
import app.model.StorageInfo;
import app.model.ToggleState;
import app.model.UserProperty;
import app.model.ViewerState;

import app.preference.AccountManager;
import app.preference.CouponPreference;
import app.preference.ErrorStateStore;
import app.preference.HistoryPreference;
import app.preference.RecentlyReadBooks;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;

import app.util.AppException;
import app.util.CryptoUtils;
import app.util.JsonUtils;
import app.util.LogUtil2;
import app.util.ShelfData;
import app.util.StringUtils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import jp.telbevo.reader.common.enumeration.ContentFormat;
import jp.telbevo.reader.control.helper.ApiHttpClient;
import jp.telbevo.reader.service.synchronization.IStoreService;
import jp.telbevo.reader.service.synchronization.StoreBookMarkListener;
import jp.telbevo.reader.service.synchronization.StoreMarkerListener;
import jp.telbevo.reader.service.synchronization.StoreService;
import jp.telbevo.reader.service.synchronization.StoreSyncListener;
import jp.telbevo.reader.util.web.WebViewUtil;
import jp.telbevo.reader.viewer.ViewerContents;

import lombok.SneakyThrows;

/**
 * ストアーのAPIクライント<br>
 */
public class StoreApiClient extends BaseDao {

    /**
     * Tag passed to LogUtil2.logDebug and logWarning by the methods below.
     */
    private static final String TAG = "StoreApiClient";

    /** 日時フォーマット */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss");

    /** 履歴URL */
    private String historyCommand = properties.getString("historyCmd").trim();

    /** インスタンス */
    private static StoreApiClient instance = null;

    /** ストアの情報更新用共通セッション */
    private static RequestState session = null;

    /** Handler(クーポン処理のポスト先) */
    public Handler handler = new Handler();

    /** サービスへのインターフェース */
    private IStoreService storeService;

    /** StoreServiceとの接続 */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        // Runs once the bind started by bindStoreService completes and wraps the binder in an
        // IStoreService proxy, so the forwarding methods reach the service instead of skipping
        // their call.
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            setStoreService(StoreApiClient.this, IStoreService.Stub.asInterface(binder));
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the reference first matters: bindStoreService only binds while storeService
            // is null, so without this the restart below would not rebind. While it is null every
            // forwarding method does nothing.
            setStoreService(StoreApiClient.this, null);
            StoreApiClient client = StoreApiClient.this;
            // 開始済みだった場合は再度開始する
            if (client.started) {
                // The inherited started flag is reset before start is called again, so a client
                // that had been started rebinds through the normal start path; a client never
                // started stays unbound after a disconnect.
                client.started = false;
                getInstance().start(client.context);
            }
        }
    };

    /**
     * インスタンス化時の処理
     */
    private StoreApiClient() {
    }

    /**
     * 書籍詳細情報のセット
     * @param title HashMap
     * @return BookDetail2 書籍詳細情報TOクラス
     */
    private BookDetail2 parseTitle(HashMap title) {
        // Builds a BookDetail2 from one title entry of a list response; getRecommendList and
        // checkPurchase2 both use it. Each key is copied only when present, so an absent key
        // leaves the model's default, and values are stored as their toString text.
        BookDetail2 result = new BookDetail2();
        Object object;

        object = title.get("title_id");
        if (object != null) {
            result.setTitleId(object.toString());
        }

        object = title.get("vol_no");
        if (object != null) {
            result.setVolNo(object.toString());
        }

        object = title.get("disp_order");
        if (object != null) {
            // parseInt rejects non-numeric text, including an empty string, with
            // NumberFormatException; both callers turn that into ApiException2.
            result.setDispOrder(Integer.parseInt(object.toString()));
        }

        object = title.get("title_name");
        if (object != null) {
            result.setTitleName(object.toString());
        }

        object = title.get("title_kana");
        if (object != null) {
            result.setTitleKana(object.toString());
        }

        object = title.get("title_vol_name");
        if (object != null) {
            result.setTitleVolName(object.toString());
        }

        object = title.get("author_name");
        if (object != null) {
            result.setAuthorName(object.toString());
        }

        object = title.get("author_name_kana");
        if (object != null) {
            result.setAuthorNameKana(object.toString());
        }

        object = title.get("has_sample");
        if (object != null) {
            result.setHasSample(object.toString());
        }

        // has_sample decides which file the model describes: for exactly "1" the contents id,
        // size, format and last-modified time come from the sample_ keys, otherwise from the
        // main-file keys. Example: has_sample "1", sample_contents_id "S1", contents_id "C1" gives
        // contentsId "S1"; has_sample "0" gives "C1".
        if (result.getHasSample() != null && result.getHasSample().equals("1")) {
            object = title.get("sample_contents_id");
            if (object != null) {
                result.setContentsId(object.toString());
            }
            object = title.get("current_sample_file_size");
            if (object != null && !object.toString().equals("")) {
                // getFileSize returns "0" instead of the reported size when the sample's format
                // type is DOTBOOK, and the raw size string otherwise.
                result.setFileSize(getFileSize(title, true));
            }
            object = title.get("current_sample_file_format_type");
            if (Objects.nonNull(object) && !"".equals(object.toString())) {
                // Empty text was excluded just above; Integer.valueOf still throws
                // NumberFormatException on other non-numeric text, and ContentFormat.of maps the
                // number to the enum.
                result.setFormat(
                        ContentFormat.of(Integer.valueOf(object.toString())));
            }

            object = title.get("current_sample_file_last_modified");
            if (Objects.nonNull(object) && !"".equals(object.toString())) {
                // The last-modified value is parsed as a Long, so a numeric text of any length up
                // to the long range is accepted.
                result.setLastModifiedTime(Long.valueOf(object.toString()));
            }
        } else {
            object = title.get("contents_id");
            if (object != null) {
                result.setContentsId(object.toString());
            }
            object = title.get("current_file_size");
            if (object != null && !object.toString().equals("")) {
                result.setFileSize(getFileSize(title, false));
            }
            object = title.get("current_file_format_type");
            if (Objects.nonNull(object) && !"".equals(object.toString())) {
                result.setFormat(
                        ContentFormat.of(Integer.valueOf(object.toString())));
            }
            object = title.get("current_file_last_modified");
            if (Objects.nonNull(object) && !"".equals(object.toString())) {
                result.setLastModifiedTime(Long.valueOf(object.toString()));
            }
        }

        // title_vol_name is read a second time and stored as volumeTitle as well as titleVolName.
        object = title.get("title_vol_name");
        if (object != null) {
            result.setVolumeTitle(object.toString());
        }

        object = title.get("vol_name");
        if (object != null) {
            result.setVolName(object.toString());
        }

        object = title.get("publisher_name");
        if (object != null) {
            result.setPublisherName(object.toString());
        }

        object = title.get("genre_name");
        if (object != null) {
            result.setGenreName(object.toString());
        }

        object = title.get("sub_genre_name");
        if (object != null) {
            result.setSubGenreName(object.toString());
        }

        // 拡張画像URLがあればそちらを優先する
        if (hasExtraImageUrl(title)) {
            result.setImageUrl(title.get("extra_image_url").toString());
        } else {
            // When extra_image_url is absent, image_url must be present, because toString on a
            // missing value throws NullPointerException; getRecommendList and checkPurchase2 both
            // catch it, log it and return null.
            result.setImageUrl(title.get("image_url").toString());
        }

        object = title.get("dt_open");
        if (object != null && !object.toString().equals("")) {
            // Keeps only the first ten characters, the yyyy-MM-dd part of a yyyy-MM-dd HH:mm:ss
            // value; a non-empty value shorter than ten characters throws
            // StringIndexOutOfBoundsException.
            result.setOpenDate(object.toString().substring(0, 10));
        }

        object = title.get("read_expiration");
        // read_expiration is stored as text, with both a missing and an empty value leaving it
        // unset.
        if (object != null && !object.toString().equals("")) {
            result.setReadExpiration(object.toString());
        }

        object = title.get("publish_type");
        if (object != null) {
            result.setPublishType(object.toString());
        }

        object = title.get("supported");
        if (object != null) {
            // Only the presence of supported is checked here; getSupported then returns "0" when
            // either the main or the sample format is DOTBOOK, and the supported value itself
            // otherwise.
            result.setSupported(getSupported(title));
        }

        object = title.get("page_num");
        if (object != null && !object.toString().equals("")) {
            // page_num and restrict_num below use the same rule: missing or empty leaves the field
            // unset, other text must be an integer.
            result.setPageNum(Integer.valueOf(object.toString()));
        }

        object = title.get("restrict_num");
        if (object != null && !object.toString().equals("")) {
            result.setRestrictNum(Integer.valueOf(object.toString()));
        }

        object = title.get("dt_close");
        // This comparison uses the raw value rather than its text; a String "" is skipped and any
        // other value is stored through toString.
        if (object != null && !object.equals("")) {
            result.setCloseDate(object.toString());
        }

        object = title.get("last_modified");
        if (object != null && !object.equals("")) {
            result.setLastModified(object.toString());
        }

        return result;
    }

    /** Same as getProductDetail. */
    public BookDraft fetchProductDetail(RequestState session, String productID, String volNo, Boolean login)
            throws IOException {
        // Forwards to the four-argument getProductDetail; login true makes it request through
        // getParsed and false through getWithParams.
        return getProductDetail(session, productID, volNo, login);
    }

    /** Same as parseTagLinks. */
    public void fetchFreeRecommends(String jsonText, Map links) {
        // Fills links in place from the JSON text that getTagLinks returns; parseTagLinks holds
        // the key mapping and the clearing rule.
        parseTagLinks(jsonText, links);
    }

    /** Same as parsePrimeFreeBook. */
    public void fetchPrimeFree(String jsonText, ArrayList list) {
        // Clears list and refills it from the JSON text that getPrimeFreeBook returns;
        // parsePrimeFreeBook holds the field mapping.
        parsePrimeFreeBook(jsonText, list);
    }

    /**
     * インスタンスを取得
     * @return StoreApiClient StoreApiClient
     */
    public synchronized static StoreApiClient getInstance() {
        // The method is synchronized on the class, so concurrent first calls still create a single
        // instance; the constructor does no work, and binding happens only later in start.
        if (Objects.isNull(instance)) {
            instance = new StoreApiClient();
        }
        return instance;
    }

    /**
     * 値がnullまたは空かどうか調べる
     * @return true:null、empty false:null、emptyではない
     */
    private boolean isNullOrEmpty(HashMap hashMap, String str) {
        // True when the key is missing, maps to null, or maps to exactly the String ""; an empty
        // list or map under the key counts as present.
        return hashMap.get(str) == null || "".equals(hashMap.get(str));
    }

    /**
     * StoreServiceを設定する
     * @param service StoreServiceの参照先
     */
    static void setStoreService(StoreApiClient storeApiClient,
            IStoreService service) {
        // Written from the ServiceConnection callbacks. Forwarding methods read the field once
        // into a local before the null check, so a disconnect between check and call cannot hand
        // them a null reference.
        storeApiClient.storeService = service;
    }

    /**
     * 拡張画像URLの有無<br>
     */
    private boolean hasExtraImageUrl(HashMap object) {
        // Only null means absent; any other value, empty text included, counts as an extra image
        // URL.
        return object.get("extra_image_url") != null;
    }

    private void reportCustomKey(String key, String value) {
        // Overwrites the fixed Crashlytics custom keys "key" and "value", so the next recorded
        // exception carries the latest pair; syncCloudData passes the log type and the serialized
        // payload.
        FirebaseCrashlytics.getInstance().setCustomKey("key", key);
        FirebaseCrashlytics.getInstance().setCustomKey("value", value);
    }

    /**
     * 書籍詳細情報のセット
     * @param book 設定先の書籍詳細情報
     * @param detail 応答データ
     */
    private void fillProductDetail(BookDraft book, HashMap detail) {
        // Fills book from detail.get("result"), which must be a map. Keys read with a bare
        // toString (title_id, title_name, title_kana, price, has_sample, abst, is_purchase,
        // number_books and others) must be present; a missing one throws NullPointerException,
        // which neither getProductDetail nor getNthProduct catches.
        Object object;

        HashMap hashMap = (HashMap) detail.get("result");

        book.setTitleId(hashMap.get("title_id").toString());
        book.setTitleName(hashMap.get("title_name").toString());
        book.setTitleKana(hashMap.get("title_kana").toString());
        book.setTitleVolName(hashMap.get("title_vol_name").toString());
        book.setVolNo(hashMap.get("vol_no").toString());
        if (hashMap.get("disp_order") != null) {
            book.setDispOrder(Integer.parseInt(hashMap.get("disp_order").toString()));
        }
        book.setAuthorName(hashMap.get("author_name").toString());
        book.setAuthorNameKana(hashMap.get("author_name_kana").toString());
        book.setGenreName(hashMap.get("genre_name").toString());
        // Empty price text leaves the price unset; other non-numeric text throws
        // NumberFormatException.
        if (!"".equals(hashMap.get("price").toString())) {
            book.setPrice(Integer.valueOf(hashMap.get("price").toString()));
        }
        if (!"".equals(hashMap.get("has_sample").toString())) {
            // Zero means no sample and any other integer means one; for example "2" still sets
            // hasSample true. Empty text leaves the flag unset.
            if (Integer.parseInt(hashMap.get("has_sample").toString()) == 0) {
                book.setHasSample(false);
            } else {
                book.setHasSample(true);
            }
        }
        if (hashMap.get("sample_contents_id").toString() != null) {
            book.setSampleContentsId(hashMap.get("sample_contents_id").toString());
        }
        if (hashMap.get("current_sample_file_size") != null
                && !"".equals(hashMap.get("current_sample_file_size").toString())) {
            // The size string comes from getFileSize, so a DOTBOOK sample is stored as 0, and
            // otherwise the raw size must be numeric text.
            book.setSampleFileSize(Integer.valueOf(getFileSize(hashMap, true)));
        }
        if (!"".equals(hashMap.get("review_value").toString())) {
            // review_value is parsed as a Double, so a decimal such as "3.5" is kept as is; empty
            // text leaves it unset.
            book.setReviewValue(Double.valueOf(hashMap.get("review_value").toString()));
        }

        if (hashMap.get("abst").toString() != null) {
            book.setAbstract(hashMap.get("abst").toString());
        }

        // Same zero versus non-zero rule as has_sample, applied to is_purchase.
        if (!"".equals(hashMap.get("is_purchase").toString())) {
            if (Integer.parseInt(hashMap.get("is_purchase").toString()) == 0) {
                book.setPurchased(false);
            } else {
                book.setPurchased(true);
            }
        }

        // 拡張画像URLがあればそちらを優先する
        if (hasExtraImageUrl(hashMap)) {
            book.setImageUrl(hashMap.get("extra_image_url").toString());
        } else {
            book.setImageUrl(hashMap.get("image_url").toString());
        }

        if (!"".equals(hashMap.get("number_books").toString())) {
            book.setNumberBooks(Integer.valueOf(hashMap.get("number_books").toString()));
        }
        if (!"".equals(hashMap.get("publish_type").toString())) {
            book.setPublishType(Integer.parseInt(hashMap.get("publish_type").toString()));
        }
        if (!"".equals(hashMap.get("subscription").toString())) {
            book.setSubscription(Integer.parseInt(hashMap.get("subscription").toString()));
        }
        if (hashMap.get("contents_id").toString() != null) {
            book.setContentsId(hashMap.get("contents_id").toString());
        }
        if (!"".equals(hashMap.get("current_file_size").toString())) {
            // Unlike the sample size, current_file_size is not null-checked before toString;
            // getFileSize turns a DOTBOOK main file into 0.
            book.setFileSize(Integer.parseInt(getFileSize(hashMap, false)));
        }

        if (!"".equals(hashMap.get("page_num").toString())) {
            book.setPageNum(Integer.parseInt(hashMap.get("page_num").toString()));
        }

        if (hashMap.get("publisher_name").toString() != null) {
            book.setPublisherName(hashMap.get("publisher_name").toString());
        }
        if (hashMap.get("supported") != null) {
            book.setSupported(getSupported(hashMap));
        }

        if (hashMap.get("read_expiration").toString() != null) {
            book.setReadExpiration(hashMap.get("read_expiration").toString());
        }
        if (!"".equals(hashMap.get("restrict_num").toString())) {
            book.setRestrictNum(Integer.parseInt(hashMap.get("restrict_num").toString()));
        }

        // The remaining four keys are optional: missing or empty values are skipped, so the format
        // and last-modified fields stay unset for such books.
        object = hashMap.get("current_sample_file_format_type");
        if (Objects.nonNull(object) && !"".equals(object.toString())) {
            book.setSampleFormat(ContentFormat.of(Integer.valueOf(object.toString())));
        }

        object = hashMap.get("current_sample_file_last_modified");
        if (Objects.nonNull(object) && !"".equals(object.toString())) {
            book.setSampleLastModified(Long.valueOf(object.toString()));
        }

        object = hashMap.get("current_file_format_type");
        if (Objects.nonNull(object) && !"".equals(object.toString())) {
            book.setFormat(ContentFormat.of(Integer.valueOf(object.toString())));
        }

        object = hashMap.get("current_file_last_modified");
        if (Objects.nonNull(object) && !"".equals(object.toString())) {
            book.setLastModified(Long.valueOf(object.toString()));
        }
    }

    /**
     * StoreServiceを開始してバインドする
     */
    private void bindStoreService() {
        // Binding completes asynchronously, so storeService stays null until onServiceConnected
        // runs and forwarding calls made right after start are skipped. Nothing happens when a
        // service reference is already held, and any exception is only logged.
        try {
            if (Objects.isNull(storeService)) {
                // サービスの開始
                Intent intent = new Intent(context, StoreService.class);
                // setPackage limits the Intent to this application's own package.
                intent.setPackage(context.getPackageName());
                // Starting the service as well as binding it keeps it running under Android's
                // started-service rules even when the binding is later dropped.
                this.context.startService(intent);
                // サービスのバインド
                this.context.bindService(intent, serviceConnection,
                        Context.BIND_AUTO_CREATE);
            }
        } catch (Exception e) {
            // 例外はログ出力のみ
            LogUtil2.logException(e);
        }
    }

    /**
     * ファイルフォーマットタイプにより、サイズ情報を取得する
     * 但し、DOTBOOKの場合はサイズを"0"固定とする
     */
    private String getFileSize(HashMap hashMap, boolean flg) {
        // Picks the sample or main format key by flg. The type may arrive as Integer or as text;
        // text that does not parse leaves UNDEFINED, which is not DOTBOOK, so the raw size is
        // returned. Example: flg false, current_file_format_type "abc", current_file_size "2048"
        // gives "2048".
        Object currentContentsId = hashMap
                .get(flg ? "current_sample_file_format_type" : "current_file_format_type");
        // IntegerまたはStringで送られてくる
        int currentContentsIdInt = ContentFormat.UNDEFINED.getFormatType();
        if (currentContentsId instanceof Integer) {
            currentContentsIdInt = (int) currentContentsId;
        } else if (null != currentContentsId) {
            try {
                currentContentsIdInt = Integer.parseInt(currentContentsId.toString());
            } catch (NumberFormatException e) {
                //例外はスローしない
            }
        }

        ContentFormat currentFormat = ContentFormat.of(currentContentsIdInt);

        // DOTBOOK content reports size "0" whatever size the response carries.
        if (currentFormat == ContentFormat.DOTBOOK) {
            return "0";
        }
        // The size is cast, not converted, so it must be a String or null; a numeric JSON value
        // would throw ClassCastException.
        return (String) hashMap.get(flg ? "current_sample_file_size" : "current_file_size");
    }

    /**
     * 端末対応を取得する
     * 本体またはサンプルがDOTBOOKの場合は"0"を返す
     */
    private String getSupported(HashMap hashMap) {

        // Parses both format types the same way as getFileSize, each defaulting to UNDEFINED when
        // absent or unparsable.
        Object currentContentsId = hashMap.get("current_file_format_type");
        Object currentSampleContentsId = hashMap.get("current_sample_file_format_type");

        // IntegerまたはStringで送られてくる
        int currentContentsIdInt = ContentFormat.UNDEFINED.getFormatType();
        if (currentContentsId instanceof Integer) {
            currentContentsIdInt = (int) currentContentsId;
        } else if (null != currentContentsId) {
            try {
                currentContentsIdInt = Integer.parseInt(currentContentsId.toString());
            } catch (NumberFormatException e) {
                //例外はスローしない
            }
        }

        int currentSampleContentsIdInt = ContentFormat.UNDEFINED.getFormatType();
        if (currentSampleContentsId instanceof Integer) {
            currentSampleContentsIdInt = (int) currentSampleContentsId;
        } else if (null != currentSampleContentsId) {
            try {
                currentSampleContentsIdInt = Integer.parseInt(currentSampleContentsId.toString());
            } catch (NumberFormatException e) {
                //例外はスローしない
            }
        }

        ContentFormat currentFormat = ContentFormat.of(currentContentsIdInt);
        ContentFormat currentSampleFormat =
            ContentFormat.of(currentSampleContentsIdInt);

        // Either file being DOTBOOK forces "0"; example: main type unparsable, so UNDEFINED, and
        // sample type DOTBOOK still gives "0".
        if (currentFormat == ContentFormat.DOTBOOK
            || currentSampleFormat == ContentFormat.DOTBOOK) {
            return "0";
        } else {
            // Otherwise the supported value is cast to String as is, so it may come back null.
            return (String) hashMap.get("supported");
        }
    }

    /**
     * ライセンストークン要求処理
     * @param session 更新用セッション
     * @return String トークン
     * @throws ApiException2 固有例外
     */
    public String requestLicenseToken(RequestState session, int actionTokenType,
            HashMap filterParams)
            throws ApiException2, MalformedURLException, IOException {

        // Returns the token text from result.token, or null when there is no response, an error
        // result_cd, an empty result or a blank token. Only the first three mark the session
        // finished; a blank token returns null with the session still unfinished.
        String url = properties.getString("licenseTokenCmd").trim();
        ViewerState error = new ViewerState();
        StorageInfo storageInfo;
        try {
            // Environment lookup failure is wrapped in ApiException2 before any request is built.
            storageInfo = CommonEnvironment.getEnvironmentModel();
        } catch (ShelfException e) {
            throw new ApiException2(e);
        }
        try {
            ApiHttpClient httpClient = new ApiHttpClient();
            URL urlStr = httpClient.buildApiUrl(url);
            httpClient.putCredentials(session);
            httpClient.putVersionAndUdid(storageInfo);

            // 検索パラメータの指定
            HashMap filter = new HashMap<>();
            // The token type goes in first, so a filterParams entry under action_token_type
            // replaces it; a null filterParams adds nothing. Example: type 3 with {"x":"1"} sends
            // action_token_type=3 and x=1.
            filter.put("action_token_type", String.valueOf(actionTokenType));
            if (Objects.nonNull(filterParams)) {
                Set<String> keys = filterParams.keySet();
                for (String key : keys) {
                    filter.put(key, filterParams.get(key));
                }
            }
            // The session is marked unfinished just before sending; the no-response, empty-result
            // and error-code branches set it back to finished.
            session.setFinished(false);
            HashMap hashMap = httpClient.getWithParams(urlStr.toString(), filter);
            if (Objects.isNull(hashMap)) {
                session.setFinished(true);
                error.setCurrentPage(ViewerState.MAX_INDEX);
                session.setErrorInfo(error);
                return null;
            } else {
                // result_cd is converted with toString, so the String "0" and the Integer 0 both
                // count as success; a missing result_cd throws NullPointerException.
                if ("0".equals(hashMap.get("result_cd").toString())) {
                    // resultがnullか空の場合、取得が正常に行われなかったと判断し終了
                    if (hashMap.get("result") == null
                            || "".equals(hashMap.get("result"))) {
                        session.setFinished(true);
                        error.setCurrentPage(ViewerState.MAX_INDEX);
                        session.setErrorInfo(error);
                    } else {
                        if (hashMap.get("result") != null) {
                            HashMap result = (HashMap) hashMap.get("result");
                            if (result.get("token") == null
                                    || "".equals(result.get("token").toString().trim())) {
                                return null;
                            } else {
                                return result.get("token").toString();
                            }
                        }
                    }
                } else {
                    // fillResultStatus copies the server's status from the response into error,
                    // which is then attached to the session.
                    httpClient.fillResultStatus(error, hashMap);
                    session.setFinished(true);
                    session.setErrorInfo(error);
                }
            }
        } catch (HttpResponseException e) {
            // HTTP-level failures are rethrown as ApiException2; MalformedURLException and other
            // IOException pass through as declared.
            throw new ApiException2(e);
        }
        return null;
    }

    /**
     * Asks the bound service to fetch notifications; does nothing before binding, and a
     * RemoteException is only logged.
     */
    public void requestNotification(RequestState rh) {
        try {
            IStoreService service = this.storeService;
            if (Objects.nonNull(service)) {
                service.requestNotification();
            }

        } catch (RemoteException e) {
            // サービス呼び出し時のエラーはログ出力のみ
            LogUtil2.logException(e);
        }
    }

    /**
     * お知らせメッセージ取得処理
     * @param session 更新用セッション
     * @return ShelfInfo 共通情報
     * @throws Exception 例外
     */
    public ShelfInfo getNotifications(RequestState session)
            throws Exception {
        // Returns a ShelfInfo holding one BookDetail per notification, or null when there is no
        // response, an error result_cd, an empty result, an empty notifications value or an empty
        // list.
        String url = properties.getString("notificationCmd").trim();
        ViewerState error = new ViewerState();
        StorageInfo storageInfo;
        ShelfInfo tmpModel = null;
        try {
            storageInfo = CommonEnvironment.getEnvironmentModel();
        } catch (ShelfException e) {
            throw new ApiException2(e);
        }

        try {
            ApiHttpClient httpClient = new ApiHttpClient();
            URL urlStr = httpClient.buildApiUrl(url);
            httpClient.putCredentials(session);
            httpClient.putVersionAndUdid(storageInfo);
            // The client timeout is taken from session.getStatusCode() before the request is sent.
            httpClient.setTimeout(session.getStatusCode());
            session.setFinished(false);

            // 検索パラメータの指定
            HashMap param = new HashMap<>();

            HashMap hashMap = httpClient.getWithParams(urlStr.toString(), param);
            LogUtil2.logKeyValue("send_api_name", url);

            // 終了処理
            if (Objects.isNull(hashMap)) {
                session.setFinished(true);
                error.setCurrentPage(ViewerState.MAX_INDEX);
                session.setErrorInfo(error);
            } else {
                // result_cd is compared as the raw value here, so only the String "0" counts as
                // success; a non-String code takes the error branch.
                if ("0".equals(hashMap.get("result_cd"))) {
                    if (hashMap.get("result") == null || "".equals(hashMap.get("result"))) {
                        // Empty result or notifications returns null without marking the session
                        // finished.
                        return null;
                    }
                    HashMap result = (HashMap) hashMap.get("result");
                    if (result.get("notifications") == null || "".equals(result.get("notifications"))) {
                        return null;
                    }
                    ArrayList<HashMap> resultArray = (ArrayList<HashMap>) result.get("notifications");

                    if (Objects.isNull(resultArray)) {
                        throw new Exception("notifications is null");
                    } else {
                        // An empty list also leaves tmpModel null; otherwise each entry copies
                        // title, message, start_date and end_date when present.
                        if (resultArray.size() > 0) {
                            tmpModel = new ShelfInfo();
                            ArrayList<BookDetail> models =
                                    new ArrayList<BookDetail>();
                            for (HashMap map : resultArray) {
                                BookDetail model = new BookDetail();
                                if (map.get("title") != null) {
                                    model.setTitle(map.get("title").toString());
                                }
                                if (map.get("message") != null) {
                                    model.setMessage(map.get("message").toString());
                                }
                                if (map.get("start_date") != null) {
                                    model.setStartDate(map.get("start_date").toString());
                                }
                                if (map.get("end_date") != null) {
                                    model.setEndDate(map.get("end_date").toString());
                                }
                                models.add(model);
                            }
                            tmpModel.setNotifications(models);
                        }
                    }
                } else {
                    httpClient.fillResultStatus(error, hashMap);
                    session.setFinished(true);
                    session.setErrorInfo(error);
                }
                // Logs the raw result code after either branch; the no-response branch logs
                // nothing.
                LogUtil2.logKeyValue("send_api_response", String.valueOf(hashMap.get("result_cd")));
            }
        } catch (HttpResponseException e) {
            throw new ApiException2(e);
        } catch (NullPointerException e) {
            // A NullPointerException is logged and swallowed, returning whatever tmpModel holds;
            // NumberFormatException becomes ApiException2.
            LogUtil2.logMessage("getNotificationMessages() catched exception:" + e);
        } catch (NumberFormatException e) {
            throw new ApiException2(e);
        }
        return tmpModel;
    }

    /**
     * PrimeFreeBook取得処理
     * @param session 更新用セッション
     * @return 取得したjson文字列
     * @throws Exception 例外
     */
    public String getPrimeFreeBook(RequestState session) throws Exception {

        // Returns the raw JSON text of the response when it carries a non-empty result map, for
        // later parsing by parsePrimeFreeBook; otherwise null.
        if (LogUtil2.isDebug) {
            LogUtil2.logDebug(TAG, "getPrimeFreeBookData() start");
        }

        String url = properties.getString("noChargePrimeCmd").trim();
        ViewerState error = new ViewerState();
        String jsonText = null;
        StorageInfo storageInfo;
        try {
            storageInfo = CommonEnvironment.getEnvironmentModel();
        } catch (ShelfException e) {
            throw new ApiException2(e);
        }
        try {
            ApiHttpClient httpClient = new ApiHttpClient();
            URL urlStr = httpClient.buildApiUrl(url);
            httpClient.putCredentials(session);
            httpClient.putVersionAndUdid(storageInfo);
            session.setFinished(false);

            HashMap hashMap = httpClient.getWithParams(urlStr.toString(), new HashMap<String, String>());
            // The response map carries the JSON text under the JsonUtils.format key; it is parsed
            // again with parseOrNull so the same string can be returned unchanged. A missing text
            // counts as no response.
            if (Objects.nonNull(hashMap) && Objects.nonNull(hashMap.get(JsonUtils.format))) {
                String json = (String) hashMap.get(JsonUtils.format);
                HashMap ret = JsonUtils.parseOrNull(json, "data");
                // If parseOrNull yields null, ret.get throws NullPointerException, which the catch
                // below logs, and null is returned.
                if ("0".equals(ret.get("result_cd"))) {
                    if (ret.get("result") == null || "".equals(ret.get("result"))) {
                        return null;
                    } else {
                        HashMap result = (HashMap) ret.get("result");
                        if (Objects.isNull(result)) {
                            throw new Exception("result is null");
                        }
                        jsonText = json;
                    }
                } else {
                    // An error result_cd from the re-parsed JSON is recorded on the session and
                    // null is returned.
                    httpClient.fillResultStatus(error, ret);
                    session.setFinished(true);
                    session.setErrorInfo(error);
                }
            } else {
                session.setFinished(true);
                error.setCurrentPage(ViewerState.MAX_INDEX);
                session.setErrorInfo(error);
            }
        } catch (MalformedURLException e) {
            // A malformed endpoint URL is only logged, leaving jsonText null and the session
            // unfinished.
            LogUtil2.logError("getPrimeFreeBookData() catched exception:" + e);
        } catch (HttpResponseException e) {
            LogUtil2.logError("getPrimeFreeBookData() catched exception:" + e);
            throw new ApiException2(e);
        } catch (IOException e) {
            // IOException marks the session finished with NONE_INDEX, whereas a missing response
            // uses MAX_INDEX, so the two cases leave different values as the error's current page.
            LogUtil2.logError("getPrimeFreeBookData() catched exception:" + e);
            session.setFinished(true);
            error.setCurrentPage(ViewerState.NONE_INDEX);
            session.setErrorInfo(error);
        } catch (NullPointerException e) {
            LogUtil2.logError("getPrimeFreeBookData() catched exception:" + e);
        } catch (NumberFormatException e) {
            throw new ApiException2(e);
        }

        if (LogUtil2.isDebug) {
            LogUtil2.logDebug(TAG, "getPrimeFreeBookData() end");
        }

        return jsonText;
    }

    /**
     * PrimeFreeBookのjsonを解析してリストに格納する
     * @param jsonText json文字列
     * @param list 格納先
     */
    public void parsePrimeFreeBook(String jsonText, ArrayList list) {
        // Clearing first means the list is left empty when the JSON is null, lacks a result map,
        // or fails during mapping; any exception is only logged. At most one BookMetadata is
        // added, because result is a single object.
        try {
            list.clear();
            HashMap map = JsonUtils.parseOrNull(jsonText, "data");
            if (Objects.nonNull(map)) {
                HashMap result = (HashMap) map.get("result");
                if (Objects.nonNull(result)) {
                    BookMetadata book = new BookMetadata();
                    Object object;

                    object = result.get("title_id");
                    if (object != null) {
                        book.setTitleId(object.toString());
                    }
                    object = result.get("vol_no");
                    if (object != null) {
                        book.setVolNo(object.toString());
                    }
                    object = result.get("author_name");
                    if (object != null) {
                        book.setAuthorName(object.toString());
                    }
                    object = result.get("title_name");
                    if (object != null) {
                        book.setTitleName(object.toString());
                    }
                    object = result.get("volume_count");
                    if (object != null) {
                        book.setVolumeCount(object.toString());
                    }
                    object = result.get("campaign_end");
                    if (object != null) {
                        book.setCampaignEnd(object.toString());
                    }
                    object = result.get("caption");
                    if (object != null) {
                        book.setCaption(object.toString());
                    }
                    // Same image rule as parseTitle; with neither image key present the
                    // NullPointerException is caught below and nothing is added.
                    if (hasExtraImageUrl(result)) {
                        book.setImageUrl(result.get("extra_image_url").toString());
                    } else {
                        book.setImageUrl(result.get("image_url").toString());
                    }
                    object = result.get("start_at");
                    if (object != null) {
                        book.setStartAt(object.toString());
                    }
                    object = result.get("end_at");
                    if (object != null) {
                        book.setEndAt(object.toString());
                    }
                    // The book is added only after every field was set, so a failure part way
                    // leaves the list empty.
                    list.add(book);
                }
            }
        } catch (Exception e) {
            LogUtil2.logException(e);
        }
    }

    /**
     * 読書中書籍取得要求処理
     * @param session 更新用セッション
     * @return サービスに要求できたかどうか
     */
    public boolean requestGetReadingBook(RequestState session, int titleId, int volNo,
            ContentFormat format, long time) {
        // Returns true only when a service is bound and the call raises no RemoteException; false
        // means the request was not delivered.
        boolean ret = false;
        try {
            IStoreService service = this.storeService;
            if (Objects.nonNull(service)) {
                service.requestGetReadingBook(titleId, volNo, format.getFormatType(), time);
                ret = true;
            }
        } catch (RemoteException e) {
            // サービス呼び出し時のエラーはログ出力のみ
            LogUtil2.logException(e);
        }
        return ret;
    }

    /**
     * レコメンド取得処理
     * @param session 更新用セッション
     * @param type 0:タイトル、1:履歴
     * @param params 検索パラメータ
     * @return レコメンド書籍一覧
     * @throws Exception 例外
     */
    public ArrayList getRecommendList(RequestState session, int type, HashMap params)
            throws Exception {
        // type selects the endpoint: 0 the title endpoint, 1 the history endpoint, anything else
        // returns null before any request. params go out as GET query parameters, and each list
        // entry is mapped by parseTitle.
        if (LogUtil2.isDebug) {
            LogUtil2.logDebug(TAG, "getRecommendData() start");
        }
        ArrayList resultList = null;
        String url;
        if (type == 0) {
            url = properties.getString("recommendTitleURL").trim();
        } else if (type == 1) {
            url = properties.getString("recommendHistoryURL").trim();
        } else {
            return null;
        }
        ViewerState error = new ViewerState();
        StorageInfo storageInfo;
        try {
            storageInfo = CommonEnvironment.getEnvironmentModel();
        } catch (ShelfException e) {
            throw new ApiException2(e);
        }
        try {
            ApiHttpClient httpClient = new ApiHttpClient();
            URL urlStr = httpClient.buildApiUrl(url);
            httpClient.putCredentials(session);
            httpClient.putVersionAndUdid(storageInfo);
            session.setFinished(false);

            HashMap hashMap = httpClient.getWithParams(urlStr.toString(), params);
            if (Objects.isNull(hashMap)) {
                session.setFinished(true);
                error.setCurrentPage(ViewerState.MAX_INDEX);
                session.setErrorInfo(error);
            } else if ("0".equals(hashMap.get("result_cd"))) {
                // An empty result or list returns null and leaves the session unfinished.
                if (hashMap.get("result") == null || "".equals(hashMap.get("result"))) {
                    return null;
                }
                HashMap result = (HashMap) hashMap.get("result");
                if (result.get("list") == null || "".equals(result.get("list"))) {
                    return null;
                }
                ArrayList list = (ArrayList) result.get("list");
                if (Objects.isNull(list)) {
                    throw new Exception("list is null");
                }
                ArrayList<BookDetail2> books = new ArrayList<BookDetail2>();
                for (int j = 0; j < list.size(); j++) {
                    // Each entry must be a map; parseTitle applies the sample-versus-main file
                    // rule to each entry separately.
                    books.add(parseTitle((HashMap) list.get(j)));
                }
                resultList = books;
            } else {
                httpClient.fillResultStatus(error, hashMap);
                session.setFinished(true);
                session.setErrorInfo(error);
            }
        } catch (MalformedURLException | NullPointerException e) {
            // Malformed URL and NullPointerException are logged and swallowed, so null is returned
            // with the session still unfinished.
            LogUtil2.logError("getRecommendData() catched exception:" + e);
        } catch (HttpResponseException e) {
            LogUtil2.logError("getRecommendData() catched exception:" + e);
            throw new ApiException2(e);
        } catch (IOException e) {
            LogUtil2.logError("getRecommendData() catched exception:" + e);
            session.setFinished(true);
            error.setCurrentPage(ViewerState.NONE_INDEX);
            session.setErrorInfo(error);
        } catch (NumberFormatException e) {
            throw new ApiException2(e);
        }
        if (LogUtil2.isDebug) {
            LogUtil2.logDebug(TAG, "getRecommendData() end");
        }
        return resultList;
    }

    /**
     * 履歴レコメンド用パラメータ作成
     */
    public HashMap buildHistoryRecommendParams(boolean first, String blTrack, String appUuid) {
        // first is always sent as "1" or "0"; bl_track and app_uuid are added only when non-empty.
        // Example: true, "", "u" gives first=1 and app_uuid=u.
        HashMap params = new HashMap<>();
        params.put("first", first ? "1" : "0");
        if (!StringUtils.isEmpty(blTrack)) {
            params.put("bl_track", blTrack);
        }
        if (!StringUtils.isEmpty(appUuid)) {
            params.put("app_uuid", appUuid);
        }
        return params;
    }

    /**
     * 履歴レコメンド一覧要求処理
     * @param session 更新用セッション
     */
    public void requestHistoryRecommendList(RequestState session, boolean first,
            String blTrack, String appUuid) {
        // Forwards the same three values to the service; does nothing before binding, and
        // RemoteException is only logged.
        try {
            IStoreService service = this.storeService;
            if (Objects.nonNull(service)) {
                service.requestHistoryRecommendList(first, blTrack, appUuid);
            }
        } catch (RemoteException e) {
            // サービス呼び出し時のエラーはログ出力のみ
            LogUtil2.logException(e);
        }
    }

    /**
     * タイトルレコメンド一覧要求処理
     * @param session 更新用セッション
     */
    public void requestTitleRecommendList(RequestState session, int[] titleIds, int[] volNos) {
        // Passes the parallel titleIds and volNos arrays through to the service unchanged.
        try {
            IStoreService service = this.storeService;
            if (Objects.nonNull(service)) {
                service.requestTitleRecommendList(titleIds, volNos);
            }
        } catch (RemoteException e) {
            // サービス呼び出し時のエラーはログ出力のみ
            LogUtil2.logException(e);
        }
    }

    /**
     * タイトルIDと巻番号のパラメータ作成
     */
    public HashMap buildTitleVolParams(String titleId, String volNo) {
        // Both keys are always put, even when a value is null.
        HashMap params = new HashMap<>();
        params.put("title_id", titleId);
        params.put("vol_no", volNo);
        return params;
    }

    /**
     * ストアログイン用認証キー要求処理
     * @param callback
     * @throws ConfigException 固有例外
     */
    public void restoreSession(String callback) throws ConfigException {
        // Works on the shared static session from getSession, not on a caller's one. A
        // CipherException from encryption becomes ConfigException before the session's finished
        // flag is touched.
        RequestState session = getSession();
        try {
            byte[] enUrl = CryptoUtils.encryptApiParam(callback);
            // The encrypted bytes become the page URL through new String in the platform default
            // charset, while the plain callback goes into the response body.
            session.setPageUrl(new String(enUrl));
            session.setResponseBody(callback);
            // An empty callback marks the session finished; any other value marks it unfinished.
            if (callback.equals("")) {
                session.setFinished(true);
            } else {
                session.setFinished(false);
            }
        } catch (CipherException e) {
            throw new ConfigException(e);
        }
    }

    /**
     * ログイン処理
     * @param session 更新用セッション
     * @param userID ユーザID
     * @param password パスワード
     * @return String 認証キー
     * @throws ApiException2 固有例外
     */
    public String login(RequestState session, String userID,
            String password) throws ApiException2, IOException {
        // Posts user_id and pswd to the login endpoint and returns the auth_key from the result
        // map, or null on no response, an error code or an empty result.
        ApiHttpClient httpClient = new ApiHttpClient();
        String url = properties.getString("loginURL").trim();
        ViewerState error = new ViewerState();
        StorageInfo storageInfo;
        try {
            storageInfo = CommonEnvironment.getEnvironmentModel();
        } catch (ShelfException e) {
            throw new ApiException2(e);
        }
        try {
            URL urlStr = httpClient.buildApiUrl(url);
            httpClient.putCredentials(session);
            httpClient.putVersionAndUdid(storageInfo);
            httpClient.putParam("user_id", userID);
            httpClient.putParam("pswd", password);

            session.setFinished(false);
            HashMap hashMap = httpClient.postUrl(urlStr);
            if (!Objects.isNull(hashMap)) {
                // A missing result_cd is treated like an error code here rather than throwing.
                if (hashMap.get("result_cd") != null &&
                    "0".equals(hashMap.get("result_cd").toString())) {
                    // resultがnullか空の場合、取得が正常に行われなかったと判断し終了
                    if (Objects.isNull(hashMap.get("result"))
                            || "".equals(hashMap.get("result"))) {
                        // An empty result ends the session without error info, and null is
                        // returned.
                        session.setFinished(true);
                    } else {
                        Map<String, String> result = (Map<String, String>)hashMap.get("result");
                        // auth_key must be present in a non-empty result; otherwise toString
                        // throws NullPointerException.
                        return result.get("auth_key").toString();
                    }
                } else {
                    httpClient.fillResultStatus(error, hashMap);
                    session.setFinished(true);
                    session.setErrorInfo(error);
                }
            } else {
                session.setFinished(true);
            }
        } catch (MalformedURLException e) {
            // URL and HTTP failures are wrapped in ApiException2; other IOException passes through
            // as declared.
            throw new ApiException2(e);
        } catch (HttpResponseException e) {
            throw new ApiException2(e);
        }
        return null;
    }

    /**
     * 会員チェック処理<br>
     * @param session 更新用セッション
     * @return boolean 会員かどうか
     * @throws ApiException2 固有例外
     */
    public boolean checkMember(RequestState session) throws ApiException2,
            IOException {
        // Collects membership data into a ToggleState: enabled when is_member is exactly "1",
        // title from mail_addr, note from nickname, label from user_id. The method returns the
        // enabled flag, which stays false unless is_member matched.
        ToggleState model = new ToggleState();
        String url = properties.getString("memberCheckCmd").trim();
        ViewerState error = new ViewerState();
        StorageInfo storageInfo;
        try {
            storageInfo = CommonEnvironment.getEnvironmentModel();
        } catch (ShelfException e) {
            throw new ApiException2(e);
        }

        try {
            ApiHttpClient httpClient = new ApiHttpClient();
            URL urlStr = httpClient.buildApiUrl(url);
            httpClient.putCredentials(session);
            httpClient.putVersionAndUdid(storageInfo);
            // As in getNotifications, the timeout comes from session.getStatusCode().
            httpClient.setTimeout(session.getStatusCode());
            session.setFinished(false);

            // 検索パラメータの指定
            HashMap param = new HashMap<>();

            // getParsed is used here rather than getWithParams.
            HashMap hashMap = httpClient.getParsed(urlStr.toString(), param);
            if (Objects.isNull(hashMap)) {
                session.setFinished(true);
                error.setCurrentPage(ViewerState.MAX_INDEX);
                session.setErrorInfo(error);
            } else {
                // Raw comparison: only the String "0" counts as success.
                if (!"0".equals(hashMap.get("result_cd"))) {
                    httpClient.fillResultStatus(error, hashMap);
                    session.setFinished(true);
                    session.setErrorInfo(error);
                } else {
                    // An empty result is not an error; the model stays disabled and the session
                    // unfinished.
                    if (hashMap.get("result") == null
                            || "".equals(hashMap.get("result"))) {
                        // 結果なしの場合は何もしない
                    } else {
                        HashMap result = (HashMap) hashMap.get("result");
                        if (result.get("is_member") != null
                                && "1".equals(result.get("is_member"))) {
                            model.setEnabled(true);
                        }
                        if (Objects.nonNull(result.get("mail_addr"))) {
                            model.setTitle(result.get("mail_addr").toString());
                        }
                        if (Objects.nonNull(result.get("nickname"))) {
                            model.setNote(result.get("nickname").toString());
                        }
                        if (Objects.nonNull(result.get("user_id"))) {
                            model.setLabel(result.get("user_id").toString());
                        }
                    }
                }
            }
        } catch (HttpResponseException e) {
            throw new ApiException2(e);
        } catch (NullPointerException e) {
            // A NullPointerException is logged and the partly filled model is still attached and
            // used for the result.
            LogUtil2.logMessage("getMemberCheck() catched exception:" + e);
        } catch (NumberFormatException e) {
            throw new ApiException2(e);
        } finally {
            // The finally block attaches the model on every exit from the request block, including
            // when ApiException2 is thrown from it, so the session always holds the latest model.
            session.setResponseInfo(model);
        }
        return model.isEnabled();
    }

    /**
     * 新刊取得処理
     * @param session 更新用セッション
     * @return BookList タイトルリスト
     * @throws ApiException2 固有例外
     */
    public BookList getNewTitles(RequestState session) throws ApiException2 {
        // Returns a BookList of BookUrls built from title_id, last_vol_no, dt_open and image_url
        // per entry. An empty result or list gives a BookList with an empty list; an error
        // result_cd gives null with error info.
        ApiHttpClient httpClient = new ApiHttpClient();
        String url = properties.getString("newtitleCmd").trim();
        ViewerState error = new ViewerState();
        StorageInfo storageInfo;
        try {
            storageInfo = CommonEnvironment.getEnvironmentModel();
        } catch (ShelfException e) {
            throw new ApiException2(e);
        }
        try {
            URL urlStr = httpClient.buildApiUrl(url);
            httpClient.putCredentials(session);
            httpClient.putVersionAndUdid(storageInfo);
            session.setFinished(false);

            // 検索パラメータの指定
            HashMap filterMap = new HashMap<>();

            HashMap hashMap = httpClient.getWithParams(urlStr.toString(), filterMap);
            LogUtil2.logKeyValue("send_api_name", url);
            BookList bookList = null;

            // 終了処理
            if (Objects.isNull(hashMap)) {
                // No response returns null with only a warning logged, leaving the session
                // unfinished.
                LogUtil2.logWarning(TAG, "properties is null");
            } else {
                // result_cd must be present, since toString on a missing code throws
                // NullPointerException; the Integer 0 also counts as success.
                if (!"0".equals(hashMap.get("result_cd").toString())) {
                    httpClient.fillResultStatus(error, hashMap);
                    session.setFinished(true);
                    session.setErrorInfo(error);
                } else {
                    bookList = new BookList();
                    ArrayList<BookUrls> bookUrlList = new ArrayList<BookUrls>();

                    // resultがnullか空の場合は空のリストを返す
                    if (Objects.isNull(hashMap.get("result"))
                            || "".equals(hashMap.get("result"))) {
                        bookList.setList(bookUrlList);
                        return bookList;
                    }

                    HashMap tmp = (HashMap) hashMap.get("result");
                    if (tmp.get("list") == null || "".equals(tmp.get("list"))) {
                        bookList.setList(bookUrlList);
                        return bookList;
                    }
                    ArrayList result = (ArrayList) tmp.get("list");

                    for (int j = 0; j < result.size(); j++) {
                        BookUrls bookUrls = new BookUrls();
                        // Entries are read as maps and each of the four keys is copied only when
                        // non-null.
                        Map<String, String> map = (Map<String, String>) result.get(j);
                        Object targetStr;
                        targetStr = map.get("title_id");
                        if (Objects.nonNull(targetStr)) {
                            bookUrls.setTitleId(targetStr.toString());
                        }
                        targetStr = map.get("last_vol_no");
                        if (Objects.nonNull(targetStr)) {
                            bookUrls.setLastVolNo(targetStr.toString());
                        }
                        targetStr = map.get("dt_open");
                        if (Objects.nonNull(targetStr)) {
                            bookUrls.setOpenDate(targetStr.toString());
                        }
                        targetStr = map.get("image_url");
                        if (Objects.nonNull(targetStr)) {
                            bookUrls.setImageUrl(targetStr.toString());
                        }
                        bookUrlList.add(bookUrls);
                    }

                    bookList.setList(bookUrlList);
                }
                LogUtil2.logKeyValue("send_api_response", String.valueOf(hashMap.get("result_cd")));
            }

            return bookList;
        } catch (MalformedURLException e) {
            throw new ApiException2(e);
        } catch (HttpResponseException e) {
            throw new ApiException2(e);
        }
    }

    /**
     * タイトル情報取得処理(第n巻決定)
     * @param session 更新用セッション
     * @param productID プロダクトID
     * @return BookDraft 書籍詳細情報
     * @throws ApiException2 固有例外
     */
    public BookDraft getNthProduct(RequestState session,
            String productID) throws ApiException2 {
        // Looks up a product whose productID is sent as the number parameter and always returns a
        // BookDraft; it stays empty when there is no response, an error code or an empty result,
        // all of which mark the session finished.
        ApiHttpClient httpClient = new ApiHttpClient();
        String url = properties.getString("nthProductCmd").trim();
        BookDraft book = new BookDraft();
        ViewerState error = new ViewerState();
        StorageInfo storageInfo;
        try {
            storageInfo = CommonEnvironment.getEnvironmentModel();
        } catch (ShelfException e) {
            throw new ApiException2(e);
        }

        try {
            URL urlStr = httpClient.buildApiUrl(url);
            httpClient.putCredentials(session);
            httpClient.putVersionAndUdid(storageInfo);

            // 検索パラメータの指定
            HashMap params = new HashMap<>();
            // The only query parameter is number; the caller's productID goes in unchanged.
            params.put("number", productID);

            session.setFinished(false);

            // 詳細取得
            HashMap hashMap = httpClient.getWithParams(urlStr.toString(), params);

            // 終了処理
            if (Objects.isNull(hashMap)) {
                session.setFinished(true);
            } else {
                if (!"0".equals(hashMap.get("result_cd").toString())) {
                    httpClient.fillResultStatus(error, hashMap);
                    session.setFinished(true);
                    session.setErrorInfo(error);
                } else {
                    // isNullOrEmpty treats a missing result and the String "" the same.
                    if (isNullOrEmpty(hashMap, "result")) {
                        session.setFinished(true);
                    } else {
                        // fillProductDetail reads the result map from hashMap itself, so the whole
                        // response is passed.
                        fillProductDetail(book, hashMap);
                    }
                }
            }
        } catch (MalformedURLException e) {
            throw new ApiException2(e);
        } catch (HttpResponseException e) {
            throw new ApiException2(e);
        } catch (IOException e) {
            // Other IOException marks the session with NONE_INDEX and still returns the empty
            // BookDraft.
            session.setFinished(true);
            error.setCurrentPage(ViewerState.NONE_INDEX);
            session.setErrorInfo(error);
        }

        return book;
    }

    /**
     * Starts only while the inherited started flag is false, so repeated calls through this path
     * bind once.
     */
    public void ensureStarted(Context context) {
        if (!this.started) {
            start(context);
        }
    }

    /**
     * タイトル情報取得処理
     * @param session 更新用セッション
     * @param productID プロダクトID
     * @param volNo 第n巻
     * @return BookDraft 書籍詳細情報
     */
    public BookDraft getProductDetail(RequestState session,
            String productID, String volNo) {
        // Delegates with login false, so the request goes through getWithParams.
        return getProductDetail(session, productID, volNo, Boolean.FALSE);
    }

    /**
     * SneakyThrows lets the checked ApiException2 thrown below escape although the signature
     * declares no checked exception.
     */
    @SneakyThrows
    public BookDraft getProductDetail(RequestState session,
            String productID, String volNo, Boolean login) {
        ApiHttpClient httpClient = new ApiHttpClient();
        String url = properties.getString("productDetailCmd").trim();
        BookDraft book = new BookDraft();
        ViewerState error = new ViewerState();
        StorageInfo storageInfo;
        try {
            storageInfo = CommonEnvironment.getEnvironmentModel();
        } catch (ShelfException e) {
            throw new ApiException2(e);
        }

        try {
            URL urlStr = httpClient.buildApiUrl(url);
            httpClient.putCredentials(session);
            httpClient.putVersionAndUdid(storageInfo);

            // 検索パラメータの指定
            HashMap params = new HashMap<>();
            params.put("title_id", productID);
            params.put("vol_no", volNo);

            session.setFinished(false);

            // 詳細取得
            HashMap hashMap;
            // login is unboxed, so a null Boolean throws NullPointerException; true selects
            // getParsed and false getWithParams.
            if (login) {
                hashMap = httpClient.getParsed(urlStr.toString(), params);
            } else {
                hashMap = httpClient.getWithParams(urlStr.toString(), params);
            }

            // 終了処理
            if (Objects.isNull(hashMap)) {
                session.setFinished(true);
            } else {
                if (!"0".equals(hashMap.get("result_cd").toString())) {
                    httpClient.fillResultStatus(error, hashMap);
                    session.setFinished(true);
                    session.setErrorInfo(error);
                } else {
                    if (hashMap.get("result") == null
                            || "".equals(hashMap.get("result"))) {
                        session.setFinished(true);
                    } else {
                        fillProductDetail(book, hashMap);
                    }
                }
            }
        } catch (MalformedURLException e) {
            throw new ApiException2(e);
        } catch (HttpResponseException e) {
            throw new ApiException2(e);
        } catch (IOException e) {
            // I/O failure records NONE_INDEX and the empty BookDraft is returned, the same as in
            // getNthProduct.
            session.setFinished(true);
            error.setCurrentPage(ViewerState.NONE_INDEX);
            session.setErrorInfo(error);
        }

        return book;
    }

    /**
     * Kinesis用ログ設定処理
     * @param state 更新用セッション
     * @param jsonString jsonデータの文字列
     * @throws ApiException2 固有例外
     */
    public boolean putKinesisLog2(RequestState state, String jsonString)
            throws ApiException2 {
        // Returns true only when the response's success value reads "true". A non-"true" success
        // and HTTP or I/O failures also record MAX_INDEX on the state; no response only marks it
        // finished.
        LogUtil2.logDebug(TAG, "putKinesisLog() start");
        String url = properties.getString("kinesisLogCmd").trim();
        ViewerState error = new ViewerState();
        StorageInfo storageInfo;
        boolean response;
        boolean result;
        try {
            storageInfo = CommonEnvironment.getEnvironmentModel();
            response = true;
            result = false;
        } catch (ShelfException e) {
            throw new ApiException2(e);
        }

        try {
            ApiHttpClient httpClient = new ApiHttpClient();
            // This request uses buildHttpsUrl rather than buildApiUrl, and sends jsonString as its
            // one extra parameter.
            URL urlStr = httpClient.buildHttpsUrl(url);
            httpClient.putCredentials(state);
            httpClient.putVersionAndUdid(storageInfo);
            httpClient.setTimeout(state.getStatusCode());

            httpClient.putParam("jsonString", jsonString);

            state.setFinished(false);

            HashMap hashMap = httpClient.postUrl(urlStr);
            // 終了処理
            if (Objects.isNull(hashMap)) {
                state.setFinished(true);
                response = false;
            } else {
                // success must be present; a missing key throws NullPointerException out of the
                // method.
                if (!"true".equals(hashMap.get("success").toString())) {
                    error.setCurrentPage(ViewerState.MAX_INDEX);
                    state.setFinished(true);
                    state.setErrorInfo(error);
                    response = false;
                }
            }
            // Reached only when no exception was thrown, so the catch branches leave result false.
            result = response;
        } catch (HttpResponseException e) {
            state.setFinished(true);
            error.setCurrentPage(ViewerState.MAX_INDEX);
            state.setErrorInfo(error);
        } catch (IOException e) {
            state.setFinished(true);
            error.setCurrentPage(ViewerState.MAX_INDEX);
            state.setErrorInfo(error);
        }

        return result;
    }

    /**
     * 端末接続情報設定処理
     * @param session 更新用セッション
     * @throws ApiException2 固有例外
     */
    public void connectTerminal(RequestState session) throws ApiException2,
            ShelfException, IOException {
        // Posts to the terminal endpoint with credentials only. Environment failures surface as
        // ShelfException here, not ApiException2.
        ApiHttpClient httpClient = new ApiHttpClient();
        String url = properties.getString("connectTerminalCmd").trim();
        ViewerState error = new ViewerState();
        StorageInfo storageInfo;
        try {
            storageInfo = CommonEnvironment.getEnvironmentModel();
        } catch (ShelfException | ApiException2 e) {
            throw new ShelfException(e);
        }
        try {
            URL urlStr = httpClient.buildApiUrl(url);
            httpClient.putCredentials(session);
            httpClient.putVersionAndUdid(storageInfo);
            session.setFinished(false);
            HashMap hashMap = httpClient.postUrl(urlStr);
            LogUtil2.logKeyValue("send_api_name", url);
            // 終了処理
            if (Objects.isNull(hashMap)) {
                session.setFinished(true);
            } else {
                // The outcome is read from error after fillResultStatus: isFinished true leaves
                // the session unfinished with no error info, false attaches error and finishes the
                // session. No response finishes it without error info.
                httpClient.fillResultStatus(error, hashMap);
                if (error.isFinished()) {
                    session.setFinished(false);
                } else {
                    session.setErrorInfo(error);
                    session.setFinished(true);
                }
                LogUtil2.logKeyValue("send_api_response", String.valueOf(hashMap.get("result_cd")));
            }
        } catch (MalformedURLException e) {
            throw new ApiException2(e);
        } catch (HttpResponseException e) {
            throw new ApiException2(e);
        }
    }

    /**
     * ブックマークリスナーの登録を解除<br>
     * @param listener ストアブックマークリスナー
     */
    public void removeBookMarkListener(
            StoreBookMarkListener listener) {
        // Unregisters listener through the bound service; before binding nothing is removed and no
        // error is raised.
        try {
            IStoreService service = this.storeService;
            if (Objects.nonNull(service)) {
                service.removeRegisterStoreBookMarkListener(listener);
            }
        } catch (RemoteException e) {
            // サービス呼び出し時のエラーはログ出力のみ
            LogUtil2.logException(e);
        }
    }

    @Override
    public void start(Context context) {
        // The base start runs first; bindStoreService then builds its Intent from the inherited
        // context field, and serviceConnection relies on the started flag to rebind after a
        // disconnect.
        super.start(context);
        this.bindStoreService();
    }

    /**
     * マーカーリスナーの登録を解除<br>
     *
     * @param listener ストアマーカーリスナー
     */
    public void removeMarkerListener(StoreMarkerListener listener) {
        // Unregisters the marker listener; does nothing before binding, and RemoteException is
        // only logged.
        try {
            IStoreService service = this.storeService;
            if (Objects.nonNull(service)) {
                service.removeRegisterStoreMarkerListener(listener);
            }
        } catch (RemoteException e) {
            // サービス呼び出し時のエラーはログ出力のみ
            LogUtil2.logException(e);
        }
    }

    /**
     * 同期リスナーの登録を解除<br>
     *
     * @param listener ストア同期リスナー
     */
    public void removeSyncListener(StoreSyncListener listener) {
        // Unregisters the sync listener; does nothing before binding, and RemoteException is only
        // logged.
        try {
            IStoreService service = this.storeService;
            if (Objects.nonNull(service)) {
                service.removeRegisterStoreSyncListener(listener);
            }
        } catch (RemoteException e) {
            // サービス呼び出し時のエラーはログ出力のみ
            LogUtil2.logException(e);
        }
    }

    /**
     * バージョン確認処理<br>
     * @param session 更新用セッション
     * @return ShelfInfo リストデータTO
     * @throws ApiException2 固有例外
     */
    public ShelfInfo getVersionInfo(
            RequestState session, boolean isAppvisor)
            throws ApiException2, ShelfException {
        // Fetches version info and notifications into a ShelfInfo that is always returned, empty
        // on failure. No response, an error code and an empty result all finish the session with
        // error info.
        ApiHttpClient httpClient = new ApiHttpClient();
        String url = properties.getString("versionInquiryCmd").trim();
        ShelfInfo model = new ShelfInfo();
        ViewerState error = new ViewerState();
        StorageInfo storageInfo;
        try {
            storageInfo = CommonEnvironment.getEnvironmentModel();
        } catch (ShelfException | ApiException2 e) {
            throw new ShelfException(e);
        }
        try {
            URL urlStr = httpClient.buildApiUrl(url);
            httpClient.putCredentials(session);
            httpClient.putVersionAndUdid(storageInfo);
            httpClient.setTimeout(session.getStatusCode());
            session.setFinished(false);
            HashMap hashMap;
            // The isAppvisor flag selects postAndParse over postUrl for the same URL.
            if (isAppvisor) {
                hashMap = httpClient.postAndParse(urlStr);
            } else {
                hashMap = httpClient.postUrl(urlStr);
            }
            if (Objects.isNull(hashMap)) {
                session.setFinished(true);
                error.setCurrentPage(ViewerState.MAX_INDEX);
                session.setErrorInfo(error);
            } else {
                if (!"0".equals(hashMap.get("result_cd").toString())) {
                    httpClient.fillResultStatus(error, hashMap);
                    session.setFinished(true);
                    session.setErrorInfo(error);
                } else {
                    if (hashMap.get("result") == null
                            || "".equals(hashMap.get("result"))) {
                        session.setFinished(true);
                        error.setCurrentPage(ViewerState.MAX_INDEX);
                        session.setErrorInfo(error);
                    } else {
                        HashMap result = (HashMap) hashMap.get("result");
                        // Any notification value other than the String "" is cast to a list; each
                        // entry must carry link_url, note_comment, note_id and note_title, mapped
                        // to link URL, message, note id and title.
                        if (!"".equals(result.get("notification"))) {
                            ArrayList<Map<String, String>> arrayList =
                                    (ArrayList<Map<String, String>>)
                                    result.get("notification");
                            ArrayList<BookDetail> detailList =
                                    new ArrayList<BookDetail>();
                            for (int i = 0; i < arrayList.size(); i++) {
                                Map<String, String> rec = arrayList.get(i);
                                BookDetail detail = new BookDetail();
                                detail.setLinkUrl(rec.get("link_url").toString());
                                detail.setMessage(rec.get("note_comment").toString());
                                detail.setNoteId(rec.get("note_id").toString());
                                detail.setTitle(rec.get("note_title").toString());
                                detailList.add(detail);
                            }
                            model.setNotifications(detailList);
                        }
                        // The version map and its four keys are required; a missing one throws
                        // NullPointerException out of the method.
                        HashMap versionMap =
                                (HashMap) result.get("version");
                        model.setLatestVersion(versionMap.get("latest_version")
                                .toString());
                        model.setUpdateLevel(versionMap.get("update_level")
                                .toString());
                        model.setReleaseNotes(versionMap.get("release_notes")
                                .toString());
                        model.setDownloadUrl(versionMap.get("download_url")
                                .toString());
                        HashMap useTerminalInfoMap =
                                (HashMap) result.get("use_terminal_info");
                    }
                }
            }
        } catch (MalformedURLException e) {
            throw new ApiException2(e);
        } catch (HttpResponseException e) {
            throw new ApiException2(e);
        } catch (IOException e) {
            // I/O failure records NONE_INDEX and returns the model with whatever had been set.
            session.setFinished(true);
            error.setCurrentPage(ViewerState.NONE_INDEX);
            session.setErrorInfo(error);
        }
        return model;
    }

    /**
     * ユーザ属性情報取得
     * @param session セッション情報
     */
    public UserProperty getUserProperty(RequestState session) {

        // Every path returns a UserProperty, empty unless the result map was read, and no checked
        // exception leaves the method. Environment failure returns at once without touching the
        // session, and no response returns with the session left unfinished.
        ApiHttpClient httpClient = new ApiHttpClient();
        String url = properties.getString("userPropertyCmd").trim();
        ViewerState error = new ViewerState();
        UserProperty userProperty = new UserProperty();

        StorageInfo storageInfo;
        try {
            storageInfo = CommonEnvironment.getEnvironmentModel();
        } catch (ShelfException | ApiException2 e1) {
            return userProperty;
        }

        try {
            URL urlStr = httpClient.buildApiUrl(url);
            httpClient.putCredentials(session);
            httpClient.putVersionAndUdid(storageInfo);
            httpClient.setTimeout(session.getStatusCode());
            session.setFinished(false);

            HashMap params = new HashMap<>();

            // ユーザ属性情報取得
            HashMap hashMap = httpClient.getWithParams(
                    urlStr.toString(), params);

            if (Objects.isNull(hashMap)) {
                return userProperty;
            } else {
                // A missing or non-"0" code records error info; an empty result records MAX_INDEX;
                // both finish the session.
                if (Objects.isNull(hashMap.get("result_cd"))
                        || !hashMap.get("result_cd").equals("0")) {
                    httpClient.fillResultStatus(error, hashMap);
                    session.setFinished(true);
                    session.setErrorInfo(error);
                    return userProperty;
                } else if (Objects.isNull(hashMap.get("result"))
                        || hashMap.get("result").equals("")) {
                    session.setFinished(true);
                    error.setCurrentPage(ViewerState.MAX_INDEX);
                    session.setErrorInfo(error);
                    return userProperty;
                }
            }

            HashMap result = (HashMap) hashMap.get("result");

            // ユーザプロパティ設定
            try {
                // Mapping runs in its own try: a non-String value makes a cast throw, and whatever
                // was set before it is kept and returned.
                if (result != null) {

                    if (result.get("my_books_count") != null) {
                        userProperty.setMyBooksCount((String) result.get("my_books_count"));
                    }

                    if (result.get("next_challenge") != null) {
                        userProperty.setNextChallenge((String) result.get("next_challenge"));
                    }
                }

                HashMap map = null;
                if (result != null && result.get("user_property") != null) {
                    map = (HashMap) result.get("user_property");
                }
                if (map != null) {
                    if (map.get("user_segment") != null) {
                        userProperty.setProperty(UserProperty.PropertyKey.SEGMENT,
                                (String) map.get("user_segment"));
                    }
                    if (map.get("user_rfm_label") != null) {
                        userProperty.setProperty(UserProperty.PropertyKey.RFM_LABEL,
                                (String) map.get("user_rfm_label"));
                    }
                    if (map.get("line_link") != null) {
                        String result_str = (String) map.get("line_link");

                        // line_link is stored only when non-empty; the segment and label
                        // properties are stored whenever non-null.
                        if (result_str != null
                                && !result_str.isEmpty()) {
                            userProperty.setProperty(UserProperty.PropertyKey.LINE_LINK,
                                    (String) result_str);
                        }
                    }
                }
            } catch (Exception e) {
                LogUtil2.logDebug(TAG, "requestUserProperty setUserProperty Failed");
                return userProperty;
            }

        } catch (IOException | HttpResponseException e) {
            // I/O and HTTP failures are logged at debug level only; the session keeps the
            // unfinished state set above.
            LogUtil2.logDebug(TAG, "requestUserProperty Failed");
            return userProperty;
        }
        return userProperty;
    }

    /**
     * AppVisor関連付け処理<br>
     * @param session セッション情報
     * @param uuid AppVisorのUUID
     * @return 関連付けに成功したかどうか
     */
    @SneakyThrows
    public boolean assocPushDevice(RequestState session, String uuid) throws ApiException2, IOException {
        // Logs the session's response body together with uuid, then posts uuid under its parameter
        // key. Returns true only when result_cd is "0".
        LogUtil2.logInfo("AssocPushDevice UserID:" + session.getResponseBody()
                + " UUID:" + uuid);

        String url = properties.getString("assocPushDevice").trim();
        ViewerState error = new ViewerState();

        StorageInfo storage;
        boolean isResult;
        try {
            storage = CommonEnvironment.getEnvironmentModel();
            isResult = false;
        } catch (ShelfException e1) {
            throw new ApiException2(e1);
        }

        try {
            ApiHttpClient httpClient = new ApiHttpClient();
            URL urlStr = httpClient.buildApiUrl(url);
            httpClient.putCredentials(session);
            httpClient.putVersionAndUdid(storage);
            httpClient.putParam("appvisor_uuid", uuid);
            // The fixed ApiHttpClient.readTimeout is used here instead of a value from the
            // session.
            httpClient.setTimeout(ApiHttpClient.readTimeout);

            session.setFinished(false);
            HashMap hashMap = httpClient.postUrl(urlStr);
            LogUtil2.logKeyValue("send_api_name", url);
            // No response returns false with the session finished but no error info.
            if (Objects.isNull(hashMap)) {
                session.setFinished(true);
                return false;
            }
            if ("0".equals(hashMap.get("result_cd").toString())) {
                // 成功判定
                isResult = true;
            } else {
                httpClient.fillResultStatus(error, hashMap);
                session.setFinished(true);
                session.setErrorInfo(error);
            }
            LogUtil2.logKeyValue("send_api_response", String.valueOf(hashMap.get("result_cd")));
        } catch (HttpResponseException | IOException e) {
            // HTTP and I/O failures both record MAX_INDEX and return false.
            session.setFinished(true);
            error.setCurrentPage(ViewerState.MAX_INDEX);
            session.setErrorInfo(error);
        }
        return isResult;
    }

    /**
     * マーカー同期処理（Viewer終了時）
     * @param state 更新用セッション
     * @return サービスに要求できたかどうか
     */
    public boolean requestViewerEndSyncMarker(
            RequestState state, int limit, int from,
            ContentFormat format, long time) {
        // Returns whether the request reached the bound service.
        boolean ret = false;
        try {
            IStoreService service = this.storeService;
            if (Objects.nonNull(service)) {
                service.requestViewerEndSyncMarker(
                        limit, from, format.getFormatType(), time);
                ret = true;
            }
        } catch (RemoteException e) {
            // サービス呼び出し時のエラーはログ出力のみ
            LogUtil2.logException(e);
        }
        return ret;
    }

    /**
     * クラウド同期処理<br>
     * @param session 更新用セッション
     * @param dData 送信データ
     * @return ShelfCollection 更新後のデータ
     * @throws ApiException2 固有例外
     */
    public ShelfCollection syncCloudData(RequestState session, ShelfCollection dData,
            String logType) throws ApiException2, IOException {
        // Serializes dData under the given log type and posts it as key and value. On success
        // rData receives dData's fields plus rev_no and last_update_date from the response, and
        // the same two values are written back into dData. On failure rData is returned empty and
        // the failure is reported to Crashlytics.
        ShelfCollection rData = new ShelfCollection();
        ApiHttpClient httpClient = new ApiHttpClient();
        String url = properties.getString("setCloudUrl").trim();
        ViewerState error = new ViewerState();
        StorageInfo storageInfo;
        try {
            storageInfo = CommonEnvironment.getEnvironmentModel();
        } catch (ShelfException e) {
            // Environment failures are recorded to Crashlytics before being thrown.
            FirebaseCrashlytics.getInstance().recordException(e);
            throw new ApiException2(e);
        } catch (ApiException2 e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            throw e;
        }
        String postValue = null;
        try {
            URL urlStr = httpClient.buildApiUrl(url);
            httpClient.putCredentials(session);
            httpClient.putVersionAndUdid(storageInfo);
            ShelfData data = new ShelfData();

            data.setItemOrder(dData.getItemOrder());
            data.setSettings(dData.getSettings());
            // normalizeSeriesDates edits each entry's String[] in place, so after this call
            // dData's own date entries have their third element stripped of slashes and dashes
            // too.
            data.setDateEntries(
                    normalizeSeriesDates(dData.getDateEntries()));
            data.setLabels(dData.getLabels());
            data.setItems(dData.getItems());
            data.setOptions(dData.getOptions());

            // postValue lives outside the try so failure reports can include it; it is still null
            // when the URL build fails before serialization.
            postValue = data.serialize(logType);

            httpClient.putParam("key", logType);
            httpClient.putParam("value", postValue);
            session.setFinished(false);

            HashMap hashMap = httpClient.postUrl(urlStr);

            LogUtil2.logKeyValue("send_api_name", url);

            // 終了処理
            if (Objects.isNull(hashMap)) {
                session.setFinished(true);
                error.setCurrentPage(ViewerState.MAX_INDEX);
                session.setErrorInfo(error);
                // No response: besides MAX_INDEX, the log type and payload are set as custom keys
                // and a fresh AppException is recorded.
                reportCustomKey(logType, postValue);
                FirebaseCrashlytics.getInstance().recordException(new AppException());
            } else {
                if (!"0".equals(hashMap.get("result_cd"))) {
                    httpClient.fillResultStatus(error, hashMap);
                    session.setFinished(true);
                    session.setErrorInfo(error);
                    // The server code is added as its own custom key; this call uses toString on
                    // result_cd, so the code must be present.
                    FirebaseCrashlytics.getInstance().setCustomKey(
                            "result_cd", hashMap.get("result_cd").toString());
                    reportCustomKey(logType, postValue);
                    FirebaseCrashlytics.getInstance().recordException(new AppException());
                } else {
                    // resultがnullか空の場合は何もしない
                    if (hashMap.get("result") == null
                            || "".equals(hashMap.get("result").toString().trim())) {
                    } else {
                        HashMap result = (HashMap) hashMap.get("result");

                        // rev_no and last_update_date must be present in a non-empty result;
                        // otherwise toString throws NullPointerException.
                        rData.setRevNo(result.get("rev_no").toString());
                        rData.setLastUpdateDate(
                                result.get("last_update_date").toString());
                        rData.setItemOrder(dData.getItemOrder());
                        rData.setSettings(dData.getSettings());
                        rData.setDateEntries(dData.getDateEntries());
                        rData.setItems(dData.getItems());
                        rData.setLabels(dData.getLabels());
                        rData.setOptions(dData.getOptions());

                        // dData is the caller's object, so the caller sees the new revision number
                        // and update date after a successful call.
                        dData.setRevNo(result.get("rev_no").toString());
                        dData.setLastUpdateDate(result.get("last_update_date").toString());
                    }
                }
                LogUtil2.logKeyValue("send_api_response", String.valueOf(hashMap.get("result_cd")));
            }
        } catch (MalformedURLException e) {
            reportCustomKey(logType, postValue);
            FirebaseCrashlytics.getInstance().recordException(e);
            throw new ApiException2(e);
        } catch (HttpResponseException e) {
            reportCustomKey(logType, postValue);
            FirebaseCrashlytics.getInstance().recordException(e);
            throw new ApiException2(e);
        } catch (IOException e) {
            reportCustomKey(logType, postValue);
            // IOException is reported like the others but not rethrown; the session gets
            // NONE_INDEX and rData comes back empty.
            FirebaseCrashlytics.getInstance().recordException(e);
            session.setFinished(true);
            error.setCurrentPage(ViewerState.NONE_INDEX);
            session.setErrorInfo(error);
        }
        return rData;
    }

    /**
     * 現在時刻とのタイムラグを取得
     * @param ymdhis 日付を表す文字列
     * @return タイムラグ
     */
    public long getElapsedMillis(String ymdhis) {
        // Returns now minus the parsed time in milliseconds, so a past timestamp is positive and a
        // future one negative; one hour ago gives about 3,600,000.
        Calendar date1 = Calendar.getInstance();
        Calendar date2 = Calendar.getInstance();

        try {
            // A fresh SimpleDateFormat in the default time zone parses yyyy-MM-dd HH:mm:ss; on
            // ParseException date2 keeps the current time and the result is about 0.
            date2.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(ymdhis));
        } catch (ParseException e) {
            LogUtil2.logException(e);
        }

        return (date1 == null || date2 == null) ? 0 : date1.getTimeInMillis() - date2.getTimeInMillis();
    }

    /**
     * AppVisor関連付け解除処理<br>
     * @param session 更新用セッション
     * @param uuid AppVisorのUUID
     * @return 解除に成功したかどうか
     */
    @SneakyThrows
    public boolean disAssocPushDevice(RequestState session, String uuid) throws ApiException2, IOException {
        // Same request as assocPushDevice against the disassociate endpoint, without the endpoint
        // and response-code logs. No response, an error code, or an HTTP or I/O failure returns
        // false.
        LogUtil2.logInfo("DisAssocPushDevice UserID:" + session.getResponseBody()
                + " UUID:" + uuid);

        String url = properties.getString("disAssocPushDevice").trim();
        ViewerState error = new ViewerState();

        StorageInfo storage;
        boolean isResult;
        boolean result;
        try {
            storage = CommonEnvironment.getEnvironmentModel();
            // isResult starts true and turns false on an error code; result copies it only when no
            // exception was thrown.
            isResult = true;
            result = false;
        } catch (ShelfException e1) {
            throw new ApiException2(e1);
        }
        try {
            ApiHttpClient httpClient = new ApiHttpClient();
            URL urlStr = httpClient.buildApiUrl(url);
            httpClient.putCredentials(session);
            httpClient.putVersionAndUdid(storage);
            httpClient.putParam("appvisor_uuid", uuid);
            httpClient.setTimeout(ApiHttpClient.readTimeout);

            session.setFinished(false);

            HashMap hashMap = httpClient.postUrl(urlStr);

            // 終了処理
            if (Objects.isNull(hashMap)) {
                session.setFinished(true);
                return false;
            }
            if (!"0".equals(hashMap.get("result_cd").toString())) {
                httpClient.fillResultStatus(error, hashMap);
                session.setFinished(true);
                session.setErrorInfo(error);
                isResult = false;
            }
            result = isResult;
        } catch (HttpResponseException | IOException e) {
            session.setFinished(true);
            error.setCurrentPage(ViewerState.MAX_INDEX);
            session.setErrorInfo(error);
        }
        return result;
    }

    /**
     * 購入検索処理<br>
     * @param session セッション
     * @return BookDetail2 購入済商品
     */
    @SneakyThrows
    public BookDetail2 checkPurchase2(RequestState session) {
        // Sends a GET with no parameters and returns the purchased content as a BookDetail2, or
        // null when nothing is purchased or the call fails.
        String url = properties.getString("checkPurchaseCmd").trim();
        ViewerState error = new ViewerState();
        StorageInfo storageInfo;
        BookDetail2 result;
        try {
            storageInfo = CommonEnvironment.getEnvironmentModel();
            result = null;
        } catch (ShelfException e) {
            throw new ApiException2(e);
        }
        try {
            ApiHttpClient httpClient = new ApiHttpClient();
            URL urlStr = httpClient.buildApiUrl(url);
            httpClient.putCredentials(session);
            httpClient.putVersionAndUdid(storageInfo);
            httpClient.setTimeout(session.getStatusCode());
            session.setFinished(false);

            // 検索パラメータの指定
            HashMap filter = new HashMap<>();

            HashMap hashMap = httpClient.getWithParams(urlStr.toString(), filter);
            LogUtil2.logKeyValue("send_api_name", url);

            // 終了処理
            if (Objects.isNull(hashMap)) {
                session.setFinished(true);
                error.setCurrentPage(ViewerState.MAX_INDEX);
                session.setErrorInfo(error);
            } else {
                BookDetail2 purchased = null;
                if ("0".equals(hashMap.get("result_cd").toString())) {
                    if (hashMap.get("result") != null
                            && !"".equals(hashMap.get("result"))) {
                        // has_purchased must parse with Boolean.parseBoolean, which accepts only
                        // "true" in any letter case, so "1" counts as not purchased. content must
                        // also be non-blank and is mapped by parseTitle.
                        HashMap resultMap = (HashMap) hashMap.get("result");
                        // 購入済みで商品情報がある場合のみ返却する
                        if (resultMap.get("has_purchased") != null
                                && !"".equals(resultMap.get("has_purchased").toString().trim())
                                && Boolean.parseBoolean(resultMap.get("has_purchased").toString())
                                && resultMap.get("content") != null
                                && !"".equals(resultMap.get("content").toString().trim())) {
                            purchased = parseTitle((HashMap) resultMap.get("content"));
                        }
                    }
                } else {
                    httpClient.fillResultStatus(error, hashMap);
                    session.setFinished(true);
                    session.setErrorInfo(error);
                }
                LogUtil2.logKeyValue("send_api_response", String.valueOf(hashMap.get("result_cd")));
                result = purchased;
            }
        } catch (HttpResponseException e) {
            throw new ApiException2(e);
        } catch (NullPointerException e) {
            // NullPointerException is logged and null is returned; the session keeps whatever
            // state it had reached.
            LogUtil2.logMessage("checkPurchase() catched exception:" + e);
        } catch (NumberFormatException e) {
            throw new ApiException2(e);
        }
        return result;
    }

    /**
     * 再確認ユーザ処理<br>
     * @param session 更新用セッション
     * @param callback パスワード
     * @return boolean 正誤
     */
    @SneakyThrows
    public boolean checkReconfirmUser2(RequestState session,
            String callback) throws ApiException2, IOException {
        // Returns true only for result_cd "0"; no response, an error code or an I/O failure gives
        // false. I/O failure here records MAX_INDEX rather than NONE_INDEX.
        LogUtil2.logDebug(TAG, "checkReconfirmUser() start");
        String url = properties.getString("reconfirmUserCmd").trim();
        ViewerState error = new ViewerState();
        StorageInfo storageInfo;
        boolean ret;
        try {
            storageInfo = CommonEnvironment.getEnvironmentModel();
            ret = false;
        } catch (ShelfException e) {
            throw new ApiException2(e);
        }
        try {
            ApiHttpClient httpClient = new ApiHttpClient();
            URL urlStr = httpClient.buildApiUrl(url);
            httpClient.putCredentials(session);
            httpClient.putVersionAndUdid(storageInfo);
            // callback is sent as the pswd parameter with the fixed readTimeout.
            httpClient.putParam("pswd", callback);
            httpClient.setTimeout(ApiHttpClient.readTimeout);
            session.setFinished(false);
            HashMap hashMap = httpClient.postUrl(urlStr);

            LogUtil2.logKeyValue("send_api_name", url);

            if (Objects.isNull(hashMap)) {
                session.setFinished(true);
                return false;
            }
            if ("0".equals(hashMap.get("result_cd").toString())) {
                // 成功判定
                ret = true;
            } else {
                httpClient.fillResultStatus(error, hashMap);
                session.setFinished(true);
                session.setErrorInfo(error);
            }
            LogUtil2.logKeyValue("send_api_response", String.valueOf(hashMap.get("result_cd")));
        } catch (MalformedURLException e) {
            throw new ApiException2(e);
        } catch (HttpResponseException e) {
            throw new ApiException2(e);
        } catch (IOException e) {
            session.setFinished(true);
            error.setCurrentPage(ViewerState.MAX_INDEX);
            session.setErrorInfo(error);
        }

        LogUtil2.logDebug(TAG, "checkReconfirmUser() end");
        return ret;
    }

    /**
     * 現在読書情報設定要求処理（Viewer）
     * @param session 更新用セッション
     * @param bookStorage 端末書籍情報
     */
    public void requestSetReadingBook(RequestState session,
            DownloadRecord bookStorage, ContentFormat type, long time) {
        // Forwards the download record, the numeric format type and the time; does nothing before
        // binding.
        try {
            IStoreService service = this.storeService;
            if (Objects.nonNull(service)) {
                service.requestSetReadingBook(bookStorage, type.getFormatType(), time);
            }
        } catch (RemoteException e) {
            // サービス呼び出し時のエラーはログ出力のみ
            LogUtil2.logException(e);
        }
    }

    /**
     * クーポン管理処理<br>
     * @param context コンテキスト
     * @param model Viewerモデル
     */
    public void checkCoupon(final Context context, final ViewerContents model) {
        // The Runnable is posted to handler, whose no-argument Handler is tied to the Looper of
        // the thread that created this instance, so the check runs there. In CouponPreference
        // state 2 stops all work, state 1 has a start date checked against 72 hours, and state 0
        // moves to 1 when an offer is stored.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                CouponPreference preference;

                try {
                    HashMap hashMap;

                    preference = CouponPreference.getInstance();
                    preference.load(context);
                    preference.clear();

                    // State 2 returns before any request and before save, so nothing is written
                    // back.
                    if (preference.getCouponModeState() == 2) {
                        return;
                    }

                    String mode_start = preference.getCouponModeStartDate();

                    // クーポンの適用期間過ぎたチェック
                    if (preference.getCouponModeState() == 1) {
                        if (mode_start != null && !mode_start.equals("")) {
                            // 72 hours is 259,200,000 ms; example: a start date 80 hours back
                            // gives about 288,000,000, which switches the state to 2 and skips the
                            // request below.
                            long elapsed = getElapsedMillis(mode_start);
                            // 72時間を過ぎている場合
                            if (elapsed > (72 * 60 * 60 * 1000)) {
                                preference.setCouponModeState(2);
                            }
                        }
                    }

                    if (preference.getCouponModeState() != 2) {
                        // 検索パラメータ
                        LinkedHashMap<String, String> filter = new LinkedHashMap<>();

                        ApiHttpClient httpClient = new ApiHttpClient();
                        StorageInfo storageInfo = CommonEnvironment.getEnvironmentModel();

                        String url = null;
                        URL urlStr = null;
                        HashMap result = null;

                        // title_id and vol_no come from the viewer model; the LinkedHashMap
                        // iterates them in insertion order.
                        filter.put("title_id", model.getTitleId());
                        filter.put("vol_no", model.getVolNo());

                        url = properties.getString(
                                "CouponRequestURL").trim();

                        urlStr = httpClient.buildApiUrl(url);

                        // Each failure of this request saves an error code through ErrorStateStore
                        // and returns before save: MAX_INDEX for no response or an empty result,
                        // the server's own code for an error result_cd.
                        hashMap = httpClient.getWithParams(
                                urlStr.toString(), filter);

                        // 終了処理
                        if (Objects.isNull(hashMap)) {
                            // エラーコードを保存して終了
                            ErrorStateStore.getInstance().saveErrorCode(
                                    ViewerState.MAX_INDEX);
                            return;
                        } else {
                            if (!"0".equals(hashMap.get("result_cd")
                                    .toString())) {
                                ErrorStateStore.getInstance().saveErrorCode(
                                        hashMap.get("result_cd")
                                                .toString());
                                return;
                            } else {
                                // resultがnullか空の場合、取得が正常に行われなかったと判断し終了
                                if (hashMap.get("result") == null
                                        || "".equals(hashMap.get("result"))) {
                                    ErrorStateStore.getInstance().saveErrorCode(
                                            ViewerState.MAX_INDEX);
                                    return;
                                } else {
                                    result = (HashMap) hashMap.get("result");
                                }
                            }
                        }

                        String available = result.get("available")
                                .toString();
                        HashMap offer = null;
                        // available "1" with a non-empty offer keeps the offer; "0" switches to
                        // state 2 and only saves; any other value leaves offer null and saves
                        // without other changes.
                        if ("1".equals(available)) {
                            if (result.get("offer") != null
                                    && !"".equals(result.get("offer"))) {
                                offer = (HashMap) result.get("offer");
                            }
                        } else if ("0".equals(available)) {
                            preference.setCouponModeState(2);
                        }

                        // クーポン有効期間判定
                        if (offer != null) {
                            // The offer is dropped when offer_start lies in the future, a negative
                            // elapsed, or offer_end lies in the past, a positive elapsed; empty
                            // texts skip their check. Both values are cast to String and must be
                            // present.
                            if (!((String) offer.get("offer_start")).equals("")) {
                                long elapsed = getElapsedMillis((String) offer.get("offer_start"));
                                if (elapsed < 0) {
                                    offer = null;
                                }
                            }
                            if (offer != null && !((String) offer.get("offer_end")).equals("")) {
                                long elapsed = getElapsedMillis((String) offer.get("offer_end"));
                                if (elapsed > 0) {
                                    offer = null;
                                }
                            }
                        }

                        if (offer != null) {
                            // A stop_flg of "1" while the state is still 0 ends couponing with
                            // state 2 and copies nothing; in state 1, stop_flg does not block the
                            // copy.
                            if (preference.getCouponModeState() == 0
                                    && "1".equals(offer.get("stop_flg").toString())) {
                                preference.setCouponModeState(2);
                            } else {
                                // titleId
                                preference.setTitleId(model.getTitleId());

                                // volNo
                                preference.setVolNo(model.getVolNo());

                                // offer_id
                                String temp = offer.get("offer_id").toString();
                                // Numeric offer fields fall back to 0 when the text is empty and
                                // are otherwise parsed with Integer.valueOf.
                                if (temp != null && !"".equals(temp)) {
                                    preference.setOfferId(Integer.valueOf(temp));
                                } else {
                                    preference.setOfferId(0);
                                }

                                // offer_name
                                temp = (String) offer.get("offer_name");
                                preference.setOfferName(temp);

                                // offer_start
                                temp = (String) offer.get("offer_start");
                                preference.setOfferStart(temp);

                                // offer_end
                                temp = (String) offer.get("offer_end");
                                preference.setOfferEnd(temp);

                                // offer_value
                                temp = offer.get("offer_value").toString();
                                if (temp != null && !"".equals(temp)) {
                                    preference.setOfferValue(Integer.valueOf(temp));
                                } else {
                                    preference.setOfferValue(0);
                                }

                                // offer_unit
                                temp = offer.get("offer_unit").toString();
                                if (temp != null && !"".equals(temp)) {
                                    preference.setOfferUnit(Integer.valueOf(temp));
                                } else {
                                    preference.setOfferUnit(0);
                                }

                                // offer_price
                                temp = offer.get("offer_price").toString();
                                if (temp != null && !"".equals(temp)) {
                                    preference.setOfferPrice(Integer.valueOf(temp));
                                } else {
                                    preference.setOfferPrice(0);
                                }

                                // price
                                temp = offer.get("price").toString();
                                if (temp != null && !"".equals(temp)) {
                                    preference.setPrice(Integer.valueOf(temp));
                                } else {
                                    preference.setPrice(0);
                                }

                                // discount_price
                                temp = offer.get("discount_price").toString();
                                if (temp != null && !"".equals(temp)) {
                                    preference.setDiscountPrice(Integer.valueOf(temp));
                                } else {
                                    preference.setDiscountPrice(0);
                                }

                                // discount_end_date
                                temp = (String) offer.get("discount_end_date");
                                preference.setDiscountEndDate(temp);

                                // ui_label
                                temp = (String) offer.get("ui_label");
                                preference.setUiLabel(temp);

                                // comment
                                temp = (String) offer.get("comment");
                                preference.setComment(temp);

                                // stopflag
                                temp = offer.get("stop_flg").toString();
                                if (temp != null && !"".equals(temp)) {
                                    preference.setStopFlg(Integer.valueOf(temp));
                                } else {
                                    preference.setStopFlg(0);
                                }

                                // A first stored offer starts the period: the current time is
                                // saved in yyyy-MM-dd HH:mm:ss, the pattern getElapsedMillis
                                // parses, and the state moves to 1.
                                if (preference.getCouponModeState() == 0) {
                                    Date date = new Date();
                                    SimpleDateFormat sdf = new SimpleDateFormat(
                                            "yyyy-MM-dd HH:mm:ss");
                                    preference.setCouponModeStartDate(sdf
                                            .format(date));
                                    preference.setCouponModeState(1);
                                }
                            }
                        }
                    }
                    // 保存
                    preference.save(context);
                } catch (IndexOutOfBoundsException e) {
                    // Listed failures are only logged; since they leave through a catch, the
                    // preference is not saved on these paths.
                    LogUtil2.logException(e);
                } catch (ShelfException e) {
                    LogUtil2.logException(e);
                } catch (ApiException2 e) {
                    LogUtil2.logException(e);
                } catch (MalformedURLException e) {
                    LogUtil2.logException(e);
                } catch (HttpResponseException e) {
                    LogUtil2.logException(e);
                } catch (IOException e) {
                    LogUtil2.logException(e);
                }
            }
        };
        // The coupon check runs later on the handler's thread, not within this call.
        this.handler.post(runnable);
    }

    /**
     * ブックマークリスナーの登録<br>
     *
     * @param listener ストアブックマークリスナー
     */
    public void addBookMarkListener(StoreBookMarkListener listener) {
        // Registers the bookmark listener with the bound service; before binding nothing is
        // registered.
        try {
            IStoreService service = this.storeService;
            if (Objects.nonNull(service)) {
                service.registerStoreBookMarkListener(listener);
            }
        } catch (RemoteException e) {
            // サービス呼び出し時のエラーはログ出力のみ
            LogUtil2.logException(e);
        }
    }

    /**
     * 履歴削除処理
     * @param session 更新用セッション
     * @throws ApiException2 固有例外
     */
    public boolean deleteRecentlyRead(RequestState session) throws ApiException2 {
        // Posts a delete of the reading history and returns true only for result_cd "0".
        // syncRecentlyRead reads the session's finished flag afterwards rather than this return
        // value.
        ApiHttpClient httpClient = new ApiHttpClient();
        String url = properties.getString("deleteRecentlyReadUrl").trim();
        ViewerState error = new ViewerState();
        StorageInfo storageInfo;
        boolean ret;
        try {
            storageInfo = CommonEnvironment.getEnvironmentModel();
            ret = false;
        } catch (ShelfException e) {
            throw new ApiException2(e);
        }
        try {
            URL urlStr = httpClient.buildApiUrl(url);
            httpClient.putCredentials(session);
            httpClient.putVersionAndUdid(storageInfo);
            session.setFinished(false);

            // 履歴削除
            HashMap hashMap = httpClient.postUrl(urlStr);

            LogUtil2.logKeyValue("send_api_name", url);

            // 終了処理
            if (Objects.isNull(hashMap)) {
                session.setFinished(true);
                error.setCurrentPage(ViewerState.MAX_INDEX);
                session.setErrorInfo(error);
            } else {
                // A missing result_cd counts as an error here rather than throwing.
                if (!Objects.isNull(hashMap.get("result_cd"))
                        && "0".equals(hashMap.get("result_cd").toString())) {
                    ret = true;
                } else {
                    httpClient.fillResultStatus(error, hashMap);
                    session.setFinished(true);
                    session.setErrorInfo(error);
                }
                LogUtil2.logKeyValue("send_api_response", String.valueOf(hashMap.get("result_cd")));
            }
        } catch (MalformedURLException e) {
            throw new ApiException2(e);
        } catch (HttpResponseException e) {
            throw new ApiException2(e);
        } catch (IOException e) {
            session.setFinished(true);
            error.setCurrentPage(ViewerState.NONE_INDEX);
            session.setErrorInfo(error);
        }

        return ret;
    }

    /**
     * マーカーリスナーの登録<br>
     *
     * @param listener ストアマーカーリスナー
     */
    public void addMarkerListener(StoreMarkerListener listener) {
        try {
            IStoreService service = this.storeService;
            if (Objects.nonNull(service)) {
                service.registerStoreMarkerListener(listener);
            }
        } catch (RemoteException e) {
            // サービス呼び出し時のエラーはログ出力のみ
            LogUtil2.logException(e);
        }
    }

    /**
     * 消化済み取得処理
     * @param session 更新用セッション
     * @return ItemList タイトルリスト
     * @throws ApiException2 固有例外
     */
    public ItemList getDisposables(RequestState session,
            int limit, int from, String time) throws ApiException2 {
        // Pages disposed items: page_size from limit, page_no from from. Returns an ItemList that
        // is never null, with its list set only on success.
        LogUtil2.logDebug(TAG, "disposables() start");
        ApiHttpClient httpClient = new ApiHttpClient();
        ItemList bookList = new ItemList();
        ViewerState error = new ViewerState();
        String url = properties.getString("disposablesCmd").trim();
        StorageInfo storageInfo;
        try {
            storageInfo = CommonEnvironment.getEnvironmentModel();
        } catch (ShelfException e) {
            throw new ApiException2(e);
        }
        try {
            URL urlStr = httpClient.buildApiUrl(url);
            httpClient.putCredentials(session);
            httpClient.putVersionAndUdid(storageInfo);

            // 検索パラメータ
            HashMap filterMap = new HashMap();
            filterMap.put("page_size", Integer.toString(limit));
            filterMap.put("page_no", Integer.toString(from));
            // time is URL-encoded as UTF-8 before being put; a value in yyyy-MM-dd HH:mm:ss form
            // is sent with + for the space and %3A for each colon.
            filterMap.put("from", URLEncoder.encode(time, "UTF-8"));

            httpClient.setSyncServerTimeOther(true);
            session.setFinished(false);
            HashMap hashMap = httpClient.getWithParams(urlStr.toString(), filterMap);

            LogUtil2.logKeyValue("send_api_name", url);

            // 終了処理
            if (Objects.isNull(hashMap)) {
                session.setFinished(true);
                error.setCurrentPage(ViewerState.MAX_INDEX);
                session.setErrorInfo(error);
            } else {
                // An error code additionally logs an error_remove_auto analytics event carrying
                // the current user id.
                if (!"0".equals(hashMap.get("result_cd"))) {
                    httpClient.fillResultStatus(error, hashMap);
                    session.setFinished(true);
                    session.setErrorInfo(error);
                    Bundle params = new Bundle();
                    params.putString("data",
                            AccountManager.getInstance().getUserId());
                    AnalyticsTracker.getInstance().logEvent(
                            "error_remove_auto", params);
                } else {
                    // resultがnullか空の場合はそのまま返却
                    if (hashMap.get("result") == null
                            || "".equals(hashMap.get("result"))) {
                        // An empty result returns the ItemList without calling setList, whereas an
                        // empty list sets an empty list.
                        return bookList;
                    }
                    ArrayList<BookDetail2> bookDetailList = new ArrayList<BookDetail2>();
                    HashMap hashMap2 = (HashMap) hashMap.get("result");
                    if (Objects.isNull(hashMap2)) {
                        throw new ApiException2("result is null");
                    }
                    if (Objects.isNull(hashMap2.get("list"))
                            || "".equals(hashMap2.get("list"))) {
                        bookList.setList(bookDetailList);
                        return bookList;
                    }
                    ArrayList result = (ArrayList) hashMap2.get("list");
                    for (int j = 0; j < result.size(); j++) {
                        BookDetail2 book = new BookDetail2();
                        HashMap title = (HashMap) result.get(j);

                        Object object;

                        object = title.get("title_id");
                        if (object != null) {
                            book.setTitleId(object.toString());
                        }

                        object = title.get("vol_no");
                        if (object != null) {
                            book.setVolNo(object.toString());
                        }

                        // Only title_id, vol_no and dt_dispose are read from each entry; the rest
                        // of the model keeps its defaults.
                        object = title.get("dt_dispose");
                        if (object != null && !object.toString().equals("")) {
                            // "yyyy-MM-dd HH:mm:ss"で解析できない場合はyyyy-MM-ddとして変換する
                            try {
                                // The shared DATE_FORMAT parses the full pattern; text that fails
                                // falls back to its first ten characters through
                                // java.sql.Date.valueOf, which expects yyyy-[m]m-[d]d and throws
                                // IllegalArgumentException otherwise. A date-only value takes the
                                // fallback.
                                Date date = DATE_FORMAT.parse(title.get("dt_dispose").toString());
                                long millis = date.getTime();
                                book.setDisposeDate(new java.sql.Date(millis));
                            } catch (ParseException e) {
                                book.setDisposeDate(java.sql.Date.valueOf(object
                                        .toString().substring(0, 10)));
                            }
                        }

                        bookDetailList.add(book);
                    }
                    bookList.setList(bookDetailList);
                }
                LogUtil2.logKeyValue("send_api_response", String.valueOf(hashMap.get("result_cd")));
            }
        } catch (MalformedURLException e) {
            throw new ApiException2(e);
        } catch (HttpResponseException e) {
            throw new ApiException2(e);
        } catch (IOException e) {
            session.setFinished(true);
            error.setCurrentPage(ViewerState.NONE_INDEX);
            session.setErrorInfo(error);
        } catch (NumberFormatException e) {
            throw new ApiException2(e);
        }

        LogUtil2.logDebug(TAG, "disposables() end");
        return bookList;
    }

    /**
     * 同期リスナーの登録<br>
     *
     * @param listener ストア同期リスナー
     */
    public void removeSyncListener2(StoreSyncListener listener) {
        // Registers listener with the service through registerStoreSyncListener; before binding
        // nothing is registered.
        try {
            IStoreService service = this.storeService;
            if (Objects.nonNull(service)) {
                service.registerStoreSyncListener(listener);
            }
        } catch (RemoteException e) {
            // サービス呼び出し時のエラーはログ出力のみ
            LogUtil2.logException(e);
        }
    }

    /**
     * ダウンロード完了履歴処理
     * @param session セッション
     * @return BookState 送信結果
     * @throws ApiException2 固有例外
     */
    public BookState downloadCompleteRec(RequestState session, HashMap param)
            throws ApiException2 {
        // Posts every entry of param and maps the result into a BookState: user_id to title,
        // is_successed "0" to inactive and anything else to active, log_sequence to subtitle,
        // error_code to folder, error_message to path. A BookState is always returned, empty on
        // failure.
        ApiHttpClient httpClient = new ApiHttpClient();
        String url = properties.getString("downloadCompleteRec2Cmd").trim();
        BookState model = new BookState();
        ViewerState error = new ViewerState();
        StorageInfo storageInfo;
        try {
            storageInfo = CommonEnvironment.getEnvironmentModel();
        } catch (ShelfException e) {
            throw new ApiException2(e);
        }
        try {
            URL urlStr = httpClient.buildApiUrl(url);
            httpClient.putCredentials(session);
            httpClient.putVersionAndUdid(storageInfo);

            if (Objects.nonNull(param)) {
                for (String key : (Set<String>) param.keySet()) {
                    // Each value is cast to String, so param must hold only String values; a null
                    // param sends credentials only.
                    httpClient.putParam(key, (String) param.get(key));
                }
            }
            session.setFinished(false);

            // ダウンロード完了履歴送信
            HashMap hashMap = httpClient.postUrl(urlStr);

            // 終了処理
            if (Objects.isNull(hashMap)) {
                session.setFinished(true);
            } else {
                if (!"0".equals(hashMap.get("result_cd").toString())) {
                    httpClient.fillResultStatus(error, hashMap);
                    session.setFinished(true);
                    session.setErrorInfo(error);
                } else {
                    // resultがnullか空の場合、取得が正常に行われなかったと判断し終了
                    if (Objects.isNull(hashMap.get("result"))
                            || "".equals(hashMap.get("result"))) {
                        session.setFinished(true);
                    } else {
                        HashMap result = (HashMap) hashMap.get("result");
                        model.setTitle((String) result.get("user_id"));
                        // is_successed, log_sequence, error_code and error_message must all be
                        // present; toString on a missing one throws NullPointerException.
                        if ("0".equals(result.get("is_successed").toString())) {
                            model.setActive(false);
                        } else {
                            model.setActive(true);
                        }
                        model.setSubtitle(result.get("log_sequence")
                                .toString());
                        model.setFolder(result.get("error_code").toString());
                        model.setPath(result.get("error_message").toString());

                        // ログ出力
                        LogUtil2.logDebug(TAG,
                                "## downloadCompleteRec UserID: " + model.getTitle());
                        LogUtil2.logDebug(TAG,
                                "## downloadCompleteRec IsSuccessed: " + model.isActive());
                        LogUtil2.logDebug(TAG,
                                "## downloadCompleteRec LogSequence: " + model.getSubtitle());
                        LogUtil2.logDebug(TAG,
                                "## downloadCompleteRec ErrorCode: " + model.getFolder());
                        LogUtil2.logDebug(TAG,
                                "## downloadCompleteRec ErrorMessage: " + model.getPath());
                    }
                }
            }
        } catch (MalformedURLException e) {
            throw new ApiException2(e);
        } catch (HttpResponseException e) {
            throw new ApiException2(e);
        }

        return model;
    }

    /**
     * 本棚同期要求処理
     * @param session 更新用セッション
     */
    public void requestShelfSyncInquiry(RequestState session) {
        // Forwards to the service's requestSheifSyncInquiry; does nothing before binding.
        try {
            IStoreService service = this.storeService;
            if (Objects.nonNull(service)) {
                service.requestSheifSyncInquiry();
            }
        } catch (RemoteException e) {
            // サービス呼び出し時のエラーはログ出力のみ
            LogUtil2.logException(e);
        }
    }

    /**
     * 各要素の3番目の値から"/"と"-"を除去する。
     */
    public ArrayList normalizeSeriesDates(
            ArrayList<String[]> array) {
        // The returned list is new but holds the same arrays, so the caller's entries change too.
        // Null or empty input gives an empty list.
        ArrayList<String[]> result = new ArrayList<String[]>();

        if (Objects.nonNull(array) && array.size() > 0) {
            String[] tmp;
            for (int i = 0; array.size() > i; i++) {
                tmp = array.get(i);
                // Each entry needs at least three elements with a non-null third. Example: a third
                // value "12/34-56" becomes "123456".
                if (tmp[2].indexOf("/") != -1 || tmp[2].indexOf("-") != -1) {
                    tmp[2] = tmp[2].replaceAll("/", "");
                    tmp[2] = tmp[2].replaceAll("-", "");
                }
                result.add(tmp);
            }
        }

        return result;
    }

    /**
     * トークンを用いたログイン
     * @param session 更新用セッション
     * @param token ワンタイムトークン
     * @param login ログイン情報の格納先
     * @return boolean ユーザ情報取得成功の可否
     */
    public boolean loginWithToken(RequestState session, String token,
            HashMap login) {
        // Logs in with a one-time token; on success user_id and auth_key are put into the caller's
        // login map and true is returned. No response, a missing or error code, an empty result,
        // or any exception returns false and finishes the session, with NONE_INDEX for exceptions.
        boolean ret = true;
        ApiHttpClient httpClient = new ApiHttpClient();
        String url = properties.getString("loginURL").trim();
        ViewerState error = new ViewerState();
        StorageInfo info;

        try {
            info = CommonEnvironment.getEnvironmentModel();

            URL urlStr = httpClient.buildApiUrl(url);
            httpClient.putCredentials(session);
            httpClient.putVersionAndUdid(info);
            // The token goes in as one_time_token; no user id or password is sent on this login.
            httpClient.putParam("one_time_token", token);

            HashMap hashMap = httpClient.postUrl(urlStr);

            if (Objects.isNull(hashMap)) {
                session.setFinished(true);
                error.setCurrentPage(ViewerState.MAX_INDEX);
                session.setErrorInfo(error);
                ret = false;
            } else {
                if (Objects.isNull(hashMap.get("result_cd"))
                        || !"0".equals(hashMap.get("result_cd").toString())) {
                    httpClient.fillResultStatus(error, hashMap);
                    session.setFinished(true);
                    session.setErrorInfo(error);
                    ret = false;
                } else if (Objects.isNull(hashMap.get("result"))
                        || "".equals(hashMap.get("result"))) {
                    session.setFinished(true);
                    error.setCurrentPage(ViewerState.MAX_INDEX);
                    session.setErrorInfo(error);
                    ret =  false;
                } else {
                    Map<String, String> result = (Map<String, String>)hashMap.get("result");
                    // Both keys must be present; otherwise the NullPointerException is caught
                    // below and handled as a failure.
                    login.put("user_id", result.get("user_id").toString());
                    login.put("auth_key", result.get("auth_key").toString());
                }
            }
        } catch (Exception e) {
            session.setFinished(true);
            error.setCurrentPage(ViewerState.NONE_INDEX);
            session.setErrorInfo(error);
            ret = false;
        }

        return ret;
    }

    /**
     * 同期状態変更要求処理
     * @param session 更新用セッション
     * @param mode 切り替えモード
     */
    public void requestSuspendSynchronize(RequestState session, int mode) {
        // Passes mode to the service's suspend request; does nothing before binding.
        try {
            IStoreService service = this.storeService;
            if (Objects.nonNull(service)) {
                service.requestSuspendSynchronize(mode);
            }
        } catch (RemoteException e) {
            // サービス呼び出し時のエラーはログ出力のみ
            LogUtil2.logException(e);
        }
    }

    /**
     * Fetches the stored data for logType, sending revOnly as revonly_flg. Returns a
     * ShelfCollection that is never null, filled only on success with a non-empty result.
     */
    @SneakyThrows
    public ShelfCollection getCloudData(RequestState session, String logType, String revOnly)
            throws ApiException2, IOException, HttpResponseException {
        ShelfCollection result = new ShelfCollection();
        ApiHttpClient httpClient = new ApiHttpClient();
        String url = properties.getString("getCloudUrl").trim();
        ViewerState error = new ViewerState();
        StorageInfo storageInfo;
        try {
            storageInfo = CommonEnvironment.getEnvironmentModel();
        } catch (ShelfException e) {
            throw new ApiException2(e);
        } catch (ApiException2 e) {
            throw e;
        }

        try {
            URL urlStr = httpClient.buildApiUrl(url);
            httpClient.putCredentials(session);
            httpClient.putVersionAndUdid(storageInfo);

            HashMap params = new HashMap();
            params.put("key", logType);
            params.put("revonly_flg", revOnly);

            session.setFinished(false);

            HashMap hashMap = httpClient.getWithParams(urlStr.toString(), params);

            LogUtil2.logKeyValue("send_api_name", url);

            // 終了処理
            if (Objects.isNull(hashMap)) {
                session.setFinished(true);
                error.setCurrentPage(ViewerState.MAX_INDEX);
                session.setErrorInfo(error);
            } else {
                // result_cd "0" and the text built from 30001 both take the success path; any
                // other code records error info.
                if ("0".equals(hashMap.get("result_cd"))
                    || String.valueOf(30001).equals(hashMap.get("result_cd"))) {
                    // resultがnullか空の場合は何もしない
                    if (hashMap.get("result") == null
                        || "".equals(hashMap.get("result").toString().trim())) {
                    } else {
                        HashMap map = (HashMap) hashMap.get("result");

                        ShelfData ldata = new ShelfData();

                        // value may arrive as a parsed map or as JSON text; ShelfData.parse takes
                        // either, and any other type leaves ldata as constructed before its
                        // getters are copied.
                        if (map.get("value") instanceof HashMap) {
                            ldata.parse((HashMap) map.get("value"), logType);
                        } else if (map.get("value") instanceof String) {
                            ldata.parse((String) map.get("value"), logType);
                        }

                        result.setItems(ldata.getItems());
                        result.setItemOrder(ldata.getItemOrder());
                        result.setSettings(ldata.getSettings());

                        // Date entries go through normalizeSeriesDates, so the third element of
                        // each comes back without slashes or dashes.
                        result.setDateEntries(
                                normalizeSeriesDates(ldata.getDateEntries()));
                        result.setLabels(ldata.getLabels());
                        result.setOptions(ldata.getOptions());

                        // rev_no and last_update_date are required; device_id is copied only when
                        // present.
                        result.setRevNo(map.get("rev_no").toString());
                        result.setLastUpdateDate(map.get("last_update_date").toString());
                        if (Objects.nonNull(map.get("device_id"))) {
                            result.setDeviceId(
                                    map.get("device_id").toString());
                        }
                    }
                } else {
                    httpClient.fillResultStatus(error, hashMap);
                    session.setFinished(true);
                    session.setErrorInfo(error);
                }
                LogUtil2.logKeyValue("send_api_response", String.valueOf(hashMap.get("result_cd")));
            }
        } catch (MalformedURLException e) {
            throw new ApiException2(e);
        } catch (HttpResponseException e) {
            throw new ApiException2(e);
        } catch (IOException e) {
            session.setFinished(true);
            error.setCurrentPage(ViewerState.NONE_INDEX);
            session.setErrorInfo(error);
        }

        return result;
    }

    /**
     * 同期状態変更要求処理（拡張）<br>
     * @param session 更新用セッション
     */
    public void requestSuspendSynchronizeExtend(RequestState session, boolean untilZipEnd, int mode) {
        // Passes untilZipEnd and mode to the service's extended suspend request; does nothing
        // before binding.
        try {
            IStoreService service = this.storeService;
            if (Objects.nonNull(service)) {
                service.requestSuspendSynchronizeExtend(
                        untilZipEnd, mode);
            }
        } catch (RemoteException e) {
            // サービス呼び出し時のエラーはログ出力のみ
            LogUtil2.logException(e);
        }
    }

    /**
     * ブックマーク同期処理（Viewer）
     * @param session 更新用セッション
     */
    public void requestSyncBookMark(RequestState session,
            int limit, int page, int from, ContentFormat format, long time) {
        // Forwards the paging values, the numeric format type and the time for bookmark sync; does
        // nothing before binding.
        try {
            IStoreService service = this.storeService;
            if (Objects.nonNull(service)) {
                service.requestSyncBookMark(limit, page, from,
                		format.getFormatType(), time);
            }
        } catch (RemoteException e) {
            // サービス呼び出し時のエラーはログ出力のみ
            LogUtil2.logException(e);
        }
    }

    /**
     * マーカー同期処理（Viewer）
     * @param session 更新用セッション
     */
    public void requestSyncMarker(RequestState session,
            int limit, int page, int from,
            ContentFormat format, long time) {
        // Forwards the same paging, format and time values for marker sync; does nothing before
        // binding.
        try {
            IStoreService service = this.storeService;
            if (Objects.nonNull(service)) {
                service.requestSyncMarker(
                        limit, page, from, format.getFormatType(), time);
            }
        } catch (RemoteException e) {
            // サービス呼び出し時のエラーはログ出力のみ
            LogUtil2.logException(e);
        }
    }

    /**
     * フリーリーディング情報要求処理
     * @param session 更新用セッション
     */
    public void requestFreeReadingInfo(RequestState session) {
        // Asks the service for free-reading info; does nothing before binding, and RemoteException
        // is only logged.
        try {
            IStoreService service = this.storeService;
            if (Objects.nonNull(service)) {
                service.requestFreeReadingInfo();
            }
        } catch (RemoteException e) {
            // サービス呼び出し時のエラーはログ出力のみ
            LogUtil2.logException(e);
        }
    }

    /**
     * 同期要求処理<br>
     * @param session 更新用セッション
     */
    public void requestSynchronize(RequestState session, boolean onlyShelfSync, int mode) {
        // Forwards onlyShelfSync and mode to the service's sync request; does nothing before
        // binding.
        try {
            IStoreService service = this.storeService;
            if (Objects.nonNull(service)) {
                service.requestSynchronize(onlyShelfSync, mode);
            }
        } catch (RemoteException e) {
            // サービス呼び出し時のエラーはログ出力のみ
            LogUtil2.logException(e);
        }
    }

    /**
     * フリーリーディング対象の本一覧を取得する
     * @param session セッション
     * @param searchType 検索種別
     * @return フリーリーディング対象の本一覧
     */
    @SneakyThrows
    public ArrayList getFreeReadingBooks(RequestState session,
            int searchType) {

        // Searches free-reading titles and maps each row into a BookRecord tagged with searchType.
        // Returns null on no response, an error code, an empty result, a malformed URL or a
        // NullPointerException; only no response, an error code and I/O failure mark the session.
        if (LogUtil2.isDebug) {
            LogUtil2.logDebug(TAG, "getFreeReadingData() start");
        }

        String url = properties.getString("storeSearchCmd").trim();
        ViewerState error = new ViewerState();
        StorageInfo storageInfo;
        try {
            storageInfo = CommonEnvironment.getEnvironmentModel();
        } catch (ShelfException e) {
            throw new ApiException2(e);
        } catch (ApiException2 e) {
            throw e;
        }
        HashMap filterMap = new HashMap<>();
        // The query comes from buildSearchParams, which picks category or tag filtering and the
        // sort by searchType.
        filterMap = buildSearchParams(searchType);
        ArrayList<BookRecord> resultArray = null;

        try {
            ApiHttpClient httpClient = new ApiHttpClient();
            URL urlStr = httpClient.buildApiUrl(url);
            httpClient.putCredentials(session);
            httpClient.putVersionAndUdid(storageInfo);
            session.setFinished(false);

            HashMap hashMap = httpClient.getWithParams(urlStr.toString(),
                    filterMap);

            // 終了処理
            if (Objects.isNull(hashMap)) {
                session.setFinished(true);
                error.setCurrentPage(ViewerState.MAX_INDEX);
                session.setErrorInfo(error);
            } else {
                if (!"0".equals(hashMap.get("result_cd"))) {
                    httpClient.fillResultStatus(error, hashMap);
                    session.setFinished(true);
                    session.setErrorInfo(error);
                } else {
                    // resultがnullか空の場合はnullを返す
                    if (hashMap.get("result") == null
                            || "".equals(hashMap.get("result"))) {
                        return null;
                    } else {
                        // Here result is the list itself, not a map holding a list.
                        ArrayList result = (ArrayList) hashMap
                                .get("result");
                        if (Objects.isNull(result)) {
                            throw new Exception("result is null");
                        } else {
                            ArrayList<BookRecord> rows = new ArrayList<BookRecord>();
                            for (int j = 0; j < result.size(); j++) {
                                HashMap cols = (HashMap) result
                                        .get(j);
                                Object targetStr;
                                // Each row keeps searchType, so rows from different searches can
                                // be told apart.
                                BookRecord row = new BookRecord(searchType);
                                targetStr = cols.get("title_id");
                                if (Objects.nonNull(targetStr)) {
                                    row.setTitleId(targetStr.toString());
                                }
                                targetStr = cols.get("vol_no");
                                if (Objects.nonNull(targetStr)) {
                                    row.setVolNo(targetStr.toString());
                                }
                                targetStr = cols.get("title_name");
                                if (Objects.nonNull(targetStr)) {
                                    row.setTitleName(targetStr.toString());
                                }
                                targetStr = cols.get("disp_order");
                                if (Objects.nonNull(targetStr)) {
                                    // A non-numeric disp_order throws NumberFormatException, which
                                    // becomes ApiException2.
                                    row.setDispOrder(Integer.parseInt(targetStr.toString()));
                                }

                                targetStr = cols.get("author_name");
                                if (Objects.nonNull(targetStr)) {
                                    row.setAuthorName(targetStr.toString());
                                }
                                targetStr = cols.get("publish_type");
                                if (Objects.nonNull(targetStr)) {
                                    row.setPublishType(targetStr.toString());
                                }

                                // 拡張画像URLがあればそちらを優先する
                                if (hasExtraImageUrl(cols)) {
                                    // Same image rule as elsewhere: extra_image_url when non-null,
                                    // otherwise image_url, which must then be present.
                                    row.setImageUrl(cols.get("extra_image_url").toString());
                                } else {
                                    row.setImageUrl(cols.get("image_url").toString());
                                }

                                targetStr = cols.get("has_sample");
                                if (Objects.nonNull(targetStr)) {
                                    row.setHasSample(targetStr.toString());
                                }
                                targetStr = cols.get("max_vol_no");
                                if (Objects.nonNull(targetStr)) {
                                    row.setMaxVolNo(targetStr.toString());
                                }
                                targetStr = cols.get("min_vol_no");
                                if (Objects.nonNull(targetStr)) {
                                    row.setMinVolNo(targetStr.toString());
                                }
                                targetStr = cols.get("price");
                                if (Objects.nonNull(targetStr)) {
                                    row.setPrice(targetStr.toString());
                                }
                                targetStr = cols.get("promo_flg");
                                if (Objects.nonNull(targetStr)) {
                                    row.setPromoFlag(targetStr.toString());
                                }
                                rows.add(row);
                            }
                            resultArray = rows;
                        }
                    }
                }
            }
        } catch (MalformedURLException e) {
            LogUtil2.logError("getFreeReadingData() catched exception:" + e);
        } catch (HttpResponseException e) {
            LogUtil2.logError("getFreeReadingData() catched exception:" + e);
            throw new ApiException2(e);
        } catch (IOException e) {
            LogUtil2.logError("getFreeReadingData() catched exception:" + e);
            session.setFinished(true);
            error.setCurrentPage(ViewerState.NONE_INDEX);
            session.setErrorInfo(error);
        } catch (NullPointerException e) {
            LogUtil2.logError("getFreeReadingData() catched exception:" + e);
        } catch (NumberFormatException e) {
            throw new ApiException2(e);
        }

        if (LogUtil2.isDebug) {
            LogUtil2.logDebug(TAG, "getFreeReadingData() end");
        }
        return resultArray;
    }

    /**
     * titleVolumeList取得処理
     * @param session 更新用セッション
     * @param bookTitleId 書籍ID
     * @param sortType ソート項目
     * @return ShelfContent リストデータ
     * @throws ApiException2 固有例外
     */
    public ShelfContent getTitleVolumeList(RequestState session,
            String bookTitleId, int sortType, String allSeries,
            String volNoFrom, boolean isAppvisor)
            throws ApiException2 {
        // Lists the volumes of a title: sends title_id, sort_mode, all_series and vol_no_from, and
        // maps each list entry to a DownloadEntry. A ShelfContent is always returned; its list is
        // set only on success with a non-empty result.
        LogUtil2.logDebug(TAG, "TitleVolumeList() start");
        String url = properties.getString("titlevolumeURL").trim();
        ShelfContent model = new ShelfContent();
        ViewerState error = new ViewerState();
        StorageInfo storageInfo;
        try {
            storageInfo = CommonEnvironment.getEnvironmentModel();
        } catch (ShelfException e) {
            throw new ApiException2(e);
        } catch (ApiException2 e) {
            throw e;
        }
        try {
            ApiHttpClient httpClient = new ApiHttpClient();
            URL urlStr = httpClient.buildApiUrl(url);
            httpClient.putCredentials(session);
            httpClient.putVersionAndUdid(storageInfo);
            HashMap filterMap = new HashMap<>();
            filterMap.put("title_id", bookTitleId);
            filterMap.put("sort_mode", Integer.toString(sortType));
            filterMap.put("all_series", allSeries);
            filterMap.put("vol_no_from", volNoFrom);

            session.setFinished(false);

            if (isAppvisor) {
                // The isAppvisor flag swaps in the fixed connectTimeout as the client timeout.
                httpClient.setTimeout(ApiHttpClient.connectTimeout);
            }

            HashMap hashMap = httpClient.getWithParams(urlStr.toString(), filterMap);
            LogUtil2.logKeyValue("send_api_name", url);

            // 終了処理
            if (Objects.isNull(hashMap)) {
                session.setFinished(true);
            } else {
                if (!"0".equals(hashMap.get("result_cd").toString())) {
                    httpClient.fillResultStatus(error, hashMap);
                    session.setFinished(true);
                    session.setErrorInfo(error);
                } else {
                    // resultがnullか空の場合は何もしない
                    if (hashMap.get("result") == null
                            || "".equals(hashMap.get("result"))) {
                    } else {
                        HashMap result = (HashMap) hashMap.get("result");
                        String isPurchasable = (String) result.get("is_purchasable");
                        ArrayList resultArray = null;
                        // A missing or empty list yields an empty volume list rather than no list.
                        if (result.get("list") == null || "".equals(result.get("list"))) {
                            resultArray = new ArrayList<HashMap>();
                        } else {
                            resultArray = (ArrayList) result.get("list");
                        }

                        ArrayList<DownloadEntry> bookList = new ArrayList<DownloadEntry>();
                        for (int j = 0; j < resultArray.size(); j++) {
                            HashMap cols = (HashMap) resultArray.get(j);
                            DownloadEntry row = new DownloadEntry();

                            Object targetStr;

                            // titleId comes from the argument, not the response, for every row.
                            row.setTitleId(bookTitleId);

                            targetStr = cols.get("vol_no");
                            row.setVolumeNo((String) targetStr);

                            targetStr = cols.get("disp_order");
                            if (targetStr != null) {
                                row.setDispOrder(Integer
                                        .parseInt(cols.get("disp_order").toString()));
                            }

                            targetStr = cols.get("contents_id");
                            if (targetStr != null) {
                                // An empty contents_id is replaced by "L" followed by the row's
                                // getTitleCode() and getVolumeCode(); a missing contents_id leaves
                                // it unset.
                                if (!"".equals(cols.get("contents_id"))) {
                                    row.setContentsId(cols.get("contents_id").toString());
                                }
                                else {
                                    String tempContentsId = "L" + row.getTitleCode()
                                        + row.getVolumeCode();
                                    row.setContentsId(tempContentsId);
                                }
                            }

                            targetStr = cols.get("title_vol_name");
                            row.setTitleVolumeName((String) targetStr);

                            targetStr = cols.get("author_name");
                            row.setAuthorName((String) targetStr);

                            // has_sample is stored through setCoverImage; later fields map the
                            // same way: publish_type_id to subtitle, page_num to readState,
                            // restrict_num to formatId, dt_close to description, last_modified to
                            // memo.
                            targetStr = cols.get("has_sample");
                            row.setCoverImage((String) targetStr);

                            // 拡張画像URLがあればそちらを優先する
                            if (hasExtraImageUrl(cols)) {
                                row.setImageUrl((String) cols.get("extra_image_url"));
                            } else {
                                row.setImageUrl((String) cols.get("image_url"));
                            }
                            if (Objects.nonNull(cols.get("current_file_size"))
                                    && !"".equals(cols.get("current_file_size").toString())) {
                                // getFileSize gives "0" for DOTBOOK; parseInt needs the size as
                                // numeric text.
                                String tmp = getFileSize(cols, false);
                                row.setDownloadedSize(Integer.parseInt(tmp));
                            }

                            // page_num and restrict_num must be present; toString on a missing
                            // value throws NullPointerException.
                            if (!"".equals(cols.get("page_num").toString())) {
                                row.setReadState(Integer.parseInt(cols.get("page_num").toString()));
                            }

                            targetStr = cols.get("purchase_date");
                            // "yyyy-MM-dd HH:mm:ss"で解析できない場合はyyyy-MM-ddとして変換する
                            if (Objects.nonNull(targetStr)
                                    && !"".equals(targetStr.toString())) {
                                // purchase_date uses the shared DATE_FORMAT with the same
                                // ten-character fallback as getDisposables and is stored as the
                                // download date.
                                try {
                                    Date date = DATE_FORMAT.parse(cols
                                            .get("purchase_date").toString());
                                    row.setDownloadDate(new java.sql.Date(date
                                            .getTime()));
                                } catch (ParseException e) {
                                    row.setDownloadDate(java.sql.Date
                                            .valueOf(cols
                                                    .get("purchase_date")
                                                    .toString()
                                                    .substring(0, 10)));
                                }

                            }
                            if (Objects.nonNull(cols.get("read_expiration"))
                                    && !"".equals(cols.get("read_expiration").toString())) {
                                String tmp = cols.get("read_expiration").toString();
                                row.setExpiryDate(tmp);
                            }

                            targetStr = cols.get("publish_type_id");
                            row.setSubtitle((String) targetStr);
                            if (Objects.nonNull(cols.get("supported"))) {
                                row.setSupported(getSupported(cols));
                            }
                            if (!"".equals(cols.get("restrict_num").toString())) {
                                row.setFormatId(Integer.valueOf(cols
                                        .get("restrict_num").toString()));
                            }

                            if (Objects.nonNull(cols.get("dt_close"))) {
                                // 非表示期限
                                String tmp = cols.get("dt_close")
                                        .toString();
                                if (!"".equals(tmp)) {
                                    row.setDescription(tmp);
                                }
                            }

                            if (Objects.nonNull(cols.get("last_modified"))) {
                                // 更新日時
                                String tmp = cols.get("last_modified")
                                        .toString();
                                if (!"".equals(tmp)) {
                                    row.setMemo(tmp);
                                }
                            }

                            if (Objects.nonNull(cols.get("current_file_format_type"))
                                    && !"".equals(cols.get("current_file_format_type").toString())) {
                                row.setContentFormat(ContentFormat.of(Integer.parseInt(
                                    cols.get("current_file_format_type").toString())));
                            }

                            if (Objects.nonNull(cols.get("current_file_last_modified"))
                                    && !"".equals(cols.get("current_file_last_modified").toString())) {
                                row.setLastModifiedTime(
                                    Long.valueOf(cols.get("current_file_last_modified").toString()));
                            }

                            bookList.add(row);
                        }
                        model.setList(bookList);
                    }
                }
                LogUtil2.logKeyValue("send_api_response", String.valueOf(hashMap.get("result_cd")));
            }
        } catch (MalformedURLException e) {
            throw new ApiException2(e);
        } catch (HttpResponseException e) {
            throw new ApiException2(e);
        } catch (IOException e) {
            // I/O failure is rethrown unchanged here rather than recorded on the session.
            throw e;
        } catch (NumberFormatException e) {
            throw new ApiException2(e);
        }

        LogUtil2.logDebug(TAG, "startSisplay() end, return BookTitleListModel ： " + model);
        return model;
    }

    /**
     * 検索パラメーター作成処理<br>
     * フリーリーディング用<br>
     * @param type 動作切り替え情報
     * @return HashMap パラメーター
     */
    public HashMap buildSearchParams(int type) {
        // Types 9, 10, 19 and 20 filter by category_id with sort t17; 15, 16 and 17 filter by
        // tag_id with sort t17; any other type filters by category_id with sort t18. c_v1free "1"
        // is always added. Example: type 16 gives tag_id from WebViewUtil.getTagId(16), sort t17,
        // c_v1free 1.
        HashMap filterMap = new HashMap<>();
        String sort = "t17";

        switch (type) {
        case 9:
        case 10:
        case 19:
        case 20:
            filterMap.put("category_id",
                    WebViewUtil.getNoChargeCategory(type));
            break;
        // タグ取得
        case 15:
        case 16:
        case 17:
            filterMap.put("tag_id",
                    WebViewUtil.getTagId(type));
            break;
        default:
            filterMap.put("category_id",
                    WebViewUtil.getNoChargeCategory(type));
            sort = "t18";
            break;
        }
        filterMap.put("sort", sort);

        // 一部無料取得
        filterMap.put("c_v1free", "1");
        return filterMap;
    }

    /**
     * 書籍の履歴同期処理
     * @param session セッション
     * @throws ApiException2 固有例外
     */
    public void syncRecentlyRead(RequestState session) throws ApiException2 {
        // Keeps the server's reading history in step with two local stores: recentlyRead holds the
        // current list and recentlyReadLastPref the last list exchanged with the server. A pending
        // delete is handled before any update is sent.
        RecentlyReadBooks recentlyRead = new RecentlyReadBooks(context);
        RecentlyReadBooks recentlyReadLastPref = new RecentlyReadBooks(context,
                RecentlyReadBooks.PreferenceTarget.LAST_PREFERNCE);

        // Delete path: the server delete runs first, and a finished session stops here with the
        // delete flag kept, so the next call takes this path again.
        if (recentlyRead.isDeleted()) {
            // 履歴削除処理
            deleteRecentlyRead(session);
            // エラー終了後は後続処理を行わない
            if (session.isFinished()) {
                // The finished flag doubles as the error signal, since deleteRecentlyRead sets it
                // true on each failure.
                return;
            }

            // 削除フラグクリア
            recentlyRead.clearDeleteFlag();

            // 履歴が残っている場合は送信する
            if (recentlyRead.getCount() != 0) {
                // Books still in the current store after the delete are sent; the server's reply
                // list is not used in this branch.
                updateRecentlyRead(session,
                        recentlyRead.getRecentlyReadBooks());
            }

            recentlyReadLastPref.markDeleted();
        } else {
            // 登録書籍を文字列で取り出す
            String clBookVolStr = recentlyRead.getBookString();
            // Sends only when the update flag is set, or the current store is non-empty and either
            // the last-sent store is empty or the two book strings differ. Example: not updated,
            // three books on each side, equal strings: nothing is sent and the session is marked
            // unfinished.
            String lastClBookVolStr = recentlyReadLastPref.getBookString();

            // 登録書籍に変更があった時のみ処理する
            if (recentlyRead.isUpdated()
                    || (recentlyRead.getCount() != 0 && (recentlyRead.getCount() <= 0
                            || (recentlyReadLastPref.getCount() <= 0 || !clBookVolStr
                                    .equals(lastClBookVolStr))))) {

                // 履歴更新処理を呼び出す
                ArrayList<String[]> books = updateRecentlyRead(session,
                        recentlyRead.getRecentlyReadBooks());
                // エラーがない時は新しい履歴で更新
                if (!session.isFinished()) {
                    // With no error, both stores are rebuilt from the server's reply, replayed
                    // from its last entry to its first; each entry must have at least three parts
                    // from updateRecentlyRead's split.
                    recentlyRead.markDeleted();
                    recentlyRead.clearDeleteFlag();
                    recentlyReadLastPref.markDeleted();
                    // 新しい本を登録
                    for (int i = books.size() - 1; i >= 0; i--) {
                        String[] book = books.get(i);
                        recentlyRead.addWithTime(book[0], book[1], book[2]);
                        recentlyReadLastPref.addWithTime(book[0], book[1], book[2]);
                    }
                }
            } else {
                // 更新するものがない場合
                session.setFinished(false);
            }
        }
    }

    /**
     * タグリンク取得処理
     * @param session 更新用セッション
     * @return 取得したjson文字列
     * @throws Exception 例外
     */
    public String getTagLinks(RequestState session) throws Exception {
        // Like getPrimeFreeBook, but result must be a list; returns the raw JSON text for
        // parseTagLinks, or null.
        if (LogUtil2.isDebug) {
            LogUtil2.logDebug(TAG, "getFreeRecommendsData() start");
        }

        String url = properties.getString("tagLinksCmd").trim();
        String jsonText = null;
        ViewerState error = new ViewerState();
        StorageInfo storageInfo;
        try {
            storageInfo = CommonEnvironment.getEnvironmentModel();
        } catch (ShelfException e) {
            throw new ApiException2(e);
        }

        try {
            ApiHttpClient httpClient = new ApiHttpClient();
            URL urlStr = httpClient.buildApiUrl(url);
            httpClient.putCredentials(session);
            httpClient.putVersionAndUdid(storageInfo);
            session.setFinished(false);

            HashMap params = new HashMap<>();

            // タグリンク取得
            HashMap hashMap = httpClient.getWithParams(urlStr.toString(), params);

            if (Objects.nonNull(hashMap) && Objects.nonNull(hashMap.get(JsonUtils.format))) {
                String json = (String) hashMap.get(JsonUtils.format);
                HashMap ret = JsonUtils.parseOrNull(json, "data");
                // If parseOrNull returns null, ret.get throws NullPointerException, caught below
                // and logged.
                if (!"0".equals(ret.get("result_cd"))) {
                    httpClient.fillResultStatus(error, ret);
                    session.setFinished(true);
                    session.setErrorInfo(error);
                } else {
                    if (ret.get("result") == null || "".equals(ret.get("result"))) {
                        return null;
                    } else {
                        ArrayList result = (ArrayList) ret.get("result");
                        if (Objects.isNull(result)) {
                            throw new Exception("result is null");
                        }
                        jsonText = json;
                    }
                }
            } else {
                session.setFinished(true);
                error.setCurrentPage(ViewerState.MAX_INDEX);
                session.setErrorInfo(error);
            }
        } catch (MalformedURLException | NullPointerException e) {
            LogUtil2.logError("getFreeRecommendsData() catched exception:" + e);
        } catch (HttpResponseException e) {
            LogUtil2.logError("getFreeRecommendsData() catched exception:" + e);
            throw new ApiException2(e);
        } catch (IOException e) {
            LogUtil2.logError("getFreeRecommendsData() catched exception:" + e);
            session.setFinished(true);
            error.setCurrentPage(ViewerState.NONE_INDEX);
            session.setErrorInfo(error);
        } catch (NumberFormatException e) {
            throw new ApiException2(e);
        }

        if (LogUtil2.isDebug) {
            LogUtil2.logDebug(TAG, "getFreeRecommendsData() end");
        }
        return jsonText;
    }

    /**
     * 履歴同期要求処理
     * @param session 更新用セッション
     */
    public void requestUpdateRecentlyRead(RequestState session,
            boolean register) {
        try {
            IStoreService service = this.storeService;
            if (Objects.nonNull(service)) {
                service.requestUpdateRecentlyRead(register);
            }
        } catch (RemoteException e) {
            // サービス呼び出し時のエラーはログ出力のみ
            LogUtil2.logException(e);
        }
    }

    /**
     * Replaces links with tag_name to page_url pairs from the JSON result list. links is cleared
     * only when a result list exists, entries lacking either key are skipped, and a repeated
     * tag_name keeps its last page_url. Exceptions are logged, possibly after some entries were
     * put.
     */
    public void parseTagLinks(String jsonText, Map links) {
        try {
            HashMap map = JsonUtils.parseOrNull(jsonText, "data");
            if (Objects.nonNull(map)) {
                ArrayList result = (ArrayList) map.get("result");
                if (Objects.nonNull(result)) {
                    links.clear();
                    for (int i = 0; i < result.size(); i++) {
                        HashMap link = (HashMap) result.get(i);
                        if (Objects.nonNull(link.get("tag_name")) && Objects.nonNull(link.get("page_url"))) {
                            links.put(link.get("tag_name").toString(), link.get("page_url").toString());
                        }
                    }
                }
            }
        } catch (Exception e) {
            LogUtil2.logException(e);
        }
    }

    /**
     * 登録書籍更新処理
     * @param session セッション
     * @param volList 登録書籍情報
     * @return ArrayList 登録書籍情報
     * @throws ApiException2 固有例外
     */
    public ArrayList updateRecentlyRead(RequestState session,
            ArrayList volList)
            throws ApiException2 {
        // Sends the current reading list as title_vol and returns the server's list in the same
        // String[] shape, empty on any failure short of an exception.
        ArrayList<String[]> volReadList = new ArrayList<String[]>();

        ApiHttpClient hClient = new ApiHttpClient();
        HashMap resMap = null;
        String url = null;
        URL urlStr = null;
        ViewerState error = new ViewerState();
        StorageInfo storageInfo;
        url = properties.getString("updateRecentlyReadUrl")
                .trim();
        try {
            storageInfo = CommonEnvironment.getEnvironmentModel();
        } catch (ShelfException e1) {
            throw new ApiException2(e1);
        } catch (ApiException2 e) {
            throw e;
        }
        try {
            urlStr = hClient.buildApiUrl(url);
            hClient.putCredentials(session);
            hClient.putVersionAndUdid(storageInfo);

            // POSTパラメタを成型
            StringBuffer buf = new StringBuffer("");
            // Each String[] is joined with "-" and entries with ","; example: {"12","3","x"} and
            // {"45","6","y"} give "12-3-x,45-6-y". A null or empty list sends an empty string.
            if (Objects.nonNull(volList)) {
                for (String[] one : (ArrayList<String[]>) volList) {
                    for (int i = 0; i < one.length; i++) {
                        buf.append(one[i]);
                        if (i == one.length - 1) {
                            break;
                        }
                        buf.append("-");
                    }
                    // The comma is skipped for the entry whose first indexOf match is the last
                    // position in volList.
                    if (volList.indexOf(one) == volList.size() - 1) {
                        break;
                    }
                    buf.append(",");
                }
            }
            hClient.putParam("title_vol", buf.toString());
            session.setFinished(false);
            resMap = hClient.postUrl(urlStr);
            LogUtil2.logKeyValue("send_api_name", url);

            // 応答が帰ってこない場合
            if (Objects.isNull(resMap)) {
                session.setFinished(true);
                error.setCurrentPage(ViewerState.MAX_INDEX);
                session.setErrorInfo(error);
                // No response returns the empty list at once, skipping the response-code log.
                return volReadList;
            } else {
                // 応答が帰ってきた場合
                if ("0".equals(resMap.get("result_cd"))) {
                    if (resMap.get("result") == null
                            || "".equals(resMap.get("result").toString()
                                    .trim())) {
                    } else {
                        HashMap map = (HashMap) resMap.get("result");
                        if (Objects.isNull(map.get("recent_read"))
                                || "".equals(map.get("recent_read").toString()
                                        .trim())) {
                        } else {
                            // recent_read is split back with "," and then "-", so "12-3-x,45-6-y"
                            // yields two three-element arrays; an empty result or recent_read
                            // returns an empty list.
                            String recentReadStr = map.get("recent_read").toString();
                            String[] splitStrArray = recentReadStr.split(",");
                            for (String tmp : splitStrArray) {
                                volReadList.add(tmp.split("-"));
                            }
                        }
                    }
                } else {
                    hClient.fillResultStatus(error, resMap);
                    session.setFinished(true);
                    session.setErrorInfo(error);
                }
            }
            // Reached only with a non-null response, since the no-response branch returned.
            LogUtil2.logKeyValue("send_api_response", String.valueOf(resMap.get("result_cd")));
        } catch (MalformedURLException e) {
            throw new ApiException2(e);
        } catch (HttpResponseException e) {
            throw new ApiException2(e);
        } catch (IOException e) {
            session.setFinished(true);
            error.setCurrentPage(ViewerState.NONE_INDEX);
            session.setErrorInfo(error);
        }

        return volReadList;
    }

    /**
     * リクエストセッションの取得<br>
     * @return RequestState リクエストセット
     */
    public RequestState getSession() {
        // One static RequestState is shared by every caller of getSession, including
        // restoreSession.
        if (session == null) {
            // Created on first use; the same object serves every later call, so the finished flag
            // and error info written by one request are still there for the next.
            session = new RequestState();
        }
        return session;
    }

    /**
     * サービスを取得する
     * @return StoreService
     */
    public IStoreService getStoreService() {
        // Null before the first connection and after a disconnect; callers must check before use.
        return storeService;
    }

    /**
     * 履歴取得処理
     * @param session 更新用セッション
     * @param from 取得位置
     * @param limit 件数制限
     * @param time 前回同期時間
     * @return ItemList 履歴リストデータTO
     * @throws ApiException2 固有例外
     */
    public ItemList getHistoryList(
            RequestState session, int from, int limit, String time) throws ApiException2 {
        // Pages history entries from the historyCommand endpoint, read from properties when the
        // instance was built. Sends sort_mode 0, page_size, page_no and history_type 0, and maps
        // each entry much like parseTitle with extra purchase and series fields.
        ApiHttpClient httpClient = new ApiHttpClient();
        ItemList model = new ItemList();
        ViewerState error = new ViewerState();
        StorageInfo storageInfo;
        try {
            storageInfo = CommonEnvironment.getEnvironmentModel();
        } catch (ShelfException e1) {
            throw new ApiException2(e1);
        } catch (ApiException2 e) {
            throw e;
        }

        try {
            URL urlStr = httpClient.buildApiUrl(historyCommand);
            httpClient.putCredentials(session);
            httpClient.putVersionAndUdid(storageInfo);
            // 検索パラメータの指定
            HashMap filterMap = new HashMap<>();
            filterMap.put("sort_mode", "0");
            filterMap.put("page_size", Integer.toString(limit));
            filterMap.put("page_no", Integer.toString(from));
            // date_from is sent only when time differs from the fixed string compared here.
            if (!"19700101".equals(time)) {
                filterMap.put("date_from", time);
            }

            filterMap.put("history_type", "0");

            httpClient.setSyncServerTime(true);
            session.setFinished(false);

            // 詳細取得
            HashMap hashMap = httpClient.getWithParams(urlStr.toString(), filterMap);
            LogUtil2.logKeyValue("send_api_name", historyCommand);

            // 応答が帰ってこない場合
            if (Objects.isNull(hashMap)) {
                session.setFinished(true);
                error.setCurrentPage(ViewerState.MAX_INDEX);
                session.setErrorInfo(error);
            } else {
                // 応答が帰ってきた場合
                if ("0".equals(hashMap.get("result_cd").toString())) {
                    // resultがnullか空の場合は何もしない
                    if (hashMap.get("result") == null
                            || "".equals(hashMap.get("result"))) {
                    } else {
                        ArrayList<BookDetail2> models = new ArrayList<BookDetail2>();
                        HashMap result = (HashMap) hashMap.get("result");

                        // 履歴件数保存
                        HistoryPreference preference = new HistoryPreference(getContext());
                        // history_count is cast to String and saved to HistoryPreference before
                        // the list is checked, so it is stored even when the list is empty.
                        preference.setHistoryCount((String) result.get("history_count"));

                        if (result.get("list") == null || "".equals(result.get("list"))) {
                            model.setList(models);
                            return model;
                        } else {
                            ArrayList resultArray = (ArrayList) result.get("list");

                            for (int j = 0; j < resultArray.size(); j++) {
                                BookDetail2 book = new BookDetail2();
                                HashMap map = (HashMap) resultArray.get(j);

                                Object object;

                                object = map.get("title_id");
                                if (object != null) {
                                    book.setTitleId(object.toString());
                                }

                                object = map.get("vol_no");
                                if (object != null) {
                                    book.setVolNo(object.toString());
                                }

                                object = map.get("disp_order");
                                if (object != null) {
                                    book.setDispOrder(Integer.parseInt(object.toString()));
                                }

                                object = map.get("title_name");
                                if (object != null) {
                                    book.setTitleName(object.toString());
                                }

                                object = map.get("title_kana");
                                if (object != null) {
                                    book.setTitleKana(object.toString());
                                }

                                object = map.get("author_name");
                                if (object != null) {
                                    book.setAuthorName(object.toString());
                                }

                                object = map.get("author_name_kana");
                                if (object != null) {
                                    book.setAuthorNameKana(object.toString());
                                }

                                object = map.get("contents_id");
                                if (object != null) {
                                    // An empty contents_id is replaced by "L" plus the book's
                                    // getTitleCode() and getVolumeCode(), as in
                                    // getTitleVolumeList.
                                    if (!"".equals(object)) {
                                        book.setContentsId(object.toString());
                                    }
                                    else {
                                        String tempContentsId = "L" + book.getTitleCode()
                                            + book.getVolumeCode();
                                        book.setContentsId(tempContentsId);
                                    }
                                }

                                object = map.get("title_vol_name");
                                if (object != null) {
                                    book.setVolumeTitle(object.toString());
                                }

                                object = map.get("vol_name");
                                if (object != null) {
                                    book.setVolName(object.toString());
                                }

                                object = map.get("publisher_name");
                                if (object != null) {
                                    book.setPublisherName(object.toString());
                                }

                                object = map.get("genre_name");
                                if (object != null) {
                                    book.setGenreName(object.toString());
                                }

                                object = map.get("sub_genre_name");
                                if (object != null) {
                                    book.setSubGenreName(object.toString());
                                }

                                // 拡張画像URLがあればそちらを優先する
                                if (hasExtraImageUrl(map)) {
                                    book.setImageUrl(map.get("extra_image_url").toString());
                                } else {
                                    book.setImageUrl(map.get("image_url").toString());
                                }

                                object = map.get("dt_open");
                                if (object != null && !object.toString().equals("")) {
                                    book.setOpenDate(object.toString().substring(0, 10));
                                }

                                object = map.get("read_expiration");
                                if (object != null && !object.toString().equals("")) {
                                    book.setReadExpiration(object.toString());
                                }

                                object = map.get("publish_type");
                                if (object != null) {
                                    book.setPublishType(object.toString());
                                }

                                object = map.get("current_file_size");
                                if (object != null && !object.toString().equals("")) {
                                    // The main-file size goes through getFileSize, so a DOTBOOK
                                    // file is stored as "0".
                                    book.setFileSize(getFileSize(map, false));
                                }

                                object = map.get("purchase_info_id");
                                if (Objects.nonNull(object)) {
                                    book.setPurchaseInfoId(object.toString());
                                }

                                // 購入日時はフォーマットがyyyy-MM-dd HH:mm:ssのものとyyyy-MM-ddのものがある
                                object = map.get("purchase_date");
                                if (object != null && !object.toString().equals("")) {
                                    // Two purchase_date formats are accepted: the full DATE_FORMAT
                                    // pattern, and otherwise the first ten characters through
                                    // java.sql.Date.valueOf.
                                    try {
                                        Date date = DATE_FORMAT.parse(map.get("purchase_date").toString());
                                        book.setPurchaseDate(new java.sql.Date(
                                                date.getTime()));
                                    } catch (ParseException e) {
                                        book.setPurchaseDate(java.sql.Date.valueOf(
                                                object.toString().substring(0, 10)));
                                    }
                                }

                                if (Objects.nonNull(map.get("supported"))) {
                                    book.setSupported(getSupported(map));
                                }

                                object = map.get("has_sample");
                                if (Objects.nonNull(object)) {
                                    book.setHasSample(object.toString());
                                }

                                object = map.get("page_num");
                                if (object != null && !object.toString().equals("")) {
                                    book.setPageNum(Integer.valueOf(object.toString()));
                                }

                                object = map.get("restrict_num");
                                if (object != null && !object.toString().equals("")) {
                                    book.setRestrictNum(
                                            Integer.valueOf(object.toString()));
                                }

                                object = map.get("dt_close");
                                if (object != null && !object.equals("")) {
                                    book.setCloseDate(object.toString());
                                }

                                object = map.get("last_modified");
                                if (object != null && !object.equals("")) {
                                    book.setLastModified(object.toString());
                                }

                                object = map.get("order_group");
                                if (object != null && !object.equals("")) {
                                    book.setOrderGroup(object.toString());
                                }

                                object = map.get("current_file_format_type");
                                if (Objects.nonNull(object) && !"".equals(object.toString())) {
                                    book.setFormat(ContentFormat.of(Integer.valueOf(object.toString())));
                                }

                                object = map.get("current_file_last_modified");
                                if (Objects.nonNull(object) && !"".equals(object.toString())) {
                                    book.setLastModifiedTime(Long.valueOf(object.toString()));
                                }

                                object = map.get("has_series");
                                if (object != null && !object.equals("")) {
                                    // has_series is parsed as an Integer; non-numeric text becomes
                                    // ApiException2 through the NumberFormatException catch.
                                    book.setHasSeries(Integer.valueOf(object.toString()));
                                }

                                object = map.get("related_pay_title_id");
                                if (object != null && !object.equals("")) {
                                    book.setRelatedPayTitleId(object.toString());
                                }

                                models.add(book);
                            }
                            model.setList(models);
                        }
                    }
                } else {
                    httpClient.fillResultStatus(error, hashMap);
                    session.setFinished(true);
                    session.setErrorInfo(error);
                }
                LogUtil2.logKeyValue("send_api_response", String.valueOf(hashMap.get("result_cd")));
            }
        } catch (MalformedURLException e) {
            throw new ApiException2(e);
        } catch (HttpResponseException e) {
            throw new ApiException2(e);
        } catch (IOException e) {
            // I/O failure records NONE_INDEX and returns the model, whose list may not have been
            // set.
            session.setFinished(true);
            error.setCurrentPage(ViewerState.NONE_INDEX);
            session.setErrorInfo(error);
        } catch (NumberFormatException e) {
            throw new ApiException2(e);
        }
        return model;
    }
}
