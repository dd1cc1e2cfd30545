/*
 * Wraps one native book-viewer instance from the telbevo library. The constructor creates it and
 * keeps its handle in the inherited heapPtr field, and open loads a book. Queries, drawing,
 * search, selection and zoom forward to private natives, close returns a BookMark, and destroy
 * frees the native heap. Each public wrapper catches Exception, hands it to
 * AbstractXmdfActivity.getmXmdfUiBase().dispatchXmdfException and returns a fixed fallback, so
 * callers never see the exception. isOpen is set only after JNI_open returns normally and is
 * cleared at the start of close.
 */
package jp.co.welrirel.android.xmdf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import jp.co.welrirel.android.xmdf.app.AbstractXmdfActivity;

public final class BookView extends XmdfViewer {
	public static final int CHAR_SEL_NON            = 0;
	public static final int CHAR_SEL_CHAR           = 1;
	public static final int CHAR_SEL_JWORDENGWORD   = 2;
	public static final int CHAR_SEL_ENGWORD        = 3;
	public static final int CHAR_SEL_ENGWORDS       = 4;
	public static final int CHAR_SEL_ENGSENTENCE    = 5;
	public static final int CHAR_SEL_JWORDENGWORDS  = 6;
	public static final int CHAR_SEL_CHAR_GROUP     = 7;

	/** 選択モード  通常モード。 自動スクロール可能モード */
	public static final int CHAR_SEL_ENTERTYPE_NORMAL = 16;
	/** 選択モード　必ず選択ハイライトが出ているモード このModeは自動スクロールさせない事 */
	public static final int CHAR_SEL_ENTERTYPE_FOCUSKEEP = 32;

	/** Preference設定で設定される名称  */
	public static final int INIT_BOOK_VIEWER = 0;
	/** 検索画面から遷移してくる時の名称*/
	public static final int INIT_SEARCH_ALL = 1;
	/** 選択文字列からの訳出で遷移してくる時の名称  */
	public static final int INIT_TRANSLATE = 2;
	/** 選択文字列からの全文検索で遷移してくる時の名称 */
	public static final int INIT_TRANSLATE_PREVIEW = 3;

	/** 選択モード未初期化かつ非アクティブ */
	public static final int XE_SELSTR_MODE_INITIALIZED = 0;
	/** 選択モード選択中(始点指定) */
	public static final int XE_SELSTR_MODE_SELECTING_START = 1;
	/** 選択モード選択中(終点指定) */
	public static final int XE_SELSTR_MODE_SELECTING_END = 2;
	/** 選択モード選択状態（選択のみ発行）*/
	public static final int XE_SELSTR_MODE_SELECTED = 3;

	/** openTypeの定義 */
	public static final int XE_OPEN_KIND_NORMAL = 0;
	public static final int XE_OPEN_KIND_CONNECTSUBFLOW = 1;

	/**
	 * Created lazily by getComicController and then reused, so every caller of that method shares
	 * one controller bound to the same native handle.
	 */
	private ComicController comicController = null;

	/**
	 * These five listener fields are filled only by the setters below and read only by
	 * setActiveObject; a field never set is passed on as null.
	 */
	private VibrationRequestListener cVibration = null; // バイブレーション用

	private BackLightRequestListener cBackLight = null;	// バックライト制御用
	private MediaControlCommandListener cMediaControlListener = null; // メディア用
	private MediaUpdateListener cMediaUpdateListener = null;
	private ScrollUpdateListener mScrollUpdateListener = null;

	/**
	 * True from a JNI_open call that returned without throwing until the next close; destroy does
	 * not reset it, and only getPageBookmark checks it before calling native code.
	 */
	private boolean isOpen = false;

	static {
		// Loaded in the static initializer so this class's native methods can be bound;
		// ComicControllerImpl and KeyControllerImpl load the same library, and loading an already
		// loaded library again has no effect.
		System.loadLibrary("telbevo");
	}

	// BookViewerの生成を行う
	public BookView() {
		// If JNI_initialize throws, heapPtr keeps its default value, the error goes only to the
		// dispatcher, and the object is still constructed.
		try{
			// ネイティブ側のインスタンス生成
			heapPtr = JNI_initialize();
		}catch(Exception e){
			AbstractXmdfActivity.getmXmdfUiBase().dispatchXmdfException(e);
		}
	}

