/*
 * Lets one thread wait for another's initialization through one shared CountDownLatch. The first
 * startLatch creates the latch and returns, and a second startLatch blocks until releaseLatch
 * counts it down. If releaseLatch runs before anyone waits, it drops the latch, so the next
 * startLatch begins again. Waiting happens outside the class lock, so releaseLatch can still take
 * that lock.
 */
package app.util;

import java.util.concurrent.CountDownLatch;

public abstract class InitLatch {
	public static CountDownLatch latch;
	private static boolean waiting;

	private static void awaitLatch(){
		CountDownLatch countDownLatch = latch;
		if(countDownLatch == null){
			LogUtil2.logVerbose("CountDownLatchUtil","CountDownLatch is null");
		} else {
			try {
				countDownLatch.await();
			} catch (InterruptedException e) {
				LogUtil2.logExceptionDetail(e);
			}
			synchronized (InitLatch.class) {
				waiting = false;
			}
		}
	}
	public static synchronized void releaseLatch(){
		CountDownLatch countDownLatch = latch;
		if (countDownLatch != null) {
			if(waiting){
				latch.countDown();
			} else {
				latch = null;
			}
		}
	}
	public static void startLatch(){
		boolean shouldAwait = false;
		synchronized (InitLatch.class) {
			if(latch == null){
				latch = new CountDownLatch(1);
			} else if(!waiting) {
				waiting = true;
				shouldAwait = true;
			} else {
				LogUtil2.logVerbose("CountDownLatchUtil", "not set CountDownLatch");
			}
		}
		if (shouldAwait) {
			awaitLatch();
		}
	}

}
