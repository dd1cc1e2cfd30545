/*
 * Shows, as a list preference's entry text, the option that matches the setting currently held in
 * ViewerPreference. getEntry calls selectedIndex, which compares this preference's key with
 * resource-defined keys and hands off to a per-setting mapper that turns the stored enum or number
 * into a list position. Any index other than -1 is applied with setValueIndex before the entry
 * text is read, so keys that match no known setting leave the list value unchanged.
 */
package jp.telbevo.reader.viewer.config;

import app.preference.ViewerPreference;

import android.content.Context;

import androidx.preference.ListPreference;

import jp.telbevo.reader.R;

/**
 * Viewerで表示しているDialog各項目の現在の選択状態の実装
 */
public class ViewerDetailListPreference extends ListPreference {
    /**
     * 「ブックマークを開く位置」のキー値
     */
    private final String bookmarkPositionKey = getContext().getString(R.string.viewer_bookmark_key);
    /**
     * 「フォント変更」のキー値
     */
    private final String fontFaceKey = getContext().getString(R.string.viewer_fontface_key);
    /**
     * 「余白サイズ」のキー値
     */
    private final String marginKey = getContext().getString(R.string.viewer_margin_key);
    /**
     * 「ボリューム設定」のキー値
     */
    private final String volumeButtonKey = getContext().getString(R.string.viewer_volume_key);
    /**
     * 「ページ送り方法」のキー値
     */
    private final String pageEffectKey = getContext().getString(R.string.viewer_effect_key);
    /**
     * 「スライドの種類」のキー値
     */
    private final String pageEffectSlideKey = getContext().getString(R.string.viewer_effect_slide_key);
    /**
     * 「タップ動作」のキー値
     */
    private final String tapModeKey = getContext().getString(R.string.viewer_tap_key);
    /**
     * 「横書き・縦書き」のキー値
     */
    private final String writingDirectionKey = getContext().getString(R.string.viewer_direction_key);


    /**
     * The key fields are initialized right after super(context) returns, so getContext() is
     * already available when they read their strings.
     */
    public ViewerDetailListPreference(Context context) {
        super(context);
    }

    /**
     * 選択されている項目を取得
     */
    private int selectedIndex() {
        ViewerPreference viewerPref = ViewerPreference.getInstance();

        // 対象項目の値を切り替え
        String dialogPrefKey = getKey();
        // Keys are checked in this order and the first match decides; each mapper returns a
        // position in that preference's entry list.
        if (dialogPrefKey.equals(bookmarkPositionKey)) {
            // ブックマークを開く位置
            return bookmarkPositionIndex(viewerPref);
        } else if (dialogPrefKey.equals(fontFaceKey)) {
            // フォント
            return fontFaceIndex(viewerPref);
        } else if (dialogPrefKey.equals(marginKey)) {
            // 余白
            return marginIndex(viewerPref);
        } else if (dialogPrefKey.equals(volumeButtonKey)) {
            // ボリューム
            return volumeButtonIndex(viewerPref);
        } else if (dialogPrefKey.equals(pageEffectKey)) {
            // ページ送り方法
            return pageEffectIndex(viewerPref);
        } else if (dialogPrefKey.equals(pageEffectSlideKey)) {
            // スライドの種類
            return pageEffectSlideIndex(viewerPref);
        } else if (dialogPrefKey.equals(tapModeKey)) {
            // タップ動作
            return tapModeIndex(viewerPref);
        } else if (dialogPrefKey.equals(writingDirectionKey)) {
            // 横書き・縦書き
            return writingDirectionIndex(viewerPref);
        }

        // -1 means no known selection, and getEntry then leaves the current value as it is.
        return -1;
    }

    private int bookmarkPositionIndex(ViewerPreference viewerPref) {
        ViewerSettings.PageJump pageJump = viewerPref.getBookmarkPosition();
        // valueOf(name()) yields the same constant again. FIRST_PAGE gives 0, LAST_PAGE gives 1,
        // and anything else falls through to -1.
        switch(ViewerSettings.PageJump.valueOf(pageJump.name())) {
            case FIRST_PAGE: //表紙
                return 0;
            case LAST_PAGE: //ページ側
                return 1;
            default:
                // ここには来ないはず
                break;
        }
        return -1;
    }

    private int marginIndex(ViewerPreference viewerPref) {
        return viewerPref.getColorTheme().ordinal();
    }

    private int writingDirectionIndex(ViewerPreference viewerPref) {
        ViewerSettings.Direction direction = viewerPref.getDirection();
        // Ordinal minus one, so the first declared Direction constant gives -1, which getEntry
        // treats as no selection, and the second gives 0.
        return ViewerSettings.Direction.valueOf(direction.name()).ordinal() - 1;
    }

    private int pageEffectIndex(ViewerPreference viewerPref) {
        ViewerSettings.PageEffect pageEffect = viewerPref.getEffect();
        // The list order differs from the enum: CURL is 0, SLIDE is 1 and NONE is 2.
        switch (ViewerSettings.PageEffect.valueOf(pageEffect.name())) {
            case CURL: //ページめくり
                return 0;
            case SLIDE: //スライド
                return 1;
            case NONE: //なし
                return 2;
            default:
                // ここには来ないはず
                break;
        }
        return -1;
    }

    private int pageEffectSlideIndex(ViewerPreference viewerPref) {
        ViewerSettings.PageEffect pageEffect = viewerPref.getSlideEffect();
        // Only SLIDE (0) and NONE (1) are mapped; any other effect gives -1 and leaves the entry
        // unchanged.
        switch (ViewerSettings.PageEffect.valueOf(pageEffect.name())) {
            case SLIDE:
                return 0;
            case NONE:
                return 1;
            default:
                // ここには来ないはず
                break;
        }
        return -1;
    }

    private int fontFaceIndex(ViewerPreference viewerPref) {
        // Only the two listed fonts have positions; any other font returns -1.
        ViewerSettings.FontFace fontFace = viewerPref.getFontKind();
        int selectedKey = -1;
        if (fontFace == ViewerSettings.FontFace.TUKUSHI_MINCHO) {
            selectedKey = 0;
        } else if (fontFace == ViewerSettings.FontFace.TUKUSHI_GOTHIC) {
            selectedKey = 1;
        }
        return selectedKey;
    }

    private int tapModeIndex(ViewerPreference viewerPref) {
        ViewerSettings.Navigation currentNavigation = ViewerSettings.Navigation.valueOf(viewerPref.getTapMode().name());
        // Uses the same ordinal-minus-one rule as the writing direction, so the first declared
        // Navigation constant gives -1.
        return currentNavigation.ordinal()-1;
    }

    private int volumeButtonIndex(ViewerPreference viewerPref) {
        // The stored number is used directly as the list position.
        return viewerPref.getPageNumber();
    }

    @Override
    public CharSequence getEntry() {
        // The selection is refreshed before super.getEntry so the returned text follows the stored
        // setting.
        int selectedIndex = selectedIndex();
        if (selectedIndex != -1) {
            setValueIndex(selectedIndex);
        }
        return super.getEntry();
    }
}
