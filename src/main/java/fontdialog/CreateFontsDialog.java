/*
 * Shows a confirmation dialog for downloading or deleting the two Tukushi font faces, and handles
 * its OK and Cancel buttons. showDialog builds and shows the dialog and registers this object as
 * the listener for both buttons, so onClick acts on the mode fixed in the constructor. In the two
 * download modes, OK only records both faces in selectedFonts, which callers read through
 * getSelectedFonts. In delete mode, OK removes the font files at once. Analytics events are logged
 * in FONT_DL and FONT_DEL modes, but not in FONT_DL_VIEWER.
 */
package fontdialog;

import app.preference.FontPreference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import app.dialog.DialogFactory;
import app.util.LogUtil2;
import app.util.TukushiFonts;

import app.analytics.AnalyticsTracker;

import java.util.ArrayList;

import jp.telbevo.reader.R;
import jp.telbevo.reader.viewer.config.ViewerSettings.FontFace;

/** フォントダウンロード/削除ダイアログ. */
public class CreateFontsDialog implements DialogInterface.OnClickListener {

    /**
     * FONT_DL and FONT_DL_VIEWER show the same title and message. They differ only in that FONT_DL
     * logs analytics, while FONT_DL_VIEWER sets the skip-font preference on Cancel.
     */
    public static enum FontDialogType {
        FONT_DL, FONT_DEL, FONT_DL_VIEWER
    }

    private final Context context;
    private AlertDialog dialog;

    private FontDialogType mode;

    /**
     * Assigned only by showDialog in FONT_DL_VIEWER mode. onClick dereferences it on Cancel in
     * that mode, so it relies on showDialog having run first.
     */
    private FontPreference fontViewer;

    /**
     * Stays empty unless OK is pressed in a download mode. Callers reading it after Cancel, or in
     * delete mode, get an empty list.
     */
    private final ArrayList selectedFonts = new ArrayList();

    /**
     * コンストラクタ．
     *
     * @param context コンテキスト
     * @param mode FontDialogType
     */
    public CreateFontsDialog(Context context, FontDialogType mode) {
        this.context = context;
        this.mode = mode;
    }

    /**
     * 表示.
     *
     * @return AlertDialog
     */
    public AlertDialog showDialog() {
        AlertDialog.Builder builder = DialogFactory.createAlertDialogBuilder(context);

        // Both buttons share one listener, and onClick tells them apart by the button constant it
        // receives.
        builder.setPositiveButton(context.getString(R.string.btn_ok), this);
        builder.setNegativeButton(context.getString(R.string.btn_cancel), this);

        if (mode == FontDialogType.FONT_DL) {
            builder.setTitle(context.getString(R.string.dl_font_title));
            builder.setMessage(R.string.dl_font_message);
        } else if (mode == FontDialogType.FONT_DL_VIEWER) {
            // Fetched only in viewer mode, because only that mode's Cancel branch writes the skip
            // flag.
            fontViewer = FontPreference.getInstance();

            builder.setTitle(context.getString(R.string.dl_font_title));
            builder.setMessage(R.string.dl_font_message);
        } else {
            builder.setTitle(context.getString(R.string.del_font_title));
            builder.setMessage(R.string.del_font_message);
        }

        dialog = builder.create();
        dialog.show();

        return dialog;
    }

    /**
     * 選択したフォントを取得.
     *
     * @return ArrayList
     */
    public ArrayList getSelectedFonts() {
        return selectedFonts;
    }

    /**
     * ダイアログのボタンが押された時に呼び出されるlistener
     *
     * @param aDialog ダイアログ
     * @param aWhich どのボタンが押されたか
     */
    @Override
    public void onClick(DialogInterface aDialog, int aWhich) {

        switch (aWhich) {
        case DialogInterface.BUTTON_POSITIVE: // OK押下.
            // Nothing is downloaded here. The Mincho face and then the Gothic face are only added
            // to selectedFonts for the caller.
            if (mode == FontDialogType.FONT_DL || mode == FontDialogType.FONT_DL_VIEWER) {
                selectedFonts.add(FontFace.TUKUSHI_MINCHO);
                selectedFonts.add(FontFace.TUKUSHI_GOTHIC);
                if (mode == FontDialogType.FONT_DL) {
                    Bundle bundle = new Bundle();
                    bundle.putString("select", "ok");
                    AnalyticsTracker.getInstance().logEvent( "download_font", bundle);
                }
            } else {
                // Delete mode removes both faces' files immediately on OK, with no further prompt.
                TukushiFonts.removeFontFiles(context, FontFace.TUKUSHI_MINCHO);
                TukushiFonts.removeFontFiles(context, FontFace.TUKUSHI_GOTHIC);

                Bundle bundle = new Bundle();
                bundle.putString("select", "ok");
                AnalyticsTracker.getInstance().logEvent( "remove_font", bundle);
            }
            break;

        case DialogInterface.BUTTON_NEGATIVE: // Cancel押下.
            // Records through the preference singleton that the user declined the font download
            // from the viewer.
            if (mode == FontDialogType.FONT_DL_VIEWER) {
                fontViewer.setSkipFont(true);
            }
            // FONT_DL_VIEWER logs no analytics event for either button.
            if (mode == FontDialogType.FONT_DL) {
                Bundle bundle = new Bundle();
                bundle.putString("select", "cancel");
                AnalyticsTracker.getInstance().logEvent( "download_font", bundle);
            } else if (mode == FontDialogType.FONT_DEL) {
                Bundle bundle = new Bundle();
                bundle.putString("select", "cancel");
                AnalyticsTracker.getInstance().logEvent( "remove_font", bundle);
            }
            break;

        // Any other button constant is only logged, for example BUTTON_NEUTRAL, which this dialog
        // never sets.
        default: // 上記以外.
            LogUtil2.logVerbose("CreateFontsDialog", "No Such Button! aWhich = " + aWhich);
            break;
        }
    }

}
