/*
 * Supplies the reader library with font data through one shared instance. Callers register font
 * names with file paths; each Typeface is loaded from its file on first use. getReviseSize and
 * getBaseLine first map the requested name to a registered font or a fallback and clear the caches
 * when the result changes. For a size not yet cached, they shrink a Paint's text size until one
 * line's height fits the requested size. The fitted size and its baseline are cached under the
 * requested size. A static table maps the body/other part and the font kind to a generic family
 * chosen from FontPreference. fontLockStart runs one update and then freezes updates until
 * fontLockEnd.
 */
package jp.co.welrirel.android.xmdf.depend;

import app.preference.FontPreference;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextUtils;

import app.util.TukushiFonts;

import java.io.File;
import java.util.ArrayList;
import java.util.ResourceBundle;

/**
 * XMDFライブラリが参照するフォント情報を管理し、そのインターフェースを提供するクラスです。<br>
 */
public class XmdfFontInfo {

	/**
	 * 文字サイズ最大値
	 */
	private static final int MAX_FONT_SIZE = 256;

	/**
	 * 文字サイズ最小値
	 */
	private static final int MIN_FONT_SIZE = 8;

	/**
	 * Caps the shrink loop; each pass lowers the size by 1, so 255 passes take 256 down to 1.
	 */
	private static final int FONT_REVISE_MAX_CONT = 255;
	/**
	 * Arrays are indexed directly by font size, so 257 slots cover 0..256; the clamp keeps reads
	 * and writes in 8..256.
	 */
	private static final int FONT_SIZE_LIST_NUM = MAX_FONT_SIZE + 1;
	/**
	 * Marks a size whose values are not yet computed; the float baseline array holds it as -1.0f
	 * and still compares equal.
	 */
	private static final int FONT_SIZE_LIST_INIT = -1;

	/**
	 * ゴシック体。（XMDFスレッドで参照されるので変更しないこと）
	 */
	public static final int FONT_GOTHIC = 2;

	/**
	 * 明朝体。（XMDFスレッドで参照されるので変更しないこと）
	 */
	public static final int FONT_MINCHOU = 1;

	/**
	 * フォントなし。（XMDFスレッドで参照されるので変更しないこと）
	 */
	public static final int FONT_NOTHING = 0;
	
	public static final int PART_BODY = 0;
	public static final int PART_OTHER = 1;

    /**
     * Rows are PART_BODY and PART_OTHER, columns FONT_NOTHING, FONT_MINCHOU and FONT_GOTHIC
     * (0..2); rebuilt on every initSizeArray.
     */
    private static String[][] mFontTable;
    
    /*
     * フォント識別情報
     * [0]明朝体
     * [1]ゴシック体
     */
    public static String FONT_NAME_MINCHO = ResourceBundle.getBundle("jp.telbevo.reader.resources.resources").getString("TUKUSHI_MINCHO_FONTNAME").trim();
    public static String FONT_NAME_GOTHIC = ResourceBundle.getBundle("jp.telbevo.reader.resources.resources").getString("TUKUSHI_GOTHIC_FONTNAME").trim();
    public static final String FONTNAME_SERIF = "serif";
    public static final String FONTNAME_SANS_SERIF = "sans-serif";
	/**
	 * Each specific font name is followed by its generic family.
	 */
	public static final String[] FILENAME_USER_FONTNAME = 
		{	FONT_NAME_MINCHO, FONTNAME_SERIF, 
			FONT_NAME_GOTHIC, FONTNAME_SANS_SERIF };
	
	// 問題ないレベルなので排他制御は無視した。
	private FontFileSetList mFontFileSetList = new FontFileSetList();
	
	private int[] mReviseFontSizeList = new int[FONT_SIZE_LIST_NUM];
	private float[] mBaseLineList = new float[FONT_SIZE_LIST_NUM];

	private int mFontReviseSize;
	private float mBaseLine;
	private int mConter;

	private String mSettingFontName = "";
	private String mUsableFontName = null;
	private Paint mPaint = new Paint();
	/**
	 * While false, upDate and upDateSettingFontName return at once, so the getters read whatever
	 * is cached, which is -1 for a size never computed.
	 */
	private boolean mFontUpdateFlag = true;
	private Typeface mSettingTypeface;
	private Context mContext = null;
	private Paint.FontMetrics mMetrics;


	private static XmdfFontInfo mInstance = new XmdfFontInfo();

	private XmdfFontInfo() {
		initSizeArray();
		clearTypeface();
	}
	
