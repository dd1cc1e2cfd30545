/*
 * Callbacks for a subscription handle, a success value or an error.
 */
package scheduler;

import disposables.Disposable;

public interface SingleObserver {
    void onError(Throwable th);

    void onSubscribe(Disposable disposable);

    void onSuccess(Object obj);
}
