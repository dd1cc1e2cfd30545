package jp.co.welrirel.android.xmdf.app;

import app.exception.ContentsManagerException;
import listener.OnShowTextSearchBarListener;

import app.shelf.CommonEnvironmentViewer;
import app.shelf.BookmarkStore;

import app.preference.FontPreference;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.widget.RelativeLayout;

import app.util.LayoutCalculator;
import app.util.LayoutMetrics;
import app.util.LogUtil2;
import app.util.PageColorFilter;
import app.util.ViewerDataUtil;

import app.analytics.AnalyticsTracker;
import app.exception.BookmarkException;
import app.model.PurchaseItem;
import websearch.WebSearchDialog;

import java.util.ArrayList;
import java.util.List;

import jp.telbevo.reader.commonmenu.viewer.TextOverlayView;
import jp.telbevo.reader.commonmenu.viewer.ViewerBaseActivity;
import jp.telbevo.reader.viewer.ViewerContents;
import jp.co.welrirel.android.xmdf.BookConfig;
import jp.co.welrirel.android.xmdf.BookMark;
import jp.co.welrirel.android.xmdf.BookView;
import jp.co.welrirel.android.xmdf.EventExecInfo;
import jp.co.welrirel.android.xmdf.FlowDefaultAttribute;
import jp.co.welrirel.android.xmdf.FontInfo;
import jp.co.welrirel.android.xmdf.MarkInfo;
import jp.co.welrirel.android.xmdf.app.db.DaoFactory;
import jp.co.welrirel.android.xmdf.app.view.ScalableView;
import jp.co.welrirel.android.xmdf.app.view.ScrollLayout;
import jp.co.welrirel.android.xmdf.app.view.TextScalableView;
import jp.co.welrirel.android.xmdf.depend.XmdfDraw;
import jp.co.welrirel.android.xmdf.depend.XmdfFontInfo;
import jp.co.welrirel.android.xmdf.depend.XmdfImageDecoder;
import jp.co.welrirel.android.xmdf.depend.XmdfPageDrawInfos;
import jp.co.welrirel.android.xmdfBook.PointerInfo;
import jp.co.welrirel.android.xmdfBook.ViewerActivity;

public class XmdfUIBase {
	private XmdfDraw mXmdfSurfaceView = null;
	private ScrollLayout mScrollLayout = null;
	private ScalableView mScalableView;
	private TextScalableView mTextScalableView;
	private ViewerContents mViewerContents;
	private Handler mMarkerHandler;
	private KeyClickForMarker mMarkerRunnable;
	private Context mContext = null;
	private BookView mBookView = null;
	private BookMark mBookMark = null;
	private BookData mRestoreBookData;
	public WebSearchDialog mWebSearchDialog;
	private WebSearchDialog.WebSearchListener mWebSearchListener;
	private PointerInfo mCharSelData;
	private EventExecInfo mCharSelectEvent = null;
	private AlertDialog mMarkerMemoDeleteConfirmDialog;
	private Dialog mMarkerMemoDialog = null;
	private Dialog mMarkerMemoErrorDialog;
	private Dialog mMarkerDeleteDialog = null;
	private Dialog mMarkerMultipleMemoDialog = null;
	private TextOverlayView mPartialZoomView;
	private PurchaseItem mOldModel;
	private MarkInfo mMarkInfo;
	private boolean mIsDeleted;
	private boolean mIsCompleteSyncMarker;
	private int mBinding;
	private int mBaseLine;
	private int mBaseWidth = 0;
	private int mBaseHeight = 0;
	private BookConfig mBookConfig;
	private XmdfImageDecoder mXmdfImageDecoder = null;
	private OnShowThumbListener mOnShowThumbListener;
	private Handler mAfterReadingGuidanceToastHandler;

	static boolean mIsTextSelected = false;
	private LayoutMetrics mFontLayoutInfo;
	private OnXmdfExceptionListener mOnXmdfExceptionListener;
	private OnShowContextMenuListener mOnShowCharaSelectedContextMenuListener;
	private OnShowContextMenuListener mOnShowMarkerSelectedContextMenuListener;
	private OnShowTextSearchBarListener mOnShowTextSearchBarListener;
	public interface OnShowThumbListener {
		public void showListener(PointerInfo data, boolean menuMoveBtnVisible, boolean bSelectedString);
		public void hideListener();
	}

	public interface OnShowContextMenuListener {
		public void showListener(PointerInfo data);
		public void hideListener();
		public boolean isShown();
	}

