// Stand-in for androidx.mediarouter: the route chooser dialog; no route is ever found, so it says so.
package androidx.mediarouter.app;

import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;
import androidx.mediarouter.media.MediaRouteSelector;

public class MediaRouteChooserDialog extends AppCompatDialog {
    private MediaRouteSelector selector;

    public MediaRouteChooserDialog(Context context) {
        super(context);
    }

    public void setRouteSelector(MediaRouteSelector selector) {
        this.selector = selector;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Cast to");
        // The library dialog lists routes matching its selector; this stub always shows one fixed
        // message.
        TextView empty = new TextView(getContext());
        int pad = (int) (24 * getContext().getResources().getDisplayMetrics().density);
        empty.setPadding(pad, pad, pad, pad);
        empty.setText("No devices found");
        setContentView(empty);
    }
}
