/*
 * Holds the server host settings chosen by build flavor, plus the dev subdomain. init decides
 * production from the flavor. Outside production it loads the subdomain from ShelfStateStore and
 * keeps that store so setSubdomain can save changes, and the host getters prefix the subdomain for
 * the DEV flavor. Until init runs, prod is true and the subdomain is empty.
 */
package app.util;

import android.content.Context;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.analytics.AnalyticsTracker;
import app.preference.ShelfStateStore;
import app.sdk.SdkInitializer;
import jp.telbevo.reader.R;
import jp.telbevo.reader.common.enumeration.BuildFlavor;

import java.util.ResourceBundle;
import java.util.regex.Pattern;

/**
 * サーバ設定クラス
 */
public class ServerConfig {

    private static ResourceBundle bundle = ResourceBundle.getBundle("jp.telbevo.reader.resources.resources");

    private static ServerConfig instance = null;
    ShelfStateStore api = null;

    /**
     * Created lazily on the first call, without synchronization.
     */
    public static ServerConfig getInstance() {
        if (instance == null) {
            instance = new ServerConfig();
        }
        return instance;
    }

    /**
     * Sends the same user id to Crashlytics, the analytics tracker and the SDK initializer.
     */
    public static void setCrashUserId(String userId) {
        FirebaseCrashlytics.getInstance().setUserId(userId);
        AnalyticsTracker.getInstance().setUserId(userId);
        SdkInitializer.getInstance().setUserId(userId);
    }

    private boolean prod = true;
    private String subdomain = "";

    /**
     * 使用できないホストかどうかをチェックする。
     *
     * @param ctx コンテキスト。
     * @param host ホスト名。
     * @return ホスト名の書式が不正な場合、または開発用ホスト一覧に含まれる場合は true。
     */
    public boolean isValidHost(Context ctx, String host) {
        // Returns true for a rejected host: one with any character other than ASCII letters,
        // digits, dots and hyphens, or one starting or ending with a dot or hyphen. Otherwise a
        // host such as "stg" becomes "stg.shop.example", and the result is true only if that
        // matches an entry of the dev_host array.
        if (Pattern.compile("[^A-Za-z0-9\\.\\-]").matcher(host).find()||
            host.startsWith(".")||host.startsWith("-")||
            host.endsWith(".")  ||host.endsWith("-")) {
            return true;
        }
        String hostStr = host + "." + "shop.example";
        String[] devHosts = ctx.getResources().getStringArray(R.array.dev_host);
        for (int i = 0; i < devHosts.length; i++) {
            if (hostStr.equals(devHosts[i])) {
                return true;
            }
        }
        return false;
    }

    public String getBaseHost() {
        // The flavor comes from BuildFlavor.of with a fixed argument. Production flavors get the
        // fixed domain, and DEV gets subdomain + ".shop.example", which is ".shop.example" when
        // the subdomain is empty. MOCK gets an empty string and any other flavor null.
        // getBaseHostCopy and getServerHost use the same switch.
        switch (BuildFlavor.of("honten-prod")) {
            case HONTEN_PROD:
            case DOCOMO_PROD:
                return "shop.example";
            case DEV:
                return subdomain + ".shop.example";
            case MOCK:
                return "";
        }
        return null;
    }

    public String getBaseHostCopy() {
        switch (BuildFlavor.of("honten-prod")) {
            case HONTEN_PROD:
            case DOCOMO_PROD:
                return "shop.example";
            case DEV:
                return subdomain + ".shop.example";
            case MOCK:
                return "";
        }
        return null;
    }
    public String getRecommendHost() {
        return "recommend.shop.example";
    }
    public void init(Context context) {
        prod =  BuildFlavor.of("honten-prod").isProd();
        if (prod) {
            subdomain = "";
        }else {
            api = new ShelfStateStore(context);
            subdomain = api.getPrefixBaseUrl();
        }
    }

    public String getSubdomain() {
        return subdomain;
    }

    public String getServerHost() {
        switch (BuildFlavor.of("honten-prod")) {
            case HONTEN_PROD:
            case DOCOMO_PROD:
                return "shop.example";
            case DEV:
                return subdomain + ".shop.example";
            case MOCK:
                return "";
        }
        return null;
    }

    public boolean hasSubdomain() {
        return (subdomain.length() > 0);
    }

    public boolean isProd2() { return prod; }

    /** Same as isProd2: a production flavor. */
    public boolean isReleaseMode() { return prod; }

    public boolean isProduction() { return prod; }

    /** A production flavor has its fixed server; the others take a subdomain. */
    public boolean hasFixedServer() { return prod; }

    public String getServerName() { return getServerHost(); }
    public void setSubdomain(String subdomain){
        this.subdomain = subdomain;
        // The store exists only after init has run for a non-production flavor. Otherwise the new
        // subdomain is held in memory only.
        if(api!=null){
            api.setPrefixBaseUrl(subdomain);
        }
    }
}
