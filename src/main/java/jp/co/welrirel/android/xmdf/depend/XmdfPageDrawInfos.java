/*
 * Collects per-character drawing data for a page, groups it into lines, and returns the line that
 * holds a given character position, all through static state shared by every caller. Characters
 * are first queued with addCharacterInfoForTemp; transferCharacterInfo then clears the current
 * page and line, sets the writing direction and replays the queue through addCharacterInfo, which
 * starts a new line whenever a character's position jumps back against the reading order.
 * getTailStrings closes the pending line and searches the finished lines, and clear resets
 * everything along with the background color and the activity's draw state.
 */
package jp.co.welrirel.android.xmdf.depend;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.util.ArrayList;

import app.util.PageColorFilter;
import jp.telbevo.reader.commonmenu.viewer.TextOverlayView;
import jp.co.welrirel.android.xmdf.app.AbstractXmdfActivity;

/**
 *
 *  <b>ページ描画情報管理クラス</b><br>
 *  各ページの描画情報を管理します。
 */
public class XmdfPageDrawInfos {

	/** 初期値 */
	private static final int INITIAL = 9999;

	/** ページを構成する行 */
	private static ArrayList<ArrayList<PageDrawInfo>> mPageLines = new ArrayList<ArrayList<PageDrawInfo>>();

	/** 行を構成する文字 */
	private static ArrayList<PageDrawInfo> mLineInfos = new ArrayList<PageDrawInfo>();

	/** 縦書きフラグ */
	private static boolean mIsVerticalWrite = true;

	/** スパン文字フラグ */
	private static boolean mIsSpread = false;

	/** 新行文字座標X */
	private static int mOldLineX = INITIAL;

	/** 新行文字座標Y */
	private static int mOldLineY = INITIAL;

	/** 次本文フラグ */
	private static boolean mIsNotReceive = false;

	/** 文字サイズ(横書きの新行チェック用) */
	private static float mOldTextSize = 0.0f;

	/** ページ描画情報ワーク用配列 */
	private static ArrayList<PageDrawInfo> mTempCharInfos = new ArrayList<PageDrawInfo>();

	/** 背景色 */
	private static int mBgColor = TextOverlayView.quantizeColor(Color.WHITE);


	/**
	 * スパン文字判定
	 * @return スパン文字フラグ
	 */
	public static boolean isSpread(){
		return mIsSpread;
	}

	/**
	 * 文字の情報を追加
	 *
	 * @param x 文字X座標
	 * @param y 文字Y座標
	 * @param character 文字
	 * @param paint ペイント
	 * @param bgcolor 背景色
	 * @param syncFlg 補助用
	 * @param rotate 角度
	 * @param shiftX X座標シフト量
	 * @param shiftY Y座標シフト量
	 * @param typeface フォント
	 */
	private static void addCharacterInfo(int x,int y,char[] character,Paint paint,int bgcolor,boolean syncFlg,int rotate,float shiftX, float shiftY,Typeface typeface,int textSize,boolean isBold){
		// 第二本文指定があった場合は本文を受け付けない
		if(mIsNotReceive) return;

		// レイアウト方向判定
		if(mIsVerticalWrite){
			// 縦書き

			// 縦書きで行で座標が来ていないかどうかチェック
			if(mOldLineY == y && mOldLineX == x) return;

			// 文字のサイズ(高さ)
			float charSize = 0;
			// Unrotated characters are measured by TextOverlayView.measureChar after the paint is
			// set to the entry's own text size; rotated ones use the ascent-to-descent height of
			// the paint's current font.
			if(rotate == 0){
				paint.setTextSize(textSize);
				charSize = TextOverlayView.measureChar(paint, character);
			}else{
				Paint.FontMetrics fm = paint.getFontMetrics();
				charSize = fm.descent - fm.ascent;
			}

			// 縦書き新行判定
			if((mOldLineY > y && mOldLineX > x) ||
					(mOldLineY == y && mOldLineX > x) ||
					(mOldLineY < y && mOldLineX > x+charSize)){
				// Vertical columns run top to bottom and move leftward, so a new column starts
				// when x moves left and y goes up or stays, or when y goes down but x moved left
				// by more than charSize. Example: previous (300, 500), next (270, 40) starts a
				// column; previous (300, 100), next (290, 120) with charSize 24 stays, since 300
				// is not greater than 314.
				addLine();
			}

			// Only characters that pass the same-position check update the previous position, so
			// each comparison is against the last accepted character, not the first of its line.
			mOldLineX = x;
			mOldLineY = y;
		}else{

			// 同じ座標の場合は追加しない
			if(mOldLineX == x && mOldLineY == y) return;

			// 横書き新行判定
			if((mOldLineX > x) ||
					(mOldLineX == x && mOldLineY < y) ||
					(mOldLineX <= x && mOldLineY + mOldTextSize < y) ||
					(mIsSpread && mOldLineX < x && mOldLineY > y)){
				// A horizontal line starts when x moves left, when x is unchanged but y grows,
				// when y passes the previous y plus the previous font height, or, with the spread
				// flag set, when x moves right and y moves up. Example: previous (400, 100) with
				// height 30, next (20, 140) starts a line; next (430, 100) joins it.
				addLine();
			}

			mOldLineX = x;
			mOldLineY = y;
		}

		// Stored after every accepted character, so the horizontal check above uses the font
		// height of the character before, not of the current one.
		Paint.FontMetrics fm = paint.getFontMetrics();
		mOldTextSize = fm.descent - fm.ascent;

		// The entry's background is mBgColor, the value set at class load or by the last clear.
		PageDrawInfo pageDrawInfo
		= new PageDrawInfo(x,y,character,paint,mBgColor,syncFlg,rotate,shiftX,shiftY,typeface,textSize,isBold);
		mLineInfos.add(pageDrawInfo);

	}

