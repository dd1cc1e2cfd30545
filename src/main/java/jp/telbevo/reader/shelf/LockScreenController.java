/*
 * Runs a chain of lock-key dialogs as a state machine. open() picks a starting LockState from the
 * LockMode and whether a key is stored, and applyState() builds the dialog or action for the
 * current state. Dialog buttons and cancel listeners change state and call applyState() again, so
 * each user step re-enters the same switch. The forgot-key branch sends an account password to the
 * store API on a background thread, and the result comes back through a Handler into the same
 * state machine. One shared instance keeps the state, the current dialogs and the last error
 * between calls.
 */
package jp.telbevo.reader.shelf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.io.IOException;
import java.util.HashMap;

import app.exception.ApiException2;
import app.dialog.EditDialog;
import app.dialog.ErrorDialog;
import app.dialog.InformationDialog;
import app.dialog.LoadingDialog;
import jp.telbevo.reader.R;
import app.model.ViewerState;
import app.preference.ErrorStateStore;
import app.preference.LockDialogSettings;
import app.shelf.AccessControlManager;
import app.shelf.RequestState;
import app.shelf.StoreApiClient;
import app.toast.ToastManager;
import app.util.LogUtil2;

public class LockScreenController {
    private Context context;

    /**
     * Current step of the flow. Every listener writes it before calling applyState(), which reads
     * it to decide what to show.
     */
    private LockState state = LockState.STATE_NONE;
    /**
     * Records whether confirmation started from STATE_KEY_SETTING or STATE_KEY_RESETTING. goBack()
     * uses it so that cancelling STATE_KEY_CONFIRM returns to the right entry dialog.
     */
    private LockState previousState = LockState.STATE_NONE;
    /**
     * Set by open(). It selects the dialog texts and decides whether completion clears the locked
     * flag.
     */
    private LockMode lockMode = LockMode.LOCK_SETTING;

    /**
     * Receives onHidden() after a successful key step. It receives onShown() on exit, error exit
     * or access error.
     */
    private ShelfVisibilityListener completionListener = null;
    private EditDialog keyDialog = null;
    private ErrorDialog errorDialog = null;
    private InformationDialog completeDialog = null;
    /**
     * A new field is created by applyState() for each key or password dialog. The text watcher and
     * the confirm listener both read whichever instance is current.
     */
    private EditText keyInput;

    // ロックマネージャー
    LockDialogSettings lockManager = null;

    /**
     * Text inserted into several dialog messages through String.format. While it is empty,
     * STATE_KEY_INPUT falls back to the generic request message whatever the mode.
     */
    private String key = "";
    /**
     * Holds the new key between entry and confirmation. In the forgot-key flow it holds the
     * account password sent for server verification.
     */
    private String password = null;
    /**
     * Last verification error. ServerResponseHandler writes it, and the STATE_SERVER_ERROR and
     * STATE_ACCESS_ERROR handling in applyState() reads it.
     */
    private int errorCode = 0;
    private String errorMessage = null;
    // プログレス
    private LoadingDialog dialog = null;
    /**
     * Serves both as the input length filter and as the exact length a new key must have. With 4,
     * entering 123 while setting a key shows the format error, and a fifth digit cannot be typed
     * at all.
     */
    private static int MAX_KEY_LENGTH = 4;
    private static String ERROR_CODE_KEY = "errorcode";
    private static String MESSAGE_KEY = "message";


    /**
     * Created lazily by getInstance(). The constructor is private, so getInstance() is the only
     * way to obtain the controller.
     */
    private static LockScreenController instance =  null;

