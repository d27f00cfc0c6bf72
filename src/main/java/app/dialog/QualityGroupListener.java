/*
 * Keeps the dialog's selectedQuality in step with the checked radio button by reading the
 * StreamVariant stored as that button's tag. An id with no matching button, such as -1 when the
 * selection is cleared, leaves the earlier choice unchanged.
 */
package app.dialog;

import android.widget.RadioButton;
import android.widget.RadioGroup;

import app.download2.StreamVariant;

public final class QualityGroupListener implements RadioGroup.OnCheckedChangeListener {
    public final HlsQualityDialog dialog;

    public QualityGroupListener(HlsQualityDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onCheckedChanged(RadioGroup g, int checkedId) {
        HlsQualityDialog d = dialog;
        RadioButton rb = g.findViewById(checkedId);
        if (rb != null) {
            d.selectedQuality = (StreamVariant) rb.getTag();
        }
    }
}
