package jp.co.welrirel.android.xmdf.app;

import app.exception.ContentsManagerException;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import app.exception.BookmarkException;
import app.model.PurchaseItem;
import app.shelf.BookmarkStore;
import app.util.LogUtil2;
import app.util.ViewerDataUtil;

import java.util.ArrayList;

import jp.telbevo.reader.commonmenu.viewer.TextOverlayView;
import jp.co.welrirel.android.xmdf.BookView;
import jp.co.welrirel.android.xmdf.MarkInfo;
import jp.co.welrirel.android.xmdf.app.view.ScrollLayout;
import jp.co.welrirel.android.xmdfBook.PointerInfo;

public class XmdfUIBase {

	private Context mContext = null;

	private BookView mBookView = null;

	private DialogUtil.OnMarkerMemoCancelFuncListener mMarkerMemoCancelFuncListener;

	private DialogUtil.OnMarkerMemoFuncListener mMarkerMemoFuncListener;

	private ScrollLayout mScrollLayout = null;

	private TextOverlayView mPartialZoomView;

	private Dialog mMarkerMemoDialog = null;
	private Dialog mMarkerMultipleMemoDialog = null;

	private int mKeyCode;

	/** 文字選択状態を保持する */
	private int mCharSelState;

	private boolean mIsEnableFling;

	private float mDistanceX;
	private float mDistanceY;

	private String mBeforeMemo;

	private String mMemoTemp;

	private boolean mIsRequestBookmarkAnimation;

	private int mMemoMarkerColor;
	private int mNoneMemoMarkerColor;

	private Handler mBookmark;
	private Runnable mBookmarkRunnable;
	private OnShowThumbListener mOnShowThumbListener;
	public interface OnShowThumbListener {
		public void hideListener();
		public void showListener(PointerInfo pointerInfo, boolean start, boolean isSelection);
	}

	private AlertDialog mMarkerMemoDeleteConfirmDialog;
	private boolean mIsLineScroll;

    private MarkInfo mMarkInfo;

	private boolean mIsThumbStartIconEnable;
	private boolean mIsThumbEndIconEnable;


	/**
	 * マーカーを再登録して再描画します。
	 * 
	 * @param memo マーカーメモ
	 */
	private void reregistMarker(String memo) {
		mBookView.drawControl('\0');
		ArrayList<PurchaseItem> deleteList = new ArrayList<PurchaseItem>();
		PurchaseItem registerMarker = createMarkerModel(mMarkInfo, memo);
		int isCorrectMarker = isCorrectMarker(registerMarker, deleteList,false);
		// Result 0 means the marker can be registered, -4 means it overlaps existing markers, and
		// any other value drops the marker and only restores drawing.
		if(isCorrectMarker == 0) {// 登録可能
			registMarkerAndRedraw(registerMarker, deleteList);
		}
		else if(isCorrectMarker == -4) {// 既存のマーカーと重なる
			showMultipleMemoDialog(
					new DialogUtil.OnOldMarkerMemoDeleteListener() {
						@Override
						public void onOldMarkerDelete(PurchaseItem registerMarker,
								ArrayList<PurchaseItem> deleteList) {
							registMarkerAndRedraw(registerMarker, deleteList);
							// mMarkInfo is cleared on both overlap dialog outcomes, but not on the
							// other two paths.
							mMarkInfo = null;
						}
					},

					new DialogUtil.OnOldMarkerMemoDeleteCancelListener() {
						@Override
						public void onOldMarkerDeleteCancel() {
							mMarkInfo = null;
							mBookView.drawControl('\u00ff');
							mBookView.redraw();
						}
					}, registerMarker, deleteList);
		}
		else {
			mBookView.drawControl('\u00ff');
			mBookView.redraw();
		}
	}

	/**
	 * マーカーメモの追加・編集ダイアログを表示する.
	 * 
	 * @param aMemo マーカーメモ
	 * @param aIsCancel ダイアログに渡すフラグ
	 */
	private void showMarkerMemoDialog(String aMemo, boolean aIsCancel) {
        mMemoTemp = null;
        mMarkerMemoDialog = DialogUtil.createMarkerMemoDialog(mContext,
                2131493015,
                aMemo,
                aIsCancel,
                mMarkerMemoFuncListener,
                mMarkerMemoCancelFuncListener);
        mMarkerMemoDialog.show();
    }

	public void BookEffectReInit() {
		if (mScrollLayout != null) {
			mScrollLayout.initBookEffect(false);
			mScrollLayout.drawEffect();
		}
	}

	public boolean ComicInfoGet() {
		int tmpState = getActiveContentsInfo();

		return isDisplayFlowComic(tmpState);
	}

