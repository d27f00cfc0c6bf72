/*
 * Start, progress and cancel events are dropped while the owning registrar holds no callback, so a
 * gesture still running after unregister stops driving the animation. The final invoke is always
 * forwarded.
 */
package app.backgesture;

import android.window.BackEvent;
import android.window.OnBackAnimationCallback;

import androidx.activity.BackEventCompat;

import com.google.android.material.motion.MaterialBackHandler;

/**
 * Forwards platform back-animation events to MaterialBackHandler, wrapping each BackEvent in
 * BackEventCompat.
 */
public final class BackAnimationForwarder implements OnBackAnimationCallback {
    public final MaterialBackHandler delegate;
    public final BackCallbackRegistrar owner;

    public BackAnimationForwarder(BackCallbackRegistrar owner, MaterialBackHandler delegate) {
        this.owner = owner;
        this.delegate = delegate;
    }

    @Override
    public final void onBackCancelled() {
        if (owner.callback == null) {
            return;
        }
        delegate.cancelBackProgress();
    }

    @Override
    public final void onBackInvoked() {
        delegate.handleBackInvoked();
    }

    @Override
    public final void onBackProgressed(BackEvent backEvent) {
        if (owner.callback == null) {
            return;
        }
        // Each platform event is wrapped in a new BackEventCompat because the handler accepts only
        // the compat type.
        delegate.updateBackProgress(new BackEventCompat(backEvent));
    }

    @Override
    public final void onBackStarted(BackEvent backEvent) {
        if (owner.callback == null) {
            return;
        }
        delegate.startBackProgress(new BackEventCompat(backEvent));
    }
}
