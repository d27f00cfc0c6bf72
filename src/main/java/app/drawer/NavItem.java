/*
 * Holds one bottom-navigation entry: the title, id, position and label flag are fixed at
 * construction, while view references, state and progress are filled in and changed elsewhere,
 * with state and progress starting at zero.
 */
package app.drawer;

import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public final class NavItem {
  public final int resId;

  public final String title;
  public final int index;
  public final boolean showLabel;
  public ViewGroup container;
  public ImageView icon;
  public TextView label;
  public TextView badge;
  public int state;
  public float progress =
      0.0f;

  public NavItem(String title, int resId, int index, boolean showLabel) {
    this.resId = resId;
    this.index = index;
    this.title = title;
    this.showLabel = showLabel;
    this.state = 0;
  }
}
