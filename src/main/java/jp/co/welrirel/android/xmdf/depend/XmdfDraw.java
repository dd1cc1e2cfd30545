/*
 * Paints pages for a book view onto Android bitmaps through a set of drawing calls: single
 * characters, filled rectangles, lines, glyph and picture pixel arrays, canvas-script paths and
 * in-bitmap block copies. Each call targets either a screen-sized forward bitmap or a taller or
 * wider scroll bitmap, chosen by which Canvas is passed in. Character drawing keeps font state
 * (typeface, size, baseline, rotation offsets) in fields and recomputes it only when the family or
 * cell height changes. The scroll bitmap is built on the Handler by two Runnables, one sizing it
 * and one filling it one screen-sized band per post before handing it to ScrollLayout. After
 * drawing, each character can also be forwarded to a text line renderer or a page draw info
 * collector, depending on a distribution state.
 */
package jp.co.welrirel.android.xmdf.depend;

import app.shelf.CommonEnvironmentViewer;

import app.exception.ApiException2;

import app.exception.ShelfException;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Typeface;
import android.os.Handler;

import app.util.LogUtil2;

import app.util.PageColorFilter;

import java.io.File;
import java.nio.Buffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.ResourceBundle;

import jp.telbevo.reader.commonmenu.viewer.TextLineRenderer;
import jp.telbevo.reader.commonmenu.viewer.TextOverlayView;
import jp.telbevo.reader.viewer.config.ViewerSettings;
import jp.co.welrirel.android.xmdf.BookView;
import jp.co.welrirel.android.xmdf.ImageUpdateListener;
import jp.co.welrirel.android.xmdf.app.AbstractXmdfActivity;
import jp.co.welrirel.android.xmdf.app.XmdfUIBase;
import jp.co.welrirel.android.xmdf.app.view.ScrollLayout;

/**
 * Serves both listener interfaces: it supplies the forward and scroll bitmaps when asked, clears
 * or finishes page draw info around start and completed, and moves the book by the given dots when
 * a scroll ends.
 */
public class XmdfDraw implements ImageUpdateListener, ScrollLayout.OnScrollLayoutListener {

	/* 空き間隔モード値。 */
	private static final int BV_VFC_SHIFT = 16;

	/**
	 * Every aki mode here has bit 0x10 set, the bit that getShiftXY and drawCharXY2 test before
	 * aligning by mode; getShiftXY's switch handles 16, 48, 80 and 0x94, so aki 0x90 or any other
	 * value with that bit gets zero shift.
	 */
	private static final int BV_VFC_SHIFT1 = 16;

	private static final int BV_VFC_SHIFT2 = 48;

	private static final int BV_VFC_SHIFT3 = 80;

	private static final int BV_VFC_SHIFT4 = 0x90;

	private static final int BV_VFC_SHIFT4_R180 = 0x94;

	private Context mContext = null;
	private BookView mBookView = null;
	private ScrollLayout mScrollLayout = null;

	/**
	 * Screen-sized RGB_565 target created on demand by getForwardCanvas; the reload methods rebind
	 * the same Canvas to a new bitmap, so a held Canvas stays usable.
	 */
	private Canvas mForwardCanvas = null;
	private Bitmap mForwardBitmap = null;

	/**
	 * Sized mScrollWidth by mScrollHeight and rebuilt by mCreateScrollRunnable when that size
	 * changes.
	 */
	private Canvas mScrollCanvas = null;
	private Bitmap mScrollBitmap = null;
	/**
	 * Temporary bitmap for one image draw, recycled right after use; getBgColor points it at the
	 * forward or scroll bitmap instead.
	 */
	private Bitmap mDrawImageBitmap = null;

	/**
	 * Reused staging buffers for pixel uploads; each is reallocated only when its limit is below
	 * the pixel count needed, so it grows but never shrinks.
	 */
	private ShortBuffer shortBuffer = null;
	private IntBuffer intBuffer = null;

	private final Paint mPaintChar = new Paint();
	private final Rect mRectChar = new Rect();
	private final XmdfFontInfo mXmdfFontInfo = XmdfFontInfo.getInstace();
	/**
	 * Together with mPrevFontSize, the key of the cached font state; the -1 size makes the first
	 * character always run settingCurrentFontSize.
	 */
	private String mPrevFontName = "";

	private int mPrevFontSize = -1;
	/**
	 * Baseline as a float for drawText and rounded to an int for the integer bounds arithmetic in
	 * getShiftXY.
	 */
	private float mBaseLine = 0;
	private int mIntBaseLine = 0;
	/**
	 * Horizontal offsets for half-width and box-drawing characters under 90 degree rotation,
	 * measured once per font setting from one reference glyph each, so those characters are not
	 * measured one by one.
	 */
	private int mRotateShiftHalfCodeBase = 0;
	private int mRotateShiftBoxCodeBase = 0;

	/**
	 * Last color applied to mPaintChar, so setColor is skipped while charColor repeats;
	 * changeTheme sets it to -1 to force a reapply.
	 */
	private int mColorChar = 0;
	private int mReviseFontSize = 0;
	private Typeface mTypeface = null;

	private final Rect mTextBounds = new Rect();
	private final Rect mFontRect = new Rect();

	/**
	 * Holds the current character as one or two chars; mCharCount says how many are used by
	 * measuring and drawText.
	 */
	private char[] mChar = new char[2];
	private int mCharCount = 0;

	private Paint mPaintOther = new Paint();
	private final Rect mRect = new Rect();

	/**
	 * Pixel scratch array for BitBlt2, allocated once at the layout's full area on first use and
	 * not resized afterwards.
	 */
	private int[] mBltColor = null;

	private Handler mHandler = null;

	private byte mAnimation = 6;

	// 例外処理用
	private XmdfUIBase.OnXmdfExceptionListener mXmdfExceptionListener = null;

	/**
	 * When the first entry of a font-family list equals this marker, the body font from the font
	 * table is used instead of a serif or sans-serif choice.
	 */
	private final static String BODY = "specified-by-body";

	// スクロールレイヤーのサイズ
	private int mScrollWidth;
	private int mScrollHeight;

	private boolean mIsHorizontal = false;
	/**
	 * Counts bands drawn by mDrawScrollRunnable; the value 3 marks the fill as finished.
	 */
	private int mDrawCounter = 0;
	/**
	 * Dot offset passed to drawCacheOutput for the band being drawn.
	 */
	private int mCurrentDots = 0;
	/**
	 * Previous scroll bitmap kept alive until the new one is shown, then recycled.
	 */
	private Bitmap mRecycleBitMap = null;

	/**
	 * Set when scrolling is requested before the layout has a size, so that the no-argument
	 * updateScroll can build the scroll bitmap later.
	 */
	private boolean mRequestUpdateScroll = false;
	private int mNextDots;
	private int mPrevDots;

	/**
	 * Copy of the forward bitmap taken by setAnimation for animation values 3, 0 and 4.
	 */
	private Bitmap mLastForwardBitmap = null;

	/**
	 * Used instead of charColor whenever a character's background equals the special color tested
	 * in drawCharXY2.
	 */
	private int mTextColor = TextOverlayView.quantizeColor(Color.BLACK);
	private TextLineRenderer mListener;
	public static final int STATE_NONE = 0;
	public static final int STATE_TO_PARTIAL_ZOOM = 1;
	public static final int STATE_TO_PAGE_DRAW_INFO = 2;
	/**
	 * Chooses where drawCharXY2 forwards each drawn character: nowhere, to mListener, or to
	 * XmdfPageDrawInfos.
	 */
	private int mDistributionState = STATE_NONE;
	private boolean mItalicFlag;
	private boolean mBoldFlag;
	private boolean isOverWrite = false;
	private boolean isVerticalWrite = false;

	private static ResourceBundle resources = ResourceBundle.getBundle("jp.telbevo.reader.resources.resources");

	private static final int LAYOUT_KIND_NONE = 0x0;
	private static final int LAYOUT_KIND_RUBY = 0x1;
	private static final int LAYOUT_KIND_CONTAINER = 0x2;
	private static final int LAYOUT_KIND_UNDERLINE = 0x4;

