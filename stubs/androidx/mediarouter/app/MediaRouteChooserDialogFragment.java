// Stand-in for androidx.mediarouter: a DialogFragment holding the route chooser dialog.
package androidx.mediarouter.app;

import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.mediarouter.media.MediaRouteSelector;

public class MediaRouteChooserDialogFragment extends DialogFragment {
    private MediaRouteSelector selector;

    /**
     * Unlike the library, this accepts null and stores nothing in the fragment arguments.
     */
    public void setRouteSelector(MediaRouteSelector selector) {
        this.selector = selector;
        if (getDialog() instanceof MediaRouteChooserDialog) ((MediaRouteChooserDialog) getDialog()).setRouteSelector(selector);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        MediaRouteChooserDialog dialog = new MediaRouteChooserDialog(requireContext());
        dialog.setRouteSelector(selector);
        return dialog;
    }
}
