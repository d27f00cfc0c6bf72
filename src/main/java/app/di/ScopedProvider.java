package app.di;

/**
 * Lazy holder whose wrapped provider runs at most once; the result, null included, is cached for
 * every later get().
 */
public final class ScopedProvider implements inject.Lazy {
  public static final Object UNINITIALIZED = new Object();

  public volatile BlocklistListener provider;
  public volatile Object value;

  /** Wraps a provider so that it is invoked at most once. */
  public static inject.Lazy instance(BlocklistListener provider) {
    // Wrapping an already scoped provider again would only add a second lock and cache, so it is
    // returned as is.
    if (((Object) provider) instanceof ScopedProvider) {
      // ScopedProvider is already scoped!
      return (inject.Lazy) provider;
    }
    ScopedProvider scoped = new ScopedProvider();
    // The sentinel, not null, marks "not computed yet", so a provider that returns null is still
    // called only once.
    scoped.value = UNINITIALIZED;
    scoped.provider = provider;
    return scoped;
  }

  @Override
  public final Object get() {
    Object local = (Object) value;

    if (local == UNINITIALIZED) {
      synchronized (this) {
        // Re-read under the lock, because another thread may have stored the value while this one
        // waited.
        local = (Object) value;
        if (local == UNINITIALIZED) {
          local = (Object) provider.get();
          Object currentValue = (Object) value;
          // Recursive invocation this may be, but if we get a different result from recursive
          // invocation we must fail.
          if (currentValue != UNINITIALIZED && currentValue != local) {
            throw new IllegalStateException(
                "Scoped provider was invoked recursively returning different results: "
                    + currentValue
                    + " & "
                    + local
                    + ". This is likely due to a circular dependency.");
          }
          value = local;
          // Null out the reference to the provider. We are never going to need it again, so we
          // can make it eligible for GC.
          provider = null;
        }
      }
    }
    return local;
  }
}
