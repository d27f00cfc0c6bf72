package app.preference;

import android.view.View;
import android.view.ViewTreeObserver;

import java.util.ArrayList;

import n.c0_2;
import n.d_2;
import n.e_2;

import o.i0_2;
import o.j0_2;
import o.j2_2;
import o.o0_2;
import o.r0_2;

/**
 * Mode 0 places the cursors of a ColorPickerView; other modes act on targets of the named types.
 */
public final class PickerLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    public final Object target;
    public final int mode;

    public PickerLayoutListener(Object target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void onGlobalLayout() {
        switch (mode) {
            case 0: {
                ColorPickerView picker = (ColorPickerView) target;

                // Cursor placement needs measured sizes, known only after layout.
                picker.updateHueCursor();
                picker.updateSatBriCursor();

                // One-shot: removed after the first pass so later layouts leave the cursors alone.
                picker.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
            break;

            case 1: {
                e_2 popup = (e_2) target;
                ArrayList<d_2> cascades = popup.h;

                // While popup.b() holds, every cascade is shown again if the anchor is on screen;
                // otherwise the popup is dismissed.
                if (popup.b()) {
                    if (cascades.size() <= 0 || cascades.get(0).a.y)
                        return;

                    View anchor = popup.o_3;

                    if (anchor != null && anchor.isShown()) {
                        for (d_2 cascade : cascades)
                            cascade.a.show();
                    } else
                        popup.dismiss();
                }
            }
            break;

            case 2: {
                c0_2 p = (c0_2) target;
                j2_2 v = p.h;

                // Same as above for a single j2_2 popup anchored at p.m.
                if (p.b()) {
                    if (v.y)
                        return;

                    View get = p.m;

                    if (get != null && get.isShown())
                        v.show();
                    else
                        p.dismiss();
                }
            }
            break;

            case 3: {
                r0_2 spinner = (r0_2) target;

                if (!spinner.getInternalPopup().b())
                    spinner.f.i(j0_2.b(spinner), j0_2.a(spinner));

                ViewTreeObserver vto = spinner.getViewTreeObserver();

                if (vto != null)
                    i0_2.a(vto, this);
            }
            break;

            default: {
                o0_2 p = (o0_2) target;

                View view = p.H;

                // Shown again only while the anchor is attached and partly visible;
                // getGlobalVisibleRect fills p.F.
                if (view.isAttachedToWindow() && view.getGlobalVisibleRect(p.F)) {
                    p.r();
                    p.show();
                } else
                    p.dismiss();
            }
            break;
        }
    }
}
