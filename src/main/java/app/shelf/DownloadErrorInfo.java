package app.shelf;

/**
 * What a download error dialog shows: title and message resources, the detail text (the reason
 * or the server's code), the error code, whether it is an access (authentication) error handled
 * by AccessControlManager, and whether the download may be retried.
 */
public class DownloadErrorInfo {
    private int titleRes;
    private int messageRes;
    private String detailMessage;
    private int errorCode;
    private boolean accessError = false;
    private boolean retryable = false;

    public int getTitleId() {
        return titleRes;
    }

    /** Same as getTitleId. */
    public int getTitle() {
        return titleRes;
    }

    public void setTitleId(int titleRes) {
        this.titleRes = titleRes;
    }

    /** Same as setTitleId. */
    public void setTitleRes(int titleRes) {
        this.titleRes = titleRes;
    }

    public int getMessageId() {
        return messageRes;
    }

    /** Same as getMessageId. */
    public int getMessageResId() {
        return messageRes;
    }

    public void setMessageId(int messageRes) {
        this.messageRes = messageRes;
    }

    /** Same as setMessageId. */
    public void setMessageRes(int messageRes) {
        this.messageRes = messageRes;
    }

    public String getMessage() {
        return detailMessage;
    }

    /** Same as getMessage. */
    public String getDetail() {
        return detailMessage;
    }

    /** Same as getMessage. */
    public String getArgument() {
        return detailMessage;
    }

    public void setDetailMessage(String detailMessage) {
        this.detailMessage = detailMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public boolean isAccessError() {
        return accessError;
    }

    /** Same as isAccessError. */
    public boolean isAuthError() {
        return accessError;
    }

    public void setAccessError(boolean accessError) {
        this.accessError = accessError;
    }

    public boolean isRetryable() {
        return retryable;
    }

    /** Same as isRetryable: the dialog offers the retry callback. */
    public boolean isCallbackRequired() {
        return retryable;
    }

    public void setRetryable(boolean retryable) {
        this.retryable = retryable;
    }
}
