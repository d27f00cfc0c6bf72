/*
 * Handles taps in the casting dialogs built by CastController, choosing its action by the option
 * code given at construction. Every branch dismisses its dialog first and then works on the
 * controller's shared fields. Codes 0 to 3 come from the protocol chooser and start Google Cast
 * route selection, DLNA discovery, system screen mirroring, or a handoff to an external casting
 * app. Any other code, such as the one sent by the stop dialog, ends casting.
 */
package app.ads2;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.action.ActionClickListener;
import app.browser.MultiTypeHolder;

import com.obdefen.manager.R;

import java.util.ArrayList;
import java.util.HashMap;

public final class CastDialogClickListener implements View.OnClickListener {
    /**
     * Fixed for each listener; showCastOptions decides which view gets which code, and those codes
     * must match the switch below.
     */
    public final int option;
    public final Dialog dialog;
    public final CastController controller;

    public CastDialogClickListener(CastController controller, Dialog dialog, int option) {
        this.option = option;
        this.controller = controller;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        // 0: Google Cast, 1: DLNA, 2: screen mirroring, 3: Web Video Caster, otherwise: stop casting
        switch (option) {
            // Opens the cast helper's route chooser on the activity's fragment manager. If that
            // throws, the user sees the not-available toast instead.
            case 0: {
                CastController castController = this.controller;
                Dialog dialog = this.dialog;
                dialog.dismiss();
                if (!castController.destroyed) {
                    FragmentActivity activity = castController.activity;
                    try {
                        castController.castState.showRouteChooser(activity.getSupportFragmentManager());
                        return;
                    } catch (Exception e) {
                        MultiTypeHolder.logTrace(new Object[0]);
                        castController.showToast(castController.activity.getString(R.string.cast_not_available));
                        return;
                    }
                }
                return;
            }
            // Opens the discovery dialog and starts a search at once. The same devices list object
            // goes to DeviceItemClickListener and to DiscoveryRunnable, which clears it on every
            // search, so a tapped position indexes that shared list. The adapter is built over a
            // separate list of its own.
            case 1: {
                CastController castController = this.controller;
                Dialog dialog = this.dialog;
                dialog.dismiss();
                if (!castController.destroyed && !castController.activity.isFinishing() && !castController.activity.isDestroyed()) {
                    try {
                        Dialog discoveryDialog = castController.createDialog(R.layout.dialog_cast_discovery);
                        ProgressBar progressBar = (ProgressBar) discoveryDialog.findViewById(R.id.progress_bar);
                        TextView textView = (TextView) discoveryDialog.findViewById(R.id.tv_searching);
                        ListView listView = (ListView) discoveryDialog.findViewById(R.id.device_list);
                        Button button = (Button) discoveryDialog.findViewById(R.id.btn_retry);
                        discoveryDialog.show();
                        ArrayList devices = new ArrayList();
                        ArrayAdapter adapter = new ArrayAdapter(castController.activity, R.layout.item_cast_device, R.id.tv_device_name, new ArrayList());
                        if (listView != null) {
                            listView.setAdapter(adapter);
                            listView.setOnItemClickListener(new DeviceItemClickListener(castController, devices, discoveryDialog));
                        }
                        DiscoveryRunnable discoveryRunnable = new DiscoveryRunnable(castController, progressBar, textView, button, devices, adapter, discoveryDialog, listView);
                        if (button != null) {
                            // The retry listener wraps this same runnable, so a retry repeats the
                            // search setup on the same list and adapter.
                            button.setOnClickListener(new ActionClickListener(discoveryRunnable, 11));
                        }
                        // Runs synchronously on the UI thread. The network search itself is handed
                        // to the UPnP executor inside run.
                        discoveryRunnable.run();
                        return;
                    } catch (Exception e) {
                        MultiTypeHolder.logTrace(new Object[0]);
                        return;
                    }
                }
                return;
            }
            // Tries four targets in order and stops at the first that launches: a vendor
            // screen-mirroring activity named by explicit class, then the Wi-Fi display, cast and
            // wireless settings screens. The toast appears only when all four fail, for example
            // when none of them resolves on the device.
            case 2: {
                CastController castController = this.controller;
                Dialog dialog = this.dialog;
                dialog.dismiss();
                if (!castController.destroyed) {
                    try {
                        Intent intent = new Intent();
                        intent.setClassName("com.samsung.android.smartmirroring", "com.samsung.android.smartmirroring.pop.SmartViewScreen");
                        castController.activity.startActivity(intent);
                        return;
                    } catch (Exception e) {
                        try {
                            castController.activity.startActivity(new Intent("android.settings.WIFI_DISPLAY_SETTINGS"));
                            return;
                        } catch (Exception wifiDisplayError) {
                            try {
                                castController.activity.startActivity(new Intent("android.settings.CAST_SETTINGS"));
                                return;
                            } catch (Exception castSettingsError) {
                                try {
                                    castController.activity.startActivity(new Intent("android.settings.WIRELESS_SETTINGS"));
                                    return;
                                } catch (Exception wirelessSettingsError) {
                                    MultiTypeHolder.logError(new Object[0]);
                                    castController.showToast(castController.activity.getString(R.string.cast_not_available));
                                    return;
                                }
                            }
                        }
                    }
                }
                return;
            }
            // Hands the media URL to an external casting app. After release, or when there is no
            // URL, it only shows the not-available toast.
            case 3: {
                CastController castController = this.controller;
                Dialog dialog = this.dialog;
                dialog.dismiss();
                if (castController.destroyed) {
                    castController.showToast(castController.activity.getString(R.string.cast_not_available));
                    return;
                }
                String url = castController.mediaUrl;
                if (url == null) {
                    castController.showToast(castController.activity.getString(R.string.cast_not_available));
                    return;
                }
                // In proxy mode the URL is replaced by the proxy's stream URL, and the proxy
                // carries a copy of the current headers. A null stream URL or any exception stops
                // the proxy and aborts, so in this mode the direct URL is never sent.
                if (castController.resolveUrlOnPlay) {
                    try {
                        castController.stopResolver();
                        VideoProxyServer videoProxyServer = new VideoProxyServer(castController.activity);
                        castController.resolver = videoProxyServer;
                        videoProxyServer.videoUrl = castController.mediaUrl;
                        videoProxyServer.cachedLength = -1L;
                        videoProxyServer.forcedMimeType = null;
                        castController.resolver.extraHeaders = new HashMap<>(castController.buildHeaders());
                        castController.resolver.startServer();
                        url = castController.resolver.buildStreamUrl();
                        if (url == null) {
                            castController.stopResolver();
                            castController.showToast(castController.activity.getString(R.string.cast_not_available));
                            return;
                        }
                    } catch (Exception e) {
                        MultiTypeHolder.logError(new Object[0]);
                        castController.stopResolver();
                        castController.showToast(castController.activity.getString(R.string.cast_not_available));
                        return;
                    }
                }
                try {
                    Intent intent = new Intent("android.intent.action.VIEW");
                    intent.setPackage("com.instantbits.cast.webvideo");
                    intent.setDataAndType(Uri.parse(url), "video/*");
                    String title = castController.mediaTitle;
                    if (title != null) {
                        intent.putExtra("title", title);
                    }
                    castController.activity.startActivity(intent);
                    return;
                } catch (ActivityNotFoundException e) {
                    MultiTypeHolder.logEvent(new Object[0]);
                    try {
                        castController.activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=com.instantbits.cast.webvideo")));
                        return;
                    } catch (ActivityNotFoundException marketError) {
                        try {
                            castController.activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=com.instantbits.cast.webvideo")));
                            return;
                        } catch (Exception webError) {
                            castController.showToast(castController.activity.getString(R.string.cast_not_available));
                            return;
                        }
                    }
                }
            }
            // Reached through option 4 from the stop dialog; stopCasting returns at once after
            // release.
            default: {
                CastController castController = this.controller;
                Dialog dialog = this.dialog;
                dialog.dismiss();
                castController.stopCasting();
                return;
            }
        }
    }
}
