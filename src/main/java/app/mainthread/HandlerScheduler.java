/*
 * Runs actions on the thread of one Android Handler and adapts it to the r_2 scheduler contract.
 * Actions scheduled directly through c are posted as DelayedTask runnables, and each task is also
 * the handle that cancels itself. a() creates a HandlerWorker, which sends its tasks as messages
 * tagged with the worker itself, so disposing the worker removes all of them at once.
 */
package app.mainthread;

import android.os.Handler;
import android.os.Message;

import scheduler.r_2;

import k3.c_2;

import java.util.concurrent.TimeUnit;

final class HandlerScheduler extends r_2 {
    private final Handler handler;

    HandlerScheduler(Handler handler) {
        this.handler = handler;
    }

    @Override public r_2.b_2 a() {
        return new HandlerWorker(handler);
    }

    @Override public k3.b_2 c(Runnable run, long delay, TimeUnit unit) {
        if (run == null) throw new NullPointerException("run == null");
        if (unit == null) throw new NullPointerException("unit == null");

        run = C3.a_2.s(run);
        DelayedTask task = new DelayedTask(handler, run);
        // The task is posted without a token, so only its own dispose can cancel it; no bulk
        // removal covers it.
        handler.postDelayed(task, unit.toMillis(delay));
        return task;
    }

    private static final class HandlerWorker extends r_2.b_2 {
        private final Handler handler;

        private volatile boolean disposed;

        HandlerWorker(Handler handler) {
            this.handler = handler;
        }

        @Override public k3.b_2 c(Runnable action, long delayTime,
                TimeUnit unit) {
            if (action == null) throw new NullPointerException("run == null");
            if (unit == null) throw new NullPointerException("unit == null");

            if (disposed) {
                return c_2.a();
            }

            action = C3.a_2.s(action);

            DelayedTask task = new DelayedTask(handler, action);

            Message message = Message.obtain(handler, task);
            message.obj = this; // Used as token for batch disposal of this worker's runnables.

            handler.sendMessageDelayed(message, unit.toMillis(delayTime));

            // Checked a second time after sending. If dispose ran on another thread between the
            // first check and sendMessageDelayed, its token removal may have missed this message,
            // so the task is removed here.
            if (disposed) {
                handler.removeCallbacks(task);
                return c_2.a();
            }

            return task;
        }

        @Override public void dispose() {
            disposed = true;
            // Drops every queued message tagged with this worker, which covers each task it has
            // sent that has not started yet.
            handler.removeCallbacksAndMessages(this /* token */);
        }

        @Override public boolean isDisposed() {
            return disposed;
        }
    }

    private static final class DelayedTask implements Runnable,
            k3.b_2
    {
        private final Handler handler;
        private final Runnable task;

        private volatile boolean disposed;

        DelayedTask(Handler handler, Runnable task) {
            this.handler = handler;
            this.task = task;
        }

        @Override public void dispose() {
            disposed = true;
            // Removing its own callback only takes the task off the queue; a run already in
            // progress is not interrupted.
            handler.removeCallbacks(this);
        }

        @Override public boolean isDisposed() {
            return disposed;
        }

        @Override public void run() {
            try {
                task.run();
            } catch (Throwable t) {
                // Anything the action throws is caught and handed to C3.a_2.q, so it does not
                // escape into the Handler's message loop.
                C3.a_2.q(t);
            }
        }
    }
}
