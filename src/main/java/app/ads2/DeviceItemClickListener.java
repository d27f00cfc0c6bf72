/*
 * Starts DLNA playback when a device row in the discovery dialog is tapped. It takes the device
 * from the shared list and puts a VideoProxyServer in front of the media URL when it can. It then
 * queues the send on the UPnP client's executor, with a callback that holds the controller and the
 * device. Progress and failure are reported by toast.
 */
package app.ads2;

import android.app.Dialog;
import android.view.View;
import android.widget.AdapterView;

import app.browser.MultiTypeHolder;
import app.core.TaggedHolder;

import com.obdefen.manager.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.RejectedExecutionException;

public final class DeviceItemClickListener implements AdapterView.OnItemClickListener {
    public final ArrayList devices;
    public final Dialog dialog;
    public final CastController controller;

    public DeviceItemClickListener(CastController castController, ArrayList devices, Dialog dialog) {
        this.controller = castController;
        this.devices = devices;
        this.dialog = dialog;
    }

    @Override // android.widget.AdapterView.OnItemClickListener
    public final void onItemClick(AdapterView adapterView, View view, int position, long id) {
        CastController castController = this.controller;
        ArrayList devices = this.devices;
        Dialog dialog = this.dialog;
        // A tap at a position the shared list does not have, such as index 3 in a list of three
        // devices, is ignored and the dialog stays open.
        if (position < devices.size()) {
            dialog.dismiss();
            CastDevice castDevice = (CastDevice) devices.get(position);
            if (!castController.destroyed && castController.mediaUrl != null) {
                castController.showToast(castController.activity.getString(R.string.cast_sending));
                boolean resolved = false;
                String url = castController.mediaUrl;
                // A proxy is always tried here, unlike in the external-app path. On success its
                // stream URL replaces the direct media URL and resolved becomes true.
                try {
                    castController.stopResolver();
                    VideoProxyServer videoProxyServer = new VideoProxyServer(castController.activity);
                    castController.resolver = videoProxyServer;
                    videoProxyServer.videoUrl = castController.mediaUrl;
                    videoProxyServer.cachedLength = -1L;
                    videoProxyServer.forcedMimeType = null;
                    castController.resolver.extraHeaders = new HashMap<>(castController.buildHeaders());
                    castController.resolver.startServer();
                    String streamUrl = castController.resolver.buildStreamUrl();
                    if (streamUrl != null) {
                        url = streamUrl;
                        resolved = true;
                        MultiTypeHolder.logEvent(castController.mediaUrl, streamUrl);
                    }
                } catch (Exception e) {
                    MultiTypeHolder.logError(new Object[0]);
                }
                // Without resolveUrlOnPlay, a proxy that failed is tolerated and the direct URL is
                // sent; with it, casting stops with the failed toast.
                if (!resolved && castController.resolveUrlOnPlay) {
                    castController.stopResolver();
                    castController.showToast(castController.activity.getString(R.string.cast_failed));
                    return;
                }
                UpnpClient upnpClient = castController.discovery;
                String title = castController.mediaTitle;
                TaggedHolder callback = new TaggedHolder(castController, castDevice, 11, false);
                // Skipped once release has cancelled the client. A task rejected after executor
                // shutdown is logged rather than thrown.
                if (!upnpClient.cancelled) {
                    try {
                        upnpClient.executor.execute(new androidx.media3.exoplayer.audio.k_2(upnpClient, url, castDevice, title, callback, 4));
                    } catch (RejectedExecutionException e) {
                        MultiTypeHolder.logError(new Object[0]);
                    }
                }
                return;
            }
            // Reached after release or when no media URL is set.
            castController.showToast(castController.activity.getString(R.string.cast_not_available));
        }
    }
}
