/*
 * Downloads the font files for the chosen faces through the shared FontManager and reports
 * progress in a progress dialog that cannot be cancelled with the back key. The constructor turns
 * each face into two item names, configures the dialog without showing it, and calls
 * startDownload. If starting fails, a DownloadWaitThread polls for the font service and posts its
 * result to the handler, which retries once or reports failure. DownloadListener callbacks update
 * the shared status field, and status decides whether the dialog's single button cancels the
 * download or unregisters the listener. Each failure deletes the chosen faces' font files and
 * shows either an access error or an error dialog.
 */
package fontdialog;

import app.shelf.AccessControlManager;
import app.shelf.AccessControlManager.CallingType;
import app.shelf.CommonEnvironment;
import app.shelf.FontDownloadListener;
import app.shelf.FontManager;
import app.shelf.RequestState;

import app.dialog.ErrorDialog;
import app.dialog.ProgressDialog;

import app.model.ParcelableItem;

import app.preference.ErrorStateStore;

import app.util.LogUtil2;
import app.util.TukushiFonts;

import app.exception.ApiException2;
import app.exception.DatabaseException;
import app.exception.DownloadException2;
import app.exception.ShelfException;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.telbevo.reader.R;
import jp.telbevo.reader.service.common.FailureReason;
import jp.telbevo.reader.shelf.BSFragmentActivity;
import jp.telbevo.reader.viewer.config.ViewerSettings.FontFace;

/**
 * フォントをダウンロードし、進捗ダイアログを表示するクラス.
 */

public class FontDownloadController {

    /** フォントダウンロード状態のステータス. */
    enum DownloadStatus {
        /**
         * DLFONT_CANCEL is the initial value and means the download is still running.
         * cancelDownloadProgress uses it to choose cancelling over unregistering.
         */
        DLFONT_CANCEL, DLFONT_FAILURE, DLFONT_FINISH,
    };

    /** ダイアログの表示状態を保持するクラス. */
    private class FontProgressDialog extends ProgressDialog {
        /**
         * Tracks visibility separately from the base class. It is set true only at the end of show
         * and set false in hide and onCreate, and isShowing returns this flag rather than the
         * window state.
         */
        private boolean showing = false;

        /**
         * コンストラクタ.
         *
         * @param context コンテキスト
         * @param theme テーマ
         */
        public FontProgressDialog(Context context, int theme) {
            super(context, theme);
        }

        @Override
        public void hide() {
            super.hide();
            showing = false;
        }

        @Override
        public boolean isShowing() {
            return showing;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            showing = false;
            try {
                // Hides the numeric and percent labels, leaving the bar and the message. If the
                // views cannot be reached, the exception is only logged and the dialog still
                // opens.
                getProgressNumberView().setVisibility(View.GONE);
                getProgressPercentView().setVisibility(View.GONE);
            } catch (Exception ex) {
                LogUtil2.logExceptionDetail(ex);
            }
            // With this flag the back key and outside touches do not close the dialog, leaving the
            // positive button as the way out.
            setCancelable(false);
        }

        @Override
        public void onDetachedFromWindow() {
            LogUtil2.logTagged("DLFontsDialog", "##### onDetachedFromWindow enter.");
            super.onDetachedFromWindow();

            try {
                // Every time the dialog leaves the window, including after OK on a finished
                // download, the font manager is told to cancel downloads. Any exception is only
                // logged.
                fontManager.cancelDownloads();
            } catch (DownloadException2 e) {
                LogUtil2.logExceptionDetail(e);
            } catch (DatabaseException e) {
                LogUtil2.logExceptionDetail(e);
            } catch (ShelfException e) {
                LogUtil2.logExceptionDetail(e);
            }

        }

        @Override
        public void setMessage(CharSequence message) {
            super.setMessage(message);
            LogUtil2.logTagged("DLFontsDialog", "##### ProgressDialogCustomInApp message = " + message);
        }

        @Override
        public void show() {
            // Resets the bar to zero before each show, so a reshown dialog does not start from an
            // earlier value.
            setProgress(0);
            super.show();
            showing = true;
        }
    }

