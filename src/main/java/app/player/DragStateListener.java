package app.player;

/**
 * Told when a drag on a VerticalSlider starts and ends.
 */
public interface DragStateListener {
    void onSliderDragStateChanged(boolean isDragging);
}
