package app.marker;

import app.dialog.DialogFactory;
import app.dialog.ListDialog;
import app.model.DownloadRecord;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import app.util.ScreenSizeUtil;

import jp.telbevo.reader.commonmenu.viewer.ViewerBaseActivity;

/**
 * ReaderMarkerDialogs is a manager for marker-related dialogs on Reader.
 */
public class ReaderMarkerDialogs {

	/**
	 * Must be set through setHandler before any result is sent, since sendResult and
	 * sendResultWithPage use it without a null check.
	 */
	private Handler handler = null;
	private DownloadRecord page  = null;
	private String data = null;
	/**
	 * Starts as REQUEST_TYPE_CANCEL, so resendResult returns false until setPendingRequest stores
	 * another value.
	 */
	private int requestType = -1;
	/**
	 * True from the moment a choice dialog is opened until one of its choices has been sent.
	 */
	private boolean busy = false;
	/**
	 * Holds only the confirmation dialog; it is non-null while that dialog is showing and is
	 * cleared by its dismiss listener.
	 */
	private AlertDialog dialog = null;

    /**
     * Returns null for null input and the input unchanged when it does not split into exactly six
     * numeric fields.
     */
    private String formatTimestamp(String sourceStamp) {
        
        if (sourceStamp == null) {
            return sourceStamp;
        }
        // Any non-digit is a separator, so "yyyy-MM-dd HH:mm:ss" gives year, month, day, hour,
        // minute and second as the six fields.
        String[] context = sourceStamp.split("[^0-9]");
        
        // Split count Check
        if (context.length != 6) {
            return sourceStamp;
        }
        
        // Keeps the month, day, hour and minute as "MM/dd HH:mm", dropping the year and seconds.
        return context[1] + '/' + context[2] + ' ' + context[3] + ':' + context[4];
    }

    /**
     * Sends msgWhat under "ret" together with the pending data and page, so setPendingRequest must
     * run first for those to be current.
     */
    private void sendResult(int msgWhat) {

        Message message = handler.obtainMessage();
        Bundle bundle = new Bundle();
        bundle.putInt("ret", msgWhat);
        bundle.putString("data", data);
        bundle.putParcelable("page", page);
        message.setData(bundle);
        handler.sendMessage(message);
    }

    /**
     * The record goes under the key "message", not "page", so receivers of this result must read
     * that key.
     */
    private void sendResultWithPage(int what, DownloadRecord record) {

        Message message = handler.obtainMessage();
        Bundle bundle = new Bundle();
        bundle.putInt("ret", what);
        bundle.putParcelable("message", record);
        message.setData(bundle);
        handler.sendMessage(message);
    }

    /**
     * Polls the state of the inquirer every 200ms, at most 20 times.
     * The result is sent when the state becomes 1 or 2; the polling stops on -1 or 0.
     */
    private class StatusPoller extends Thread {

        ViewerManager inquirer;
        String data;
        DownloadRecord page;
        int resultCode;

        public StatusPoller(ViewerManager inquirer, String data, DownloadRecord page, int requestType) {
            this.inquirer = inquirer;
            this.data = data;
            this.page = page;
            this.resultCode = requestType;
        }

        @Override
        public void run() {

            // At most 20 polls of 200 ms, about 4 seconds; any state other than -1, 0, 1 or 2
            // keeps polling, and nothing is sent if the loop runs out.
            for (int i = 0; i < 20; i++) {

                // Wait for 200ms.
                try {
                    Thread.sleep(200L);
                } catch (InterruptedException e) {
                    // An interrupt is only logged and the loop goes on, so interrupting this
                    // thread does not stop the polling.
                    e.printStackTrace();
                }
                int state = inquirer.getStateCode();
                if (state == -1) {
                    break;
                }
                if (state == 1) {
                    // Must come before sendResult, which reads the pending page and data fields
                    // that this call replaces with the poller's own values.
                    setPendingRequest(ReaderMarkerDialogs.REQUEST_TYPE_MARKER_DATE_CONTINUE_PAGE, page, data);
                    sendResult(resultCode);
                    return;
                }
                if (state == 2) {
                    setPendingRequest(ReaderMarkerDialogs.REQUEST_TYPE_MARKER_DATE_CONTINUE_PAGE, page, data);
                    sendResult(resultCode);
                    return;
                }
                if (state == 0) {
                    break;
                }
            }
        }
    }

    /**
     * Resends the pending result on a separate thread.
     */
    private class ResultSender extends Thread {
        @Override
        public void run() {
            // Sends whatever request, data and page are pending at the moment this thread runs.
            sendResult(requestType);
        }
    }

