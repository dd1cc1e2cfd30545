/*
 * Decides how access errors from server calls are shown and how the shelf screens recover from
 * them. Error codes arrive through showAccessError, or are mapped from download failure reasons in
 * createErrorDialogInfo. showAccessError records the code and the calling screen, then opens one
 * dialog per code on the UI thread, gated by a static state so only one access-error dialog opens
 * at a time. Dialog buttons lead to retry, reload or relogin paths. Retry logs out on a worker
 * thread and posts message 0 to the handler, which picks a recovery routine by the stored code;
 * relogin posts message 1. The recovery routines and retryAccess end in resetStates, which reopens
 * the gate.
 */
package app.shelf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.util.HashMap;

import app.account.AccountDataCleaner;
import app.analytics.AnalyticsTracker;
import app.dialog.ConfirmDialog;
import app.dialog.ErrorDialog;
import app.dialog.HtmlMessageDialog;
import app.exception.ApiException2;
import app.exception.ConfigException;
import app.exception.DatabaseException;
import app.exception.ShelfException;
import app.model.ViewerState;
import app.preference.AccountManager;
import app.preference.ErrorStateStore;
import app.preference.ShelfDetailPreference;
import app.push.PushControl;
import app.toast.ToastManager;
import app.util.LogUtil2;
import app.util.SessionReset;
import jp.telbevo.reader.main.MainApplication;
import jp.telbevo.reader.service.common.FailureReason;
import jp.telbevo.reader.shelf.BSFragmentActivity;
import jp.telbevo.reader.shelf.BSShelfDetailConfigActivity;
import jp.telbevo.reader.shelf.ShelfFragment;
import jp.telbevo.reader.shelf.ShelfUtil;

/**
 * Shared through getInstance. accessState and callingType are static, while errorCode, the dialog
 * references and the handler belong to the instance.
 */
public class AccessControlManager  {
	private final String tag = AccessControlManager.class.getSimpleName();
	
    public  static String accessResultKey = "accessResult";
    public  static String accessErrDialogKey = "accessErrDialog";
    private static AccessControlManager instance = null;
    /**
     * Gate for showAccessError, which opens a dialog only while this is INITIAL_VALUE. It becomes
     * SHOW_DIALOG_STATE while a dialog is up and FORMAT_PRACTICE_STATE while the logout thread
     * runs. resetStates puts it back.
     */
    private static AccessState accessState = AccessState.INITIAL_VALUE;
    /**
     * Screen that raised the current error. RetryClickListener reads it to choose between the
     * logout thread and finishing the config screen with a result.
     */
    private static CallingType callingType = CallingType.INITIAL_VALUE;
    /**
     * Overwritten with the current activity's application context by the recovery methods and by
     * retryAccess.
     */
    private Context context = null;
    /**
     * Last code given to showAccessError or setErrorCode. Handler message 0 reads it to choose the
     * recovery routine.
     */
    private int errorCode = 0;

    /**
     * Holds the single-button ErrorDialog built by showInfoDialog, so dismissDialogs can cancel
     * it.
     */
    protected ErrorDialog progressDialog = null;
    protected ConfirmDialog alertDialog = null;
    protected HtmlMessageDialog errorDialog = null;

    /**
     * Recorded by showAccessError and read back by RetryClickListener through getCallingType.
     */
    public static enum CallingType {
        /** 初期値 */
        INITIAL_VALUE,
        /** 本棚で実行されました。 */
        BOOKSHELF_CALLING,
        /** 本設定で実行されました。 */
        BOOKCONFIG_CALLING,
    }
    /**
     * Only INITIAL_VALUE, SHOW_DIALOG_STATE and FORMAT_PRACTICE_STATE are assigned in this class.
     */
    public static enum AccessState {
        /** 初期値 */
        INITIAL_VALUE,
        /** ダイアログ表示状態 */
        SHOW_DIALOG_STATE,
        /** 再登録状態 */
        REREGISTRATION_STATE,
        /** 書式移行申請待ち状態 */
        FORMAT_DEMAND_WAIT_STATE,
        /** 書式移行実行状態 */
        FORMAT_PRACTICE_STATE,

    }

