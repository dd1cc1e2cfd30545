/*
 * Builds store page URLs and loads them into Android WebViews, and also turns requested URLs into
 * shelf-screen intents and applies login and logout to the stored account. Static helpers assemble
 * https URLs on the configured server host from segments in a resource bundle loaded once at class
 * init. They also rewrite query strings to add or replace a parameter marked by a configured
 * prefix. Instance methods choose a user agent by coupon state, login status and URL, set it on
 * the WebView, then load the URL with two extra headers through a reflective loadUrl call, falling
 * back to the plain call. parseSchema fetches product details and saves them locally for sample
 * and free-reading shelves before filling the intent, while registUserId and registUserIdkey
 * update the account and then refresh session, push and analytics state.
 */
package jp.telbevo.reader.util.web;

import app.shelf.RequestState;
import app.shelf.CommonEnvironment;
import app.shelf.BookShelfDao;
import app.shelf.StoreApiClient;

import app.model.BookDraft;
import app.model.ViewerState;

import app.preference.AccountManager;
import app.preference.CouponPreference;
import app.preference.FirstGuidancePreference;
import app.preference.HomePreference;
import app.preference.LastMemberCheck;
import app.preference.SocialSharePreference;

import app.push.PushControl;

import app.util.AesCrypto;
import app.util.LogUtil2;
import app.util.ServerConfig;
import app.util.StringUtils;

import app.dravozo.BinbViewerLauncher;

import jp.telbevo.reader.store.DisplayMode;
import jp.telbevo.reader.store.GoBackShelf;

import app.exception.ApiException;
import app.exception.ApiException2;
import app.exception.ConfigException;
import app.exception.DatabaseException;
import app.exception.ServerMessageException;

import app.analytics.AnalyticsTracker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TimeZone;

import jp.telbevo.reader.R;
import jp.telbevo.reader.main.MainProcessActivity;

/**
 * Static members need no instance and use only the shared bundle and static fields. Instance
 * methods hold the WebView and account operations, and each instance keeps its own user-agent
 * flag, so a setUserAgent call only re-arms wrapLoadUrlByDeaultUserAgent on the same instance.
 */
public class WebViewUtil {
    /**
     * Values sent under the PARM_BLRANDR query parameter by getNoChargeUrl and getTagIdUrl; all
     * are assigned in the static block.
     */
    private static final String BLRANDR_FANTASY;
    private static final String BLRANDR_FEMALE_NEW;
    public static final String BLRANDR_FREE_BANNER;
    private static final String BLRANDR_FREE_TOP;
    private static final String BLRANDR_LIGHTNOVEL_RANK;
    private static final String BLRANDR_LOVECOMEDY;
    private static final String BLRANDR_LOVESTORY;
    private static final String BLRANDR_MALE_NEW;
    public static final String BLRANDR_MENU_TOP;
    private static final String BLRANDR_NOVEL_RANK;
    public static final String BLRANDR_PRIME;
    public static final String BLRANDR_PRODUCT;
    private static final String LOG_TAG = "WebViewUtil";
    /**
     * Query-parameter name, read from the bundle key URLBlrAndr, that carries one of the BLRANDR
     * values.
     */
    public static final String PARM_BLRANDR;
    private static final String PARM_CATEGORY_ID;
    private static final String PARM_PAGE_NO;
    private static final String PARM_SORT;
    /**
     * Bundle shared by every method here; the URL builders look up their segments at call time, so
     * a key missing from it surfaces as a MissingResourceException from that call.
     */
    private static ResourceBundle resources;
    /**
     * Full local URLs of the error and dummy pages; wrapLoadUrl skips the coupon-preference lookup
     * when asked to load either one.
     */
    private static final String URL_DUMMY_FILE;
    private static final String URL_ERROR_FILE;
    private static final String URL_NO_CHARGE;
    private static final String URL_TAG_ID;
    /**
     * Process-wide flag read and written only through isConfirmDialog and setConfirmDialog.
     */
    private static boolean mConfirmDialog;
    /**
     * Starts true, is set true by setUserAgent and setUserAgentNotRegistered, and is cleared by
     * wrapLoadUrlByDeaultUserAgent after each load, so that method loads at most once between two
     * such calls.
     */
    private boolean isReturn_DeaultUserAgent = true;

    static {
        // Runs once at class load; if the bundle or any key read here is missing, the exception
        // escapes the initializer as ExceptionInInitializerError and the class cannot be used. The
        // error and dummy URLs each join the trimmed baseLocalURL with a trimmed file name.
        ResourceBundle bundle = ResourceBundle.getBundle("jp.telbevo.reader.resources.resources");
        resources = bundle;
        URL_ERROR_FILE = bundle.getString("baseLocalURL").trim() + resources.getString("errorFile").trim();
        URL_DUMMY_FILE = resources.getString("baseLocalURL").trim() + resources.getString("dummyFile").trim();
        URL_NO_CHARGE = resources.getString("indexNoChargeURL").trim();
        URL_TAG_ID = resources.getString("tagIdURL").trim();
        PARM_CATEGORY_ID = resources.getString("categoryIdURL").trim();
        PARM_SORT = resources.getString("sortURL").trim();
        PARM_PAGE_NO = resources.getString("pageNoURL").trim();
        PARM_BLRANDR = resources.getString("URLBlrAndr").trim();
        BLRANDR_MENU_TOP = "home_menu_free_top";
        BLRANDR_FREE_TOP = "home_free_top";
        BLRANDR_FREE_BANNER = "home_free_banner";
        BLRANDR_MALE_NEW = "home_free_male_new";
        BLRANDR_FEMALE_NEW = "home_free_female_new";
        BLRANDR_NOVEL_RANK = "home_free_novel_rank";
        BLRANDR_LIGHTNOVEL_RANK = "home_free_lightnovel_rank";
        BLRANDR_LOVESTORY = "home_free_lovestory";
        BLRANDR_LOVECOMEDY = "home_free_lovecomedy";
        BLRANDR_FANTASY = "home_free_fantasy";
        BLRANDR_PRODUCT = "home_free_product";
        BLRANDR_PRIME = "home_free_prime";
        mConfirmDialog = false;
    }

    /**
     * String form of addBLSiteURL: an unparseable url is logged and yields null instead of an
     * exception.
     */
    public static String addBLSiteURL(String url, String additionalParam) {
        try {
            return addBLSiteURL(new URL(url), additionalParam);
        } catch (MalformedURLException e) {
            LogUtil2.logExceptionDetail(e);
            return null;
        }
    }

