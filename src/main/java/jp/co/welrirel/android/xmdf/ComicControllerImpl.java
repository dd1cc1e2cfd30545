/*
 * Forwards the page-view open request and page-view level queries and changes to the native
 * library, keeping the handle given at construction. Each method reports exceptions to the
 * activity's dispatcher, and the getters return 0 when they fail.
 */
package jp.co.welrirel.android.xmdf;

import jp.co.welrirel.android.xmdf.app.AbstractXmdfActivity;

public class ComicControllerImpl implements ComicController {
	/**
	 * In BookView this is the handle held when getComicController first runs.
	 */
	private long heapPtr;

	static {
		System.loadLibrary("telbevo");
	}

	public ComicControllerImpl(long ptr){
		this.heapPtr = ptr;
	}

	private native void JNI_openPageView();
	private native int JNI_getPageViewLevelNum();
	private native int JNI_getPageViewLevel();
	private native void JNI_setPageViewLevel(int level);

	public int getPageViewLevel(){
		try{
			// 0 is the fallback for both getters, so a failure reads the same as level 0.
			return JNI_getPageViewLevel();
		}catch(Exception e){
			AbstractXmdfActivity.getmXmdfUiBase().dispatchXmdfException(e);
			return 0;
		}
	}

	public int getPageViewLevelNum(){
		try{
			return JNI_getPageViewLevelNum();
		}catch(Exception e){
			AbstractXmdfActivity.getmXmdfUiBase().dispatchXmdfException(e);
			return 0;
		}
	}

	public void openPageView(){
		try{
			JNI_openPageView();
		}catch(Exception e){
			AbstractXmdfActivity.getmXmdfUiBase().dispatchXmdfException(e);
		}
	}

	public void setPageViewLevel(int level){
		try{
			JNI_setPageViewLevel(level);
		}catch(Exception e){
			AbstractXmdfActivity.getmXmdfUiBase().dispatchXmdfException(e);
		}
	}

}