    /**
     * 指定された値が、範囲内かどうかをチェックする。範囲外の場合は 対応した範囲内の値を返す。
     * 
     * @param idx
     *            チェックする値
     * @return チェックした値
     */
    private int checkFontIdxBounds (int idx) {
        // Clamps to 8..256, e.g. 300 becomes 256 and 4 becomes 8.
        if (idx > MAX_FONT_SIZE) {
            idx = MAX_FONT_SIZE;
        } else if (idx < MIN_FONT_SIZE) {
            idx = MIN_FONT_SIZE;
        }
        return idx;
    }	
	
	private void clearTypeface() {
		mSettingTypeface = null;
	}
	
	private float getBaseLineFromList(int idx) {
		idx = checkFontIdxBounds(idx);
		return mBaseLineList[idx];
	}
	
	/**
	 * body picks the row; part must be a FONT_* value (0..2).
	 */
	public static final String getFontTableValue(boolean body, int part) {
		int idx;
		if(body) {
			idx = PART_BODY;
		} else {
			idx = PART_OTHER;
		}
		return mFontTable[idx][part];
	}
	
	public static XmdfFontInfo getInstace() {
		return mInstance;
	}
	
	private int getReviseFontSizeFromList(int idx) {
		idx = checkFontIdxBounds(idx);
		return mReviseFontSizeList[idx];
	}
	
	public static void init() {
		if(mInstance == null) {
			mInstance = new XmdfFontInfo();
		} else {
			mInstance.initSizeArray();
			mInstance.clearTypeface();
		}
	}

	/**
	 * Clears both caches and rebuilds the family table from the preferred font. E.g. with Mincho
	 * preferred every cell is serif, except other/Gothic, which is sans-serif only when the
	 * selection is ALL. A preference matching neither name leaves the cells null.
	 */
	private void initSizeArray() {
		for (int i = 0; i < FONT_SIZE_LIST_NUM; i++) {
			mReviseFontSizeList[i] = FONT_SIZE_LIST_INIT;
			mBaseLineList[i] = FONT_SIZE_LIST_INIT;
		}
		mFontTable = new String[2][3];
		FontPreference fontPreference = FontPreference.getInstance();
		String fontName = fontPreference.getFontName();
		if(fontName.equals(FONT_NAME_MINCHO)) {
			mFontTable[PART_BODY][FONT_MINCHOU] = FONTNAME_SERIF;
			mFontTable[PART_BODY][FONT_GOTHIC] = FONTNAME_SERIF;
			mFontTable[PART_BODY][FONT_NOTHING] = FONTNAME_SERIF;
			mFontTable[PART_OTHER][FONT_NOTHING] = FONTNAME_SERIF;
			mFontTable[PART_OTHER][FONT_MINCHOU] = FONTNAME_SERIF;
			if(TukushiFonts.getSelection() == TukushiFonts.FontSelection.ALL) {
				mFontTable[PART_OTHER][FONT_GOTHIC] = FONTNAME_SANS_SERIF;
			} else {
				mFontTable[PART_OTHER][FONT_GOTHIC] = FONTNAME_SERIF;
			}
		} else if(fontName.equals(FONT_NAME_GOTHIC)) {
			mFontTable[PART_BODY][FONT_MINCHOU] = FONTNAME_SANS_SERIF;
			mFontTable[PART_BODY][FONT_GOTHIC] = FONTNAME_SANS_SERIF;
			mFontTable[PART_BODY][FONT_NOTHING] = FONTNAME_SANS_SERIF;
			mFontTable[PART_OTHER][FONT_NOTHING] = FONTNAME_SANS_SERIF;
			if(TukushiFonts.getSelection() == TukushiFonts.FontSelection.ALL) {
				mFontTable[PART_OTHER][FONT_MINCHOU] = FONTNAME_SERIF;
			} else {
				mFontTable[PART_OTHER][FONT_MINCHOU] = FONTNAME_SANS_SERIF;
			}
			mFontTable[PART_OTHER][FONT_GOTHIC] = FONTNAME_SANS_SERIF;
		}
	}

	private void setBaseLineToList(int idx, float baseLine) {
		idx = checkFontIdxBounds (idx);
		mBaseLineList[idx] = baseLine;
	}

	private void setReviseFontSizeToList(int idx, int size) {
		idx = checkFontIdxBounds (idx);
		mReviseFontSizeList[idx] = size;
	}
	