	/**
	 * ページ描画情報管理ワーク用配列に情報を追加する
	 * @param x 文字X座標
	 * @param y 文字Y座標
	 * @param character 文字
	 * @param paint ペイント
	 * @param bgcolor 背景色
	 * @param syncFlg 補助用
	 * @param rotate 角度
	 * @param shiftX X座標シフト量
	 * @param shiftY Y座標シフト量
	 * @param typeface フォント
	 */
	public static void addCharacterInfoForTemp(int x,int y,char[] character,Paint paint,int bgcolor,boolean syncFlg,int rotate,float shiftX, float shiftY,Typeface typeface,int textSize,boolean isBold){
		// Entries are queued as given, with no line grouping or position checks, until
		// transferCharacterInfo replays them.
		PageDrawInfo pageDrawInfo
		= new PageDrawInfo(x,y,character,paint,bgcolor,syncFlg,rotate,shiftX,shiftY,typeface,textSize,isBold);
		mTempCharInfos.add(pageDrawInfo);

	}

	/**
	 * 行の情報を追加する
	 */
	private static void addLine(){

		ArrayList<PageDrawInfo> lineInfo = new ArrayList<PageDrawInfo>();

		// The line is copied into a new list because clearLine below empties mLineInfos; adding
		// mLineInfos itself would leave the page holding a list that is emptied and reused.
		lineInfo.addAll(mLineInfos);

		mPageLines.add(lineInfo);

		clearLine();
	}

	/**
	 * 仕掛中のページスタック上に積まれたライン情報を破棄します。
	 * 
	 */
	public static void clear(){

		// 背景色を再設定
		mBgColor = PageColorFilter.applyColorMode(TextOverlayView.quantizeColor(Color.WHITE));
		// Page, line and queue are all emptied, so characters queued but not yet transferred are
		// dropped as well.
		clearPage();
		clearLine();
		clearTemporary();

		// 描画状態を初期化
		AbstractXmdfActivity.getmXmdfUiBase().setDrawDistributionState(2);
	}

	/**
	 * 行情報を削除する
	 */
	private static void clearLine(){

		mLineInfos.clear();
		// trimToSize also releases the backing array, so a long line's capacity is not kept
		// between pages.
		mLineInfos.trimToSize();

	}

	/**
	 * ページ情報を削除する
	 */
	private static void clearPage(){

		mPageLines.clear();
		mPageLines.trimToSize();

	}

	/**
	 * 情報配列を削除する
	 */
	private static void clearTemporary(){

		mTempCharInfos.clear();
		mTempCharInfos.trimToSize();

	}