	/**
	 * 書籍をクローズします．<br>
	 * @return 閉じた時点でのブックマークデータ
	 */
	public BookMark close() {
		try{
			// The flag is cleared before the native call, so even if JNI_close throws the view
			// reports closed and getPageBookmark stops calling native code.
			isOpen = false;
			return JNI_close();
		}catch(Exception e){
			AbstractXmdfActivity.getmXmdfUiBase().dispatchXmdfException(e);
			// On failure the caller gets an empty BookMark, not null.
			return new BookMark();
		}
	}

	public void setCloseInfo(CloseInfo info) {
	}

	public BookMark getCloseInfo(){
		return null;
	}


	/**
	 * ネイティブで確保したヒープ領域を解放します．<br>
	 */
	@Override
	public void destroy() {
		try{
			// Java code frees the native heap only here, because finalize is left empty; close any
			// open book first, since this method leaves isOpen as it is.
			JNI_finalize();
		}catch(Exception e){
			AbstractXmdfActivity.getmXmdfUiBase().dispatchXmdfException(e);
		}
	}

	// ネイティブ側の解放はdestroy()で行うため何もしない
	@Override
	protected void finalize() {
	}

	/*
	 * キャッシュ済みの描画内容を指定された描画先に描画する。
	 *
	 * @param canvas 描画先
	 * @param mode モード(XE_DRAWMODE_NORMAL / XE_DRAWMODE_INFO)
	 */
	public void drawCacheOutput(Canvas canvas, int left, int top,
			int right, int bottom, int mode) {
		try {
			JNI_drawCacheOutput(canvas, left, top, right, bottom, mode);
		} catch (Exception e) {
			AbstractXmdfActivity.getmXmdfUiBase().dispatchXmdfException(e);
		}
	}

	/**
	 * 目次リスト内の総項目数を取得します．<br>
	 *
	 * @return 目次リスト内の総項目数（失敗時は-1）
	 */
	public int getAllCellCount() {
		try{
			return JNI_getAllCellCount();
		}catch(Exception e){
			AbstractXmdfActivity.getmXmdfUiBase().dispatchXmdfException(e);
			return -1;
		}
	}

	// 書籍コントロール用情報を取得する
	public BookConfig getBookConfig() {
		try{
			return JNI_getBookConfig();
		}catch(Exception e){
			AbstractXmdfActivity.getmXmdfUiBase().dispatchXmdfException(e);
			return new BookConfig();
		}
	}

	// 該当箇所のブックマークを取得する
	public BookMark getBookMark() {
		try{
			return JNI_getBookMark();
		}catch(Exception e){
			AbstractXmdfActivity.getmXmdfUiBase().dispatchXmdfException(e);
			return new BookMark();
		}
	}

	public ComicController getComicController() {
		// The controller keeps the heapPtr value read at this first call; if JNI_initialize
		// failed, that copy is the default 0.
		if(comicController == null){
			comicController = new ComicControllerImpl(heapPtr);
		}
		return comicController;
	}

	/**
	 * 現在選択されている目次項目の番号を取得します．<br>
	 *
	 * @return 目次項目番号（失敗時は-1）
	 */
	public int getCurrentCellNumber() {
		try{
			return JNI_getCurrentCellNumber();
		}catch(Exception e){
			AbstractXmdfActivity.getmXmdfUiBase().dispatchXmdfException(e);
			return -1;
		}
	}

	/**
	 * 目次を表示します．<br>
	 * @param rect 表示領域
	 */
	public void openTableOfContents(Rect rect) {
		try{
			JNI_openTableOfContents(rect);
		}catch(Exception e){
			AbstractXmdfActivity.getmXmdfUiBase().dispatchXmdfException(e);
		}
	}

	/**
	 * 本の情報を表示します．<br>
	 * @param rect 表示領域
	 */
	public void openBookInfo(Rect rect) {
		try{
			JNI_openBookInfo(rect);
		}catch(Exception e){
			AbstractXmdfActivity.getmXmdfUiBase().dispatchXmdfException(e);
		}
	}

	/**
	 * 「ページ／目次／本の情報」画面における現在の表示状態を取得します．<br>
	 *
	 * @return 現在の表示状態
	 */
	public int getCurrentRate() {
		try{
			return JNI_getCurrentRate();
		}catch(Exception e){
			AbstractXmdfActivity.getmXmdfUiBase().dispatchXmdfException(e);
			// -1 is the failure value.
			return -1;
		}
	}

