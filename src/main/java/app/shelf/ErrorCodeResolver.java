package app.shelf;

import android.app.Activity;

import app.dialog.ErrorDialog;
import app.util.LogUtil2;

import jp.telbevo.reader.R;

/**
 * Turns the store's error answers into codes and shows them. Access errors (login, membership)
 * go to AccessControlManager's dialog; other errors of a screen, and failed bookmark or marker
 * syncs, are shown as an error dialog with their code. An error that arrives while no screen can
 * show it is kept as pending until the next viewer screen takes it.
 */
public class ErrorCodeResolver {

    public static final int NO_ERROR_CODE = -1;

    private static final ErrorCodeResolver INSTANCE = new ErrorCodeResolver();

    private static int pendingErrorCode = NO_ERROR_CODE;
    private static String pendingStoreUrl = null;

    public static ErrorCodeResolver getInstance() {
        return INSTANCE;
    }

    public static ErrorCodeResolver getResolver() {
        return INSTANCE;
    }

    public static synchronized int getPendingErrorCode() {
        return pendingErrorCode;
    }

    public static synchronized String getPendingStoreUrl() {
        return pendingStoreUrl;
    }

    public static synchronized void setPendingError(int errorCode, String storeUrl) {
        pendingErrorCode = errorCode;
        pendingStoreUrl = storeUrl;
    }

    public static synchronized void clear() {
        pendingErrorCode = NO_ERROR_CODE;
        pendingStoreUrl = null;
    }

    /**
     * The numeric code at the start of an error answer ("30000", "10005:message"); 0 when it has
     * none.
     */
    public int resolveErrorCode(String error) {
        if (error == null) {
            return 0;
        }
        String text = error.trim();
        int end = 0;
        while (end < text.length() && Character.isDigit(text.charAt(end))) {
            end++;
        }
        if (end == 0) {
            return 0;
        }
        try {
            return Integer.parseInt(text.substring(0, end));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Shows an error of the store on activity; detail is the message or store URL that came with it. */
    public void showError(Activity activity, int errorCode, String detail) {
        if (AccessControlManager.isAccessErrorCode(errorCode)) {
            AccessControlManager.getInstance().showAccessError(errorCode,
                    AccessControlManager.CallingType.BOOKSHELF_CALLING, detail);
            return;
        }
        if (activity == null || activity.isFinishing()) {
            setPendingError(errorCode, detail);
            return;
        }
        String message = activity.getString(R.string.exception_server_message) + " (" + errorCode + ")";
        if (detail != null && detail.length() > 0 && !detail.startsWith("http")) {
            message = detail + " (" + errorCode + ")";
        }
        new ErrorDialog(activity, R.string.error_dialog_title, message, R.string.DL_btn_ok, null);
    }

    /**
     * Shows a failed sync. kind says what was synced (2 the reading position, 12 and 16
     * bookmarks, 20 and 26 markers); errorCode is the store's answer.
     */
    public void showSyncError(Activity activity, int kind, int errorCode) {
        LogUtil2.logTagged("ErrorCodeResolver", "sync error kind=" + kind + " code=" + errorCode);
        if (AccessControlManager.isAccessErrorCode(errorCode)) {
            AccessControlManager.getInstance().showAccessError(errorCode,
                    AccessControlManager.CallingType.BOOKCONFIG_CALLING, null);
            return;
        }
        if (activity == null || activity.isFinishing()) {
            setPendingError(errorCode, null);
            return;
        }
        new ErrorDialog(activity, R.string.error_dialog_title,
                activity.getString(R.string.viewer_information_system_sync_bookmark_failed) + " (" + errorCode + ")",
                R.string.DL_btn_ok, null);
    }

    /**
     * The end of a bookmark or marker sync: 0 is success, 3 an inquiry that found nothing to sync
     * (MarkerSyncController.endMarkerInquiry).
     */
    public void handleSyncResult(Activity activity, int kind, int control) {
        if (control == 0 || control == 3) {
            LogUtil2.logTagged("ErrorCodeResolver", "sync done kind=" + kind);
            return;
        }
        showSyncError(activity, kind, control);
    }
}