	/**
	 * 指定座標の文字を含む最後の行の配置データを取得
	 * @param left 文字X座標
	 * @param top 文字Y座標
	 * @param fromOutside 未使用
	 * @return 行の配置データ
	 */
	public static ArrayList<TextOverlayView.CharItem> getTailStrings(int left, int top, int fromOutside){

		// Closes the line still being built, otherwise its characters could not be found below; an
		// empty pending line adds nothing.
		if(mLineInfos.size() != 0)addLine();

		ArrayList<TextOverlayView.CharItem> charItems = new ArrayList<TextOverlayView.CharItem>();
		if(mIsVerticalWrite){

			boolean isBreak = false;
			// Searching from the last line backwards returns the latest line holding a character
			// at exactly (left, top); the result is the whole line converted to CharItems, and
			// stays empty when no line matches or the page has none.
			for(int i = mPageLines.size() - 1 ; i > -1 ; i--){
				ArrayList<PageDrawInfo> line = mPageLines.get(i);

				for(PageDrawInfo info : line){
					if(left == PageDrawInfo.getX(info) &&
							top == PageDrawInfo.getY(info)
					){
						isBreak = true;
						break;
					}
				}

				if(isBreak) {
					for(PageDrawInfo info : line){
						charItems.add(
								new TextOverlayView.CharItem(
										PageDrawInfo.getX(info),
										PageDrawInfo.getY(info),
										PageDrawInfo.getCharacter(info),
										PageDrawInfo.getPaint(info),
										PageDrawInfo.getBgColor(info),
										PageDrawInfo.isSyncFlg(info),
										PageDrawInfo.getRotate(info),
										PageDrawInfo.getShiftX(info),
										PageDrawInfo.getShiftY(info),
										PageDrawInfo.getTypeface(info),
										PageDrawInfo.isBoldFlg(info)
								)
								);

					}
					return charItems;
				}

			}
		}else{
			boolean isBreak = false;
			// Same search as the vertical branch with the comparisons swapped; breaking out here
			// returns the same list as the early return there.
			for(int i = mPageLines.size() - 1 ; i > -1 ; i--){
				ArrayList<PageDrawInfo> line = mPageLines.get(i);

				for(PageDrawInfo info : line){
					if(top == PageDrawInfo.getY(info) &&
							left == PageDrawInfo.getX(info)
					){
						isBreak = true;
						break;
					}
				}

				if(isBreak) {
					for(PageDrawInfo info : line){
						charItems.add(
								new TextOverlayView.CharItem(
										PageDrawInfo.getX(info),
										PageDrawInfo.getY(info),
										PageDrawInfo.getCharacter(info),
										PageDrawInfo.getPaint(info),
										PageDrawInfo.getBgColor(info),
										PageDrawInfo.isSyncFlg(info),
										PageDrawInfo.getRotate(info),
										PageDrawInfo.getShiftX(info),
										PageDrawInfo.getShiftY(info),
										PageDrawInfo.getTypeface(info),
										PageDrawInfo.isBoldFlg(info)
								)
								);

					}
					break;
				}

			}

		}

		return charItems;
	}

	/**
	 * 書き方向を設定
	 * @param isVerticalWrite 縦書きフラグ
	 */
	private static void setDirection(boolean isVerticalWrite){

		mIsVerticalWrite = isVerticalWrite;
	}

	/**
	 * 次本文フラグ設定
	 * @param isNotReceive 次本文フラグ
	 */
	public static void setIsNotReceive(boolean isNotReceive){

		mIsNotReceive = isNotReceive;
	}

	/**
	 * スパン文字フラグ設定
	 * @param isSpread スパン文字フラグ
	 */
	public static void setSpread(boolean isSpread) {
		mIsSpread = isSpread;
	}

	/**
	 * ワーク用配列に保持している文字情報を一括設定する
	 * @param isVerSe 縦書きフラグ
	 */
	public static void transferCharacterInfo(boolean isVerSe){

		// ページ情報と行情報を初期化
		clearPage();
		clearLine();
		// The direction must be set before the replay, since addCharacterInfo picks its line-break
		// rule from it on every character.
		setDirection(isVerSe);

		for(PageDrawInfo tempInfo : mTempCharInfos){
			// While setIsNotReceive(true) is in effect every replayed character is dropped,
			// leaving the page with no lines.
			addCharacterInfo(PageDrawInfo.getX(tempInfo),
					PageDrawInfo.getY(tempInfo),
					PageDrawInfo.getCharacter(tempInfo),
					PageDrawInfo.getPaint(tempInfo),
					PageDrawInfo.getBgColor(tempInfo),
					PageDrawInfo.isSyncFlg(tempInfo),
					PageDrawInfo.getRotate(tempInfo),
					PageDrawInfo.getShiftX(tempInfo),
					PageDrawInfo.getShiftY(tempInfo),
					PageDrawInfo.getTypeface(tempInfo),
					PageDrawInfo.getTextSize(tempInfo),
					PageDrawInfo.isBoldFlg(tempInfo));
		}

		// The queue is emptied after the replay, so a second transfer without new queued
		// characters builds an empty page.
		clearTemporary();

	}

