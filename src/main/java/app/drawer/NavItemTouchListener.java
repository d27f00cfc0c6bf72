/*
 * Gives bottom-navigation icons press feedback. On touch down (action 0) the icon shrinks to 85%
 * over 100 ms and takes the active color. On up (1) or cancel (3) it scales back over 150 ms and
 * then runs an ActionRunnable with the tint chosen for the item. Returning false leaves the event
 * unconsumed, so the view's own click handling still runs.
 */
package app.drawer;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewPropertyAnimator;

import com.obdefen.manager.view.PillBottomNavigation;

import app.util.ActionRunnable;

public final class NavItemTouchListener implements View.OnTouchListener {
  public final PillBottomNavigation navigation;

  public final NavItem item;

  public final boolean selected;

  public NavItemTouchListener(
      PillBottomNavigation navigation, NavItem item, boolean selected) {
    this.navigation = navigation;
    this.item = item;
    this.selected = selected;
  }

  @Override
  public final boolean onTouch(View view, MotionEvent event) {
    int initialIndex = PillBottomNavigation.INITIAL_INDEX;
    PillBottomNavigation navigation = this.navigation;
    navigation.getClass();
    int action = event.getAction();
    NavItem item = this.item;
    if (action == 0) {
      View icon = item.icon;
      if (icon != null) {
        ViewPropertyAnimator pressAnimator = icon.animate().scaleX(0.85f);
        pressAnimator.scaleY(0.85f).setDuration(100L).start();
        item.icon.setColorFilter(navigation.activeColor);
      }
    } else if (event.getAction() == 1 || event.getAction() == 3) {
      View icon = item.icon;
      if (icon != null) {
        // The release tint depends on the selected flag fixed when the listener was created, not
        // on the navigation's current selection.
        int tint =
            this.selected
                ? navigation.exitIconTint
                : navigation.unselectedIconColor;
        ViewPropertyAnimator releaseAnimator = icon.animate().scaleX(1.0f);
        releaseAnimator
            .scaleY(1.0f)
            .setDuration(150L)
            .withEndAction(new ActionRunnable(tint, 1, item))
            .start();
      }
    }
    return false;
  }
}