    /** フォントダウンロードの進捗を受け取るリスナー. */
    private class DownloadListener implements FontDownloadListener {
        /** ダウンロード対象のフォント数. */
        private int totalFontCount = -1;

        @Override
        public void onFailed(ParcelableItem aDLItem, FailureReason aReason) {
            LogUtil2.logTagged("DLFontsDialog", "FontProgressListener failedDownload.");
            // showFailureMessage runs before status becomes DLFONT_FAILURE. A later onCompleted
            // then sees the failure and leaves the failure text and button in place.
            showFailureMessage(aReason);
            status = DownloadStatus.DLFONT_FAILURE;
        }

        @Override
        public void onStarted(ParcelableItem aDLItem) {
            LogUtil2.logTagged("DLFontsDialog", "FontProgressListener beginDownload.");
        }

        @Override
        public void onCompleted() {
            LogUtil2.logTagged("DLFontsDialog", "FontProgressListener endDownload.");
            // The bar is filled to 100 even after a failure. Only the success text and the
            // relabelled OK button depend on status.
            progressDialog.setProgress(100);

            if (status != DownloadStatus.DLFONT_FAILURE) {
                progressDialog.setMessage(context.getString(R.string.dl_msg_success));
                progressDialog.setIndeterminate(false);
                Button aCButton = progressDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                aCButton.setText(context.getString(R.string.btn_ok));
                aCButton.setEnabled(true);
                // From now on the same button unregisters the listener instead of cancelling the
                // download.
                status = DownloadStatus.DLFONT_FINISH;
            }
        }

        @Override
        public void onProgress(ParcelableItem aDLItem, long aDlsize) {
            LogUtil2.logTagged("DLFontsDialog", "FontProgressListener progressDownload.");
            // Items are matched by text name. The matched item's timestamp field is reused to
            // store aDlsize, and the stored values of all items are summed. For example, with four
            // items where two have stored 1, the calculation is 2 / 4 * 100 = 50.
            long fontCount = 0;
            if (fontList != null) {
                for (Iterator i = fontList.iterator(); i.hasNext();) {
                    ParcelableItem item = (ParcelableItem) i.next();
                    if (aDLItem.getText().compareTo(item.getText()) == 0) {
                        item.setTimestamp(aDlsize);
                    }
                    fontCount += item.getTimestamp();
                }
                int percent = (int) (((double) fontCount / (double) totalFontCount) * 100.0);
                LogUtil2.logTagged("DLFontsDialog", " downloaded font file num is : " + fontCount
                        + " / " + totalFontCount + "(" + percent + "%)");
                // The value is passed straight to the bar because the constructor set its maximum
                // to 100.
                setProgressValue(percent);
            }
        }

        /**
         * ダウンロード対象のフォント一覧を受け取る.
         *
         * @param fontItem
         *            フォントダウンロードアイテムリスト
         */
        @Override
        public void information(List fontItem) {
            LogUtil2.logTagged("DLFontsDialog", "FontProgressListener information.");
            // Replaces the list built in the constructor with a copy of what the manager reports.
            // Later progress matching and the handler's retry both use this copy.
            fontList = new ArrayList(fontItem);
            totalFontCount = fontList.size();
        }
    }

    private Context context = null;
    private Thread downloadThread = null;

    private FontManager fontManager = null;

    private ArrayList fontList = null;

    /**
     * Holds the FontFace values passed in. showFailureMessage reads it again to decide which
     * faces' files to remove.
     */
    ArrayList fontTypes = null;

    private DownloadStatus status = DownloadStatus.DLFONT_CANCEL;
    private FontProgressDialog progressDialog = null;
    /**
     * Prevents showFailureMessage from showing a second error while one is up. It is cleared once
     * the access error has been handed off, or when the error dialog's OK is pressed.
     */
    private boolean downloading = false;

