/*
 * View that drives a native search across contents. The constructor creates a native instance and
 * stores its handle in the inherited heapPtr. searchAll runs a keyword search over an index and
 * address range and returns a SearchAllListInfo, and nextSearch continues it. Display settings,
 * bookmarks, gaiji data and short explanations go through further native calls, and destroy
 * releases the native side through JNI_finalize. Each native call is wrapped in try/catch that
 * forwards Exceptions to dispatchXmdfException and returns a fallback. The three check methods
 * return false without native calls.
 */
package jp.co.welrirel.android.xmdf;

import android.graphics.Canvas;
import android.graphics.Rect;

import jp.co.welrirel.android.xmdf.app.AbstractXmdfActivity;

/**
 *検索リストを表示する View です。
 */
public final class SearchListView extends XmdfViewer {
    static {
        System.loadLibrary("telbevo");
    }

    /**
     * The SETTING_SA_ values are distinct single bits from 0x01 to 0x100, so ORed together they
     * stay apart, e.g. SETTING_SA_DRAW_OUTPUT | SETTING_SA_DRAW_CACHE = 0x101.
     */
    public static final int SETTING_SA_DRAW_CACHE = 0x100;
    public static final int SETTING_SA_DRAW_OUTPUT = 0x01;

    /**
     * The XE_SA_ADD_ and XE_SA_OUT_TYPE_ groups reuse the same three bits (0x2000, 0x4000,
     * 0x8000), so a value alone does not show which group it came from.
     */
    public static final int XE_SA_ADD_NAME = 0x4000;
    public static final int XE_SA_ADD_NO_NAME = 0x8000;
    public static final int XE_SA_ADD_SHORT_NAME = 0x2000;
    public static final int XE_SA_OUT_TYPE_DATA = 0x2000;
    public static final int XE_SA_OUT_TYPE_DISP = 0x8000;
    public static final int XE_SA_OUT_TYPE_XML = 0x4000;

    public static final int SETTING_SA_CHAR_INFO = 0x08;
    public static final int SETTING_SA_CHAR_INFO_PREVIEW = 0x10;
    public static final int SETTING_SA_CALLBACK_FUNC = 0x20;

    public static final int SETTING_SA_PREVIEW_WINRECT = 0x04;
    public static final int SETTING_SA_RLIST_WINRECT = 0x02;
    public static final int SETTING_SA_SEARCH_MAX_COUNT = 0x40;
    public static final int SETTING_SA_CONTENTS_NAMES = 0x80;

    /**
     * コンストラクタです。
     */
    public SearchListView(){
        super();
        try{
        	// If JNI_initialize throws, heapPtr keeps whatever value super() left, and the failure
        	// is only reported.
        	heapPtr = JNI_initialize();
        } catch(final Exception e){
          AbstractXmdfActivity.getmXmdfUiBase().dispatchXmdfException(e);
        }
    }

    /**
     * APIがエラーを返却する場合は、XMDFラッパーでcatch(Exception e)して返却します。
     */
    public void closeBooks() {
		try {
		    // Passes -1 and false; closeBooksRemainCurrentIndex differs only in passing true for
		    // isReLoadContent.
		    JNI_closeBooks(-1, false);
		} catch (final Exception e) {
		  AbstractXmdfActivity.getmXmdfUiBase().dispatchXmdfException(e);
		}
    }

    public int closeBooks(final int index) {
		try {
    		// index goes in as the native contentStartAddress; the method returns -1 on every
    		// path, whatever the native call did.
    		JNI_closeBooks(index, false);
		} catch (final Exception e) {
		  AbstractXmdfActivity.getmXmdfUiBase().dispatchXmdfException(e);
		}
		return -1;
    }

    /**
     * Returns false with no native query, as do the two checks below.
     */
    public boolean checkSearchHitCount(){
    	return false;
    }

    public boolean checkSearchIsComplete() {
    	return false;
    }

    public boolean checkSearchIsOverMaxCount(){
    	return false;
    }

    public void closeBooksRemainCurrentIndex() {
		try {
		    JNI_closeBooks(-1, true);
		} catch (final Exception e) {
		  AbstractXmdfActivity.getmXmdfUiBase().dispatchXmdfException(e);
		}
    }

    @Override
    public void destroy() {
        try {
            // Releases the native side; exceptions are reported, not rethrown.
            JNI_finalize();
        } catch (final Exception e) {
          AbstractXmdfActivity.getmXmdfUiBase().dispatchXmdfException(e);
        }
    }

    protected void finalzie() {
    }

    public int getBookMark(final int kind, final int outbuf, final String dataname) {
		try {
		    // kind, outbuf and dataname are passed in that order; 0 is returned on failure.
		    return JNI_getBookMark(kind, outbuf, dataname);
		} catch (final Exception e) {
		  AbstractXmdfActivity.getmXmdfUiBase().dispatchXmdfException(e);
		}
		return 0;
    }

