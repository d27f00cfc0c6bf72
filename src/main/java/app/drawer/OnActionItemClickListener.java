package app.drawer;

/**
 * Set on the pill navigation while selection actions are offered; the actions themselves run in
 * ActionClickListener.
 */
public interface OnActionItemClickListener {
    void onActionItemClick(int index);
}
