package app.adblock;

/**
 * A blocklist status made of a code, a message and a flag.
 */
public final class FinishActionModeTask {
    /**
     * The message.
     */
    public final Object view;
    public int mode;
    public boolean finished;

    public FinishActionModeTask(int mode, String view, boolean finished) {
        this.finished = finished;
        this.mode = mode;
        this.view = view;
    }
}
