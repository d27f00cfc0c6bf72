/*
 * Supplies dropdown rows for a MaterialAutoCompleteTextView and gives the row whose text matches
 * the field's current text a highlighted background. updateTints turns the host's selected-item
 * color and ripple color into two ColorStateLists that getView then applies to that row. The
 * constructor calls updateTints once, so later color changes on the host apply only after it is
 * called again.
 */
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

import com.google.android.material.textfield.MaterialAutoCompleteTextView;

public final class TintedArrayAdapter extends ArrayAdapter {
    public ColorStateList normalTint;
    public final MaterialAutoCompleteTextView host;
    public ColorStateList pressedTint;

    /**
     * The first argument is the view used for color lookups; the second is the Context handed to
     * ArrayAdapter with the row layout and items.
     */
    public TintedArrayAdapter(MaterialAutoCompleteTextView context, Context host, int i, String[] strArr) {
        super(host, i, strArr);
        this.host = context;
        updateTints();
    }

    public final void updateTints() {
        MaterialAutoCompleteTextView textView = this.host;
        ColorStateList colorStateList = null;
        ColorStateList rippleList;
        // Pressed state takes the ripple's pressed color, every other state transparent 0; the
        // list is null when the host has no ripple color.
        if (textView.getSimpleItemSelectedRippleColor() != null) {
            int[] iArr = {android.R.attr.state_pressed};
            rippleList = new ColorStateList(new int[][]{iArr, new int[0]}, new int[]{textView.getSimpleItemSelectedRippleColor().getColorForState(iArr, 0), 0});
        } else {
            rippleList = null;
        }
        this.pressedTint = rippleList;
        // Built only when both colors are set. A negative id requires that state to be absent, and
        // selected precedes hovered with the empty catch-all last, since the first matching set
        // wins.
        if (!(textView.getSimpleItemSelectedColor() == 0 || textView.getSimpleItemSelectedRippleColor() == null)) {
            int[] iArr2 = {android.R.attr.state_hovered, -16842919};
            int[] iArr3 = {android.R.attr.state_selected, -16842919};
            int colorForState = textView.getSimpleItemSelectedRippleColor().getColorForState(iArr3, 0);
            int colorForState2 = textView.getSimpleItemSelectedRippleColor().getColorForState(iArr2, 0);
            int c = androidx.core.graphics.ColorUtils.compositeColors(colorForState, textView.getSimpleItemSelectedColor());
            int c2 = androidx.core.graphics.ColorUtils.compositeColors(colorForState2, textView.getSimpleItemSelectedColor());
            int i = textView.getSimpleItemSelectedColor();
            colorStateList = new ColorStateList(new int[][]{iArr3, iArr2, new int[0]}, new int[]{c, c2, i});
        }
        this.normalTint = colorStateList;
    }

    @Override
    public final View getView(int i, View view, ViewGroup viewGroup) {
        View view2 = super.getView(i, view, viewGroup);
        if (view2 instanceof TextView) {
            TextView textView = (TextView) view2;
            MaterialAutoCompleteTextView android = this.host;
            Drawable drawable = null;
            // Every other row gets a null background, which also clears a highlight left on a
            // recycled view.
            if (android.getText().toString().contentEquals(textView.getText()) && android.getSimpleItemSelectedColor() != 0) {
                ColorDrawable colorDrawable = new ColorDrawable(android.getSimpleItemSelectedColor());
                ColorStateList colorStateList = this.pressedTint;
                if (colorStateList != null) {
                    // normalTint is non-null here, because its conditions, a ripple color and a
                    // nonzero selected color, both hold.
                    androidx.core.graphics.drawable.DrawableCompat.setTintList(colorDrawable, this.normalTint);
                    drawable = new RippleDrawable(colorStateList, colorDrawable, null);
                } else {
                    drawable = colorDrawable;
                }
            }
            textView.setBackground(drawable);
        }
        return view2;
    }
}
