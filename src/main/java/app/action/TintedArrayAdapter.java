package app.action;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.WeakHashMap;

import app.insets.ViewHelper;

public final class TintedArrayAdapter extends ArrayAdapter {
    public ColorStateList normalTint;
    public final DropdownTextView host;
    public ColorStateList pressedTint;

    /**
     * Tints are built once here and getView never rebuilds them, so call updateTints after the
     * host's colors change.
     */
    public TintedArrayAdapter(DropdownTextView context, Context host, int i, String[] strArr) {
        this.host = context;
        super(host, i, strArr);
        updateTints();
    }

    /**
     * Both tints stay null when there are no ripple colors. The pressed tint is transparent in
     * every state except pressed.
     */
    public final void updateTints() {
        DropdownTextView textView = this.host;
        ColorStateList colorStateList = null;
        ColorStateList rippleList;
        if (textView.selectedRippleColors != null) {
            int[] iArr = {android.R.attr.state_pressed};
            rippleList = new ColorStateList(new int[][]{iArr, new int[0]}, new int[]{textView.selectedRippleColors.getColorForState(iArr, 0), 0});
        } else {
            rippleList = null;
        }
        this.pressedTint = rippleList;
        if (!(textView.selectedItemColor == 0 || textView.selectedRippleColors == null)) {
            // A negative entry in a state spec means that state must be absent.
            int[] iArr2 = {android.R.attr.state_hovered, -16842919};
            int[] iArr3 = {android.R.attr.state_selected, -16842919};
            int colorForState = textView.selectedRippleColors.getColorForState(iArr3, 0);
            int colorForState2 = textView.selectedRippleColors.getColorForState(iArr2, 0);
            int c = app.graphics.ColorMath.composite(colorForState, textView.selectedItemColor);
            int c2 = app.graphics.ColorMath.composite(colorForState2, textView.selectedItemColor);
            int i = textView.selectedItemColor;
            // The first matching spec wins, so a row that is both selected and hovered takes the
            // selected color.
            colorStateList = new ColorStateList(new int[][]{iArr3, iArr2, new int[0]}, new int[]{c, c2, i});
        }
        this.normalTint = colorStateList;
    }

    @Override
    public final View getView(int i, View view, ViewGroup viewGroup) {
        View view2 = super.getView(i, view, viewGroup);
        if (view2 instanceof TextView) {
            TextView textView = (TextView) view2;
            DropdownTextView android = this.host;
            Drawable drawable = null;
            // Only the row matching the host's text gets a background, and only with a nonzero
            // item color. Other rows get null, which clears backgrounds left on recycled views.
            if (android.getText().toString().contentEquals(textView.getText()) && android.selectedItemColor != 0) {
                ColorDrawable colorDrawable = new ColorDrawable(android.selectedItemColor);
                ColorStateList colorStateList = this.pressedTint;
                if (colorStateList != null) {
                    app.drawable.DrawableTint.setTintList(colorDrawable, this.normalTint);
                    drawable = new RippleDrawable(colorStateList, colorDrawable, null);
                } else {
                    drawable = colorDrawable;
                }
            }
            WeakHashMap android2 = ViewHelper.viewMap;
            textView.setBackground(drawable);
        }
        return view2;
    }
}
