/*
 * Runs submitted tasks one at a time in submission order: one core and maximum thread with an
 * unbounded LinkedBlockingQueue, so tasks wait in the queue rather than being rejected before
 * shutdown.
 */
package jp.co.welvimex.android.epubviewer.fxl.simpleepubviewer.util;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class OriginalThreadPoolExecutor extends ThreadPoolExecutor {

	private static final String LOG_TAG = OriginalThreadPoolExecutor.class.getSimpleName();

	public OriginalThreadPoolExecutor() {
		super(1, 1, 3000, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
	}

	@Override
	public void execute(final Runnable command) {
		super.execute(command);
	}

	@Override
	protected void terminated() {
		super.terminated();
		this.shutdown();
	}
}
