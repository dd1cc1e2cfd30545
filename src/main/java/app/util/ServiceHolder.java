/*
 * Lazily created singleton whose startSync restarts push handling through PushControl for the
 * given context.
 */
package app.util;

import android.content.Context;

import app.push.PushControl;

public class ServiceHolder {

	private static ServiceHolder instance = null;

	public static ServiceHolder getInstance() {
		if (instance == null) {
			instance = new ServiceHolder();
		}
		return instance;
	}

	public void startSync(Context context) {
		PushControl.restartPush(context);
	}
}