    public static String addBLSiteURL(URL url, String additionalParam) {
        String strPrefix = resources.getString("affiliateParameterPrefix").trim();
        String strProtocol = url.getProtocol();
        String strHost = url.getHost();
        String strPath = url.getPath();
        String strQuery = url.getQuery();
        String strRef = url.getRef();
        String strAndParam = "&";
        String strParam = "";
        String strAdd = "";
        boolean isRemoved = true;
        if (additionalParam != null && additionalParam.length() > 0) {
            // Keeps only what follows the first '?', so a caller may pass either ?k=v or k=v. A
            // leading '&' is then dropped so that the join below does not double it.
            strAdd = additionalParam.trim().substring(additionalParam.indexOf("?") + 1);
            if (strAdd.indexOf("&") == 0) {
                strAdd = strAdd.trim().substring(1);
            }
        }
        // isRemoved stays true only when the added text carries the prefix.
        if (strAdd == null || -1 == strAdd.indexOf(strPrefix)) {
            isRemoved = false;
        }
        // With no query there is nothing to join to, so the '&' separator is dropped and the added
        // text becomes the whole query.
        if (strQuery == null) {
            strQuery = "";
            strAndParam = "";
        } else {
            if (-1 != strQuery.indexOf(strPrefix) && isRemoved) {
                // Matches the prefix together with an optional '?' or '&' before it and everything
                // up to the next '&'. For example, a=1&p=2 with prefix p becomes a=1.
                String pattern = "[\\?&]?" + strPrefix + "[^&]*";
                strQuery = strQuery.trim().replaceAll(pattern, "");
            }
            // A query emptied by the removal also drops the separator.
            if (strQuery.length() == 0) {
                strAndParam = "";
            }
        }
        // The fragment is re-attached after the query, with '#' only when the input had one.
        if (strRef != null) {
            strParam = "#";
        } else {
            strRef = "";
        }
        try {
            // With neither a query nor added text, no bare '?' is written.
            if (strQuery.length() == 0 && strAdd.length() == 0) {
                url = new URL(strProtocol, strHost, -1, strPath + strParam + strRef);
            } else {
                url = new URL(strProtocol, strHost, -1, strPath + "?" + strQuery + strAndParam + strAdd + strParam + strRef);
            }
            return url.toString();
        } catch (MalformedURLException e) {
            LogUtil2.logExceptionDetail(e);
            return null;
        }
    }

    public static String getBLSiteFixURL(String protocol, String path) {
        URL url = null;
        String strHost = ServerConfig.getInstance().getServerHost().trim();
        try {
            // File.separator serves as the URL path separator, which is '/' on Android.
            url = new URL(protocol, strHost, -1, File.separator + path);
        } catch (MalformedURLException e) {
            LogUtil2.logExceptionDetail(e);
        }
        return url != null ? url.toString() : "";
    }

    /**
     * String form of getBLSiteURLwithAff; an unparseable url is logged and yields null.
     */
    public static String getBLSiteURLwithAff(String url) {
        try {
            return getBLSiteURLwithAff(new URL(url));
        } catch (MalformedURLException e) {
            LogUtil2.logExceptionDetail(e);
            return null;
        }
    }

    /**
     * Appends the maker affiliate to url's query unless a parameter with the affiliate prefix is
     * already there, in which case the query is kept as is. With no query, the affiliate text
     * becomes the whole query. The fragment is kept; port and user info are not.
     */
    public static String getBLSiteURLwithAff(URL url) {
        String strPrefix = resources.getString("affiliateParameterPrefix").trim();
        String strProtocol = url.getProtocol();
        String strHost = url.getHost();
        String strPath = url.getPath();
        String strQuery = url.getQuery();
        String strRef = url.getRef();
        String strAndParam = "";
        String strParam = "";
        String strAdd = "";
        if (strQuery != null) {
            // The '&' joins only when there is affiliate text to add.
            if (-1 == strQuery.indexOf(strPrefix)) {
                strAdd = getMakerAffiliate();
                if (strAdd.length() == 0) {
                    strAndParam = "";
                } else {
                    strAndParam = "&";
                }
            }
        } else {
            strAdd = getMakerAffiliate();
            strQuery = "";
        }
        if (strRef != null) {
            strParam = "#";
        } else {
            strRef = "";
        }
        try {
            if (strAdd.length() == 0 && strQuery.length() == 0) {
                url = new URL(strProtocol, strHost, -1, strPath + strParam + strRef);
            } else {
                url = new URL(strProtocol, strHost, -1, strPath + "?" + strQuery + strAndParam + strAdd + strParam + strRef);
            }
            return url.toString();
        } catch (MalformedURLException e) {
            LogUtil2.logExceptionDetail(e);
            return null;
        }
    }

    /**
     * Single-key form of isContainsURL.
     */
    public static boolean isContainsURL(String url, String param) {
        ArrayList<String> paramAry = new ArrayList<>();
        paramAry.add(param);
        return isContainsURL(url, paramAry);
    }

