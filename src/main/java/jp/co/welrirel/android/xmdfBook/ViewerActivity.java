/*
 * Runs the reading screen for XMDF books. It takes a ViewerContents from the launching intent and
 * opens the book file, asking for a password only when the protect type calls for one. It applies
 * layout and font settings to the engine and records the reading position when paused or stopped.
 * Settings are kept in three places at once: the book config table through numbered T_BookConfig
 * keys, ViewerPreference, and the in-memory ViewerSettings held in config. The current* fields
 * cache the last applied value so that repeated requests are skipped. The inner *Access classes
 * are deployed once in onResume and send menu requests back into the activity's do* methods and
 * the shared XmdfUIBase. Positions move between BookMark, SyncRecord, PurchaseItem and
 * DownloadRecord by copying flow ID, flow index and offset.
 */
package jp.co.welrirel.android.xmdfBook;

import jp.telbevo.reader.R;
import app.access.BookmarkAccess;
import app.access.CharSettingAccess;
import app.access.ConfigAccess;
import app.access.ContentInfoAccess;
import app.access.IndexAccess;
import app.access.JumpAccess;
import app.access.MarkerAccess;
import app.access.PageAccess;
import app.access.ReadModeAccess;
import app.access.SearchAccess;
import app.access.ShareAccess;
import app.access.SyncMarkerAccess;
import app.access.ViewerConfigElement;
import app.access.ViewerStatus;

import app.viewer.ViewerBaseControl;

import app.dialog.DialogFactory;

import app.exception.ContentsManagerException;
import app.exception.InvalidValueException;
import app.exception.NotInitializedException;


import app.model.DownloadRecord;
import app.model.PurchaseItem;
import app.model.SyncRecord;

import app.preference.FontPreference;
import app.preference.ViewerPreference;

import app.util.DeviceUtil;
import app.exception.BookmarkException;
import app.shelf.BookmarkStore;
import app.shelf.CommonEnvironmentViewer;
import app.util.LayoutCalculator;
import app.util.LayoutMetrics;
import app.util.LogUtil;
import app.util.ViewerDataUtil;
import app.util.PageColorFilter;
import app.util.PermissionHelper;
import app.util.ScreenSizeUtil;
import app.util.TukushiFonts;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.ResourceBundle;

import jp.telbevo.reader.commonmenu.viewer.ViewerColorUtil;
import jp.telbevo.reader.commonmenu.viewer.ViewerBaseActivity;
import jp.telbevo.reader.shelf.ShelfUtil;
import jp.telbevo.reader.viewer.ViewerContents;
import jp.telbevo.reader.viewer.config.ViewerDetailConfigActivity;
import jp.telbevo.reader.viewer.config.ViewerSettings;
import jp.co.welrirel.android.xmdf.BookMark;
import jp.co.welrirel.android.xmdf.FontInfo;
import jp.co.welrirel.android.xmdf.LtxCharPitchDataInfo;
import jp.co.welrirel.android.xmdf.LtxLinePitchDataInfo;
import jp.co.welrirel.android.xmdf.LtxLinePitchSizeInfo;
import jp.co.welrirel.android.xmdf.LtxMarginDataInfo;
import jp.co.welrirel.android.xmdf.LtxMarginSizeInfo;
import jp.co.welrirel.android.xmdf.PageController;
import jp.co.welrirel.android.xmdf.app.AbstractXmdfActivity;
import jp.co.welrirel.android.xmdf.app.DialogUtil;
import jp.co.welrirel.android.xmdf.app.FontInfoDef;
import jp.co.welrirel.android.xmdf.app.XmdfUIBase;
import jp.co.welrirel.android.xmdf.app.db.DaoFactory;
import jp.co.welrirel.android.xmdf.app.db.T_BookConfig;
import jp.co.welrirel.android.xmdf.app.db.T_BookMarkForViewer;
import jp.co.welrirel.android.xmdf.app.view.ImeEditText;
import jp.co.welrirel.android.xmdf.app.view.ScalableView;
import jp.co.welrirel.android.xmdf.app.view.ScrollLayout;
import jp.co.welrirel.android.xmdf.app.view.TextScalableView;
import jp.co.welrirel.android.xmdf.depend.XmdfFontInfo;
import jp.co.welrirel.android.xmdf.depend.XmdfLayout;
import jp.co.welrirel.android.xmdfBook.data.ViewerData;

/**
 * Viewer起動時に動作するActivity.
 */
public class ViewerActivity extends AbstractXmdfActivity {

	/** 選択ダイアログID */
	// しおり選択ダイアログ
	private static final int DIALOG_ID_BOOKMARK_START = 0;
	// 書籍パスワード入力ダイアログ
	private static final int DIALOG_ID_PASSWORD_INPUT = 1;
	// 書籍オープン呼び出し失敗エラーダイアログ
	private static final int DIALOG_ID_BOOKOPEN_ERR = 2;
	// フォントサイズ選択ダイアログ
	private static final int DIALOG_ID_FONT_SIZE_CHANGE = 3;
	// 文字方向選択ダイアログ
	private static final int DIALOG_ID_DIRECTION_CHANGE = 4;
	// ボールド文字有効選択ダイアログ
	private static final int DIALOG_ID_BOLD_FLAG_CHANGE = 5;
	// ルビ表示有効選択ダイアログ
	private static final int DIALOG_ID_RUBY_CHANGE = 6;
	// 画像倍率選択ダイアログ
	private static final int DIALOG_ID_MAGNIFY_RATE_CHANGE = 7;
	// 文字色選択ダイアログ
	private static final int DIALOG_ID_COLOR_CHANGE = 8;
	// しおりジャンプダイアログ
	private static final int DIALOG_ID_BOOKMARK_JUMP = 9;
	// バイブレーション選択ダイアログ
	private static final int DIALOG_ID_VIBE_CHANGE = 10;
	// バックライトブリンク選択ダイアログ
	private static final int DIALOG_ID_BACKLIGHT_CHANGE = 11;
	// 目次選択ダイアログ
	private static final int DIALOG_ID_INDEX = 12;
	// 目次がない場合に表示するダイアログ
	private static final int DIALOG_ID_NOT_EXIST_INDEX = 13;
	// 目次が1件のみの場合に表示するダイアログ
	private static final int DIALOG_ID_ONLY_INDEX = 14;
	// 幅フィット選択ダイアログ
	private static final int DIALOG_ID_HORIZONTAL_FIT_CHANGE = 15;
	// 段組み選択ダイアログ
	private static final int DIALOG_ID_COLUMN_CHANGE = 16;

	// ヒープサイズ(12MB)
	private static final int HEAP_SIZE = 12 * 1024 * 1024;

	public static final String INTENT_KEY_CONTENTS_PATH = "intentKeyContentsPath";

	/**
	 * パスワード入力リトライ回数
	 */
	private static final int RETRY_MAX_COUNT = 3;

	/**
	 * ビューアーリソース用バンドル
	 */
	private static ResourceBundle resources =
		ResourceBundle.getBundle("jp.telbevo.reader.resources.resources");

	// ZBF拡張子
	public static final String ZBF_EXTENSION = ".zbf";
	//Text拡張子
	public static final String TEXT_EXTENSION = ".text";
	//TXT拡張子
	public static final String TXT_EXTENSION = ".txt";
	// LVF拡張子
	public static final String LVF_EXTENSION = ".lvf";
	// ZBK拡張子
	public static final String ZBK_EXTENSION = ".zbk";

	/**
	 * Path of the book file, set from contents.getFilePath2() in onCreate. It is both the file
	 * that bookOpen and initializeContentsFilePath open and the key for this book's bookmark slots
	 * in T_BookMarkForViewer.
	 */
	private String mContentsName = null;
	/**
	 * Start position passed to bookOpen. It stays null, which means no start position, unless the
	 * start dialog's continue button loaded slot 3 into it.
	 */
	private BookMark mBookMark = null;
	/**
	 * Password passed to bookOpen; an empty entry is stored as null.
	 */
	private String mPassword = null;

	/**
	 * Created together with the password dialog in onCreateDialog and cleared each time that
	 * dialog is prepared; it is null until that dialog is first built.
	 */
	private EditText mPassWordText = null;
	/**
	 * Counts opens that failed with SecurityException; reaching RETRY_MAX_COUNT finishes the
	 * activity.
	 */
	private int mOpenRetryCount = 0;

	/**
	 * True from onPause until the next onRestart or onResume. onWindowFocusChanged checks it so
	 * that a focus gain while paused does not start the open flow.
	 */
	private boolean mIsPauseActivity = false;
	/**
	 * Chooses which message id setExceptionDialogMessageId returns.
	 */
	private boolean mIsAvailable = true;
    /**
     * Book and launch data from the intent extra viewerContents. Its entry point decides whether
     * reading positions are saved.
     */
    private ViewerContents contents = null;
    /**
     * Live viewer settings. onCreate takes them from the retained non-configuration instance or
     * from contents. onActivityResult and onRestoreInstanceState replace them from extras, and
     * getShowDetailConfigData hands them out.
     */
    private ViewerSettings config = null;
    /**
     * Last applied font face. XmdfFontSettingChangeAccess compares each request with this field
     * and the ones below, and skips any change equal to the cached value.
     */
    private        ViewerSettings.FontFace   mCurrentFontKind = ViewerSettings.FontFace.NONE;
    private ViewerSettings.FontSize currentFontSize
    		= ViewerSettings.FontSize.NONE;
    private ViewerSettings.Direction currentDirection
    			= ViewerSettings.Direction.NONE;
    private ViewerSettings.ColorMode currentColorTheme
    			= ViewerSettings.ColorMode.ORIGINAL;
    private ViewerSettings.PageEffect currentEffect
			= ViewerSettings.PageEffect.NONE;
    /**
     * Tap navigation mode; its ordinal is the value stored under book config key 21.
     */
    private ViewerSettings.Navigation mCurrentTap
    		= ViewerSettings.Navigation.NONE;
    /**
     * Auto bookmark position last applied; changeAutoBookmark writes preferences only when a
     * different value arrives.
     */
    private ViewerSettings.PageJump mCurrentAutoBookmarkPos
            = ViewerSettings.PageJump.NONE;
    private ViewerSettings.MarginSize currentMargin
    		= ViewerSettings.MarginSize.NONE;

	/**
	 * Created in onCreate. onDestroy releases it once for each count in wakeLockCnt, but only
	 * while it is still held.
	 */
	private PowerManager.WakeLock     wakeLock     = null;
	private int              wakeLockCnt  = 0;



	/**
	 * アクセスクラス登録済みフラグ<br>
	 * 初回のonResumeでアクセスクラスを登録した後にtrueとなります。
	 */
	private boolean isInit = false;


	/**
	 * Status bar height. It is restored from the saved bundle or from the intent extra statusBar,
	 * pushed to ViewerPreference, and written back in onSaveInstanceState.
	 */
	private int statusBarHeight = 0;

	// 画面が何か描画した状態かを表す
	private boolean mIsDrawable = false;

	/**
	 * Last bookmark read by doBookmarkAccessGetOffset for text content; comic queries leave it
	 * untouched.
	 */
	BookMark mCurrentBookmark = null;