	private void upDate(String fontName, int fontSize) {

		if (!mFontUpdateFlag) {
			return;
		}

		upDateSettingFontName(fontName);

		// すでに登録済みなら何もしない
		if ((getReviseFontSizeFromList(fontSize) != FONT_SIZE_LIST_INIT)
			&& (getBaseLineFromList(fontSize) != FONT_SIZE_LIST_INIT)) {
			return;
		}

		if (mPaint.getTypeface() != mSettingTypeface) {
			mPaint.setTypeface(mSettingTypeface);
		}
		mPaint.setAntiAlias(true);

		mFontReviseSize = fontSize;

		// 行の高さが指定サイズに収まるまで文字サイズを縮める
		for(mConter = 0; mConter < FONT_REVISE_MAX_CONT; mConter++) {
			mPaint.setTextSize(mFontReviseSize);

			mMetrics = mPaint.getFontMetrics();
			float size = mMetrics.descent  // y の下方
					- mMetrics.ascent  		// y の上方
					- mMetrics.leading			// 行間
					;
			if(size <= fontSize) {
				break;
			} else {
				mFontReviseSize -= 1;
				// Never goes below 1, even if no size fits.
				if(mFontReviseSize > 0) {
					continue;
				} else {
					mFontReviseSize = 1;
					break;
				}
			}
		}
		// The metrics are from the last size tried. The larger of ascent and top is kept; both are
		// usually negative offsets up from the baseline, e.g. top -22 and ascent -19 give -19.
		if(mMetrics.ascent < mMetrics.top) {
			mBaseLine = mMetrics.top;
		} else {
			mBaseLine = mMetrics.ascent;
		}

		// Stored under the requested size, not the fitted one, so later calls with the same
		// request hit the cache.
		setReviseFontSizeToList(fontSize, mFontReviseSize);	// 対応変換値格納処理
		setBaseLineToList(fontSize, mBaseLine);				// ベースライン位置格納処理

	}

	/**
	 * UpDate対象フォント名をフイールドに設定するメソッド。
	 * フォント名が変化したことを検知するとすべてのリストを破棄
	 * 失敗時には失敗時用の名前を設定する。
	 * @param fontName
	 */
	private void upDateSettingFontName(String fontName) {
		
		if (!mFontUpdateFlag) {
			return;
		}
		
		// A null name counts as unchanged when the current name is empty; once a typeface exists,
		// a repeat name skips all work.
		if (((fontName == null) && (mSettingFontName.equals("")) && (mSettingTypeface != null))
			|| ((fontName != null) && (fontName.equals(mSettingFontName)) && (mSettingTypeface != null))) {
			return;
		}

		// 指定されたフォント名が正常に使用できるかいなか確認
        if (mFontFileSetList.isContainsFontName(fontName)) {
        	mUsableFontName = fontName;
        }
        else {
        	// 使用できるフォントがありませんでした。
        	String name = FontPreference.getInstance().getFontName();
        	if(name.equals(FONT_NAME_GOTHIC)) {
        		mUsableFontName = FONTNAME_SANS_SERIF;
        	} else if(name.equals(FONT_NAME_MINCHO)) {
        		mUsableFontName = FONTNAME_SERIF; 
        	} else {
        		mUsableFontName = "";
        	}           
        }
        // Sizes and baselines depend on the font, so a name change clears every cached entry.
        if(!mUsableFontName.equals(mSettingFontName)) {
        	mSettingFontName = mUsableFontName;
        	initSizeArray();
        }
        
        mSettingTypeface = mFontFileSetList.getTypefaceFromList(mSettingFontName);
        
	}

	/**
	 * Lookups scan in insertion order and stop at the first match, so with duplicate names the
	 * earliest entry wins. mArraySize is refreshed after every add and remove.
	 */
	private class FontFileSetList {
		private ArrayList<FontFileSet> mList = new ArrayList<FontFileSet>();
        private int mArraySize;
        
        public void add(String fontName, String fontPath) {
        	mList.add(new FontFileSet(fontName, fontPath));
        	mArraySize = mList.size();
        }
        
        public void clearFontFileList(String fontFileName) {
            for(int i=0;i< mList.size();i++) {
                if(FontFileSet.getFontName(mList.get(i)).equals(fontFileName)) {
                	// Stepping i back re-checks the element that shifted into the removed slot.
                	mList.remove(i--);
                }
            }
            mArraySize = mList.size();
        }
        
        public int getIdxByFontName(String fileName) {
            
            if(fileName == null) {
            	return -1;
            }
            
            for(int i=0;i<mArraySize;i++) {
                if( (fileName.equals(FontFileSet.getFontName(mList.get(i)))) ) {
                    return i;
                }
            }
            return -1;
        }

        private FontFileSet getFontFileSetByName(String fontPath) {
            int idx = getIdxByFontName(fontPath);
            if(idx != -1) {
                return mList.get(idx);
            }
            return null;
        }