	/** アスキーコード開始値。 */
	private final static char ASCII_START_CODE = 0x21;

	/** アスキーコード終了値。 */
	private final static char ASCII_END_CODE = 0x7E;

	/** 半角カナコード開始値。 */
	private final static char HALF_KANA_START_CODE = 0xFF61;

	/** 半角カナコード終了値。 */
	private final static char HALF_KANA_END_CODE = 0xFF9F;

	/** 半角￥コード。 */
	private final static char HALF_YEN_CODE = 0x00A5;

	/** 罫線コード開始値。 */
	private final static char BOX_DRAWING_START_CODE = 0x2500;

	/** 罫線コード終了値。 */
	private final static char BOX_DRAWING_END_CODE = 0x254B;

	/** 「コード。 */
	private final static char LEFT_CORNER_BRACKET_CODE = 0x300C;

	/** 」コード。 */
	private final static char RIGHT_CORNER_BRACKET_CODE = 0x300D;

	/** 『コード。 */
	private final static char LEFT_WHITE_CORNER_BRACKET_CODE = 0x300E;

	/** 』コード。 */
	private final static char RIGHT_WHITE_CORNER_BRACKET_CODE = 0x300F;

	/** ＿コード。 */
	private final static char UNDER_LINE_CODE = 0xFF3F;

	/** ￣コード。 */
	private final static char OVER_LINE_CODE = 0xFFE3;

	/** ‘コード。 */
	private final static char LEFT_SINGLE_QUOTATION_MARK = 0x2018;

	/** ’コード。 */
	private final static char RIGHT_SINGLE_QUOTATION_MARK = 0x2019;

	/** “コード。 */
	private final static char LEFT_DOUBLE_QUOTATION_MARK = 0x201C;

	/** ”コード。 */
	private final static char RIGHT_DOUBLE_QUOTATION_MARK = 0x201D;

	/** ′コード。 */
	private final static char PRIME = 0x2032;

	/** ″コード。 */
	private final static char DOUBLE_PRIME = 0x2033;

	/** 罫線の回転基準用コード。 */
	private final static char ROTATE_BASE_BOX_CAHR = 0x253C;

	/** 半角文字の回転基準用コード。 */
	private final static char ROTATE_BASE_HALF_CAHR = 0x004D;

	/**
	 * Registers itself with the scroll layout, adds the book view to it, then points the "serif"
	 * and "sans-serif" families at the two font files; when a file is not found, getFontPath
	 * yields an empty path and that family's list is cleared instead.
	 */
	public XmdfDraw(final Context context, final BookView bookView,
			final ScrollLayout scrollLayout, final Handler handler,
			XmdfUIBase.OnXmdfExceptionListener exceptionListener) {
		this.mContext = context;
		this.mBookView = bookView;
		this.mScrollLayout = scrollLayout;
		this.mHandler = handler;
		this.mXmdfExceptionListener = exceptionListener;
		mScrollLayout.setOnScrollLayoutListener(this);

		mScrollLayout.BookViewAdd(this.mBookView);
		mXmdfFontInfo.setContext(context);

		String FontMinchoName = getFontPath(ViewerSettings.FontFace.TUKUSHI_MINCHO);
		String FontGothicName = getFontPath(ViewerSettings.FontFace.TUKUSHI_GOTHIC);
		if (FontMinchoName.length() != 0) {
			mXmdfFontInfo.addFontFileSetList("serif", FontMinchoName);
		} else {
			mXmdfFontInfo.clearFontFileSetList("serif");
		}
		if (FontGothicName.length() != 0) {
			mXmdfFontInfo.addFontFileSetList("sans-serif", FontGothicName);
		} else {
			mXmdfFontInfo.clearFontFileSetList("sans-serif");
		}

		XmdfLayout.init();
	}

	/**
	 * clipWidth and clipHeight act as the right and bottom edges, not sizes; clipping is skipped
	 * only when both are zero, so (10, 20, 0, 0) leaves the canvas unclipped while (0, 0, 0, 5)
	 * clips to an empty area.
	 */
	private void ExecuteClipping(final Canvas canvas, final int clipX,
			final int clipY, final int clipWidth, final int clipHeight) {
		if (clipWidth != 0 || clipHeight != 0) {
			canvas.clipRect(clipX, clipY, clipWidth, clipHeight,
					Region.Op.INTERSECT);
		}
	}

	/**
	 * Clipping is needed when the clip size differs from the cell; for 0 and 180 degrees the sizes
	 * are compared directly and for other angles crosswise, so a 20 by 30 cell at 90 degrees with
	 * a 30 by 20 clip needs none. fontForce always requests clipping.
	 */
	private boolean IsNecessaryCharClipping(final int clipWidth,
			final int clipHeight, final int width, final int height,
			final int vfcMode, final boolean fontForce) {
		if (fontForce) {
			return true;
		}
		if (vfcMode == 0 || vfcMode == 180) {
			if (clipWidth != width) {
				return true;
			}
			if (clipHeight != height) {
				return true;
			}
		} else {
			if (clipWidth != height) {
				return true;
			}
			if (clipHeight != width) {
				return true;
			}

		}
		return false;
	}

	/**
	 * Fills a square of side max(width, height) at (x, y), turned about its own center by
	 * rotateMode; the clip is set before the translation, so clip coordinates are in canvas space,
	 * and save/restore keeps both off later drawing.
	 */
	private void drawBGColorCharXY2(final int width, final int height,
			final int x, final int y, final int bgColor, final int rotateMode,
			final int clipX, final int clipY, final int clipWidth,
			final int clipHeight, final Canvas canvas) {
		canvas.save();
		ExecuteClipping(canvas, clipX, clipY, clipWidth, clipHeight);
		canvas.translate(x, y);
		if (width > height) {
			mRect.set(0, 0, width, width);
		} else {
			mRect.set(0, 0, height, height);
		}
		canvas.rotate(rotateMode, mRect.exactCenterX(), mRect.exactCenterY());
		mPaintOther.setStrokeCap(Paint.Cap.ROUND);
		mPaintOther.setColor(PageColorFilter.applyColorMode(bgColor));
		canvas.drawRect(mRect, mPaintOther);
		canvas.restore();
	}

	/**
	 * Returns the signed shift that evens out two gaps, or 0 when they differ by at most one; for
	 * (10, 4) it is -(10 - 14 / 2) = -3 and for (4, 10) it is 10 - 7 = 3, with integer division
	 * truncating odd sums.
	 */
	private int getCenteringDots(final int ptr1, final int ptr2) {
		if (ptr1 == ptr2 || ptr1 + 1 == ptr2 || ptr1 == ptr2 + 1) {
			return 0;
		}
		if (ptr1 > ptr2) {
			return -1 * (ptr1 - (ptr2 + ptr1) / 2);
		} else {
			return ptr2 - (ptr1 + ptr2) / 2;
		}
	}

	/**
	 * Joins the environment's font directory with the file name read from the resource bundle key
	 * for the face, returning that path only if the file exists; otherwise, or when the
	 * environment throws one of the two caught exceptions (which are logged), it returns an empty
	 * string.
	 */
	private String getFontPath(ViewerSettings.FontFace numFace) {
		String FontNamePath = "";
		String mainStr;
		if (numFace == ViewerSettings.FontFace.TUKUSHI_MINCHO) {
			mainStr = "FontMainNameXMDF";
		} else {
			mainStr = "FontMainGothicNameXMDF";
		}
		try {
			File envRoot = CommonEnvironmentViewer.getEnvironmentModel().getFontDirectory();

			String fontName = resources.getString(mainStr).trim();
			String FontKindPath = envRoot.toString() + File.separator + fontName;
			File FileKind = new File(FontKindPath);
			if (FileKind.exists()) {
				LogUtil2.logDebug("## Set FontKind : " + FontKindPath);
				FontNamePath = FontKindPath;
			}
		} catch (ShelfException e) {
			LogUtil2.logExceptionDetail(e);
		} catch (ApiException2 e) {
			LogUtil2.logExceptionDetail(e);
		}
		return FontNamePath;
	}

