/*
 * A dialog preference that lets the user step the font size up or down on an Indicator and, on OK,
 * saves the chosen size. The constructor reads the current size and falls back to FONT_SIZE_8 when
 * it is NONE. onClick opens the dialog unless one is already showing, and onCreateDialogView wires
 * the plus and minus buttons to the indicator. The dialog button callback records which button was
 * pressed, and onDismiss turns that into the positive flag for onDialogClosed, which stores the
 * size in ViewerPreference, persists its name under the font-size key and notifies ViewerConfig.
 * Sizes map to indicator positions as ordinal minus one.
 */
package jp.telbevo.reader.viewer.config;

import app.preference.ViewerPreference;
import app.util.LogUtil2;
import app.dialog.DialogFactory;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import jp.telbevo.reader.R;
import jp.telbevo.reader.viewer.config.parts.Indicator;

/**
 * 文字サイズ設定の入力
 */
public class ViewerFontSizeSettingPreference extends androidx.preference.DialogPreference implements
        DialogInterface.OnDismissListener, DialogInterface.OnClickListener {

    /**
     * Holds its own instance from newInstance, whose onSharedPreferenceChanged is told about each
     * saved size.
     */
    ViewerConfig viewerConfig =  ViewerConfig.newInstance();

    private Indicator indicator;
    private Button increaseButton;
    private Button decreaseButton;
    /**
     * The "which" value from the last dialog button press; DialogInterface.BUTTON_POSITIVE is -1,
     * and that is the only value treated as confirmation.
     */
    private int clickedButton;
    /**
     * The indicator position, which is the size's ordinal minus one.
     */
    private int currentIndex;
    private AlertDialog.Builder dialogBuilder;
    private Dialog dialog;
    private ViewerSettings.FontSize fontSize;
    private Context context;
    private String prefKey;

    public ViewerFontSizeSettingPreference(Context context) {
        super(context, null);
        this.context = context;
        prefKey = context.getString(R.string.viewer_font_size_key);

        ViewerPreference viewerPref = ViewerPreference.getInstance();
        fontSize = viewerPref.getFontSize();

        // ユーザの設定している文字サイズが不明となった際にサイズ8をデフォルトにする
        if(fontSize == ViewerSettings.FontSize.NONE) {
            LogUtil2.logForced("ViewerFontSizeSettingPreference Err. viewerPref.getSize() equal null.");
            fontSize = ViewerSettings.FontSize.FONT_SIZE_8;
        }
    }

    /**
     * フォントサイズのインデックスを取得（序数 - 1）
     */
    private int toIndex(ViewerSettings.FontSize font) {
        // Example: a constant with ordinal 5 maps to index 4, and ordinal 0 maps to -1.
        return font.ordinal() - 1;
    }

    @Override
    protected void onClick() {

        // 既に表示中であれば、再度表示はしない
        if ((this.dialog != null) && (this.dialog.isShowing()))
            return;

        showDialog(null);
    }

    /**
     * フォントサイズを返す
     */
    public ViewerSettings.FontSize getFontSize() {
        return fontSize;
    }

    protected View onCreateDialogView() {
        // Points the preference manager at the "viewerPreference" file before anything is
        // persisted.
        getPreferenceManager().setSharedPreferencesName("viewerPreference");

        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view = inflater.inflate(R.layout.viewer_config_set_font_size, null);

        increaseButton = (Button) view.findViewById(R.id.font_button_plus);
        decreaseButton = (Button) view.findViewById(R.id.font_button_minus);
        indicator = (Indicator) view.findViewById(R.id.font_size_indicator);

        // The indicator and buttons start from the stored size each time the dialog opens.
        currentIndex = toIndex(fontSize);
        indicator.setIndex(currentIndex);

        updateButtons(currentIndex);

        increaseButton.setOnClickListener(new Button.OnClickListener() {

            @Override
            public void onClick(View v) {
                // increment returns the new position, and the button states are re-evaluated after
                // every step.
                currentIndex = indicator.increment();
                updateButtons(currentIndex);
            }
        });

        decreaseButton.setOnClickListener(new Button.OnClickListener() {

            @Override
            public void onClick(View v) {
                currentIndex = indicator.decrement();
                updateButtons(currentIndex);
            }
        });

        return view;
    }

    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            // Picks the size whose index equals currentIndex; if none matches, fontSize keeps its
            // previous value.
            for (ViewerSettings.FontSize size : ViewerSettings.FontSize.values()) {
                if (toIndex(size) == currentIndex) {
                    fontSize = size;
                }
            }

            ViewerPreference.getInstance().setFontSize(context, fontSize);
            ViewerPreference.getInstance().saveSettings(context);
            // The key is set before persistString, because persisting writes under the
            // preference's current key.
            setKey(prefKey);
            persistString(fontSize.name());
            // ViewerConfig is notified only when the preference has shared preferences to pass
            // along.
            if (getSharedPreferences() != null) {
                viewerConfig.onSharedPreferenceChanged(getSharedPreferences(), prefKey);
            }
        }
    }

    /**
     * フォントサイズ設定ダイアログの表示
     */
    protected void showDialog(Bundle state) {
        dialogBuilder = DialogFactory.createAlertDialogBuilder(getContext());
        dialogBuilder.setTitle(getDialogTitle()).setIcon(getDialogIcon())
                .setPositiveButton(getPositiveButtonText(), this)
                .setNegativeButton(getNegativeButtonText(), this);

        View contentView = onCreateDialogView();
        if (contentView != null) {
            dialogBuilder.setView(contentView);
        } else {
            dialogBuilder.setMessage(getDialogMessage());
        }

        dialog = dialogBuilder.create();
        if (state != null) {
            // onClick always passes null, so no state is restored on a normal open.
            dialog.onRestoreInstanceState(state);
        }
        dialog.setOnDismissListener(this);
        dialog.show();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only records the button; the outcome is decided later, in onDismiss.
        this.clickedButton = which;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Cleared first so the guard in onClick lets the dialog open again.
        this.dialog = null;
        onDialogClosed(this.clickedButton == -1);
        // Reset so that a later dismissal by back or outside touch counts as negative.
        this.clickedButton = 0;
    }

    /**
     * 文字縮小・拡大ボタンの有効状態を更新する
     * 文字サイズの上限・下限を超えないように制御する
     */
    private void updateButtons(int curPage) {

        // Positions 0 to 15 are allowed. At 15 only decrease stays enabled, and at 0 only increase
        // stays enabled.
        if (curPage >= 15) {
            increaseButton.setEnabled(false);
            decreaseButton.setEnabled(true);
        } else if (curPage <= 0) {
            decreaseButton.setEnabled(false);
            increaseButton.setEnabled(true);
        } else {
            decreaseButton.setEnabled(true);
            increaseButton.setEnabled(true);
        }
    }
}