    /**
     * Result of buildErrorDialog, telling the caller whether and how to show a dialog.
     */
    public enum DialogType {
        //アクセスエラーダイアログ(閉じるダイアログ)を表示しない。
        DIALOG_NONE,
        //ダイアログを表示する。
        DIALOG_SHOW,
        //アクセスエラーダイアログ(閉じるダイアログ)表示する。
        DIALOG_ACCESS_ERROR,
        //不正なパラメータを受け取った。
        DIALOG_INVALID_PARAM,
    }

    /**
     * Lazily creates the single instance. The method is synchronized so two threads calling it at
     * once cannot each create one.
     */
    public static synchronized AccessControlManager getInstance() {
        if ( instance == null ) {
            instance = new AccessControlManager();
        }
        return instance;
    }

    public static AccessState getAccessState() {
        return accessState;
    }


    /**
     * アクセスエラーダイアログを選択する。
     */
    public static DialogType buildErrorDialog(Context pContext, final int pErrorCode, int pCallingType, String pMessage, HashMap paramMap) {
        // Default title used by codes that set only the message. Code 20005 breaks out with this
        // title and leaves the caller's message unchanged.
        int messageRes = 2131886303;
        switch ( pErrorCode ) {
            // Code 0 means no error: nothing is put into paramMap.
            case 0:
                return DialogType.DIALOG_NONE;
            case 10002:
            case 10008:
            case 10011:
            case 10104:
            case 20001:
                messageRes = 2131886145;
                break;
            // These access-error codes return without filling paramMap; buildErrorDialog does not
            // show a dialog for them.
            case 10005:
            case 10010:
            case 10600:
            case 10602:
            case 10603:
            case 10605:
            case 21001:
            case 30000:
                return DialogType.DIALOG_ACCESS_ERROR;
            case 10113:
            case 10114:
            case 20000:
            case 20002:
            case 20004:
            case 30001:
            case 80001:
            case 80002:
                messageRes = 2131886124;
                break;
            case 10201:
            case 10207:
                messageRes = 2131886464;
                break;
            case 20005:
                break;
            case 90000:
                // Appends a second resource string on a new line. If pMessage is null, Java string
                // concatenation produces the text "null" before the newline.
                String add_msg_reg = pContext.getResources().getString(2131886333);
                pMessage = pMessage + "\n" + add_msg_reg;
                messageRes = 2131886170;
                break;
            default:
                // Unknown codes replace the caller's message with a generic resource string and
                // keep the default title.
                pMessage = pContext.getResources().getString(2131886290);
                break;
        }

        // Every DIALOG_SHOW path fills both keys. paramMap is a raw HashMap, so titleId is stored
        // as an autoboxed Integer with no type check.
        paramMap.put("titleId", messageRes);
        paramMap.put("message", pMessage);
        return DialogType.DIALOG_SHOW;
    }

    /**
     * Turns a finished request into an access-error code. It returns the code only when it is one
     * of the eight codes the handler's message-0 switch recognises, and 0 otherwise, including
     * when the request has no error info.
     */
    private int extractAccessErrorCode(RequestState pRequestState){
        int errorCode = 0;
        if ( pRequestState.getErrorInfo() != null ) {
            // The getCurrentPage text is parsed as an integer. A non-numeric or null value makes
            // Integer.valueOf throw NumberFormatException.
            int code = Integer.valueOf(pRequestState.getErrorInfo().getCurrentPage());
            switch ( code ) {
                case 10005:
                case 10010:
                case 10600:
                case 10605:
                case 21001:
                case 30000:
                case 10602:
                case 10603:
                    errorCode = code;
                    break;
                default:
                    errorCode = 0;
                    break;
            }

        }

        return errorCode;
    }

