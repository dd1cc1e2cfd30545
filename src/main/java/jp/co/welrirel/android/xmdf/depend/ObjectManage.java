package jp.co.welrirel.android.xmdf.depend;

import android.util.SparseArray;

/**
 * Hands out integer ids for objects that the native engine refers to by number (timers,
 * decodes), and finds them again by id.
 */
public class ObjectManage<T> {
    private final SparseArray<T> mObjects = new SparseArray<T>();
    private int mNextId = 1;

    /** @return the id under which the object is kept */
    public synchronized int setObject(T object) {
        int id = mNextId++;
        mObjects.put(id, object);
        return id;
    }

    public synchronized T getObject(int id) {
        return mObjects.get(id);
    }

    public synchronized void deleteObject(int id) {
        mObjects.remove(id);
    }
}