    /**
     * Receives the result posted by verifyPasswordAsync(): what 0 is success, and 1 carries an
     * error code and message in the Bundle. Any other value ends in STATE_ERROR_EXIT. The handler
     * is created inside applyState(), so handleMessage() and the applyState() it triggers run on
     * that thread's looper, not on the worker thread.
     */
    private class ServerResponseHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // パスワード確認の結果を処理
            switch (msg.what) {
                case 0:
                    errorCode = 0;
                    errorMessage = null;
                    // パスワードが正しかった
                    state = LockState.STATE_PASSWORD_COMPLETE;
                    break;
                case 1:
                    errorCode = msg.getData().getInt(ERROR_CODE_KEY);
                    // Code 10104 is shown with the local wrong-password text and leads back to the
                    // password prompt. Every other code goes through showServerError() with the
                    // server's message.
                    if (errorCode == 10104) {
                        // サーバーからパスワードが間違っていることが報告された
                        state = LockState.STATE_PASSWORD_ERROR;
                        errorMessage = context.getString(R.string.alert_message_error_wrong_password);
                    } else {
                        state = LockState.STATE_SERVER_ERROR;
                        errorMessage = msg.getData().getString(MESSAGE_KEY);
                    }
                    break;
                default:
                    // 未定義
                    state = LockState.STATE_ERROR_EXIT;
            }
            applyState();
        }
    }

    /**
     * Lets getInstance() rebind the shared instance to the caller's latest Context. Later dialogs,
     * strings and the Activity cast all use this Context.
     */
    private void updateContext(Context context) {
        this.context = context;
    }

    /**
     * Steps of the flow. STATE_NONE is set only at construction and by reset(), and like the two
     * exit states it falls to the default branch of applyState().
     */
    private enum LockState {
        STATE_NONE,
        STATE_KEY_SETTING,
        STATE_KEY_INPUT,
        STATE_KEY_CONFIRM,
        STATE_KEY_COMPLETE,
        STATE_KEY_RESETTING,
        STATE_PASSWORD_INPUT,
        STATE_PASSWORD_RECONFIRM,
        STATE_PASSWORD_COMPLETE,
        STATE_PASSWORD_ERROR,
        STATE_SERVER_ERROR,
        STATE_ACCESS_ERROR,
        STATE_ERROR_EXIT,
        STATE_EXIT
    }

    /**
     * Purpose chosen by the caller of open(). Only LOCK_SETTING creates a key when none is stored;
     * the other modes exit at once in that case.
     */
    public enum LockMode {
        LOCK_SETTING,
        LOCK_INPUT,
        LOCK_RELEASE,
        LOCK_DELETE
    }

    /**
     * Kinds of input error for showKeyError(). ERROR_NONE has no message and makes showKeyError()
     * end the flow with STATE_ERROR_EXIT.
     */
    private static enum KeyError {
        ERROR_NONE,
        ERROR_KEY_FORMAT,
        ERROR_KEY_INVALID
    }

    /**
     * Enables the OK button only while the field has text. createKeyDialog() starts OK disabled,
     * so a dialog cannot be confirmed before something is typed.
     */
    private class KeyTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            EditText editTxt = keyInput;
            String str = editTxt.getText().toString();
            if (str.length() > 0) {
                keyDialog.setPositiveEnabled(true);
            } else {
                keyDialog.setPositiveEnabled(false);
            }
        }
    }

    /**
     * Handles OK for every key and password dialog, branching on state to validate the input and
     * pick the next step. A validation error shows an error dialog whose OK re-runs applyState(),
     * which rebuilds the same dialog with an empty field.
     */
    private class ConfirmClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface arg0, int arg1) {
            String str = keyInput.getText().toString();
            // OK is disabled while the field is empty, but if this branch is reached it simply
            // redraws the current step.
            if (!str.equals("")) {
                switch (state) {
                    case STATE_KEY_SETTING:
                    case STATE_KEY_RESETTING:
                        // The length filter already stops longer input, so this check catches keys
                        // that are too short.
                        if (str.length() != MAX_KEY_LENGTH) {
                            showKeyError(KeyError.ERROR_KEY_FORMAT);
                        } else {
                            // The first entry is kept for comparison on the confirm step.
                            // previousState lets Cancel on that step return here.
                            password = str;
                            previousState = state;
                            state = LockState.STATE_KEY_CONFIRM;
                            applyState();
                        }
                        break;
                    case STATE_KEY_INPUT:
                        // With no stored key, any input is accepted. Otherwise the input must pass
                        // lockManager.checkPassword().
                        if (lockManager.hasPassword() && !lockManager.checkPassword(str)) {
                            // パスワードが間違っている（エラー）
                            showKeyError(KeyError.ERROR_KEY_INVALID);
                            break;
                        }
                        state = LockState.STATE_KEY_COMPLETE;
                        applyState();
                        break;
                    case STATE_KEY_CONFIRM:
                        // The key is saved only when the second entry equals the first one held in
                        // password. A mismatch shows the invalid-key error and the confirm dialog
                        // again.
                        if (password == null || password.equals(str)) {
                            // キーの設定を変更
                            lockManager.setPassword(context, password);
                            state = LockState.STATE_KEY_COMPLETE;
                            applyState();
                        } else {
                            // エラー
                            showKeyError(KeyError.ERROR_KEY_INVALID);
                        }
                        break;
                    case STATE_PASSWORD_INPUT:
                        // パスワードを受け取って、サーバーで確認する
                        password = str;
                        state = LockState.STATE_PASSWORD_RECONFIRM;
                        applyState();
                        break;
                    default:
                        // 未定義
                        state = LockState.STATE_EXIT;
                        applyState();
                        break;
                }
            } else {
                // 未入力のままOKを押した
                applyState();
            }
        }
    }

    /**
     * Returns the one shared controller, creating it on first use. Later calls keep all flow state
     * and only replace the Context, so an unfinished flow carries over unless reset() is called.
     */
    public static LockScreenController getInstance(Context context) {
        if (instance == null) {
            instance = new LockScreenController(context);
        } else {
            instance.updateContext(context);
        }
        return instance;
    }

    /**
     * Third button of the key-entry dialog. It switches to the account password prompt, whose OK
     * starts server verification.
     */
    private class ForgotKeyClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface arg0, int arg1) {
            // パスワード入力ダイアログを表示
            state = LockState.STATE_PASSWORD_INPUT;
            applyState();
        }
    }

    /**
     * The Cancel button and a dialog cancel both go through goBack(), so they step back in the
     * same way.
     */
    private class CancelClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface arg0, int arg1) {
            goBack();
        }
    }

    private class CancelListener implements DialogInterface.OnCancelListener {
        @Override
        public void onCancel(DialogInterface arg0) {
            goBack();
        }
    }

    /**
     * Hides the soft keyboard for the window holding the given view. It does nothing if the input
     * method service is unavailable.
     */
    private void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Maps each state to the step Cancel should lead to. Confirm returns to the entry it came
     * from, the password prompt returns to key input, and everything else exits, which notifies
     * onShown().
     */
    private void goBack() {
        switch (state) {
            case STATE_KEY_CONFIRM:
                state = previousState;
                break;
            case STATE_KEY_SETTING:
            case STATE_KEY_INPUT:
            case STATE_KEY_RESETTING:
                // 前の画面に戻す
                state = LockState.STATE_EXIT;
                break;
            case STATE_PASSWORD_INPUT:
                state = LockState.STATE_KEY_INPUT;
                break;
            default:
                state = LockState.STATE_EXIT;
                break;
        }
        applyState();
    }

    /**
     * Asks AccessControlManager to classify the error and to fill parms with a title and a
     * message. DIALOG_NONE shows nothing, and DIALOG_ACCESS_ERROR moves to STATE_ACCESS_ERROR. Any
     * other type shows an error dialog whose OK exits with STATE_ERROR_EXIT.
     */
    private void showServerError(int errorCode, String msg) {
        // A code that ErrorStateStore does not know is replaced by the stored last code, when
        // there is one. The replacement changes only the parameter until DIALOG_ACCESS_ERROR
        // copies it into the field.
        if (!ErrorStateStore.getInstance().isKnownErrorCode(String.valueOf(errorCode))) {
            // サーバーから取得したエラーコードが未定義の場合は
            // 保存されているエラーコードを使用する
            String lastErrorCode = ErrorStateStore.getInstance().getErrorCode();
            if (lastErrorCode != null) {
                errorCode = Integer.parseInt(lastErrorCode);
            }
        }
        HashMap<String, Object> parms = new HashMap<String, Object>();
        AccessControlManager.DialogType type = AccessControlManager.buildErrorDialog(context, errorCode, R.string.alert_title_error, msg, parms);
        switch (type) {
            case DIALOG_NONE:
                break;
            case DIALOG_ACCESS_ERROR:
                this.errorCode = errorCode;
                state = LockState.STATE_ACCESS_ERROR;
                applyState();
                break;
            default: {
                // Reads the Integer titleId and String message that buildErrorDialog() put into
                // parms, then appends the code. For example, message "X" with code 500 becomes
                // "X(500)".
                int titleId = (Integer) parms.get("titleId");
                String message = (String) parms.get("message");
                errorDialog = new ErrorDialog(context, titleId, message + "(" + errorCode + ")", R.string.alert_button_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        state = LockState.STATE_ERROR_EXIT;
                        applyState();
                    }
                }, null, Boolean.FALSE, Boolean.TRUE);
                break;
            }
        }
    }

    /**
     * Shows the matching key error. Its OK re-applies the unchanged state, which rebuilds the same
     * entry dialog with a fresh empty field.
     */
    private void showKeyError(KeyError keyError) {
        int msgId;
        switch (keyError) {
            case ERROR_KEY_FORMAT:
                // 暗証番号の桁数が正しくない（エラー）
                msgId = R.string.alert_message_error_key_format;
                break;
            case ERROR_KEY_INVALID:
                // パスワードが一致しない（エラー）
                msgId = R.string.alert_message_error_key_invalid;
                break;
            default:
                state = LockState.STATE_ERROR_EXIT;
                applyState();
                return;
        }
        errorDialog = new ErrorDialog(
                context,
                R.string.alert_title_key_error,
                context.getString(msgId),
                R.string.alert_button_ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        applyState();
                    }
                },
                null,
                false,
                true
        );
    }

    /**
     * Runs the account-password check on a new thread and then posts a Message to handler. An
     * ApiException2 or IOException counts as a failed check. In that case the error code and
     * message come from the session's error info, or from ViewerState.MAX_INDEX and a client-error
     * string when the session has none.
     */
    private void verifyPasswordAsync(final Handler handler, final String password) {
        new Thread()
        {
            private Handler resultHandler;
            private String passwordValue;
            {
                resultHandler = handler;
                passwordValue = password;
            }
            @Override
            public void run()
            {
                boolean result = false;
                StoreApiClient apiClient = StoreApiClient.getInstance();
                RequestState session = apiClient.getSession();
                try {
                    result = apiClient.checkReconfirmUser2(session, passwordValue);
                } catch (ApiException2 e) {
                    LogUtil2.logExceptionDetail(e);
                    result = false;
                } catch (IOException e) {
                    LogUtil2.logExceptionDetail(e);
                    result = false;
                }
                Message msg = new Message();
                if (result) {
                    msg.what = 0;
                } else {
                    msg.what = 1;
                    Bundle dat = new Bundle();
                    if (session.getErrorInfo() != null) {
                        // The session stores its error code as a String, so it is parsed to an int
                        // for the Bundle.
                        dat.putInt(ERROR_CODE_KEY, Integer.parseInt(session.getErrorInfo().getErrorCode()));
                        dat.putString(MESSAGE_KEY, session.getErrorInfo().getErrorMessage());
                    } else {
                        // 不明なサーバーエラー
                        dat.putInt(ERROR_CODE_KEY, Integer.parseInt(ViewerState.MAX_INDEX));
                        dat.putString(MESSAGE_KEY, context.getString(R.string.alert_message_client_error));
                    }
                    msg.setData(dat);
                }
                // The handler delivers the message on its own thread, so no dialog work happens on
                // this worker thread.
                resultHandler.sendMessage(msg);
            }
        }.start();
    }

    /**
     * Chooses the title and message from state, lockMode and key. Only STATE_KEY_INPUT gets the
     * three-button dialog with the forgot-key button; every other state gets OK and Cancel. For
     * example, STATE_KEY_INPUT with LOCK_RELEASE and key "A" formats the release message with "A".
     */
    private EditDialog createKeyDialog(Context context) {
        String message;
        int titleId = 0;
        EditDialog dlg;

        if (state == LockState.STATE_KEY_INPUT) {
            if (key.length() > 0) {
                switch (lockMode) {
                    case LOCK_SETTING:
                        message = String.format(context.getString(R.string.config_alert_message_lock_password), key);
                        titleId = R.string.config_alert_title_request_password;
                        break;
                    case LOCK_RELEASE:
                        message = String.format(context.getString(R.string.config_alert_message_release_password), key);
                        titleId = R.string.config_alert_title_release_password;
                        break;
                    case LOCK_DELETE:
                        // The delete message takes key in two places.
                        message = String.format(context.getString(R.string.config_alert_message_delete_book_complete_password), key, key);
                        titleId = R.string.config_menu_delete_book;
                        break;
                    default:
                        message = context.getString(R.string.config_alert_message_request_password);
                        titleId = R.string.config_alert_title_request_password;
                        break;
                }
            } else {
                message = context.getString(R.string.config_alert_message_request_password);
                titleId = R.string.config_alert_title_request_password;
            }
            dlg = new EditDialog(
                    context,
                    keyInput,
                    titleId,
                    message,
                    R.string.alert_button_ok,
                    R.string.config_alert_button_forgot_key,
                    R.string.alert_button_cancel,
                    new ConfirmClickListener(),
                    new ForgotKeyClickListener(),
                    new CancelClickListener(),
                    new CancelListener(),
                    true,
                    true
            );
        } else {
            switch (state) {
                case STATE_KEY_SETTING:
                    message = String.format(context.getString(R.string.config_alert_message_create_password), key);
                    titleId = R.string.config_alert_title_create_password;
                    break;
                case STATE_KEY_RESETTING:
                    // When resetting after a forgotten key, the reset message is shown unless the
                    // mode is LOCK_SETTING, which reuses the create-key text.
                    switch (lockMode) {
                        case LOCK_SETTING:
                            message = String.format(context.getString(R.string.config_alert_message_create_password), key);
                            break;
                        default:
                            message = context.getString(R.string.config_alert_message_reset_password);
                            break;
                    }
                    titleId = R.string.config_alert_title_create_password;
                    break;
                case STATE_KEY_CONFIRM:
                    // キーの再入力（確認）
                    message = context.getString(R.string.config_alert_message_confirm_password);
                    titleId = R.string.config_alert_title_confirm_password;
                    break;
                case STATE_PASSWORD_INPUT:
                    // パスワードの入力
                    message = context.getString(R.string.config_alert_message_enter_account_password);
                    titleId = R.string.config_alert_title_enter_account_password;
                    break;
                default:
                    message = context.getString(R.string.config_alert_message_request_password);
                    titleId = R.string.config_alert_title_request_password;
                    break;
            }
            dlg = new EditDialog(
                    context,
                    keyInput,
                    titleId,
                    message,
                    R.string.alert_button_ok,
                    R.string.alert_button_cancel,
                    new ConfirmClickListener(),
                    new CancelClickListener(),
                    new CancelListener(),
                    true,
                    true
            );
        }
        // KeyTextWatcher enables OK once the field has text.
        dlg.setPositiveEnabled(false);
        return dlg;
    }

    /**
     * Acts on the current state. Entry states get a new input field and dialog, completion saves
     * the result and notifies, and reconfirmation starts verification. Result states show their
     * dialogs, and exit states tidy up and notify. Callers set state first and then call this
     * method.
     */
    private void applyState() {
        switch (state) {
            case STATE_KEY_SETTING:
            case STATE_KEY_INPUT:
            case STATE_KEY_CONFIRM:
            case STATE_KEY_RESETTING:
                // Key states get a fresh numeric, masked field limited to MAX_KEY_LENGTH digits.
                // Because the field is new each time, a re-shown dialog starts empty.
                keyInput = new EditText(context);
                keyInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
                keyInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                keyInput.setTransformationMethod(new PasswordTransformationMethod());
                keyInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(MAX_KEY_LENGTH)});
                keyInput.addTextChangedListener(new KeyTextWatcher());
                keyDialog = createKeyDialog(context);
                break;
            case STATE_PASSWORD_INPUT:
                // The account password field accepts text and has no length filter, unlike the
                // numeric key field.
                keyInput = new EditText(context);
                keyInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
                keyInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                keyInput.setTransformationMethod(new PasswordTransformationMethod());
                keyInput.addTextChangedListener(new KeyTextWatcher());
                keyDialog = createKeyDialog(context);
                break;
            // Hides the keyboard, reloads the settings, clears the locked flag outside release and
            // delete modes and calls onHidden().
            case STATE_KEY_COMPLETE:
                if (keyInput != null) {
                    hideKeyboard(keyInput);
                }
                if (lockMode != LockMode.LOCK_RELEASE && lockMode != LockMode.LOCK_DELETE) {
                    LockDialogSettings lockManager = LockDialogSettings.getInstance();
                    lockManager.loadLockSettings(context);
                    lockManager.setLocked(context, false);
                }
                // onHidden() is the success signal; the exit and access-error paths call onShown()
                // instead.
                if (completionListener != null) {
                    completionListener.onHidden();
                }
                break;
            case STATE_PASSWORD_RECONFIRM:
                // The loading dialog stays up until a result state calls dismissDialog().
                showProgress();
                // The handler is created on the thread running applyState(), so the result is
                // handled back on that thread.
                verifyPasswordAsync(new ServerResponseHandler(), password);
                break;
            case STATE_PASSWORD_COMPLETE:
                dismissDialog();
                // Confirming this notice moves to STATE_KEY_RESETTING, so the user sets a new key
                // without entering the old one.
                completeDialog = new InformationDialog(
                        context,
                        R.string.alert_title_information,
                        R.string.info_accept_forgot_key_password, R.string.alert_button_ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                // キーの再設定
                                state = LockState.STATE_KEY_RESETTING;
                                applyState();
                            }
                        },
                        false,
                        true
                );
                break;
            case STATE_PASSWORD_ERROR:
                dismissDialog();
                // OK returns to the password prompt so the user can try again.
                errorDialog = new ErrorDialog(
                        context,
                        R.string.alert_title_error,
                        errorMessage,
                        R.string.alert_button_ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                state = LockState.STATE_PASSWORD_INPUT;
                                applyState();
                            }
                        },
                        null,
                        false,
                        true
                );
                break;
            case STATE_SERVER_ERROR:
                dismissDialog();
                showServerError(errorCode, errorMessage);
                break;
            case STATE_ACCESS_ERROR:
                if (keyInput != null) {
                    hideKeyboard(keyInput);
                }
                // The cast requires context to be an Activity. The calling type passed to
                // AccessControlManager depends on the activity class; other activities only get
                // the onShown() notice.
                Activity curActivity = (Activity) context;
                if (curActivity instanceof BSFragmentActivity) {
                    AccessControlManager.getInstance().showAccessError(errorCode, AccessControlManager.CallingType.BOOKSHELF_CALLING, null);
                } else if (curActivity instanceof BSShelfDetailConfigActivity) {
                    AccessControlManager.getInstance().showAccessError(errorCode, AccessControlManager.CallingType.BOOKCONFIG_CALLING, null);
                }
                if (completionListener != null) {
                    completionListener.onShown();
                }
                break;
            // Covers STATE_NONE, STATE_EXIT and STATE_ERROR_EXIT: hides the keyboard, removes a
            // leftover loading dialog and reports through onShown().
            default:
                if (keyInput != null) {
                    hideKeyboard(keyInput);
                }
                if (dialog != null) {
                    // ダイアログが残っていた場合消しておく
                    dismissDialog();
                }
                if (completionListener != null) {
                    completionListener.onShown();
                }
                break;
        }
    }

    private LockScreenController(Context context) {
        this.context = context;

        // ロックマネージャー
        lockManager = LockDialogSettings.getInstance();
    }

    /**
     * Starts a flow by reloading stored settings, recording the mode and choosing the first state.
     * A stored key always leads to key input. Without one, LOCK_SETTING goes to key creation,
     * while LOCK_INPUT, LOCK_RELEASE and LOCK_DELETE exit at once and notify onShown().
     */
    public void open(final LockMode lockMode) {

        lockManager.loadLockSettings(context);

        this.lockMode = lockMode;

        switch (lockMode) {
            case LOCK_SETTING:
                if (lockManager.hasPassword()) {
                    // ロック・解除用キー入力
                    state = LockState.STATE_KEY_INPUT;
                    break;
                }
                // ロック設定・解除用キーの設定
                state = LockState.STATE_KEY_SETTING;
                break;
            case LOCK_INPUT:
                if (lockManager.hasPassword()) {
                    // ロック・解除用キー入力
                    state = LockState.STATE_KEY_INPUT;
                    break;
                }
                state = LockState.STATE_EXIT;
                break;
            case LOCK_RELEASE:
            case LOCK_DELETE:
                if (lockManager.hasPassword()) {
                    // ロック・解除用キー入力
                    state = LockState.STATE_KEY_INPUT;
                    break;
                }
                // パスワードが未設定の場合は終了する
                state = LockState.STATE_EXIT;
                break;
            default:
                state = LockState.STATE_KEY_SETTING;
                break;
        }
        applyState();
    }

    /**
     * ダイアログを削除する
     */
    public void dismissDialog() {
        // Also cancels the processing toast that showProgress() tagged with this instance, so the
        // two disappear together.
        if ((dialog != null) && dialog.isShowing()) {
            ToastManager.getInstance().cancelByTag(this.toString());
            dialog.dismissIfShowing();
            dialog = null;
        }
    }

    /**
     * ロックダイアログ状態を初期化
     */
    public void reset() {
        // Returns to STATE_NONE without calling applyState(), so this method itself sends no
        // listener notification.
        state = LockState.STATE_NONE;

        if ((dialog != null) && dialog.isShowing()) {
            dialog.cancel();
        }
        if ((keyDialog != null) && keyDialog.isShowing()) {
            keyDialog.cancel();
        }
        if ((errorDialog != null) && errorDialog.isShowing()) {
            errorDialog.cancel();
        }
        if ((completeDialog != null) && completeDialog.isShowing()) {
            completeDialog.cancel();
        }

        dialog = null;
        keyDialog = null;
        errorDialog = null;
        completeDialog = null;
    }

    /**
     * メッセージに埋め込む文字列を設定する
     *
     * @param key メッセージに埋め込む文字列
     */
    public void setKey(String key) {
        this.key = key;
    }

    /**
     * Shows a non-cancelable loading dialog; a call while one is already showing does nothing. In
     * BSFragmentActivity it also shows a processing toast tagged with toString(), which lets
     * dismissDialog() cancel exactly this toast.
     */
    public void showProgress() {
        if ((dialog != null) && dialog.isShowing()) {
            return;
        }
        dialog = new LoadingDialog(context);
        dialog.showNotCancelable();
        if (context instanceof BSFragmentActivity) {
            String msg = context.getString(R.string.base_dialog_message_processing);
            ToastManager.getInstance().showWithTag(msg, true, this.toString(), ((BSFragmentActivity)context).getContentView());
        }
    }

    /**
     * ロックダイアログが閉じられたことを通知されるリスナーを設定する。
     *
     * 設定されたリスナーが通知されるのは以下の場合となる。
     *
     * <ul>
     * <li>ロックの解除が完了／設定が完了した時</li>
     * <li>キャンセルやエラーで終了した時</li>
     * </ul>
     *
     * @param listener 通知先のリスナー
     */
    public void setCompletionListener(ShelfVisibilityListener listener) {
        completionListener = listener;
    }
}