	/* リスナ(OnClickListener) */
	/** 書籍オープン時のエラーダイアログ用リスナ */
    private DialogInterface.OnClickListener mOnBookOpenErrClickListener = new DialogInterface.OnClickListener() {
        // Any button of the open-failure dialog ends the activity.
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // 終了する
            finish();
        }
    };

    /** ダイアログキャンセル時のリスナ<br> */
    private DialogInterface.OnCancelListener mOnCancelListener = new DialogInterface.OnCancelListener() {
        // Set on the start and password dialogs, so cancelling either one ends the activity.
        @Override
        public void onCancel(DialogInterface dialog) {
            // 終了する
            finish();
        }
    };

    /** しおり選択ダイアログボタン(はじめから・つづきから)のリスナ */
    private DialogInterface.OnClickListener mStartOnClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
        	// Both buttons end in showPasswordDialog, and only the neutral one changes mBookMark
        	// first. Any failure, including a DAO error, goes to onXmdfException.
        	try {
	            switch(which) {
	            case DialogInterface.BUTTON_NEUTRAL: // "つづきから
	                // BookMark の取得
	                mBookMark = DaoFactory.getInstance(ViewerActivity.this).getBookMarkForViewer().read(mContentsName, 3);
	                break;
	            // mBookMark keeps its value, which is null unless set earlier, so bookOpen
	            // receives no start position.
	            case DialogInterface.BUTTON_POSITIVE: // "はじめから"
	                // そのまま進む
	                break;
	            }
	            // パスワード入力ダイアログの表示
	            showPasswordDialog();
            } catch ( Exception ex ) {
                onXmdfException(ex);
            }
        }
    };


    /**
     * パスワードダイアログのリスナ<br>
     * パスワードを設定して bookOpen() を呼び出す
     */
    private DialogInterface.OnClickListener mPasswordOnClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            try {
                switch(which) {
                case DialogInterface.BUTTON_POSITIVE: // OK
                    // パスワードの取得
                    mPassword = mPassWordText.getText().toString();
                    // getText().toString() returns an empty string when nothing was typed. Turning
                    // it into null lets bookOpen be called with no password.
                    if (mPassword != null && mPassword.length() == 0) {
                        mPassword = null;
                    }
                    // 書籍ファイルをオープンする
                    bookOpen();
                    break;
                case DialogInterface.BUTTON_NEGATIVE: // Cancel
                    // 終了する
                    finish();
                    break;
                }
            } catch ( Exception ex ) {
                onXmdfException(ex);
            }
        }
    };


    /**
     * フォントサイズ変更時のリスナ<br>
     */
    private DialogUtil.OnFontSizeChangedListener mFontSizeChangedListener = new DialogUtil.OnFontSizeChangedListener() {
        // Each settings listener below builds a fresh FontInfo, sets only the chosen field from
        // the dialog's which value, and passes it to setFontInfo(FontInfo).
        @Override
        public void onFontSizeChanged(int which) {
            // フォントサイズ情報の作成
            FontInfo fontinfo = new FontInfo();
            fontinfo.setCharSizeIndex((byte)which);
            // フォント情報の設定
            setFontInfo(fontinfo);
        }
    };

    /**
     * 文字方向変更時のリスナ<br>
     */
    private DialogUtil.OnDirectionChangedListener mDirectionChangedListener = new DialogUtil.OnDirectionChangedListener() {
        @Override
        public void onDirectionChanged(boolean which) {
            // フォント情報の作成
            FontInfo fontinfo = new FontInfo();
            fontinfo.setDirectionForApp(which);
            // フォント情報の設定
            setFontInfo(fontinfo);
        }
    };

    /**
     * ボールド文字有効変更時のリスナ<br>
     */
    private DialogUtil.OnBoldFlagChangedListener mBoldFlagChangedListener = new DialogUtil.OnBoldFlagChangedListener() {
        @Override
        public void onBoldFlagChanged(boolean which) {
            // フォント情報の作成
            FontInfo fontinfo = new FontInfo();
            fontinfo.setBoldFlag(which);
            // フォント情報の設定
            setFontInfo(fontinfo);
        }
    };

    /**
     * 画像倍率変更時のリスナ<br>
     */
    private DialogUtil.OnMagnifyRateChangedListener mMagnifyRateChangedListener = new DialogUtil.OnMagnifyRateChangedListener() {
        @Override
        public void onMagnifyRateChanged(int which) {
            // フォント情報の作成
            FontInfo fontinfo = new FontInfo();
            fontinfo.setMagnifyRate(which);
            // フォント情報の設定
            setFontInfo(fontinfo);
        }
    };

    /**
     * 文字色変更時のリスナ<br>
     */
    private DialogUtil.OnColorChangedListener mColorChangedListener = new DialogUtil.OnColorChangedListener() {
        @Override
        public void onColorChanged(int which) {
            // フォント情報の作成
            FontInfo fontinfo = new FontInfo();
            fontinfo.setForegroundColor(which);
            // The background comes from ViewerData.getBgColor of the same selection index, so
            // foreground and background always change together.
            fontinfo.setBackgroundColor(ViewerData.getBgColor(which));
            // フォント情報の設定
            setFontInfo(fontinfo);
        }
    };

    /**
     * しおりジャンプ選択ダイアログ リスナ<br>
     */
    private DialogUtil.OnBookMarkJumpedListener mBookMarkJumpedListener = new DialogUtil.OnBookMarkJumpedListener() {

        @Override
        public void onBookMarkJumped(int which) {
            // インデックスのbookmarkを取得
            BookMark bookmark = getBookMarkData(which);
            if( bookmark != null ){
            	getPageController().jumpToBookMark(bookmark);
            }
        }
    };

    /**
     * Vibe設定選択ダイアログ リスナ<br>
     */
    private DialogUtil.OnVibeChangedListener mVibeChangedListener = new DialogUtil.OnVibeChangedListener() {
        @Override
        public void onVibeChanged(boolean which) {
            // フォント情報の作成
            FontInfo fontinfo = new FontInfo();
            fontinfo.setHardwareVibrationFlag(which);
            // フォント情報の設定
            setFontInfo(fontinfo);
        }
    };

    /**
     * BackLight設定選択ダイアログ リスナ<br>
     */
    private DialogUtil.OnBackLightChangedListener mBackLightChangedListener = new DialogUtil.OnBackLightChangedListener() {
        @Override
        public void onBackLightChanged(boolean which) {
            // フォント情報の作成
            FontInfo fontinfo = new FontInfo();
            fontinfo.setBacklightBlinkFlag(which);
            // フォント情報の設定
            setFontInfo(fontinfo);
        }
    };

    /**
     * 水平フィット設定選択ダイアログ リスナ<br>
     */
    private DialogUtil.OnHorizontalFitChangedListener mHorizontalFitChangedListener = new DialogUtil.OnHorizontalFitChangedListener() {
        @Override
        public void onHorizontalFitChanged(boolean which) {
            // フォント情報の作成
            FontInfo fontinfo = new FontInfo();
            fontinfo.setHorizontalFitFlag(which);
            // フォント情報の設定
            setFontInfo(fontinfo);
        }
    };

    /**
     * 段組み設定選択ダイアログ リスナ<br>
     */
    private DialogUtil.OnColumnChangedListener mColumnChangedListener = new DialogUtil.OnColumnChangedListener() {
        @Override
        public void onColumnChanged(int which) {
            // フォント情報の作成
            FontInfo fontinfo = new FontInfo();
            // A negative which carries the flag: -2 becomes setColumn(2, true) and 2 becomes
            // setColumn(2, false). onCreateDialog maps the current setting back to an initial
            // index.
            if( which < 0 ) {
                fontinfo.setColumn(0-which,true);
            }else{
                fontinfo.setColumn(which,false);
            }
            // フォント情報の設定
            setFontInfo(fontinfo);
        }
    };

	/**
	 * 書籍オープン<br>
	 * 書籍のみを開く(コンテントオープンは行わない)
	 */
	private void bookOpen() {
        // The order of steps matters. Defaults are inserted only into an empty config table.
        // setFontConfig then overwrites the keys it owns with values from the current* fields, and
        // only after that is the engine's bookOpen overload called. Keys 5, 10, 11, 15, 16, 19 and
        // 23 therefore keep whatever setDefaultFontInfo or an earlier run stored.
        try {
        	//Configテーブルの中身がzero件の場合、デフォルトのフォントデータをInsertする
        	if( DaoFactory.getInstance(this).getBookConfig().getCount() == 0 )
        		setDefaultFontInfo();

        	//次回開いた時用に初期フォント情報をアプリに保存
        	setFontConfig();

            // 書籍ファイルのオープン
            bookOpen(mContentsName, mPassword, mBookMark, 0);

            // With a navigation bar, or in multi-window mode, the jump to the start position is
            // not made here and isJumpBookOpen is set instead. Otherwise jumpBookOpen runs at
            // once.
            if (ScreenSizeUtil.hasNavigationBar(this) ||
            		ShelfUtil.isInMultiWindow(this)) {
        		// ナビゲーションバーのあり/なしを検知
            	isJumpBookOpen = true;
            } else {
        	    // 書籍の途中からのオープン処理
                jumpBookOpen();
            }
		} catch (SecurityException se) {
			// パスワード入力を促すメッセージを出力
			DialogUtil.showNotifyDialog(this, 2131886905);
			// The prompt whose OK led here is dismissed by its own button after this; a new one is shown.
			removeDialog(DIALOG_ID_PASSWORD_INPUT);
			// The count is raised after the new prompt is shown. The first and second failures
			// leave a fresh prompt. On the third the count reaches 3, which is >= 3, so the
			// activity finishes and returns before setFontInfo.
			showPasswordDialog();

			if ( ++mOpenRetryCount >= RETRY_MAX_COUNT ) {
				finish();
				return;
			}
		} catch (RuntimeException ex) {
				LogUtil.logExceptionDetail(ex);
			// Any other runtime failure shows the error dialog, whose button finishes the
			// activity; control still falls through to setFontInfo below.
			showDialog(DIALOG_ID_BOOKOPEN_ERR);
		}
        //フォント情報を設定
        setFontInfo();
	}

	/**
	 * Builds the SyncRecord for the current position. Comics give a cell number plus a percentage
	 * through the cells. Text uses the engine rate as both position and rate, and also copies flow
	 * ID, flow index and offset from the current bookmark. Both kinds get the contents ID and a
	 * timestamp from getTimeData.
	 */
	private SyncRecord doBookmarkAccessGetOffset() {
        SyncRecord record = new SyncRecord();
        int currentPosition;
        double rate;
        if (AbstractXmdfActivity.getmXmdfUiBase().isComic()) {
            // コミックはセル番号から割合を算出
            currentPosition = getCurrentCellNumber();
            // Cell 1 maps to 0 and the last cell to 100. With 5 cells, cell 3 gives (2*100)/4 =
            // 50.0. The cast on the numerator makes the division floating point.
            rate = (double) ((currentPosition - 1) * 100) / (getAllCellCount() - 1);
        } else {
            currentPosition = getCurrentRate();
            rate = currentPosition;
            // Kept in the field as well, so the last queried bookmark stays available to the
            // activity.
            mCurrentBookmark = getBookMark();
            long flowID = mCurrentBookmark.getFlowID();
            long flowIndex = mCurrentBookmark.getFlowIndex();
            long offset = mCurrentBookmark.getOffset();
            record.setFlowId(flowID);
            record.setFlowIndex(flowIndex);
            record.setOffset(offset);
        }
        record.setContentsId(contents.getContentsId());
        record.setTime(getTimeData());
        record.setPosition(currentPosition);
        record.setRate(rate);
        return record;
	}

    /**
     * Restores the book view before jumping. Comics jump to the stored cell. Text uses the flow
     * position when flowId is positive, and falls back to the rate, truncated to int, when flowId
     * is 0 or negative.
     */
    private void doBookmarkAccessJumpToBookmark(SyncRecord record) {
        resumeBookView();
        AbstractXmdfActivity.getmXmdfUiBase().setIsNeedAfterReadingGuidance(true);
        if (isComicOnly()) {
            getPageController().jumpByCell(record.getPosition());
        } else {
            long flowId = record.getFlowId();
            long flowIndex = record.getFlowIndex();
            if (flowId > 0L) {
                setJumpToBookMarkMarker(flowId, flowIndex, record.getOffset());
                AbstractXmdfActivity.getmXmdfUiBase().notifyDrawComplete();
            } else {
                // For example, a stored rate of 42.7 jumps to 42.
                getPageController().jumpByRate((int) record.getRate());
            }
        }
    }

    /**
     * The ConfigAccess hooks report no elements, no current element and no enabled kind, and they
     * ignore set requests.
     */
    private ArrayList<ViewerConfigElement> doConfigAccessGetViewerConfigurationElements(ConfigAccess.ConfigKind kind) {
        return new ArrayList<>();
    }

    private ViewerConfigElement doConfigAccessGetViewerCurrentConfiguration(ConfigAccess.ConfigKind kind) {
        return null;
    }

    private boolean doConfigAccessIsEnable(ConfigAccess.ConfigKind kind) {
        return false;
    }

    private void doConfigAccessSetViewerConfiguration(ConfigAccess.ConfigKind kind, ViewerConfigElement element) {}

    /**
     * PageRequestInfoSetWrap runs before the status is built, as it does in the other access entry
     * points.
     */
    private ViewerStatus doContentInformationGetViewerStatus() {
        AbstractXmdfActivity.getmXmdfUiBase().PageRequestInfoSetWrap();
        ViewerStatus status = new ViewerStatus();
        status.setContents(contents);
        return status;
    }

    /**
     * Comics are paged by cell and everything else by percent. The next two methods use the same
     * split, so callers see one consistent unit.
     */
    private PageAccess.PageUnit doGetPerType() {
        return isComicOnly() ? PageAccess.PageUnit.CELL : PageAccess.PageUnit.PERCENT;
    }

    private int doPageAccesGetCurrentPage() {
        // Comic pages are zero-based here, so cell 1 reports 0. This matches
        // doPageAccessGetContentMax, which reports cells minus one, and doPageAccessPageJump,
        // which adds one back.
        return isComicOnly() ? getCurrentCellNumber() - 1 : getCurrentRate();
    }

    /**
     * Text always spans 0 to 100.
     */
    private int doPageAccessGetContentMax() {
        return isComicOnly() ? getAllCellCount() - 1 : 100;
    }

    /**
     * With no page controller it only logs. A jump to the page already shown is not made, and the
     * after-reading guidance toast appears instead.
     */
    private void doPageAccessPageJump(int page) {
        PageController pageController = getPageController();
        AbstractXmdfActivity.getmXmdfUiBase().PageRequestInfoSetWrap();
        if (pageController != null) {
            if (isComicOnly()) {
                // Converts the zero-based page back to a cell and clamps it at the top. With 20
                // cells, page 25 becomes cell 26 and then 20. Values below zero are not clamped.
                int cell = page + 1;
                if (getCurrentCellNumber() != cell) {
                    int allCellCount = getAllCellCount();
                    if (cell >= allCellCount) {
                        cell = allCellCount;
                    }
                    LogUtil.debug("***** jump to " + cell);
                    AbstractXmdfActivity.getmXmdfUiBase().setIsNeedAfterReadingGuidance(true);
                    pageController.jumpByCell(cell);
                } else {
                    AbstractXmdfActivity.getmXmdfUiBase().displayAfterReadingGuidanceToast();
                }
            } else if (getCurrentRate() != page) {
                // For text, page is a percentage. The animation and guidance flags are set before
                // the jump; afterwards the bookmark is refreshed and drawing is announced.
                AbstractXmdfActivity.getmXmdfUiBase().setIsRequestBookmarkAnimation();
                AbstractXmdfActivity.getmXmdfUiBase().setIsNeedAfterReadingGuidance(true);
                pageController.jumpByRate(page);
                AbstractXmdfActivity.getmXmdfUiBase().getCurrentBookMark();
                AbstractXmdfActivity.getmXmdfUiBase().notifyDrawComplete();
            } else {
                AbstractXmdfActivity.getmXmdfUiBase().displayAfterReadingGuidanceToast();
            }
        } else {
            System.out.println("PageController is null!");
        }
    }

    /**
     * Altキーとの組み合わせによるショートカット処理
     */
    private boolean executeShortcut(int keyCode, KeyEvent event) {
        if (event.isAltPressed()) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    if (isEnablePageJump()) {
                        if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                            getPageController().jumpToTop();
                        } else {
                            getPageController().jumpToEnd();
                        }
                        return true;
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if (isShowingComicPage()) {
                        if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                            getKeyController().pressPageUpKey(false, true);
                        } else {
                            getKeyController().pressPageDownKey(false, true);
                        }
                        return true;
                    }
                    break;
                default:
                    break;
            }
        }
        return false;
    }

    /**
     * Maps the three jump-dialog ids 59, 60 and 61 to this book's bookmark slots 1, 2 and 3; any
     * other id yields null. Slot 3 also holds the close position saved on pause.
     */
    private BookMark getBookMarkData(int which) {
        BookMark mark;
        switch (which) {
            case 59:
                mark = DaoFactory.getInstance(this).getBookMarkForViewer().read(mContentsName, 1);
                break;
            case 60:
                mark = DaoFactory.getInstance(this).getBookMarkForViewer().read(mContentsName, 2);
                break;
            case 61:
                mark = DaoFactory.getInstance(this).getBookMarkForViewer().read(mContentsName, 3);
                break;
            default:
                mark = null;
                break;
        }
        return mark;
    }

    /**
     * Only HORIZON gives false. VERTICAL and NONE both count as vertical, so an unset direction is
     * treated as vertical text.
     */
    private boolean getDirection(ViewerSettings.Direction direction) {
        boolean vertical = true;
        switch (direction) {
            case HORIZON:
                vertical = false;
                break;
            default:
                break;
        }
        return vertical;
    }

    /**
     * Maps page effects to the stored integer: SLIDE gives 1, CURL gives 2, and anything else,
     * NONE included, gives 0.
     */
    private int getEffect(ViewerSettings.PageEffect effect) {
        int value = 0;
        switch (effect) {
            case SLIDE:
                value = 1;
                break;
            case CURL:
                value = 2;
                break;
            default:
                break;
        }
        return value;
    }

    /**
     * True only for TUKUSHI_MINCHO; every other face, NONE included, stores false under key 22.
     */
    private boolean getFontKind(ViewerSettings.FontFace fontKind) {
        return fontKind == ViewerSettings.FontFace.TUKUSHI_MINCHO;
    }

    /**
     * Returns 2 for every size, and the result of the ordinal call is discarded.
     * changeFontChangeSize takes the engine's char size from LayoutCalculator instead.
     */
    private int getFontSize(ViewerSettings.FontSize fontSize) {
        fontSize.ordinal();
        return 2;
    }

    /**
     * Index entries are numbered from 1 up to indexNum inclusive. Entries the engine returns as
     * null are skipped, so the list can be shorter than indexNum, and it is empty when indexNum is
     * below 1.
     */
    private ArrayList<BookMark> getIndexList(long indexNum) {
        ArrayList<BookMark> list = new ArrayList<>();
        XmdfUIBase base = AbstractXmdfActivity.getmXmdfUiBase();
        for (long index = 1L; index <= indexNum; index += 1L) {
            BookMark indexInfo = base.getIndexInfo(index);
            if (indexInfo != null) {
                list.add(indexInfo);
            }
        }
        return list;
    }

    /**
     * Maps the margin enum to the stored level: NARROWEST gives 0, NARROW 1, WIDE 3, WIDEST 4, and
     * any other value, NONE included, gives 2.
     */
    private int getMargin(ViewerSettings.MarginSize marginSize) {
        int margin;
        switch (marginSize) {
            case MARGIN_NARROWEST:
                margin = 0;
                break;
            case MARGIN_NARROW:
                margin = 1;
                break;
            case MARGIN_WIDE:
                margin = 3;
                break;
            case MARGIN_WIDEST:
                margin = 4;
                break;
            default:
                margin = 2;
                break;
        }
        return margin;
    }

    /**
     * Formats the current time as yyyy-MM-dd HH:mm:ss, using the default time zone and locale, for
     * SyncRecord timestamps.
     */
    private String getTimeData() {
        long currentTimeMillis = System.currentTimeMillis();
        Date date = new Date(currentTimeMillis);
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }

    /**
     * Only in multi-window mode, paints the root view behind the page to match the theme. REVERSE
     * and SEPIA use fixed colour resources, other modes use the font background, and
     * ViewerColorUtil then adjusts the colour. Every exception is swallowed.
     */
    private void setBackgroundScreen() {
        try {
            if (ShelfUtil.isInMultiWindow(this)) {
                int backgroundColor = getFontInfo().getBackgroundColor();
                switch (config.getColorMode()) {
                    case REVERSE:
                        backgroundColor = ContextCompat.getColor(this, 2131099683);
                        break;
                    case SEPIA:
                        backgroundColor = ContextCompat.getColor(this, 2131100474);
                        break;
                    default:
                        break;
                }
                int color = ViewerColorUtil.adjustBackgroundColor(backgroundColor);
                getWindow().getDecorView().getRootView().setBackgroundColor(color);
            }
        } catch (Exception e) {}
    }

    /**
     * Seeds the config table with a full set of starting values; bookOpen calls this only when the
     * table is empty. Keys 1, 2, 3, 4, 8, 9, 12 and 13 are overwritten right after by
     * setFontConfig.
     */
    private void setDefaultFontInfo() {
        T_BookConfig bookConfig = DaoFactory.getInstance(this).getBookConfig();
        bookConfig.insert(1, Integer.valueOf(26));
        bookConfig.insert(5, false);
        bookConfig.insert(2, true);
        bookConfig.insert(4, true);
        bookConfig.insert(3, Integer.valueOf(2));
        bookConfig.insert(8, Integer.valueOf(0));
        bookConfig.insert(9, Integer.valueOf(2));
        bookConfig.insert(12, Integer.valueOf(-16777216));
        bookConfig.insert(13, Integer.valueOf(-1));
        bookConfig.insert(10, Integer.valueOf(100));
        bookConfig.insert(16, Integer.valueOf(100));
        bookConfig.insert(11, true);
        bookConfig.insert(15, true);
        bookConfig.insert(19, false);
        bookConfig.insert(23, Integer.valueOf(1));
    }

    /**
     * Key 20 holds the effect value from getEffect; changePageEffect writes the same key directly.
     */
    private void setEffect(T_BookConfig config, int effect) {
        config.insert(20, Integer.valueOf(effect));
    }

    /**
     * Runs on every open and writes the settings cached in the current* fields into the config
     * table. It stores font size (always 2 through getFontSize), direction, effect, margin level
     * and tap ordinal, plus fixed values for keys 3, 4, 8, 12 and 13. For example, a SLIDE effect
     * and a WIDE margin store 1 under key 20 and 3 under key 9.
     */
    private void setFontConfig() {
        LogUtil.debug("## Set FontConfig.");
        T_BookConfig bookConfig = DaoFactory.getInstance(this).getBookConfig();
        int fontSize = getFontSize(currentFontSize);
        boolean direction = getDirection(currentDirection);
        int effect = getEffect(currentEffect);
        int margin = getMargin(currentMargin);
        bookConfig.insert(1, Integer.valueOf(fontSize));
        bookConfig.insert(3, Integer.valueOf(0));
        bookConfig.insert(2, direction);
        bookConfig.insert(4, true);
        bookConfig.insert(12, Integer.valueOf(-16777216));
        bookConfig.insert(13, Integer.valueOf(-1));
        bookConfig.insert(20, Integer.valueOf(effect));
        bookConfig.insert(8, Integer.valueOf(0));
        bookConfig.insert(9, Integer.valueOf(margin));
        bookConfig.insert(21, Integer.valueOf(mCurrentTap.ordinal()));
    }

    /**
     * Assembles a full FontInfo from the current layout and settings and hands it to
     * setFontInfo(FontInfo). The margin level goes both to key 9 and to the FontInfo. It is set on
     * the FontInfo after setLtxMargin because setLtxMargin resets that margin to 0. Direction
     * comes from currentDirection, not from config.
     */
    private void setFontInfo() {
        FontInfo info = new FontInfo();
        T_BookConfig bookConfig = DaoFactory.getInstance(this).getBookConfig();
        setLtxLinePitchValue(info);
        setLtxCharPitch(info);
        currentMargin = config.getMargin();
        int margin = getMargin(currentMargin);
        setLtxMargin(info);
        setMargin(bookConfig, margin);
        info.setMargin(margin);
        FontPreference fontPreference = FontPreference.getInstance();
        String fontName = fontPreference.getFontName();
        String fontFamily = "";
        // An empty stored font name falls back to getFontName, which picks a name from the
        // installed font selection and may itself return empty.
        if (fontName.equals("")) {
            fontName = getFontName();
        }
        // Only the two known names set a face and a family. Any other name leaves the family empty
        // and config's face unchanged. In every case the resolved name is saved back to
        // FontPreference.
        if (fontName.equals(XmdfFontInfo.FONT_NAME_MINCHO)) {
            config.setFontFace(ViewerSettings.FontFace.TUKUSHI_MINCHO);
            fontFamily = "serif";
        } else if (fontName.equals(XmdfFontInfo.FONT_NAME_GOTHIC)) {
            config.setFontFace(ViewerSettings.FontFace.TUKUSHI_GOTHIC);
            fontFamily = "sans-serif";
        }
        fontPreference.setFontName(fontName);
        info.setFontName(fontFamily);
        mCurrentFontKind = config.getFontFace();
        boolean direction = getDirection(currentDirection);
        setOrientation(bookConfig, direction);
        info.setDirectionForApp(direction);
        info.setRubyFlag(true);
        setFontInfo(info);
    }

    /**
     * Wraps a flow ID, flow index and offset in a BookMark and jumps there. If there is no page
     * controller, the request is dropped.
     */
    private void setJumpToBookMarkMarker(long flowId, long flowIndex, long offset) {
        BookMark mark = new BookMark();
        mark.setFlowID(flowId);
        mark.setFlowIndex(flowIndex);
        mark.setOffset(offset);
        if (getPageController() != null) {
            getPageController().jumpToBookMark(mark);
        }
    }

    /**
     * Sets a single character pitch entry of 0 and selects index 0.
     */
    private void setLtxCharPitch(FontInfo info) {
        int[] pitches = {0};
        info.setLtxCharPitchDataInfo(new LtxCharPitchDataInfo(pitches));
        info.setCharPitch(0);
    }

    /**
     * Builds one line pitch entry from the layout's free line spacing and selects index 0.
     * LayoutCalculator must already hold the layout for the current size and margin.
     */
    private void setLtxLinePitchValue(FontInfo info) {
        LtxLinePitchSizeInfo[] infos = new LtxLinePitchSizeInfo[1];
        int linePitch = LayoutCalculator.getLayout().getFreeLineSpacing();
        infos[0] = new LtxLinePitchSizeInfo(linePitch, 0);
        info.setLtxLinePitchDataInfo(new LtxLinePitchDataInfo(infos));
        info.setLinePitch(0);
    }

    /**
     * Margins depend on writing direction. Vertical text takes the tategaki left and right values
     * and subtracts the free line spacing from the right. Horizontal text takes the yokogaki
     * values and subtracts the spacing from the top. With spacing 10 and top 50, horizontal text
     * gets a top margin of 40. The FontInfo margin index is reset to 0, so callers that want a
     * level must set it afterwards.
     */
    private void setLtxMargin(FontInfo info) {
        LayoutMetrics.Margins margins = LayoutCalculator.getLayout().getMargins();
        boolean verticalDirection = AbstractXmdfActivity.getmXmdfUiBase()
                .isVerticalDirection(config.getDirection() == ViewerSettings.Direction.VERTICAL);
        int first = verticalDirection ? margins.tategakiLeft : margins.yokogakiLeft;
        int second = verticalDirection ? margins.tategakiRight - LayoutCalculator.getLayout().getFreeLineSpacing() : margins.yokogakiRight;
        int third = verticalDirection ? margins.top : margins.top - LayoutCalculator.getLayout().getFreeLineSpacing();
        LtxMarginSizeInfo[] infos = new LtxMarginSizeInfo[1];
        int bottom = margins.bottom;
        infos[0] = new LtxMarginSizeInfo(first, second, third, bottom);
        info.setLtxMarginDataInfo(new LtxMarginDataInfo(infos));
        info.setMargin(0);
    }

    /**
     * These helpers each write one config key: 9 for the margin level, 2 for the vertical flag and
     * 21 for the navigation ordinal.
     */
    private void setMargin(T_BookConfig config, int margin) {
        config.insert(9, Integer.valueOf(margin));
    }

    private void setOrientation(T_BookConfig config, boolean vertical) {
        config.insert(2, vertical);
    }

    /**
     * Ruby requests from XmdfConfigAccess end here with no effect; setFontInfo() always sets the
     * ruby flag to true.
     */
    private void setRuby(boolean enable) {}

    private void setSoftGuideKey2ClickEvent() {}

    private void setTap(T_BookConfig config, ViewerSettings.Navigation navigation) {
        config.insert(21, Integer.valueOf(navigation.ordinal()));
    }

    /**
     * Removes the start dialog first. ZBK files, a book already open, and any protect type other
     * than 2 go straight to bookOpen; only protect type 2 shows the password prompt.
     */
    private void showPasswordDialog() {
        removeDialog(DIALOG_ID_BOOKMARK_START);
        if (XmdfUIBase.checkZBKFile(mContentsName)) {
            bookOpen();
            return;
        }
        if (AbstractXmdfActivity.getmXmdfUiBase().isOpenBook()) {
            bookOpen();
            return;
        }
        if (getSimpleBookInfo(mContentsName).getProtectType() != 2) {
            bookOpen();
        } else {
            showDialog(DIALOG_ID_PASSWORD_INPUT);
        }
    }

    /**
     * The open flow started by onResume, onViewSizeChanged and onWindowFocusChanged comes through
     * here and goes straight to the password step, so the bookmark start dialog is not shown from
     * this path.
     */
    private void showStartDialog() {
        showPasswordDialog();
    }

    @Override
    public void checkDisplaySyncDialog() {
        super.checkDisplaySyncDialog();
    }

    /**
     * Turns a next or previous request into a left or right page request. For vertical text, next
     * is LEFT and previous is RIGHT; horizontal text swaps them. Any other request value does
     * nothing.
     */
    @Override
    protected void execTurnPage(ViewerBaseActivity.PageTurnKey request) {
        if (AbstractXmdfActivity.getmXmdfUiBase()
                .isVerticalDirection(config.getDirection() == ViewerSettings.Direction.VERTICAL)) {
            if (ViewerBaseActivity.PageTurnKey.GO_NEXT_PAGE == request) {
                AbstractXmdfActivity.getmXmdfUiBase()
                        .execTurnPageWithEffect(ViewerBaseActivity.PageRequest.LEFT_PAGE_REQUEST);
            } else if (ViewerBaseActivity.PageTurnKey.GO_PREV_PAGE == request) {
                AbstractXmdfActivity.getmXmdfUiBase()
                        .execTurnPageWithEffect(ViewerBaseActivity.PageRequest.RIGHT_PAGE_REQUEST);
            }
        } else if (ViewerBaseActivity.PageTurnKey.GO_NEXT_PAGE == request) {
            AbstractXmdfActivity.getmXmdfUiBase()
                    .execTurnPageWithEffect(ViewerBaseActivity.PageRequest.RIGHT_PAGE_REQUEST);
        } else if (ViewerBaseActivity.PageTurnKey.GO_PREV_PAGE == request) {
            AbstractXmdfActivity.getmXmdfUiBase()
                    .execTurnPageWithEffect(ViewerBaseActivity.PageRequest.LEFT_PAGE_REQUEST);
        }
    }

    @Override
    public ViewerBaseControl getBaseController() {
        return mController;
    }

    /**
     * Maps the viewer colour mode to the page filter mode: REVERSE and SEPIA map to themselves and
     * anything else maps to ORIGINAL.
     */
    public PageColorFilter.ColorMode getColorTheme(ViewerSettings.ColorMode colorMode) {
        PageColorFilter.ColorMode theme;
        switch (colorMode) {
            case REVERSE:
                theme = PageColorFilter.ColorMode.REVERSE;
                break;
            case SEPIA:
                theme = PageColorFilter.ColorMode.SEPIA;
                break;
            default:
                theme = PageColorFilter.ColorMode.ORIGINAL;
                break;
        }
        return theme;
    }

    public ViewerSettings.ColorMode getConfigColorTheme() {
        return config.getColorMode();
    }

    public ViewerSettings.FontSize getConfigFontSize() {
        return config.getFontSize();
    }

    public ViewerSettings.MarginSize getConfigMargin() {
        return config.getMargin();
    }

    /**
     * Reads slot 3 for this book. Only when the viewer was opened from the shelf are its offset
     * and flow ID copied into fileSize and addedAt, the same fields that moveToPage and onPause
     * use for them. Otherwise an empty record is returned. The content format is reset to
     * XMDF_TEXT in every case.
     */
    @Override
    public DownloadRecord getCurrentPageReadingBookmarkInfo() {
        DownloadRecord info = new DownloadRecord();
        T_BookMarkForViewer bookMarkForViewer = DaoFactory.getInstance(this).getBookMarkForViewer();
        if (bookMarkForViewer != null) {
            BookMark mark = bookMarkForViewer.read(mContentsName, 3);
            if (mark != null) {
                if (contents != null && contents.getEntryPoint() == ViewerContents.EntryPoint.SHELF) {
                    info.setFileSize(mark.getOffset());
                    info.setAddedAt(mark.getFlowID());
                }
            }
        }
        config.setContentFormat(ViewerSettings.ContentFormat.XMDF_TEXT);
        return info;
    }

    /**
     * Chooses the mincho name for the ALL or TUKUSHI_MINCHO selection and the gothic name for
     * TUKUSHI_GOTHIC, and sets config's face to match. Any other selection returns an empty string
     * and leaves the face alone. Names come from the resource bundle, trimmed.
     */
    public String getFontName() {
        TukushiFonts.FontSelection fontType = TukushiFonts.getSelection();
        ResourceBundle bundle = ResourceBundle.getBundle("jp.telbevo.reader.resources.resources");
        String fontName;
        if (fontType != TukushiFonts.FontSelection.ALL && fontType != TukushiFonts.FontSelection.TUKUSHI_MINCHO) {
            if (fontType == TukushiFonts.FontSelection.TUKUSHI_GOTHIC) {
                fontName = bundle.getString("TUKUSHI_GOTHIC_FONTNAME").trim();
                config.setFontFace(ViewerSettings.FontFace.TUKUSHI_GOTHIC);
            } else {
                fontName = "";
            }
        } else {
            fontName = bundle.getString("TUKUSHI_MINCHO_FONTNAME").trim();
            config.setFontFace(ViewerSettings.FontFace.TUKUSHI_MINCHO);
        }
        return fontName;
    }

    /**
     * Fills config for the detail settings screen. Comics report the total cells and the current
     * cell, which is one-based here; text reports 100 and the current rate. The labels array holds
     * one null entry and the bookmark list is empty. It returns the shared config object itself.
     */
    @Override
    protected ViewerSettings getShowDetailConfigData() {
        CharSequence[] indexTitles = new CharSequence[1];
        ArrayList indexItems = new ArrayList<>();
        ViewerSettings.ContentFormat viewerType;
        int maxPage;
        int currentPage;
        if (isComicOnly()) {
            viewerType = ViewerSettings.ContentFormat.XMDF_COMIC;
            maxPage = getAllCellCount();
            currentPage = getCurrentCellNumber();
        } else {
            viewerType = ViewerSettings.ContentFormat.XMDF_TEXT;
            currentPage = getCurrentRate();
            maxPage = 100;
        }
        config.setContentFormat(viewerType);
        config.setFileName(resources.getString("xmdfHelpFile").trim());
        config.setTitle(contents.getTitle());
        config.setAuthor(contents.getAuthorName());
        config.setPageCount(maxPage);
        config.setPageIndex(currentPage);
        config.setLabels(indexTitles);
        config.setBookmarkList(indexItems);
        config.setFlag(false);
        config.setFilePath(contents.getContentsId());
        return config;
    }

    /**
     * That is 12 * 1024 * 1024 = 12,582,912 bytes.
     */
    @Override
    protected int getXmdfHeapSize() {
        return HEAP_SIZE;
    }

    @Override
    protected void initSoftGuideKey() {}

    /**
     * Marks the screen as drawable once the base initialisation has run; isDisplayDialog reports
     * this flag.
     */
    @Override
    protected void initializeApp() {
        super.initializeApp();
        if (!mIsDrawable) {
            mIsDrawable = true;
        }
    }

    @Override
    protected String initializeContentsFilePath() {
        return mContentsName;
    }

    @Override
    protected ScalableView initializeScalableView() {
        return new ScalableView(this);
    }

    @Override
    protected ScrollLayout initializeScrollView() {
        return new ScrollLayout(this);
    }

    @Override
    protected TextScalableView initializeTextScalableView() {
        return new TextScalableView(this);
    }

    @Override
    public boolean isContentsZooming() {
        return AbstractXmdfActivity.getmXmdfUiBase().isScalableViewVisible();
    }

    @Override
    public boolean isDisplayDialog() {
        return mIsDrawable;
    }

    @Override
    protected byte isSetScrollLayoutView() {
        return 1;
    }

    /**
     * Picks the opening position in order of priority. A start bookmark from sync comes first,
     * then a start marker, then the close position saved in slot 3. Slot 3 is used only for the
     * shelf and free-reading entry points. Using either of the first two is followed by
     * invalidBookmarkMarkerInfo. The current page is saved to the database in every case.
     */
    @Override
    public void jumpBookOpen() {
        SyncRecord startBookmarkInfo = getStartBookmarkInfo();
        PurchaseItem startMarkerInfo = getStartMarkerInfo();
        if (startBookmarkInfo != null) {
            setJumpToBookMarkMarker(startBookmarkInfo.getFlowId(), startBookmarkInfo.getFlowIndex(), startBookmarkInfo.getOffset());
            invalidBookmarkMarkerInfo();
        } else if (startMarkerInfo != null) {
            // The marker's start offset becomes the jump offset; the SyncRecord carries only these
            // three values.
            SyncRecord record = new SyncRecord();
            record.setFlowId(startMarkerInfo.getFlowId());
            record.setFlowIndex(startMarkerInfo.getFlowIndex());
            record.setOffset(startMarkerInfo.getStartOffset());
            setJumpToBookMarkMarker(record.getFlowId(), record.getFlowIndex(), record.getOffset());
            invalidBookmarkMarkerInfo();
        } else {
            // 前回終了位置から開く
            BookMark mark = DaoFactory.getInstance(this).getBookMarkForViewer().read(mContentsName, 3);
            if (mark != null) {
                if (contents != null && (contents.getEntryPoint() == ViewerContents.EntryPoint.SHELF
                        || contents.getEntryPoint() == ViewerContents.EntryPoint.FREE_READING)) {
                    setJumpToBookMarkMarker(mark.getFlowID(), mark.getFlowIndex(), mark.getOffset());
                }
            }
        }
        AbstractXmdfActivity.getmXmdfUiBase().saveCurrentPagetoDB();
    }

    /**
     * Reads a DownloadRecord in the layout that onPause writes: addedAt is the flow ID, modifiedAt
     * the flow index, fileSize the offset and pageCount the rate. A flow ID of 0 or less means a
     * jump by rate, made only when the rate is not negative. Otherwise the flow position is used.
     */
    @Override
    public void moveToPage(DownloadRecord info) {
        resumeBookView();
        AbstractXmdfActivity.getmXmdfUiBase().setIsNeedAfterReadingGuidance(true);
        if (info.getAddedAt() <= 0L) {
            if (info.getPageCount() >= 0) {
                getPageController().jumpByRate(info.getPageCount());
                AbstractXmdfActivity.getmXmdfUiBase().notifyDrawComplete();
            }
        } else {
            setJumpToBookMarkMarker(info.getAddedAt(), info.getModifiedAt(), info.getFileSize());
            AbstractXmdfActivity.getmXmdfUiBase().notifyDrawComplete();
        }
    }

    /**
     * Request 1 is the detail settings screen. Result 1 runs the superclass first and then applies
     * the returned config. Result 10 applies it without calling the superclass at that point. Any
     * other result is left to the superclass alone. Request 256 sets the bookmark animation only
     * for results 256, 272 and 274, and announces drawing when the edit_marker extra is true.
     * Every path that reaches the end also runs the superclass there.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        LogUtil.debug("## get result reqCode: " + requestCode + " resCode: " + resultCode);
        if (1 == requestCode) {
            Bundle extras = intent != null ? intent.getExtras() : null;
            AbstractXmdfActivity.getmXmdfUiBase().PageRequestInfoSetWrap();
            if (resultCode != 1) {
                if (resultCode != 10) {
                    super.onActivityResult(requestCode, resultCode, intent);
                    return;
                }
            } else {
                super.onActivityResult(requestCode, resultCode, intent);
            }
            if (extras != null) {
                // 詳細設定画面の設定を反映する
                config = (ViewerSettings) extras.getSerializable("config");
                FontInfo info = new FontInfo();
                T_BookConfig bookConfig = DaoFactory.getInstance(this).getBookConfig();
                currentEffect = config.getPageEffect();
                setEffect(bookConfig, getEffect(currentEffect));
                currentDirection = config.getDirection();
                boolean direction = getDirection(currentDirection);
                setOrientation(bookConfig, direction);
                info.setDirectionForApp(direction);
                setTap(bookConfig, config.getNavigation());
                try {
                    resumeBookView();
                } catch (Exception e) {
                    onXmdfException(e);
                }
                ScreenSizeUtil.ViewSize screenSize = ScreenSizeUtil.computeViewSize(this, ScreenSizeUtil.hasNavigationBar(this));
                // The layout must be recomputed first, because the line pitch, margin and font
                // size values below all read LayoutCalculator.getLayout().
                LayoutCalculator.setLayout(config.getFontSize(), config.getMargin(), screenSize.getWidth(), direction);
                setLtxLinePitchValue(info);
                setLtxCharPitch(info);
                currentMargin = config.getMargin();
                int margin = getMargin(currentMargin);
                setMargin(bookConfig, margin);
                setLtxMargin(info);
                // Set after setLtxMargin, which resets the margin to 0.
                info.setMargin(margin);
                info.setLtxFontSizeDataInfo(AbstractXmdfActivity.getmXmdfUiBase().getFontSizeList(LayoutCalculator.getLayout().getFontSize()));
                info.setRubyFlag(true);
                setFontInfo(info);
            }
        } else if (requestCode == 256) {
            if (resultCode == 256 || resultCode == 272 || resultCode == 274) {
                AbstractXmdfActivity.getmXmdfUiBase().setIsRequestBookmarkAnimation();
            }
            if (intent != null && intent.getBooleanExtra("edit_marker", false)) {
                AbstractXmdfActivity.getmXmdfUiBase().notifyDrawComplete();
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Setup runs only when every required permission is granted. The superclass onCreate runs
     * either way, and a SecurityException from it is ignored. A saved bundle's status bar height
     * is used only when nonzero; a fresh start takes the intent extra statusBar, which defaults to
     * 0. config prefers the instance retained across a configuration change over the one in
     * contents. It is then margin-adjusted for the device type and seeds the current* caches.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        if (PermissionHelper.PermissionState.ALL_WITH_PERMISSION
                == PermissionHelper.checkPermissions(this, PermissionHelper.getRequiredPermissions())) {
            try {
                mIsPauseActivity = false;
                requestWindowFeature(1);
                LayoutCalculator.loadResources();
                LogUtil.debug("savedInstanceState " + bundle);
                if (bundle != null) {
                    int height = bundle.getInt("statusBar");
                    LogUtil.debug("height: " + height);
                    if (height != 0) {
                        ViewerPreference.getInstance().setStatusBarHeight(this, height);
                        statusBarHeight = height;
                    }
                } else {
                    statusBarHeight = getIntent().getIntExtra("statusBar", 0);
                    ViewerPreference.getInstance().setStatusBarHeight(this, statusBarHeight);
                    LogUtil.debug("statusBarHeight: " + statusBarHeight);
                }
                FontInfoDef.init(getApplicationContext());
                CommonEnvironmentViewer.setCurrentActivity(this);
                wakeLock = ((PowerManager) getSystemService("power")).newWakeLock(536870918, "TTS");
                setEnableBookViewOnPasue(false);
                contents = (ViewerContents) getIntent().getSerializableExtra("viewerContents");
                config = (ViewerSettings) getLastCustomNonConfigurationInstance();
                if (config == null) {
                    // contents comes from the intent extra viewerContents; if that extra is
                    // missing, this call throws and the catch passes it to onXmdfException.
                    config = contents.getViewerConfig();
                }
                DeviceUtil.DeviceType deviceType = DeviceUtil.getDeviceType(this);
                // The adjusted margin is written back only when it differs, but contents receives
                // the config in either case.
                ViewerSettings.MarginSize marginSize = ViewerDataUtil.adjustMargin(config.getMargin(), deviceType);
                if (marginSize != config.getMargin()) {
                    config.setMargin(marginSize);
                }
                contents.setViewerConfig(config);
                mContentsName = contents.getFilePath2();
                currentFontSize = config.getFontSize();
                currentDirection = config.getDirection();
                currentColorTheme = config.getColorMode();
                currentEffect = config.getPageEffect();
                currentMargin = config.getMargin();
                mCurrentTap = config.getNavigation();
                mCurrentAutoBookmarkPos = config.getPageJump();
            } catch (Exception e) {
                onXmdfException(e);
            }
        }
        try {
            super.onCreate(bundle);
        } catch (SecurityException e) {}
    }

    /**
     * The superclass result is returned only for ids this switch does not handle. Initial
     * selections come from the current FontInfo. For boolean settings, true selects 0 and false
     * selects 1. A magnify rate of exactly 100 selects 0. The three listed foreground colours
     * select 0 to 2, and any other colour selects 3.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = super.onCreateDialog(id);
        switch (id) {
            case DIALOG_ID_BOOKMARK_START:
                {
                    AlertDialog.Builder builder = DialogFactory.createAlertDialogBuilder(this);
                    builder.setOnCancelListener(mOnCancelListener);
                    builder.setPositiveButton(2131886729, mStartOnClickListener);
                    builder.setNeutralButton(2131886727, mStartOnClickListener);
                    return builder.create();
                }
            case DIALOG_ID_PASSWORD_INPUT:
                // Kept in mPassWordText so that the password listener can read it and
                // onPrepareDialog can clear it.
                mPassWordText = (ImeEditText) LayoutInflater.from(this).inflate(2131492966, null);
                mPassWordText.setHint(2131887052);
                mPassWordText.setInputType(145);
                mPassWordText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                return DialogUtil.createInputDialog(this, mPassWordText, mPasswordOnClickListener, 2131886728,
                        2131886726, true, mOnCancelListener);
            case DIALOG_ID_BOOKOPEN_ERR:
                return DialogUtil.createErrorDialog(this, 2131886906, mOnBookOpenErrClickListener, android.R.string.ok);
            case DIALOG_ID_FONT_SIZE_CHANGE:
                return DialogUtil.createFontSizeChangeDialog(this, 2131886888, 2130903072,
                        getFontInfo().getCharSizeIndex(), 2131886912, mFontSizeChangedListener, this);
            case DIALOG_ID_DIRECTION_CHANGE:
                return DialogUtil.createDirectionChangeDialog(this, 2131886892, 2130903087,
                        !getFontInfo().getDirection() ? 1 : 0, 2131886916, mDirectionChangedListener, this);
            case DIALOG_ID_BOLD_FLAG_CHANGE:
                return DialogUtil.createBoldFlagChangeDialog(this, 2131886887, 2130903042,
                        !getFontInfo().getBoldFlag() ? 1 : 0, 2131886911, mBoldFlagChangedListener, this);
            case DIALOG_ID_MAGNIFY_RATE_CHANGE:
                return DialogUtil.createMagnifyRateChangeDialog(this, 2131886881, 2130903082,
                        getFontInfo().getMagnifyRate() == 100L ? 0 : 1, 2131886909, mMagnifyRateChangedListener, this);
            case DIALOG_ID_COLOR_CHANGE:
                return DialogUtil.createColorChangeDialog(this, 2131886889, 2130903049,
                        getFontInfo().getForegroundColor() == -16777216 ? 0
                        : getFontInfo().getForegroundColor() == -65536 ? 1
                        : getFontInfo().getForegroundColor() == -16711936 ? 2 : 3, 2131886913, mColorChangedListener,
                        this);
            case DIALOG_ID_BOOKMARK_JUMP:
                return DialogUtil.createBookMarkJumpDialog(this, 2131886898, 2130903043, mBookMarkJumpedListener, this);
            case DIALOG_ID_VIBE_CHANGE:
                return DialogUtil.createVibeChangeDialog(this, 2131886904, 2130903100,
                        !getFontInfo().getHardwareVibrationFlag() ? 1 : 0, 2131886917, mVibeChangedListener, this);
            case DIALOG_ID_BACKLIGHT_CHANGE:
                return DialogUtil.createBackLightChangeDialog(this, 2131886883, 2130903040,
                        !getFontInfo().getBacklightBlinkFlag() ? 1 : 0, 2131886910, mBackLightChangedListener, this);
            case DIALOG_ID_INDEX:
                return new IndexDialog(this);
            case DIALOG_ID_NOT_EXIST_INDEX:
                // mIndexDialog builds the empty and single-entry index dialogs.
                return mIndexDialog.createSimpleDialog(DIALOG_ID_NOT_EXIST_INDEX);
            case DIALOG_ID_ONLY_INDEX:
                return mIndexDialog.createIndexDialog(0, DIALOG_ID_ONLY_INDEX);
            case DIALOG_ID_HORIZONTAL_FIT_CHANGE:
                return DialogUtil.createHorizontalFitChangeDialog(this, 2131886891, 2130903078,
                        !getFontInfo().getHorizontalFitFlag() ? 1 : 0, 2131886915, mHorizontalFitChangedListener, this);
            case DIALOG_ID_COLUMN_CHANGE:
                {
                    // Maps column setting and centre-spread flag to an initial index. Setting 0
                    // gives 0. Setting 1 gives 4 with the flag and 3 without. Any other setting
                    // gives 2 with the flag and 1 without.
                    boolean columnCenterSpread = getFontInfo().getColumnCenterSpread();
                    int columnSetting = getFontInfo().getColumnSetting();
                    return DialogUtil.createColumnChangeDialog(this, 2131886890, 2130903050,
                            columnSetting != 0
                            ? columnSetting != 1 ? !columnCenterSpread ? 1 : 2 : columnCenterSpread ? 4 : 3 : 0,
                            2131886914, mColumnChangedListener, this);
                }
            default:
                return dialog;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The wake lock is released once per counted acquisition, and only while it is still held;
     * wakeLockCnt drops to 0 along the way.
     */
    @Override
    protected void onDestroy() {
        try {
            super.onDestroy();
            if (AbstractXmdfActivity.getmXmdfUiBase() != null) {
                AbstractXmdfActivity.getmXmdfUiBase().clearEffectBitmap();
            }
            if (wakeLock != null && wakeLock.isHeld()) {
                while (wakeLockCnt > 0) {
                    wakeLock.release();
                    wakeLockCnt--;
                    LogUtil.debugWithTag("TTSWakeLock", "lock count: " + wakeLockCnt);
                }
            }
        } catch (SecurityException e) {}
    }

    /**
     * Key events that arrive while the window lacks focus go straight to the superclass; otherwise
     * the Alt shortcuts are tried first.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        try {
            if (!hasWindowFocus()) {
                return super.onKeyDown(keyCode, event);
            }
            if (executeShortcut(keyCode, event)) {
                return true;
            }
        } catch (Exception e) {
            onXmdfException(e);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode, Configuration configuration) {
        super.onMultiWindowModeChanged(isInMultiWindowMode, configuration);
        // Leaving multi-window mode refreshes the book view; entering it does not.
        if (!isInMultiWindowMode) {
            refreshBookView();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Consumes every menu selection without any action.
        return true;
    }

    /**
     * Saves the reading position in two places. First, the BookmarkStore reading record is updated
     * from the current bookmark, or from the close bookmark and close rate when there is no
     * current one. A bookmark with any field at -1 or below is not saved. The record is written
     * only for the shelf and free-reading entry points. Then, after the superclass pause and
     * outside multi-window mode, the close bookmark goes into slot 3 and the font and layout state
     * is reset.
     */
    @Override
    protected void onPause() {
        AbstractXmdfActivity.getmXmdfUiBase().cancelMarker(false);
        BookmarkStore contentsManager = BookmarkStore.getInstance();
        DownloadRecord lastPage = null;
        DownloadRecord loadedPage;
        try {
            // A lookup failure is logged and treated as no record, so nothing is saved to
            // BookmarkStore during this pause.
            loadedPage = contentsManager.getReadingBook(contents.getTitleId(), contents.getVolNo());
        } catch (BookmarkException e) {
            LogUtil.error("onPause :ContentsManagerException");
            loadedPage = null;
        }
        if (loadedPage != null) {
            try {
                BookMark bookMark = getBookMark();
                if (bookMark != null) {
                    if (bookMark.getFlowID() <= -1L || bookMark.getOffset() <= -1L || bookMark.getFlowIndex() <= -1L) {
                        LogUtil.error("notSave:ID=" + bookMark.getFlowID() + " Index=" + bookMark.getFlowIndex() + " offset="
                                + bookMark.getOffset());
                        loadedPage = null;
                    } else {
                        // Fields are reused: addedAt holds the flow ID, modifiedAt the flow index,
                        // fileSize the offset and pageCount the rate, as moveToPage expects.
                        loadedPage.setVolume(0);
                        loadedPage.setSortOrder(0);
                        loadedPage.setTitle(contents.getTitleId());
                        loadedPage.setAuthor(contents.getVolNo());
                        loadedPage.setModifiedAt(bookMark.getFlowIndex());
                        loadedPage.setAddedAt(bookMark.getFlowID());
                        loadedPage.setFileSize(bookMark.getOffset());
                        loadedPage.setPageCount(getCurrentRate());
                    }
                } else if (getCloseBookMark() != null) {
                    BookMark closeBookMark = getCloseBookMark();
                    if (closeBookMark.getFlowID() <= -1L || closeBookMark.getOffset() <= -1L
                            || closeBookMark.getFlowIndex() <= -1L) {
                        LogUtil.error("notSave:ID=" + closeBookMark.getFlowID() + " Index=" + closeBookMark.getFlowIndex()
                                + " offset=" + closeBookMark.getOffset());
                        loadedPage = null;
                    } else {
                        loadedPage.setVolume(0);
                        loadedPage.setSortOrder(0);
                        loadedPage.setTitle(contents.getTitleId());
                        loadedPage.setAuthor(contents.getVolNo());
                        loadedPage.setModifiedAt(closeBookMark.getFlowIndex());
                        loadedPage.setAddedAt(closeBookMark.getFlowID());
                        loadedPage.setFileSize(closeBookMark.getOffset());
                        loadedPage.setPageCount(getCloseRute());
                    }
                }
                // When both bookmarks are null, the record is saved exactly as it was read. When
                // one was rejected, loadedPage is null and nothing is saved.
                lastPage = loadedPage;
            } catch (Exception e) {
                LogUtil.error("notSave:" + e);
            }
        }
        if (lastPage != null && (contents.getEntryPoint() == ViewerContents.EntryPoint.SHELF
                || contents.getEntryPoint() == ViewerContents.EntryPoint.FREE_READING)) {
            try {
                contentsManager.saveReadingBook(lastPage);
            } catch (BookmarkException e) {
                LogUtil.error("setLastPage\uff1aContentsManagerException");
            }
        }
        // The format is reset to XMDF_TEXT before the superclass pauses.
        config.setContentFormat(ViewerSettings.ContentFormat.XMDF_TEXT);
        super.onPause();
        try {
            mIsPauseActivity = true;
            if (!ShelfUtil.isInMultiWindow(this)) {
                BookMark closeBookMark = getCloseBookMark();
                if (closeBookMark != null && (contents.getEntryPoint() == ViewerContents.EntryPoint.SHELF
                        || contents.getEntryPoint() == ViewerContents.EntryPoint.FREE_READING)) {
                    DaoFactory.getInstance(this).getBookMarkForViewer().insert(closeBookMark, mContentsName, 3);
                }
                XmdfFontInfo.init();
                XmdfLayout.init();
            }
        } catch (Exception e) {
            onXmdfException(e);
        }
    }

    /**
     * Refreshes reused dialogs each time they are shown. selected starts at 3, and the colour case
     * keeps 3 for any colour other than the three listed.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        int selected = 3;
        switch (id) {
            case DIALOG_ID_BOOKMARK_START:
                if (dialog instanceof AlertDialog) {
                    final Button button = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
                    // Posting runs the focus request on a later pass of the main thread's message
                    // loop, after the current preparation has finished.
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            button.requestFocusFromTouch();
                        }
                    });
                }
                break;
            case DIALOG_ID_PASSWORD_INPUT:
                {
                    mPassWordText.setText(null);
                    mPassWordText.requestFocus();
                    break;
                }
            case DIALOG_ID_FONT_SIZE_CHANGE:
                {
                    byte charSizeIndex = getFontInfo().getCharSizeIndex();
                    int[] sizes = FontInfoDef.FONT_SIZE_VALUE;
                    // The stored char size index is compared with the five FONT_SIZE_VALUE
                    // entries; no match selects 2.
                    if (charSizeIndex == sizes[0]) {
                        selected = 0;
                    } else if (charSizeIndex == sizes[1]) {
                        selected = 1;
                    } else if (charSizeIndex == sizes[2]) {
                        selected = 2;
                    } else if (charSizeIndex == sizes[3]) {
                        selected = 3;
                    } else if (charSizeIndex == sizes[4]) {
                        selected = 4;
                    } else {
                        selected = 2;
                    }
                    DialogUtil.updateDisplaySettingChangeDialog(this, dialog, selected);
                    break;
                }
            case DIALOG_ID_DIRECTION_CHANGE:
                DialogUtil.updateDisplaySettingChangeDialog(this, dialog, !getFontInfo().getDirection() ? 1 : 0);
                break;
            case DIALOG_ID_BOLD_FLAG_CHANGE:
                DialogUtil.updateDisplaySettingChangeDialog(this, dialog, !getFontInfo().getBoldFlag() ? 1 : 0);
                break;
            case DIALOG_ID_RUBY_CHANGE:
                DialogUtil.updateDisplaySettingChangeDialog(this, dialog, !getFontInfo().getRubyFlag() ? 1 : 0);
                break;
            case DIALOG_ID_MAGNIFY_RATE_CHANGE:
                DialogUtil.updateDisplaySettingChangeDialog(this, dialog,
                        getFontInfo().getMagnifyRate() != 100L ? 1 : 0);
                break;
            case DIALOG_ID_COLOR_CHANGE:
                if (getFontInfo().getForegroundColor() == -16777216) {
                    selected = 0;
                } else if (getFontInfo().getForegroundColor() == -65536) {
                    selected = 1;
                } else if (getFontInfo().getForegroundColor() == -16711936) {
                    selected = 2;
                }
                DialogUtil.updateDisplaySettingChangeDialog(this, dialog, selected);
                break;
            default:
                break;
        }
    }

    /**
     * For book view status 2, 3 or 4 the menu is refused. Otherwise, once the superclass agrees,
     * config is filled exactly as in getShowDetailConfigData.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        int bookViewStatus = getBookViewStatus();
        LogUtil.debug("## current status: " + bookViewStatus);
        if (bookViewStatus != 4 && bookViewStatus != 3 && bookViewStatus != 2) {
            if (!super.onPrepareOptionsMenu(menu)) {
                return false;
            }
            CharSequence[] indexTitles = new CharSequence[1];
            ArrayList indexItems = new ArrayList<>();
            ViewerSettings.ContentFormat viewerType;
            int maxPage;
            int currentPage;
            if (isComicOnly()) {
                viewerType = ViewerSettings.ContentFormat.XMDF_COMIC;
                maxPage = getAllCellCount();
                currentPage = getCurrentCellNumber();
            } else {
                viewerType = ViewerSettings.ContentFormat.XMDF_TEXT;
                currentPage = getCurrentRate();
                maxPage = 100;
            }
            config.setContentFormat(viewerType);
            config.setFileName(resources.getString("xmdfHelpFile").trim());
            config.setTitle(contents.getTitle());
            config.setAuthor(contents.getAuthorName());
            config.setPageCount(maxPage);
            config.setPageIndex(currentPage);
            config.setLabels(indexTitles);
            config.setBookmarkList(indexItems);
            config.setFlag(false);
            config.setFilePath(contents.getContentsId());
            return true;
        }
        LogUtil.debug("## cannot open index page since already opened.");
        return false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        mIsPauseActivity = false;
    }

    /**
     * Restores what onSaveInstanceState stored under the same keys: config, the controller's jump
     * mode and four bookmarks, the status bar height and isShowReadMode.
     */
    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
        LogUtil.debug("## restore data");
        config = (ViewerSettings) bundle.getSerializable("config");
        getBaseController().setJumpMode(bundle.getInt("JumpStatus"));
        getBaseController().setSavedBookmark((BookMark) bundle.getSerializable("BackwardBookMark"));
        getBaseController().setJumpBookmark((BookMark) bundle.getSerializable("ForwardBookMark"));
        getBaseController().setSearchStartBookmark((BookMark) bundle.getSerializable("PrevBackwardBookMark"));
        getBaseController().setSearchEndBookmark((BookMark) bundle.getSerializable("PrevForwardBookMark"));
        statusBarHeight = bundle.getInt("statusBar");
        ViewerPreference.getInstance().setStatusBarHeight(this, statusBarHeight);
        isShowReadMode = bundle.getBoolean("isShowReadMode");
    }

    /**
     * The access objects are deployed only on the first resume. If a book is open, stale open-flow
     * and index dialogs are removed; if not, the open flow starts. A pending mJumpInfo is applied
     * once: by cell when a comic koma is shown, by flow position otherwise. The position reached
     * is then passed to makeJumpInfo and mJumpInfo is cleared.
     */
    @Override
    protected void onResume() {
        if (!isInit) {
            super.deploy(new XmdfPageAccess());
            super.deploy(new XmdfIndexAccess());
            super.deploy(new XmdfContentInformationAccess());
            super.deploy(new XmdfBookmarkAccess());
            super.deploy(new XmdfConfigAccess());
            super.deploy(new XmdfFontSettingChangeAccess());
            super.deploy(new XmdfSearchBtnAccess());
            super.deploy(new XmdfShareAccess());
            super.deploy(new XmdfJumpAccess());
            super.deploy(new XmdfReadModeAccess());
            super.deploy(new XmdfMarkerAccess());
            super.deploy(new XmdfSyncMarkerAccess());
            isInit = true;
        }
        // The UI base receives the contents before the superclass resume runs.
        AbstractXmdfActivity.getmXmdfUiBase().setViewerContents(contents);
        super.onResume();
        try {
            mIsPauseActivity = false;
            if (isOpenBook()) {
                removeDialog(DIALOG_ID_BOOKMARK_START);
                removeDialog(DIALOG_ID_PASSWORD_INPUT);
                removeDialog(DIALOG_ID_INDEX);
                removeDialog(DIALOG_ID_NOT_EXIST_INDEX);
                removeDialog(DIALOG_ID_ONLY_INDEX);
            } else {
                showStartDialog();
            }
        } catch (Exception e) {
            onXmdfException(e);
        }
        AbstractXmdfActivity.getmXmdfUiBase().redrawScaleView();
        setArrowDrawable(getFontInfo().getDirection());
        if (mJumpInfo != null) {
            if (AbstractXmdfActivity.getmXmdfUiBase().isShowingComicKoma()) {
                getPageController().jumpByCell(mJumpInfo.getPosition());
            } else {
                setJumpToBookMarkMarker(mJumpInfo.getFlowId(), mJumpInfo.getFlowIndex(), mJumpInfo.getOffset());
            }
            BookMark currentBookmark = AbstractXmdfActivity.getmXmdfUiBase().getCurrentBookmark();
            SyncRecord record = new SyncRecord();
            record.setFlowId(currentBookmark.getFlowID());
            record.setFlowIndex(currentBookmark.getFlowIndex());
            record.setOffset(currentBookmark.getOffset());
            makeJumpInfo(record);
            mJumpInfo = null;
        }
        setBackgroundScreen();
    }

    /**
     * Returns config so that onCreate can pick it up through getLastCustomNonConfigurationInstance
     * after a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        return config;
    }

    /**
     * Saves the controller's jump mode and four bookmarks, together with config, the status bar
     * height and isShowReadMode. It also removes the open-flow and index dialogs.
     */
    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putInt("JumpStatus", mController.getJumpMode());
        bundle.putSerializable("BackwardBookMark", getBaseController().getSavedBookmark());
        bundle.putSerializable("ForwardBookMark", getBaseController().getJumpBookmark());
        bundle.putSerializable("PrevBackwardBookMark", getBaseController().getSearchStartBookmark());
        bundle.putSerializable("PrevForwardBookMark", getBaseController().getSearchEndBookmark());
        removeDialog(DIALOG_ID_BOOKMARK_START);
        removeDialog(DIALOG_ID_PASSWORD_INPUT);
        removeDialog(DIALOG_ID_INDEX);
        removeDialog(DIALOG_ID_NOT_EXIST_INDEX);
        removeDialog(DIALOG_ID_ONLY_INDEX);
        bundle.putSerializable("config", config);
        bundle.putInt("statusBar", statusBarHeight);
        bundle.putBoolean("isShowReadMode", isShowReadMode);
    }

    /**
     * In multi-window mode this is where the close bookmark is stored in slot 3, for the shelf and
     * free-reading entry points, and where the font and layout state is reset.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (ShelfUtil.isInMultiWindow(this)) {
            try {
                BookMark closeBookMark = getCloseBookMark();
                if (closeBookMark != null && (contents.getEntryPoint() == ViewerContents.EntryPoint.SHELF
                        || contents.getEntryPoint() == ViewerContents.EntryPoint.FREE_READING)) {
                    DaoFactory.getInstance(this).getBookMarkForViewer().insert(closeBookMark, mContentsName, 3);
                }
                XmdfFontInfo.init();
                XmdfLayout.init();
            } catch (Exception e) {
                onXmdfException(e);
            }
        }
    }

    /**
     * After a size change, a book that is not yet open restarts the open flow.
     */
    @Override
    protected void onViewSizeChanged() {
        super.onViewSizeChanged();
        if (!isOpenBook()) {
            showStartDialog();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Only a focus gain, with no book open and the activity not paused, starts the open flow.
        if (hasFocus && !isOpenBook() && !mIsPauseActivity) {
            showStartDialog();
        }
    }

    /**
     * Updates the soft guide key only for core states 0, 3, 4, 5 and 6; any other state returns
     * early.
     */
    @Override
    protected void onXmdfCoreStateChange(byte state, boolean flag) {
        if (state != 0 && state != 3 && state != 4 && state != 6 && state != 5) {
            return;
        }
        regUpdateSoftGuideKey();
    }

    /**
     * Skipped while characters are being selected. Otherwise the view is refreshed only when the
     * computed size is positive in both dimensions and differs from the base width or height.
     */
    @Override
    public void redrawBook() {
        if (!AbstractXmdfActivity.getmXmdfUiBase().isCharacterSelect()
                && !AbstractXmdfActivity.getmXmdfUiBase().isCharSelectingStart()
                && !AbstractXmdfActivity.getmXmdfUiBase().isCharSelectingEnd()) {
            ScreenSizeUtil.ViewSize screenSize = ScreenSizeUtil.computeViewSize(this, ScreenSizeUtil.hasNavigationBar(this));
            // 画面サイズが変わっていれば再描画する
            if (screenSize.getWidth() > 0 && screenSize.getHeight() > 0
                    && (AbstractXmdfActivity.getmXmdfUiBase().getBaseWidth() != screenSize.getWidth()
                    || AbstractXmdfActivity.getmXmdfUiBase().getBaseHeight() != screenSize.getHeight())) {
                refreshBookView();
            }
        }
    }

    public void screenUpdate() {
        notifyChangeStatus();
    }

    /**
     * The page argument is not used, and the target is always the first index entry. If the saved
     * bookmark is in the same flow, a pending jump is applied when the jump mode is nonzero;
     * otherwise the jump is made and saved. A different flow records the jump state first, then
     * jumps, refreshes and saves. Drawing is announced in every case.
     */
    @Override
    public void sendIndexPage(int page) {
        BookMark indexInfo = AbstractXmdfActivity.getmXmdfUiBase().getIndexInfo(1L);
        if (getBaseController().getSavedBookmark().getFlowID() == indexInfo.getFlowID()) {
            if (getBaseController().getJumpMode() != 0) {
                getBaseController().applyJump();
            } else {
                getPageController().jumpToBookMark(indexInfo);
                AbstractXmdfActivity.getmXmdfUiBase().saveCurrentPagetoDB();
            }
        } else {
            getBaseController().jumpToBookmarkState(indexInfo);
            getPageController().jumpToBookMark(indexInfo);
            AbstractXmdfActivity.getmXmdfUiBase().getCurrentBookMark();
            AbstractXmdfActivity.getmXmdfUiBase().saveCurrentPagetoDB();
        }
        AbstractXmdfActivity.getmXmdfUiBase().notifyDrawComplete();
    }

    @Override
    protected int setExceptionDialogButtonId() {
        return 2131886728;
    }

    /**
     * mIsAvailable starts true, which gives the first message. False gives the same resource that
     * the open-failure dialog shows.
     */
    @Override
    protected int setExceptionDialogMessageId() {
        if (mIsAvailable) {
            return 2131886907;
        }
        return 2131886906;
    }

    /**
     * Supplies fixed resource ids to XmdfUIBase, and both movie icons are 0. The exception button
     * and message match setExceptionDialogButtonId and the true case of
     * setExceptionDialogMessageId.
     */
    @Override
    protected XmdfUIBase.OnRequestResourceListener setOnRequestListener() {
        return new XmdfUIBase.OnRequestResourceListener() {
            @Override
            public int getExceptionDialogButtonResource() {
                return 2131886728;
            }

            @Override
            public int getExceptionDialogMessageResource() {
                return 2131886907;
            }

            @Override
            public int getMovieRestartIcon() {
                return 0;
            }

            @Override
            public int getMovieRestartResource() {
                return 2131887046;
            }

            @Override
            public int getMovieStopIcon() {
                return 0;
            }

            @Override
            public int getMovieStopResource() {
                return 2131887047;
            }

            @Override
            public int getNotSearchResultListener() {
                return 2131886908;
            }

            @Override
            public int getSearhHintResource() {
                return 2131886823;
            }

            @Override
            public int getTextCopyResource() {
                return 2131886918;
            }
        };
    }

    @Override
    protected void softGuideKeyClickEventSet() {}

    @Override
    public void startDisplayNavigation() {
        super.startDisplayNavigation();
    }

    /**
     * Reports paging in the unit chosen by doGetPerType, showing one page at a time. Next and
     * previous do nothing, and jumps go through doPageAccessPageJump with the value truncated to
     * int.
     */
    private class XmdfPageAccess implements PageAccess {
        @Override
        public int getContentsMax() {
            return doPageAccessGetContentMax();
        }

        @Override
        public int getCurrentPage() {
            return doPageAccesGetCurrentPage();
        }

        @Override
        public ViewerSettings.Direction getDirection() {
            XmdfUIBase base = AbstractXmdfActivity.getmXmdfUiBase();
            ViewerSettings.Direction direction;
            try {
                // For isEpubAef books, a binding of 1 or 2 decides the direction directly. Other
                // bindings fall through to the flow-comic check and then to the FontInfo
                // direction. Any exception reports NONE.
                if (base.isEpubAef()) {
                    int binding = base.getBinding();
                    if (binding == 1) {
                        return ViewerSettings.Direction.VERTICAL;
                    }
                    if (binding == 2) {
                        return ViewerSettings.Direction.HORIZON;
                    }
                }
                direction = base.isDisplayFlowComic() ? ViewerSettings.Direction.VERTICAL
                        : ViewerActivity.this.getFontInfo().getDirection()
                        ? ViewerSettings.Direction.VERTICAL
                        : ViewerSettings.Direction.HORIZON;
            } catch (Exception e) {
                direction = ViewerSettings.Direction.NONE;
            }
            return direction;
        }

        @Override
        public int getDispPageCount() {
            return 1;
        }

        @Override
        public PageAccess.PageUnit getPerType() {
            return doGetPerType();
        }

        @Override
        public boolean isEnable() {
            return true;
        }

        @Override
        public void jumpPage(double page) {
            doPageAccessPageJump((int) page);
        }

        public void nextPage() {}

        public void prevPage() {}
    }

    private class XmdfIndexAccess implements IndexAccess {
        @Override
        public boolean isEnable() {
            return true;
        }

        @Override
        public boolean showIndexes() {
            // Removing the earlier dialogs makes the next showDialog build a fresh one. The list
            // is shown for more than one entry, the single-entry dialog for exactly one, and the
            // not-found dialog for none or when the book has no index. It always returns true.
            ViewerActivity.this.removeDialog(DIALOG_ID_INDEX);
            ViewerActivity.this.removeDialog(DIALOG_ID_NOT_EXIST_INDEX);
            ViewerActivity.this.removeDialog(DIALOG_ID_ONLY_INDEX);
            XmdfUIBase base = AbstractXmdfActivity.getmXmdfUiBase();
            base.PageRequestInfoSetWrap();
            if (base.getmBookView().getBookConfig().indexAvailable) {
                long indexNum = ViewerActivity.this.getIndexNum();
                if (indexNum > 1L) {
                    ViewerActivity.this.showDialog(DIALOG_ID_INDEX);
                } else if (indexNum == 1L) {
                    ViewerActivity.this.showDialog(DIALOG_ID_ONLY_INDEX);
                } else {
                    LogUtil.error("XMDF Index List Nothing");
                    ViewerActivity.this.showDialog(DIALOG_ID_NOT_EXIST_INDEX);
                }
            } else {
                ViewerActivity.this.showDialog(DIALOG_ID_NOT_EXIST_INDEX);
            }
            return true;
        }
    }

    private class XmdfContentInformationAccess implements ContentInfoAccess {
        @Override
        public ViewerStatus getViewerStatus() {
            return doContentInformationGetViewerStatus();
        }

        @Override
        public boolean isEnable() {
            return true;
        }
    }

    private class XmdfBookmarkAccess implements BookmarkAccess {
        @Override
        public BookMark getCurrentBookmark() {
            // The new BookMark is discarded; the engine's current bookmark is what is returned.
            new BookMark();
            return AbstractXmdfActivity.getmXmdfUiBase().getCurrentBookmark();
        }

        @Override
        public SyncRecord getCurrentPos() {
            return doBookmarkAccessGetOffset();
        }

        @Override
        public boolean isEnable() {
            return true;
        }

        @Override
        public void jumpToBookmark(SyncRecord record) {
            AbstractXmdfActivity.getmXmdfUiBase().PageRequestInfoSetWrap();
            doBookmarkAccessJumpToBookmark(record);
        }
    }

    /**
     * Reports itself enabled overall, while every per-kind query goes to the do* stubs, which
     * report no kind enabled. isRubyed always answers true.
     */
    private class XmdfConfigAccess implements ConfigAccess {
        @Override
        public boolean isEnable() {
            return true;
        }

        public boolean isEnable(ConfigAccess.ConfigKind kind) {
            return doConfigAccessIsEnable(kind);
        }

        public void disableRuby() {
            setRuby(false);
        }

        public void enableRuby() {
            setRuby(true);
        }

        public ArrayList<ViewerConfigElement> getViewerConfigurationElements(ConfigAccess.ConfigKind kind) {
            return doConfigAccessGetViewerConfigurationElements(kind);
        }

        public ViewerConfigElement getViewerCurrentConfiguration(ConfigAccess.ConfigKind kind) {
            return doConfigAccessGetViewerCurrentConfiguration(kind);
        }

        public boolean isRubyed() {
            return true;
        }

        public void setViewerConfiguration(ConfigAccess.ConfigKind kind, ViewerConfigElement element) {
            doConfigAccessSetViewerConfiguration(kind, element);
        }
    }

    /**
     * Each change method compares the request with the cached current value and does nothing when
     * they match. On a change it writes the book config key and applies a FontInfo where the
     * layout is affected. It then saves ViewerPreference, updates config and the cached field, and
     * notifies ViewerDetailConfigActivity. Visual changes also announce drawing.
     */
    private class XmdfFontSettingChangeAccess implements CharSettingAccess {
        @Override
        public void changeAutoBookmark(ViewerSettings.PageJump autoBookmark) {
            // Only preferences, config and the detail screen change here; the engine is not
            // touched.
            if (mCurrentAutoBookmarkPos != autoBookmark) {
                ViewerPreference.getInstance().setBookmarkPosition(ViewerActivity.this, autoBookmark);
                ViewerPreference.getInstance().saveSettings(ViewerActivity.this);
                config.setPageJump(autoBookmark);
                mCurrentAutoBookmarkPos = autoBookmark;
                ViewerDetailConfigActivity.setBookmarkPosition(autoBookmark);
            }
        }

        @Override
        public void changeColorTheme(ViewerSettings.ColorMode colorMode) {
            if (currentColorTheme != colorMode) {
                // The theme and filter switch before an empty FontInfo is applied and the view
                // redrawn. setBackgroundScreen runs last because it reads config's colour mode,
                // which must already hold the new value.
                AbstractXmdfActivity.getmXmdfUiBase().getmXmdfSurfaceView().changeTheme();
                PageColorFilter.setColorMode(ViewerActivity.this.getColorTheme(colorMode));
                FontInfo info = new FontInfo();
                ViewerActivity.this.setFontInfo(info);
                AbstractXmdfActivity.getmXmdfUiBase().getmBookView().redraw();
                ViewerPreference.getInstance().setColorTheme(ViewerActivity.this, colorMode);
                ViewerPreference.getInstance().saveSettings(ViewerActivity.this);
                config.setColorMode(colorMode);
                currentColorTheme = colorMode;
                ViewerDetailConfigActivity.setColorMode(colorMode);
                AbstractXmdfActivity.getmXmdfUiBase().notifyDrawComplete();
                setBackgroundScreen();
            }
        }

        @Override
        public void changeDirectionChangeSize(ViewerSettings.Direction direction) {
            boolean vertical = ViewerActivity.this.getDirection(direction);
            if (currentDirection != direction) {
                T_BookConfig bookConfig = DaoFactory.getInstance(ViewerActivity.this).getBookConfig();
                bookConfig.insert(2, vertical);
                // Key 23 gets -2 when the engine reports a spread for the new direction, and 0
                // otherwise.
                if (AbstractXmdfActivity.getmXmdfUiBase().isSpread(vertical)) {
                    bookConfig.insert(23, Integer.valueOf(-2));
                } else {
                    bookConfig.insert(23, Integer.valueOf(0));
                }
                FontInfo info = new FontInfo();
                info.setDirectionForApp(vertical);
                LayoutMetrics metrics = LayoutCalculator.getLayout();
                // Uses the same margin formula as setLtxMargin, but with the new direction,
                // because config and currentDirection are only updated further down.
                int first = vertical ? metrics.getMargins().tategakiLeft : metrics.getMargins().yokogakiLeft;
                int second = vertical ? metrics.getMargins().tategakiRight - metrics.getFreeLineSpacing() : metrics.getMargins().yokogakiRight;
                int third = vertical ? metrics.getMargins().top : metrics.getMargins().top - metrics.getFreeLineSpacing();
                LtxMarginSizeInfo[] infos = new LtxMarginSizeInfo[1];
                int bottom = metrics.getMargins().bottom;
                infos[0] = new LtxMarginSizeInfo(first, second, third, bottom);
                info.setLtxMarginDataInfo(new LtxMarginDataInfo(infos));
                AbstractXmdfActivity.getmXmdfUiBase().setColumn(vertical, info);
                ViewerActivity.this.setFontInfo(info);
                // Reads the direction back from the FontInfo just applied and uses it to orient
                // the arrows.
                ViewerActivity.this.setArrowDrawable(ViewerActivity.this.getFontInfo().getDirection());
                ViewerPreference.getInstance().setDirection(ViewerActivity.this, direction);
                ViewerPreference.getInstance().saveSettings(ViewerActivity.this);
                config.setDirection(direction);
                currentDirection = direction;
                ViewerDetailConfigActivity.setWritingDirection(direction);
                AbstractXmdfActivity.getmXmdfUiBase().notifyDrawComplete();
            }
        }

        @Override
        public void changeFontChangeSize(ViewerSettings.FontSize fontSize) {
            int size = ViewerActivity.this.getFontSize(fontSize);
            if (currentFontSize != fontSize) {
                DaoFactory.getInstance(ViewerActivity.this).getBookConfig().insert(1, Integer.valueOf(size));
                // The layout is recomputed from the new size, the engine width and whether the
                // orientation equals 1, before the pitch and margin values are read from it. The
                // engine's char size index comes from this layout, not from key 1.
                LayoutCalculator.setFontSize(fontSize, AbstractXmdfActivity.getmXmdfUiBase().getWidth(),
                        ViewerActivity.this.getResources().getConfiguration().orientation == 1);
                LayoutMetrics metrics = LayoutCalculator.getLayout();
                FontInfo info = new FontInfo();
                info.setCharSizeIndex((byte) metrics.getFontSize());
                setLtxCharPitch(info);
                setLtxLinePitchValue(info);
                setLtxMargin(info);
                ViewerActivity.this.setFontInfo(info);
                ViewerPreference.getInstance().setFontSize(ViewerActivity.this, fontSize);
                ViewerPreference.getInstance().saveSettings(ViewerActivity.this);
                config.setFontSize(fontSize);
                currentFontSize = fontSize;
                ViewerDetailConfigActivity.setFontSize(fontSize);
                AbstractXmdfActivity.getmXmdfUiBase().notifyDrawComplete();
            }
        }

        @Override
        public void changeFontKindChangeSize(ViewerSettings.FontFace fontKind) {
            boolean isMincho = ViewerActivity.this.getFontKind(fontKind);
            if (mCurrentFontKind != fontKind) {
                // Key 22 stores true only for mincho. The engine gets serif for mincho and
                // sans-serif for every other face.
                DaoFactory.getInstance(ViewerActivity.this).getBookConfig().insert(22, isMincho);
                FontPreference fontPreference = FontPreference.getInstance();
                FontInfo info = new FontInfo();
                if (fontKind == ViewerSettings.FontFace.TUKUSHI_MINCHO) {
                    fontPreference.setFontName(XmdfFontInfo.FONT_NAME_MINCHO);
                    info.setFontName("serif");
                } else {
                    fontPreference.setFontName(XmdfFontInfo.FONT_NAME_GOTHIC);
                    info.setFontName("sans-serif");
                }
                ViewerActivity.this.setFontInfo(info);
                ViewerPreference.getInstance().setFontKind(ViewerActivity.this, fontKind);
                ViewerPreference.getInstance().saveSettings(ViewerActivity.this);
                config.setFontFace(fontKind);
                mCurrentFontKind = fontKind;
                ViewerDetailConfigActivity.setFontFace(fontKind);
                AbstractXmdfActivity.getmXmdfUiBase().notifyDrawComplete();
            }
        }

        @Override
        public void changeMarginChangeSize(ViewerSettings.MarginSize marginSize) {
            int margin = ViewerActivity.this.getMargin(marginSize);
            if (currentMargin != marginSize) {
                DaoFactory.getInstance(ViewerActivity.this).getBookConfig().insert(9, Integer.valueOf(margin));
                // The layout is recomputed for the new margin before line pitch and margins are
                // read back. Unlike setFontInfo(), the margin level is not set on the FontInfo, so
                // it stays at the 0 that setLtxMargin leaves.
                LayoutCalculator.setLayoutMode(marginSize, AbstractXmdfActivity.getmXmdfUiBase().getWidth(),
                        ViewerActivity.this.getResources().getConfiguration().orientation == 1);
                FontInfo info = new FontInfo();
                setLtxLinePitchValue(info);
                setLtxMargin(info);
                ViewerActivity.this.setFontInfo(info);
                ViewerPreference.getInstance().setMargin(ViewerActivity.this, marginSize);
                ViewerPreference.getInstance().saveSettings(ViewerActivity.this);
                config.setMargin(marginSize);
                currentMargin = marginSize;
                ViewerDetailConfigActivity.setMargin(marginSize);
                AbstractXmdfActivity.getmXmdfUiBase().notifyDrawComplete();
            }
        }

        @Override
        public void changePageEffect(ViewerSettings.PageEffect effect) {
            int value = ViewerActivity.this.getEffect(effect);
            // The effect is only stored; the view is not redrawn here.
            if (currentEffect != effect) {
                DaoFactory.getInstance(ViewerActivity.this).getBookConfig().insert(20, Integer.valueOf(value));
                ViewerPreference.getInstance().setEffect(ViewerActivity.this, effect);
                ViewerPreference.getInstance().saveSettings(ViewerActivity.this);
                config.setPageEffect(effect);
                currentEffect = effect;
                ViewerDetailConfigActivity.setPageEffect(effect);
            }
        }

        @Override
        public void changeTap(ViewerSettings.Navigation navigation) {
            if (mCurrentTap != navigation) {
                DaoFactory.getInstance(ViewerActivity.this).getBookConfig().insert(21, Integer.valueOf(navigation.ordinal()));
                ViewerPreference.getInstance().setTapMode(ViewerActivity.this, navigation);
                ViewerPreference.getInstance().saveSettings(ViewerActivity.this);
                config.setNavigation(navigation);
                mCurrentTap = navigation;
                ViewerDetailConfigActivity.setTapMode(navigation);
            }
        }

        @Override
        public void endSetting() {
            // Re-initialisation of the page effect is the only step left for the end; the other
            // changes were applied as they came in.
            AbstractXmdfActivity.getmXmdfUiBase().BookEffectReInit();
        }

        /**
         * Loads settings from storage before reading; the other getters read ViewerPreference in
         * whatever state it already holds.
         */
        public ViewerSettings.PageJump getAutoBookmark() {
            ViewerPreference preference = ViewerPreference.getInstance();
            preference.loadSettings(ViewerActivity.this);
            return preference.getBookmarkPosition();
        }

        public ViewerSettings.ColorMode getColorTheme() {
            return ViewerPreference.getInstance().getColorTheme();
        }

        public ViewerSettings.Direction getDirection() {
            return ViewerPreference.getInstance().getDirection();
        }

        public ViewerSettings.FontFace getFontKind() {
            return ViewerPreference.getInstance().getFontKind();
        }

        public ViewerSettings.FontSize getFontSize() {
            return ViewerPreference.getInstance().getFontSize();
        }

        public ViewerSettings.MarginSize getMargin() {
            return ViewerPreference.getInstance().getMargin();
        }

        public ViewerSettings.PageEffect getPageEffect() {
            return ViewerPreference.getInstance().getEffect();
        }

        public ViewerSettings.Navigation getTap() {
            return ViewerPreference.getInstance().getTapMode();
        }

        @Override
        public boolean isEnable() {
            return true;
        }
    }

    /**
     * Forwards to the activity's text search methods; both directional searches return the
     * activity's result unchanged.
     */
    private class XmdfSearchBtnAccess implements SearchAccess {
        @Override
        public void endSearch() {
            ViewerActivity.this.endTextSearch();
        }

        @Override
        public boolean isEnable() {
            return true;
        }

        @Override
        public boolean nextSearch(String text) {
            return ViewerActivity.this.nextSearchStart(text);
        }

        @Override
        public boolean prevSearch(String text) {
            return ViewerActivity.this.prevSearchStart(text);
        }

        @Override
        public void startSearch() {
            ViewerActivity.this.startTextSearch();
        }
    }

    private class XmdfShareAccess implements ShareAccess {
        @Override
        public boolean isEnable() {
            return true;
        }
    }

    /**
     * bookMarkJump sets the animation and guidance flags, jumps, refreshes the bookmark and
     * announces drawing. pageJump jumps by rate with only the animation flag and no drawing
     * notice. bookMarkModelJump does nothing.
     */
    private class XmdfJumpAccess implements JumpAccess {
        @Override
        public void bookMarkJump(BookMark mark) {
            AbstractXmdfActivity.getmXmdfUiBase().setIsRequestBookmarkAnimation();
            AbstractXmdfActivity.getmXmdfUiBase().setIsNeedAfterReadingGuidance(true);
            ViewerActivity.this.getPageController().jumpToBookMark(mark);
            AbstractXmdfActivity.getmXmdfUiBase().getCurrentBookMark();
            AbstractXmdfActivity.getmXmdfUiBase().notifyDrawComplete();
        }

        @Override
        public void bookMarkModelJump(SyncRecord record) {}

        @Override
        public boolean isEnable() {
            return true;
        }

        public void pageJump(int page) {
            AbstractXmdfActivity.getmXmdfUiBase().setIsRequestBookmarkAnimation();
            ViewerActivity.this.getPageController().jumpByRate(page);
            AbstractXmdfActivity.getmXmdfUiBase().getCurrentBookMark();
        }
    }

    private class XmdfReadModeAccess implements ReadModeAccess {
        @Override
        public boolean isEnable() {
            return true;
        }
    }

    private class XmdfMarkerAccess implements MarkerAccess {
        @Override
        public boolean isEnable() {
            return true;
        }

        /**
         * Restores the view first, then jumps to the marker's start offset, then saves the page
         * and announces drawing.
         */
        @Override
        public void jumpToMarker(PurchaseItem marker) {
            ViewerActivity.this.resumeBookView();
            setJumpToBookMarkMarker(marker.getFlowId(), marker.getFlowIndex(), marker.getStartOffset());
            AbstractXmdfActivity.getmXmdfUiBase().setIsNeedAfterReadingGuidance(true);
            AbstractXmdfActivity.getmXmdfUiBase().saveCurrentPagetoDB();
            AbstractXmdfActivity.getmXmdfUiBase().notifyDrawComplete();
        }

        @Override
        public void markerRenewal() {}
    }

    private class XmdfSyncMarkerAccess implements SyncMarkerAccess {
        @Override
        public void completeSyncMarker() {
            // When the book view status is 6 or a body search is running, completion is only
            // flagged on the UI base instead of being carried out now.
            if (AbstractXmdfActivity.getmXmdfUiBase().getBookViewStatus() != 6
                    && !AbstractXmdfActivity.getmXmdfUiBase().isSearchBody()) {
                AbstractXmdfActivity.getmXmdfUiBase().completeSyncMarkerImpl();
            } else {
                AbstractXmdfActivity.getmXmdfUiBase().setIsCompleteSyncMarker(true);
            }
        }

        @Override
        public boolean isEnable() {
            return true;
        }
    }

    /**
     * 目次選択ダイアログ
     */
    private class IndexDialog extends Dialog implements View.OnClickListener {
        ArrayList<BookMark> mIndexList = null;

        public IndexDialog(Context context) {
            super(context);
            mIndexList = getIndexList(ViewerActivity.this.getIndexNum());
            int size = mIndexList.size();
            final ArrayList rows = new ArrayList<>();
            for (int index = 0; index < size; index++) {
                rows.add(mIndexList.get(index).getSioriString());
            }
            setContentView(2131492959);
            setTitle(2131886825);
            setCancelable(true);
            ListView listView = (ListView) findViewById(2131296760);
            // Each row is inflated anew rather than reusing convertView, and its text is the
            // entry's getSioriString.
            listView.setAdapter(new ArrayAdapter<String>(context, 2131493002, rows) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View row = LayoutInflater.from(getContext()).inflate(2131493002, null);
                    ((TextView) row.findViewById(2131297030)).setText((CharSequence) rows.get(position));
                    return row;
                }
            });
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Records the position before and after the jump. The guidance toast and the
                    // database save happen only when the flow ID or the offset changed. Then, if
                    // the controller's jumpBookmark equals the new position, a pending jump is
                    // applied when the jump mode is nonzero. Otherwise this entry is recorded as
                    // the jump state.
                    AbstractXmdfActivity.getmXmdfUiBase().setIsRequestBookmarkAnimation();
                    BookMark before = AbstractXmdfActivity.getmXmdfUiBase().getCurrentBookmark();
                    ViewerActivity.this.getPageController().jumpToBookMark(IndexDialog.this.mIndexList.get(position));
                    BookMark after = AbstractXmdfActivity.getmXmdfUiBase().getCurrentBookmark();
                    if (before.getFlowID() != after.getFlowID()
                            || before.getOffset() != after.getOffset()) {
                        AbstractXmdfActivity.getmXmdfUiBase().displayAfterReadingGuidanceToast();
                        AbstractXmdfActivity.getmXmdfUiBase().saveCurrentPagetoDB();
                    }
                    AbstractXmdfActivity.getmXmdfUiBase().getCurrentBookMark();
                    if (ViewerActivity.this.getBaseController().jumpBookmark.getOffset()
                            == AbstractXmdfActivity.getmXmdfUiBase().getCurrentBookmark().getOffset()
                            && ViewerActivity.this.getBaseController().jumpBookmark.getFlowID()
                            == AbstractXmdfActivity.getmXmdfUiBase().getCurrentBookmark().getFlowID()) {
                        if (ViewerActivity.this.getBaseController().getJumpMode() != 0) {
                            ViewerActivity.this.getBaseController().applyJump();
                        }
                    } else {
                        ViewerActivity.this.getBaseController().jumpToBookmarkState(IndexDialog.this.mIndexList.get(position));
                    }
                    AbstractXmdfActivity.getmXmdfUiBase().notifyDrawComplete();
                    IndexDialog.this.dismiss();
                }
            });
            ((Button) findViewById(2131296507)).setOnClickListener(this);
            // The Back key press and the close button both apply the pending jump and dismiss, so
            // leaving the list without a choice always runs applyJump.
            setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
                        ViewerActivity.this.getBaseController().applyJump();
                        IndexDialog.this.dismiss();
                        return true;
                    }
                    return false;
                }
            });
        }

        @Override
        public void onClick(View view) {
            ViewerActivity.this.getBaseController().applyJump();
            dismiss();
        }
    }

}
