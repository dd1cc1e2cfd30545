/*
 * Forwards key presses for a book view to native code: each press method calls one native, reports
 * any exception to the activity's dispatcher and returns a fixed fallback. Page-up and page-down
 * do more: they clear XmdfPageDrawInfos before the move, then reset the zoom text background color
 * and call pageMoved with the current font direction. The diagonal key methods return false
 * without calling native code.
 */
package jp.co.welrirel.android.xmdf;

import jp.co.welrirel.android.xmdf.app.AbstractXmdfActivity;
import jp.co.welrirel.android.xmdf.depend.XmdfPageDrawInfos;

public class KeyControllerImpl implements KeyController {
	/**
	 * Native handle supplied to the constructor; the natives take no handle argument of their own.
	 */
	private long heapPtr;

	private native int JNI_checkDirectionKey();
	private native void JNI_pressClearKey();
	private native boolean JNI_pressUpKey(boolean arg1, boolean arg2, int arg3);
	private native boolean JNI_pressLeftKey(boolean arg1, boolean arg2, int arg3);
	private native boolean JNI_pressRigthKey(boolean arg1, boolean arg2, int arg3);
	private native boolean JNI_pressDownKey(boolean arg1, boolean arg2, int arg3);
	private native void JNI_pressEnterKey();
	private native boolean JNI_pressPageDownKey(boolean arg1, boolean arg2);
	private native boolean JNI_pressPageUpKey(boolean arg1, boolean arg2);
	private native boolean JNI_pressLineUpKey(boolean arg1, boolean arg2);
	private native boolean JNI_pressLineDownKey(boolean arg1, boolean arg2);
	private native boolean JNI_pressSlideUpKey(boolean arg1, boolean arg2);
	private native boolean JNI_pressSlideDownKey(boolean arg1, boolean arg2);
	private native boolean JNI_pressPrevIndexKey(boolean arg1, boolean arg2);
	private native boolean JNI_pressNextIndexKey(boolean arg1, boolean arg2);

	static {
		// Same library as BookView and ComicControllerImpl; it must be loaded before any of this
		// class's natives run.
		System.loadLibrary("telbevo");
	}

	public KeyControllerImpl(long ptr){
		this.heapPtr = ptr;
	}

	public int checkDirectionKey() {
		try{
			return JNI_checkDirectionKey();
		}catch(Exception e){
			AbstractXmdfActivity.getmXmdfUiBase().dispatchXmdfException(e);
			// 0 is the failure value of checkDirectionKey.
			return 0;
		}
	}

	public EventExecInfo getEnterKeyEvent() {
		return null;
	}

	public void pressClearKey() {
		try{
			JNI_pressClearKey();
		}catch(Exception e){
			AbstractXmdfActivity.getmXmdfUiBase().dispatchXmdfException(e);
		}
	}

	public boolean pressDownKey(boolean flag1, boolean flag2, int iRepeatCount)  {
		try{
			// The flags and iRepeatCount pass through unchanged; on failure this returns true, the
			// same fallback used by every movement key here.
			return JNI_pressDownKey(flag1, flag2, iRepeatCount);
		}catch(Exception e){
			AbstractXmdfActivity.getmXmdfUiBase().dispatchXmdfException(e);
		}
		return true;
	}

	public int pressEnterKey() {
		try{
			JNI_pressEnterKey();
		}catch(Exception e){
			AbstractXmdfActivity.getmXmdfUiBase().dispatchXmdfException(e);
		}
		// The result is 1 whether or not the native call succeeded.
		return 1;
	}

	public boolean pressLeftDownKey(boolean flag1, boolean flag2,
			int iRepeatCount) {
		// Diagonal keys return false with no native call; pressLeftUpKey, pressRightDownKey and
		// pressRightUpKey do the same.
		return false;
	}

	public boolean pressLeftKey(boolean flag1, boolean flag2, int iRepeatCount) {
		try{
			return JNI_pressLeftKey(flag1, flag2, iRepeatCount);
		}catch(Exception e){
			AbstractXmdfActivity.getmXmdfUiBase().dispatchXmdfException(e);
		}
		return true;
	}

	public boolean pressLeftUpKey(boolean flag1, boolean flag2, int iRepeatCount) {
		return false;
	}

	public boolean pressLineDownKey(boolean flag1, boolean flag2){
		try{
			return JNI_pressLineDownKey(flag1, flag2);
		}catch(Exception e){
			AbstractXmdfActivity.getmXmdfUiBase().dispatchXmdfException(e);
		}
		return true;
	}

