/*
 * Opens a help page in an external app via ACTION_VIEW, with the URL built by WebViewUtil from a
 * scheme and domain in the resource bundle plus a path from the caller.
 */
package jp.telbevo.reader.util.web;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.ResourceBundle;

/**
 * 画面表示用ユーティリティクラス .
 *
 */

public class ScreenDisplayUtil {

    /** リソースバンドルファイル. */
    private static ResourceBundle resources = ResourceBundle.getBundle("jp.telbevo.reader.resources.resources");


    /**
     * ブラウザを開く.
     *
     * @param context コンテキスト
     * @param param URL
     */
    public static void openBrowserFaq(Context context, String param) {
        String https = resources.getString("protocolHttps").trim();
        String helpDomain = resources.getString("helpDomain").trim();
        String helpPath = param;
        // The caller's string is passed as the path argument, between the scheme and the domain.
        Uri uri = Uri.parse(WebViewUtil.getBLSiteFixURL(https, helpPath, helpDomain));
        // No new-task flag is added, so the context passed in should be an Activity.
        context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

}
