package app.player;

/**
 * Receives the value of a VerticalSlider whenever it changes.
 */
public interface ControlListener {
    void onSliderProgressChanged(int value, boolean fromUser);
}
