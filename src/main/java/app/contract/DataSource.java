/*
 * Declares read access to a flag, a handle and a ratio, plus a load taking a Kotlin Continuation
 * whose shared default body in Defaults returns Unit at once.
 */
package app.contract;

import app.handle.Handle;
import kotlin.Unit;
import kotlin.coroutines.Continuation;

public interface DataSource {

    public abstract class Defaults {
        public static Object load(DataSource dataSource, Continuation continuation) {
            return Unit.INSTANCE;
        }
    }

    Boolean getFlag();

    Handle getHandle();

    Double getRatio();

    Object load(Continuation continuation);
}
