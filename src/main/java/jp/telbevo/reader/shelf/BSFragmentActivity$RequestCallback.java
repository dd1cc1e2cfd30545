package jp.telbevo.reader.shelf;

import android.content.DialogInterface;

import app.dialog.ErrorDialog;
import app.shelf.AccessControlManager;
import app.shelf.ApiRequest;
import app.shelf.RequestState;

/**
 * Reports a request's outcome. The error code and message passed in are shown only when the
 * request result is true.
 */
class BSFragmentActivity$RequestCallback implements ApiRequest.AdapterCallback
{
    final int errorCode;
    final String message;
    final BSFragmentActivity owner;

    BSFragmentActivity$RequestCallback(final BSFragmentActivity bsFragmentActivity, final int errorCode, final String message) {
        owner = bsFragmentActivity;
        this.errorCode = errorCode;
        this.message = message;
    }

    @Override
    public void onResult(final RequestState requestState, final Object result) {
        // These three calls run before the result is checked, so every outcome refreshes to page 1
        // and closes the loading dialog.
        owner.showSyncDialog();
        owner.showPageAndRefresh(1);
        owner.dismissLoadingDialog();
        try {
            // A null or non-Boolean result throws here, which lands in the catch below.
            if ((boolean)result) {
                AccessControlManager.getInstance().resetStates();
                owner.showErrorDialog(errorCode, message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int which) {
                        owner.onDialogAction(errorCode);
                    }
                });
            }
            else {
                // A non-numeric error code makes parseInt throw, which also falls to the catch.
                owner.postErrorDialog(Integer.parseInt(requestState.getErrorInfo().getCode()), requestState.getErrorInfo().getMessage(), null);
            }
        }
        catch (Exception ex) {
            owner.alertDialog2 = new ErrorDialog(owner, 2131886303, owner.getResources().getString(2131886290) + "(" + 99999 + ")", 2131886156, null);
        }
    }
}
