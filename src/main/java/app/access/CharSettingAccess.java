/*
 * Each change method takes one ViewerSettings value, and a get method of the same type reports the
 * current value, so the panel can show the present settings and apply new picks.
 */
package app.access;

import jp.telbevo.reader.viewer.config.ViewerSettings;

/** The inline setting panel: font, margin, direction, theme, effect, tap and auto-bookmark. */
public interface CharSettingAccess extends ViewerAccess {
    void changeAutoBookmark(ViewerSettings.PageJump autoBookmark);

    void changeColorTheme(ViewerSettings.ColorMode colorMode);

    /**
     * Matched to getDirection by its Direction type, not by its name.
     */
    void changeDirectionChangeSize(ViewerSettings.Direction direction);

    void changeFontChangeSize(ViewerSettings.FontSize fontSize);

    void changeFontKindChangeSize(ViewerSettings.FontFace fontKind);

    void changeMarginChangeSize(ViewerSettings.MarginSize marginSize);

    void changePageEffect(ViewerSettings.PageEffect effect);

    void changeTap(ViewerSettings.Navigation navigation);

    /**
     * Takes no argument and has no matching getter.
     */
    void endSetting();

    ViewerSettings.PageJump getAutoBookmark();

    ViewerSettings.ColorMode getColorTheme();

    ViewerSettings.Direction getDirection();

    ViewerSettings.FontFace getFontKind();

    ViewerSettings.FontSize getFontSize();

    ViewerSettings.MarginSize getMargin();

    ViewerSettings.PageEffect getPageEffect();

    ViewerSettings.Navigation getTap();
}