    /**
     * Brings the main shelf screen back to a consistent view, and does nothing for other activity
     * types. The shelf model is reloaded first. If a ShelfFragment is showing, a back step is
     * taken. The current page is then reselected, and the progress dialog and toast are dismissed.
     */
    private void resetActivityState(){
        Activity activity = MainApplication.getCurrentActivity();
        if ( activity instanceof BSFragmentActivity) {
            BSFragmentActivity fragmentActivity = (BSFragmentActivity)activity;
            fragmentActivity.reloadShelfModel();
            if ( fragmentActivity.getCurrentShelfFragment() != null && fragmentActivity.getCurrentShelfFragment() instanceof ShelfFragment) {
                fragmentActivity.handleBack();
            }
            fragmentActivity.selectCurrentShelfPage(true);
            fragmentActivity.dismissProgressDialog();
            ToastManager.getInstance().dismiss();
        }
    }

    /**
     * Runs on the worker thread started by startPracticeThread. It logs out, clears account data
     * through the application context, and then posts message 0 so recovery continues on the
     * handler's looper thread, not on this worker.
     */
    private Runnable loginRunnable = new Runnable() {
        @Override
        public void run() {
            // The activity is read when the thread runs, not when it was started.
            Context context = MainApplication.getCurrentActivity();
            SessionReset.logout(context);

            new AccountDataCleaner(context.getApplicationContext()).clear();

            getHandler(AccessControlManager.this).sendEmptyMessage(0);
        }
    };
    /**
     * Most recent worker thread; each startPracticeThread call replaces it.
     */
    Thread thread = null;


    /**
     * ログアウト処理を別スレッドで実行します。
     */
    public void startPracticeThread() {
        // Set before the thread starts, so showAccessError ignores further errors until a recovery
        // routine calls resetStates.
        accessState = AccessState.FORMAT_PRACTICE_STATE;

        Activity activity = MainApplication.getCurrentActivity();
        // The thread is created here but started only after the progress UI below is set up, so
        // that UI is requested before the logout begins.
        thread = new Thread(loginRunnable);
        if (activity instanceof BSFragmentActivity) {
            BSFragmentActivity mainActivity = (BSFragmentActivity)activity;
            mainActivity.showProgressDialog();
	        mainActivity.stopSyncListener();
            mainActivity.showSyncDialog();
	        String msg = activity.getResources().getString(2131886275);
	        ToastManager.getInstance().showProgress(msg, true, tag, mainActivity.getContentView());
        }
        // Without a main shelf activity, the logout still runs, just with no progress UI.
        thread.start();
    }

    /**
     * アクセスエラー状態を返す
     *
     * @return true:アクセスエラー,false:アクセスエラー状態ではない
     */
    public static boolean isAccessErrorCode(final int pErrorCode) {
        // Covers ten codes: the eight handled by the handler plus 10113 and 10114. showAccessError
        // sends 10113 and 10114 to its default branch, and buildErrorDialog treats them as an
        // ordinary DIALOG_SHOW.
        switch ( pErrorCode ) {
            case 10005:
            case 10010:
            case 10600:
            case 10605:
            case 21001:
            case 30000:
            case 10113:
            case 10114:
            case 10602:
            case 10603:
                return true;
            default:
                return false;
        }
    }

    /**
     * The no-argument Handler constructor binds to the looper of the thread that builds this
     * manager, so messages from the worker thread and from relogin are processed there.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch ( msg.what ) {
                // Sent by loginRunnable after logout. Code 10005 leads to config recovery, and the
                // other seven access codes lead to detail recovery. Any other code matches no
                // case, so nothing runs and accessState stays FORMAT_PRACTICE_STATE.
                case 0:
                    // The code stored when the dialog was shown, or later by setErrorCode.
                    int errorCode = getErrorCode(AccessControlManager.this);
                    switch ( errorCode ) {
                        case 10005:
                            onConfigRecovered(AccessControlManager.this);
                            break;
                        case 10010:
                        case 10600:
                        case 10605:
                        case 21001:
                        case 30000:
                        case 10602:
                        case 10603:
                            onDetailRecovered(AccessControlManager.this);
                            break;
                    }
                    break;
                // Sent by relogin. Shelf recovery starts the login again.
                case 1:// from relogin()
                    onShelfRecovered(AccessControlManager.this);
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    };

    /**
     * Static accessors that the anonymous handler uses to reach the enclosing instance's fields
     * and recovery methods.
     */
    static Handler getHandler(AccessControlManager accessManager) {
        return accessManager.handler;
    }