	/**
	 * 書籍を開く。
	 */
	public void bookOpen(String path, String password, BookMark mark, int justOpen, int forceMono) {
		if ( mBookView == null)
			return;

		mRestoreBookData = null;
		FontInfo fi = DaoFactory.getInstance(mContext).getBookConfig().read();  // 設定情報を取得
		RelativeLayout.LayoutParams params = getScrollViewLayoutParams(path, fi.getMagnifyRate());
		Configuration configuration =((Activity) mContext).getResources().getConfiguration();
		boolean isPortrait = (configuration.orientation == Configuration.ORIENTATION_PORTRAIT);
		int width = params.width;
		int height = params.height;
		// The font size and margin come from the viewer settings, and the line layout is computed
		// from the scroll view width.
		LayoutCalculator.setLayout(((ViewerActivity)mContext).getConfigFontSize(),
									((ViewerActivity)mContext).getConfigMargin(),
									width, isPortrait);
		mFontLayoutInfo = LayoutCalculator.getLayout();

		// 設定画面で選択されている文字サイズを反映する
		fi.setCharSizeIndex((byte)mFontLayoutInfo.getFontSize());
		fi.setLtxCharPitchDataInfo(getCharPitchList(fi.getCharPitch()));
		fi.setLtxLinePitchDataInfo(getLinePitchList(fi.getLinePitch()));
		// 組み方向の指定がある場合は余白と段組みを反映する(0:縦組み)
		if (forceMono != -1) {
			fi.setLtxMarginDataInfo(getMarginList(forceMono == 0));
			setColumn(forceMono == 0, fi);
		}
		String fontNameEx = FontPreference.getInstance().getFontName();
		// 未設定の場合は表示中のビューアーのフォントを使う
		if(fontNameEx.equals("")){
			fontNameEx = ((ViewerActivity)CommonEnvironmentViewer.getCurrentActivity()).getFontName();
		}
		// Stays empty when the name is neither mincho nor gothic, and that empty name is what the
		// font info receives.
		String fontName = "";
		if (fontNameEx.equals(XmdfFontInfo.FONT_NAME_MINCHO)) {
			fontName = "serif";
		} else if (fontNameEx.equals(XmdfFontInfo.FONT_NAME_GOTHIC)) {
			fontName = "sans-serif";
		}
		fi.setFontName(fontName);

		mBaseWidth = width;
		mBaseHeight = height;

		// The marker list and current bookmark are loaded and prepared before open;
		// postRegistMarkerToCore at the end hands them to the core once the book is open.
		getMarkerList();
		getCurrentBookMark();
		prepareRegistMarkerToCore();

		// Page draw info from any previous book is dropped before the first page of this one is
		// drawn.
		XmdfPageDrawInfos.clear();

		Canvas canvas = mXmdfSurfaceView.getForwardCanvas(width, height, true);
		PageColorFilter.setColorMode(isComicOnly() ? PageColorFilter.ColorMode.ORIGINAL : PageColorFilter.fromViewerMode(((ViewerActivity)mContext).getConfigColorTheme()));
		// The colour mode is set with the same expression both before and after open; keep the two
		// calls in step if the rule for comic-only books changes.
		mBookView.open(path, password, mark, fi, canvas, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), justOpen, Math.round(getDpi(mContext)));
		PageColorFilter.setColorMode(isComicOnly() ? PageColorFilter.ColorMode.ORIGINAL : PageColorFilter.fromViewerMode(((ViewerActivity)mContext).getConfigColorTheme()));
		FlowDefaultAttribute attr = mBookView.getFlowDefaultAttribute();
		mBinding = attr.getBinding();
		mBaseLine = attr.getBaseline();
		mBookConfig = mBookView.getBookConfig();
		int colSetting = isVerticalDirection(fi.getDirection()) ? 1 : 0; // 1:縦組み
		boolean vertical = colSetting != 0;
		// Margins and columns are applied again from the direction the opened book reports,
		// replacing anything set from forceMono above.
		fi.setLtxMarginDataInfo(getMarginList(vertical));
		setColumn(vertical, fi);
		fi.setBackgroundColor(Color.WHITE);
		mBookView.setFontInfo(fi);
		mRestoreBookData = new BookData();
		mRestoreBookData.setBookMark(mark);
		mRestoreBookData.setContentsPath(path);
		mRestoreBookData.setPassword(password);
		mRestoreBookData.setOpenType(justOpen);
		// Stored inverted from colSetting: a vertical book (colSetting 1) is saved as 0 and a
		// horizontal one as 1.
		mRestoreBookData.setDirection(colSetting ^ 1);
		mScrollLayout.initBookEffect(true);
		setMarkColor(6412031);
		mPartialZoomView.setup(TextOverlayView.Orientation.LEFT,
					mScrollLayout.getWidth(),mScrollLayout.getHeight(),
					getFontInfo().getDirection(),
					TextOverlayView.quantizeColor(getFontInfo().getBackgroundColor() ),isEpubAef());// AEF背景色対応
		setZoomTextBackGroundColor();
		pageMoved(getFontInfo().getDirection());
		postRegistMarkerToCore(true);
	}

	/**
	 * キーリピート処理を中止する<br>
	 */
	public void cancelKeyClickForMarker(){
		mXmdfSurfaceView.setSelectedStringChangeListener(null);
		mMarkerHandler.removeCallbacks(mMarkerRunnable);
	}
	/**
	 * マーカー＆メモの登録をキャンセルします。
	 *
	 */
	public void cancelMarker(boolean isVisibleSelectedArea) {
		int preStatus = getBookViewStatus();
		// The previous memo is written back only when a marker is being edited and its earlier
		// model was kept.
		if (mMarkInfo != null && mOldModel != null) {
			String oldMemo = mOldModel.getNote();
			updateMarker(oldMemo);
		}
		endCharacterSelect(preStatus,isVisibleSelectedArea);
		mMarkInfo = null;
		mCharSelData = null;
		mOldModel = null;
	}

	public void clearEffectBitmap() {
		mScrollLayout.clearEffectBitmap();
	}


	/**
	 * マーカー同期結果をコアに反映する
	 */
	public void completeSyncMarkerImpl() {

		if (isOpenBook())
		{
			getCurrentBookMark();
			getMarkerList(); // 再表示対象取得
			prepareRegistMarkerToCore();
			// The core's user marks are cleared after the new list is prepared and before it is
			// posted, so markers that were removed during sync disappear.
			getmBookView().getMarkController().clearAllUserMark();
			postRegistMarkerToCore(true);

		}
		// The sync flag is reset even when no book is open, so the sync is not retried later.
		setIsCompleteSyncMarker(false);
	}

	/**
	 * 指定のマーカー情報を削除する
	 *
	 * @param markInfo 対象となるmarkInfo
	 */
	public void deleteMarker(MarkInfo markInfo) {
		if (mBookView != null && markInfo != null) {
			mBookView.getMarkController().clearUserMark(markInfo);
		}
	}

	/**
	 * 再表示用の仮登録したマーカーの情報を削除する
	 *
	 */
	public void deleteReservedMarker() {
		if (mBookView != null && mViewerContents != null) {
			try {
			    BookmarkStore controller = BookmarkStore.getInstance();

				ArrayList<PurchaseItem> newList = controller.getMarkers(mViewerContents.getBookId(),
		            	mViewerContents.getContentsId(),true);

				List<MarkInfo> MarkInfoList = new ArrayList<MarkInfo>();
				// With no reserved markers, the store is left untouched.
				if (newList.size() < 1) {
					return;
				}

				// The markers are removed from the store first. The copies made below are then
				// used to clear them from the core.
				controller.removeMarker(mViewerContents.getBookId(),
						mViewerContents.getContentsId());
				// コピー(内容)
				for (PurchaseItem data: newList) {
					MarkInfo markInfo = new MarkInfo();
					markInfo.setFlowID(data.getStartTime());
					markInfo.setFlowIndex(data.getEndTime());
					markInfo.setMarkPermitType(data.getMinAge().intValue());
					markInfo.setMarkString(data.getCategory());
					markInfo.setStartOffset(data.getDuration());
					markInfo.setEndOffset(data.getSize());
					MarkInfoList.add(markInfo);
				}

				if (isOpenBook()) {
					for (MarkInfo markInfo: MarkInfoList) {
						// Entries with an empty mark string are not cleared from the core.
						if ("".equals(markInfo.getMarkString())) {
							continue;
						}
						mBookView.getMarkController().clearUserMark(
								markInfo);
					}
				}
			} catch (BookmarkException e) {
				LogUtil2.logForced("データベース連携エラー[マーカー削除フラグが１のデータ削除(ContentsManagerException)]:"+e.getMessage());
			} catch(Exception e) {
				LogUtil2.logForced("コアー連携エラー[マーカー削除エラー(Exception)]:"+e.getMessage());
			}
		}
	}

	/**
	 * 格納されているデータの破棄。必須である
	 */
	public BookMark destroyAll() {
		// Once destroyed, later calls return the bookmark captured by the first call.
		if (mBookView == null) {
			return mBookMark;
		}

		if (mOnShowThumbListener != null) {
			mOnShowThumbListener.hideListener();
		}
		//文字選択時のコンテキストメニューを非表示にする
		if (mOnShowCharaSelectedContextMenuListener.isShown()) {
			mOnShowCharaSelectedContextMenuListener.hideListener();
		}
		//マーカー選択時のコンテキストメニューを非表示にする
		if (mOnShowMarkerSelectedContextMenuListener.isShown()) {
			mOnShowMarkerSelectedContextMenuListener.hideListener();
		}

		// Local copy, because mBookView is set to null below while this method still needs the
		// view.
		final BookView bookView = mBookView;

		bookView.drawControl('\0');
		// A deletion that is still pending is reverted by inserting mOldModel back into the store;
		// failures are only logged.
		if (mIsDeleted) {
			if (mOldModel != null) {
				final BookmarkStore controller = BookmarkStore.getInstance();
				try {
					controller.insertMarker(mOldModel);
				} catch (BookmarkException e) {
					LogUtil2.logForced("データベース連携エラー[マーカーデータ削除失敗(ContentsManagerException)]:"+e.getMessage());
				} catch (Exception e) {
					LogUtil2.logForced("コアー連携エラー[マーカーデータ削除失敗(Exception)]:"+e.getMessage());
				}
			}
		}

		mOldModel = null;
		mMarkInfo = null;
		bookView.getMarkController().clearAllUserMark();

		// Read before close so that the status can be saved with the restore data.
		int status = getBookViewStatus();

		if (isOpenBook()) {
			XmdfPageDrawInfos.clear();

			this.mBookMark = bookView.close();

			if (mRestoreBookData != null) {
				mRestoreBookData.setBookMark(this.mBookMark);
				mRestoreBookData.setStatus(status);
			} else {
				LogUtil2.logTagged("XmdfUIBase", "mRestoreBookData is null.");
			}
		}
		bookView.destroy(); // 保持データを破棄する

		// 開放すべきリソース類
		mBookView = null;
		if (mXmdfSurfaceView!=null) {
			mXmdfSurfaceView.releaseBitmap(); // ビットマップの解放
		}
		if (mScalableView != null) {
			mScalableView.destroy();
		}
		if (mTextScalableView != null) {
			mTextScalableView.destroy();
		}
		if (mXmdfImageDecoder != null) {
			mXmdfImageDecoder.destroy();
		}
		// Sent even when no book was open, so anything waiting on drawing is released.
		notifyDrawComplete(); // 明示的に通知

		return mBookMark;
	}
	/*
	 * 表示中のダイアログを閉じる
	 */
	public void dismissAllDialog(){
		if(mMarkerMemoDialog != null && mMarkerMemoDialog.isShowing()){
			mMarkerMemoDialog.dismiss();
		}
		if(mMarkerDeleteDialog != null && mMarkerDeleteDialog.isShowing()){
			mMarkerDeleteDialog.dismiss();
		}
		if(mMarkerMultipleMemoDialog != null && mMarkerMultipleMemoDialog.isShowing()){
			mMarkerMultipleMemoDialog.dismiss();
		}
		if(mMarkerMemoErrorDialog != null && mMarkerMemoErrorDialog.isShowing()){
			mMarkerMemoErrorDialog.dismiss();
		}
		if(mMarkerMemoDeleteConfirmDialog != null && mMarkerMemoDeleteConfirmDialog.isShowing()){
			mMarkerMemoDeleteConfirmDialog.dismiss();
		}
	}
	/**
	 * ポップアップWindowを消す処理
	 */
	public void dismissPopupWindow() {
		int status = getBookViewStatus();
		// 文字選択中かの判断
		if (6 == status) {
			endCharacterSelect(status, false);
		}
		// 文字列検索中の判断
		if (status == 11) {
			XmdfUIBase.this.searchBodyEnd();
		}
		// ポップアップWindowを消す
		if (mOnShowCharaSelectedContextMenuListener.isShown()) {
			mOnShowCharaSelectedContextMenuListener.hideListener();
		}
		// ポップアップWindowを消す
		if (mOnShowMarkerSelectedContextMenuListener.isShown()) {
			mOnShowMarkerSelectedContextMenuListener.hideListener();
		}
	}
	/**
	 * 例外発生の伝達
	 * @param e
	 */
	public void dispatchXmdfException(Exception e) {
		onXmdfException(e, mOnXmdfExceptionListener);
	}
	/**
	 * 読了後ガイダンス表示
	 */
	public void displayAfterReadingGuidanceToast(){
		mAfterReadingGuidanceToastHandler.post(new Runnable(){
			@Override
			public void run() {
				// Shown only at a read rate of exactly 100. Direction type 2 shows the guidance
				// for a left swipe; all others show it for a right swipe.
				if (getCurrentRate() == 100) {
					if(2 == getScrollLayout(XmdfUIBase.this).getTelbeVoPageEffectView().getDirectionType()) {
						((ViewerBaseActivity)getContext(XmdfUIBase.this)).getAfterReadingGuidanceManager().show(ViewerBaseActivity.SwipeDirection.LEFT);
					} else {
						((ViewerBaseActivity)getContext(XmdfUIBase.this)).getAfterReadingGuidanceManager().show(ViewerBaseActivity.SwipeDirection.RIGHT);
					}
				}
			}
		});
	}

	/**
	 * ブックマーク位置を表示する<br>
	 * @param isOpen ビューアー起動時かどうか
	 */
	public void displayBookmark(boolean isOpen) {
		if (mBookView == null) {
			LogUtil2.logForced("BookView is null.");
			return;
		}
		if (mContext != null) {
			((ViewerBaseActivity)mContext).updateReadProgressMax();
		}

		try {
			if (isOpen) {
				displayViewerStartBookmark();
			} else {
				displayManualBookmark();
			}
		} catch (Exception e) {
			onXmdfException(e,mOnXmdfExceptionListener);
		}
	}
	/**
	 * コアーのテクスチャに書き込み
	 */
	public void drawCache(Bitmap bitmap) {
			mScrollLayout.drawCache(bitmap);
	}

	/**
	 * 文字選択時のポップアップを消し、文字選択を終了する。
	 */
	public void endCharacterSelect(int preStatus,boolean isVisibleSelectedArea) {
		// One clear-key press may not leave selection mode (status 6). The second press also drops
		// the selection event and reports the state change.
		if (6 == getBookViewStatus()) {
			mBookView.getKeyController().pressClearKey(); // クリアキー押下

			// まだ文字選択中であれば再度クリアキーを押す
			if (6 == getBookViewStatus()) {
				mBookView.getKeyController().pressClearKey(); // クリアキー押下
				mCharSelectEvent = null;
				checkCoreStateChange(preStatus);
			}
		}
		if (mOnShowThumbListener != null) {
			mOnShowThumbListener.hideListener();
		}
		//文字選択時のコンテキストメニューを非表示にする
		if (mOnShowCharaSelectedContextMenuListener != null) {
			mOnShowCharaSelectedContextMenuListener.hideListener();
		}
		//マーカー選択時のコンテキストメニューを非表示にする
		if (mOnShowMarkerSelectedContextMenuListener != null) {
			mOnShowMarkerSelectedContextMenuListener.hideListener();
		}
		if(isVisibleSelectedArea){
			setCharSelState(5);
		} else {
			setCharSelState(0);
		}
		mPartialZoomView.setDirection(TextOverlayView.Direction.FORWARD);
		mPartialZoomView.resetAll();
		// キー長押しの停止
		cancelKeyClickForMarker();
		hideZoomView();

		// マーカー同期処理
		if (mIsCompleteSyncMarker && !(6 == getBookViewStatus()&& isSearchBody())) {
			completeSyncMarkerImpl();
		}
	}

	/**
	 * 文字選択時の、ポップアップ選択項目の実行。
	 *
	 * @param itemId
	 *            選択したItemId(1:検索 2:マーカー 3:メモ 4:Web検索)
	 */
	public void execCharSelectFunc(int itemId) {
		// 文字列検索中の判断
		if (isSearchBody()) {
			return;
		}
		final int preStatus = getBookViewStatus();
		// Only acts on an active selection: an event must exist and the status must still be 6.
		if (mCharSelectEvent == null || 6 != preStatus) {
			return;
		}

		final ArrayList<PurchaseItem> oldMarkerModels = new ArrayList<PurchaseItem>();
        Bundle params = new Bundle();
		switch(itemId) {
		case 1: {
			if (isOpenBook()) {
				// Read before endCharacterSelect, which can set mCharSelectEvent to null.
				String searchText = mCharSelectEvent.getContentsString();
				endCharacterSelect(preStatus,false);
				mMarkInfo = null;
				mCharSelData = null;
				mOldModel = null;
				if(mOnShowTextSearchBarListener != null){
					mOnShowTextSearchBarListener.searchRequestListener(searchText);
				}
			}
			break;
		}
		case 2: {
			// MARKER
            params.putString("select_type", "marker");
            AnalyticsTracker.getInstance().sendEvent("select_sentence",params);
			mMarkInfo = createMarkInfo();

			mBookView.drawControl('\0');
			endCharacterSelect(preStatus,false);
			mOldModel = null;
			PurchaseItem model = createMarkerModel(mMarkInfo, "");
			// 0 registers the marker, -4 means overlapping memos exist and asks the user first,
			// and any other code abandons it.
			int err = isCorrectMarker(model, oldMarkerModels, false);
			if (err == 0) {
				registMarkerAndRedraw(model, oldMarkerModels);
				// Bookshelfに伝える
				ViewerDataUtil.sendBookmarkRefreshBroadcast(mContext);
			} else if (err == -4 ) {
				//マーカーメモが既にある場合
				showMultipleMemoDialog(new DialogUtil.OnOldMarkerMemoDeleteListener() {
					@Override
					public void onOldMarkerDelete(PurchaseItem model,
							ArrayList<PurchaseItem> oldModels) {
						accessRegistMarkerAndRedraw(XmdfUIBase.this, model, oldModels);
						setMarkInfo(XmdfUIBase.this, null);
					}}, new DialogUtil.OnOldMarkerMemoDeleteCancelListener() {
					@Override
					public void onOldMarkerDeleteCancel() {
						setMarkInfo(XmdfUIBase.this, null);
						getBookView(XmdfUIBase.this).drawControl('\u00ff');
						getBookView(XmdfUIBase.this).redraw();
					}
				},model, oldMarkerModels);
			} else {
				mBookView.drawControl('\u00ff');
				mBookView.redraw();
			}
			break;
		}
		case 3: {
			params.putString("select_type", "memo");
            AnalyticsTracker.getInstance().sendEvent("select_sentence",params);
			mMarkInfo = createMarkInfo();

			mBookView.drawControl('\0');
			endCharacterSelect(preStatus,false);
			mOldModel = null;

			PurchaseItem mmodel = createMarkerModel(mMarkInfo, "");
			// Same checks as the marker case, but with the memo flag set. On 0 the memo editor
			// opens instead of registering at once.
			int err = isCorrectMarker(mmodel, oldMarkerModels, true);
			//マーカーメモ反映処理
			if (err == 0) {
				showMarkerMemoEditDialogFromText(mmodel, oldMarkerModels);
			} else if(err == -4) {
				showMultipleMemoDialog(new DialogUtil.OnOldMarkerMemoDeleteListener(){
					@Override
					public void onOldMarkerDelete(PurchaseItem model,
							ArrayList<PurchaseItem> oldModels) {
						accessDeleteMarkerMemo(XmdfUIBase.this, model, oldModels);
					}}, new DialogUtil.OnOldMarkerMemoDeleteCancelListener(){
						@Override
						public void onOldMarkerDeleteCancel() {
							setMarkInfo(XmdfUIBase.this, null);
							getBookView(XmdfUIBase.this).drawControl('\u00ff');
							getBookView(XmdfUIBase.this).redraw();
						}}, mmodel, oldMarkerModels);
			} else {
				mMarkInfo = null;
				mBookView.drawControl('\u00ff');
				mBookView.redraw();
			}
			break;
		}
		case 4: {
			// With no selected string nothing happens, and the selection stays active.
			if (mCharSelectEvent.getContentsString() != null) {
				mIsTextSelected = true;
				WebSearchDialog dialog = new WebSearchDialog(mContext, mCharSelectEvent.getContentsString(), mIsTextSelected, mWebSearchListener);
				mWebSearchDialog =dialog;
				mWebSearchDialog.show();
				endCharacterSelect(preStatus,false);
				mMarkInfo = null;
				mCharSelData = null;
				mOldModel = null;
			}
			break;
		}
		}
	}
}
