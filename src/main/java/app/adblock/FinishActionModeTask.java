package app.adblock;

import androidx.appcompat.widget.ActionBarContextView;

import app.insets.HistoryManager;

/**
 * Either a status made of a code, a message and a flag, or a listener that updates an
 * {@link ActionBarContextView}.
 */
public final class FinishActionModeTask implements HistoryManager {
    /**
     * Holds either a String or an ActionBarContextView. cleanup and finishAnimation cast it to
     * ActionBarContextView, so they need the second constructor.
     */
    public final Object view;
    public int mode;
    public boolean finished;

    public FinishActionModeTask(int mode, String view, boolean finished) {
        this.finished = finished;
        this.mode = mode;
        this.view = view;
    }

    @Override
    public void cleanup() {
        ActionBarContextView.a((ActionBarContextView) view);
        finished = false;
    }

    @Override
    public void finishAnimation() {
        // After markFinished this does nothing; cleanup clears the flag again.
        if (finished) return;

        ActionBarContextView view = (ActionBarContextView) this.view;

        view.f = null;
        ActionBarContextView.b(view, mode);
    }

    @Override
    public void markFinished() {
        finished = true;
    }

    /**
     * mode keeps its default 0 here.
     */
    public FinishActionModeTask(ActionBarContextView view) {
        this.view = view;
        finished = false;
    }
}
