/*
 * Calls refreshAd on NativeAdHelper. Mode 0 uses the stored position on the helper itself, while
 * modes 1 and 2 reach the owner through a RefreshFailListener or RefreshLoadedListener and use
 * position + 1, stepping to the next ad. A target whose type does not match the mode makes the
 * cast throw.
 */
package app.ads;

public final class NotifyRangeTask implements Runnable {
	public final int mode;
	public final Object target;
	public final int position;
	public final int count;

	public NotifyRangeTask(int position, int count, int mode, Object target) {
		this.mode = mode;
		this.target = target;
		this.position = position;
		this.count = count;
	}

	@Override
	public final void run() {
		switch (mode) {
			case 0:
				((NativeAdHelper) target).refreshAd(position, count);
				break;
			case 1:
				((RefreshFailListener) target).owner.refreshAd(position + 1, count);
				break;
			default:
				((RefreshLoadedListener) target).owner.refreshAd(position + 1, count);
				break;
		}
	}
}
