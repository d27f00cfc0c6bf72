/*
 * Runnable that passes -1L to b on the held b_2 object; both switch branches make the same call,
 * so kind has no effect on the result.
 */
package app.download2;

import androidx.media3.exoplayer.analytics.b_2;

public final class PositionResetTask implements Runnable {
    public final b_2 player;
    public final int kind;

    public PositionResetTask(b_2 player, int kind) {
        this.kind = kind;
        this.player = player;
    }

    @Override
    public final void run() {
        var player = this.player;
        switch (kind) {
            case 0:
                player.b(-1L);
                break;
            default:
                player.b(-1L);
                break;
        }
    }
}
