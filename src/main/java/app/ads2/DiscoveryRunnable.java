/*
 * Runs one round of DLNA discovery for the discovery dialog, both when the dialog opens and on
 * each retry. It resets the dialog to its searching state and empties the shared device list and
 * the adapter. It takes a Wi-Fi multicast lock if none is held. It then submits an SSDP search
 * task to the UPnP client's executor, together with a result holder built around this runnable.
 * The client's searching flag stops a second round from starting while one is running.
 */
package app.ads2;

import android.app.Dialog;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.browser.MultiTypeHolder;

import com.obdefen.manager.R;

import java.util.ArrayList;
import java.util.concurrent.RejectedExecutionException;

public final class DiscoveryRunnable implements Runnable {
    public final Button retryButton;
    public final ArrayList devices;
    public final ArrayAdapter adapter;
    public final Dialog dialog;
    public final ListView deviceListView;
    public final ProgressBar progressBar;
    public final TextView statusText;
    public final CastController controller;

    public DiscoveryRunnable(CastController castController, ProgressBar progressBar, TextView textView, Button button, ArrayList devices, ArrayAdapter adapter, Dialog dialog, ListView listView) {
        this.controller = castController;
        this.progressBar = progressBar;
        this.statusText = textView;
        this.retryButton = button;
        this.devices = devices;
        this.adapter = adapter;
        this.dialog = dialog;
        this.deviceListView = listView;
    }

    @Override
    public final void run() {
        ProgressBar progressBar = this.progressBar;
        if (progressBar != null) {
            // 0 is View.VISIBLE and 8 is View.GONE, so the spinner and status text are shown and
            // the retry button is hidden.
            progressBar.setVisibility(0);
        }
        TextView textView = this.statusText;
        if (textView != null) {
            textView.setText(R.string.cast_searching);
            this.statusText.setVisibility(0);
        }
        Button button = this.retryButton;
        if (button != null) {
            button.setVisibility(8);
        }
        // Cleared before the new search so that a tap cannot be matched against devices from the
        // previous round.
        this.devices.clear();
        this.adapter.clear();
        this.adapter.notifyDataSetChanged();
        UpnpClient upnpClient = this.controller.discovery;
        MultiTypeHolder multiTypeHolder = new MultiTypeHolder(this, 21);
        // The UI reset above happens even when no search starts here, because the client is
        // cancelled or already searching.
        if (!upnpClient.cancelled && !upnpClient.searching) {
            upnpClient.searching = true;
            try {
                Context context = upnpClient.context;
                if (context != null) {
                    WifiManager wifiManager = (WifiManager) context.getSystemService("wifi");
                    WifiManager.MulticastLock multicastLock = upnpClient.multicastLock;
                    boolean lockHeld = false;
                    if (multicastLock != null && multicastLock.isHeld()) {
                        lockHeld = true;
                    }
                    // SSDP discovery needs multicast packets, which Wi-Fi drops without a lock
                    if (!lockHeld && wifiManager != null) {
                        WifiManager.MulticastLock createdLock = wifiManager.createMulticastLock("DlnaDiscovery");
                        upnpClient.multicastLock = createdLock;
                        // Not reference counted, so a single release frees the lock however many
                        // times it was acquired.
                        createdLock.setReferenceCounted(false);
                        upnpClient.multicastLock.acquire();
                        MultiTypeHolder.logEvent(new Object[0]);
                    }
                }
            } catch (Exception e) {
                MultiTypeHolder.logError(new Object[0]);
            }
            try {
                upnpClient.executor.execute(new SsdpSearchTask(upnpClient, multiTypeHolder));
            } catch (RejectedExecutionException e) {
                MultiTypeHolder.logError(new Object[0]);
                upnpClient.searching = false;
                upnpClient.releaseMulticastLock();
            }
        }
    }
}
