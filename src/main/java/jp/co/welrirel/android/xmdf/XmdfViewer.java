/*
 * Wraps a native viewer engine: most public queries and commands forward to a private JNI_ method,
 * and any Exception it throws goes to the UI base's dispatchXmdfException while the method returns
 * a fixed fallback value. Callers first store a draw object, image decoder, timer and several
 * listeners through the setters. A subclass then calls setActiveObject, which hands all of them,
 * plus the listeners and book path passed to it, to the native side in one call. Key, pointer,
 * page, sound and marker controllers are built lazily from heapPtr and cached. The int constants
 * name flow kinds, book kinds, viewer states and active-state bits; the flow, book and
 * active-state values are distinct single bits.
 */
package jp.co.welrirel.android.xmdf;

import android.graphics.Rect;

import jp.co.welrirel.android.xmdf.app.AbstractXmdfActivity;
import jp.co.welrirel.android.xmdf.depend.XmdfDraw;
import jp.co.welrirel.android.xmdf.depend.XmdfImageDecoder;
import jp.co.welrirel.android.xmdf.depend.XmdfTimer;

/**
 * Xビューア情報を管理するクラスです。
 * <br>
 */
public abstract class XmdfViewer {
	/**
	 * フロー種別:本文
	 */
	public static final int DISPLAY_FLOW_BODY = 1;
	/**
	 * フロー種別:検索
	 */
	public static final int DISPLAY_FLOW_SEARCH = 2;
	/**
	 * フロー種別:漫画
	 */
	public static final int DISPLAY_FLOW_COMIC = 4;
	/**
	 * フロー種別:用語解説
	 */
	public static final int DISPLAY_FLOW_WORD = 32;
	/**
	 * フロー種別:大容量画像
	 */
	public static final int DISPLAY_FLOW_BIGIMAGE = 128;

	/**
	 * 書籍種別:漫画のみ
	 */
	public static final int DISPLAY_BOOK_COMIC_ONLY = 8;
	/**
	 * 書籍種別:単行本
	 */
	public static final int DISPLAY_BOOK_COMIC_INCLUDED = 16;
	/**
	 * 書籍種別:用語付き
	 */
	public static final int DISPLAY_BOOK_WORD_INCLUDED = 64;

	/**
	 * ステータス:ビューアが未起動の状態
	 */
	public static final int STATUS_NOT_OPEN = 0;
	/**
	 * ステータス:電子書籍起動済み
	 */
	public static final int STATUS_OPENED = 1;
	/**
	 * ステータス:検索リスト表示中
	 */
	public static final int STATUS_SEARCH_RESULT = 2;
	/**
	 * ステータス:索引リスト表示中
	 */
	public static final int STATUS_INDEX = 3;
	/**
	 * ステータス:書籍情報表示中
	 */
	public static final int STATUS_BOOKINFO = 4;
	/**
	 * ステータス:動画再生中
	 */
	public static final int STATUS_MOVIE = 5;
	/**
	 * ステータス:文字選択中
	 */
	public static final int STATUS_CHAR_SELECT = 6;
	/**
	 * ステータス:マーカー選択中
	 */
	public static final int STATUS_MARK_SELECT = 7;
	/**
	 * ステータス:マーカーや文字選択の選択範囲解除中
	 */
	public static final int STATUS_MASK_SELECT = 8;
	/**
	 * ステータス:マーカーや文字選択選択範囲を解除中
	 */
	public static final int STATUS_MARK_CLEAR_SELECT = 9;
	/**
	 * ステータス:関連する内容をクリア中
	 */
	public static final int STATUS_MASK_CLEAR_SELECT = 10;
	/**
	 * ステータス:本文検索中
	 */
	public static final int STATUS_SEARCH_BODY = 11;
	/**
	 * ステータス:漫画ページ送り中
	 */
	public static final int STATUS_COMIC_PAGEVIEW = 13;
	/**
	 * ステータス:全X検索中
	 */
	public static final int STATUS_SEARCH_ALL = 14;


	/** 描画更新開始
	 * @see #drawControl(char)
	 */
	public static final char DRAWCTRL_ALL = (char) 0xff;
	/** 描画更新停止
	 * @see #drawControl(char)
	 */
	public static final char DRAWCTRL_OFF = (char)0x0;