    /**
     * Shows the confirmation dialog for the marker of the given time.
     *
     * @param context Context
     * @param page Download record
     * @param data Marker data
     */
    private void showConfirmDialog(final Context context, final DownloadRecord page, String data) {
        
        // A null timestamp shows nothing; an unparsable one is shown as given.
        String time = formatTimestamp(data);
        if (time == null) {
            return;
        }

        // Only one confirmation dialog at a time; a second request while one is showing is
        // dropped.
        if (dialog != null && dialog.isShowing()) {
            return;
        }

        AlertDialog.Builder builder = DialogFactory.createAlertDialogBuilder(context);

        builder.setPositiveButton(2131886156, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
                sendResultWithPage(REQUEST_TYPE_MARKER_DATE_CANCEL, page);

                // Sets full-screen display when Navigation Bar is deployed.
                applyFullScreen(context);

                dialog.dismiss();
            }
        });

        builder.setNegativeButton(2131886157, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
                // Sets full-screen display when Navigation Bar is deployed.
                applyFullScreen(context);
                dialog.dismiss();
            }
        });

        dialog = builder.create();

        dialog.setTitle(2131886121);

        dialog.setMessage(context.getString(2131886138, time));

        // Clears the dialog reference when it is dismissed.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            // The parameter hides the field, hence the qualified name to clear the stored
            // reference.
            public void onDismiss(DialogInterface dialog) {
                if (dialog != null) {
                    dialog.dismiss();
                    ReaderMarkerDialogs.this.dialog = null;
                }
            }
        });

        dialog.show();
    }

    /**
     * Shows the information dialog.
     *
     * @param context Context
     */
    private void showInfoDialog(final Context context, final DownloadRecord page, String data) {

        AlertDialog.Builder builder = DialogFactory.createAlertDialogBuilder(context);

        builder.setPositiveButton(2131886156,new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
                dialog.dismiss();
            }
        });

        // Kept local, so the one-at-a-time check of showConfirmDialog does not cover this dialog.
        AlertDialog dialog = builder.create();

        dialog.setTitle(2131886324);

        dialog.setMessage(context.getString(2131886255));

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Shows the list dialog to choose how to continue from the marker.
     *
     * @param context Context
     * @param data Marker data
     * @param type REQUEST_TYPE
     */
    private void showChoiceDialog(final Context context, String data, final int type) {

        String time = formatTimestamp(data);
        if (time == null) {
            return;
        }

        // Drops the request while an earlier choice dialog is still waiting for its choice.
        if (isBusy()) {
            return;
        }
        setBusy(true);

        // A type that matches no case keeps the CONTINUE_PAGE title.
        int titleId = 2131886186;
        switch (type) {
            case REQUEST_TYPE_MARKER_DATE_CONTINUE_PAGE:
                titleId = 2131886186;
                break;
            case REQUEST_TYPE_MARKER_DATE_CONTINUE_FLOW:
                titleId = 2131886346;
                break;
            case REQUEST_TYPE_MARKER_DATE_CONTINUE_FLOW_VERTICAL:
                titleId = 2131886347;
                break;
            default:
                break;
        }

        CharSequence[] dialogLists = {
                context.getString(2131886183, time),
                context.getResources().getString(2131886184),
                context.getResources().getString(2131886185),
        };

        new ListDialog(context, titleId, 2131886311, dialogLists, 0, 2131886156, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                // The chosen index is offset by 6: 6 is the first choice, 7 the second, anything else the last.
                switch (which + 6) {
                case 6:
                {
                    // Any type other than CONTINUE_PAGE or CONTINUE_FLOW gets the
                    // CONTINUE_FLOW_VERTICAL results in all three cases.
                    if (type == REQUEST_TYPE_MARKER_DATE_CONTINUE_PAGE) {
                        sendResult(REQUEST_TYPE_MARKER_DATE_RETURN_YES);
                    } else if (type == REQUEST_TYPE_MARKER_DATE_CONTINUE_FLOW) {
                        sendResult(REQUEST_TYPE_MARKER_DATE_RETURN_YES2);
                    } else {
                        sendResult(REQUEST_TYPE_MARKER_DATE_RETURN_YES3);
                    }
                    break;
                }
                case 7:
                {
                    if (type == REQUEST_TYPE_MARKER_DATE_CONTINUE_PAGE) {
                        sendResult(REQUEST_TYPE_MARKER_DATE_RETURN_CANCEL);
                    } else if (type == REQUEST_TYPE_MARKER_DATE_CONTINUE_FLOW) {
                        sendResult(REQUEST_TYPE_MARKER_DATE_RETURN_CANCEL2);
                    } else {
                        sendResult(REQUEST_TYPE_MARKER_DATE_RETURN_CANCEL3);
                    }
                    break;
                }
                default:
                {
                    if (type == REQUEST_TYPE_MARKER_DATE_CONTINUE_PAGE) {
                        sendResult(REQUEST_TYPE_MARKER_DATE_RETURN_NONE);
                    } else if (type == REQUEST_TYPE_MARKER_DATE_CONTINUE_FLOW) {
                        sendResult(REQUEST_TYPE_MARKER_DATE_RETURN_NONE2);
                    } else {
                        sendResult(REQUEST_TYPE_MARKER_DATE_RETURN_NONE3);
                    }
                    break;
                }
                }
                // Cleared only after the result is sent, so a new choice dialog can open only once
                // this choice is handled.
                setBusy(false);
            }
        }, false);
    }

    private boolean isBusy() {
        return busy;
    }

    /**
     * Sets full-screen display when Navigation Bar is deployed.
     */
    private void applyFullScreen(final Context context) {

        // Contexts that are not a ViewerBaseActivity are left as they are.
        if (context instanceof ViewerBaseActivity) {
            ViewerBaseActivity activity = (ViewerBaseActivity) context;
            if (ScreenSizeUtil.isNavigationBarShown(context)) {
                activity.setFullScreen(true);
            }
        }
    }

    /** Shows the continue dialog; its results are RETURN_YES, RETURN_CANCEL and RETURN_NONE. */
    static final int REQUEST_TYPE_MARKER_DATE_CONTINUE_PAGE = 0x0000000B;
    /** First choice of the continue dialog for CONTINUE_PAGE. */
    static final int REQUEST_TYPE_MARKER_DATE_RETURN_YES = 0x00000006;
    /** Second choice of the continue dialog for CONTINUE_PAGE. */
    static final int REQUEST_TYPE_MARKER_DATE_RETURN_CANCEL = 0x00000007;
    /** Shows the continue dialog; its results are RETURN_YES2, RETURN_CANCEL2 and RETURN_NONE2. */
    static final int REQUEST_TYPE_MARKER_DATE_CONTINUE_FLOW =  0x00000015;
    /** First choice of the continue dialog for CONTINUE_FLOW. */
    static final int REQUEST_TYPE_MARKER_DATE_RETURN_YES2 = 0x00000011;
    /** Second choice of the continue dialog for CONTINUE_FLOW. */
    static final int REQUEST_TYPE_MARKER_DATE_RETURN_CANCEL2 = 0x00000012;
    /** Shows the continue dialog; its results are RETURN_YES3, RETURN_CANCEL3 and RETURN_NONE3. */
    static final int REQUEST_TYPE_MARKER_DATE_CONTINUE_FLOW_VERTICAL = 0x00000016;
    /** First choice of the continue dialog for CONTINUE_FLOW_VERTICAL. */
    static final int REQUEST_TYPE_MARKER_DATE_RETURN_YES3 = 0x00000017;
    /** Second choice of the continue dialog for CONTINUE_FLOW_VERTICAL. */
    static final int REQUEST_TYPE_MARKER_DATE_RETURN_CANCEL3 = 0x00000018;
    /** Other choice of the continue dialog for CONTINUE_PAGE. */
    static final int REQUEST_TYPE_MARKER_DATE_RETURN_NONE = 0x00000008;
    /** Other choice of the continue dialog for CONTINUE_FLOW. */
    static final int REQUEST_TYPE_MARKER_DATE_RETURN_NONE2 = 0x00000013;
    /** Result sent when the confirmation dialog is accepted. */
    static final int REQUEST_TYPE_MARKER_DATE_CANCEL = 0x0000000D;
    /** Other choice of the continue dialog for CONTINUE_FLOW_VERTICAL. */
    static final int REQUEST_TYPE_MARKER_DATE_RETURN_NONE3 = 0x00000019;
    /** Shows the information dialog.  */
    static final int REQUEST_TYPE_MARKER_DATE_SHOW = 0x00000003;
    /** Shows the confirmation dialog.  */
    static final int REQUEST_TYPE_MARKER_DATE_CHECK = 0x00000002;
    /** No pending request.  */
    static final int REQUEST_TYPE_CANCEL = -1;

    /**
     * Returns false when nothing is pending or no handler is set; otherwise the send happens on a
     * new thread and true is returned before it runs.
     */
    public boolean resendResult() {
        if (requestType == REQUEST_TYPE_CANCEL || handler == null) {
            return false;
        }
        ResultSender sender = new ResultSender();
        sender.start();
        return true;
    }

    /**
     * The stored values are what sendResult and resendResult send later.
     */
    public void setPendingRequest(int cond, DownloadRecord page, String data) {
        this.requestType = cond;
        this.page = page;
        this.data = data;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    private void setBusy(boolean on) {
        this.busy = on;
    }

    /**
     * A null activity or an unknown cond shows nothing.
     */
    public void showDialog(int cond, Activity activity, DownloadRecord page, String data) {

        if (activity == null) {
            return;
        }
        if (cond == REQUEST_TYPE_MARKER_DATE_CHECK) {
            showConfirmDialog(activity, page, data);
        } else if (cond == REQUEST_TYPE_MARKER_DATE_CONTINUE_PAGE || cond == REQUEST_TYPE_MARKER_DATE_CONTINUE_FLOW || cond == REQUEST_TYPE_MARKER_DATE_CONTINUE_FLOW_VERTICAL) {
            showChoiceDialog(activity, data, cond);
        } else if (cond == REQUEST_TYPE_MARKER_DATE_SHOW) {
            showInfoDialog(activity, page, data);
        }

    }

    /**
     * Always returns true; any result is sent later from the poller thread through the handler.
     */
    public boolean startInquiry(ViewerManager mViewerManager, String mEbi, DownloadRecord download, int retMarkerDateContinue) {
        StatusPoller poller = new StatusPoller(mViewerManager, mEbi, download, retMarkerDateContinue);
        poller.start();
        return true;
    }

}