	public int getDrawableDotsInfo(int x, int y, final int[] buffer, final boolean[] istouchImage) {
		try{
			// Both arrays go straight to the native call; the result is whatever the native call
			// returns, or 0 if it throws.
			return JNI_getDrawableDotsInfo(x, y, buffer, istouchImage);
		}catch(Exception e){
			AbstractXmdfActivity.getmXmdfUiBase().dispatchXmdfException(e);
			return 0;
		}
	}

	/**
	 * 指定したファイルのデータ取得をネイティブ側に要求します。<br>
	 *
	 * @param fileName ファイル名
	 * @param index インデックス
	 * @return 常にnull
	 */
	public String getFileData(String fileName, int index) {
		try{
			JNI_getFileData(fileName, index);
		}catch(Exception e){
			AbstractXmdfActivity.getmXmdfUiBase().dispatchXmdfException(e);
		}
		return null;
	}

	/**
	 * アクティブセルのセル種別の取得を行う
	 * @return セル種別（失敗時は0）
	 */
	public int getFocusedEventKind() {
		try{
			return JNI_getFocusedEventKind();
		}catch(Exception e){
			AbstractXmdfActivity.getmXmdfUiBase().dispatchXmdfException(e);
			return 0;
		}
	}

	/**
	 * 指定したＩＤに該当した画像データを取得します。<br>
	 *
	 * @param id       ID
	 * @param nameIndex 0=公開用タグ名  1=代替表示用文字列
	 * @return 画像。失敗時にはnullを返します。
	 */
	public Bitmap getImage(int id, int nameIndex) {
		try {
			return JNI_getImage(id, nameIndex);
		} catch (Exception e) {
			AbstractXmdfActivity.getmXmdfUiBase().dispatchXmdfException(e);
			return null;
		}

	}

	/**
	 * 目次一覧などに表示されている項目の内，指定インデックスに該当する項目の<br>
	 * 情報を取得します．<br>
	 *
	 * @param index 目次リスト内の取得対象インデックス値
	 * @return 目次リスト内の指定位置にあるブックマーク項目
	 */
	public BookMark getIndexInfo(long index) {
		try{
			return JNI_getIndexInfo(index);
		}catch(Exception e){
			AbstractXmdfActivity.getmXmdfUiBase().dispatchXmdfException(e);
			return new BookMark();
		}
	}

	/**
	 * 目次一覧表示または索引検索結果が表示されている場合、<br>
	 * 項目数を取得します．<br>
	 *
	 * @return 目次一覧表示または索引検索結果の項目数
	 */
	public long getIndexNum() {
		try{
			return JNI_getIndexNum();
		}catch(Exception e){
			AbstractXmdfActivity.getmXmdfUiBase().dispatchXmdfException(e);
			return 0;
		}
	}

	public Object[] getPageBookmark() {
		// Returns null without touching native code when no book is open; null is also the result
		// when the native call throws.
		if(!isOpen ) return null;

		try{
			return JNI_getPageBookmark();
		}catch(Exception e){
			AbstractXmdfActivity.getmXmdfUiBase().dispatchXmdfException(e);
		}

		return null;
	}

	public SearchDisplayInfo getSearchDisplayInfo() {
		return null;
	}

	/**
	 * 選択モードの取得を行う<br>
	 * 選択モード状態を取得することが可能<br>
	 *
	 * @return 選択モードの種別
	 */
	public int getSelectMode() {
		try {
			// Reads the same native value as getSelectStatus; the two differ only in their
			// fallback, 33 here and 0 there.
			return JNI_getCharSleMode();
		} catch (Exception e) {
			AbstractXmdfActivity.getmXmdfUiBase().dispatchXmdfException(e);
			return 33;
		}
	}

	/**
	 * 選択状態の取得を行う<br>
	 *
	 * @return 選択状態
	 */
	public int getSelectStatus() {
		try {
			return JNI_getCharSleMode();
		} catch (Exception e) {
			AbstractXmdfActivity.getmXmdfUiBase().dispatchXmdfException(e);
			return 0;
		}
	}

