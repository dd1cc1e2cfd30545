/*
 * Lazily creates one shared ReentrantLock that DrmRandomAccessFile holds while opening, reading
 * and seeking.
 */
package jp.telbevo.reader.control.helper;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Drm locks.
 *
 */
public abstract class DrmLocks
{

    /**
     * lock object.
     */
    private static ReentrantLock lock = null;

    /**
     * @return ReentrantLock
     */
    public static synchronized ReentrantLock getLock()
    {
        // Synchronized, so concurrent first calls still share one lock.
        if (lock == null)
        {
            lock = new ReentrantLock();
        }
        return lock;
    }
}
