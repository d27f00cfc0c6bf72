package app.browser.ui;

import android.os.Handler;
import android.os.Looper;

import android.view.View;

import com.obdefen.manager.browser.PageSourceActivity;

import app.ads2.CastDevice;
import app.ads2.DiscoveryRunnable;
import app.ads2.UpnpClient;
import app.browser.MultiTypeHolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * Loads the page source for PageSourceActivity off the main thread: from the source_file path when
 * it can be read, else the inline source_code. The result is shown by PageSourceLoadTask mode 0.
 * Mode 3 runs on the main thread instead and adds one DLNA device, found by UpnpClient, to the
 * discovery dialog's list.
 */
public final class BackgroundTask implements Runnable {
    public final int mode;
    public final PageSourceActivity activity;
    public final String path;
    public final String code;

    public BackgroundTask(PageSourceActivity activity, String path, String code, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.path = path;
        this.code = code;
        this.client = null;
        this.callback = null;
        this.device = null;
    }

    public final UpnpClient client;
    public final MultiTypeHolder callback;
    public final CastDevice device;

    public BackgroundTask(UpnpClient client, MultiTypeHolder callback, CastDevice device, int mode) {
        this.mode = mode;
        this.activity = null;
        this.path = null;
        this.code = null;
        this.client = client;
        this.callback = callback;
        this.device = device;
    }

    @Override
    public final void run() {
        if (mode == 3) {
            DiscoveryRunnable discovery = (DiscoveryRunnable) callback.target;
            // As in SsdpSearchTask, the views are left alone once the search or dialog is gone.
            if (client.cancelled || discovery.controller.destroyed || discovery.controller.activity.isFinishing()
                    || !discovery.dialog.isShowing()) {
                return;
            }
            // The device and its row are added together so positions stay aligned.
            discovery.devices.add(device);
            discovery.adapter.add(device.name);
            discovery.adapter.notifyDataSetChanged();
            if (discovery.statusText != null) {
                discovery.statusText.setVisibility(View.GONE);
            }
            return;
        }
        String source = this.code;
        if (this.path != null) {
            File file = new File(this.path);
            try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
                StringBuilder sb = new StringBuilder();
                char[] buf = new char[8192];
                int n;
                while ((n = reader.read(buf)) != -1) {
                    sb.append(buf, 0, n);
                }
                source = sb.toString();
            } catch (Exception e) {
                app.log.AppLog.logError(e, new StringBuilder("Error reading page source: "), "PageSourceActivity");
            }
        }
        new Handler(Looper.getMainLooper()).post(new PageSourceLoadTask(this.activity, source, 0));
    }
}
