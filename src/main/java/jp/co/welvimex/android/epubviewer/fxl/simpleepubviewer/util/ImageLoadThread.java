/*
 * Loads the bitmap for one page at a requested quality: either a single center image or a
 * left/right spread pair, which replaces the bitmap held by the page's PageBitmapHolder. run()
 * opens streams through the adapter and measures the bitmap size first when the holder needs it,
 * reopening the streams that measuring consumed. It then replaces the bitmap, and a failed
 * replacement falls into a three-step retry. shouldAbort, which halt() triggers through a volatile
 * flag, is checked between steps and inside the holder's before-replace callback. On success the
 * page is notified and the listener called; failures go to Crashlytics and a dialog id is posted
 * through the Handler built in the constructor.
 */
package jp.co.welvimex.android.epubviewer.fxl.simpleepubviewer.util;

import app.preference.ShelfDetailPreference;

import app.shelf.CommonEnvironmentViewer;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import app.util.AppException;
import app.util.NetworkUtil;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.InputStream;

import jp.telbevo.reader.commonmenu.viewer.ViewerBaseActivity;
import jp.telbevo.reader.viewer.ViewerContents;
import jp.co.welvimex.android.epubviewer.fxl.simpleepubviewer.adapter.FxlPagerAdapter;
import jp.co.welvimex.android.epubviewer.libs.util.LogUtil;

public class ImageLoadThread implements Runnable {

	private static final String LOG_TAG = ImageLoadThread.class.getSimpleName();

	public static final String BITMAP_LOG_TAG = "ImageManage";

	private Page mPage;

	private Activity mActivity;

	private Handler mHandler;

	private ImageLoadCompleteListener completeListener;

	/**
	 * Volatile so that a halt() from another thread is seen by the thread running run() and by the
	 * before-replace callback.
	 */
	private volatile boolean isHalt = false;

	private FxlPagerAdapter mAdapter;

	private Page.QualityType mLoadType;

	public interface ImageLoadCompleteListener {
		/**
		 * Called only after a replacement that was not aborted; isReBind is true when the page
		 * already held a bitmap before this load began.
		 */
		void onLoadComplete(Page page, boolean isReBind);
	}