    /** スレッドハンドラーメッセージ. */
    private Handler handler = new Handler() {
        /** {@inheritDoc} */
        @Override
        public void handleMessage(Message aMessage) {
            LogUtil2.logTagged("DLFontsDialog", "## Thread finished!! " + aMessage.what);
            downloadThread = null;
            // what is 1 when the wait thread gave up or was interrupted, and 0 when the service
            // became available. If the retry fails, the failure is shown with reason 0, which
            // falls to the default case, and no new wait thread is started, so there is at most
            // one retry.
            if (aMessage.what != 0) {
                FailureReason reason = new FailureReason();
                reason.setReason(0);
                showFailureMessage(reason);
            } else {
                LogUtil2.logTagged("DLFontsDialog", "retry to start download.");
                if (!startDownload(fontList)) {
                    FailureReason reason = new FailureReason();
                    reason.setReason(0);
                    showFailureMessage(reason);
                }
            }
        }
    };

    /**
     * コンストラクタ.
     *
     * @param context
     *            コンテキスト
     * @param fontTypes
     *            ダウンロードするフォントの種類
     *
     */
    public FontDownloadController(Context context, ArrayList fontTypes) {
        this.context = context;
        this.fontList = new ArrayList();

        this.fontTypes = fontTypes;

        // Each Mincho or Gothic entry adds two item names. Any other value adds nothing, and a
        // face listed twice adds its pair twice.
        for (int i = 0; i < this.fontTypes.size(); i++) {

            try {
                if (this.fontTypes.get(i) == FontFace.TUKUSHI_MINCHO) {
                    fontList.add(new ParcelableItem("BL-TsukuMinPr6N-RB"));
                    fontList.add(new ParcelableItem("BLMW4GAIJI"));
                }

                if (this.fontTypes.get(i) == FontFace.TUKUSHI_GOTHIC) {
                    fontList.add(new ParcelableItem("BL-TsukuGoPr6N-M"));
                    fontList.add(new ParcelableItem("BLGW4GAIJI"));
                }
            } catch (Exception e) {
                LogUtil2.logExceptionDetail(e);
            }
        }

        // fontManager is always null at this point because of its field initializer, so the
        // singleton is always fetched.
        if (fontManager == null) {
            fontManager = FontManager.getInstance();
        }

        progressDialog = new FontProgressDialog(context, R.style.ShelfTheme_Dialog);
        progressDialog.setMessage(context.getString(R.string.dl_msg_progress));
        progressDialog.setProgressStyle(1);
        progressDialog.setIndeterminate(false);
        progressDialog.setProgress(0);
        // A maximum of 100 lets setProgressValue pass the percentage directly.
        progressDialog.setMax(100);
        // This one positive button acts as Cancel during the download and is relabelled OK after
        // success or failure. cancelDownloadProgress chooses its action from status.
        progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, context
                .getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                LogUtil2.logTagged("DLFontsDialog", "OnClickListener onClick enter.");
                cancelDownloadProgress();
            }
        });

        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                LogUtil2.logTagged("DLFontsDialog", "OnCancelListener onCancel enter.");
                cancelDownloadProgress();
            }
        });

        // An empty list starts neither a download nor a wait thread. If starting fails, the wait
        // thread takes over and retries through the handler.
        if (fontList != null && fontList.size() > 0 && !startDownload(fontList)) {
            LogUtil2.logVerbose("DLFontsDialog", "Error. Font download is failed.");
            downloadThread = new DownloadWaitThread();
            downloadThread.start();
        }
    }

    /**
     * ダウンロード中にダウンロード処理のキャンセル実行処理をを呼び出します.
     */
    private void cancelDownloadProgress() {
        LogUtil2.logTagged("DLFontsDialog", "cancelDownloadProgress enter.");

        try {
            LogUtil2.logTagged("DLFontsDialog", "mFontsDLStatus = " + status);
            // status only ever holds these three values, so every case is covered. While running,
            // the download is cancelled; once it has finished or failed, only the listener is
            // removed.
            switch (status) {
                case DLFONT_CANCEL:
                    fontManager.cancelDownloads();
                    break;
                case DLFONT_FAILURE:
                case DLFONT_FINISH:
                    fontManager.unregisterListener();
                    break;
            }
        } catch (DownloadException2 e) {
            LogUtil2.logExceptionDetail(e);
        } catch (DatabaseException e) {
            LogUtil2.logExceptionDetail(e);
        } catch (ShelfException e) {
            LogUtil2.logExceptionDetail(e);
        }
    }

    /**
     * ダウンロードに失敗した理由を表示するダイアログを表示.
     *
     * @param aReason
     *            失敗した理由
     */
    private void showFailureMessage(FailureReason aReason) {

        File file = null;
        try {
            // If the directory lookup throws, file stays null and no files are deleted.
            file = CommonEnvironment.getEnvironmentModel().getFontDirectory();
        } catch (ShelfException e) {
            LogUtil2.logExceptionDetail(e);
        } catch (ApiException2 e1) {
            LogUtil2.logExceptionDetail(e1);
        }
        // ディレクトリ内削除
        if (null != file) {
            if (file.exists() && file.isDirectory()) {
                // The removal for each chosen face runs once for every directory entry. For
                // example, three entries with both faces call removeFontFiles six times, and an
                // empty directory causes no removal.
                File[] listFiles = file.listFiles();
                for (int i = 0; i < listFiles.length; i++) {
                    for (int j = 0; j < this.fontTypes.size(); j++) {
                        if (fontTypes.get(j) == FontFace.TUKUSHI_MINCHO) {
                            TukushiFonts.removeFontFiles(context, FontFace.TUKUSHI_MINCHO);
                        }
                        if (fontTypes.get(j) == FontFace.TUKUSHI_GOTHIC) {
                            TukushiFonts.removeFontFiles(context, FontFace.TUKUSHI_GOTHIC);
                        }
                    }
                }
            }
        }

        // These defaults apply whenever a case leaves them unchanged: error code 0, the
        // network-error message, and showError set to true.
        int errorCode = 0;
        String message = AccessControlManager.getInstance().getReasonMessage(aReason.getReason());
        int messageId = R.string.error_retrieve_network_error_after_logging;
        int titleID = 2131886327;
        boolean showError = true;
        boolean showAccessError = false;

        switch (aReason.getReason()) {
            // Reason 1 is treated as completion: the bar is full, OK is enabled, and no error is
            // shown unless the cached-code check below turns one on.
            case 1:
                progressDialog.setMessage(context.getString(2131886211));
                progressDialog.setProgress(100);
                progressDialog.setIndeterminate(false);
                Button aCButton = progressDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                aCButton.setText(context.getString(R.string.btn_ok));
                aCButton.setEnabled(true);
                showError = false;
                break;
            case 5:
            case 15:
                messageId = 2131886253;
                titleID = 2131886328;
                break;
            case 6:
                messageId = 2131886147;
                titleID = 2131886170;
                break;
            case 7:
                messageId = 2131886148;
                break;
            case 8:
                messageId = 2131886249;
                break;
            // Reasons 10, 11, 12 and 16 map to fixed error codes that are shown through
            // AccessControlManager instead of the error dialog.
            case 10:
                errorCode = 10005;
                showAccessError = true;
                break;
            case 11:
                errorCode = 10600;
                showAccessError = true;
                break;
            case 12:
                errorCode = 10010;
                showAccessError = true;
                break;
            case 13:
                messageId = 2131886351;
                break;
            case 14:
                messageId = 2131886352;
                break;
            case 16:
                errorCode = 30000;
                showAccessError = true;
                break;

            default:
                messageId = 2131886290;
                titleID = 2131886303;
                break;
        }

        // エラーコードが未定義の場合。
        boolean errType = ErrorStateStore.getInstance().isKnownErrorCode(String.valueOf(errorCode));
        // An error code that ErrorStateStore does not recognise is replaced by the cached code
        // when one exists. That forces the access-error path, even for reason 1.
        if (!errType) {
            String cachedErrorCode = ErrorStateStore.getInstance().getErrorCode();
            if (cachedErrorCode != null) {
                // キャッシュにエラーコードがある場合。
                errorCode = Integer.parseInt(cachedErrorCode);
                showError = true;
                showAccessError = true;
            }
        }

        // The progress dialog is switched to its failed state before either error path runs, with
        // the bar reset to zero.
        if (showError && !downloading) {
            downloading = true;
            progressDialog.setMessage(context.getString(R.string.dl_msg_failed));
            progressDialog.setIndeterminate(false);
            progressDialog.setProgress(0);
            Button aCloseButton = progressDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            aCloseButton.setText(context.getString(R.string.btn_ok));
            aCloseButton.setEnabled(true);

            if (showAccessError) {
                // The progress dialog is dismissed before the access error is shown. resetView
                // runs only when the context is the bookshelf activity, and that choice also sets
                // the calling type.
                progressDialog.dismiss();

                CallingType ct;
                if (context instanceof BSFragmentActivity) {
                    ((BSFragmentActivity) context).resetView();
                    ct = CallingType.BOOKSHELF_CALLING;
                } else {
                    ct = CallingType.BOOKCONFIG_CALLING;
                }
                AccessControlManager.getInstance().showAccessError(errorCode, ct, message);

                downloading = false;
            } else {
                if (message != null) {
                    // The reason text from AccessControlManager is appended in parentheses, so
                    // message text "X" with reason "Y" becomes "X(Y)".
                    message = context.getResources().getString(messageId) + "(" + message + ")";
                } else {
                    message = context.getResources().getString(messageId);
                }
                new ErrorDialog(context, titleID, message,
                        R.string.btn_ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Clears the guard only when the user acknowledges the error dialog.
                        downloading = false;
                    }

                }, null, false, true);
            }
        }
    }

    /** サービスの取得を待機して結果をハンドラーに通知するスレッド. */
    private class DownloadWaitThread extends Thread {

        /** {@inheritDoc} */
        @Override
        public synchronized void run() {
            // Starts at 0, meaning the service is available. It becomes 1 after three null checks
            // in a row or on interruption.
            int result = 0;
            Message message = new Message();

            try {
                // サービスが取得できるまで短い間隔をあけて最大3回待機する。
                int aCount = 0;
                // Checks FontManager.getService up to three times and waits 120 ms after each null
                // result. wait requires the object's monitor, which is why run is synchronized.
                for (aCount = 0; aCount < 3; aCount++) {
                    if (FontManager.getService() == null) {
                        LogUtil2.logTagged("DLFontsDialog", "download failed, wait a few moments... "
                                + aCount);
                        wait(120);
                    } else {
                        break;
                    }
                }

                if (aCount >= 3) {
                    result = 1;
                }
            } catch (InterruptedException e) {
                LogUtil2.logExceptionDetail(e);
                result = 1;
            }

            message.what = result;
            // Posting to the handler moves the retry or failure report off this worker thread.
            handler.sendMessage(message);
            LogUtil2.logTagged("DLFontsDialog", "BindingHandler sendMessage what = " + result);
        }

    }

    /**
     * ダウンロードを開始.
     *
     * @param aDownloadList
     *            ダウンロードリスト
     * @return true:開始できた場合
     */
    private boolean startDownload(ArrayList aDownloadList) {
        boolean result = false;
        try {
            FontDownloadListener listener = new DownloadListener();
            // A new listener is registered on every attempt, including the handler's retry.
            fontManager.registerListener(listener);

            RequestState state = new RequestState();
            fontManager.startDownloads(state, aDownloadList);
            // true only means startDownloads returned without an exception. Later failures arrive
            // through onFailed.
            result = true;

        } catch (DownloadException2 ex) {
            LogUtil2.logExceptionDetail(ex);
            result = false;

        } catch (ShelfException ex) {
            LogUtil2.logExceptionDetail(ex);
            result = false;
        }

        return result;
    }

    /**
     * プログレスダイアログに進捗を設定します.
     *
     * @param progress
     *            進捗
     */
    private void setProgressValue(int progress) {

        progressDialog.setProgress(progress);
        // At 100 the bar switches to indeterminate until onCompleted arrives, and onCompleted
        // switches it back off.
        if (100 == progress) {
            progressDialog.setIndeterminate(true);
        }
    }

    /**
     * The constructor only builds the dialog, so callers must show the dialog returned here.
     */
    public ProgressDialog getDialog() {
        return this.progressDialog;
    }
}