	/**
	 * マーカーメモ編集用のダイアログを表示する。
	 * 
	 * @param memo マーカーメモ
	 */
	private void showMarkerMemoEditDialogFromMarker(final String memo) {
		// メモの編集
		mMarkerMemoFuncListener = new DialogUtil.OnMarkerMemoFuncListener() {
			@Override
			public void onMarkerMemoRegister(String title, final String markerMemo) {
				mMarkerMemoDialog.dismiss();
				// This branch asks for confirmation only when an existing memo is being emptied.
				// mBeforeMemo is always set before the dialog opens, so it is not null here.
				if ((0 < mBeforeMemo.length())
						&& ((markerMemo == null) || (markerMemo.length() <= 0))) {
					DialogUtil.OnMarkerMemoDeleteFuncListener deleteListener = new DialogUtil.OnMarkerMemoDeleteFuncListener() {
						@Override
						public void onMarkerMemoDeleteRegister() {
							try {
								BookmarkStore bookmarkStore = BookmarkStore
										.getInstance();
								bookmarkStore
										.updateMarkerMemo(getBookInfo().getTitleId(),
												getBookInfo().getVolumeId(), mMarkInfo
														.getStartOffset(),
												mMarkInfo.getEndOffset(),
												markerMemo);
								// マーカーが削除された場合は再登録する
								PurchaseItem markerModel = bookmarkStore.findMarker(getBookInfo().getTitleId(),getBookInfo().getVolumeId(),
										mMarkInfo.getStartOffset(), mMarkInfo.getEndOffset());
								// The update can leave no marker at these offsets, so it is
								// registered again with the new memo.
								if (markerModel == null) {
									reregistMarker(markerMemo);
								}
								changeMarkerColor(mNoneMemoMarkerColor);
								ViewerDataUtil
										.sendBookmarkRefreshBroadcast(
												mContext);
							} catch (BookmarkException e) {
								LogUtil2
										.logForced("データベース連携エラー[マーカーメモアップデート:(ContentsManagerException)]"
												+ e
														.getMessage());
							}
						}
					};
					DialogUtil.OnMarkerMemoDeleteCancelFuncListener deleteCancelListener = new DialogUtil.OnMarkerMemoDeleteCancelFuncListener() {
						@Override
						public void onMarkerMemoDeleteCanceler() {
							// Declining the deletion reopens the editor with the emptied text,
							// flagged as edited.
							showMarkerMemoDialog(markerMemo, true);
						}
					};

					mMarkerMemoDeleteConfirmDialog = DialogUtil
							.showMemoDeleteConfirmDialog(mContext,
									memo, deleteListener, deleteCancelListener);
					mMarkerMemoDeleteConfirmDialog.show();
					return;
				}
				// If the memo is rejected, the dialog stays dismissed, nothing is saved and the
				// edit state is kept.
				if (isValidMemo(markerMemo)) {
					try {
						BookmarkStore bookmarkStore = BookmarkStore
								.getInstance();
						bookmarkStore.updateMarkerMemo(getBookInfo().getTitleId(),
								getBookInfo().getVolumeId(), mMarkInfo
										.getStartOffset(), mMarkInfo
										.getEndOffset(), markerMemo);

						PurchaseItem markerModel = bookmarkStore.findMarker(getBookInfo().getTitleId(),getBookInfo().getVolumeId(),
								mMarkInfo.getStartOffset(), mMarkInfo.getEndOffset());
						if (markerModel == null) {
							reregistMarker(markerMemo);
						}

						if (markerMemo != null && markerMemo.length() > 0) {
							changeMarkerColor(mMemoMarkerColor);
						} else {
							changeMarkerColor(mNoneMemoMarkerColor);
						}
						ViewerDataUtil.sendBookmarkRefreshBroadcast(mContext);
						// The edit state is cleared only after a successful update. After a
						// BookmarkException it stays as it was.
						mBeforeMemo = null;
						mMemoTemp = null;
						mMarkInfo = null;
					} catch (BookmarkException e) {
						LogUtil2
						.logForced("データベース連携エラー[マーカーメモアップデート:(ContentsManagerException)]"
								+ e.getMessage());
					}
				}
			}
		};
		mMarkerMemoCancelFuncListener = new DialogUtil.OnMarkerMemoCancelFuncListener() {
			@Override
			public void onMarkerMemoCanceler(final boolean isEdited,
					final String markerMemo) {
				mCancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the confirmation returns to the editor with the text and edit
						// flag it had.
						showMarkerMemoDialog(markerMemo, isEdited);
					}
				};
				execMarkerMemoCanceler(isEdited, 2131886337, markerMemo);
			}
		};
		// A null memo throws here, before any dialog is shown.
		mBeforeMemo = new String(memo);
		showMarkerMemoDialog(mBeforeMemo, false);
	}
	
    /**
     * マーカーメモ新規登録用のダイアログを表示する。
     * 
     * @param registerMarker マーカー情報
     * @param deleteList 削除対象のマーカーリスト
     */
    private void showMarkerMemoEditDialogFromText(final PurchaseItem registerMarker,
            final ArrayList<PurchaseItem> deleteList) {
        mMarkerMemoFuncListener = new DialogUtil.OnMarkerMemoFuncListener() {
            @Override
            public void onMarkerMemoRegister(String title, String markerMemo) {
                mMarkerMemoDialog.dismiss();
                if (isValidMemo(markerMemo)) {
                    registerMarker.setNote(markerMemo);
					registMarkerAndRedraw(registerMarker, deleteList);
                	
                	ViewerDataUtil.sendBookmarkRefreshBroadcast(mContext);
                	mBeforeMemo = null;
                	mMemoTemp = null;
                	mMarkInfo = null;
                }
            }
        };
        mMarkerMemoCancelFuncListener = new DialogUtil.OnMarkerMemoCancelFuncListener() {

            @Override
            public void onMarkerMemoCanceler(final boolean isEdited,
                    final String markerMemo) {
            	mCancelListener = new DialogInterface.OnCancelListener() {
            			@Override
            			public void onCancel(DialogInterface dialog) {
            			    showMarkerMemoDialog(markerMemo, isEdited);
            			}
            		};
            	execMarkerMemoCanceler(isEdited, 2131886337, markerMemo);
            }
        };
        // A new marker starts from an empty memo, so its listener has no delete-confirmation
        // branch.
        mBeforeMemo = new String("");
        showMarkerMemoDialog(mBeforeMemo, false);
    }

	private void showMultipleMemoDialog(
			DialogUtil.OnOldMarkerMemoDeleteListener onOldMarkerDeleteListener,
			DialogUtil.OnOldMarkerMemoDeleteCancelListener onOldMarkerDeleteCancelListener,
			PurchaseItem registerMarker, ArrayList<PurchaseItem> deleteList) {
        mMemoTemp = null;
        mMarkerMultipleMemoDialog = DialogUtil.createOldMarkerMemoDeleteComfirmDialog(mContext,
        		onOldMarkerDeleteListener,
        		onOldMarkerDeleteCancelListener,
        		registerMarker,
        		deleteList);
        mMarkerMultipleMemoDialog.show();

	}

	private void startScroll(MotionEvent paramMotionEvent) {
		// Touches at negative coordinates are ignored entirely.
		if ((paramMotionEvent.getY() < 0) || (paramMotionEvent.getX() < 0))
			return;
		Point pt = new Point((int) paramMotionEvent.getX(), (int) paramMotionEvent.getY());

		if (isShowingComicPage() || getBookViewStatus() == 6 || isBigImage()) {
			 // The partial zoom touch point is updated only when the page is not a comic page.
			 if(!isShowingComicPage()){
				 mPartialZoomView.setTouchPoint(paramMotionEvent.getX(),
				 paramMotionEvent.getY());
			 }
			// 文字選択中はポインタを移動しない
			if (mCharSelState != 3
					&& mCharSelState != 4
					&& mCharSelState != 2) {
				mBookView.getPoinerController().movePointer(pt);
			}
		}
	}

	private void updateDistance(float distanceX, float distanceY, int scrollcnt) {
		// Vertical wins only when |dy| exceeds |dx| scaled by scrollcnt. With scrollcnt 2, dx 10
		// and dy 25 give 20 < 25, so the scroll is vertical. The other axis's total is reset to 0.
		if (Math.abs(distanceX) * scrollcnt < Math.abs(distanceY)) {
			// 上下スクロール：Y軸方向のスクロール幅を蓄積
			mDistanceX = 0;
			// The delta is added to the running total only when checkAddDistance allows it;
			// otherwise the total restarts from this delta.
			if(checkAddDistance(mDistanceY, distanceY)) {
				mDistanceY += distanceY;
			} else {
				mDistanceY = distanceY;
			}
		} else {
			// 左右スクロール：X軸方向のスクロール幅を蓄積
			mDistanceY = 0;
			if(checkAddDistance(mDistanceX, distanceX)) {
				mDistanceX += distanceX;
			} else {
				mDistanceX = distanceX;
			}
		}
	}

	private void updateVerticalDistance(float distanceX, float distanceY,
			int scrollcnt) {
		// This test is biased toward vertical, and ties count as vertical. With scrollcnt 2, dx 30
		// and dy 15 give 30 <= 30, so the scroll is vertical.
		if (Math.abs(distanceX) <= Math.abs(scrollcnt * distanceY)) {
			// 上下スクロール：Y軸方向のスクロール幅を蓄積
			mDistanceX = 0;
			if(checkAddDistance(mDistanceY, distanceY)) {
				mDistanceY += distanceY;
			} else {
				mDistanceY = distanceY;
			}
		} else {
			// 左右スクロール：X軸方向のスクロール幅を蓄積
			mDistanceY = 0;
			if(checkAddDistance(mDistanceX, distanceX)) {
				mDistanceX += distanceX;
			} else {
				mDistanceX = distanceX;
			}
		}
	}

	private void verticalTextLineScroll() {
		// 縦書き用縦方向(横スクロール方向)対応
		if (Math.abs(mDistanceX) >= 32) {
			// Fling stays disabled once a line step has been taken.
			mIsEnableFling = false;
			// 画面を左方向に移動する場合
			if (mDistanceX > 0) {
				mDistanceX = mDistanceX - 32;
				mBookView.getKeyController().pressRightKey(false, false, 0);
			}
			// 画面を右方向に移動する場合
			else {
				mDistanceX = mDistanceX + 32;
				mBookView.getKeyController().pressLeftKey(false, false, 0);
			}
		}
	}

	private void textLineScroll(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		if (isBigImage()) {
			return;
		}
		// A true direction selects the horizontal-axis checks. A scroll proceeds only when the
		// page-boundary flag for the swipe direction is set.
		if (getFontInfo().getDirection()) {
			if(e1.getX() - e2.getX() < 0) {
				if(!mScrollLayout.Book100Page) {
					return;
				}
			} else {
				if(!mScrollLayout.BookZeroPage) {
					return;
				}
			}
		} else {
			if(e1.getY() - e2.getY() < 0) {
				if(!mScrollLayout.BookZeroPage) {
					return;
				}
			} else {
				if(!mScrollLayout.Book100Page) {
					return;
				}
			}
		}
		mScrollLayout.setHorizontal(getFontInfo().getDirection());
		// Both times share the uptime clock. Gestures younger than 300 ms do not line-scroll.
		long time = SystemClock.uptimeMillis()- e1.getDownTime();
		if(time < 300) {
			return;
		}

		mIsLineScroll = true;

		// 縦書き用横方向の動作対応
		if (getFontInfo().getDirection()) {
			verticalTextLineScroll();
		}
		// 横書き用上下方向の動作対応
		else {
			horizontalTextLineScroll();
		}
	}

	public void PageRequestInfoSetWrap() {
		mScrollLayout.PageRequestInfoSet();
	}

	public void asyncDisplayBookmark() {
        // Comics always post the bookmark animation. The request flag is cleared whether or not it
        // was posted.
        if (mIsRequestBookmarkAnimation || isComic()) {
            mBookmark.post(mBookmarkRunnable);
        }
        mIsRequestBookmarkAnimation = false;
    }

	/**
	 * マーカーメモ編集ダイヤログが出る前にマーカーの色をを設定します。
	 * 
	 * @param memo マーカーメモ
	 */
	private void updateMarker(String memo) {
		if(mOnShowThumbListener != null) {
			// Thumbs are hidden even when the method returns early for a missing mark string.
			mOnShowThumbListener.hideListener();
		}
		if(mMarkInfo.getMarkString() == null) return;

		// Only an empty memo gets the no-memo color. A null memo gets the memo color.
		if ("".equals(memo)) {// マーカーメモなし.
			mMarkInfo.setMarkColor(mNoneMemoMarkerColor);
			setMarkColor(mNoneMemoMarkerColor);
		} else {
			mMarkInfo.setMarkColor(mMemoMarkerColor);
			setMarkColor(mMemoMarkerColor);
		}

		// マーカー描画
		mBookView.getMarkController().setUserMark(mMarkInfo);
	}

    private void updateScreenSize(String memo, long length) {
        // A zero length is replaced by 100 before the layout is computed.
        if (length == 0) {
            length = 100;
        }
        RelativeLayout.LayoutParams params = getScrollViewLayoutParams(memo, length);
        // The view is re-laid out only when the size actually changes, which avoids a layout pass
        // on every call.
        if (mScrollLayout.getLayoutParams().width != params.width
                || mScrollLayout.getLayoutParams().height != params.height) {
            mScrollLayout.setLayoutParams(params);
            mScrollLayout.invalidate();
            mScrollLayout.requestLayout();
        }
    }

}