	/**
	 * 回転モードに基づいて文字配置位置を求める。呼び出し前に回転モード記号のチェックが必要。
	 *
	 * @param width
	 * @param height
	 * @param clipX
	 * @param clipWidth
	 * @param rotateMode
	 *            VFC回転モード。
	 * @param aki
	 *            空き間隔モード。
	 * @return int配列 0:x軸上移動量 1:y軸上移動量
	 */
	private int[] getShiftXY(final int width, final int height,
			final int clipX, final int clipWidth, final int rotateMode,
			final int aki, final boolean skewMode) {
		int shiftX = 0;
		int shiftY = 0;
		// Rewrites the glyph bounds as distances from the cell's far edge, so cell height minus
		// the new top is the space above the glyph and the new bottom the space below; with height
		// 30, baseline 24 and bounds top -20, bottom 2, top becomes 26 and bottom 4, leaving 4
		// above and 4 below.
		if ((aki & 0x10) != 0) {
			mPaintChar.getTextBounds(mChar, 0, mCharCount, mTextBounds);
			mFontRect.set(0, height, clipWidth - clipX, 0);
			mTextBounds.top = Math.abs(mFontRect.top - mIntBaseLine
					- mTextBounds.top);
			mTextBounds.bottom = Math.abs(mFontRect.top - mIntBaseLine
					- mTextBounds.bottom);

			switch (aki) {
			// Puts the glyph against the right of the clip less a quarter of the free width, and
			// centers it vertically; with clip width 30 and bounds left 2, right 22, the right gap
			// 8 less (8 + 2) >> 2 = 2 gives shiftX 6.
			case BV_VFC_SHIFT1:
				shiftX = mFontRect.right - mTextBounds.right - ((mFontRect.right
						- mTextBounds.right + mTextBounds.left) >> 2);
				shiftY = -1 * (mFontRect.top - mTextBounds.top - (mFontRect.top
						- mTextBounds.top + mTextBounds.bottom) / 2);
				break;

			// Same rightward rule with an eighth of the free width, and moves the glyph up so an
			// eighth of the free height stays above it.
			case BV_VFC_SHIFT2:
				shiftX = mFontRect.right - mTextBounds.right - ((mFontRect.right
						- mTextBounds.right + mTextBounds.left) >> 3);
				shiftY = -1 * (mFontRect.top - mTextBounds.top - ((mFontRect.top
						- mTextBounds.top + mTextBounds.bottom) >> 3));
				break;

			// Moves the glyph down so an eighth of the free height stays below it.
			case BV_VFC_SHIFT3:
				shiftX = mFontRect.right - mTextBounds.right - ((mFontRect.right
						- mTextBounds.right + mTextBounds.left) >> 3);
				shiftY = mTextBounds.bottom - ((mFontRect.top
						- mTextBounds.top + mTextBounds.bottom) >> 3);
				break;

			// Negates both shifts of the 80 mode for text rotated by 180 degrees.
			case BV_VFC_SHIFT4_R180:
				shiftX = -1 * (mFontRect.right - mTextBounds.right - ((mFontRect.right
						- mTextBounds.right + mTextBounds.left) >> 3));
				shiftY = -1 * (mTextBounds.bottom - ((mFontRect.top
						- mTextBounds.top + mTextBounds.bottom) >> 3));
				break;

			}
		} else if (rotateMode == 90) {
			// Half-width and box-drawing characters reuse the offsets precomputed in
			// settingCurrentFontSize instead of measuring each glyph.
			if (isHalfChar(mChar, mCharCount)) {
				shiftX = mRotateShiftHalfCodeBase;
				shiftY = 0;
			} else if (isBoxDrawingCode(mChar, mCharCount)) {
				shiftX = mRotateShiftBoxCodeBase;
				shiftY = 0;
			} else {
				mPaintChar.getTextBounds(mChar, 0, mCharCount, mTextBounds);
				// Here the far edge is the clip width rather than the cell height, because after a
				// 90 degree turn the glyph's vertical extent lies across the column.
				mFontRect.set(0, clipWidth - clipX, width, 0);
				mTextBounds.top = Math.abs(mFontRect.top - mIntBaseLine
						- mTextBounds.top);
				mTextBounds.bottom = Math.abs(mFontRect.top - mIntBaseLine
						- mTextBounds.bottom);

				if (isAlignRightCode(mChar, mCharCount)) {
					// 右寄せ
					shiftX = (mFontRect.top - mTextBounds.top - ((mFontRect.top
							- mTextBounds.top + mTextBounds.bottom) >> 3));
				} else if (isAlignLeftCode(mChar, mCharCount)) {
					// 左寄せ
					shiftX = -1 * (mTextBounds.bottom - ((mFontRect.top
							- mTextBounds.top + mTextBounds.bottom) >> 3));
				} else if (skewMode) {
					// Swapping the arguments flips the sign of the centering shift, since the
					// mirrored matrix used in skew mode reverses the x direction.
					shiftX = getCenteringDots(mFontRect.top - mTextBounds.top,
							mTextBounds.bottom);
				} else {
					shiftX = getCenteringDots(mTextBounds.bottom,
							mFontRect.top - mTextBounds.top);
				}
				shiftY = 0;
			}
		}
		return new int[] { shiftX, shiftY };
	}

	/**
	 * 半角文字判定メソッド。
	 *
	 * @param codeChar
	 *            文字配列
	 * @param codeCount
	 *            使用文字数
	 * @return true:半角記号
	 */
	private boolean isHalfChar(final char[] codeChar, final int codeCount) {
		// Only one-char codes qualify; space (0x20) lies below the checked ASCII range, so it
		// takes the general measuring path.
		if (codeCount == 1 && ((codeChar[0]) >= ASCII_START_CODE // アスキーコード
		&& (codeChar[0]) <= ASCII_END_CODE || HALF_YEN_CODE == codeChar[0] // ￥コード
		|| (codeChar[0]) >= HALF_KANA_START_CODE // 半角カナコード
		&& (codeChar[0]) <= HALF_KANA_END_CODE))
			return true;
		return false;
	}

	/**
	 * 右寄せ文字コード判定メソッド。
	 *
	 * @param codeChar
	 *            文字配列
	 * @param codeCount
	 *            使用文字数
	 * @return true:右寄せ
	 */
	private boolean isAlignRightCode(final char[] codeChar, final int codeCount) {
		if (codeCount == 1
				&& (codeChar[0] == LEFT_CORNER_BRACKET_CODE // 「コード
				|| codeChar[0] == LEFT_WHITE_CORNER_BRACKET_CODE // 『コード
		|| codeChar[0] == OVER_LINE_CODE // ￣コード
		))
			return true;
		return false;
	}

	/**
	 * 左寄せ文字コード判定メソッド。
	 *
	 * @param codeChar
	 *            文字配列
	 * @param codeCount
	 *            使用文字数
	 * @return true:左寄せ
	 */
	private boolean isAlignLeftCode(final char[] codeChar, final int codeCount) {
		if (codeCount == 1
				&& (codeChar[0] == RIGHT_CORNER_BRACKET_CODE // 」コード
				|| codeChar[0] == RIGHT_WHITE_CORNER_BRACKET_CODE // 』コード
		|| codeChar[0] == UNDER_LINE_CODE // ＿コード
		))
			return true;
		return false;
	}

	/**
	 * 罫線コード判定メソッド。
	 *
	 * @param codeChar
	 *            文字配列
	 * @param codeCount
	 *            使用文字数
	 * @return true:罫線
	 */
	private boolean isBoxDrawingCode(final char[] codeChar, final int codeCount) {
		if (codeCount == 1 && (codeChar[0]) >= BOX_DRAWING_START_CODE
				&& (codeChar[0]) <= BOX_DRAWING_END_CODE)
			return true;
		return false;
	}

