/*
 * Bridges a coroutine Deferred to a ListenableFuture. Cancellation becomes a cancelled future,
 * other failures an exceptional one, and success its value; tag is the future's debug label.
 */
package app.futures

import androidx.concurrent.futures.CallbackToFutureAdapter
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Deferred

fun <T> Deferred<T>.asListenableFuture(tag: Any? = "Deferred.asListenableFuture"): ListenableFuture<T> {
    return CallbackToFutureAdapter.getFuture { completer ->
        invokeOnCompletion { throwable ->
            if (throwable != null) {
                if (throwable is CancellationException) {
                    completer.setCancelled()
                } else {
                    completer.setException(throwable)
                }
            } else {
                // getCompleted cannot throw here, because this branch runs only after successful
                // completion.
                completer.set(getCompleted())
            }
        }
        tag
    }
}
