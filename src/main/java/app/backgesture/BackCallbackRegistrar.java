/*
 * Registers at most one back-invoked callback per registrar on a view's dispatcher and removes it
 * again, using the callback field as the registered flag.
 */
package app.backgesture;

import android.view.View;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import androidx.annotation.NonNull;

import com.google.android.material.motion.MaterialBackHandler;

import java.util.Objects;

public class BackCallbackRegistrar {
    public OnBackInvokedCallback callback;

    /**
     * The returned callback only calls handleBackInvoked, so gesture progress is not reported
     * through it.
     */
    public OnBackInvokedCallback createCallback(MaterialBackHandler backCallback) {
        Objects.requireNonNull(backCallback);
        return backCallback::handleBackInvoked;
    }

    public void register(
            @NonNull MaterialBackHandler backCallback,
            @NonNull View view,
            boolean priorityOverlay
    ) {
        // A second register while a callback is held does nothing, so a registrar never adds two
        // callbacks.
        if (callback == null) {
            OnBackInvokedDispatcher dispatcher = view.findOnBackInvokedDispatcher();
            if (dispatcher == null) return;

            // Overlay priority puts this callback ahead of default-priority ones.
            dispatcher.registerOnBackInvokedCallback(
                    priorityOverlay
                            ? OnBackInvokedDispatcher.PRIORITY_OVERLAY
                            : OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                    callback = createCallback(backCallback)
            );
        }
    }

    public void unregister(@NonNull View view) {
        OnBackInvokedDispatcher dispatcher = view.findOnBackInvokedDispatcher();
        if (dispatcher == null) return;

        // The callback is cleared only after a dispatcher is found; with no dispatcher it stays
        // set, and later register calls are skipped.
        dispatcher.unregisterOnBackInvokedCallback(callback);
        callback = null;
    }
}
