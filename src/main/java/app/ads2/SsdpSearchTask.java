/*
 * Runs one SSDP discovery pass and then updates the device dialog, with the branch picked by kind.
 * Kind 0 opens a UDP socket, sends three M-SEARCH requests to the multicast group and lets
 * UpnpClient.receiveResponses collect replies in timed windows, which also reports each new device
 * as it appears. It then posts a new task to the client's main handler: kind 1 on completion, kind
 * 2 when an exception ends the search. Both finish kinds reset the client's searching flag and
 * multicast lock and, if the dialog held by the DiscoveryRunnable in callback.target is still
 * alive, hide the progress bar and show an empty state when that dialog's device list is empty.
 */
package app.ads2;

import android.view.View;

import com.obdefen.manager.R;

import app.browser.MultiTypeHolder;
import app.pool.Pools;

import java.io.Serializable;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashSet;

public final class SsdpSearchTask implements Runnable {

    /**
     * Selects the branch in run: 0 performs discovery, 1 finishes after success, any other value
     * finishes after an error.
     */
    public final int kind;

    public final UpnpClient client;
    public final MultiTypeHolder callback;

    public SsdpSearchTask(UpnpClient client, MultiTypeHolder callback) {
        this.kind = 0;
        this.client = client;
        this.callback = callback;
    }