	/**
	 * drawCharXY2 passes the cell height as width, so the cache key, the square rotation rect and
	 * the measurements all use it. Reads from the shared font info happen between fontLockStart
	 * and fontLockEnd, and the baseline is forced nonnegative because it is used as a downward
	 * offset from the cell top.
	 */
	private void settingCurrentFontSize(final String fontFamily,
			final int width) {
		mXmdfFontInfo.fontLockStart(fontFamily, width);
		mTypeface = mXmdfFontInfo.getTypeface(fontFamily);
		mReviseFontSize = mXmdfFontInfo.getReviseSize(fontFamily, width);
		mBaseLine = mXmdfFontInfo.getBaseLine(fontFamily, width);
		mBaseLine = mBaseLine < 0 ? -mBaseLine : mBaseLine;
		mXmdfFontInfo.fontLockEnd();

		mPaintChar.setTypeface(mTypeface);
		mPaintChar.setTextSize(mReviseFontSize);
		mPaintChar.setAntiAlias(true);
		mIntBaseLine = Math.round(mBaseLine);

		// 半角文字の一般回転時の回転基準位置取得
		char[] base = { 0x4d };
		mPaintChar.getTextBounds(base, 0, 1, mTextBounds);
		mTextBounds.top = Math.abs(width - mIntBaseLine - mTextBounds.top);
		mTextBounds.bottom = Math
				.abs(width - mIntBaseLine - mTextBounds.bottom);
		mRotateShiftHalfCodeBase = getCenteringDots(mTextBounds.bottom, width
				- mTextBounds.top);

		// 罫線の一般回転時の回転基準位置取得
		base[0] = 0x253c;
		mPaintChar.getTextBounds(base, 0, 1, mTextBounds);
		mTextBounds.top = Math.abs(width - mIntBaseLine - mTextBounds.top);
		mTextBounds.bottom = Math
				.abs(width - mIntBaseLine - mTextBounds.bottom);
		mRotateShiftBoxCodeBase = getCenteringDots(mTextBounds.bottom, width
				- mTextBounds.top);

		// Square cell whose center is the rotation pivot in drawCharXY2.
		mRectChar.set(0, 0, width, width);

		// 次回用の情報設定
		mPrevFontName = fontFamily;
		mPrevFontSize = width;
	}

	/**
	 * Returns the text between the end of prefix find1 and the first find2 after it, assuming src
	 * starts with find1; for "context.lineWidth=2;" it returns "2". If find2 is absent, indexOf
	 * gives -1 and substring throws.
	 */
	private String substring(String src, String find1, String find2) {
		int end = src.indexOf(find2, find1.length());
		return src.substring(find1.length(), end);
	}

	/**
	 * Acts only when the layout has a size, a forward canvas exists and its size differs; pending
	 * scroll posts are cancelled and the back bitmap detached before the old forward bitmap is
	 * recycled, and the existing Canvas is rebound to the new bitmap.
	 */
	public void reloadCanvasSize() {
		if (mScrollLayout.getWidth() != 0 && mScrollLayout.getHeight() != 0) {
			if (mForwardCanvas != null) {
				if (mForwardCanvas.getWidth() != mScrollLayout.getWidth()
						|| mForwardCanvas.getHeight() != mScrollLayout
								.getHeight()) {
					mHandler.removeCallbacks(mCreateScrollRunnable);
					mHandler.removeCallbacks(mDrawScrollRunnable);
					mScrollLayout.setBack(null);
					if (mForwardBitmap != null) {
						mForwardBitmap.recycle();
						mForwardBitmap = null;

					}
					System.gc();
					mForwardBitmap = Bitmap.createBitmap(
							mScrollLayout.getWidth(),
							mScrollLayout.getHeight(), Bitmap.Config.RGB_565);
					mForwardCanvas.setBitmap(mForwardBitmap);
				}
			}
		}
	}

	/**
	 * Unlike reloadCanvasSize, replaces the forward bitmap even when the size is unchanged, but
	 * still only once a forward canvas exists.
	 */
	public void reloadCanvasSizeBySize(final int width, final int height) {
		if (mForwardCanvas != null) {
			mHandler.removeCallbacks(mCreateScrollRunnable);
			mHandler.removeCallbacks(mDrawScrollRunnable);
			mScrollLayout.setBack(null);
			if (mForwardBitmap != null) {
				mForwardBitmap.recycle();
				mForwardBitmap = null;

			}
			System.gc();
			mForwardBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
			mForwardCanvas.setBitmap(mForwardBitmap);
		}
	}

	/**
	 * For values 3, 0 and 4 it snapshots the current forward bitmap, recycling any earlier
	 * snapshot first; those values need mForwardBitmap to exist.
	 */
	public void setAnimation(final byte animation) {
		if (animation == 3
				|| animation == 0
				|| animation == 4) {
			if (mLastForwardBitmap == null) {
				mLastForwardBitmap = Bitmap.createBitmap(mForwardBitmap);
			} else {
				mLastForwardBitmap.recycle();
				mLastForwardBitmap = Bitmap.createBitmap(mForwardBitmap);
			}
		}
		mAnimation = animation;
	}

	public final void changeTheme() {
		mColorChar = -1;
	}

	/**
	 * Copies a block within one bitmap, the forward one when dstCanvas is the forward canvas and
	 * the scroll one otherwise. A negative destination shortens the block and moves the source
	 * start, then the block is trimmed to the layout and clamped at zero.
	 */
	public void BitBlt2(int dstx, int dsty, int width,
			int heightLocal, final int srcx, final int srcy,
			final Canvas dstCanvas) {
		if (mBltColor == null) {
			mBltColor = new int[mScrollLayout.getWidth()
					* mScrollLayout.getHeight()];
		}
		int srcyLocal;
		// With dsty -5, srcy 0 and height 100, the block becomes 95 rows read from source row 5
		// and written at row 0.
		if (dsty < 0) {
			heightLocal += dsty;
			srcyLocal = Math.abs(dsty);
			dsty = srcy;
		} else {
			srcyLocal = srcy;
		}
		int srcxLocal;
		if (dstx < 0) {
			width += dstx;
			srcxLocal = Math.abs(dstx);
			dstx = srcx;
		} else {
			srcxLocal = srcx;
		}
		if (dstx + width > mScrollLayout.getWidth()) {
			width = mScrollLayout.getWidth() - dstx;
		}
		if (dsty + heightLocal > mScrollLayout.getHeight()) {
			heightLocal = mScrollLayout.getHeight() - dsty;
		}
		if (width < 0) {
			width = 0;
		}
		if (heightLocal < 0) {
			heightLocal = 0;
		}

		if (dstCanvas == mForwardCanvas) {
			// The row stride equals the block width, so one block fits in mBltColor as long as it
			// is no larger than the layout area.
			mForwardBitmap.getPixels(mBltColor, 0, width, srcxLocal, srcyLocal,
					width, heightLocal);
			mForwardBitmap.setPixels(mBltColor, 0, width, dstx, dsty,
					width, heightLocal);
		} else {
			mScrollBitmap.getPixels(mBltColor, 0, width, srcxLocal, srcyLocal,
					width, heightLocal);
			mScrollBitmap.setPixels(mBltColor, 0, width, dstx, dsty,
					width, heightLocal);
		}
	}

	/**
	 * Creates the forward bitmap once, at the layout size when known, else at the given size only
	 * if viwerFlag is set; otherwise it returns null. Once created, later size arguments are
	 * ignored.
	 */
	public Canvas getForwardCanvas(final int width, final int height,
			final boolean viwerFlag) {
		if (mForwardBitmap == null) {
			if (mScrollLayout.getWidth() != 0
					&& mScrollLayout.getHeight() != 0) {
				mForwardBitmap = Bitmap.createBitmap(
						mScrollLayout.getWidth(),
						mScrollLayout.getHeight(), Bitmap.Config.RGB_565);
				mForwardCanvas = new Canvas(mForwardBitmap);
			} else {
				if (viwerFlag) {
					mForwardBitmap = Bitmap.createBitmap(width, height,
							Bitmap.Config.RGB_565);
					mForwardCanvas = new Canvas(mForwardBitmap);
				}
			}
		}
		return mForwardCanvas;
	}

