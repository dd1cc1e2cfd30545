/*
 * Shows a download's progress in a progress dialog and keeps it in step with a download run
 * elsewhere, talking to it only through broadcasts. onCreate registers a receiver for two
 * package-prefixed actions. One carries download events (show, hide, sizes, bytes, completion,
 * error); the other asks for an alert or confirm dialog. Outgoing events go through
 * sendDownloadAction, tagged with the title, volume, contents and download type taken from the
 * arguments set by newInstance. The progress dialog sits in a static field shared by all
 * instances. The flags busy, dismissRequested, keepDialogOpen and dialogPending coordinate the
 * lifecycle calls, the receiver and the thread that opens the shelf.
 */
package app.dialog;

import app.analytics.AnalyticsTracker;
import app.exception.DatabaseException;
import app.exception.ShelfException;
import app.shelf.AccessControlManager;
import app.shelf.ActionReceiverRegistrar;
import app.shelf.BookShelfDao;
import app.shelf.DownloadErrorInfo;
import app.util.LogUtil2;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import jp.telbevo.reader.R;
import jp.telbevo.reader.service.common.FailureReason;
import jp.telbevo.reader.shelf.BSFragmentActivity;
import jp.telbevo.reader.shelf.ShelfUtil;
import jp.telbevo.reader.store.WebPageViewActivity;
import jp.telbevo.reader.viewer.ViewerContents;

/**
 * ダウンロード進捗を表示する DialogFragment
 */
public class DownloadProgressFragment extends DialogFragment {

    /**
     * Keys into the arguments bundle. onCreateDialog reads the title, volume and name, and
     * sendDownloadAction copies title, volume, contents and download type into each outgoing
     * broadcast.
     */
    public static String titleIdKey = "titleId";
    public static String volNoKey = "volNo";
    public static String contentsIdKey = "contentsId";
    public static String downloadTypeKey = "downloadType";
    /**
     * Static, so one dialog is shared by every instance and is reachable from getProgressDialog.
     * onCreateDialog dismisses any earlier one before building a new one, and onDestroyView and
     * onDestroy clear it.
     */
    private static ProgressDialog progressDialog;
    public static String titleNameKey = "titleName";
    public static int progressState = 0;
    public static int dialogTypeAlert = 2;
    public static int dialogTypeProgress = 3;

    /**
     * Supplied by setResultIntent and broadcast on cancel, on pause while showing, and before
     * opening the shelf, so it must be set before any of these happen.
     */
    private Intent resultIntent = null;

    /**
     * Registered in onCreate. onPause unregisters and nulls it when it puts the dialog aside, so
     * onDestroy unregisters it only if it is still held.
     */
    private BroadcastReceiver actionReceiver = null;

    private String contentsIdValue = null;

    private String volumeNo = null;

    /**
     * Total size from the sizes event, 0 until that arrives. updateProgress ignores byte counts
     * while it is 0, which also keeps its division from dividing by zero.
     */
    private long contentsSize = 0;

    /**
     * dialogPending is set by onCreateDialog and cleared by the first onResume that shows the
     * dialog. dismissRequested marks that closing has begun, which stops the shelf thread and the
     * pause handling.
     */
    private boolean dialogPending = false;
    private boolean dismissRequested = false;

    /** 再開時の表示を行う。 */
    private boolean keepDialogOpen = false;
    /**
     * True while an error, auth or alert dialog is on screen. showErrorDialog and alert requests
     * do nothing while it holds, and show events for the progress dialog clear it.
     */
    private boolean busy = false;
    private ErrorDialog errorDialog = null;
    private ConfirmDialog confirmDialog = null;
    protected HtmlMessageDialog authDialog = null;

    /**
     * Full title name from the arguments, empty if none; the dialog shows a shortened form of it.
     */
    private String titleText = "";

    /**
     * Keeps a second dialog from being stacked over an open confirm dialog.
     */
    private boolean isConfirmShowing(){
        if (confirmDialog != null && confirmDialog.isShowing()){
            return true;
        }
        return false;
    }

