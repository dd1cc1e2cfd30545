/*
 * Removes the signed-in user's local state. clearSession cancels listed items, wipes shelf data
 * and clears account data. logout first detaches push, resets the account and restarts DRM for the
 * previous user, then runs clearSession, deletes fonts and broadcasts an end-app action. reset
 * runs only clearSession.
 */
package app.util;

import android.content.Context;
import android.content.Intent;

import app.analytics.AnalyticsTracker;
import app.account.AccountDataCleaner;
import app.preference.AccountManager;
import app.preference.LastMemberCheck;
import app.preference.ViewerPreference;
import app.push.PushControl;
import app.shelf.BookShelfDao;
import shelf.DrmLicenseManager;
import jp.telbevo.reader.shelf.BSFragmentActivity;
import jp.telbevo.reader.shelf.ShelfUtil;

/**
 * セッション関連のリセット処理
 */

public abstract class SessionReset {
    public static void clearSession(Context context) {
        // A failure while cancelling items or resetting shelf data is logged and skipped, so
        // account data is cleared either way.
        try {
            ShelfUtil.cancelListedItems();
            BookShelfDao.getInstance().resetAllData(true);
        } catch (Exception e) {
            LogUtil2.logExceptionDetail(e);
        }

        new AccountDataCleaner(context).clear();
    }

    public static void logout(Context context) {
        // PNS登録解除
        PushControl.unassociateDevice();

        // AccountManager からユーザ情報を取得
        AccountManager accountMgr = AccountManager.getInstance();
        accountMgr.load();
        // The user id is read before reset() because the DRM restart below needs the previous id.
        // The crash id later gets the id as it stands after the reset.
        String oldUserId = accountMgr.getUserId();
        // ユーザ情報をリセット
        accountMgr.reset();

        // 書籍ビューアーのリスタートをOFF
        ViewerPreference viewerPref = ViewerPreference.getInstance();
        viewerPref.setRestartViewerContents("");

        // MARLINの登録解除通知
        DrmLicenseManager.getInstance().setCaller(ExceptionSite.DeleteDeviceDataUtil_deleteAllData);
        DrmLicenseManager.getInstance().restart(context, oldUserId);

        // Crash ID にユーザIDを設定
        ServerConfig.setCrashUserId(accountMgr.getUserId());

        // AnalyticsTracker is_member プロパティの更新
        AnalyticsTracker.getInstance().setProperty("is_member", String.valueOf(0));
        clearSession(context);

        // 判定間隔伸長のリセット
        new LastMemberCheck().resetExpiredOfflineLimit();
        TukushiFonts.deleteFonts();
        if (context instanceof BSFragmentActivity) {
            ((BSFragmentActivity) context).setClosing(true);
        }
        // アプリ終了
        Intent intent = new Intent(context.getPackageName() + "endapp");
        // Sent only after every cleanup step above has run.
        context.sendBroadcast(intent);
    }

    /** The account changed: the previous account's shelf and viewer data go. */
    public static void reset(Context context) {
        clearSession(context);
    }
}
