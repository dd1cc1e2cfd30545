/*
 * Holds one viewer's content and display settings as a Serializable value object: content mode and
 * format, book identity strings, page counters, and enum choices for layout, font, colour,
 * navigation and page effects. Callers write fields through the setters and read them back through
 * the getters, and nearly every accessor stores or returns its field with no checks. The one rule
 * enforced is in setSpread, which reads contentFormat and the device's tablet mode at call time,
 * so the format has to be set before spread is requested. setSpreadUnchecked and the public
 * touchMode field skip that path.
 */
package jp.telbevo.reader.viewer.config;

import app.shelf.CommonEnvironment;
import app.shelf.CommonEnvironmentViewer;

import android.app.Activity;

import app.util.DeviceUtil;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * When an instance is serialized, every field goes with it, including the enum choices and the raw
 * bookmark list, whose elements must themselves be serializable for that to succeed.
 */
public class ViewerSettings implements Serializable {

    /**
     * Kept in the pageJump field, which starts at NONE; this class only stores the choice and does
     * not act on it.
     */
    public enum PageJump {
        NONE,
        FIRST_PAGE,
        LAST_PAGE
    }

    /**
     * Values after NONE run from narrowest to widest; the margin field stays NONE until setMargin
     * is called.
     */
    public enum MarginSize {
        NONE,
        MARGIN_NARROWEST,
        MARGIN_NARROW,
        MARGIN_STANDARD,
        MARGIN_WIDE,
        MARGIN_WIDEST
    }

    public enum Navigation {
        NONE,
        FLICK,
        LRTAP
    }

    public enum Direction {
        NONE,
        VERTICAL,
        HORIZON
    }

    public enum ColorMode {
        ORIGINAL,
        REVERSE,
        SEPIA
    }

    public enum PageEffect {
        NONE,
        SLIDE,
        CURL
    }

    public enum FontFace {
        NONE,
        TUKUSHI_MINCHO,
        TUKUSHI_GOTHIC,
        FONT2,
        FONT3
    }

    /**
     * NONE plus sixteen numbered steps; getFontSize returns NONE until setFontSize has run.
     */
    public enum FontSize {
        NONE,
        FONT_SIZE_1,
        FONT_SIZE_2,
        FONT_SIZE_3,
        FONT_SIZE_4,
        FONT_SIZE_5,
        FONT_SIZE_6,
        FONT_SIZE_7,
        FONT_SIZE_8,
        FONT_SIZE_9,
        FONT_SIZE_10,
        FONT_SIZE_11,
        FONT_SIZE_12,
        FONT_SIZE_13,
        FONT_SIZE_14,
        FONT_SIZE_15,
        FONT_SIZE_16
    }

    /**
     * EPUB_FIX is the only value setSpread tests; it lets spread be stored even when the device is
     * not in tablet mode. UNKNOWN is the starting value.
     */
    public enum ContentFormat {
        UNKNOWN,
        DOTBOOK_COMIC,
        DOTBOOK_TEXT,
        XMDF_COMIC,
        XMDF_TEXT,
        EPUB_COMIC,
        EPUB_TEXT,
        EPUB_FIX,
        EPUB_OMF_COMIC
    }

    public enum ContentMode {
        NONE,
        PAGE,
        KOMA,
        THUMBNAIL,
        TEXT,
    }

    /**
     * トグル
     */
    public enum ToggleState {
        ON,
        OFF
    }

    /**
     * These defaults hold until a setter runs: strings are empty, numbers zero, the label array
     * and bookmark list null, and most enum fields NONE, except colorMode at ORIGINAL,
     * contentFormat at UNKNOWN and touchMode at LRTAP.
     */
    private ContentMode contentMode = ContentMode.NONE;
    private ContentFormat contentFormat = ContentFormat.UNKNOWN;

    private String title = "";
    private String author = "";
    private String filePath = "";
    private String fileName = "";
    private long position = 0;
    private int pageIndex = 0;
    private int spacing = 0;
    private int pageCount = 0;
    /**
     * setLabels and setBookmarkList keep the caller's own array and list rather than a copy, so
     * later changes the caller makes show through here.
     */
    private CharSequence[] labels = null;
    private ArrayList bookmarkList = null;
    /**
     * setFlag is the only writer of this field and isReloadRequired its only reader.
     */
    private boolean flag = false;
    private boolean extraFlag = false;