	/**
	 * Drops canvases together with their bitmaps so no Canvas is left over a recycled bitmap, then
	 * lets the layout release its own references.
	 */
	public void releaseBitmap() {
		if (mForwardBitmap != null) {
			mForwardBitmap.recycle();
			mForwardBitmap = null;
			mForwardCanvas = null;
		}
		if (mScrollBitmap != null) {
			mScrollBitmap.recycle();
			mScrollBitmap = null;
			mScrollCanvas = null;
		}
		if (mLastForwardBitmap != null) {
			mLastForwardBitmap.recycle();
			mLastForwardBitmap = null;
		}
		mScrollLayout.releaseAll();
	}

	/**
	 * Replays one canvas-script statement per line onto siteCanvas and returns false on any
	 * unknown line or on a path operation before beginPath. The same Paint carries style, color
	 * and stroke width from line to line; malformed numbers throw rather than return false.
	 */
	public boolean drawCanvas2(final String canvasStr, final Canvas siteCanvas) {
		Paint paint = new Paint();
		float x = 0;
		float y = 0;
		float width = 0;
		float height = 0;
		float start = 0;
		float end = 0;
		float r = 0;
		float g = 0;
		float b = 0;
		float a = 0;

		paint.setColor(Color.BLACK);

		String[] js = canvasStr.split("\n");
		Path path = null;
		for (int index = 0; index < js.length; index++) {
			if (js[index].equals("context.save();")) {
				siteCanvas.save();
			} else if (js[index].equals("context.restore();")) {
				siteCanvas.restore();
			} else if (js[index].equals("context.beginPath();")) {
				path = new Path();
			} else if (js[index].equals("context.closePath();")) {
				if (path == null) {
					return false;
				}
				path.close();
			} else if (js[index].startsWith("context.moveTo(")) {
				String substr = substring(js[index], "context.moveTo(", ");");

				String[] xy = substr.split(",");
				x = Float.valueOf(xy[0]).floatValue();
				y = Float.valueOf(xy[1]).floatValue();
				if (path == null) {
					return false;
				}
				path.moveTo(x, y);
			} else if (js[index].startsWith("context.lineTo(")) {
				String substr = substring(js[index], "context.lineTo(", ");");
				String[] xy = substr.split(",");
				x = Float.valueOf(xy[0]).floatValue();
				y = Float.valueOf(xy[1]).floatValue();
				if (path == null) {
					return false;
				}
				path.lineTo(x, y);
			} else if (js[index].startsWith("context.arc(")) {
				String substr = substring(js[index], "context.arc(", ");");

				String[] xy = substr.split(",");
				x = Float.valueOf(xy[0]).floatValue();
				y = Float.valueOf(xy[1]).floatValue();
				r = Float.valueOf(xy[2]).floatValue();
				start = Float.valueOf(xy[3]).floatValue();
				end = Float.valueOf(xy[4]).floatValue();
				boolean counterclockwise = Boolean.valueOf(xy[5])
						.booleanValue();
				// Script angles are in radians but Path.arcTo takes degrees; start 0 and end π/2
				// give 0 and 90, drawn as arcTo(rect, 0, 90) clockwise or arcTo(rect, 90, -90)
				// counterclockwise.
				start = (float) ((start / Math.PI) * 180);
				end = (float) ((end / Math.PI) * 180);
				if (path == null) {
					return false;
				}
				RectF rect = new RectF(x - r, y - r, x + r, y + r);
				if (counterclockwise) {
					path.arcTo(rect, end, start - end);
				} else {
					path.arcTo(rect, start, end - start);
				}
			} else if (js[index].startsWith("context.lineWidth=")) {
				String substr = substring(js[index], "context.lineWidth=", ";");
				width = Float.valueOf(substr).floatValue();
				paint.setStrokeWidth(width);
			} else if (js[index].startsWith("context.strokeStyle='rgb(")) {
				String substr = substring(js[index],
						"context.strokeStyle='rgb(", ")';");

				String[] rgb = substr.split(",");
				r = Float.valueOf(rgb[0]).floatValue();
				g = Float.valueOf(rgb[1]).floatValue();
				b = Float.valueOf(rgb[2]).floatValue();
				paint.setStyle(Paint.Style.STROKE);

				paint.setColor(Color.rgb((int) r, (int) g, (int) b));
			} else if (js[index].startsWith("context.strokeStyle='rgba(")) {
				String substr = substring(js[index],
						"context.strokeStyle='rgba(", ")';");

				String[] rgba = substr.split(",");
				r = Float.valueOf(rgba[0]).floatValue();
				g = Float.valueOf(rgba[1]).floatValue();
				b = Float.valueOf(rgba[2]).floatValue();
				a = Float.valueOf(rgba[3]).floatValue();
				paint.setStyle(Paint.Style.STROKE);
				// Script alpha is a 0 to 1 fraction scaled to 0 to 255 and rounded, so 0.5 becomes
				// 128; color components are truncated to int.
				paint.setARGB(Math.round(a * 255), (int) r, (int) g, (int) b);
			} else if (js[index].startsWith("context.fillStyle='rgb(")) {
				String substr = substring(js[index],
						"context.fillStyle='rgb(", ")';");

				String[] rgb = substr.split(",");
				r = Float.valueOf(rgb[0]).floatValue();
				g = Float.valueOf(rgb[1]).floatValue();
				b = Float.valueOf(rgb[2]).floatValue();
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(Color.rgb((int) r, (int) g, (int) b));
			} else if (js[index].startsWith("context.fillStyle='rgba(")) {
				String substr = substring(js[index],
						"context.fillStyle='rgba(", ")';");

				String[] rgba = substr.split(",");
				r = Float.valueOf(rgba[0]).floatValue();
				g = Float.valueOf(rgba[1]).floatValue();
				b = Float.valueOf(rgba[2]).floatValue();
				a = Float.valueOf(rgba[3]).floatValue();
				paint.setStyle(Paint.Style.FILL);
				paint.setARGB(Math.round(a * 255), (int) r, (int) g, (int) b);
			} else if (js[index].equals("context.stroke();")) {
				if (path == null) {
					return false;
				}
				siteCanvas.drawPath(path, paint);
			} else if (js[index].equals("context.fill();")) {
				// fill always switches to FILL, whatever style the last strokeStyle line set.
				paint.setStyle(Paint.Style.FILL);
				if (path == null) {
					return false;
				}
				siteCanvas.drawPath(path, paint);
			} else if (js[index].equals("context.clip();")) {
				if (path == null) {
					return false;
				}
				siteCanvas.clipPath(path);
			} else if (js[index].startsWith("context.fillRect(")) {
				String substr = substring(js[index], "context.fillRect(", ");");

				String[] xywh = substr.split(",");
				x = Float.valueOf(xywh[0]).floatValue();
				y = Float.valueOf(xywh[1]).floatValue();
				width = Float.valueOf(xywh[2]).floatValue();
				height = Float.valueOf(xywh[3]).floatValue();
				paint.setStyle(Paint.Style.FILL);
				// fillRect draws immediately and does not touch the current path.
				siteCanvas.drawRect(x, y, x + width, y + height, paint);
			} else if (js[index].equals("//") || js[index].length() == 0) {
				continue;
			} else {
				return false;
			}
		}

		return true;
	}