    /**
     * Used to post the finish branches back to the main thread; kind decides which branch run
     * takes.
     */
    public SsdpSearchTask(UpnpClient client, MultiTypeHolder callback, Serializable payload, int kind) {
        this.kind = kind;
        this.client = client;
        this.callback = callback;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
            UpnpClient client = this.client;
        MultiTypeHolder callback = this.callback;
        ArrayList<CastDevice> found = new ArrayList<>();
        HashSet<String> seenLocations = new HashSet<>();
        DatagramSocket socket = null;

        try {
            socket = new DatagramSocket();
            // receiveResponses resets the timeout before every receive, so this value only holds
            // until the first listening window starts.
            socket.setSoTimeout(9000);
            socket.setBroadcast(true);
            socket.setReuseAddress(true);

            // The multicast group and port can be overridden through the ssdp.group and ssdp.port
            // system properties, defaulting to the standard SSDP group and port.
            InetAddress ssdpGroup = InetAddress.getByName(System.getProperty("ssdp.group", "239.255.255.250"));

            String msearchMedia =
                "M-SEARCH * HTTP/1.1\r\n" +
                "HOST: 239.255.255.250:1900\r\n" +
                "MAN: \"ssdp:discover\"\r\n" +
                "MX: 5\r\n" +
                "ST: urn:schemas-upnp-org:device:MediaRenderer:1\r\n\r\n";

            String msearchBasic =
                "M-SEARCH * HTTP/1.1\r\n" +
                "HOST: 239.255.255.250:1900\r\n" +
                "MAN: \"ssdp:discover\"\r\n" +
                "MX: 5\r\n" +
                "ST: upnp:rootdevice\r\n\r\n";

            byte[] dataMedia = msearchMedia.getBytes("UTF-8");
            byte[] dataBasic = msearchBasic.getBytes("UTF-8");

            final int SEARCH_COUNT = 3;

            // Searches 0 and 2 ask for MediaRenderer devices and search 1 for any root device, so
            // renderers are asked twice; a cancel stops further sends.
            for (int search = 0; search < SEARCH_COUNT && !client.cancelled; search++) {
                byte[] data = (search % 2 == 0) ? dataMedia : dataBasic;
                DatagramPacket packet = new DatagramPacket(data, data.length, ssdpGroup, Integer.getInteger("ssdp.port", 1900));
                socket.send(packet);

                int currentSearch = search;
                // Logged as a 1-based count with the target, for example 1, 3, MediaRenderer for
                // the first send.
                Object[] msearchVar = new Object[]{currentSearch + 1, SEARCH_COUNT, currentSearch % 2 == 0 ? "MediaRenderer" : "rootdevice"};
            Pools.sharedPool.getClass();MultiTypeHolder.logEvent(msearchVar);

                // A 500 ms window follows only the first and second sends; the third is followed
                // by the final 8000 ms window, about 9000 ms of listening in all (500 + 500 +
                // 8000), plus any time spent fetching descriptions, which can run past a window's
                // end.
                if (search < SEARCH_COUNT - 1) {
                    long spacingEnd = System.currentTimeMillis() + 500;
                    // found and seenLocations are shared across all windows, so a device answering
                    // several searches is added once.
                    client.receiveResponses(socket, found, seenLocations, callback, spacingEnd);
                }
            }

            long finalEnd = System.currentTimeMillis() + 8000;
            client.receiveResponses(socket, found, seenLocations, callback, finalEnd);

            // Snapshot of the devices handed to the success task; the success branch itself reads
            // the dialog's own device list.
            final ArrayList<CastDevice> finalFound = new ArrayList<>(found);
            client.mainHandler.post(new SsdpSearchTask(client, callback, finalFound, 1));

        } catch (Exception e) {
            Object[] methodVar = new Object[]{};
            Pools.sharedPool.getClass();MultiTypeHolder.logTrace(methodVar);
            // Falls back to a fixed text when the exception carries no message.
            final String msg = e.getMessage() != null ? e.getMessage() : "Discovery failed";
            client.mainHandler.post(new SsdpSearchTask(client, callback, msg, 2));
        } finally {
            // Runs on success, error and cancellation alike; close errors are ignored.
            if (socket != null && !socket.isClosed()) {
                try { socket.close(); } catch (Exception ignored) {}
            }
        }
    } break;
            case 1: {
            UpnpClient client = this.client;
        MultiTypeHolder callback = this.callback;
        // Searching and the multicast lock are reset before the bail-out check below, so they are
        // cleared even when the dialog is gone.
        client.searching = false;
        client.releaseMulticastLock();

        // Stops before touching any view if discovery was cancelled, the controller is destroyed,
        // its activity is finishing or destroyed, or the dialog is no longer shown.
        if (client.cancelled || ((DiscoveryRunnable)callback.target).controller.destroyed || 
            ((DiscoveryRunnable)callback.target).controller.activity.isFinishing() || ((DiscoveryRunnable)callback.target).controller.activity.isDestroyed() || 
            !((DiscoveryRunnable)callback.target).dialog.isShowing()) return;

        if (((DiscoveryRunnable)callback.target).progressBar != null) ((DiscoveryRunnable)callback.target).progressBar.setVisibility(View.GONE);

        // An empty list shows the no-devices text and the retry button; otherwise the status text
        // is hidden.
        if (((DiscoveryRunnable)callback.target).devices.isEmpty()) {
            if (((DiscoveryRunnable)callback.target).statusText != null) {
                ((DiscoveryRunnable)callback.target).statusText.setText(R.string.cast_no_devices);
                ((DiscoveryRunnable)callback.target).statusText.setVisibility(View.VISIBLE);
            }
            if (((DiscoveryRunnable)callback.target).retryButton != null) ((DiscoveryRunnable)callback.target).retryButton.setVisibility(View.VISIBLE);
        } else {
            if (((DiscoveryRunnable)callback.target).statusText != null) ((DiscoveryRunnable)callback.target).statusText.setVisibility(View.GONE);
        }
    } break;
            // Reached for kind 2, posted from the discovery error path. It mirrors the success
            // branch but leaves the status text as it is when devices were already listed.
            default: {
            UpnpClient client = this.client;
        MultiTypeHolder callback = this.callback;
        client.searching = false;
        client.releaseMulticastLock();

        if (client.cancelled || ((DiscoveryRunnable)callback.target).controller.destroyed ||
            ((DiscoveryRunnable)callback.target).controller.activity.isFinishing() || ((DiscoveryRunnable)callback.target).controller.activity.isDestroyed() ||
            !((DiscoveryRunnable)callback.target).dialog.isShowing()) return;

        if (((DiscoveryRunnable)callback.target).progressBar != null) {
            ((DiscoveryRunnable)callback.target).progressBar.setVisibility(View.GONE);
        }

        if (((DiscoveryRunnable)callback.target).devices.isEmpty()) {
            if (((DiscoveryRunnable)callback.target).statusText != null) {
                ((DiscoveryRunnable)callback.target).statusText.setText(R.string.cast_no_devices);
                ((DiscoveryRunnable)callback.target).statusText.setVisibility(View.VISIBLE);
            }
            if (((DiscoveryRunnable)callback.target).retryButton != null) {
                ((DiscoveryRunnable)callback.target).retryButton.setVisibility(View.VISIBLE);
            }
        }
    } break;
        }
    }

}
