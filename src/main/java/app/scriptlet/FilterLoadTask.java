/*
 * Runnable that loads the manager's rules from the cache file and then marks the manager loaded.
 * Mode 0 also sets the loading flag for the duration of the load, while any other mode reloads
 * without touching that flag.
 */
package app.scriptlet;

import android.util.Log;

public final class FilterLoadTask implements Runnable {
    // 0 = initial load, anything else = reload
    public final int mode;
    public final CosmeticFilterManager manager;

    public FilterLoadTask(CosmeticFilterManager manager, int mode) {
        this.mode = mode;
        this.manager = manager;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                CosmeticFilterManager manager = this.manager;
                manager.loading = true;

                // Load from shared cache
                try {
                    manager.loadFromSharedCache();
                    // Set after loadFromSharedCache returns, which it also does when the cache
                    // file is absent or read fails. In those cases loaded still becomes true, with
                    // whatever rules were already there.
                    manager.loaded = true;
                    Log.d("CosmeticFilterManager", "Loaded " + manager.genericSelectors.size() + " generic filters and " + manager.domainSelectors.size() + " domain filters");
                } catch (Exception e) {
                    Log.e("CosmeticFilterManager", "Error loading cosmetic filters", e);
                } finally {
                    // Cleared in finally, so loading is reset even if an exception escapes.
                    manager.loading = false;
                }
                return;
            }
            default: {
                CosmeticFilterManager manager = this.manager;
                try {
                    manager.loadFromSharedCache();
                    manager.loaded = true;
                    Log.d("CosmeticFilterManager", "Reloaded " + manager.genericSelectors.size() + " generic filters and " + manager.domainSelectors.size() + " domain filters");
                } catch (Exception e) {
                    Log.e("CosmeticFilterManager", "Error reloading filters", e);
                }
                return;
            }
        }
    }


}