        public int size() {
            return mArraySize;
        }
        
        public Typeface getTypefaceFromList(String path) {
        	if(isContainsFontName(path)) {
        		return FontFileSet.getTypefaceFrom(getFontFileSetByName(path));
        	}
        	return Typeface.DEFAULT;
        }
        
        public boolean isContainsFontName(String fontName) {
        	return (getIdxByFontName(fontName) != -1);
        }
	}
	
	/**
	 * フォントファイルとフォント名の関係を表すオブジェクト
	 *
	 */
	private class FontFileSet {
        private String mFontName;                // フォントファイルの名前
        private String mFontFilePath;            // フォントのフルパス
        private Typeface mTypeface;

        static String getFontName(FontFileSet fontFileSet) {
        	return fontFileSet.mFontName;
        }
        
		static Typeface getTypefaceFrom(FontFileSet fontFileSet) {
			return fontFileSet.getTypeface();
		}

        private FontFileSet(String fontName, String fontPath) {
            mFontName = fontName;
            mFontFilePath = fontPath;
        }

        /**
         * 成功時のみ Typeface を更新
         */
        private Typeface getTypeface() {
			if (mTypeface == null) {
				if(!TextUtils.isEmpty(mFontFilePath)) {
					File file = new File(mFontFilePath);
					if(file.exists()) {
						mTypeface = Typeface.createFromFile(file);
						if(mTypeface != null) {
							return mTypeface;
						}
					}
				}
				mTypeface = Typeface.DEFAULT;
			}
            return mTypeface;
        }
	}
	
	/**
	 * 指定フォント使用中の処理中断保留のためのロックを開始
	 * UpDateを保留処理とする 
	 * @param fontName
	 * @param fontSize
	 */
	public void fontLockStart(String fontName, int fontSize) {
		upDate(fontName, fontSize);
		mFontUpdateFlag = false;
	}

    /**
     * Fixes only the font name and typeface; no size is measured.
     */
    public void fontLockStart(String fontName) {
        upDateSettingFontName(fontName);
        mFontUpdateFlag = false;	
    }

	/**
	 * リストにAdd
	 * @param fontName
	 * @param fontPath
	 */
	public void addFontFileSetList(String fontName, String fontPath) {
		mFontFileSetList.add(fontName,fontPath);
	}

	public void clearFontFileSetList(String fontFileName) {
		mFontFileSetList.clearFontFileList(fontFileName);
	}

	/**
	 * フォントのロック解除
	 * 次回のアップデート処理の準備を行う
	 */
	public void fontLockEnd() {
		mFontUpdateFlag = true;
	}

	/**
	 * ベースライン取得
	 * @param fontName
	 * @param fontSize
	 * @return
	 */
	public float getBaseLine(String fontName, int fontSize) {
		upDate(fontName, fontSize);
		return getBaseLineFromList(fontSize);
	}

	/**
	 * フォントの「等幅」フラグを取得するダミーメソッド。
     * 常にtrueを返す事とする。
	 * @param fontName
	 */
	public boolean getFontPitchFlag(String fontName) {
        return true;
	}

	public int getReviseSize(String fontName, int fontSize) {
		upDate(fontName, fontSize);
		return getReviseFontSizeFromList(fontSize);
	}

	/**
	 * フォントタイプフェースの保持引数に指定された、
	 * フォントファイルに対応したものを返す。
	 * @return
	 */
	public Typeface getTypeface(String path) {
		// The argument is treated as a font name, not a file path; the returned typeface follows
		// the fallback rules of upDateSettingFontName.
		upDateSettingFontName(path);
		return mSettingTypeface;
	}

	/**
	 * フォント取得可能確認
	 * @param fontList フォントリスト
	 * @return 取得可能フォント ( 該当なしの場合は　NULLが戻る )
	 */
	public String getUsableFontName(String fontList) {

		if (TextUtils.isEmpty(fontList)) {
			return null;
		}

		// Names are not trimmed, so in "A, B" the second name looked up is " B". The first
		// registered name in list order is returned.
		String []fontName = fontList.split(",");

		// 指定されたフォントのファイルが正常に取得できるかいなか確認
		for (int count = 0; count < fontName.length; count++) {
			if (fontName[count] != null) {
				if(mFontFileSetList.isContainsFontName(fontName[count])) {
					return fontName[count];
				}
			}
		}

		return null;
	}

	public boolean isAlreadySet() {
		// True once at least one font is registered.
		return mFontFileSetList.size() != 0;
	}

	public void setContext(Context context) {
		mContext = context;
	}
}
