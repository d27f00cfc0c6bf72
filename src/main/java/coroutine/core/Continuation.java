/*
 * Declares a resumable callback that exposes its context and accepts a result.
 */
package coroutine.core;

public interface Continuation {
    CoroutineContext getContext();

    public abstract void resumeWith(Object obj);
}
