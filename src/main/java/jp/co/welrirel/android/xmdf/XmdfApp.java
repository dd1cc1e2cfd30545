/*
 * Static entry points for process-wide native setup and teardown. The int overload of
 * initializeAll calls native code without catching, the no-argument overload does nothing, and
 * destroyAll forwards Exceptions to dispatchXmdfException.
 */
package jp.co.welrirel.android.xmdf;

import jp.co.welrirel.android.xmdf.app.AbstractXmdfActivity;

public class XmdfApp {

	static {
		System.loadLibrary("telbevo");
	}

	public static void initializeAll(){
	}

	public static void initializeAll(int reserved){
		// No try/catch here, so any Exception from native initialization reaches the caller.
		JNI_InitializeAll(reserved);
	}
	private static native void JNI_InitializeAll(int reserved);

	public static void destroyAll(){
		try {
			JNI_finalizeAll();
		} catch (Exception e) {
			AbstractXmdfActivity.getmXmdfUiBase().dispatchXmdfException(e);
		}
	}
	private static native void JNI_finalizeAll();

}
