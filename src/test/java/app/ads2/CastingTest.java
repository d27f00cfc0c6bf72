/*
 * Runs the video player's DLNA cast flow end to end against a fake renderer on the loopback
 * address: an HttpServer serves the clip, a device description and a SOAP control endpoint, while
 * a UDP socket answers M-SEARCH probes so discovery finds it. Each test opens the player, picks
 * the DLNA row and checks the SOAP actions the renderer received, the toasts and the status
 * colour, and whether the stream reached the renderer through the app's local proxy or directly.
 * The server handler fills the request lists that the assertions read, and stop() undoes the
 * system properties and closes both sockets after each test.
 */
package app.ads2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.framework.CastContext;
import com.obdefen.manager.R;
import com.obdefen.manager.activity.VideoPlayerActivity;
import com.obdefen.manager.testing.TestSupport;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

/** J23: casting from the video player, to a DLNA renderer found by SSDP on this machine, through the local proxy. */
@RunWith(RobolectricTestRunner.class)
public class CastingTest {

    /**
     * Arbitrary bytes suffice: the proxy check only compares what comes back through the proxy
     * with this array, byte for byte.
     */
    private static final byte[] CLIP = "not really a video, but bytes a renderer would fetch".getBytes(StandardCharsets.UTF_8);

    private HttpServer http;
    /**
     * Bound to a random loopback port; closing it makes receive() throw, which ends the responder
     * thread and, in the retry test, leaves discovery with no answer.
     */
    private DatagramSocket ssdp;
    /** "METHOD path" of each request, and the SOAP bodies by action; headers of the clip requests. */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * Each entry is the SOAPAction header, a space, then the body, in arrival order; tests index
     * it as 0, 1, 2, so the order of actions matters. Copy-on-write lists are used because server
     * threads add while the test thread reads.
     */
    private final List<String> soap = new CopyOnWriteArrayList<>();
    /**
     * Only Cookie and Referer, and only when the clip request carries them, so a missing entry
     * shows the proxy did not forward that header.
     */
    private final Map<String, String> clipHeaders = new ConcurrentHashMap<>();
    /**
     * Volatile because the test thread sets it and the server thread reads it; a test sets 500
     * before discovery so every control action is refused.
     */
    private volatile int controlStatus = 200;
    private Application app;