    public int[] getGaijiData(final String dataName, final int gaijibuf, final int size, final int bitCount , final int sejioCcount ) {
		try {
            return JNI_getGaijiData(dataName, gaijibuf, size, bitCount, sejioCcount);
		} catch (final Exception e) {
		  AbstractXmdfActivity.getmXmdfUiBase().dispatchXmdfException(e);
		}
		// Fallback is a one-element array, so reading index 0 gives 0 rather than failing.
		return new int[1];
    }

    public int getGaijiDataSize(final String dataName, final int resId, final int index) {
		try {
		    // Arguments are passed through in order; 0 on failure.
		    return JNI_getGaijiDataSize(dataName, resId, index);
		} catch (final Exception e) {
		  AbstractXmdfActivity.getmXmdfUiBase().dispatchXmdfException(e);
		}
		return 0;
    }

    public int getGaijiDataWidth(final String dataName, final int resId, final int size) {
		try {
		    // Arguments are passed through in order; 0 on failure.
		    return JNI_getGaijiDataWidth(dataName,resId, size);
		} catch (final Exception e) {
		  AbstractXmdfActivity.getmXmdfUiBase().dispatchXmdfException(e);
		}
		return 0;
    }

	public void getSearchStatus() {
		try {
		    // The int returned by JNI_getSearchStatus is discarded; this method returns nothing.
		    JNI_getSearchStatus();
		} catch (final Exception e) {
		  AbstractXmdfActivity.getmXmdfUiBase().dispatchXmdfException(e);
		}
	}

    public String getSimpleExplanation(final BookMark bookMark) {
		try {
    		return JNI_getSimpleExplanation(bookMark);
		} catch (final Exception e) {
		  AbstractXmdfActivity.getmXmdfUiBase().dispatchXmdfException(e);
		}
		// Fallback is a non-null String.
		return "";
    }

    public void nextSearch() {
		try {
		    JNI_nextSearch();
		} catch (final Exception e) {
		  AbstractXmdfActivity.getmXmdfUiBase().dispatchXmdfException(e);
		}
    }

    public SearchAllListInfo searchAll(final boolean isDelete, final String keyWord, final int sindex, final int eindex, final int startAddress, final int endAddress,
            final int searchInfo, final boolean isUseUpdateCache) {
		try {
		    // All eight arguments are forwarded unchanged, including the index range sindex to
		    // eindex and the address range startAddress to endAddress.
		    return JNI_searchAll(isDelete, keyWord, sindex, eindex, startAddress, endAddress, searchInfo,
   		            isUseUpdateCache);
		} catch (final Exception e) {
		  AbstractXmdfActivity.getmXmdfUiBase().dispatchXmdfException(e);
		}
		// On failure the caller gets a freshly constructed SearchAllListInfo, never null.
		return new SearchAllListInfo();
    }

    public void setActiveObject() {
        // Calls the six-argument superclass overload with every argument null.
        super.setActiveObject(null, null, null, null, null, null);
    }

    public void setSearchDisplaySetting(final long backgroundColor, final Canvas canvas, final Rect pageSize, final Rect redraw,
            final FontInfo choiceFontInfo, final FontInfo currentFontInfo, final int choicePos, final int fullText, final String[] dll,
            final boolean choiceAddress) {
		try {
		    // All ten display parameters, including the Canvas and both Rects, are handed to
		    // native code as given.
		    JNI_setSearchDisplaySetting(backgroundColor, canvas, pageSize, redraw, choiceFontInfo, currentFontInfo, choicePos, fullText,
                    dll, choiceAddress);
		} catch (final Exception e) {
		  AbstractXmdfActivity.getmXmdfUiBase().dispatchXmdfException(e);
		}
    }

    private native void JNI_closeBooks(int contentStartAddress, boolean isReLoadContent);

    private native void JNI_finalize();

    private native int JNI_getBookMark(int data, int dataSize, String strParam);

    private native int[] JNI_getGaijiData(String strParam, int resID, int bitCount, int param4, int param5);

    private native int JNI_getGaijiDataSize(String strParam, int GaijiCode, int resID);

    private native int JNI_getGaijiDataWidth(String strParam, int GaijiCode, int resID);

	private native int JNI_getSearchStatus();

    private native String JNI_getSimpleExplanation(BookMark bookMark);

    private native long JNI_initialize();

    private native void JNI_nextSearch();

    private native SearchAllListInfo JNI_searchAll(boolean isDelete, String keyWord, int sindex, int eindex, int startAddress,
            int endAddress, int info, boolean isUseUpdateCache);

    private native void JNI_setSearchDisplaySetting(long backgroundColor, Canvas canvas, Rect pageSize, Rect redraw,
            FontInfo choiceFontInfo, FontInfo currentFontInfo, int choicePos, int fullText, String[] dll, boolean choiceAddress);


}