	/**
	 * ステータス:アクティブなビューアはない状態
	 */
	public static final int ACTIVE_STATUS_NOT_ACTIVE = 0x00000000;
	/**
	 * ステータス:メディアの読み込み中状態
	 */
	public static final int ACTIVE_STATUS_MEDIA_BUSY = 0x00000001;
	/**
	 * ステータス:画像のデコード中状態
	 */
	public static final int ACTIVE_STATUS_IMAGE_DECODING = 0x00000002;
	/**
	 * ステータス:プリフェッチ中状態
	 */
	public static final int ACTIVE_STATUS_PREFETCH_BUSY = 0x00000004;

	/**
	 * ステータス:エフェクト中状態
	 */
	public static final int ACTIVE_STATUS_COMIC_EFFECT = 0x00000010;
	/**
	 * ステータス:スクロール中状態
	 */
	public static final int ACTIVE_STATUS_COMIC_SCROLL = 0x00000008;
	/**
	 * ステータス:ディスプレイイベント　バイブレーション中状態
	 */
	public static final int ACTIVE_STATUS_COMIC_DISPVIB = 0x00000020;
	/**
	 * ステータス:大容量/縦書きタイミング外漫画ページ送り開始時の状態
	 */
	public static final int ACTIVE_STATUS_COMIC_WAITDCIMG = 0x00000040;

    /**
     * 各コントローラに渡されるネイティブ側のポインタ値です。
     */
    protected long heapPtr = 0;
    /**
     * キーコントローラです
     */
    private KeyController keyController = null;
    /**
     * ポインタコントローラです
     */
    private PointerController PointerController = null;
    /**
     * ページコントローラです
     */
    private PageController pageController = null;
    /**
     * サウンドコントローラです
     */
    private SoundController soundController = null;
    /**
     * マーカーコントローラです
     */
    private MarkController markController = null;

    /**
     * KeyControlListenerです。
     */
    private KeyControlListener cKeyControl = null;
    /**
     * ビューア終了リクエストが来た時のリスナです。
     */
    private CloseRequestListener cCloseListener = null;
    /**
     * IndicatorEventListenerです。
     */
    private IndicatorEventListener cIndicatorEventListener = null;
    /**
     * ImageUpdateListenerです。
     */
    private ImageUpdateListener cImageUpdate = null;
    /**
     * 描画用のクラスです。
     */
    protected XmdfDraw cDraw = null;

    /**
     * 画像デコード用のクラスです。
     * 
     */
    private XmdfImageDecoder cXmdfUtil = null;

    /**
     * タイマー用のクラスです。
     * 
     */
    private XmdfTimer cXmdfTimer = null;

    //-----------------------------------------------------------------------------//
    //     API                                                                    //
    //--------------------------------------------------------------------------- //

    /**
     * ネイティブライブラリlibbooklive.soをロードします。
     */
    static {
        // Runs once when the class is initialized, before any native method here can be bound;
        // System.loadLibrary maps the name to the platform's library file name, and a failure
        // throws UnsatisfiedLinkError, an Error that makes class initialization fail rather than
        // anything the Exception catch blocks below would handle.
        System.loadLibrary("telbevo");
    }

    /**
     * コンストラクタです
     */
    protected XmdfViewer() {
    }

    /**
     * 前ページが存在するかチェックを行います。
     * @return　前ページの有無チェック結果
     */
    public boolean checkTurnBackward() {
        // A thrown Exception is reported to the UI base and the method falls through to false, so
        // a failed check looks the same to callers as having no previous page.
        try {
            return JNI_checkTurnBackward();
        } catch (Exception e) {
            AbstractXmdfActivity.getmXmdfUiBase().dispatchXmdfException(e);

        }
        return false;
    }

    /**
     * 前ページが存在するかチェックを行います。
     * @return　前ページの有無チェック結果
     */
    private native boolean JNI_checkTurnBackward();

    /**
     * 次ページが存在するかチェックを行います。
     * @return　次ページの有無チェック結果
     */
    public boolean checkTurnForward() {
        // Same fallback as checkTurnBackward: false comes back both when there is no next page and
        // when the native call failed.
        try {
            return JNI_checkTurnForward();
        } catch (Exception e) {
            AbstractXmdfActivity.getmXmdfUiBase().dispatchXmdfException(e);

        }
        return false;

    }