    private FontSize fontSize = FontSize.NONE;
    private FontFace fontFace = FontFace.NONE;
    private PageEffect pageEffect = PageEffect.NONE;
    private ColorMode colorMode = ColorMode.ORIGINAL;
    private Direction direction = Direction.NONE;
    private Navigation navigation = Navigation.NONE;
    /**
     * Public and read or written directly, with no accessor; it starts at LRTAP and is independent
     * of navigation, which starts at NONE.
     */
    public Navigation touchMode = Navigation.LRTAP;

    private MarginSize margin = MarginSize.NONE;
    private PageJump pageJump = PageJump.NONE;

    private boolean hideToolbar = false;

    private boolean spread = false;
    /**
     * Stored exactly as passed; setBrightness applies no range check.
     */
    private int brightness = 0;

    private boolean showMargin = false;
    private boolean showTitle = false;
    private boolean useCache = false;
    /** 1 portrait, 2 landscape: how the settings screen was left (reading statistics). */
    private int orientation = 0;

    /**
     * ブックマークセット
     *
     * @param bookmarkList
     */
    public void setBookmarkList(ArrayList bookmarkList) {
        this.bookmarkList = bookmarkList;
    }

    /**
     * ラベルセット
     */
    public void setLabels(CharSequence[] labels) {
        this.labels = labels;
    }

    /**
     * フォントセット
     *
     * @param fontFace フォント情報
     */
    public void setFontFace(FontFace fontFace) {
        this.fontFace = fontFace;
    }

    /**
     * マージンセット
     *
     * @param margin マージン
     */
    public void setMargin(MarginSize margin) {
        this.margin = margin;
    }

    /**
     * 明るさセット
     *
     * @param brightness 明るさレベル
     */
    public void setBrightness(int brightness) {
        this.brightness = brightness;
    }

    /**
     * トータルページ数セット
     *
     * @param pageCount ページ数
     */
    public void setPageIndex(int pageIndex) {
        // No bound check against pageCount: an index of 10 with a count of 5 is stored as is.
        this.pageIndex = pageIndex;
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }

    /**
     * 間隔セット
     *
     * @param spacing 間隔
     */
    public void setSpacing(int spacing) {
        this.spacing = spacing;
    }

    /**
     * 余白セット
     *
     * @param showMargin
     */
    public void setShowMargin(boolean showMargin) {
        this.showMargin = showMargin;
    }

    /**
     * 非表示フラグセット
     *
     * @param hideToolbar
     */
    public void setHideToolbar(boolean hideToolbar) {
        this.hideToolbar = hideToolbar;
    }

    /**
     * フォントサイズセット
     *
     * @param fontSize フォントサイズ
     */
    public void setFontSize(FontSize fontSize) {
        this.fontSize = fontSize;
    }

    /**
     * ナビゲーションセット
     *
     * @param navigation ナビゲーション
     */
    public void setNavigation(Navigation navigation) {
        this.navigation = navigation;
    }

    /**
     * 著者セット
     *
     * @param author 著者
     */
    public void setAuthor(String author) {
        this.author = author;
    }

    /**
     * 見開き表示（フラグ）セット
     *
     * @param spread フラグ
     */
    public void setSpread(boolean spread) {
        // The activity comes from CommonEnvironment first and from CommonEnvironmentViewer only
        // when that returns null; the result feeds the tablet-mode check.
        Activity activity = CommonEnvironment.getCurrentActivity();
        if (activity == null) {
            activity = CommonEnvironmentViewer.getCurrentActivity();
        }
        // contentFormat is read at call time, so setContentFormat must run first. With the default
        // UNKNOWN, or EPUB_TEXT, on a device not in tablet mode, setSpread(true) stores false, and
        // a later change of format to EPUB_FIX does not revisit it. For EPUB_FIX the argument is
        // stored without calling the tablet check at all.
        if (this.contentFormat == ContentFormat.EPUB_FIX || DeviceUtil.isTabletMode(activity)) {
            /* 固定レイアウトの書籍もしくはタブレット環境では見開き表示を有効にする */
            this.spread = spread;
        } else {
            /* 固定レイアウト以外の書籍ではタブレット以外の端末で見開き表示を有効にしない */
            this.spread = false;
        }
    }

    /**
     * コンテントフォーマットセット
     *
     * @param contentFormat コンテントフォーマット
     */
    public void setContentFormat(ContentFormat contentFormat) {
        // Does not re-evaluate spread; whatever setSpread stored earlier stays as it was.
        this.contentFormat = contentFormat;
    }