	/**
	 * Returns false for a null stream or when markSupported throws; the result is only recorded as
	 * a Crashlytics key.
	 */
	private boolean isMarkSupported(final InputStream ips) {
		if (ips == null) {
			return false;
		}
		try {
			return ips.markSupported();
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * When left is present only left is tested; right is consulted only for a spread whose left
	 * side is null.
	 */
	private boolean isMarkSupported(final InputStream left, final InputStream right) {
		if (left != null) {
			return isMarkSupported(left);
		}
		if (right != null) {
			return isMarkSupported(right);
		}
		return false;
	}

	/**
	 * Close errors are swallowed; used on the abort paths, where the opened streams are no longer
	 * passed to the holder.
	 */
	private void closeQuietly(final InputStream ips) {
		if (ips == null) {
			return;
		}
		try {
			ips.close();
		} catch (Exception ignore) {
		}
	}

	/**
	 * The context is cast to Activity and throws ClassCastException otherwise; the no-argument
	 * Handler binds to the constructing thread's Looper, so dialogs are shown on that thread.
	 */
	public ImageLoadThread(final Context context, final FxlPagerAdapter adapter, final Page page, final ImageLoadCompleteListener completeListener, final Page.QualityType loadType) {
		mActivity = (Activity) context;
		mHandler = new Handler();
		mPage = page;
		this.completeListener = completeListener;
		mAdapter = adapter;
		mLoadType = loadType;
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		LogUtil.d(LOG_TAG, "thread is finalize");
	}

	/**
	 * Only sets the flag; work already inside the holder is not interrupted and stops at the next
	 * shouldAbort check or the before-replace callback.
	 */
	public void halt() {
		isHalt = true;
		LogUtil.d(BITMAP_LOG_TAG, "thread halt call page=" + mPage + " quality=" + mLoadType);
		LogUtil.markCallStack(BITMAP_LOG_TAG, 3);
	}

	/**
	 * Crashlyticsへ例外を送る際に使用するので、処理中に例外が発生しないように<br>
	 * 安全な状態でログを出力するようにしてください。
	 */
	private void crashlyticsLogException(final int code, final Exception e) {
		// Context gathering sits inside a catch-all so that a failure while building keys still
		// lets recordException below send the exception.
		try {
			FirebaseCrashlytics.getInstance().setCustomKey("code", code);

			Context context = CommonEnvironmentViewer.getCurrentContext();
			if (context != null) {
				FirebaseCrashlytics.getInstance().setCustomKey("online", NetworkUtil.isOnline(context));
				FirebaseCrashlytics.getInstance().setCustomKey("net", NetworkUtil.getNetworkType(context));
			}

			if (mActivity instanceof ViewerBaseActivity) {
				ViewerContents viewerContents = ((ViewerBaseActivity) mActivity).getViewerContents();
				if (viewerContents != null) {
					String titleId = viewerContents.getTitleId();
					String volumeNo = viewerContents.getVolNo();
					boolean isSample;
					// Store-sample and recommend entry points are reported as sample=true; every
					// other entry point is reported as false.
					if (viewerContents.getEntryPoint() == ViewerContents.EntryPoint.STORE_SAMPLE
							|| viewerContents.getEntryPoint() == ViewerContents.EntryPoint.RECOMMEND) {
						isSample = true;
					} else {
						isSample = false;
					}
					FirebaseCrashlytics.getInstance().setCustomKey("title_id", titleId);
					FirebaseCrashlytics.getInstance().setCustomKey("vol_no", volumeNo);
					FirebaseCrashlytics.getInstance().setCustomKey("sample", isSample);
					FirebaseCrashlytics.getInstance().setCustomKey("filename", viewerContents.getFilePath2());
				}

				ShelfDetailPreference shelfPref = ShelfDetailPreference.getInstance();
				ShelfDetailPreference.StorageMode memorySaveLoc = shelfPref.getStorage();
				String memoryFolderPath = shelfPref.getFolderPath();
				// The in-memory values read above are logged next to values reloaded from
				// preferences, so both can be compared in one "saveloc" key.
				ShelfDetailPreference.StorageMode preferenceSaveLoc = shelfPref.reloadStorage(mActivity);
				String preferenceFolderPath = shelfPref.loadFolderPath(mActivity);
				StringBuilder memoryStorageLog = new StringBuilder();
				StringBuilder preferenceStorageLog = new StringBuilder();
				memoryStorageLog.append("memory(saveLoc=").append(memorySaveLoc).append(",savePath=").append(memoryFolderPath).append(")");
				preferenceStorageLog.append(",preference(saveLoc=").append(preferenceSaveLoc).append(",savePath=").append(preferenceFolderPath).append(")");
				FirebaseCrashlytics.getInstance().setCustomKey("saveloc", memoryStorageLog.toString() + preferenceStorageLog.toString());
			}
			FirebaseCrashlytics.getInstance().setCustomKey("exception", e.getMessage());

			StringBuilder pageInfoBuilder = new StringBuilder();
			if (mPage != null) {
				pageInfoBuilder.append("isSpread=" + mPage.isSpread() + ",");
				pageInfoBuilder.append("isZoomed=" + mPage.isZoomed() + ",");
				pageInfoBuilder.append("scale=" + mPage.getScale() + ",");
				pageInfoBuilder.append("leftScale=" + mPage.getLeftScale() + ",");
				pageInfoBuilder.append("rightScale=" + mPage.getRightScale() + ",");
				pageInfoBuilder.append("position=(" + mPage.getPosition().x + "," + mPage.getPosition().y + "),");
				pageInfoBuilder.append("pageHeight=" + mPage.getPageHeight() + ",");
				pageInfoBuilder.append("pageWidth=" + mPage.getPageWidth() + ",");
				pageInfoBuilder.append("contentMode=" + mPage.getmContentMode().toString() + ",");
			} else {
				pageInfoBuilder.append("Page is null");
			}
			FirebaseCrashlytics.getInstance().setCustomKey("pageinfo", pageInfoBuilder.toString());

			FirebaseCrashlytics.getInstance().setCustomKey("pagecenter", mPage.getCenterFilePath() == null ? "null" : mPage.getCenterFilePath().filepath);
			FirebaseCrashlytics.getInstance().setCustomKey("pageleft", mPage.getLeftFilePath() == null ? "null" : mPage.getLeftFilePath().filepath);
			FirebaseCrashlytics.getInstance().setCustomKey("pageright", mPage.getRightFilePath() == null ? "null" : mPage.getRightFilePath().filepath);

			StringBuilder holderInfoBuilder = new StringBuilder();
			if (mPage != null && mPage.getPageBitmapHolder() != null) {
				holderInfoBuilder.append(mPage.getPageBitmapHolder().getBitmapInfo());
			}
			FirebaseCrashlytics.getInstance().setCustomKey("bitmap", holderInfoBuilder.toString());

		} catch (Exception ignore) {
		}

		FirebaseCrashlytics.getInstance().recordException(e);
	}

	/**
	 * Returns null when the page has no center path; each call asks the adapter for a fresh
	 * stream.
	 */
	private InputStream getCenterInputStream() {
		if (mPage.getCenterFilePath() != null) {
			return mAdapter.getInputStream(mPage.getCenterFilePath());
		} else {
			return null;
		}
	}

	private InputStream getLeftInputStream() {
		if (mPage.getLeftFilePath() != null) {
			return mAdapter.getInputStream(mPage.getLeftFilePath());
		} else {
			return null;
		}
	}

	private InputStream getRightInputStream() {
		if (mPage.getRightFilePath() != null) {
			return mAdapter.getInputStream(mPage.getRightFilePath());
		} else {
			return null;
		}
	}

	/**
	 * Posted because showDialog must run on the Handler's thread, not the loader thread.
	 */
	private void postShowDialog(final int id) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mActivity.showDialog(id);
			}
		});
	}

	/**
	 * 調整したinSampleSize値は画像デコードするときに2のべき乗を用いる為に使用する
	 * inSampleSizeより大きい2のべき乗数が取得できるメソッドを自作する
	 */
	private int reSampleSize(final int originalSampleSize) {
		// Rounds up to the next power of two: 3 gives log2(3)=1.58, ceil 2, result 4; 4 passes the
		// bit test (3&4==0) and is returned unchanged; 0 or negative input yields 0.
		if (originalSampleSize <= 0 || ((originalSampleSize - 1) & originalSampleSize) != 0) {
			return (int) Math.pow(2, Math.ceil(Math.log(originalSampleSize) / Math.log(2)));
		} else {
			return originalSampleSize;
		}
	}

	/**
	 * Tries three times: once at the holder's current inSampleSize, then at
	 * reSampleSize(current+1), for example 2 becomes 4, then at 1. It returns a trace such as
	 * "LoadImageException retry inSample=2:NG inSample=4:OK". A failure of the last attempt
	 * propagates to run().
	 */
	private String retryReplaceCenterBitmap(final PageBitmapHolder.OnBeforeReplaceHandler handler) throws LoadImageException {
		StringBuilder sb = new StringBuilder();
		sb.append("LoadImageException");
		try {
			// Each attempt reopens the stream because the previous attempt may have consumed it.
			InputStream ips = getCenterInputStream();
			sb.append(" retry inSample=" + mPage.getPageBitmapHolder().getInSampleSize() + ":");
			if (mLoadType == Page.QualityType.HIGH) {
				mPage.getPageBitmapHolder().replaceToOriginalSize(ips, handler);
			} else {
				mPage.getPageBitmapHolder().replaceToDisplayFitSize(ips, handler);
			}

			sb.append("OK");
			return sb.toString();

		} catch (LoadImageException  e) {
			sb.append("NG");
			try {
				InputStream ips = getCenterInputStream();
				int newInSample = reSampleSize(mPage.getPageBitmapHolder().getInSampleSize() + 1);
				sb.append(" inSample=" + newInSample + ":");
				if (mLoadType == Page.QualityType.HIGH) {
					mPage.getPageBitmapHolder().replaceToOriginalSize(ips, handler, newInSample);
				} else {
					mPage.getPageBitmapHolder().replaceToDisplayFitSize(ips, handler, newInSample);
				}

				sb.append("OK");
				return sb.toString();

			} catch (LoadImageException e1) {
				sb.append("NG");
			}

			InputStream ips = getCenterInputStream();
			sb.append(" inSample=1:");
			if (mLoadType == Page.QualityType.HIGH) {
				mPage.getPageBitmapHolder().replaceToOriginalSize(ips, handler, 1);
			} else {
				mPage.getPageBitmapHolder().replaceToDisplayFitSize(ips, handler, 1);
			}

			sb.append("OK");
			return sb.toString();
		}
	}

	/**
	 * Same three-step retry as the center version, applied to the left/right pair of a spread
	 * page.
	 */
	private String retryReplaceLRBitmap(final PageBitmapHolder.OnBeforeReplaceHandler handler) throws LoadImageException {
		StringBuilder sb = new StringBuilder();
		sb.append("LoadImageException");
		try {
			InputStream ipsLeft = getLeftInputStream();
			InputStream ipsRight = getRightInputStream();
			sb.append(" retry inSample=" + mPage.getPageBitmapHolder().getInSampleSize() + ":");
			if (mLoadType == Page.QualityType.HIGH) {
				mPage.getPageBitmapHolder().replaceToOriginalSize(ipsLeft, ipsRight, handler);
			} else {
				mPage.getPageBitmapHolder().replaceToDisplayFitSize(ipsLeft, ipsRight, handler);
			}

			sb.append("OK");
			return sb.toString();

		} catch (LoadImageException  e) {
			sb.append("NG");
			try {
				InputStream ipsLeft = getLeftInputStream();
				InputStream ipsRight = getRightInputStream();
				int newInSample = reSampleSize(mPage.getPageBitmapHolder().getInSampleSize() + 1);
				sb.append(" inSample=" + newInSample + ":");
				if (mLoadType == Page.QualityType.HIGH) {
					mPage.getPageBitmapHolder().replaceToOriginalSize(ipsLeft, ipsRight, handler, newInSample);
				} else {
					mPage.getPageBitmapHolder().replaceToDisplayFitSize(ipsLeft, ipsRight, handler, newInSample);
				}

				sb.append("OK");
				return sb.toString();

			} catch (LoadImageException e1) {
				sb.append("NG");
			}

			InputStream ipsLeft = getLeftInputStream();
			InputStream ipsRight = getRightInputStream();
			sb.append(" inSample=1:");
			if (mLoadType == Page.QualityType.HIGH) {
				mPage.getPageBitmapHolder().replaceToOriginalSize(ipsLeft, ipsRight, handler, 1);
			} else {
				mPage.getPageBitmapHolder().replaceToDisplayFitSize(ipsLeft, ipsRight, handler, 1);
			}

			sb.append("OK");
			return sb.toString();
		}
	}

	@Override
	public void run() {
		LogUtil.d(BITMAP_LOG_TAG, "ImageLoadThread run loadType=" + mLoadType + " page=" + mPage);
		if (shouldAbort()) {
			return;
		}

		// Returning false makes the holder skip the replacement, either because the load was
		// halted or because the page already has the requested quality.
		PageBitmapHolder.OnBeforeReplaceHandler onBeforeReplaceHandler = new PageBitmapHolder.OnBeforeReplaceHandler() {
			@Override
			public boolean onBeforeReplace() {
				// 画像置き換え前に中断フラグを立てられた場合はここで画像置き換え処理を中断させる
				if (shouldAbort()) {
					return false;
				}
				if (!mPage.canReplaceToQuality(mLoadType)) {
					LogUtil.i(BITMAP_LOG_TAG, "This page is already high quality. skip.");
					return false;
				}
				return true;
			}
		};

		// Captured before any replacement so the listener can tell a first bind from a rebind.
		boolean isReBind = mPage.hasBitmap();

		try {
			boolean isCheckMark = false;
			// true once the replacement failed and the retry was started
			boolean isRetried = false;
			try {
				// This check skips the load before any stream is opened; the callback repeats it
				// just before the replacement.
				if (!mPage.canReplaceToQuality(mLoadType)) {
					LogUtil.i(BITMAP_LOG_TAG, "This page is already high quality. skip.");
					return;
				}
				if (mPage.isSpread()) {
					InputStream left = getLeftInputStream();
					InputStream right = getRightInputStream();
					// A spread with only one side present is still loaded; only both sides missing
					// is an error.
					if (left == null && right == null) {
						throw new LoadImageException("left and right input stream is null");
					}
					isCheckMark = isMarkSupported(left, right);
					if (shouldAbort()) {
						closeQuietly(left);
						closeQuietly(right);
						return;
					}
					// Measuring reads the streams, so both are reopened before decoding, and mark
					// support is rechecked on the new streams.
					if (mPage.getPageBitmapHolder().needDetectBitmapSize()) {
						mPage.getPageBitmapHolder().detectBitmapSize(left, right);
						// 上記システムは入力ストリームを読み込みで使用しているため{@link BufferedInputStream}
						// など入力ストリーム再利用する際につかう仕組みを使用しない場合は再度ストリームを開く必要がある
						left = getLeftInputStream();
						right = getRightInputStream();
					}
					isCheckMark = isMarkSupported(left, right);
					if (shouldAbort()) {
						closeQuietly(left);
						closeQuietly(right);
						return;
					}
					try {
						if (mLoadType == Page.QualityType.HIGH) {
							mPage.getPageBitmapHolder().replaceToOriginalSize(left, right, onBeforeReplaceHandler);
						} else {
							mPage.getPageBitmapHolder().replaceToDisplayFitSize(left, right, onBeforeReplaceHandler);
						}

					} catch (LoadImageException e) {
						isRetried = true;
						// If a retry succeeds, flow continues to onChangeBitmap while the first
						// exception is still reported; if the final attempt fails, the exception
						// reaches the outer catch with isRetried set.
						String retry = retryReplaceLRBitmap(onBeforeReplaceHandler);
						FirebaseCrashlytics.getInstance().setCustomKey("retry", retry);
						FirebaseCrashlytics.getInstance().setCustomKey("markSupported", isCheckMark);
						crashlyticsLogException(-11, e);
					}
				} else {
					InputStream ipsCenter = getCenterInputStream();
					if (ipsCenter == null) {
						throw new LoadImageException("center input stream is null");
					}

					isCheckMark = isMarkSupported(ipsCenter);
					if (shouldAbort()) {
						closeQuietly(ipsCenter);
						return;
					}

					// Same measure-then-reopen sequence as the spread branch, for the single
					// center stream.
					if (mPage.getPageBitmapHolder().needDetectBitmapSize()) {
						mPage.getPageBitmapHolder().detectBitmapSize(ipsCenter);
						// 上記システムは入力ストリームを読み込みで使用しているため{@link BufferedInputStream}
						// など入力ストリーム再利用する際につかう仕組みを使用しない場合は再度ストリームを開く必要がある
						ipsCenter = getCenterInputStream();
					}

					isCheckMark = isMarkSupported(ipsCenter);
					if (shouldAbort()) {
						closeQuietly(ipsCenter);
						return;
					}
					try {
						if (mLoadType == Page.QualityType.HIGH) {
							mPage.getPageBitmapHolder().replaceToOriginalSize(ipsCenter, onBeforeReplaceHandler);
						} else {
							mPage.getPageBitmapHolder().replaceToDisplayFitSize(ipsCenter, onBeforeReplaceHandler);
						}

					} catch (LoadImageException e) {
						isRetried = true;
						String retry = retryReplaceCenterBitmap(onBeforeReplaceHandler);
						FirebaseCrashlytics.getInstance().setCustomKey("retry", retry);
						FirebaseCrashlytics.getInstance().setCustomKey("markSupported", isCheckMark);
						crashlyticsLogException(-11, e);
					}
				}
				// Checked again so that a load halted during replacement neither notifies the page
				// nor calls the listener.
				if (shouldAbort()) {
					return;
				}
				mPage.onChangeBitmap();
				if (completeListener != null) {
					completeListener.onLoadComplete(mPage, isReBind);
				}

			} catch (LoadImageException e) {
				LogUtil.e(LOG_TAG, "Failed to load image", e);
				if (isRetried) {
					FirebaseCrashlytics.getInstance().setCustomKey("retry", "LoadImageException retry is all NG");
				}
				FirebaseCrashlytics.getInstance().setCustomKey("markSupported", isCheckMark);
				crashlyticsLogException(-11, e);
				// The same code is used for the Crashlytics "code" key and as the dialog id: -11
				// for load failure, -10 for out of memory, -512 for any other runtime error.
				postShowDialog(-11);
			} catch (OutOfMemoryError e) {
				LogUtil.e(LOG_TAG, "out of memory in the read method of the bitmap", e);
				// OutOfMemoryError is wrapped in AppException because crashlyticsLogException
				// accepts only Exception.
				crashlyticsLogException(-10, new AppException(e.getMessage()));
				postShowDialog(-10);
			}

		} catch (RuntimeException e) {
			LogUtil.e(LOG_TAG, "unexpected error", e);
			crashlyticsLogException(-512, e);
			postShowDialog(-512);
		}
	}

	/**
	 * Also true when the page or its holder is null, so the steps guarded by this check can
	 * dereference both.
	 */
	public boolean shouldAbort() {
		// 必ず中断フラグを最初にチェックさせること
		if (isHalt) {
			return true;
		}
		if(!(mPage ==null || mPage.getPageBitmapHolder()==null)){
			return false;
		}else{
			return true;
		}
	}
}