    /**
     * 次ページが存在するかチェックを行います。
     * @return　次ページの有無チェック結果
     */
    private native boolean JNI_checkTurnForward();

    /**
     * ビューアを破棄します。
     */
    public abstract void destroy();

    /**
     * 描画更新の指定を行います。
     * @param spec 描画更新の指定
     */
    public void drawControl(final char spec) {
        // spec goes to the native side unchecked; DRAWCTRL_ALL (0xff) and DRAWCTRL_OFF (0) are the
        // two named values, and any other char is passed through as is.
        try {
            JNI_drawControl(spec);
        } catch (Exception e) {
            AbstractXmdfActivity.getmXmdfUiBase().dispatchXmdfException(e);

        }
    }

    /**
     * 描画更新の指定を行います。
     * @param spec 描画更新の指定
     */
    private native void JNI_drawControl(final char spec);

    /**
     * ネイティブメソッドのJNI_getActiveContentsInfo()を実行します。<br>
     * 
     * @return
     */
    public int getActiveContentsInfo() {
        try {
            return JNI_getActiveContentsInfo();
        } catch (Exception e) {
            AbstractXmdfActivity.getmXmdfUiBase().dispatchXmdfException(e);

        }
        // 0 matches none of the DISPLAY_ constants, which are all nonzero single bits from 1 to
        // 128, so after a failure a bit test against any of them gives false.
        return 0;
    }

    /**
     * コンテンツの表示状態を取得します。<br>
     * 
     * @return
     */
    private native int JNI_getActiveContentsInfo();

    /**
     * アクティブの状態を取得します。<br>
     * 
     * @return
     */
    public int getActiveStatus() {
        try {
            return JNI_getActiveStatus();
        } catch (Exception e) {
            AbstractXmdfActivity.getmXmdfUiBase().dispatchXmdfException(e);

        }
        // 0 equals ACTIVE_STATUS_NOT_ACTIVE and has none of the busy bits set; for example, a
        // caller testing (status & ACTIVE_STATUS_IMAGE_DECODING) != 0 gets false after a failure.
        return 0;
    }

    /**
     * アクティブの状態を取得します。<br>
     * 
     * @return
     */
    private native int JNI_getActiveStatus();

    /**
     * フロー確定時の各要素の値を取得します。
     * @return FlowDefaultAttribute
     */
    public FlowDefaultAttribute getFlowDefaultAttribute() {
        try {
            return JNI_getFlowDefaultAttribute();
        } catch (Exception e) {
            AbstractXmdfActivity.getmXmdfUiBase().dispatchXmdfException(e);

        }
        // On failure a placeholder filled with zeros, false and an empty string is returned
        // instead of null, so callers can read its fields without a null check in that case.
        return new FlowDefaultAttribute(
                0, 0, 0, 0, 0, 0, "", 0, 0, 0, false, (byte) 0, (byte) 0,
                (byte) 0, false, (byte) 0, (byte) 0, (byte) 0, 0);
    }

    /**
     * フロー確定時の各要素の値を取得します。
     * @return FlowDefaultAttribute
     */
    private native FlowDefaultAttribute JNI_getFlowDefaultAttribute();

    /**
     * 現在のフォントの情報を取得します。
     * @return FontInfo
     */
    public FontInfo getFontInfo() {
        try {
            return JNI_getFontInfo();
        } catch (Exception e) {
            AbstractXmdfActivity.getmXmdfUiBase().dispatchXmdfException(e);

        }
        // Likewise a default-constructed FontInfo rather than null is returned on failure.
        return new FontInfo();
    }

    /**
     * 現在のフォントの情報を取得します。
     * @return FontInfo
     */
    private native FontInfo JNI_getFontInfo();

    /**
     * スクロールバー描画用の値を取得します。
     *                
     * @return スクロールバー描画用の値
     */
    public ScrollBarInfo getScrollBarInfo() {
        try {
            return JNI_getScrollBarInfo();
        } catch (Exception e) {
            AbstractXmdfActivity.getmXmdfUiBase().dispatchXmdfException(e);
        }
        // Unlike the getters above, failure yields null here, so callers of getScrollBarInfo must
        // check for it.
        return null;
    }

