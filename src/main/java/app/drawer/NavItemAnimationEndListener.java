/*
 * When a label transition ends, clears the navigation's indicatorAnimator, hides the outgoing
 * item's label, resets both labels' scale and alpha to 1, and then asks the navigation to update
 * its indicator.
 */
package app.drawer;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import com.obdefen.manager.view.PillBottomNavigation;

public final class NavItemAnimationEndListener extends AnimatorListenerAdapter {
  public final PillBottomNavigation navigation;

  public final NavItem hiddenItem;

  public final NavItem shownItem;

  public NavItemAnimationEndListener(
      PillBottomNavigation navigation, NavItem hiddenItem, NavItem shownItem) {
    this.navigation = navigation;
    this.hiddenItem = hiddenItem;
    this.shownItem = shownItem;
  }

  @Override
  public final void onAnimationEnd(Animator animator) {
    PillBottomNavigation navigation = this.navigation;
    navigation.indicatorAnimator = null;
    NavItem hidden = this.hiddenItem;
    View hiddenLabel = hidden.label;
    if (hiddenLabel != null) {
      // Resetting scale and alpha after hiding keeps the label from reappearing later at its
      // mid-animation size or fade.
      hiddenLabel.setVisibility(8);
      hidden.label.setScaleX(1.0f);
      hidden.label.setAlpha(1.0f);
    }
    NavItem shown = this.shownItem;
    View shownLabel = shown.label;
    if (shownLabel != null) {
      shownLabel.setScaleX(1.0f);
      shown.label.setAlpha(1.0f);
    }
    navigation.updateIndicator();
  }
}