	/**
	 * Draws one character cell: background (unless isBackColorDraw is set), character choice, font
	 * and color, clipping, alignment shift, rotation or mirroring, italic skew, text and optional
	 * bold pass, all inside one save/restore. The final position and shift are then passed on
	 * according to mDistributionState.
	 */
	public void drawCharXY2(final int locateX, final int locateY,
			final int width, final int height, final int clipX,
			final int clipY, final int clipWidth, final int clipHeight,
			final char char1, final char char2, final boolean singleCodeFlag,
			final int charColor, final int bgColor, final int rotateMode,
			final int aki, final boolean doNotAki11, final boolean boldFlag,
			final boolean styleFlag, final boolean isBackColorDraw,
			final boolean skewMode, final boolean fontForce,
			final String fontFamily, final Canvas siteCanvas,
			final int numListener) {
		if (!isBackColorDraw) {
			drawBGColorCharXY2(width, height, locateX, locateY, bgColor,
					rotateMode, clipX, clipY, clipWidth, clipHeight, siteCanvas);

		}
		siteCanvas.save();

		mChar[0] = char1;
		mChar[1] = 0;
		mCharCount = 1;
		if (singleCodeFlag) {
			mChar[1] = char2;
			mCharCount = 2;
		}
		// 空き間隔モードによっては引用符をプライム記号に置き換える
		if (!doNotAki11 && ((aki & 0x50) == BV_VFC_SHIFT3 || (aki & 0x90) == BV_VFC_SHIFT4)
				&& mChar[1] == 0) {
			if (char1 == LEFT_SINGLE_QUOTATION_MARK
					|| char1 == RIGHT_SINGLE_QUOTATION_MARK) {
				mChar[0] = PRIME;
			} else if (char1 == LEFT_DOUBLE_QUOTATION_MARK
					|| char1 == RIGHT_DOUBLE_QUOTATION_MARK) {
				mChar[0] = DOUBLE_PRIME;
			}
		}

		// The first entry may name the body font; otherwise the first exact "sans-serif" or
		// "serif" entry picks table index 2 or 1, else 0. Entries are not trimmed, so "Foo, serif"
		// splits into "Foo" and " serif" and keeps index 0.
		String[] fontFamilyAry = fontFamily.split(",");
		String settingFont = null;
		if (fontFamilyAry != null 
				&& fontFamilyAry.length > 0
				&& BODY.equals(fontFamilyAry[0])) {
			settingFont = XmdfFontInfo.getFontTableValue(true, 0);
		} else {
			int iFontValue = 0;
			for (String check : fontFamilyAry) {
				if (check.compareTo("sans-serif") == 0) {
					iFontValue = 2;
					break;
				} else if (check.compareTo("serif") == 0) {
					iFontValue = 1;
					break;
				}
			}
			settingFont = XmdfFontInfo.getFontTableValue(false, iFontValue);
		}
		// Font state is rebuilt when the cell height or family differs, and always when the table
		// returns null.
		if (mPrevFontSize != height || settingFont == null || !mPrevFontName.equals(settingFont)) {
			settingCurrentFontSize(settingFont, height);
		}
		if (mBoldFlag != boldFlag) {
			mBoldFlag = boldFlag;
		}
		if (mItalicFlag != styleFlag) {
			mItalicFlag = styleFlag;
		}
		// For this background value the character color comes from mTextColor, ignoring charColor.
		if (bgColor == -6763272) {
			mPaintChar.setColor(PageColorFilter.applyColorMode(mTextColor));
			mColorChar = mTextColor;
		} else if (mColorChar != charColor) {
			mPaintChar.setColor(PageColorFilter.applyColorMode(charColor));
			mColorChar = charColor;
		}
		// Italic characters are never clipped, so the skewed glyph can extend past its cell.
		if (!styleFlag) {
			if (IsNecessaryCharClipping(clipWidth - clipX, clipHeight - clipY,
					width, height, rotateMode, fontForce)) {
				ExecuteClipping(siteCanvas, clipX, clipY, clipWidth, clipHeight);
			}
		}
		int x = locateX;
		int y = locateY;

		int[] shiftXY = { 0, 0 };
		// In aki modes the horizontal start is the clip's left edge, and getShiftXY measures from
		// there.
		if ((aki & 0x10) != 0) {
			x = clipX;
		}

		if ((aki & 0x10) != 0 || rotateMode == 90) {
			shiftXY = getShiftXY(width, height, clipX, clipWidth, rotateMode,
					aki, skewMode);
			x += shiftXY[0];
			y += shiftXY[1];
		}
		// setMatrix replaces the whole canvas matrix rather than adding to it: rotate, mirror
		// horizontally, then move to (x, y). The other path turns about the center of the square
		// mRectChar.
		if(skewMode) {
			Matrix m = new Matrix();
			// 度数を指定します
			m.postRotate(rotateMode);
			m.postScale(-1, 1);
			m.postTranslate(x, y);
			siteCanvas.setMatrix(m);
		}  else {
			siteCanvas.translate(x, y);
			if (rotateMode != 0) {
				siteCanvas.rotate(rotateMode, mRectChar.exactCenterX(),
					mRectChar.exactCenterY());
			}
		}
		if (mItalicFlag) {
			if (skewMode) {
				siteCanvas.skew(0.25f, 0f);
			} else if (doNotAki11 || (!doNotAki11 && (rotateMode == 90 || rotateMode == 270))) {
				siteCanvas.skew(-0.25f, 0f);
				siteCanvas.translate(height * 0.25f, 0f);
			} else {
				siteCanvas.skew(0f, 0.25f);
			} 
		}
		siteCanvas.drawText(mChar, 0, mCharCount, 0, mBaseLine, mPaintChar);
		// Bold is drawn by repeating the glyph one pixel to the right.
		if (mBoldFlag) {
			siteCanvas.drawText(mChar, 0, mCharCount, 1, mBaseLine, mPaintChar);
		}
		siteCanvas.restore();
		if (mDistributionState == STATE_TO_PARTIAL_ZOOM) {
			if (mListener != null && numListener != 1) {
				// Shifts are passed as fractions of the cell height, so shiftX 6 in a 30 pixel
				// cell is sent as 0.2; calls with numListener 1 are not forwarded.
				mListener.drawText(x, y, mChar, mPaintChar,
						bgColor, skewMode, rotateMode,
						shiftXY[0] * 1f / height, shiftXY[1] * 1f / height,
						mTypeface, height, boldFlag);
			}
		} else if (mDistributionState == STATE_TO_PAGE_DRAW_INFO) {
			if (numListener != 1) {
				XmdfPageDrawInfos.addCharacterInfoForTemp(x, y, mChar,
						mPaintChar, bgColor, skewMode, rotateMode, shiftXY[0]
								* 1f / height, shiftXY[1] * 1f / height,
						mTypeface, height, boldFlag);
			}
		}
	}

	/**
	 * locateY is the horizontal offset and levelY the width, locateX and levelX the vertical ones;
	 * the special color is drawn unchanged while every other color goes through PageColorFilter.
	 */
	public void drawFillRectXY2(final int locateY, final int locateX,
			final int levelX, final int levelY, final int color,
			final Canvas siteCanvas) {

		mRect.set(0, 0, levelY, levelX);
		siteCanvas.save();
		siteCanvas.translate(locateY, locateX);
		if (color == -6763272) {
			mPaintOther.setColor(color);
		} else {
			mPaintOther.setColor(PageColorFilter.applyColorMode(color));
		}
		siteCanvas.drawRect(mRect, mPaintOther);
		siteCanvas.restore();
	}

	/**
	 * Uploads baseW * baseH ARGB ints into a new bitmap through the shared IntBuffer and draws it
	 * with its top-left at (locateY, locateX); an OutOfMemoryError skips the glyph without
	 * reporting.
	 */
	public void drawGCharXY2(final int[] gCharImage, final int baseW,
			final int baseH, final int locateY, final int locateX,
			final int clipY, final int clipX, final int clipR, final int clipB,
			final Canvas siteCanvas) {
		try {
			mDrawImageBitmap = Bitmap.createBitmap(baseW, baseH,
					Bitmap.Config.ARGB_8888);
			if (intBuffer == null) {
				intBuffer = IntBuffer.allocate(baseW * baseH);
			}
			if (intBuffer.limit() < baseW * baseH) {
				((Buffer) intBuffer).clear();
				intBuffer = IntBuffer.allocate(baseW * baseH);
			}
			((Buffer) intBuffer).position(0);
			intBuffer.put(gCharImage, 0, baseW * baseH);
			((Buffer) intBuffer).position(0);
			mDrawImageBitmap.copyPixelsFromBuffer(intBuffer);
			internalDraw(siteCanvas, locateY, locateX);
		} catch (OutOfMemoryError e) {

		}

	}