    /**
     * スクロールバー描画用の値を取得します。
     *                
     * @return スクロールバー描画用の値
     */
    private native ScrollBarInfo JNI_getScrollBarInfo();

    /**
     * 書籍の簡単な情報を取得します。
     * @param folderPath 要求の対象フォルダ
     * @return 書籍の簡単な情報
     */
    public SimpleBookInfo getSimpleBookInfo(final String folderPath) {
        // folderPath is passed to the native side unchanged, with no null or existence check in
        // Java.
        try {
            return JNI_getSimpleBookInfo(folderPath);
        } catch (Exception e) {
            AbstractXmdfActivity.getmXmdfUiBase().dispatchXmdfException(e);

        }
        // null on failure, as with getScrollBarInfo.
        return null;
    }

    /**
     * 書籍の簡単な情報を取得します。
     * @param folderPath 要求の対象フォルダ
     * @return 書籍の簡単な情報
     */
    private native SimpleBookInfo JNI_getSimpleBookInfo(
            final String folderPath);

    /**
     * ネイティブメソッドのJNI_getStatus()を実行する。<br>
     * 
     * @return
     */
    public int getStatus() {
        try {
            return JNI_getStatus();
        } catch (Exception e) {
            AbstractXmdfActivity.getmXmdfUiBase().dispatchXmdfException(e);

        }
        // The fallback is 1, which is STATUS_OPENED, not STATUS_NOT_OPEN (0); a failed query
        // therefore reports the viewer as opened.
        return 1;
    }

    /**
     * Xmdfビューアの実行状態を取得します。<br>
     * 
     * @return
     */
    private native int JNI_getStatus();

    /**
     * Xmdfビューアの描画領域に関する矩形を取得します。
     * @return 矩形データ
     */
    public Rect getWindowRect() {
        try {
            return JNI_getWindowRect();
        } catch (Exception e) {
            AbstractXmdfActivity.getmXmdfUiBase().dispatchXmdfException(e);

        }
        // new Rect() has all four edges at 0, so a failure yields an empty rectangle of zero width
        // and height rather than null.
        return new Rect();
    }

    /**
     * Xmdfビューアの描画領域に関する矩形を取得します。
     * @return 矩形データ
     */
    private native Rect JNI_getWindowRect();

    /**
     * デコードの一時中断を行います。
     */
    public void interrupt() {
        // Forwards the temporary decode interruption; stopDecodeImage is the separate call that
        // ends decoding.
        try {
            JNI_interrupt();
        } catch (Exception e) {
            AbstractXmdfActivity.getmXmdfUiBase().dispatchXmdfException(e);

        }
    }

    /**
     * デコードの一時中断を行います。
     */
    private native void JNI_interrupt();

    /**
     * 音声を一時停止する。
     */
    public void pause() {
        // pause, pauseCheck and resume each forward to their own native method; an Exception is
        // reported and not rethrown.
        try {
            JNI_pause();
        } catch (Exception e) {
            AbstractXmdfActivity.getmXmdfUiBase().dispatchXmdfException(e);

        }
    }

    /**
     * 音声を一時停止する。
     */
    private native void JNI_pause();

    /**
     * 音声の一時停止チェックを行う。
     */
    public boolean pauseCheck() {
        try {
            return JNI_pauseCheck();
        } catch (Exception e) {
            AbstractXmdfActivity.getmXmdfUiBase().dispatchXmdfException(e);

        }
        // false on failure, which callers cannot tell apart from a normal false result.
        return false;
    }

    /**
     * 音声の一時停止チェックを行う。
     */
    private native boolean JNI_pauseCheck();

    /**
     * 画面を再描画します。<br>
     * 
     */
    public void redraw() {
        try {
            // The redraw is requested from the native side at once; an Exception is reported and
            // swallowed like the other calls.
            JNI_redraw();
        } catch (Exception e) {
            AbstractXmdfActivity.getmXmdfUiBase().dispatchXmdfException(e);

        }
    }

    /**
     * 画面を再描画します。<br>
     * 
     */
    private native void JNI_redraw();

    /**
     * 音声や振動を再開する。
     */
    public void resume() {
        try {
            JNI_resume();
        } catch (Exception e) {
            AbstractXmdfActivity.getmXmdfUiBase().dispatchXmdfException(e);

        }
    }