	/**
	 * 書籍内で使用されているフォントの拡大率を取得します．<br>
	 *
	 * @return Fraction フォントの拡大率（失敗時は1/1）
	 */
	public Fraction getZoomRate() {
		try{
			return JNI_getZoomRate();
		}catch(Exception e){
			AbstractXmdfActivity.getmXmdfUiBase().dispatchXmdfException(e);
			return new Fraction(1,1);
		}
	}

	public boolean isOpen(){
		return isOpen;
	}

	/**
	 * 指定したDot分だけ移動する。
	 *
	 * @param nDots 移動するdot数
	 */
	public void jumpDots(int nDots) {
		try {
			JNI_jumpDots(nDots);
		} catch (Exception e) {
			AbstractXmdfActivity.getmXmdfUiBase().dispatchXmdfException(e);
		}
	}

	/**
	 * 次の単語を選択する
	 *
	 * @return 常に-1
	 */
	public int moveNextWord(){
		try {
			JNI_moveNextWord();
		} catch (Exception e) {
			AbstractXmdfActivity.getmXmdfUiBase().dispatchXmdfException(e);
		}
		return -1;
	}

	/**
	 * 書籍を開き，書籍の最初のページまたは指定された箇所から表示します．<br>
	 * 指定された箇所を表示する場合は，ブックマークデータを指定します．<br>
	 *
	 * @param bookPath   書籍ファイルが存在するフォルダへのパス
	 * @param workPath   書籍ワークフォルダ
	 * @param bookMark     ブックマーク
	 * @param fontInfo       フォント情報
	 * @param canvas 描画先
	 * @param drawRect 書籍ビュアーを表示する領域
	 */
	public void open(String bookPath,String workPath, BookMark bookMark, FontInfo fontInfo,
			Canvas canvas, Rect drawRect, int left, int top) {
		try{
			// isOpen is assigned after JNI_open, so a throwing open leaves the flag false; the
			// caller learns of the failure only through the dispatcher.
			JNI_open(bookPath, workPath, bookMark, fontInfo, canvas, drawRect, left, top);
			isOpen = true;
		}catch(Exception e){
			AbstractXmdfActivity.getmXmdfUiBase().dispatchXmdfException(e);
		}
	}

	/**
	 * Returns the handle stored in heapPtr; the other natives take no handle argument and are
	 * instance methods called on this object.
	 */
	private native long JNI_initialize();
	// 開く
	private native void JNI_open(String bookPath, String workPath, BookMark bookMark, FontInfo fontInfo,
			Canvas canvas, Rect drawRect, int left, int top);
	// 閉じる
	private native BookMark JNI_close();
	// 最後の解放処理
	private native void JNI_finalize();
	// 現在のブックマーク情報を取得
	private native BookMark JNI_getBookMark();
	private native BookConfig JNI_getBookConfig();

	private native void JNI_drawCacheOutput(Canvas canvas, int left, int top,
			int right, int bottom, int mode);
	private native int JNI_getAllCellCount();
	private native Object[] JNI_getPageBookmark();

	// 目次一覧
	private native void JNI_openTableOfContents(Rect rect);

	// 本の情報
	private native void JNI_openBookInfo(Rect rect);

	private native int JNI_getCurrentRate();


	private native int JNI_getCurrentCellNumber();

	private native int JNI_getDrawableDotsInfo(int x, int y, final int[] buffer, final boolean[] istouchImage);

	private native void JNI_jumpDots(int nDots);

	private native void JNI_getFileData(String fileName, int index);

	private native Fraction JNI_getZoomRate();
	private native void JNI_setZoomRate(int multiple, int scale, Fraction point);
	private native Bitmap JNI_getImage(int id, int nameIndex);
	private native long JNI_getIndexNum();
	private native BookMark JNI_getIndexInfo(long index);

	// 全文検索
	private native boolean JNI_searchBodyNextPrev(String keyword, boolean isNext, int isNormal);
	private native void JNI_startSearchBody();
	// 索引検索
	private native boolean JNI_searchIndex(String keyword, int kind);
	// 選択モード用
	private native void JNI_startSelectMode(int mode, int kind);
	/**
	 * Backs both getSelectMode and getSelectStatus.
	 */
	private native int JNI_getCharSleMode();
	private native int JNI_getFocusedEventKind();
	private native void JNI_moveNextWord();
	private native void JNI_setSearchListRect(int nLine);