	/**
	 * <b>ページ描画情報クラス</b><br>
	 * 各文字の描画情報を保持するクラスです。<br>
	 * <br>
	 * 構造：<br>
	 * mPageLines(ArrayList&lt;ArrayList&lt;PageDrawInfo&gt;&gt;)<br>
	 * └PageLine(ArrayList&lt;PageDrawInfo&gt;)<br>
	 *  └PageDrawInfo<br>
	 *
	 */
	private static class PageDrawInfo {

		/** X座標 */
		private final int mX;					// X座標
		/** Y座標 */
		private final int mY;					// Y座標
		/** 文字コード */
		private final char[] mCharacter;		// 文字コード
		/** ペイント */
		private final Paint mPaint;				// ペイント
		/** 背景色 */
		private final int mBgColor;				// 背景色
		/** 同期フラグ */
		private final boolean mSyncFlg;			// 同期フラグ
		/** 角度 */
		private final int mRotate;				// 角度
		/** X座標シフト量 */
		private final float mShiftX;				// シフト量X
		/** Y座標シフト量 */
		private final float mShiftY;				// シフト量Y
		/** フォントフェイス */
		private final Typeface mTypeface;		// フェイス
		/** フォントサイズ */
		private final int mTextSize;				// サイズ
		/** 太字フラグ */
		private final boolean mBoldFlg;			// ボールド

		/**
		 * コンストラクタ.
		 * @param x 文字X座標
		 * @param y 文字Y座標
		 * @param character 文字
		 * @param paint ペイント
		 * @param bgcolor 背景色
		 * @param syncFlg 補助用
		 * @param rotate 角度
		 * @param shiftX X座標シフト量
		 * @param shiftY Y座標シフト量
		 * @param typeface フォント
		 */
		public PageDrawInfo(int x,int y,char[] character,Paint paint,int bgcolor,boolean syncFlg,int rotate,float shiftX, float shiftY,Typeface typeface,int textSize,boolean isBold){
			mX = x;
			mY = y;
			// The character array and the Paint are copied, so later changes to the caller's array
			// or paint do not reach stored entries; the Typeface stays the same reference.
			mCharacter = character.clone();
			mPaint = new Paint(paint);
			mBgColor = bgcolor;
			mSyncFlg = syncFlg;
			mRotate = rotate;
			mShiftX = shiftX;
			mShiftY = shiftY;
			mTypeface = typeface;
			mTextSize = textSize;
			mBoldFlg = isBold;

		}

		static int getBgColor(PageDrawInfo pdi){
			return pdi.mBgColor;
		}

		static boolean isBoldFlg(PageDrawInfo pdi){
			return pdi.mBoldFlg;
		}
		static char[] getCharacter(PageDrawInfo pdi){
			return pdi.mCharacter;
		}
		static Paint getPaint(PageDrawInfo pdi){
			return pdi.mPaint;
		}
		static int getRotate(PageDrawInfo pdi){
			return pdi.mRotate;
		}
		static float getShiftX(PageDrawInfo pdi){
			return pdi.mShiftX;
		}
		static float getShiftY(PageDrawInfo pdi){
			return pdi.mShiftY;
		}
		static boolean isSyncFlg(PageDrawInfo pdi){
			return pdi.mSyncFlg;

		}
		static int getTextSize(PageDrawInfo pdi){
			return pdi.mTextSize;

		}
		static Typeface getTypeface(PageDrawInfo pdi){
			return pdi.mTypeface;

		}
		static int getX(PageDrawInfo pdi){
			return pdi.mX;
		}
		static int getY(PageDrawInfo pdi){
			return pdi.mY;
		}
	}

}