    static int getErrorCode(AccessControlManager AccessManager) {
        return AccessManager.errorCode;
    }

    static void onShelfRecovered(AccessControlManager accessManager) {
        accessManager.finishShelfRecovery();
    }

    static void onDetailRecovered(AccessControlManager accessManager) {
        accessManager.finishDetailRecovery();
    }

    static void onConfigRecovered(AccessControlManager accessManager) {
        accessManager.finishConfigRecovery();
    }

    static CallingType getCallingType() {
        return callingType;
    }

    /**
     * Posts to the current activity's UI thread and builds a two-button ConfirmDialog there. The
     * reference is kept in alertDialog for dismissDialogs. The activity is read again inside run,
     * after the post.
     */
    private void showAlertDialog(final String msg, final int titleId,
            final DialogInterface.OnClickListener onPosiClickListener, final DialogInterface.OnClickListener onNegaClickListener) {

            MainApplication.getCurrentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final Activity activity = MainApplication.getCurrentActivity();
                    alertDialog = new ConfirmDialog(activity, titleId, msg,
                            2131886156, 2131886157, onPosiClickListener, onNegaClickListener, false);

                }
            });
    }

    /**
     * Same pattern as showAlertDialog, but with one button. retryAccess passes a null listener, so
     * its button has no follow-up action here.
     */
    private void showInfoDialog(final String msg, final int titleId, final DialogInterface.OnClickListener onPosiClickListener) {
        MainApplication.getCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final Activity activity = MainApplication.getCurrentActivity();
                progressDialog = new ErrorDialog(activity, titleId, msg,
                        2131886156, onPosiClickListener, null, Boolean.FALSE, Boolean.TRUE);
            }
        });
    }

    /**
     * Finishes the relogin path. State is reset and the store is flagged that login is needed
     * before login starts, so an access error during the new login can open a dialog again.
     */
    private void finishShelfRecovery(){
        Activity activity = CommonEnvironment.getCurrentActivity();
        context = activity.getApplicationContext();

        resetStates();
        ErrorStateStore.getInstance().setErrorNeedLogin(true);

        if ( activity instanceof BSFragmentActivity) {
            BSFragmentActivity mainActivity = (BSFragmentActivity)activity;
            mainActivity.startLogin(true);
            mainActivity.dismissProgressDialog();
        }
        // The toast is dismissed even when the activity is not the main shelf screen.
        ToastManager.getInstance().dismiss();
    }

    /**
     * Finishes the detail recovery path: the shelf is refreshed, the state cleared, and then the
     * screen reset through resetActivityState.
     */
    private void finishDetailRecovery(){
        Activity activity = MainApplication.getCurrentActivity();
        context = activity.getApplicationContext();

        if ( activity instanceof BSFragmentActivity ) {
            BSFragmentActivity mainActivity = (BSFragmentActivity)activity;
            mainActivity.refreshShelf();
        }

        resetStates();
        resetActivityState();
    }

    /**
     * Finishes recovery for code 10005 by opening member input on the main screen, then clears
     * state and resets the screen.
     */
    private void finishConfigRecovery(){
        Activity activity = CommonEnvironment.getCurrentActivity();
        context = activity.getApplicationContext();

        if ( activity instanceof BSFragmentActivity) {
            BSFragmentActivity mainActivity = (BSFragmentActivity)activity;
            mainActivity.openMemberInput();
        }

        resetStates();
        resetActivityState();
    }

    /**
     * Returns both static enums to their initial values and passes null for both codes held in
     * ErrorStateStore, so the next error starts fresh.
     */
    public void resetStates(){
        callingType = CallingType.INITIAL_VALUE;
        accessState = AccessState.INITIAL_VALUE;
        ErrorStateStore.getInstance().saveErrorCode(null);
        ErrorStateStore.getInstance().setErrorCodePushDevice(null);
    }

    /**
     * Cancels only dialogs that are showing, then drops all three references, so a repeat call
     * does nothing. It is also fine when a dialog was never created.
     */
    public void dismissDialogs(){
        if ( progressDialog != null ) {
            if ( progressDialog.isShowing() ) {
                progressDialog.cancel();
            }
        }
        if ( alertDialog != null ) {
            if ( alertDialog.isShowing() ) {
                alertDialog.cancel();
            }
        }
        if ( errorDialog != null ) {
            if ( errorDialog.isShowing() ) {
                errorDialog.cancel();
            }
        }
        progressDialog = null;
        alertDialog = null;
        errorDialog = null;
    }

    /**
     * アクセスエラーダイアログを表示します。
     */
    public void showAccessError(int pErrorCode, CallingType pCallingType, String pMessage) {
        // The calling type and code are stored even when a dialog is already up. The handler and
        // listeners then act on the latest values, though no second dialog opens.
        callingType = pCallingType;
        errorCode = pErrorCode;
        Activity activity = MainApplication.getCurrentActivity();

        // Only one access-error dialog opens at a time. Later calls while the state is not
        // INITIAL_VALUE only dismiss the toast.
        if ( accessState == AccessState.INITIAL_VALUE ) {
            accessState = AccessState.SHOW_DIALOG_STATE;
            String msg;
            switch ( errorCode ) {
                // Each message is resource text plus the code, or the caller's message, in
                // parentheses. For example, code 10005 with a null message gives the text followed
                // by (10005).
                case 10005:
                    msg = activity.getResources().getString(2131886176);
                    showInfoDialog(pMessage == null ? msg + "(" + errorCode + ")" : msg + "(" + pMessage + ")", 2131886260, new RetryClickListener());
                    break;
                case 10010:
                case 10605:
                    msg = activity.getResources().getString(2131886258);
                    showInfoDialog(pMessage == null ? msg + "(" + errorCode + ")" : msg + "(" + pMessage + ")", 2131886276, new RetryClickListener());
                    break;
                // Two buttons: the positive one calls retryAccess through ReloadClickListener, and
                // the negative one runs the retry path.
                case 10600:
                case 10603:
                    msg = activity.getResources().getString(2131886257);
                    showAlertDialog(pMessage == null ? msg + "(" + errorCode + ")" : msg + "(" + pMessage + ")", 2131886331,
                            new ReloadClickListener(), new RetryClickListener());
                    break;
                case 21001:
                case 10602:
                    msg = activity.getResources().getString(2131886154);
                    showInfoDialog(pMessage == null ? msg + "(" + errorCode + ")" : msg + "(" + pMessage + ")", 2131886166, new RetryClickListener());
                    break;
                // Cancels listed items and shows the authentication dialog with a relogin button.
                // The state stays SHOW_DIALOG_STATE until the relogin recovery resets it.
                case 30000:

                    ShelfUtil.cancelListedItems();
                    showAuthErrorDialog(ShelfUtil.getAuthErrorMessage(activity,
                            pMessage == null ? String.valueOf(errorCode) : pMessage), 2131886633, 2131886638, new ReloginClickListener());

                    ToastManager.getInstance().dismiss();
                    return;

                // Unrecognised codes are logged and the gate is reopened, so they never block
                // later dialogs.
                default:
                    LogUtil2.logTagged("AccessControlManager", "checkAccessErr_err");
                    accessState = AccessState.INITIAL_VALUE;
                    ToastManager.getInstance().dismiss();
                    return;
            }
        }
        ToastManager.getInstance().dismiss();
    }

    /**
     * Maps a download failure reason to dialog data. The detail text comes from getReasonMessage
     * and is kept for every reason except 5. Reason 2 and unknown reasons return null, so no
     * dialog is shown. Reasons 10, 11, 12 and 16 become non-retryable access errors with codes
     * 10005, 10600, 10010 and 30000, keeping the default title and message.
     */
    public DownloadErrorInfo createErrorDialogInfo(String message, FailureReason reason, ErrorCallback errorCallback){

        DownloadErrorInfo errorInfo = new DownloadErrorInfo();
        errorInfo.setTitleRes(2131886327);
        errorInfo.setMessageRes(2131886146);
        errorInfo.setDetailMessage(getReasonMessage(reason.getReason()));

        switch ( reason.getReason() ){
            case 2:
                try {
                    // For reason 2, message is passed as the argument to the shelf reload.
                    // Database and shelf failures are only logged.
                    BookShelfDao.getInstance().reloadShelf(message);
                }catch ( DatabaseException|ShelfException e ){
                    LogUtil2.logExceptionDetail(e);
                }
                return null;
            case 19:
                errorInfo.setMessageRes(2131886148);
                errorInfo.setTitleRes(2131886327);
                errorInfo.setRetryable(true);
                break;
            case 7:
                errorInfo.setMessageRes(2131886148);
                errorInfo.setTitleRes(2131886327);
                errorInfo.setRetryable(true);
                break;
            case 20:
                // Loads the preference first so the stored storage mode is current. USER storage
                // gets one message, and every other mode gets another.
                ShelfDetailPreference preference = ShelfDetailPreference.getInstance();
                preference.load(MainApplication.getAppContext());
                ShelfDetailPreference.StorageMode storage = preference.getStorage();
                switch ( storage ) {
                    case USER:
                        errorInfo.setMessageRes(2131886149);
                        break;
                    default:
                        errorInfo.setMessageRes(2131886394);
                        break;
                }
                errorInfo.setTitleRes(2131886327);
                errorInfo.setRetryable(false);
                break;
            case 5:
                errorInfo.setMessageRes(2131886803);
                errorInfo.setTitleRes(2131886141);
                errorInfo.setRetryable(true);
                errorInfo.setDetailMessage(null);
                break;
            case 6:
                errorInfo.setMessageRes(2131886147);
                errorInfo.setTitleRes(2131886170);
                errorInfo.setRetryable(true);
                break;
            case 4:
                errorInfo.setMessageRes(2131886146);
                errorInfo.setTitleRes(2131886327);
                errorInfo.setRetryable(false);
                break;
            case 8:
                errorInfo.setMessageRes(2131886249);
                errorInfo.setTitleRes(2131886327);
                errorInfo.setRetryable(true);
                break;
            case 9:
                errorInfo.setMessageRes(2131886250);
                errorInfo.setTitleRes(2131886332);
                errorInfo.setRetryable(true);
                break;
            case 10:
                errorInfo.setRetryable(false);
                errorInfo.setAccessError(true);
                errorInfo.setErrorCode(10005);
                break;
            case 11:
                errorInfo.setRetryable(false);
                errorInfo.setAccessError(true);
                errorInfo.setErrorCode(10600);
                break;
            case 12:
                errorInfo.setRetryable(false);
                errorInfo.setAccessError(true);
                errorInfo.setErrorCode(10010);
                break;

            case 16:
                errorInfo.setRetryable(false);
                errorInfo.setAccessError(true);
                errorInfo.setErrorCode(30000);
                break;

            default:
                return null;
        }
        // Records this error's code. If the store reports it was not saved and already holds a
        // code, that code wins and forces a non-retryable access error. For example, reason 7 with
        // 10600 already stored returns access error 10600.
        if ( !ErrorStateStore.getInstance().saveErrorCode(String.valueOf(errorInfo.getErrorCode())) ) {
            String errorCode = ErrorStateStore.getInstance().getErrorCode();
            if (errorCode != null) {
                errorInfo.setErrorCode(Integer.parseInt(errorCode));
                errorInfo.setRetryable((false));
                errorInfo.setAccessError(true);
            }
        }
        // The callback receives the original message only when the info asks for it.
        if ( errorInfo.isCallbackRequired() ){
            errorCallback.onError(message);
        }
        return errorInfo;
    }

    /**
     * Gives detail text for reasons 5 to 12 and 16, read from the current activity's resources.
     * Any other reason returns null, so its dialog has no detail line.
     */
    public String getReasonMessage(int reason){

        String reasonMessage = null;
        Activity activity = CommonEnvironment.getCurrentActivity();
        switch ( reason ){

            case 5:
                reasonMessage = activity.getResources().getString(2131886280);
                break;
            case 6:
                reasonMessage = activity.getResources().getString(2131886281);
                break;
            case 7:
                reasonMessage = activity.getResources().getString(2131886282);
                break;
            case 8:
                reasonMessage = activity.getResources().getString(2131886283);
                break;
            case 9:
                reasonMessage = activity.getResources().getString(2131886284);
                break;
            case 10:
                reasonMessage = activity.getResources().getString(2131886285);
                break;
            case 11:
                reasonMessage = activity.getResources().getString(2131886286);
                break;
            case 12:
                reasonMessage = activity.getResources().getString(2131886287);
                break;
            case 16:
                reasonMessage = activity.getResources().getString(2131886639);
                break;
        }

        return reasonMessage;
    }

    /**
     * Runs on the caller's thread, normally the UI thread from the relogin button. It shows
     * progress, stops sync, clears the stored user id and session with empty strings, then queues
     * message 1 so finishShelfRecovery runs after this method returns.
     */
    public void relogin(){
        Activity activity = CommonEnvironment.getCurrentActivity();
        if ( activity instanceof BSFragmentActivity ) {
            BSFragmentActivity mainActivity = (BSFragmentActivity)activity;
            mainActivity.showProgressDialog();
	        mainActivity.stopSyncListener();
            mainActivity.showSyncDialog();
        }

        AccountManager.getInstance().setEncryptedUserId("");
        try {
            StoreApiClient.getInstance().restoreSession("");
        } catch ( ConfigException e ) {
            e.printStackTrace();
        }

        handler.sendEmptyMessage(1);
    }

    /**
     * Reconnects with the current session synchronously on the calling thread. If the request
     * finished with an access code, a new access-error dialog is shown. If it finished otherwise,
     * an info dialog shows the error text or a generic text. If it did not finish, no dialog is
     * shown. Exceptions give the generic text with the default title.
     */
    public void retryAccess(){
        RequestState session = StoreApiClient.getInstance().getSession();
        Activity activity = MainApplication.getCurrentActivity();
        context = activity.getApplicationContext();

		
		// Defaults used by the finished and exception paths. The not-finished branch clears both.
		int titleId = 2131886303;
		int showDialog = 1;
        String retryMessage;
		try {
			StoreApiClient.getInstance().connectTerminal(session);
			if ( session.isFinished() ) {
                int code = extractAccessErrorCode(session);
                if ( code != 0 ) {
                    // The gate is still SHOW_DIALOG_STATE from the dialog that led here. It is
                    // reopened so showAccessError does not ignore the new code. This path returns
                    // before resetStates, so the new dialog's state is kept.
                    accessState = AccessState.INITIAL_VALUE;
                    showAccessError(code, callingType, null);
                    return;
                }
                ViewerState viewerState = session.getErrorInfo();
				if ( viewerState == null ) {
                    retryMessage = context.getString(2131886290);
				} else {
                    // The info dialog shows the text the error info returns from getBookmark.
                    retryMessage = viewerState.getBookmark();
				}
			} else {
                titleId = 0;
                showDialog = 0;
                retryMessage = null;
			}
		} catch (ShelfException e) {
			LogUtil2.logExceptionDetail(e);
            retryMessage = activity.getResources().getString(2131886290);
		} catch (ApiException2 e) {
			LogUtil2.logExceptionDetail(e);
            retryMessage = activity.getResources().getString(2131886290);
		} catch (IOException e) {
			LogUtil2.logExceptionDetail(e);
            retryMessage = activity.getResources().getString(2131886290);
		}
		// Stopping sync and resetStates run on every path except the early access-error return.
		if ( showDialog != 0 ) {
            showInfoDialog(retryMessage, titleId, null);
		}
		if (activity instanceof BSFragmentActivity) {
            BSFragmentActivity mainActivity = (BSFragmentActivity)activity;
            mainActivity.stopSyncListener();
		}
		resetStates();
	}

    /**
     * Sets the code that handler message 0 reads, without showing any dialog.
     */
    public void setErrorCode(int pErrorCode){
        errorCode = pErrorCode;
    }


    /**
     * Posts to the UI thread, records the analytics event when the dialog is built, and keeps it
     * in errorDialog so dismissDialogs can cancel it.
     */
    public void showAuthErrorDialog(final String msg, final int titleId, final int messageButtonId,
                                     final DialogInterface.OnClickListener onPosiClickListener) {

        CommonEnvironment.getCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AnalyticsTracker.getInstance().trackEvent("dialog_authentication_error");
                errorDialog = new HtmlMessageDialog(CommonEnvironment.getCurrentActivity(), titleId, msg,
                        messageButtonId, onPosiClickListener, false);
            }
        });
    }

    /**
     * Assumes the current activity is the shelf detail config screen; any other activity makes the
     * cast throw ClassCastException. Result code 2 is always used, and the outcome goes in the
     * push_result extra.
     */
    public void finishWithResult(int resultCode){
        BSShelfDetailConfigActivity currentActivity = (BSShelfDetailConfigActivity) CommonEnvironment.getCurrentActivity();
        Intent intent = new Intent();
        intent.putExtra("push_result", resultCode);
        currentActivity.setResult(2, intent);
        currentActivity.finish();
    }

    /**
     * Used by createErrorDialogInfo to pass back the original message when the error info asks for
     * a callback.
     */
    public interface ErrorCallback {
        void onError(String message );
    }


    /**
     * Positive or retry action. The bookshelf screen logs out and recovers through
     * startPracticeThread. The config screen finishes with a push result, and an unset calling
     * type is only logged.
     */
    private class RetryClickListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface di, int i1) {
            switch ( getCallingType() ) {
                case BOOKSHELF_CALLING:
                    startPracticeThread();
                    break;
                case BOOKCONFIG_CALLING:
                    // While push is already being enabled, the screen finishes at once with 0.
                    // Otherwise the current push setting is applied again, and the screen finishes
                    // with 0 on finish or success and -1 on failure.
                    if ( PushControl.isEnabling() ) {
                        finishWithResult(0);
                    } else {
                        PushControl.setEnablePush(PushControl.isPushEnabled(), new PushControl.PushCallback(){

                            @Override
                            public void onFinished() {
                                finishWithResult(0);
                            }

                            @Override
                            public void onFailed() {
                                finishWithResult(-1);
                            }

                            @Override
                            public void onSucceeded() {
                                finishWithResult(0);
                            }
                        });
                    }
                    break;
                default:
                    LogUtil2.logTagged("AccessControlManager", "OnClickListener_Err");
                    break;
            }
        }
    }

    /**
     * Retries the server call through retryAccess on the dialog's thread.
     */
    private class ReloadClickListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface di, int i1) {

            retryAccess();
        }
    }

    /**
     * Records the tap before relogin, so the event is logged even if relogin fails.
     */
    private class ReloginClickListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface di, int i1) {

            AnalyticsTracker.getInstance().trackEvent("tap_relogin_button");

            relogin();
        }
    }

}
