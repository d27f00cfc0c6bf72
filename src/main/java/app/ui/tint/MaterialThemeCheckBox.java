/*
 * A checkbox that can tint its button with colors derived from the current theme.
 * setUseMaterialThemeColors applies or clears a lazily built ColorStateList. onAttachedToWindow
 * reapplies that list when the flag is set but no button tint is present.
 */
package app.ui.tint;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;

import com.obdefen.manager.R;

import androidx.appcompat.widget.AppCompatCheckBox;

import app.download2.AppUtils;

import androidx.core.widget.CompoundButtonCompat;

public final class MaterialThemeCheckBox extends AppCompatCheckBox {
  public boolean useMaterialThemeColors;
  public ColorStateList materialTintList;

  public MaterialThemeCheckBox(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  // Enabled/disabled x checked/unchecked, in the order of the colors built below
  public static final int[][] STATE_COLORS = {
    {android.R.attr.state_enabled, android.R.attr.state_checked},
    {android.R.attr.state_enabled, -android.R.attr.state_checked},
    {-android.R.attr.state_enabled, android.R.attr.state_checked},
    {-android.R.attr.state_enabled, -android.R.attr.state_checked}
  };

  /**
   * Built once and cached in materialTintList, with colors matching the STATE_COLORS order.
   * Enabled-checked uses colorControlActivated at 1, enabled-unchecked uses colorOnSurface at
   * 0.54, and both disabled states use colorOnSurface at 0.38, each combined with colorSurface by
   * AppUtils.layerColor. As a result, disabled checked and disabled unchecked get the same color.
   */
  private ColorStateList getMaterialThemeColorsTintList() {
    if (materialTintList == null) {
      int[] colors = new int[4];
      int colorActivated = AppUtils.resolveThemeColor(R.attr.colorControlActivated, this);
      int colorOnSurface = AppUtils.resolveThemeColor(R.attr.colorOnSurface, this);
      int colorSurface = AppUtils.resolveThemeColor(R.attr.colorSurface, this);

      colors[0] = AppUtils.layerColor(1f, colorSurface, colorActivated);
      colors[1] = AppUtils.layerColor(0.54f, colorSurface, colorOnSurface);
      colors[2] = AppUtils.layerColor(0.38f, colorSurface, colorOnSurface);
      colors[3] = AppUtils.layerColor(0.38f, colorSurface, colorOnSurface);

      materialTintList = new ColorStateList(STATE_COLORS, colors);
    }
    return materialTintList;
  }

  @Override
  public final void onAttachedToWindow() {
    super.onAttachedToWindow();
    // The list is reapplied only when no button tint is set, so a tint set elsewhere is not
    // overwritten.
    if (useMaterialThemeColors && (CompoundButtonCompat.getButtonTintList(this) == null)) {
      setUseMaterialThemeColors(true);
    }
  }

  public void setUseMaterialThemeColors(boolean enabled) {
    this.useMaterialThemeColors = enabled;
    if (enabled) {
      CompoundButtonCompat.setButtonTintList(this, getMaterialThemeColorsTintList());
    } else {
      // Disabling clears the button tint entirely; the cached list is kept for a later enable.
      CompoundButtonCompat.setButtonTintList(this, null);
    }
  }
}
