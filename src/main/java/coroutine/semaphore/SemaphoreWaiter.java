/*
 * Adapts a CancellableContinuation into a semaphore waiter tied to a SemaphoreLock. Resumption
 * goes through tryResume, which gives the delegate a ResumeHandler built from the lock and this
 * waiter. The other methods pass context lookup, cancellation registration, resume completion and
 * direct results to the delegate unchanged.
 */
package coroutine.semaphore;

import coroutine.core.CoroutineContext;

import e5.PlayCoreLogger;

import k8.SuspendAction;

import u8.CancellableContinuation;
import u8.ContinuationHandle;
import u8.SegmentWaiter;

import y7.UnitHolder;

import z8.SegmentBase;

public final class SemaphoreWaiter implements ContinuationHandle, SegmentWaiter {
    public final SemaphoreLock continuation;
    public final CancellableContinuation delegate;

    public SemaphoreWaiter(SemaphoreLock continuation, CancellableContinuation cancellableContinuation) {
        this.continuation = continuation;
        this.delegate = cancellableContinuation;
    }

    @Override
    public final PlayCoreLogger tryResume(Object obj, SuspendAction suspendAction) {
        final SemaphoreLock continuation = this.continuation;
        // Built before the resume attempt so the delegate receives it with the value; obj must be
        // a UnitHolder, or the cast below throws.
        ResumeHandler resumeHandler = new ResumeHandler(continuation, this, 1);
        PlayCoreLogger token = this.delegate.tryResume((UnitHolder) obj, resumeHandler);
        if (token != null) {
            // Resumed successfully: the lock no longer has an owner
            SemaphoreLock.ownerUpdater.set(continuation, null);
        }
        // A null token means the delegate was not resumed, and the lock's owner field is left as
        // it was.
        return token;
    }

    @Override
    public final void invokeOnCancellation(SegmentBase segment, int index) {
        this.delegate.invokeOnCancellation(segment, index);
    }

    @Override
    public final CoroutineContext getContext() {
        return this.delegate.context;
    }

    @Override
    public final void completeResume(Object obj) {
        this.delegate.completeResume(obj);
    }

    @Override
    public final void resumeWith(Object obj) {
        this.delegate.resumeWith(obj);
    }
}