    /**
     * 音声や振動を再開する。
     */
    private native void JNI_resume();

    /**
     * 設定済みの描画クラス、デコーダ、タイマー、各種リスナと
     * 引数のリスナ、書籍パスをまとめてJNI_setActiveObjectでネイティブ側へ渡します。
     */
    protected void setActiveObject(
            final VibrationRequestListener vibrationRequestListener,
            final MediaUpdateListener mediaUpdateListener,
            final BackLightRequestListener backLightRequestListener,
            final MediaControlCommandListener mediaControlCommandListener,
            final ScrollUpdateListener scrollBarUpdateListener,
            final String mIwajOpenBookPath) {
        // The seven stored fields (cDraw, cXmdfUtil, cXmdfTimer, cImageUpdate, cKeyControl,
        // cIndicatorEventListener, cCloseListener) are read at this moment, so their setters must
        // run first; a setter called afterwards changes only the Java field until setActiveObject
        // is called again, and any field still null is passed as null.
        try {
            // JNI_setActiveObject is static, so the native side gets no reference to this viewer
            // from this call; everything it receives is in the argument list, whose order and
            // types must match the native declaration, since JNI binds by name and signature.
            JNI_setActiveObject(cDraw, cXmdfUtil, cXmdfTimer, cImageUpdate,
                    vibrationRequestListener, mediaUpdateListener, cKeyControl,
                    cIndicatorEventListener, cCloseListener,
                    backLightRequestListener, mediaControlCommandListener,
                    scrollBarUpdateListener, mIwajOpenBookPath);
        } catch (Exception e) {
            AbstractXmdfActivity.getmXmdfUiBase().dispatchXmdfException(e);

        }
    }

    /**
     * 描画クラス、デコーダ、タイマー、各種リスナと書籍パスをネイティブ側へ設定します。
     */
    private static native void JNI_setActiveObject(
            final XmdfDraw cXmdfDraw,
            final XmdfImageDecoder cXmdfUtil,
            final XmdfTimer cXmdfTimer,
            final ImageUpdateListener cImageUpdate,
            final VibrationRequestListener cVibration,
            final MediaUpdateListener cMediaUpdate,
            final KeyControlListener cKeyControl,
            final IndicatorEventListener cIndicatorEvent,
            final CloseRequestListener cCloseEvent,
            final BackLightRequestListener cBackLightEvent,
            final MediaControlCommandListener mediaControlCommandListener,
            final ScrollUpdateListener scrollBarUpdateListener,
            final String mIwajOpenBookPath);

    /**
     * ビューアに設定されたキーコントローラを取得します。
     * @return キーコントローラ
     */
    public KeyController getKeyController() {
        // Created on first request and cached; heapPtr is read only at that moment, so a call made
        // while heapPtr is still 0 builds the controller with 0 and keeps it.
        if (keyController == null) {
            keyController = new KeyControllerImpl(heapPtr);
        }
        return keyController;
    }

    /**
     * ビューアに設定されたマーカーコントローラを取得します。
     * @return マーカーコントローラ
     */
    public MarkController getMarkController() {
        if (markController == null) {
            // Built lazily from the current heapPtr like the key controller, then reused on every
            // later call.
            markController = new MarkControllerImpl(heapPtr);
        }
        return markController;
    }

    /**
     * ビューアに設定されたページコントローラを取得します。
     * @return　ページコントローラ
     */
    public PageController getPageController() {
        if (pageController == null) {
            // Same lazy creation and caching as the other controller getters.
            pageController = new PageControllerImpl(heapPtr);
        }
        return pageController;
    }

    /**
     * ビューアに設定されたポインタコントローラを取得します。
     * @return　ポインタコントローラ
     */
    public PointerController getPoinerController() {
        if (PointerController == null) {
            // The field PointerController holds the cached instance, built from heapPtr on first
            // call.
            PointerController = new PointerControllerImpl(heapPtr);
        }
        return PointerController;
    }

    /**
     * ビューアに設定されたサウンドコントローラを取得します。
     * @return　サウンドコントローラ
     */
    public SoundController getSoundController() {
        if (soundController == null) {
            // Same lazy creation; later changes to heapPtr do not reach an already created
            // controller.
            soundController = new SoundControllerImpl(heapPtr);
        }
        return soundController;
    }