    /**
     * Each entry of params is a bundle key, not a literal: the looked-up string is searched for in
     * url, and the first hit returns true. An empty list, a null url or a null params give false;
     * a key missing from the bundle throws MissingResourceException.
     */
    public static boolean isContainsURL(String url, ArrayList<String> params) {
        if (url == null || params == null) {
            return false;
        }
        for (int i = 0; i < params.size(); i++) {
            if (url.contains(resources.getString(params.get(i)))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Marks the intent so the receiving screen shows an error dialog; the ids are string resource
     * ids. The message overloads add either a resource id under alertMsgId or a ready string under
     * alertMsg.
     */
    private Intent setErrorDialogArgument(Intent intent, int alertTitleId, int alertPositiveId) {
        intent.putExtra("Error_Dialog_Is_Show", true);
        intent.putExtra("alertTitleId", alertTitleId);
        intent.putExtra("alertPosiId", alertPositiveId);
        return intent;
    }

    private Intent setErrorDialogArgument(Intent intent, int alertTitleId, int alertMessageId, int alertPositiveId) {
        setErrorDialogArgument(intent, alertTitleId, alertPositiveId);
        intent.putExtra("alertMsgId", alertMessageId);
        return intent;
    }

    private Intent setErrorDialogArgument(Intent intent, int alertTitleId, String alertMessage, int alertPositiveId) {
        setErrorDialogArgument(intent, alertTitleId, alertPositiveId);
        intent.putExtra("alertMsg", alertMessage);
        return intent;
    }

    /**
     * An empty host falls back to the configured server host. When a host is given, path gets a
     * leading File.separator, as in the two-argument form.
     */
    public static String getBLSiteFixURL(String protocol, String path, String host) {
        if (!StringUtils.isEmpty(host)) {
            URL url = null;
            try {
                url = new URL(protocol, host, -1, File.separator + path);
            } catch (MalformedURLException e) {
                LogUtil2.logExceptionDetail(e);
            }
            LogUtil2.logTd("url_on_tap", url.toString());
            return url.toString();
        }
        return getBLSiteFixURL(protocol, path);
    }

    /**
     * Fixed server URL passed through addBLSiteURL with the maker affiliate. If the fixed URL
     * could not be built, its empty string fails to parse and null is returned.
     */
    public static String getBLSiteFixURLwithAff(String protocol, String path) {
        return addBLSiteURL(getBLSiteFixURL(protocol, path), getMakerAffiliate());
    }

    /**
     * Returns an empty string; the withAff helpers and getURLwithAff take their maker text from
     * here.
     */
    private static String getMakerAffiliate() {
        return "";
    }

    /**
     * Maps a category id to the free-content listing URL. Ids 6, 13, 14, 19 and 20 add a category
     * segment from getNoChargeCategory; 9, 10 and 12 use the bare listing plus a tracking value;
     * any other id gets the bare listing. Example for 13:
     * URL_NO_CHARGE/PARM_CATEGORY_ID/C/PARM_SORT/t18/PARM_PAGE_NO/1?PARM_BLRANDR=home_free_male_new.
     */
    public static String getNoChargeUrl(int categoryId) {
        String strUrl;
        switch (categoryId) {
            case 6:
                strUrl = URL_NO_CHARGE + "/" + PARM_CATEGORY_ID + "/" + getNoChargeCategory(categoryId) + "/" + PARM_SORT + "/t18?" + PARM_BLRANDR + "=" + BLRANDR_FREE_BANNER;
                break;
            case 9:
            case 10:
                strUrl = URL_NO_CHARGE + "?" + PARM_BLRANDR + "=" + BLRANDR_FREE_TOP;
                break;
            case 12:
                strUrl = URL_NO_CHARGE + "?" + PARM_BLRANDR + "=" + BLRANDR_MENU_TOP;
                break;
            case 13:
                strUrl = URL_NO_CHARGE + "/" + PARM_CATEGORY_ID + "/" + getNoChargeCategory(categoryId) + "/" + PARM_SORT + "/t18/" + PARM_PAGE_NO + "/1?" + PARM_BLRANDR + "=" + BLRANDR_MALE_NEW;
                break;
            case 14:
                strUrl = URL_NO_CHARGE + "/" + PARM_CATEGORY_ID + "/" + getNoChargeCategory(categoryId) + "/" + PARM_SORT + "/t18/" + PARM_PAGE_NO + "/1?" + PARM_BLRANDR + "=" + BLRANDR_FEMALE_NEW;
                break;
            case 19:
                strUrl = URL_NO_CHARGE + "/" + PARM_CATEGORY_ID + "/" + getNoChargeCategory(categoryId) + "?" + PARM_BLRANDR + "=" + BLRANDR_LIGHTNOVEL_RANK;
                break;
            case 20:
                strUrl = URL_NO_CHARGE + "/" + PARM_CATEGORY_ID + "/" + getNoChargeCategory(categoryId) + "?" + PARM_BLRANDR + "=" + BLRANDR_NOVEL_RANK;
                break;
            default:
                strUrl = URL_NO_CHARGE;
                break;
        }
        return strUrl;
    }

    /**
     * Category code used as a path segment by getNoChargeUrl. Ids 9 and 14 share CF, 10 and 13
     * share C, and unknown ids give an empty string.
     */
    public static String getNoChargeCategory(int categoryId) {
        switch (categoryId) {
            case 6:
                return "U";
            case 9:
            case 14:
                return "CF";
            case 10:
            case 13:
                return "C";
            case 19:
                return "L";
            case 20:
                return "B";
            default:
                return "";
        }
    }

    /**
     * Tag id for categories 15 to 17; any other id gives an empty string.
     */
    public static String getTagId(int categoryId) {
        switch (categoryId) {
            case 15:
                return "1";
            case 16:
                return "2";
            case 17:
                return "6";
            default:
                return "";
        }
    }

    /**
     * Builds the free tag listing with a tracking value chosen per category. Example for 16:
     * URL_TAG_ID/2/c_v1free/1/PARM_SORT/t17?PARM_BLRANDR=home_free_lovecomedy. For an id outside
     * 15 to 17, the tag segment is empty and the URL ends with PARM_BLRANDR= and no value.
     */
    public static String getTagIdUrl(int categoryId) {
        String strUrl = URL_TAG_ID + "/" + getTagId(categoryId) + "/c_v1free/1/" + PARM_SORT + "/t17?" + PARM_BLRANDR + "=";
        switch (categoryId) {
            case 15:
                return strUrl + BLRANDR_LOVESTORY;
            case 16:
                return strUrl + BLRANDR_LOVECOMEDY;
            case 17:
                // Same text as BLRANDR_FANTASY.
                return strUrl + "home_free_fantasy";
            default:
                return strUrl;
        }
    }

    /**
     * Adds the maker affiliate first, then additionalParam. If additionalParam carries the
     * affiliate prefix, the second pass removes any prefix parameter already in the URL before
     * appending.
     */
    public static String addBLSiteURLwithAff(String url, String additionalParam) {
        try {
            return addBLSiteURL(addBLSiteURL(new URL(url), getMakerAffiliate()), additionalParam);
        } catch (MalformedURLException e) {
            LogUtil2.logExceptionDetail(e);
            return null;
        }
    }

    /**
     * True when path contains the FAQ URL, the contact URL or the FAQ separator; the lastIndexOf
     * test is a plain containment check. path must not be null.
     */
    public static boolean checkFAQUrl(String path) {
        if (path.indexOf(resources.getString("faqURL").trim()) != -1) {
            return true;
        }
        if (path.indexOf(resources.getString("contactURL").trim()) != -1) {
            return true;
        }
        return path.lastIndexOf(resources.getString("separatorFaqURL").trim()) != -1;
    }

    public static boolean checkHasCookies() {
        return WebViewSettings.hasCookies();
    }

    public static boolean checkUrl(String checkUrl, String myUrl) {
        return getUrl(checkUrl).equals(getUrl(myUrl));
    }

    public static void cleanCookies() {
        WebViewSettings.cleanCookies();
    }

    public static boolean compareUrlExceptProtocol(String strUrlA, String strUrlB) {
        if (strUrlA == null || strUrlB == null) {
            return false;
        }
        // The protocol strings go into the regex as they are, joined by | inside ^( and ).
        String replaceRegex = "^(" + resources.getString("protocolHttps").trim() + "://|" + resources.getString("protocolHttp").trim() + "://)";
        String strippedUrlA = strUrlA.replaceFirst(replaceRegex, "");
        String strippedUrlB = strUrlB.replaceFirst(replaceRegex, "");
        return strippedUrlA.equals(strippedUrlB);
    }

    public static String getAfterReadingURL(String titleId, String volId, String candidator) {
        URL url = null;
        String protocol = resources.getString("protocolHttps").trim();
        String backUrlDomain = ServerConfig.getInstance().getServerHost().trim();
        String backUrlPath = File.separator + resources.getString("AfterReadingURL").trim() + File.separator + resources.getString("buyURLTitle").trim() + File.separator + titleId + File.separator + resources.getString("buyURLVol").trim() + File.separator + volId + File.separator + resources.getString("primarySample").trim() + File.separator + candidator + resources.getString("BodyOnly").trim();
        try {
            url = new URL(protocol, backUrlDomain, -1, backUrlPath);
            return url.toString();
        } catch (MalformedURLException e) {
            LogUtil2.logForced("getReviewURL() catched exception:" + e);
            return null;
        }
    }

    /**
     * Delegates to getBLSiteURL.
     */
    public static String getBLRelatedPaySiteURL(String titleId, String volId) {
        return getBLSiteURL(titleId, volId);
    }

    public static String getBLSiteURL(String titleId, String volId) {
        URL url = null;
        String protocol = resources.getString("protocolHttps").trim();
        String backUrlDomain = ServerConfig.getInstance().getServerHost().trim();
        String backUrlPath = File.separator + resources.getString("storeBuyURL").trim() + File.separator + resources.getString("buyURLTitle").trim() + File.separator + titleId + File.separator + resources.getString("buyURLVol").trim() + File.separator + volId;
        try {
            url = new URL(protocol, backUrlDomain, -1, backUrlPath);
            return url.toString();
        } catch (MalformedURLException e) {
            LogUtil2.logForced("getBLSiteURL() catched exception:" + e);
            return null;
        }
    }

    /**
     * Appends a '?'-prefixed query to url's own query. query counts only if it starts with '?' and
     * has more than one character; otherwise url keeps its own query. Example: url query a=1 with
     * ?b=2 gives ?a=1&b=2, no url query with ?b=2 gives ?b=2, and url query a=1 with null gives
     * ?a=1. Failure gives an empty string.
     */
    public static String getBLSiteURLwithAffNextURL(URL url, String query) {
        String parmPath = "?";
        URL nextUrl = null;
        String emptyString = "";
        try {
            if (query == null) {
                query = emptyString;
            }
            if (query.length() <= 1 || !query.substring(0, 1).equals(parmPath)) {
                query = emptyString;
            }
            if (url.getQuery() == null || query.equals(emptyString)) {
                if (url.getQuery() != null) {
                    query = parmPath + url.getQuery();
                }
            } else {
                query = parmPath + url.getQuery() + "&" + query.substring(1);
            }
            nextUrl = new URL(url.getProtocol(), url.getHost(), -1, url.getPath() + query);
        } catch (MalformedURLException e) {
            LogUtil2.logForced("getBLSiteURLwithAffNextURL() catched exception:" + e);
        }
        return nextUrl != null ? nextUrl.toString() : emptyString;
    }

    /**
     * Purchase page URL as in getBLSiteURL, with ?URLBlrAndr=strBlrValue appended; strBlrValue is
     * not encoded.
     */
    public static String getBLSiteURLwithBlrAndr(String titleId, String volId, String strBlrValue) {
        URL url = null;
        String protocol = resources.getString("protocolHttps").trim();
        String backUrlDomain = ServerConfig.getInstance().getServerHost().trim();
        String backUrlPath = File.separator + resources.getString("storeBuyURL").trim() + File.separator + resources.getString("buyURLTitle").trim() + File.separator + titleId + File.separator + resources.getString("buyURLVol").trim() + File.separator + volId + "?" + resources.getString("URLBlrAndr").trim() + "=" + strBlrValue;
        try {
            url = new URL(protocol, backUrlDomain, -1, backUrlPath);
            return url.toString();
        } catch (MalformedURLException e) {
            LogUtil2.logForced("getBLSiteURL() catched exception:" + e);
            return null;
        }
    }

    /**
     * Coupon page URL with the title, volume and coupon id as query parameters, in the form
     * discountCouponURL?buyURLTitle=titleId&buyURLVol=volId&discountCouponId=couponId. Each name
     * is the bundle value; null is returned if the URL cannot be built.
     */
    public static String getBLSiteURLDiscountCoupon(String titleId, String volId, String couponId) {
        URL url = null;
        String protocol = resources.getString("protocolHttps").trim();
        String backUrlDomain = ServerConfig.getInstance().getServerHost().trim();
        String backUrlPath = File.separator + resources.getString("discountCouponURL").trim() + "?" + resources.getString("buyURLTitle").trim() + "=" + titleId + "&" + resources.getString("buyURLVol").trim() + "=" + volId + "&" + resources.getString("discountCouponId").trim() + "=" + couponId;
        try {
            url = new URL(protocol, backUrlDomain, -1, backUrlPath);
            return url.toString();
        } catch (MalformedURLException e) {
            LogUtil2.logForced("getBLSiteURL() catched exception:" + e);
            return null;
        }
    }

    /**
     * Purchase page URL with buyType added as an extra path segment. A URLLp/strLp pair follows it
     * only when strLp is non-empty; strLp must not be null.
     */
    public static String getBLSiteURLReportParam(String titleId, String volId, String strLp, int buyType) {
        URL url = null;
        String protocol = resources.getString("protocolHttps").trim();
        String backUrlDomain = ServerConfig.getInstance().getServerHost().trim();
        String backUrlPath = File.separator + resources.getString("storeBuyURL").trim() + File.separator + resources.getString("buyURLTitle").trim() + File.separator + titleId + File.separator + resources.getString("buyURLVol").trim() + File.separator + volId + File.separator + buyType;
        if (!strLp.equals("")) {
            backUrlPath = backUrlPath + File.separator + resources.getString("URLLp").trim() + File.separator + strLp;
        }
        try {
            url = new URL(protocol, backUrlDomain, -1, backUrlPath);
            return url.toString();
        } catch (MalformedURLException e) {
            LogUtil2.logForced("getBLSiteURL() catched exception:" + e);
            return null;
        }
    }

    public static String getBinBURL(String titleId, String volId, String type) {
        URL url = null;
        String protocol = resources.getString("protocolHttps").trim();
        String backUrlDomain = ServerConfig.getInstance().getServerHost().trim();
        String viewerType = type;
        String backUrlPath = File.separator + resources.getString("dravozo") + resources.getString((viewerType == null || !viewerType.equals("2")) ? "bibSContentsId" : "bibContentsId") + titleId + "_" + volId + resources.getString("bibRUrl");
        try {
            String backUrl = new URL(protocol, backUrlDomain, -1, File.separator + resources.getString("bibCloseUrl")).toString();
            url = new URL(protocol, backUrlDomain, -1, backUrlPath + backUrl);
            return url.toString();
        } catch (MalformedURLException e) {
            LogUtil2.logForced("getBLSiteURL() catched exception:" + e);
            return null;
        }
    }

    /**
     * Review input page URL, built like getBLSiteURL on the reviewInput segment; null if it cannot
     * be built.
     */
    public static String getReviewURL(String titleId, String volId) {
        URL url = null;
        String protocol = resources.getString("protocolHttps").trim();
        String backUrlDomain = ServerConfig.getInstance().getServerHost().trim();
        String backUrlPath = File.separator + resources.getString("reviewInput").trim() + File.separator + resources.getString("buyURLTitle").trim() + File.separator + titleId + File.separator + resources.getString("buyURLVol").trim() + File.separator + volId;
        try {
            url = new URL(protocol, backUrlDomain, -1, backUrlPath);
            return url.toString();
        } catch (MalformedURLException e) {
            LogUtil2.logForced("getReviewURL() catched exception:" + e);
            return null;
        }
    }

    /**
     * Same as addBLSiteURL(strUrl, getMakerAffiliate()); null when strUrl cannot be parsed.
     */
    public static String getURLwithAff(String strUrl) {
        return addBLSiteURL(strUrl, getMakerAffiliate());
    }

    /**
     * Returns the part before the first '?'; a URL with no '?' comes back whole.
     */
    public static String getUrl(String myUrl) {
        if (StringUtils.isEmpty(myUrl)) {
            return "";
        }
        try {
            String[] str = myUrl.split("\\?");
            return str[0];
        } catch (Exception e) {
            return "";
        }
    }

    public static boolean isConfirmDialog() {
        return mConfirmDialog;
    }

    public static boolean isProtocol(String url) {
        if (url == null) {
            return false;
        }
        String lowerUrl = url.toLowerCase(Locale.ENGLISH);
        return lowerUrl.startsWith("http://") || lowerUrl.startsWith("https://");
    }

    /**
     * Chooses which user-agent family wrapLoadUrl uses. It returns false only for a URL that
     * contains the bundle's login-complete URL; null or empty input counts as registered.
     */
    private boolean isRegisterUAURL(String url) {
        if (StringUtils.isEmpty(url)) {
            return true;
        }
        if (url.contains(resources.getString("loginCompleteURL").trim())) {
            LogUtil2.logTd("isRegisterUAURL", "false (未ログイン用UAアクセス)");
            return false;
        }
        return true;
    }

    public static void setConfirmDialog(boolean isDialog) {
        mConfirmDialog = isDialog;
    }

    /**
     * Starts the intent and discards any exception, such as ActivityNotFoundException when no
     * activity handles it.
     */
    public static void startActivityIgnoreException(Activity activity, Intent intent) {
        try {
            activity.startActivity(intent);
        } catch (Exception e) {
        }
    }

    /**
     * Fetches product details for titleId and volId with the current session. If the session
     * reports finished after the fetch, that is raised as a ServerMessageException whose message
     * is the error info's bookmark, or the default server message when there is no error info.
     * Otherwise the last member check is updated and the details returned; an IOException is
     * wrapped in ApiException2.
     */
    private BookDraft storeDetailGetDataFromServer(Context context, String titleId, String volId)
            throws ServerMessageException, ApiException2 {
        String tag = LOG_TAG;
        LogUtil2.logTagged(tag, "get detail data from server. " + titleId);
        try {
            RequestState accountInfo = StoreApiClient.getInstance().getSession();
            BookDraft detail = StoreApiClient.getInstance().fetchProductDetail(accountInfo, titleId, volId, Boolean.TRUE);
            if (accountInfo.isFinished()) {
                ViewerState error = accountInfo.getErrorInfo();
                String message = error == null ? context.getString(R.string.exception_server_message) : error.getBookmark();
                ServerMessageException e = new ServerMessageException(message);
                LogUtil2.logExceptionDetail(e);
                throw e;
            }
            updateLastMemberCheck();
            return detail;
        } catch (IOException e) {
            LogUtil2.logExceptionDetail(e);
            throw new ApiException2(e);
        }
    }

    public void clearRevisionCode() {
        BookShelfDao dbM = BookShelfDao.getInstance();
        dbM.updateShelfName("0", "0");
    }

    public boolean isChangeUser() {
        return AccountManager.getInstance().hasUserIdChanged();
    }

    public boolean isSamplePreviousUser() {
        return AccountManager.getInstance().isSampleUser();
    }

    /**
     * Turns requestedUrl into an Intent for the shelf screen, choosing the case by the shelf type
     * JSReadBookModel reads from the URI. Errors are reported through the error-dialog extras on
     * the returned intent rather than thrown. Null is returned only when a server error occurs
     * while activity is finishing. The sample and free-reading cases call the server and the
     * database on the calling thread.
     */
    public Intent parseSchema(Activity activity, String requestedUrl) {
        BookDraft titleDetailsData;
        int dlStatus;
        String contentsId;
        Uri uri = Uri.parse(requestedUrl);
        JSReadBookModel model = new JSReadBookModel(uri);
        // The action is the package name followed directly by BSMainShelfFragmentActivity, with no
        // dot between them.
        Intent intent = new Intent(activity.getPackageName() + "BSMainShelfFragmentActivity");
        switch (model.getShelfType()) {
            case SAMPLE_SHELF:
            case FREE_READING:
                try {
                    titleDetailsData = storeDetailGetDataFromServer(activity, model.getTitleId(), model.getVolNo());
                    boolean isSample = model.getShelfType() == MainProcessActivity.ShelfPage.SAMPLE_SHELF;
                    // A sample needs a description and a free-reading title needs a summary,
                    // because that value becomes Shelf_contents_Id. An empty one ends the case
                    // with a billing error dialog, before anything is saved.
                    if (isSample) {
                        if (StringUtils.isEmpty(titleDetailsData.getDescription())) {
                            setErrorDialogArgument(intent, R.string.mes_err_title, R.string.store_book_billing_err, R.string.ok_btn);
                            return intent;
                        }
                    } else if (StringUtils.isEmpty(titleDetailsData.getSummary())) {
                        setErrorDialogArgument(intent, R.string.mes_err_title, R.string.store_book_billing_err, R.string.ok_btn);
                        return intent;
                    }
                    try {
                        BookShelfDao dbManager = BookShelfDao.getInstance();
                        // The download status is read before saveTitleVolume, so it reflects the
                        // state before this save; any exception gives -1.
                        int shelfId = -1;
                        if (isSample) {
                            shelfId = dbManager.getSampleShelfId();
                        } else {
                            shelfId = dbManager.getFreeReadingShelfId();
                        }
                        dlStatus = dbManager.getDownloadStatus(titleDetailsData.getName(), titleDetailsData.getPhone(), String.valueOf(shelfId));
                    } catch (Exception e) {
                        dlStatus = -1;
                    }
                    boolean downloadFlg = false;
                    // A DatabaseException is logged and the flow goes on with downloadFlg false,
                    // so the intent is still returned. For free reading, the title is also added
                    // to the free-reading list if absent and its reading date is updated.
                    try {
                        downloadFlg = BookShelfDao.getInstance().saveTitleVolume(titleDetailsData, isSample);
                        if (!isSample) {
                            BookShelfDao.getInstance().addFreeReadingIfAbsent(titleDetailsData.getName(), titleDetailsData.getPhone());
                            BookShelfDao.getInstance().updateReadingDate(titleDetailsData.getName(), titleDetailsData.getPhone(), false);
                        }
                    } catch (DatabaseException ex) {
                        LogUtil2.logExceptionDetail(ex);
                    }
                    if (isSample) {
                        contentsId = titleDetailsData.getDescription();
                    } else {
                        contentsId = titleDetailsData.getSummary();
                    }
                    intent.putExtra("Store_State", DisplayMode.NORMAL);
                    // downloadFlg selects the with-download variant of the shelf to go back to.
                    if (downloadFlg) {
                        intent.putExtra("Shelf_to_goBack", isSample ? GoBackShelf.SAMPLE_WITH_DOWNLOAD : GoBackShelf.FREE_READING_WITH_DOWNLOAD);
                    } else {
                        intent.putExtra("Shelf_to_goBack", isSample ? GoBackShelf.SAMPLE : GoBackShelf.FREE_READING);
                    }
                    intent.putExtra("primary_page", isSample ? MainProcessActivity.ShelfPage.SAMPLE_SHELF : MainProcessActivity.ShelfPage.FREE_READING);
                    intent.putExtra("primary_title_id", model.getTitleId());
                    intent.putExtra("primary_vol_no", model.getVolNo());
                    intent.putExtra("primary_vol_name", titleDetailsData.getEmail());
                    intent.putExtra("Shelf_contents_Id", contentsId);
                    // Sample titles take the format type from getBookType, and free-reading titles
                    // from getSaleType.
                    int formatType = isSample ? titleDetailsData.getBookType().getFormatType() : titleDetailsData.getSaleType().getFormatType();
                    intent.putExtra("Format_Type", formatType);
                    intent.putExtra("Store_Dl_Status", dlStatus);
                    return intent;
                } catch (ServerMessageException serverException) {
                    String errorMessage = serverException.getMessage() + " " + activity.getString(R.string.mes_bs_retry);
                    if (activity.isFinishing()) {
                        return null;
                    }
                    setErrorDialogArgument(intent, R.string.mes_err_title, errorMessage, R.string.ok_btn);
                    return intent;
                } catch (ApiException2 ioException) {
                    if (activity.isFinishing()) {
                        return null;
                    }
                    setErrorDialogArgument(intent, R.string.mes_err_title, R.string.exception_server_message, R.string.ok_btn);
                    return intent;
                }
            // Shelf types other than sample and free reading need no server call and only forward
            // the ids or the order group.
            case DOWNLOAD_SHELF:
                intent.putExtra("Store_State", DisplayMode.NORMAL);
                intent.putExtra("primary_page", MainProcessActivity.ShelfPage.DOWNLOAD_SHELF);
                intent.putExtra("primary_title_id", model.getTitleId());
                intent.putExtra("primary_vol_no", model.getVolNo());
                intent.putExtra("Shelf_contents_Id", "");
                return intent;
            case MULTIPLE_DOWNLOAD_SHELF:
                intent.putExtra("Store_State", DisplayMode.NORMAL);
                intent.putExtra("primary_page", MainProcessActivity.ShelfPage.MULTIPLE_DOWNLOAD_SHELF);
                intent.putExtra("order_group", model.getOrderGroup());
                return intent;
            default:
                intent.putExtra("Store_State", DisplayMode.NORMAL);
                intent.putExtra("primary_page", MainProcessActivity.ShelfPage.NONE);
                intent.putExtra("Shelf_contents_Id", "");
                return intent;
        }
    }

    /**
     * Logs in with an encrypted user id, or logs out when userId is empty. A non-empty id is
     * decrypted and stored only if it parses as an int and is exactly 8 characters long: 12345678
     * is stored, 1234567 is not. The steps after the branch run either way, using the decrypted
     * text, which is returned. Null input returns null before anything changes; an ApiException or
     * ConfigException from any step is logged and gives null.
     */
    public String registUserId(String userId) {
        try {
            AccountManager am = AccountManager.getInstance();
            if (userId == null) {
                return null;
            }
            if (userId == null || !userId.equals("")) {
                WebViewSettings.setIsRelogin(false);
                PushControl.unassociateDevice();
                // The device is unassociated before the decrypted id is checked.
                userId = AesCrypto.decryptApiToken(userId);
                try {
                    // Only whether the text parses matters; the parsed value is discarded, and a
                    // NumberFormatException skips the account update without logging.
                    Integer.parseInt(userId);
                    if (8 == userId.length()) {
                        am.updatePreviousUserId();
                        am.setAccount(userId, "");
                        if (!HomePreference.getInstance().isSubmenuBadge()) {
                            HomePreference.getInstance().setSubmenuBadge(true);
                        }
                        Bundle b = new Bundle();
                        b.putString("method", "login");
                        AnalyticsTracker.getInstance().logEvent("login", b);
                    }
                } catch (NumberFormatException e) {
                }
            } else {
                PushControl.unassociateDevice();
                am.updatePreviousUserId();
                am.setAccount("", "");
                am.setNewUser(false);
                userId = "";
            }
            // Runs after both login and logout; is_member ends as 1 for a non-empty id and as 0
            // otherwise.
            am.save();
            SocialSharePreference.getInstance().reset();
            ServerConfig.setCrashUserId(userId);
            StoreApiClient.getInstance().restoreSession(userId);
            PushControl.refreshPushStatus();
            int memberFlag = !StringUtils.isEmpty(userId) ? 1 : 0;
            AnalyticsTracker.getInstance().setUserProperty("is_member", String.valueOf(memberFlag));
            return userId;
        } catch (ApiException e) {
            LogUtil2.logExceptionDetail(e);
            return null;
        } catch (ConfigException e) {
            LogUtil2.logExceptionDetail(e);
            return null;
        }
    }

    /**
     * Works like registUserId, but stores userId as given together with key, with no decryption or
     * format check. Either value null returns null, and either one empty logs out. Login also sets
     * the tutorial state to 1004 and logs a login event; logout also sets the line_link property
     * to 0. Only ConfigException is caught.
     */
    public String registUserIdkey(String userId, String key) {
        String empty = "";
        try {
            AccountManager am = AccountManager.getInstance();
            if (userId == null || key == null) {
                return null;
            }
            if (userId.equals(empty) || key.equals(empty)) {
                PushControl.unassociateDevice();
                am.updatePreviousUserId();
                am.setAccount(empty, empty);
                am.setNewUser(false);
                userId = empty;
            } else {
                WebViewSettings.setIsRelogin(false);
                am.updatePreviousUserId();
                am.setAccount(userId, key);
                if (!HomePreference.getInstance().isSubmenuBadge()) {
                    HomePreference.getInstance().setSubmenuBadge(true);
                }
                FirstGuidancePreference.getInstance().setTutorialState(1004);
                Bundle b = new Bundle();
                b.putString("method", "login");
                AnalyticsTracker.getInstance().logEvent("login", b);
            }
            am.save();
            SocialSharePreference.getInstance().reset();
            ServerConfig.setCrashUserId(userId);
            StoreApiClient.getInstance().restoreSession(userId);
            PushControl.refreshPushStatus();
            int memberFlag = !StringUtils.isEmpty(userId) ? 1 : 0;
            AnalyticsTracker.getInstance().setUserProperty("is_member", String.valueOf(memberFlag));
            if (StringUtils.isEmpty(userId)) {
                AnalyticsTracker.getInstance().setUserProperty("line_link", String.valueOf(0));
            }
            return userId;
        } catch (ConfigException e) {
            LogUtil2.logExceptionDetail(e);
            return null;
        }
    }

    /**
     * Applies the default user agent from WebViewSettings when both it and the settings are
     * non-null. Any exception is swallowed, and the string is returned even if it was not applied.
     * Unlike setUserAgent, it leaves isReturn_DeaultUserAgent untouched.
     */
    public String setDefaultUserAgent(WebView view) {
        String userAgentString = WebViewSettings.getDefaultUserAgent();
        try {
            WebSettings webSettings = view.getSettings();
            if (!(webSettings == null || userAgentString == null)) {
                LogUtil2.logTagged(LOG_TAG, "UA:" + userAgentString);
                webSettings.setUserAgentString(userAgentString);
            }
        } catch (Exception e) {
        }
        return userAgentString;
    }

    /**
     * Applies the registered-user agent and re-arms isReturn_DeaultUserAgent, so the next
     * wrapLoadUrlByDeaultUserAgent call may load. An exception thrown before the re-arm skips it.
     */
    public String setUserAgent(WebView view) {
        String userAgentString = WebViewSettings.getUserAgent();
        try {
            WebSettings webSettings = view.getSettings();
            if (!(webSettings == null || userAgentString == null)) {
                LogUtil2.logTagged(LOG_TAG, "UA:" + userAgentString);
                webSettings.setUserAgentString(userAgentString);
            }
            this.isReturn_DeaultUserAgent = true;
        } catch (Exception e) {
        }
        return userAgentString;
    }

    /**
     * Coupon-enabled user agent for a registered user; nothing is returned, and exceptions are
     * swallowed.
     */
    public void setUserAgentEnableCoupon(WebView view) {
        String userAgentString = WebViewSettings.getUserAgentEnableCoupon();
        try {
            WebSettings webSettings = view.getSettings();
            if (!(webSettings == null || userAgentString == null)) {
                LogUtil2.logTagged(LOG_TAG, "UA:" + userAgentString);
                webSettings.setUserAgentString(userAgentString);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Coupon-enabled user agent built with an empty argument, used for URLs that isRegisterUAURL
     * marks as not registered.
     */
    public void setUserAgentEnableCouponNotRegistered(WebView view) {
        String userAgentString = WebViewSettings.getUserAgentEnableCoupon("");
        try {
            WebSettings webSettings = view.getSettings();
            if (!(webSettings == null || userAgentString == null)) {
                LogUtil2.logTd(LOG_TAG, "UA:" + userAgentString);
                webSettings.setUserAgentString(userAgentString);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Not-registered variant of setUserAgent, built with an empty argument; it re-arms
     * isReturn_DeaultUserAgent the same way.
     */
    public String setUserAgentNotRegistered(WebView view) {
        String userAgentString = WebViewSettings.getUserAgent("");
        try {
            WebSettings webSettings = view.getSettings();
            if (!(webSettings == null || userAgentString == null)) {
                LogUtil2.logTd(LOG_TAG, "UA:" + userAgentString);
                webSettings.setUserAgentString(userAgentString);
            }
            this.isReturn_DeaultUserAgent = true;
        } catch (Exception e) {
        }
        return userAgentString;
    }

    /**
     * For any account status other than NOT_REGISTERED, sets the current GMT time as the last
     * check date on a new LastMemberCheck. Returns false in every case.
     */
    public boolean updateLastMemberCheck() {
        AccountManager am = AccountManager.getInstance();
        if (AccountManager.AccountStatus.NOT_REGISTERED != am.getAccountStatus()) {
            Calendar setDate = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            LastMemberCheck lastMemberCheck = new LastMemberCheck();
            lastMemberCheck.setLastCheckDate(setDate);
        }
        return false;
    }

    /**
     * Records the current user id as the previous one, saves, and tags crash reports with the
     * current id; always returns true.
     */
    public boolean updatePreviousAccount() {
        AccountManager am = AccountManager.getInstance();
        am.updatePreviousUserId();
        am.save();
        ServerConfig.setCrashUserId(am.getUserId());
        return true;
    }

    /**
     * Loads url under the default user agent, at most once per re-arm. The first call after
     * setUserAgent or setUserAgentNotRegistered, or the first on a new instance, loads and returns
     * true; a later call returns false without loading. The flag is cleared even when the
     * reflective call fails with IllegalAccessException or InvocationTargetException and nothing
     * is loaded.
     */
    public boolean wrapLoadUrlByDeaultUserAgent(WebView view, String url) {
        setDefaultUserAgent(view);
        if (!this.isReturn_DeaultUserAgent) {
            return false;
        }
        LogUtil2.logTagged(LOG_TAG, "LoadUrl( " + url + " );");
        Map<String, String> param = new HashMap<>();
        // Two extra request headers: the bundle's BLbrowserUA name carrying the stored environment
        // string plus ';', and X-Api-Level carrying the device SDK level.
        param.put(resources.getString("BLbrowserUA").trim(), CommonEnvironment.getStoredString() + ";");
        param.put("X-Api-Level", String.valueOf(Build.VERSION.SDK_INT));
        try {
            // Looks up loadUrl(String, Map) by reflection; if the WebView class has no such
            // method, the NoSuchMethodException branch loads without the headers.
            view.getClass().getMethod("loadUrl", new Class[]{String.class, Map.class}).invoke(view, new Object[]{url, param});
            String tag = LOG_TAG;
            LogUtil2.logTagged(tag, "LoadUrl( " + url + ", " + param + " );");
        } catch (NoSuchMethodException e) {
            String tag = LOG_TAG;
            LogUtil2.logTagged(tag, "LoadUrl( " + url + " );");
            view.loadUrl(url);
        } catch (IllegalAccessException e) {
            LogUtil2.logExceptionDetail(e);
        } catch (InvocationTargetException e) {
            LogUtil2.logExceptionDetail(e);
        }
        this.isReturn_DeaultUserAgent = false;
        return true;
    }

    /**
     * Chooses the user-agent family from the URL itself through isRegisterUAURL.
     */
    public void wrapLoadUrl(WebView view, String url) {
        wrapLoadUrl(view, url, isRegisterUAURL(url));
    }

    /**
     * Loads url after setting a user agent chosen by coupon state, login status and URL. Coupon
     * state comes from CouponPreference, reloaded from the current context on each call. The local
     * error and dummy pages skip that reload and always take the non-coupon path. With coupon
     * state on, the coupon UA is set and the coupon affiliate parameter is added through
     * addBLSiteURL. Otherwise, registered URLs get the default UA when BinbViewerLauncher matches
     * the URL and the app UA when it does not.
     */
    public void wrapLoadUrl(WebView view, String url, boolean isRegisterUrl) {
        boolean isAffState = false;
        if (!URL_ERROR_FILE.equals(url) && !URL_DUMMY_FILE.equals(url)) {
            CouponPreference pref = CouponPreference.getInstance();
            pref.load(CommonEnvironment.getCurrentContext());
            isAffState = pref.isAffState();
        }
        Map hashMap = new HashMap();
        if (isAffState) {
            if (isRegisterUrl) {
                setUserAgentEnableCoupon(view);
            } else {
                setUserAgentEnableCouponNotRegistered(view);
            }
            try {
                // If url cannot be parsed, it is loaded as given.
                url = addBLSiteURL(new URL(url), resources.getString("couponAffiliateParameter").trim());
            } catch (MalformedURLException e) {
                LogUtil2.logExceptionDetail(e);
            }
        } else if (isRegisterUrl) {
            if (BinbViewerLauncher.Companion.isDefaultUserAgentUrl(url)) {
                setDefaultUserAgent(view);
            } else {
                setUserAgent(view);
            }
        } else {
            setUserAgentNotRegistered(view);
        }
        // Same two headers as in wrapLoadUrlByDeaultUserAgent.
        hashMap.put(resources.getString("BLbrowserUA").trim(), CommonEnvironment.getStoredString() + ";");
        hashMap.put("X-Api-Level", String.valueOf(Build.VERSION.SDK_INT));
        try {
            view.getClass().getMethod("loadUrl", new Class[]{String.class, Map.class}).invoke(view, new Object[]{url, hashMap});
            // The request monitor sees the URL with the user agent actually set on view, and it
            // runs only on the reflective path; the plain-load branch below does not call it.
            RequestMonitorLogger.checkConsecutiveUrlRequestForJava(url, view.getSettings().getUserAgentString());
            LogUtil2.logTagged(LOG_TAG, "LoadUrl( " + url + ", " + hashMap + " );");
        } catch (NoSuchMethodException e) {
            LogUtil2.logTagged(LOG_TAG, "LoadUrl( " + url + " );");
            view.loadUrl(url);
        } catch (IllegalAccessException e) {
            LogUtil2.logExceptionDetail(e);
        } catch (InvocationTargetException e) {
            LogUtil2.logExceptionDetail(e);
        }
    }
}
