/*
 * Runs tasks on workers that concrete subclasses create. Each direct schedule call makes a fresh
 * Worker, passes the task through RxJavaPlugins.onSchedule, wraps it in a ScheduledRunnable and
 * schedules that, returning the wrapper as handle. The wrapper disposes its worker once the task
 * ends.
 */
package scheduler;

import java.util.concurrent.TimeUnit;

import disposables.Disposable;
import schedulers.QueueDisposable;

public abstract class Scheduler {
    /**
     * Minutes from the rx2.scheduler.drift-tolerance system property, default 15, held as
     * nanoseconds: 900,000,000,000.
     */
    static final long driftToleranceNanos = TimeUnit.MINUTES.toNanos(Long.getLong("rx2.scheduler.drift-tolerance", 15).longValue());

    public abstract Worker createWorker();

    public Disposable scheduleDirect(Runnable run) {
        return scheduleDirectDelayed(run, 0L, TimeUnit.NANOSECONDS);
    }

    public Disposable scheduleDirectDelayed(Runnable run, long delay, TimeUnit unit) {
        Worker w = createWorker();
        Runnable decoratedRun = plugins.RxJavaPlugins.onSchedule(run);
        ScheduledRunnable sr = new ScheduledRunnable(decoratedRun, w);
        w.scheduleDelayed(sr, delay, unit);
        return sr;
    }

    static final class ScheduledRunnable implements Disposable, Runnable {
        Thread runner;
        final Runnable decoratedRunnable;
        final Worker worker;

        ScheduledRunnable(Runnable decoratedRunnable, Worker worker) {
            this.decoratedRunnable = decoratedRunnable;
            this.worker = worker;
        }

        @Override
        public void run() {
            this.runner = Thread.currentThread();
            try {
                this.decoratedRunnable.run();
            } finally {
                dispose();
                this.runner = null;
            }
        }

        @Override
        public void dispose() {
            // Disposing from the runner thread itself only shuts the worker down
            if (this.runner == Thread.currentThread()) {
                Worker w = this.worker;
                if (w instanceof QueueDisposable) {
                    ((QueueDisposable) w).shutdown();
                    return;
                }
            }
            // From another thread, or for any other worker, the worker is disposed.
            this.worker.dispose();
        }

        @Override
        public boolean isDisposed() {
            return this.worker.isDisposed();
        }
    }

    public static abstract class Worker implements Disposable {
        public Disposable schedule(Runnable run) {
            return scheduleDelayed(run, 0L, TimeUnit.NANOSECONDS);
        }

        /**
         * Wall-clock time; convert truncates, so 1,500 ms gives 1 in SECONDS.
         */
        public long now(TimeUnit unit) {
            return unit.convert(System.currentTimeMillis(), TimeUnit.MILLISECONDS);
        }

        public abstract Disposable scheduleDelayed(Runnable runnable, long j, TimeUnit timeUnit);
    }
}
