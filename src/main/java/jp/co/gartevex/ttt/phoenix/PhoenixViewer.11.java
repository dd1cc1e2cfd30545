package jp.co.gartevex.ttt.phoenix;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import deployment.DeployTarget;
import jp.telbevo.reader.commonmenu.viewer.BaseViewer;
import jp.telbevo.reader.commonmenu.viewer.ViewerMenu;

public class PhoenixViewer extends BaseViewer {
	private boolean zoomEnabled = true;
	private View currentView;
    public ViewerMenu.Listener commonMenuListener;
    // Handler that posts delayed messages: message 1 re-enables the flag, message 2 moves the current page view.
    private class DelayHandler extends Handler {
		private boolean enabled = true;
		private int delayMillis;
		public DelayHandler(int delayMillis) {
			this.delayMillis = delayMillis;
		}
		public void restartTimer() {
			// Clearing any pending move first means repeated calls postpone it, so it runs once,
			// delayMillis after the last call.
			removeMessages(2);
			Message message = new Message();
			message.what = 2;
			sendMessageDelayed(message, delayMillis);
		}
		public void scheduleReset() {
			// Stays false until message 1 arrives; a message from an earlier call re-enables it
			// sooner.
			enabled = false;
			Message message = new Message();
			message.what = 1;
			sendMessageDelayed(message, delayMillis);
		}
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				enabled = true;
				break;
			case 2:
				if (currentView != null) {
					((PageView)currentView).moveTo(0f, 0f, true);
				}
				break;
			}
		}
		public boolean isEnabled() {
			return enabled;
		}
	}

	private void superDeploy(DeployTarget target) {
		super.deploy(target);
	}
}