	/**
	 * Draws with the paint PageColorFilter prepares for the bitmap, then recycles the temporary
	 * bitmap.
	 */
	private void internalDraw(final Canvas canvas, final int left,
			final int top) {
		canvas.drawBitmap(mDrawImageBitmap, left, top,
				PageColorFilter.prepareBitmap(mDrawImageBitmap));
		if (mDrawImageBitmap != null) {
			mDrawImageBitmap.recycle();
			mDrawImageBitmap = null;
		}
	}

	/**
	 * When answerRight or answerBottom is zero, drawData is at 1/answerBy scale, which must be
	 * nonzero: baseW 200 with answerBy 2 gives a 100 pixel wide bitmap and srcX 40 maps to 20.
	 * Otherwise the bitmap is answerTop by answerLeft and source coordinates are scaled by
	 * answerRight / answerBottom. The destination rect is always full scale, so drawBitmap scales
	 * the pixels back up.
	 */
	public void drawImageXY2(final short[] drawData, final int baseW,
			final int baseH, final int locateY, final int locateX,
			final int srcX, final int srcY, final int width, final int height,
			final int answerBy, final int answerTop, final int answerLeft,
			final int answerRight, final int answerBottom,
			final Canvas siteCanvas) {
		try {
			if (answerRight == 0 || answerBottom == 0) {
				mDrawImageBitmap = Bitmap.createBitmap(baseW / answerBy,
						baseH / answerBy, Bitmap.Config.RGB_565);
				Rect sourceRect = new Rect(srcX / answerBy, srcY / answerBy,
						(srcX + width) / answerBy, (srcY + height) / answerBy);
				Rect disRect = new Rect(locateY + srcX, locateX + srcY,
						locateY + srcX + width, locateX + srcY + height);
				if (shortBuffer == null) {
					shortBuffer = ShortBuffer.allocate(baseW / answerBy
							* (baseH / answerBy));
				}
				if (shortBuffer.limit() < baseW / answerBy
						* (baseH / answerBy)) {
					((Buffer) shortBuffer).clear();
					shortBuffer = ShortBuffer.allocate(baseW / answerBy
							* (baseH / answerBy));
				}
				((Buffer) shortBuffer).position(0);
				shortBuffer.put(drawData, 0, baseW / answerBy
						* (baseH / answerBy));
				((Buffer) shortBuffer).position(0);
				mDrawImageBitmap.copyPixelsFromBuffer(shortBuffer);
				siteCanvas.drawBitmap(mDrawImageBitmap, sourceRect, disRect,
						PageColorFilter.getSepiaPaint());
				if (mDrawImageBitmap != null) {
					mDrawImageBitmap.recycle();
					mDrawImageBitmap = null;
				}
			} else {
				// 元画像上の座標へ縮尺変換
				int srcLeft = srcX * answerRight / answerBottom;
				int srcTop = srcY * answerRight / answerBottom;
				int srcWidth = width * answerRight / answerBottom;
				int srcHeight = height * answerRight / answerBottom;

				mDrawImageBitmap = Bitmap.createBitmap(answerTop, answerLeft,
						Bitmap.Config.RGB_565);
				Rect sourceRect = new Rect(srcLeft, srcTop,
						srcWidth + srcLeft, srcHeight + srcTop);
				Rect disRect = new Rect(locateY + srcX, locateX + srcY,
						locateY + srcX + width, locateX + srcY + height);

				if (shortBuffer == null) {
					shortBuffer = ShortBuffer.allocate(answerTop * answerLeft);
				}
				if (shortBuffer.limit() < answerTop * answerLeft) {
					((Buffer) shortBuffer).clear();
					shortBuffer = ShortBuffer.allocate(answerTop * answerLeft);
				}
				((Buffer) shortBuffer).position(0);
				shortBuffer.put(drawData, 0, answerTop * answerLeft);
				((Buffer) shortBuffer).position(0);
				mDrawImageBitmap.copyPixelsFromBuffer(shortBuffer);
				siteCanvas.drawBitmap(mDrawImageBitmap, sourceRect, disRect,
						PageColorFilter.getSepiaPaint());
				if (mDrawImageBitmap != null) {
					mDrawImageBitmap.recycle();
					mDrawImageBitmap = null;
				}
			}
		} catch (OutOfMemoryError e) {

		}

	}

	/**
	 * Replaces the shared mPaintOther with a fresh Paint, dropping any state set on it earlier. On
	 * each axis the larger endpoint is pushed out by one pixel, so (5, 2) to (1, 8) is drawn from
	 * (6, 2) to (1, 9).
	 */
	public void drawLineXY2(int locateY, int locateX,
			int levelY, int levelX, final int color,
			final Canvas siteCanvas) {
		mPaintOther = new Paint();
		siteCanvas.save();
		mPaintOther.setColor(PageColorFilter.applyColorMode(color));
		if (locateY > levelY) {
			locateY++;
		} else if (locateY <= levelY) {
			levelY++;
		}
		if (locateX > levelX) {
			locateX++;
		} else if (locateX <= levelX) {
			levelX++;
		}
		siteCanvas.drawLine(locateY, locateX, levelY,
				levelX, mPaintOther);
		siteCanvas.restore();
	}

	/**
	 * Reads pixels from the bitmap behind siteCanvas, with levelY as row width and stride and
	 * levelX as row count; color must hold levelY * levelX entries, all of which then go through
	 * PageColorFilter.invertPixels.
	 */
	public void getBgColor(final int locateX, final int locateY,
			final int levelX, final int levelY, final int[] color,
			final Canvas siteCanvas) {
		if (siteCanvas == mForwardCanvas) {
			mDrawImageBitmap = mForwardBitmap;
		} else {
			mDrawImageBitmap = mScrollBitmap;
		}
		mDrawImageBitmap.getPixels(color, 0, levelY, locateX, locateY, levelY,
				levelX);
		PageColorFilter.invertPixels(color, levelY * levelX);
	}

	@Override
	public Bitmap onDrawFront(int width, int height) {
		return mForwardBitmap;
	}

	@Override
	public void onDrawBack(int width, int height) {
		// なにもしない
	}

	/**
	 * Returns null until mCreateScrollRunnable has built the scroll bitmap.
	 */
	@Override
	public Bitmap onCreateBack(int width, int height) {
		return mScrollBitmap;
	}

	@Override
	public void onScrollEnd(final int dots) {
		mBookView.jumpDots(dots);
	}

	/**
	 * Frees everything releaseBitmap does and also the temporary image bitmap and both staging
	 * buffers, which are reallocated on the next image draw.
	 */
	public void releaseMemory() {
		releaseBitmap();
		if (mDrawImageBitmap != null) {
			mDrawImageBitmap.recycle();
		}
		mDrawImageBitmap = null;
		if (shortBuffer != null) {
			((Buffer) shortBuffer).clear();

		}
		shortBuffer = null;
		if (intBuffer != null) {
			((Buffer) intBuffer).clear();
		}
		intBuffer = null;

	}

	/**
	 * Cancels any scroll build in progress and detaches the old back bitmap first. Scrolling is
	 * enabled only when there are dots to scroll and the layout has a size; without a size the
	 * request is deferred. A 720 by 1280 vertical layout with next 300 and prev 200 needs a 720 by
	 * 1780 scroll bitmap.
	 */
	public void updateScroll(final int nextDots, final int prevDots,
			final boolean isHorizontal, final boolean isVertWrite,
			final boolean isRTL, final int defaultFontSize,
			final int lineHeightPercentage) {
		mNextDots = nextDots;
		mPrevDots = prevDots;
		mIsHorizontal = isHorizontal;
		mHandler.removeCallbacks(mCreateScrollRunnable);
		mHandler.removeCallbacks(mDrawScrollRunnable);
		mScrollLayout.setBack(null);
		mScrollLayout.setHorizontal(mIsHorizontal);
		mRequestUpdateScroll = false;
		if ((nextDots != 0 || prevDots != 0) && mScrollLayout.getWidth() != 0
				&& mScrollLayout.getHeight() != 0) {
			mScrollLayout.setScrollable(true);
			mScrollWidth = mScrollLayout.getWidth();
			mScrollHeight = mScrollLayout.getHeight();
			if (!mIsHorizontal) {
				mScrollHeight += nextDots + prevDots;
			} else {
				mScrollWidth += nextDots + prevDots;
			}
			mHandler.post(mCreateScrollRunnable);
		} else {
			mScrollLayout.setScrollable(false);
			if (nextDots != 0 || prevDots != 0) {
				// レイアウトのサイズ確定後に再度更新する
				mRequestUpdateScroll = true;
			} else if (nextDots == 0 || prevDots == 0) {
				// Reached only when both dot counts are zero.
				mScrollLayout.setNonScroll(1);
			}
		}
	}