    /**
     * Setting dismissRequested first makes a pending shelf thread and onPause skip their work.
     * Action 2 is broadcast only while the progress dialog is visible. With hold, the fragment
     * stays and keepDialogOpen is raised for isRetryRequired; otherwise the fragment is dismissed
     * at once.
     */
    private void dismissDialog(boolean hold){
        dismissRequested = true;
        if (progressDialog != null && progressDialog.isShowing()) {
            sendDownloadAction(getActivity(), 2);
        }
        if (hold){
            keepDialogOpen = true;
        }else{
            dismissSafely();
        }
    }

    private void openShelfAndClose(){
        startShelfActivity();
    }

    /**
     * Maps a byte count onto the bar's scale: with max 100 and contentsSize 2000, 500 bytes gives
     * 500*100/2000 = 25. Values of 5 or below are skipped because the bar starts at 5, and values
     * equal to the current one are skipped too.
     */
    private void updateProgress(Long p){
        if(0 < contentsSize){
            int percent = (int)((p * progressDialog.getMax2()) / contentsSize);
            if(progressDialog.getProgress2() != percent){
                if(percent > 5){
                    progressDialog.setProgress( percent );
                    // コンテンツサイズまで達したらキャンセルボタンを無効にする。
                    if(progressDialog.getMax2() <= percent ){
                        // An indeterminate bar also tells onPause that the transfer has finished,
                        // so onPause dismisses the fragment instead of holding it.
                        progressDialog.setIndeterminate( true );
                        progressDialog.getButton(ProgressDialog.BUTTON_POSITIVE).setEnabled(false);
                        setCancelable(false);
                    }
                }
            }
        }
    }

    /**
     * The resume value is used as the bar position as it stands, with a floor of 5: a resume of 0
     * shows 5.
     */
    private void initProgress(Long c, Long resume){
        contentsSize = c;
        progressDialog.setProgress( Math.max( resume.intValue(), 5 ) );
    }


    /**
     * The arguments must hold the keys above, and onCreateDialog parses the volNo value as an int.
     */
    static public DownloadProgressFragment newInstance(Bundle bundle) {
        DownloadProgressFragment dialog = new DownloadProgressFragment();

        dialog.setArguments(bundle);

        return dialog;
    }