    /**
     * ビューアにビューアＣｌｏｓｅイベント受け取り用リスナを登録します。<br>
     * @param closeRequestListener CloseRequestListener
     */
    public void setCloseRequestListener(
            final CloseRequestListener closeRequestListener) {
        // Only stored; the native side receives it when setActiveObject next runs.
        cCloseListener = closeRequestListener;
    }

    /**
     * ビューアに描画クラス用インスタンスを設定します。
     * 設定値はsetActiveObjectでネイティブ側へ渡されます。
     * @param drawClass 描画クラス用インスタンス
     */
    public void setDrawClass(final XmdfDraw drawClass) {
        // cDraw is protected, so subclasses can read the draw object set here; it reaches native
        // code through setActiveObject.
        cDraw = drawClass;
    }

    /**
     * ＦｏｎｔＩｎｆｏを設定します。
     * @param fontInfo ＦｏｎｔＩｎｆｏ
     */
    public void setFontInfo(final FontInfo fontInfo) {
        // Unlike the listener setters, the font info reaches the native side immediately rather
        // than at setActiveObject.
        try {
            JNI_setFontInfo(fontInfo);
        } catch (Exception e) {
            AbstractXmdfActivity.getmXmdfUiBase().dispatchXmdfException(e);

        }
    }

    /**
     * Native counterpart of setFontInfo, called only from inside its try block.
     */
    private native void JNI_setFontInfo(final FontInfo fontInfo);

    /**
     * Xビューアの描画用リスナを登録します。
     * <br>
     * 
     */
    public void setImageUpdateListener(
            final ImageUpdateListener imageUpdateListener) {
        // Stored as cImageUpdate and passed on at the next setActiveObject call.
        cImageUpdate = imageUpdateListener;
    }

    /**
     * 各種状態の変更通知を受け取るリスナを設定します。
     * 
     * @param indicatorEventListener
     *                変更通知を受け取るリスナ、またはnull。
     */
    public void setIndicatorEventListener(
            final IndicatorEventListener indicatorEventListener) {
        // A null listener is stored as is and then passed to the native side as null.
        cIndicatorEventListener = indicatorEventListener;
    }

    /**
     * ビューアにキーリスナ用インスタンスを設定します。
     * 設定値はsetActiveObjectでネイティブ側へ渡されます。
     * @param keyControlListener キーリスナ用インスタンス
     */
    public void setKeyControlListener(
            final KeyControlListener keyControlListener) {
        cKeyControl = keyControlListener;
    }

    /**
     * XmdfViewerに、指定されたRectを設定します。
     */
    public void setWindowRect(final Rect rect) {
        // Forwarded at once; getWindowRect reads the rectangle back from the native side.
        try {
            JNI_setWindowRect(rect);
        } catch (Exception e) {
            AbstractXmdfActivity.getmXmdfUiBase().dispatchXmdfException(e);

        }
    }

    /**
     * XmdfViewerに、指定されたRectを設定します。
     */
    private native void JNI_setWindowRect(Rect rect);

    /**
     * ビューアにデコーダクラス用インスタンスを設定します。
     * 設定値はsetActiveObjectでネイティブ側へ渡されます。
     * @param xmdfImageDecoder デコーダクラス用インスタンス
     */
    public void setXmdfImageDecoder(final XmdfImageDecoder xmdfImageDecoder) {
        cXmdfUtil = xmdfImageDecoder;
    }

    /**
     * ビューアにタイマークラス用インスタンスを設定します。
     * 設定値はsetActiveObjectでネイティブ側へ渡されます。
     * @param xmdfTimer タイマークラス用インスタンス
     */
    public void setXmdfTimer(final XmdfTimer xmdfTimer) {
        cXmdfTimer = xmdfTimer;
    }

    /**
     * デコード処理を終了させます。
     */
    public void stopDecodeImage() {
        try {
            // Any Exception is reported through the UI base and not rethrown, so callers get no
            // signal of failure.
            JNI_stopDecodeImage();
        } catch (Exception e) {
            AbstractXmdfActivity.getmXmdfUiBase().dispatchXmdfException(e);

        }
    }

    /**
     * デコード処理を終了させます。
     */
    private native void JNI_stopDecodeImage();

}
