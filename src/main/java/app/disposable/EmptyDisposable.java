package app.disposable;

public enum EmptyDisposable implements o7.b_2 {
   INSTANCE,
   NEVER;

    /**
     * Disposing either constant does nothing, so both can be shared freely.
     */
    @Override
    public final void a() {
    }
}
