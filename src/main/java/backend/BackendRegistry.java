package backend;

import android.content.Context;

import app.compat.ActionHandler;
import app.core.BackendFactoryLookup;
import app.favorites.FavoriteListManager;

import com.google.android.datatransport.cct.CctBackendFactory;

import java.util.HashMap;

/**
 * Provides {@link TransportBackend} instances for a given
 * backend name, and caches those instances for reuse.
 *
 */
public final class BackendRegistry {
  public final FavoriteListManager config;
  
  // The factory lookup handles finding backend factories by name
  public final BackendFactoryLookup factoryLookup;
  
  // Cache to avoid recreating backend instances
  public final HashMap<String, TransportBackend> factoryCache = new HashMap<>();

  public BackendRegistry(
      Context applicationContext,
      FavoriteListManager config) {
    this.config = config;
    this.factoryLookup = new BackendFactoryLookup(applicationContext, 8);
  }

  /**
   * Synchronized so concurrent calls for the same name create and cache at most one backend. Later
   * calls get that same instance.
   */
  public final synchronized TransportBackend get(String name) {
    // Check if we already have this backend in our cache
    if (factoryCache.containsKey(name)) {
      // Anything stored under the name is returned as is, including a null from factory.create,
      // and the factory is not asked again.
      return factoryCache.get(name);
    }
    
    // Not in cache, need to create a new backend
    CctBackendFactory factory = factoryLookup.getFactory(name);
    // Unknown names are not cached, so the factory lookup runs again on every call for them.
    if (factory == null) {
      return null;
    }
    
    // Create the backend using the factory
    FavoriteListManager config = this.config;
    // The backend is built from the application context and both handlers held by config, plus the
    // requested name.
    BackendCreationContext context = new BackendCreationContext(
        (Context) config.applicationContext,
        (ActionHandler) config.primaryHandler,
        (ActionHandler) config.secondaryHandler,
        name
    );
    
    TransportBackend backend = factory.create(context);
    
    // Cache the backend for future use
    factoryCache.put(name, backend);
    return backend;
  }
}
