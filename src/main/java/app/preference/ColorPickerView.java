/*
 * Compound view for picking a colour in HSV: a vertical hue strip, a saturation/brightness square,
 * and two swatches for the saved and the working colour. The hsv array is the shared state.
 * PickerTouchListener writes it from touches, setColors refills it from a colour, and the two
 * update methods turn it into cursor positions. Cursor placement needs measured sizes, so it first
 * runs from a global layout listener that removes itself, and afterwards after each change.
 */
package app.preference;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.obdefen.manager.R;
import com.obdefen.manager.pref.Palette;

public final class ColorPickerView extends RelativeLayout {

	/**
	 * Hue in degrees within [0,360), saturation and value within [0,1], in the layout used by
	 * android.graphics.Color.
	 */
	public final float[] hsv = new float[3];
	public final app.preference.ColorPreference preference;
	/**
	 * The touch listener casts its owner to ColorPreference to store the working colour there.
	 */
	public final u2.CompletionListener listener;
	public final Palette satBriView;
	public final LinearLayout oldColorView;
	public final LinearLayout newColorView;
	public final ImageView cursor;
	public final ImageView target;
	public final ViewGroup container;
	public final View hueView;

	public ColorPickerView(app.preference.ColorPreference preference, Context context, u2.CompletionListener listener) {
		super(context);

		this.preference = preference;
		this.listener = listener;

		LayoutInflater.from(context).inflate(R.layout.pref_color, this, true);

		hueView = this.findViewById(R.id.ambilwarna_viewHue);
		satBriView = this.findViewById(R.id.ambilwarna_viewSatBri);
		cursor = this.findViewById(R.id.ambilwarna_cursor);
		oldColorView = this.findViewById(R.id.ambilwarna_warnaLama);
		newColorView = this.findViewById(R.id.ambilwarna_warnaBaru);
		target = this.findViewById(R.id.ambilwarna_target);
		container = this.findViewById(R.id.ambilwarna_viewContainer);

		oldColorView.setOnClickListener(new ColorEntryClickListener(this, 0));
		newColorView.setOnClickListener(new ColorEntryClickListener(this, 1));
		hueView.setOnTouchListener(new PickerTouchListener(this, 0));
		satBriView.setOnTouchListener(new PickerTouchListener(this, 1));

		setPadding(0, 0, 0, 0);

		ViewTreeObserver vto = getViewTreeObserver();
		// Cursors can only be positioned once sizes are measured, so the first placement waits for
		// a layout pass.
		vto.addOnGlobalLayoutListener(new PickerLayoutListener(this, 0));
	}

	public final void updateHueCursor() {
		// Hue runs from 0 at the bottom to 360 at the top; for example hue 90 on a 360 px strip
		// gives y = 270. Hue 0 would land on the bottom edge, so it is moved to the top, where
		// touches also map to hue 0.
		float y = hueView.getMeasuredHeight() - (hsv[0] * hueView.getMeasuredHeight()) / 360.f;

		if (y == hueView.getMeasuredHeight())
			y = 0;

		LayoutParams layoutParams = (LayoutParams) cursor.getLayoutParams();

		// Margins are taken inside the container, so its padding is subtracted, and half the
		// cursor size is removed to centre it on the point.
		layoutParams.leftMargin = (int) (hueView.getLeft() - Math.floor(cursor.getMeasuredWidth() / 2) - container.getPaddingLeft());
		layoutParams.topMargin = (int) (hueView.getTop() + y - Math.floor(cursor.getMeasuredHeight() / 2) - container.getPaddingTop());

		cursor.setLayoutParams(layoutParams);
	}

	public final void updateSatBriCursor() {
		// Saturation grows left to right and brightness falls top to bottom; for example on a 200
		// by 200 square, s = 0.5 and v = 0.25 puts the target at (100, 150).
		float x = hsv[1] * satBriView.getMeasuredWidth();
		float y = (1 - hsv[2]) * satBriView.getMeasuredHeight();

		LayoutParams layoutParams = (LayoutParams) target.getLayoutParams();

		layoutParams.leftMargin = (int) (satBriView.getLeft() + x - Math.floor(target.getMeasuredWidth() / 2) - container.getPaddingLeft());
		layoutParams.topMargin = (int) (satBriView.getTop() + y - Math.floor(target.getMeasuredHeight() / 2) - container.getPaddingTop());

		target.setLayoutParams(layoutParams);
	}

	public final void setColors(int oldColor, int newColor) {
		float hue;

		// Only the new colour feeds hsv, so the square's hue and the cursors follow the working
		// colour. The old colour only paints its swatch, and callers must move the cursors
		// themselves.
		Color.colorToHSV(newColor, hsv);
		hue = hsv[0];

		satBriView.setHue(hue);

		oldColorView.setBackgroundColor(oldColor);
		newColorView.setBackgroundColor(newColor);
	}
}