    /**
     * シークバータイトル表示フラグセット
     *
     * @param showTitle
     */
    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    /**
     * コンテントモードセット
     *
     * @param contentMode コンテントモード
     */
    public void setContentMode(ContentMode contentMode) {
        this.contentMode = contentMode;
    }

    /**
     * ページジャンプ指定取得
     *
     * @return PageJump ページジャンプ指定
     */
    public PageJump getPageJump() {
        return pageJump;
    }

    /**
     * カラーモード取得
     *
     * @return ColorMode カラーモード
     */
    public ColorMode getColorMode() {
        return colorMode;
    }

    /**
     * 表示方向取得
     *
     * @return Direction 表示方向
     */
    public Direction getDirection() {
        return direction;
    }

    /**
     * ページエフェクト取得
     *
     * @return PageEffect ページエフェクト
     */
    public PageEffect getPageEffect() {
        return pageEffect;
    }

    /**
     * フォントフェイス取得
     *
     * @return FontFace フォントフェイス
     */
    public FontFace getFontFace() {
        return fontFace;
    }

    /**
     * 余白サイズ取得
     *
     * @return MarginSize 余白サイズ
     */
    public MarginSize getMargin() {
        return margin;
    }

    /**
     * 輝度値取得
     *
     * @return 輝度値
     */
    public int getBrightness() {
        return brightness;
    }

    /**
     * ページ数取得
     *
     * @return int ページ数
     */
    public int getPageCount() {
        return pageCount;
    }

    /**
     * 余白表示ステート取得
     *
     * @return boolean 余白表示フラグ
     */
    public boolean isShowMargin() {
        return showMargin;
    }

    /**
     * 非表示フラグ取得
     *
     * @return 非表示フラグ
     */
    public boolean isHideToolbar() {
        return hideToolbar;
    }

    /**
     * 表示サイズ取得
     *
     * @return FontSize 表示サイズ
     */
    public FontSize getFontSize() {
        return fontSize;
    }

    /**
     * ナビゲーションモード取得
     *
     * @return Navigation ナビゲーションモード
     */
    public Navigation getNavigation() {
        return navigation;
    }

    /**
     * 見開きモード取得
     *
     * @return boolean 見開きフラグ
     */
    public boolean isSpread() {
        return spread;
    }

    /**
     * コンテントフォーマット取得
     *
     * @return ContentFormat コンテントフォーマット
     */
    public ContentFormat getContentFormat() {
        return contentFormat;
    }

    /**
     * キャッシュ使用取得
     *
     * @return boolean キャッシュ使用
     */
    public boolean isUseCache() {
        return useCache;
    }

    /**
     * シークバータイトル表示フラグ取得
     *
     * @return boolean シークバータイトル表示フラグ
     */
    public boolean isShowTitle() {
        return showTitle;
    }

    /**
     * ファイルパスセット
     *
     * @param filePath ファイルパス
     */
    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    /**
     * ページジャンプ指定セット
     *
     * @param pageJump ページジャンプ指定
     */
    public void setPageJump(PageJump pageJump) {
        this.pageJump = pageJump;
    }

    public void setColorMode(ColorMode colorMode) {
        this.colorMode = colorMode;
    }

    /**
     * ファイル名セット
     *
     * @param fileName ファイル名
     */
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setDirection(Direction direction) {
        this.direction = direction;
    }

    public void setPageEffect(PageEffect pageEffect) {
        this.pageEffect = pageEffect;
    }

    /**
     * 見開き表示（フラグ）アンチェック
     *
     * @param spread フラグ
     */
    public void setSpreadUnchecked(boolean spread) {
        // Stores the argument without the format or tablet check that setSpread applies, so spread
        // can end up true for any format on any device.
        this.spread = spread;
    }

    /**
     * キャッシュ使用セット
     *
     * @param useCache キャッシュ使用
     */
    public void setUseCache(boolean useCache) {
        this.useCache = useCache;
    }

    /**
     * Set by the settings screen when a changed setting needs the viewer to reopen the content.
     */
    public void setFlag(boolean flag) {
        this.flag = flag;
    }

    /**
     * Returns the field setFlag writes, which is false until setFlag(true) is called.
     */
    public boolean isReloadRequired() {
        return flag;
    }

    /**
     * Stored as given; nothing here checks it against the two values named on the field.
     */
    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public int getOrientation() {
        return orientation;
    }

    /**
     * タイトル
     *
     * @param title
     */
    public void setTitle(String title) {
        this.title = title;
    }
}
