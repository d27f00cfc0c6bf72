package app.disposable;

import io.reactivex.disposables.Disposable;

public enum EmptyDisposable implements Disposable {
   INSTANCE,
   NEVER;

    /**
     * Disposing either constant does nothing, so both can be shared freely.
     */
    @Override
    public final void dispose() {
    }

    @Override
    public final boolean isDisposed() {
        return this == INSTANCE;
    }
}