	/**
	 * In overwrite mode, previously gathered page draw info is cleared before a new page is drawn.
	 */
	@Override
	public int start() {
		if (isOverWrite) {
			XmdfPageDrawInfos.clear();
		}
		return 0;
	}

	@Override
	public int completed() {
		LogUtil2.logDebug("+++completed+++");
		// Ends page draw info gathering: the UI is told the page moved only in overwrite mode, and
		// the state always returns to none.
		if (mDistributionState == STATE_TO_PAGE_DRAW_INFO) {
			if (isOverWrite) {
				AbstractXmdfActivity.getmXmdfUiBase().pageMoved(isVerticalWrite);
			}
			setDistributionState(STATE_NONE);
		}
		mScrollLayout.DrawComplete(mForwardBitmap);
		mAnimation = 6;
		return 0;
	}

	/**
	 * Retries a request that updateScroll deferred for lack of a layout size, using the stored
	 * dots and axis.
	 */
	public void updateScroll() {
		if (mRequestUpdateScroll) {
			if (mScrollLayout == null) {
				return;
			}
			if ((mNextDots != 0 || mPrevDots != 0)
					&& mScrollLayout.getWidth() != 0
					&& mScrollLayout.getHeight() != 0) {
				mScrollLayout.setScrollable(true);
				mScrollWidth = mScrollLayout.getWidth();
				mScrollHeight = mScrollLayout.getHeight();
				if (!mIsHorizontal) {
					mScrollHeight += mNextDots + mPrevDots;
				} else {
					mScrollWidth += mNextDots + mPrevDots;
				}
				mHandler.post(mCreateScrollRunnable);
			} else {
				mScrollLayout.setScrollable(false);
			}

		}
	}

	/**
	 * Rebuilds the scroll bitmap only when its size changed. The first replaced bitmap is parked
	 * in mRecycleBitMap until the new one is shown; if one is already parked, the current one is
	 * recycled at once. The starting offset is nextDots when horizontal and minus prevDots when
	 * vertical.
	 */
	private final Runnable mCreateScrollRunnable = new Runnable() {

		@Override
		public void run() {
			try {
				if (mScrollBitmap != null) {
					if (mScrollBitmap.getWidth() != mScrollWidth
							|| mScrollBitmap.getHeight() != mScrollHeight) {
						if (mRecycleBitMap == null) {
							mRecycleBitMap = mScrollBitmap;
						} else {
							mScrollBitmap.recycle();
						}
						mScrollBitmap = null;
						mScrollCanvas = null;
						mScrollLayout.setBack(null);
					}
				}
				if (mScrollBitmap == null) {
					System.gc();
					mScrollBitmap = Bitmap.createBitmap(mScrollWidth,
							mScrollHeight, Bitmap.Config.RGB_565);
					mScrollCanvas = new Canvas(mScrollBitmap);
				}

				if (mIsHorizontal) {
					if (mNextDots > 0) {
						mCurrentDots = mNextDots;
					} else {
						mCurrentDots = 0;
					}
				} else {
					if (mPrevDots > 0) {
						mCurrentDots = -1 * mPrevDots;
					} else {
						mCurrentDots = 0;
					}

				}
				// 描画カウンタ初期化
				mDrawCounter = 0;
				mHandler.post(mDrawScrollRunnable);
			} catch (Exception e) {
				XmdfUIBase.onXmdfException(e, mXmdfExceptionListener);
			}
		}

	};

	/**
	 * Each post draws one layout-sized band, so the work spreads over several handler turns;
	 * reaching 3, by the end check or on the third run, finishes the fill. Vertically, layout 1280
	 * with prev 200 and next 300 draws band 1 at top 0 with dots -200, then band 2 clamped to top
	 * 500 with dots 1080 - 780 = 300.
	 */
	private final Runnable mDrawScrollRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				++mDrawCounter;
				if (mIsHorizontal) {
					int left = mScrollLayout.getWidth() * (mDrawCounter - 1);
					int width = mScrollLayout.getWidth();
					int height = mScrollHeight;
					// 取得時の描画矩形幅のチェック
					if (left + width > mScrollWidth) {
						// The last band is pulled back to end exactly at the scroll width;
						// horizontally, with layout 720 and width 1220, band 2 starts at 500 and
						// its dots of -420 are limited to -200.
						left = mScrollWidth - mScrollLayout.getWidth();
					}
					if (mCurrentDots * -1 > mPrevDots) {
						mCurrentDots = -1 * mPrevDots;
					}

					mBookView.drawCacheOutput(mScrollCanvas, mCurrentDots,
							left, 0, width, height);
					mCurrentDots -= mScrollLayout.getWidth();
					if (left + width >= mScrollWidth) {
						mDrawCounter = 3;
					}
				} else {
					int top = mScrollLayout.getHeight() * (mDrawCounter - 1);
					int width = mScrollWidth;
					int height = mScrollLayout.getHeight();
					// 取得時の描画矩形高さのチェック
					if (top + height > mScrollHeight) {
						mCurrentDots -= (top + height - mScrollHeight);
						top = mScrollHeight - mScrollLayout.getHeight();
						height = mScrollLayout.getHeight();
					}
					// With no next dots, a positive offset is folded into the top position so
					// drawing does not go past the current page.
					if (mCurrentDots > 0 && mNextDots <= 0) {
						top -= mCurrentDots;
						height = mScrollLayout.getHeight();
						mCurrentDots = 0;
					}
					mBookView.drawCacheOutput(mScrollCanvas, mCurrentDots, 0,
							top, width, height);
					mCurrentDots += mScrollLayout.getHeight();
					if (top + height >= mScrollHeight) {
						mDrawCounter = 3;
					}
				}
				// Shows the finished bitmap at the offset of the starting page, then frees the
				// parked old bitmap, which is no longer displayed.
				if (mDrawCounter == 3) {
					mScrollLayout.setBack(mScrollBitmap);
					mCurrentDots = 0;
					if (mIsHorizontal) {
						mScrollLayout.setBackPosition(mNextDots);
					} else {
						mScrollLayout.setBackPosition(mPrevDots);
					}
					if (mRecycleBitMap != null) {
						mRecycleBitMap.recycle();
						mRecycleBitMap = null;
						System.gc();
					}
				} else {
					mHandler.post(this);
				}
			} catch (Exception e) {
				XmdfUIBase.onXmdfException(e, mXmdfExceptionListener);
			}
		}
	};

	/**
	 * A non-null listener turns forwarding to it on and a null one turns forwarding off, replacing
	 * any page draw info state set before.
	 */
	public void setSelectedStringChangeListener(final TextLineRenderer listener) {
		mListener = listener;
		if (mListener != null) {
			mDistributionState = STATE_TO_PARTIAL_ZOOM;
		} else {
			mDistributionState = STATE_NONE;
		}
	}

	public void setTextColor(final int textColor) {
		mTextColor = textColor;
	}

	public void setDistributionState(final int state) {
		mDistributionState = state;
	}

	/**
	 * Read by start and completed to decide whether page draw info is cleared and whether the UI
	 * is told the page moved.
	 */
	public void setOverWrite(final boolean overWrite) {
		isOverWrite = overWrite;

	}

	/**
	 * Passed to the UI's pageMoved when page draw info gathering completes in overwrite mode.
	 */
	public void setVerticalWrite(final boolean isVertical) {
		isVerticalWrite = isVertical;

	}
}