	public boolean pressLineUpKey(boolean flag1, boolean flag2){
		try{
			return JNI_pressLineUpKey(flag1, flag2);
		}catch(Exception e){
			AbstractXmdfActivity.getmXmdfUiBase().dispatchXmdfException(e);
		}
		return true;
	}

	public boolean pressNextIndexKey(boolean flag1, boolean flag2){
		try{
			return JNI_pressNextIndexKey(flag1, flag2);
		}catch(Exception e){
			AbstractXmdfActivity.getmXmdfUiBase().dispatchXmdfException(e);
		}
		return true;
	}

	public boolean pressPageDownKey(boolean flag1, boolean flag2)  {
		// Cleared before the move, so no draw info recorded before this press survives it.
		XmdfPageDrawInfos.clear();
		boolean ret = pressPageDownKeyImpl(flag1, flag2);
		// These run after pressPageDownKeyImpl even when it failed and returned its fallback true,
		// so the UI is refreshed on every call; getFontInfo must not return null here.
		AbstractXmdfActivity.getmXmdfUiBase().setZoomTextBackGroundColor();
		AbstractXmdfActivity.getmXmdfUiBase().pageMoved(AbstractXmdfActivity.getmXmdfUiBase().getFontInfo().getDirection());
		return ret;
	}

	/**
	 * Public, so a page move can be made without the draw-info clear and UI refresh that
	 * pressPageDownKey adds.
	 */
	public boolean pressPageDownKeyImpl(boolean flag1, boolean flag2) {
		try{
			return JNI_pressPageDownKey(flag1, flag2);
		}catch(Exception e){
			AbstractXmdfActivity.getmXmdfUiBase().dispatchXmdfException(e);
		}
		return true;
	}

	public boolean pressPageUpKey(boolean flag1, boolean flag2) {
		// Same sequence as pressPageDownKey: clear, move, then recolor and report the page move
		// with the font direction.
		XmdfPageDrawInfos.clear();
		boolean ret = pressPageUpKeyImpl(flag1, flag2);
		AbstractXmdfActivity.getmXmdfUiBase().setZoomTextBackGroundColor();
		AbstractXmdfActivity.getmXmdfUiBase().pageMoved(AbstractXmdfActivity.getmXmdfUiBase().getFontInfo().getDirection());
		return ret;
	}

	public boolean pressPageUpKeyImpl(boolean flag1, boolean flag2) {
		try{
			return JNI_pressPageUpKey(flag1, flag2);
		}catch(Exception e){
			AbstractXmdfActivity.getmXmdfUiBase().dispatchXmdfException(e);
			// Returns true from inside the catch, giving the same fallback as the other keys.
			return true;
		}
	}

	public boolean pressPrevIndexKey(boolean flag1, boolean flag2) {
		try{
			return JNI_pressPrevIndexKey(flag1, flag2);
		}catch(Exception e){
			AbstractXmdfActivity.getmXmdfUiBase().dispatchXmdfException(e);
		}
		return true;
	}

	public boolean pressRightDownKey(boolean flag1, boolean flag2,
			int iRepeatCount) {
		return false;
	}

	public boolean pressRightKey(boolean flag1, boolean flag2, int iRepeatCount) {
		try{
			// The native is named JNI_pressRigthKey; renaming either side breaks the JNI binding.
			return JNI_pressRigthKey(flag1, flag2, iRepeatCount);
		}catch(Exception e){
			AbstractXmdfActivity.getmXmdfUiBase().dispatchXmdfException(e);
		}
		return true;
	}

	public boolean pressRightUpKey(boolean flag1, boolean flag2,
			int iRepeatCount) {
		return false;
	}

	public boolean pressSlideDownKey(boolean flag1, boolean flag2) {
		try{
			return JNI_pressSlideDownKey(flag1, flag2);
		}catch(Exception e){
			AbstractXmdfActivity.getmXmdfUiBase().dispatchXmdfException(e);
		}
		return true;
	}

	public boolean pressSlideUpKey(boolean flag1, boolean flag2) {
		try{
			return JNI_pressSlideUpKey(flag1, flag2);
		}catch(Exception e){
			AbstractXmdfActivity.getmXmdfUiBase().dispatchXmdfException(e);
		}
		return true;
	}

	public boolean pressUpKey(boolean flag1, boolean flag2, int iRepeatCount) {
		try{
			return JNI_pressUpKey(flag1, flag2, iRepeatCount);
		}catch(Exception e){
			AbstractXmdfActivity.getmXmdfUiBase().dispatchXmdfException(e);
		}
		return true;
	}
}
