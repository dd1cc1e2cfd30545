/*
 * Lists the places in the app where an exception can be raised, one constant per site, named
 * mostly as class name and member name joined by an underscore, and grouped by feature area. Code
 * that raises an exception sets one of these constants to mark where it came from. The constants
 * carry no fields or methods, only their name and their ordinal, which follows declaration order.
 */
package app.util;

/**
 * 例外発生箇所を識別する列挙型。例外発行時にセットする。<br>
 * 基本はクラス名_メンバ名で列挙する。
 *
 */
public enum ExceptionSite {
    /**
     * unknown is the one constant not tied to a class or member, and as the first declared it has
     * ordinal 0. Inserting a constant shifts the ordinal of every later one, so any code that
     * stores ordinals rather than names would read different sites afterwards.
     */
    unknown,

    // Marlin関係
    /** Marlin初期化 */
    DrmLicenseManager_initializeMarlin,
    /** ライセンス取得 */
    DownloadManager_getDrmLicense,

    // ビューア起動関連
    /** ビューア起動処理 */
    DelegateViewer_run,
    /** ViewerBaseActivity.onCreateにて発生 */
    ViewerBaseActivity_onCreate,
    /** ViewerBaseActivityにて発生 */
    ViewerBaseActivity,

    // 認証関連
    /** ログインWebView.onCreateにて発生 */
    LoginWebViewActivity_OnCreate,
    /** ログインWebView.setUserIdにて発生 */
    LoginWebViewActivity_OnSetUserID,
    /** ログインWebView.setUserInfoにて発生 */
    LoginWebViewActivity_OnSetUserInfo,

    /** Webページ表示.setUserIdにて発生 */
    WebPageViewActivity_OnSetUserID,
    /** Webページ表示.setUserInfoにて発生 */
    WebPageViewActivity_OnSetUserInfo,

    /** ログイン処理 */
    MainProcessActivity_performLoginProcess,
    /** パスワード入力画面 */
    MainProcessActivity_PasswardInputPosiListener,

    /** 全データ削除 */
    DeleteDeviceDataUtil_deleteAllData,

    /** 同期後サンプル削除 */
    ShelfManager_cleanSampleAfterSynchronization,
    /** 2days限定コンテンツのチェック */
    ShelfManager_checkTwoDaysContentsPromotion,
    /** コンテンツダウンロード処理 */
    ContentsDownloader_run,
    /** xmdfビューア例外発生時 */
    AbstractXmdfBaseActivity_onXmdfException,

    Voyager_DF_ReadBulk,

    // push
    /** Push.startPush */
    PushControl_startPush,
    /** Push.setTrackPush */
    PushControl_setTrackPush,
    /** Push.setEnablePush */
    PushControl_setEnablePush,
    /** Push.sendDeviceToken */
    PushControl_sendDeviceToken,
    /** Push.createPushFailerDialog */
    PushControl_createPushFailerDialog,
    /** Push.setAssocPushDevice */
    PushControl_setAssocPushDevice,
    /** Push.setDisAssocPushDevice */
    PushControl_setDisAssocPushDevice,
    /** Push.sendPushIntent */
    PushControl_sendPushIntent,
    /** Push.isStartByPushAction */
    PushControl_isStartByPushAction,

    /** BSFragmentActivityからのビューア起動 */
    BSFragmentActivity_execViewer,

    /** 設定保存場所の取得 */
    ShelfDetailConfigPreference_getPreferenceSaveLoc,

    /** 全コンテンツの非同期削除 */
    ShelfManager_removePhysicalAllAsync
}