	public void setActiveObject(String baseUri) {
		// Passes the listener fields as they are at this moment, so setters called afterwards are
		// not included; calling this again passes the new values.
		super.setActiveObject(
				cVibration,
				cMediaUpdateListener,
				cBackLight,
				cMediaControlListener,
				mScrollUpdateListener,
				baseUri);
	}

	/**
	 * 書籍からのバイブレーション用リスナを登録します．<br>
	 *
	 * @param listener バイブレーション用リスナ
	 */
	public void setVibrationRequestListener(VibrationRequestListener listener) {
		cVibration = listener;
	}

	public void setBackLightRequestListener(BackLightRequestListener listener){
		cBackLight = listener;
	}

	/**
	 * 内部のメディアコントローラからの再生（動画・音の再生・停止）
	 * 要求に対応するためのリスナを登録します
	 *
	 * @param listen 再生/停止要求に対するコールバック
	 */
	public void setMediaControlCommandListener(MediaControlCommandListener listen) {
		cMediaControlListener = listen;
	}

	/**
	 * 再生プレビューのアイコン変更を受け付けるリスナを登録します
	 */
	public void setMediaUpdateListener(MediaUpdateListener listener){
		cMediaUpdateListener = listener;
	}

	/**
	 * 書籍からのスクロールバー更新要求を受付用リスナを登録します。
	 *
	 * @param listener スクロールバー更新要求を受付用リスナ
	 */
	public void setScrollUpdateListener(ScrollUpdateListener listener){
		mScrollUpdateListener = listener;
	}


	/**
	 * 選択モードに遷移する。<br>
	 *
	 * @param mode 選択モードを指定する
	 * @param kind 選択モード中にEnterを入力された場合の動作を指定する
	 */
	public void startSelectMode(int mode, int kind) {
		try {
			JNI_startSelectMode(mode, kind);
		} catch (Exception e) {
			AbstractXmdfActivity.getmXmdfUiBase().dispatchXmdfException(e);
		}
	}

	public boolean searchIndex(String keyword, int isIndexList) {
		try{
			// isIndexList goes to the native kind argument; false is also the failure value, so a
			// caller cannot tell an error from a miss.
			return JNI_searchIndex(keyword, isIndexList);
		}catch(Exception e){
			AbstractXmdfActivity.getmXmdfUiBase().dispatchXmdfException(e);
			return false;
		}
	}

	/**
	 * 条件を指定して全文検索を行います．<br>
	 *
	 * @param keyword 検索文字列
	 * @param isNext        true：次のページより後を検索
	 *                       false：現在のページより前を検索
	 * @param isFirstSearch  検索の種別
	 * @return true 検索成功（見つかった）
	 *          false 検索失敗（見つからない）
	 */
	public boolean searchBodyNextPrev(String keyword, boolean isNext, int isFirstSearch) {
		try{
			// isFirstSearch is forwarded as the native isNormal argument; as with searchIndex,
			// false covers both no match and failure.
			return JNI_searchBodyNextPrev(keyword, isNext, isFirstSearch);
		}catch(Exception e){
			AbstractXmdfActivity.getmXmdfUiBase().dispatchXmdfException(e);
			return false;
		}
	}

	/** 全文検索モードに遷移する */
	public void startSearchBody() {
		try {
			JNI_startSearchBody();
		} catch (Exception e) {
			AbstractXmdfActivity.getmXmdfUiBase().dispatchXmdfException(e);
		}
	}

	/**
	 * 検索一覧の表示行数を設定します．<br>
	 *
	 * @param itemCount 一覧の１画面の縦表示行数
	 */
	public void setSearchListRect(int itemCount){
		try{
			// itemCount is forwarded as the native nLine argument.
			JNI_setSearchListRect(itemCount);
		}catch(Exception e){
			AbstractXmdfActivity.getmXmdfUiBase().dispatchXmdfException(e);
		}
	}

	public void setZoomRate(int multiple, int scale, Fraction point){
		try {
			// The three arguments reach the native side unchanged; getZoomRate reads the rate back
			// and falls back to 1/1 on failure.
			JNI_setZoomRate(multiple, scale, point);
		} catch (Exception e) {
			AbstractXmdfActivity.getmXmdfUiBase().dispatchXmdfException(e);
		}
	}

}
