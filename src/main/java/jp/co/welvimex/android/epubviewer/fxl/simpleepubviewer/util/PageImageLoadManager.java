package jp.co.welvimex.android.epubviewer.fxl.simpleepubviewer.util;

import android.app.Activity;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import jp.co.welvimex.android.epubviewer.fxl.simpleepubviewer.adapter.FxlPagerAdapter;

/**
 * Runs the page image loads one at a time, in the order asked, on a worker thread. A load already
 * waiting for the same page and quality is not asked twice. Must be called on the UI thread.
 */
public class PageImageLoadManager {

	private final Activity mActivity;
	private final FxlPagerAdapter mAdapter;
	private final ImageLoadThread.ImageLoadCompleteListener mListener;
	/** loads asked and not yet finished, by page */
	private final Map<Page, List<Task>> mTasks = new IdentityHashMap<Page, List<Task>>();
	private OriginalThreadPoolExecutor mExecutor;

	public PageImageLoadManager(Activity activity, FxlPagerAdapter adapter,
			ImageLoadThread.ImageLoadCompleteListener listener) {
		mActivity = activity;
		mAdapter = adapter;
		mListener = listener;
	}

	public void addImageLoadThread(Page page, Page.QualityType quality) {
		synchronized (mTasks) {
			List<Task> tasks = mTasks.get(page);
			if (tasks == null) {
				tasks = new ArrayList<Task>();
				mTasks.put(page, tasks);
			} else {
				for (Task task : tasks) {
					if (task.mQuality == quality && !task.mStarted) {
						return;
					}
				}
			}
			Task task = new Task(page, quality, new ImageLoadThread(mActivity, mAdapter, page, mListener, quality));
			tasks.add(task);
			if (mExecutor == null) {
				mExecutor = new OriginalThreadPoolExecutor();
			}
			mExecutor.execute(task);
		}
	}

	/**
	 * Halts the page's loads; those still waiting are dropped.
	 */
	public void stopImageLoadThread(Page page) {
		synchronized (mTasks) {
			List<Task> tasks = mTasks.remove(page);
			if (tasks != null) {
				for (Task task : tasks) {
					task.mThread.halt();
					if (mExecutor != null) {
						mExecutor.remove(task);
					}
				}
			}
		}
	}

	/**
	 * Halts every load and ends the worker thread; the next load starts a new one.
	 */
	public void stopAllTasks() {
		synchronized (mTasks) {
			for (List<Task> tasks : mTasks.values()) {
				for (Task task : tasks) {
					task.mThread.halt();
				}
			}
			mTasks.clear();
			if (mExecutor != null) {
				mExecutor.shutdownNow();
				mExecutor = null;
			}
		}
	}

	private void finished(Task task) {
		synchronized (mTasks) {
			List<Task> tasks = mTasks.get(task.mPage);
			if (tasks != null) {
				tasks.remove(task);
				if (tasks.isEmpty()) {
					mTasks.remove(task.mPage);
				}
			}
		}
	}

	private class Task implements Runnable {
		final Page mPage;
		final Page.QualityType mQuality;
		final ImageLoadThread mThread;
		volatile boolean mStarted;

		Task(Page page, Page.QualityType quality, ImageLoadThread thread) {
			mPage = page;
			mQuality = quality;
			mThread = thread;
		}

		@Override
		public void run() {
			mStarted = true;
			try {
				mThread.run();
			} finally {
				finished(this);
			}
		}
	}
}
