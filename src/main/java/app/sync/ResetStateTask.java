/*
 * Background task that clears the state holder's primary value, so the next payload compared
 * against it always counts as changed.
 */
package app.sync;

import app.core.JsonStateHolder;

public final class ResetStateTask extends ResultTask {
    @Override
    public final Object doInBackground(Object[] params) {
        super.state.primary = null;
        return null;
    }

    public ResetStateTask(JsonStateHolder stateHolder) {
        super(stateHolder);
    }
}
