/*
 * Reads and sets a sound status value and a mute flag through native methods. Each call is wrapped
 * in try/catch that reports Exceptions through dispatchXmdfException. On failure the getters fall
 * back to 0 and false.
 */
package jp.co.welrirel.android.xmdf;

import jp.co.welrirel.android.xmdf.app.AbstractXmdfActivity;

/**
 * SoundControllerの実装クラスです。
 * 
 */
public class SoundControllerImpl implements SoundController {

    static {
        System.loadLibrary("telbevo");
    }

    /**
     * Handle stored by the constructor and not changed afterwards by Java code here.
     */
    private long heapPtr;

    public SoundControllerImpl(final long heapPtr){
        super();
        this.heapPtr = heapPtr;
    }

    /**
     * APIがエラーを返却する場合は、XMDFラッパーでcatch(Exception e)して返却します。
     */

    @Override
    public int getSoundInfo() {
        try {
            // The native int status is returned as is.
            return JNI_getSoundInfo();
        } catch(final Exception e){
          AbstractXmdfActivity.getmXmdfUiBase().dispatchXmdfException(e);
        }
        // A failure returns 0, which callers cannot tell apart from a native status of 0.
        return 0;
    }

    @Override
    public boolean getSoundMute() {
        try {
            return JNI_getSoundMute();
        } catch(final Exception e){
          AbstractXmdfActivity.getmXmdfUiBase().dispatchXmdfException(e);
        }
        // A failure returns false, the same as "not muted" from native code.
        return false;
    }

    @Override
    public void setSoundInfo(final int status) {
        try {
            // status goes to native code unchanged, with no range check in Java.
            JNI_setSoundInfo(status);
        } catch(final Exception e){
          AbstractXmdfActivity.getmXmdfUiBase().dispatchXmdfException(e);
        }
    }

    @Override
    public void setSoundMute(final boolean mute) {
        try {
            JNI_setSoundMute(mute);
        } catch(final Exception e){
          AbstractXmdfActivity.getmXmdfUiBase().dispatchXmdfException(e);
        }
    }

    private native int JNI_getSoundInfo();

    private native boolean JNI_getSoundMute();

    private native void JNI_setSoundInfo(int status);

    private native void JNI_setSoundMute(boolean mute);


}