    @Before
    public void renderer() throws Exception {
        app = TestSupport.playInstalledApp();
        // Port 0 lets the system pick a free port and backlog 0 takes the default; url() reads the
        // port back, so every URL handed out matches it.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // One context on "/" answers every path; an unknown path gets 200 with no body.
        http.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            requests.add(ex.getRequestMethod() + " " + path);
            byte[] body = new byte[0];
            int status = 200;
            if (path.equals("/clip.mp4")) {
                for (String h : new String[]{"Cookie", "Referer"}) {
                    if (ex.getRequestHeaders().getFirst(h) != null) clipHeaders.put(h, ex.getRequestHeaders().getFirst(h));
                }
                body = CLIP;
                ex.getResponseHeaders().set("Content-Type", "video/mp4");
            } else if (path.equals("/desc.xml")) {
                // A minimal device description: the friendly name the picker lists, and one
                // AVTransport service whose control URL /ctl is relative to this server.
                body = ("<root><device><friendlyName>Test TV</friendlyName><serviceList><service>"
                        + "<serviceType>urn:schemas-upnp-org:service:AVTransport:1</serviceType>"
                        + "<controlURL>/ctl</controlURL></service></serviceList></device></root>").getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("/ctl")) {
                // The body is read in full before replying, and stored with its action so
                // assertions can look for the action name and the escaped title.
                try (InputStream in = ex.getRequestBody()) {
                    soap.add(ex.getRequestHeaders().getFirst("SOAPAction") + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8));
                }
                status = controlStatus;
                // A refusal carries a UPnP-style error code and description in its body alongside
                // the failing status.
                if (status != 200) body = "<errorCode>701</errorCode><errorDescription>Transition not available</errorDescription>".getBytes(StandardCharsets.UTF_8);
            }
            // A length of -1 tells HttpServer no body follows; writing the empty array afterwards
            // sends nothing.
            ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        http.start();
        // A renderer answering M-SEARCH on this machine; the setting points the SSDP group at it.
        ssdp = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        System.setProperty("ssdp.group", "127.0.0.1");
        // The port is the socket's own random one, so the probe reaches this responder instead of
        // a real renderer on the network.
        System.setProperty("ssdp.port", String.valueOf(ssdp.getLocalPort()));
        Thread responder = new Thread(() -> {
            byte[] buf = new byte[2048];
            while (!ssdp.isClosed()) {
                try {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    ssdp.receive(p);
                    // Anything that is not an M-SEARCH probe is skipped and the loop waits for the
                    // next packet.
                    if (!new String(buf, 0, p.getLength(), StandardCharsets.UTF_8).startsWith("M-SEARCH")) continue;
                    // A minimal SSDP answer: a MediaRenderer search target and a LOCATION pointing
                    // at the description on the HTTP server.
                    byte[] reply = ("HTTP/1.1 200 OK\r\nST: urn:schemas-upnp-org:device:MediaRenderer:1\r\nLOCATION: "
                            + url("/desc.xml") + "\r\n\r\n").getBytes(StandardCharsets.UTF_8);
                    // Sent back to whatever address and port the probe came from.
                    ssdp.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
                } catch (Exception e) {
                    // Any failure, including the SocketException when stop() or a test closes the
                    // socket, ends the thread.
                    return;
                }
            }
        });
        // Daemon, so a responder still blocked in receive() never keeps the JVM alive.
        responder.setDaemon(true);
        responder.start();
    }

    @After
    public void stop() {
        // Cleared so later tests in the same JVM do not aim SSDP at a closed loopback port.
        System.clearProperty("ssdp.group");
        System.clearProperty("ssdp.port");
        ssdp.close();
        http.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + http.getAddress().getPort() + path;
    }

    /**
     * Makes the shadow WifiManager report the given address as the device's Wi-Fi address; only
     * the first cast test calls it, and the off-Wi-Fi test relies on its absence.
     */
    private void wifiAddress(String ip) throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName(ip));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    /**
     * Polls up to seconds * 20 rounds, each running 50 ms of main-looper time and sleeping 50 ms
     * of real time so the server and SSDP threads progress; 15 seconds gives 300 rounds. The
     * result is the condition checked once more after the loop.
     */
    private static boolean waitFor(BooleanSupplier cond, int seconds) throws Exception {
        for (int i = 0; i < seconds * 20 && !cond.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        return cond.getAsBoolean();
    }

    /** The player as the browser hands a stream to it, its cast button, and the DLNA row of the picker. */
    private VideoPlayerActivity pickDlnaDevice() throws Exception {
        // Extras as the browser hands a stream over; the ampersand in the title lets the test
        // check XML escaping in the SOAP body.
        Intent intent = new Intent(app, VideoPlayerActivity.class).putExtra("video_url", url("/clip.mp4"))
                .putExtra("video_title", "Clip & Co").putExtra("referer", "https://site.test/page")
                .putExtra("cookies", "sid=42");
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
        // Lets work the activity posted during setup run before the cast button is clicked.
        ShadowLooper.idleMainLooper();
        player.findViewById(R.id.btn_cast).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        // No Play services under Robolectric: the Google Cast row is hidden and its note shown.
        assertEquals(View.GONE, picker.findViewById(R.id.option_google_cast).getVisibility());
        assertEquals(View.VISIBLE, picker.findViewById(R.id.tv_play_services_note).getVisibility());
        // The DLNA row opens the discovery dialog, which becomes the latest dialog.
        picker.findViewById(R.id.option_dlna).performClick();
        Dialog discovery = ShadowDialog.getLatestDialog();
        ListView list = discovery.findViewById(R.id.device_list);
        // Waits for exactly one device; the adapter's items are the renderers' friendly names.
        assertTrue(waitFor(() -> list.getAdapter().getCount() == 1, 15));
        assertEquals("Test TV", list.getAdapter().getItem(0));
        // Selecting row 0 starts casting to that renderer; the clicked view may be null here.
        list.performItemClick(null, 0, 0);
        return player;
    }

    @Test
    public void playerCastsToADlnaRendererThroughTheProxyAndStops() throws Exception {
        wifiAddress("127.0.0.1");
        VideoPlayerActivity player = pickDlnaDevice();
        CastController cast = player.adController;
        // Selection completes on a background thread, so it is awaited before the toast and
        // colours are checked.
        assertTrue(waitFor(() -> cast.discovery.selectedDevice != null, 10));
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.cast_connected, "Test TV"), ShadowToast.getTextOfLatestToast());
        // Status text turns green while casting.
        assertEquals(Color.rgb(0x4C, 0xAF, 0x50), player.statusText.getCurrentTextColor());
        // Exactly two control calls: SetAVTransportURI, then Play.
        assertEquals(2, soap.size());
        // The title is escaped twice: "&" becomes "&amp;" in the metadata, which is escaped again
        // inside the SOAP body, giving "&amp;amp;". The body is the failure message.
        assertTrue(soap.get(0), soap.get(0).contains("#SetAVTransportURI") && soap.get(0).contains("Clip &amp;amp; Co"));
        assertTrue(soap.get(1).contains("#Play"));
        // (?s) lets the dots span line breaks; if no CurrentURI element exists, replaceAll returns
        // the whole body and the next assertion fails.
        String proxied = soap.get(0).replaceAll("(?s).*<CurrentURI>([^<]*)</CurrentURI>.*", "$1");
        // The renderer is given the proxy's /video path on the resolver's port, not the clip URL.
        assertEquals("http://127.0.0.1:" + cast.resolver.getListeningPort() + "/video", proxied);

        // The renderer fetches the proxy, which fetches the stream with the page's cookie and referer.
        HttpURLConnection c = (HttpURLConnection) new URL(proxied).openConnection();
        // Fetches the proxy as the renderer would; the bytes must be the clip's, unchanged.
        try (InputStream in = c.getInputStream()) {
            assertArrayEquals(CLIP, in.readAllBytes());
        }
        // The proxy added the cookie and referer that came with the player's intent.
        assertEquals("sid=42", clipHeaders.get("Cookie"));
        assertEquals("https://site.test/page", clipHeaders.get("Referer"));

        // Casting: the cast button offers to stop, which sends Stop and frees the device.
        player.findViewById(R.id.btn_cast).performClick();
        Dialog stop = ShadowDialog.getLatestDialog();
        // While casting, the cast button opens a stop dialog titled with the connected device's
        // name.
        assertEquals(app.getString(R.string.cast_connected, "Test TV"), ((TextView) stop.findViewById(R.id.dialog_title)).getText().toString());
        stop.findViewById(R.id.btn_stop_exit).performClick();
        // Stopping runs in the background, so the test waits for the device to be released.
        assertTrue(waitFor(() -> cast.discovery.selectedDevice == null, 10));
        // Stop is the third control call, after SetAVTransportURI and Play.
        assertTrue(soap.get(2).contains("#Stop"));
        // The resolver is dropped once casting stops, and the status colour returns to white.
        assertNull(cast.resolver);
        assertEquals(Color.WHITE, player.statusText.getCurrentTextColor());
    }

    @Test
    public void offWifiTheStreamGoesDirectAndARefusingRendererIsReported() throws Exception {
        // Every control call is answered with 500 and a UPnP error body.
        controlStatus = 500;
        VideoPlayerActivity player = pickDlnaDevice();
        // No Wi-Fi address: no proxy URL, so the original URL is sent, three times (with metadata, without,
        // unescaped), and Play never.
        assertTrue(waitFor(() -> app.getString(R.string.cast_failed).equals(ShadowToast.getTextOfLatestToast()), 10));
        assertEquals(3, soap.size());
        // Each attempt is a SetAVTransportURI carrying the quoted SOAPAction header and the direct
        // clip URL.
        for (String s : soap) {
            assertTrue(s.startsWith("\"urn:schemas-upnp-org:service:AVTransport:1#SetAVTransportURI\""));
            assertTrue(s.contains("<CurrentURI>" + url("/clip.mp4") + "</CurrentURI>"));
        }
        // After the refusal no device stays selected and the status colour is left white.
        assertNull(player.adController.discovery.selectedDevice);
        assertEquals(Color.WHITE, player.statusText.getCurrentTextColor());
    }

    @Test
    public void castContextTakesItsOptionsFromTheProviderTheManifestNames() {
        // The shadow's package info is mutable, so the test can drop and restore the manifest's
        // options-provider entry.
        Bundle metaData = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
        String provider = metaData.getString(CastContext.OPTIONS_PROVIDER_CLASS_NAME_KEY);
        // Without the manifest's meta-data there is no CastContext, as on a device.
        metaData.remove(CastContext.OPTIONS_PROVIDER_CLASS_NAME_KEY);
        // Without that entry CastContext cannot be built and throws IllegalStateException.
        assertThrows(IllegalStateException.class, () -> CastContext.getSharedInstance(app));
        metaData.putString(CastContext.OPTIONS_PROVIDER_CLASS_NAME_KEY, provider);
        // With the entry back, the named provider supplies options using the default media
        // receiver application ID.
        assertEquals(CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID,
                CastContext.getSharedInstance(app).getCastOptions().getReceiverApplicationId());
    }

    @Test
    public void noRendererAnsweringOffersRetry() throws Exception {
        // Closing the socket first leaves every probe unanswered and ends the responder thread.
        ssdp.close();
        Intent intent = new Intent(app, VideoPlayerActivity.class).putExtra("video_url", url("/clip.mp4"));
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
        player.findViewById(R.id.btn_cast).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.option_dlna).performClick();
        Dialog discovery = ShadowDialog.getLatestDialog();
        // While discovery runs, the dialog shows the searching text.
        assertEquals(app.getString(R.string.cast_searching), ((TextView) discovery.findViewById(R.id.tv_searching)).getText().toString());
        View retry = discovery.findViewById(R.id.btn_retry);
        // The retry button appears once discovery gives up; up to 15 seconds are allowed.
        assertTrue(waitFor(() -> retry.getVisibility() == View.VISIBLE, 15));
        assertEquals(app.getString(R.string.cast_no_devices), ((TextView) discovery.findViewById(R.id.tv_searching)).getText().toString());
        assertNotNull(player.adController);
        // When discovery gives up, the controller exists but is no longer searching.
        assertTrue(!player.adController.discovery.searching);
    }
}