    /**
     * Runs on a new thread, so dismissRequested is checked when the thread runs: a cancel or error
     * that lands first stops it from broadcasting and from opening the shelf.
     */
    private void startShelfActivity(){

        new Thread(new Runnable(){
            public void run(){
                // 中止指示がきていないことを確認。
                if (!dismissRequested){
                    // resultIntent must already be set, since it is given this extra and then
                    // broadcast.
                    resultIntent.putExtra("coupon_from", ViewerContents.ContentSource.FROM_STORE);
                    getActivity().sendBroadcast(resultIntent);
                    // 書籍一覧画面を直接開く。
                    Intent bsIntent = new Intent(getActivity(), BSFragmentActivity.class );
                    // Reorder-to-front brings an existing shelf activity forward instead of
                    // starting a new one, and the transition slides it in from the left.
                    bsIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(bsIntent);
                    getActivity().overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);

                    dismissSafely();
                }
            }
        }).start();
    }

    /**
     * ダイアログを閉じる。
     */
    public void onDialogClosed(){
        dismissDialog(false);
    }

    /**
     * ダイアログを破棄する。
     */
    public void dismissSafely(){
        // Allowing state loss lets this run from broadcasts, click handlers and the shelf thread
        // even after the activity has saved its state.
        dismissAllowingStateLoss();
    }

    /**
     * エラーダイアログを表示する。
     */
    public void showErrorDialog(String titleId, FailureReason r){
        // Set first so a pending shelf thread won't open the shelf, even when no dialog ends up
        // being shown.
        dismissRequested = true;
        // The callback refreshes the title's sample shelf link in the database and only logs its
        // failures. A null info means nothing is shown.
        DownloadErrorInfo err = AccessControlManager.getInstance().createErrorDialogInfo(titleId, r, new AccessControlManager.ErrorCallback(){
            @Override
            public void onError(String tid){
                try{
                    BookShelfDao.getInstance().updateSampleShelfRelationForTitle(tid);
                }catch(DatabaseException e){
                    LogUtil2.logExceptionDetail(e);
                }catch(ShelfException e){
                    LogUtil2.logExceptionDetail(e);
                }
            }
        });
        if(err == null)return;

        // Only one of these dialogs at a time: if one is already up, or a confirm dialog is
        // showing, this error is dropped.
        if(busy || isConfirmShowing()){
            return;
        }
        busy = true;

        if(err.isAuthError()){
            // This code gets an HTML message built from the error's text, or from the code itself
            // when the text is null. Its OK button closes the fragment and, when shown from a web
            // page activity, returns to the shelf.
            if(err.getErrorCode() == 30000){
                String errorNo = err.getMessage() != null ? err.getMessage() : String.valueOf(err.getErrorCode());
                String message = ShelfUtil.getAuthErrorMessage(getActivity(), errorNo);

                AnalyticsTracker.getInstance().trackEvent("dialog_authentication_error");
                authDialog = new HtmlMessageDialog(getActivity(), R.string.alertsupport_authfail_title, message, R.string.alertsupport_okbutton_m, new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AnalyticsTracker.getInstance().trackEvent("tap_relogin_button");
                        busy = false;
                        dismissSafely();
                        if(getActivity() instanceof WebPageViewActivity){
                            ((WebPageViewActivity) getActivity()).finishToShelf2(null, 4);
                        }
                    }
                }, false);
            }else{
                // Any other auth error replaces the title and message with the generic download
                // error resources.
                err.setTitleId(R.string.dialog_02_title);
                err.setMessageId(R.string.download_err_message);

                String message = getActivity().getResources().getString(err.getMessageId());
                errorDialog = new ErrorDialog(getActivity(), err.getTitleId(), message, R.string.dialogpobutton_text, new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        busy = false;
                        dismissSafely();
                    }
                }, null, false, true);
            }
        }else{

            String message;

            // A detail text, when present, follows the resource message in parentheses, as
            // "message(detail)".
            if(err.getMessage() != null){
                message = getActivity().getResources().getString(err.getMessageId()) + "(" + err.getMessage() + ")";
            }else{
                message = getActivity().getResources().getString(err.getMessageId());
            }

            errorDialog = new ErrorDialog(getActivity(), err.getTitleId(), message, R.string.dialogpobutton_text, new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    busy = false;
                    dismissSafely();
                }
            }, null, false, true);
        }
    }

    public Intent getResultIntent() {
        return resultIntent;
    }

    /**
     * The title name the dialog showed, empty when none; the activity words its retry question by
     * it.
     */
    public String getErrorMessage() {
        return titleText;
    }

    /**
     * True once the dialog was put aside by a pause while downloading: the download is to be
     * retried when the activity comes back.
     */
    public boolean isRetryRequired() {
        return keepDialogOpen;
    }

    /**
     * The action name is the package name with the suffix appended directly, with no separator.
     * Each call reads the fragment's arguments, so they must be set.
     */
    public void sendDownloadAction(Context context, int action){
        Intent intent = new Intent(context.getPackageName() + "ActionWebViewDownloadToShelf");
        intent.putExtra("webview_download_action", action);

        Bundle bundle = new Bundle();
        bundle.putString("title_id", getArguments().getString(titleIdKey));
        bundle.putString("volume_no", getArguments().getString(volNoKey));
        bundle.putString("contents_id", getArguments().getString(contentsIdKey));
        bundle.putInt("store_download_type", getArguments().getInt(downloadTypeKey));
        intent.putExtras(bundle);
        context.sendBroadcast(intent);
    }

    public void setResultIntent(Intent intent){
        this.resultIntent = intent;
    }


    /**
     * Replaces the fragment's own dialog with the shared static one, so framework calls and this
     * class act on the same instance.
     */
    @Override
    public Dialog getDialog(){
        return progressDialog;
    }

    /**
     *
     * @see androidx.fragment.app.DialogFragment#onCancel(android.content.DialogInterface)
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        // Back-key path, allowed while the fragment is cancelable. The result is broadcast and the
        // button disabled before closing, the same steps as the cancel button handler set in
        // onResume.
        if(progressDialog != null){
            getActivity().sendBroadcast(resultIntent);
            progressDialog.getButton(ProgressDialog.BUTTON_POSITIVE).setEnabled(false);
            dismissDialog(false);
        }
        super.onCancel(dialog);
    }

    /**
     *
     * @see androidx.fragment.app.DialogFragment#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every event is ignored once the shared progress dialog is gone.
        actionReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // ダイアログが破棄済みの場合処理しない。
                if (getProgressDialog() == null) {
                    return;
                }
                // Download events; the event code comes from the webview_download_action extra and
                // is 0 when that extra is missing.
                if(intent.getAction().equals(getActivity().getPackageName() + "ActionShelfToWebViewDownload")){
                    int action = intent.getIntExtra("webview_download_action", 0);
                    Bundle b = intent.getExtras();
                    // Codes 3, 5 and 6 show the dialog again if it is hidden and clear busy; 4, 7
                    // and 8 hide it. Code 5 carries the total and resume sizes, 6 the bytes
                    // received so far, and unknown codes are ignored.
                    switch(action){
                    case 3:
                        if(getProgressDialog() != null && !getProgressDialog().isShowing()){
                            busy = false;
                            getProgressDialog().show();
                        }
                        break;
                    case 4:
                        if(getProgressDialog() != null && getProgressDialog().isShowing()){
                            getProgressDialog().hide();
                        }
                        break;
                    case 5:
                        if(getProgressDialog() != null && !getProgressDialog().isShowing()){
                            busy = false;
                            getProgressDialog().show();
                        }
                        Long contentsSize = b.getLong("contents_size", 0l);
                        Long resumeSize = b.getLong("resume_size", 0l);
                        onProgressSizes(DownloadProgressFragment.this, contentsSize, resumeSize);
                        break;
                    case 6:
                        if(getProgressDialog() != null && !getProgressDialog().isShowing()){
                            busy = false;
                            getProgressDialog().show();
                        }
                        Long byteCount = b.getLong("byte", 0l);
                        onProgressBytes(DownloadProgressFragment.this, byteCount);
                        break;
                    case 7:// 処理完了
                        if(getProgressDialog() != null && getProgressDialog().isShowing()) {
                            getProgressDialog().hide();
                        }
                        onShelfRequested(DownloadProgressFragment.this);
                        break;
                    case 8:// エラー
                        if(getProgressDialog() != null && getProgressDialog().isShowing()){
                            getProgressDialog().hide();
                        }
                        String titleId = b.getString("contents_id");
                        // The contents id is passed as the title id for the error lookup, along
                        // with the parcelable reason.
                        FailureReason r = (FailureReason)b.getParcelable("reason");
                        showErrorDialog(titleId, r);
                        break;
                    default:
                        break;
                    }
                }else if(intent.getAction().equals(getActivity().getPackageName() + "ActionShowDialog")) {
                    // Alert requests are dropped while another dialog owns the screen.
                    if(busy || hasConfirmDialogShowing(DownloadProgressFragment.this)){
                        return;
                    }

                    // Type 1 hides the progress bar and builds a one-button error dialog. Type 2
                    // builds a confirm dialog and leaves busy untouched. Any other type does
                    // nothing.
                    int type = intent.getIntExtra("dialog_type", 1);
                    int titleId = 0;
                    String message = null;
                    Bundle b = intent.getExtras();
                    int positiveId = 0;
                    int negativeId = 0;

                    switch(type){
                    case 1:
                        titleId = b.getInt("alert_title_id");
                        message = b.getString("alert_message");
                        positiveId = b.getInt("alert_positive_id");
                        if(getProgressDialog() != null){
                            getProgressDialog().hide();
                        }
                        busy = true;
                        errorDialog = new ErrorDialog(getActivity(),
                                titleId, message, positiveId, new OnClickListener(){
                                    @Override
                                    public void onClick(DialogInterface arg0, int arg1) {
                                        busy = false;
                                        dismissSafely();
                                    }

                                }, null, false, true
                        );
                        break;
                    case 2:
                        titleId = b.getInt("alert_title_id");
                        message = b.getString("alert_message");
                        positiveId = b.getInt("alert_positive_id");
                        negativeId = b.getInt("alert_negative_id");
                        // With a neutral id, both the positive and neutral buttons rebroadcast
                        // through BroadcastClickListener with the request's extras. Without one,
                        // the title id is resolved to a string first. In both forms, negative and
                        // cancel only close the fragment.
                        if(b.containsKey("alert_neutral_id")){
                            int neutralId = b.getInt("alert_neutral_id");
                            confirmDialog = new ConfirmDialog(getActivity(),
                                    titleId, message, positiveId, neutralId, negativeId,
                                    new DialogHelper.BroadcastClickListener(getActivity(), b),
                                    new DialogHelper.BroadcastClickListener(getActivity(), b),
                                    new OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dismissSafely();
                                        }
                                    }, new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface arg0) {
                                    dismissSafely();
                                }
                            },
                                    true);
                        }else{
                            confirmDialog = new ConfirmDialog(getActivity(),
                                    getActivity().getString(titleId), message, positiveId, negativeId,
                                    new DialogHelper.BroadcastClickListener(getActivity(), b),
                                    new OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dismissSafely();
                                        }
                                    }, new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface arg0) {
                                    dismissSafely();
                                }
                            });
                        }
                        break;
                    }
                }
            }

        };

        // Both names are package-prefixed, matching the names onReceive compares against.
        final String[] actionString = { getActivity().getPackageName() + "ActionShelfToWebViewDownload",
                getActivity().getPackageName() + "ActionShowDialog"};
        // レシーバーの登録
        new ActionReceiverRegistrar(getActivity(), actionReceiver).register(actionString, true);
    }

    /**
     * ProgressDialog を返す
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A dialog left in the static field by an earlier instance is dismissed first, so it does
        // not stay on screen.
        if(progressDialog != null){
            progressDialog.dismiss();
            progressDialog = null;
        }
        // Resets the flags so that the next onResume shows this dialog and reports that it
        // started.
        dialogPending = true;
        dismissRequested = false;

        contentsIdValue = getArguments().getString(titleIdKey);
        volumeNo = getArguments().getString(volNoKey);
        // Built even when a title is present, so the volNo value must parse as an int.
        String volume = getString(R.string.alertprog_view_title, Integer.parseInt(volumeNo));
        titleText = getArguments().getString(titleNameKey, "");
        String msg;
        if(titleText.length() > 0){
            // 長いタイトルは10文字で省略して表示する。
            String shortTitle = titleText;
            char[] title = titleText.toCharArray();
            // For example, a 12-character title shows its first 10 characters followed by "...",
            // while a title of exactly 10 characters stays whole.
            if(title.length > 10){
                shortTitle = titleText.substring(0, 10) + "...";
            }
            msg = shortTitle + "\n" + getString(R.string.alertprog_view_topage);
        }else{
            msg = volume;
        }

        // This subclass tracks its own visibility; see its isShowing below.
        progressDialog = new TrackedProgressDialog(getActivity(), 2131952080);
        TextView title = new TextView(getContext());
        title.setTextAppearance(getContext(), R.style.textAppearanceMediumShelfATM);
        title.setTextColor(Color.BLACK);
        int paddingSize = (int) getResources().getDimension(R.dimen.alert_dialog_title_padding_size);
        title.setPadding(paddingSize, paddingSize, paddingSize, paddingSize);
        title.setText(msg);
        progressDialog.setCustomTitle(title);
        progressDialog.setProgressStyle(1);
        progressDialog.setIndeterminate(false);
        // The bar starts at 5 of 100, and its cancel button's click handling is replaced in
        // onResume.
        progressDialog.setProgress(5);
        progressDialog.setMax(100);
        setCancelable(true);
        // The null listener is superseded in onResume by a View listener, which takes over the
        // button click so the dialog does not close by itself.
        progressDialog.setButton(ProgressDialog.BUTTON_POSITIVE, getString(R.string.alertaddbsbk_cancelbutton_m), (DialogInterface.OnClickListener) null);
        progressDialog.setCanceledOnTouchOutside(false);
        return progressDialog;
    }

    @Override
    public void onDestroy() {
        // Cancels any child dialog still showing, unregisters the receiver unless onPause already
        // did, and clears the shared dialog and the flags.
        super.onDestroy();
        keepDialogOpen = false;
        if(errorDialog != null && errorDialog.isShowing()){
            errorDialog.cancel();
        }
        if(confirmDialog != null && confirmDialog.isShowing()){
            confirmDialog.cancel();
        }
        if(authDialog != null && authDialog.isShowing()){
            authDialog.cancel();
        }
        if (actionReceiver != null){
            getActivity().unregisterReceiver(actionReceiver);
        }

        if(progressDialog != null){
            progressDialog.dismiss();
        }
        errorDialog = null;
        confirmDialog = null;
        authDialog = null;

        dialogPending = false;
        progressDialog = null;
    }

    @Override
    public void onDestroyView(){
        // Clears the shared reference, so the receiver ignores later events, and reports action 10
        // to the download side.
        super.onDestroyView();
        progressDialog = null;
        sendDownloadAction(getActivity(), 10);
    }

    @Override
    public void onPause() {
        // Acts only while the dialog is on screen and no closing has begun: the result is
        // broadcast and the receiver dropped. A full, indeterminate bar closes the fragment;
        // otherwise the fragment is held and the dialog hidden, and isRetryRequired then reports
        // true.
        if (!dismissRequested) {
            if (progressDialog != null && progressDialog.isShowing()) {
                getActivity().sendBroadcast(resultIntent);

                if (actionReceiver != null){
                    getActivity().unregisterReceiver(actionReceiver);
                    actionReceiver = null;
                }
                if (progressDialog.isIndeterminate()) {
                    dismissDialog(false);
                }else{
                    dismissDialog(true);
                    progressDialog.hide();
                }
            }
        }
        super.onPause();
    }

    @Override
    public void onResume(){
        super.onResume();
        // dialogPending makes this run once per created dialog. The bar is shown and action 1 is
        // sent.
        if(dialogPending && progressDialog != null){
            // キャンセルボタンの処理を上書きする。
            progressDialog.getButton(ProgressDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(getProgressDialog() != null){
                        getActivity().sendBroadcast(resultIntent);
                        getProgressDialog().getButton(ProgressDialog.BUTTON_POSITIVE).setEnabled(false);
                        dismissDialogFrom(DownloadProgressFragment.this, false);
                    }
                }
            });
            progressDialog.show();
            sendDownloadAction(getActivity(), 1);
            dialogPending = false;
        }
    }

    static ProgressDialog getProgressDialog(){
        return progressDialog;
    }

    /**
     * isShowing reports a flag that show sets and that hide and onCreate clear, not the window
     * state, so a hidden dialog reads as not showing.
     */
    private class TrackedProgressDialog extends ProgressDialog{
        private boolean shown = false;
        public TrackedProgressDialog(Context context, int theme){
            super(context, theme);
        }
        @Override
        public void hide(){
            super.hide();
            shown = false;
        }
        @Override
        public boolean isShowing(){
            return shown;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            shown = false;
            try{
                // Hides the number and percent labels; a failure here is only logged and leaves
                // them visible.
                this.getProgressNumberView().setVisibility(View.GONE);
                this.getProgressPercentView().setVisibility(View.GONE);
            }catch(Exception e){
                LogUtil2.logExceptionDetail(e);
            }
        }

        @Override
        public void show(){
            // Each show puts the bar back at 5, so a dialog shown again after hide starts from 5
            // until the next progress event.
            setProgress(5);
            super.show();
            shown = true;
            // The divider is looked up by the platform's id name at run time; if it is not found,
            // nothing changes.
            int id = getContext().getResources().getIdentifier("titleDivider", "id", "android");
            View lineView = findViewById(id);
            // タイトルの区切り線を消す。
            if(lineView != null){
                lineView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Static helpers that give code in this package, including the anonymous listeners here,
     * access to the private state and methods of a given instance.
     */
    static void setBusy(DownloadProgressFragment o, boolean busy){
        o.busy = busy;
    }

    static void setConfirmDialog(DownloadProgressFragment o, ConfirmDialog d){
        o.confirmDialog = d;
    }

    static void setErrorDialog(DownloadProgressFragment o, ErrorDialog d){
        o.errorDialog = d;
    }

    static boolean hasConfirmDialogShowing(DownloadProgressFragment o){
        return o.isConfirmShowing();
    }

    static void dismissDialogFrom(DownloadProgressFragment o, boolean flag){
        o.dismissDialog(flag);
    }

    static void onShelfRequested(DownloadProgressFragment o){
        o.openShelfAndClose();
    }

    static void onProgressBytes(DownloadProgressFragment o, Long byteCount){
        o.updateProgress(byteCount);
    }

    static void onProgressSizes(DownloadProgressFragment o, Long contentsSize, Long resumeSize){
        o.initProgress(contentsSize, resumeSize);
    }

    static boolean isBusy(DownloadProgressFragment o){
        return o.busy;
    }

    static boolean isDismissRequested(DownloadProgressFragment o){
        return o.dismissRequested;
    }

    static Intent resultIntentOf(DownloadProgressFragment o){
        return o.resultIntent;
    }
}
