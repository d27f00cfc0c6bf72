package app.disposable;

import java.util.concurrent.atomic.AtomicReference;

public final class AtomicDisposable extends AtomicReference<o7.b_2> implements o7.b_2 {

    @Override
    public final void a() {
        // Stores DISPOSED, so later setOnce or replace calls dispose their argument.
        DisposableHelper.dispose(this);
    }
}
