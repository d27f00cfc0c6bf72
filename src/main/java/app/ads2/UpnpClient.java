/*
 * Discovers UPnP media renderers and talks to them over HTTP. During discovery, SsdpSearchTask
 * sends SSDP searches and calls receiveResponses, which parses each reply's LOCATION header,
 * fetches the description with fetchDevice, finds the AVTransport control URL through
 * findControlUrl, extractXmlTag and baseUrl, and reports each new device to the main thread. The
 * volatile cancelled flag is shared with those tasks to stop loops and late UI updates, and the
 * multicast lock is released when discovery finishes. Static helpers build a SetAVTransportURI
 * envelope, escape XML text and guess a media type from a URL, while sendSoapAction posts SOAP
 * bodies through the shared OkHttp client.
 */
package app.ads2;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import app.browser.MultiTypeHolder;
import app.browser.ui.BackgroundTask;
import app.pool.Pools;

public final class UpnpClient {
    public final OkHttpClient httpClient;
    public final Handler mainHandler;
    public final ExecutorService executor;
    /**
     * Read by the search loop, the receive loop and the posted UI tasks on different threads; once
     * set, loops stop at their next check and posted results are dropped.
     */
    public volatile boolean cancelled;
    /**
     * Cleared by the discovery finish tasks on the main thread.
     */
    public volatile boolean searching;
    public Context context;
    /**
     * Released and set to null by releaseMulticastLock.
     */
    public WifiManager.MulticastLock multicastLock;
    public volatile CastDevice selectedDevice;

    public UpnpClient() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        TimeUnit unit = TimeUnit.SECONDS;
        // Every HTTP call, including description fetches made during discovery, waits at most 10
        // seconds each to connect, read and write.
        httpClient = builder.connectTimeout(10L, unit).readTimeout(10L, unit).writeTimeout(10L, unit).build();
        // UI callbacks such as per-device discovery reports are posted through this main-looper
        // handler.
        mainHandler = new Handler(Looper.getMainLooper());
        executor = Executors.newCachedThreadPool();
    }

    /**
     * Listens until endTime or cancellation, turning each SSDP reply into at most one CastDevice.
     * Replies are deduplicated first by LOCATION URL through seenLocations, then by control URL
     * against found, so two descriptions naming the same control endpoint count as one device.
     * Each new device is appended to found and posted to the main thread as a BackgroundTask of
     * kind 3. The description fetch runs inline, so a slow device delays reading later replies.
     */
    public final void receiveResponses(DatagramSocket socket, ArrayList<CastDevice> found, HashSet<String> seenLocations, MultiTypeHolder callback, long endTime) {
        byte[] buf = new byte[4096];
        while (System.currentTimeMillis() < endTime && !cancelled) {
            try {
                // The wait is capped at 2000 ms and at the time left: 3500 ms left gives 2000,
                // 1200 ms left gives 1200, so a receive wait never extends past endTime.
                int remaining = (int) (endTime - System.currentTimeMillis());
                if (remaining <= 0) break;

                socket.setSoTimeout(Math.min(remaining, 2000));
                DatagramPacket resp = new DatagramPacket(buf, buf.length);
                socket.receive(resp);

                // Only the received bytes are decoded; the 4096-byte buffer is reused, and a
                // longer datagram is truncated by the socket.
                String response = new String(resp.getData(), 0, resp.getLength(), "UTF-8");
                String location = parseLocation(response);

                if (location != null && !seenLocations.contains(location)) {
                    seenLocations.add(location);
                    Object[] deviceVar = new Object[]{location};
            Pools.sharedPool.getClass();MultiTypeHolder.logEvent(deviceVar);

                    CastDevice device = fetchDevice(location);
                    if (device != null) {
                        // Skip devices already in the list
                        boolean dup = false;
                        for (CastDevice d : found) {
                            if (d.controlUrl.equals(device.controlUrl)) {
                                dup = true; break;
                            }
                        }
                        if (!dup) {
                            found.add(device);
                            // Report incremental discovery
                            mainHandler.post(new BackgroundTask(this, callback, device, 3));
                        }
                    }
                }
            } catch (SocketTimeoutException e) {
                // Normal - keep waiting
            } catch (Exception e) {
                // Any failure other than a timeout ends this window; it is logged only when not
                // cancelled.
                if (!cancelled) {
                    Object[] receiveVar = new Object[]{};
            Pools.sharedPool.getClass();MultiTypeHolder.logError(receiveVar);
                }
                break;
            }
        }
    }

    /**
     * Downloads a device description and returns a CastDevice, or null when the request fails or
     * is unsuccessful, the body is missing, friendlyName is absent or empty, or no AVTransport
     * control URL is found. Exceptions are logged with the location and turned into null.
     */
    public final CastDevice fetchDevice(String locationUrl) {
        try {
            Request request = new Request.Builder().url(locationUrl).build();
            try (Response response = httpClient.newCall(request).execute()) {
                if (!response.isSuccessful() || response.body() == null) return null;

                String xml = response.body().string();
                String friendlyName = extractXmlTag(xml, "friendlyName");
                if (friendlyName == null || friendlyName.isEmpty()) return null;

                String controlUrl = findControlUrl(xml);
                if (controlUrl == null) return null;

                String base = baseUrl(locationUrl);
                if (!controlUrl.startsWith("http://") && !controlUrl.startsWith("https://")) {
                    if (controlUrl.startsWith("/")) {
                        controlUrl = base + controlUrl;
                    } else {
                        controlUrl = base + "/" + controlUrl;
                    }
                }

                Object[] deviceVar = new Object[]{friendlyName, controlUrl};
            Pools.sharedPool.getClass();MultiTypeHolder.logEvent(deviceVar);
                return new CastDevice(friendlyName, controlUrl);
            }

        } catch (Exception e) {
            Object[] methodVar = new Object[]{locationUrl};
            Pools.sharedPool.getClass();MultiTypeHolder.logError(methodVar);
            return null;
        }
    }

    /**
     * Matches the LOCATION header case-insensitively and returns its trimmed value up to the first
     * line end; a header on the last line with no line break after it does not match, giving null.
     */
    public static String parseLocation(String ssdpResponse) {
        Pattern pattern = Pattern.compile("(?i)" + Pattern.quote("LOCATION") + "\\s*:\\s*(.+?)\\r?\\n");
        Matcher matcher = pattern.matcher(ssdpResponse);
        return matcher.find() ? matcher.group(1).trim() : null;
    }

    /**
     * Finds the AVTransport service in a description and returns its control URL text, or null.
     * The service is located by a case-insensitive search for the URN prefix, and the searched
     * block runs from the nearest "<service" before that match to the next "</service>" after it.
     */
    public static String findControlUrl(String xml) {
        String avt = "urn:schemas-upnp-org:service:avt";
        String xmlLower = xml.toLowerCase();
        int avtIdx = xmlLower.indexOf(avt);
        if (avtIdx == -1) {
            avt = "urn:schemas-upnp-org:service:AVTransport:1";
            avtIdx = xml.indexOf(avt);
            if (avtIdx == -1) return null;
        }

        int serviceStart = xmlLower.lastIndexOf("<service", avtIdx);
        if (serviceStart == -1) return null;
        int serviceEnd = xmlLower.indexOf("</service>", avtIdx);
        if (serviceEnd == -1) return null;

        String serviceBlock = xml.substring(serviceStart, serviceEnd);
        String controlUrl = extractXmlTag(serviceBlock, "controlURL");
        if (controlUrl == null) controlUrl = extractXmlTag(serviceBlock, "ControlURL");
        if (controlUrl == null) controlUrl = extractXmlTag(serviceBlock, "controlUrl");
        return controlUrl;
    }

    /**
     * Returns the trimmed text between the first <tag> and the following </tag>, or null if either
     * is missing. Exact case is tried first, then a case-insensitive search; only tags written
     * without attributes or prefix match, so <friendlyName>TV</friendlyName> gives TV but
     * <friendlyName lang="x"> is not found.
     */
    public static String extractXmlTag(String xml, String tag) {
        String open = "<" + tag + ">";
        String close = "</" + tag + ">";
        int start = xml.indexOf(open);
        if (start == -1) {
            String lowerXml = xml.toLowerCase();
            String lowerOpen = open.toLowerCase();
            start = lowerXml.indexOf(lowerOpen);
            if (start == -1) return null;
            int end = lowerXml.indexOf("</" + tag.toLowerCase() + ">", start);
            if (end == -1) return null;
            return xml.substring(start + open.length(), end).trim();
        }
        int end = xml.indexOf(close, start);
        if (end == -1) return null;
        return xml.substring(start + open.length(), end).trim();
    }

    public static String baseUrl(String url) {
        try {
            URL u = new URL(url);
            String port = u.getPort() > 0 ? ":" + u.getPort() : "";
            return u.getProtocol() + "://" + u.getHost() + port;
        } catch (Exception e) {
            // Manual extraction
            int slash = url.indexOf('/', url.indexOf("//") + 2);
            // When URL parsing fails, everything before the first slash after "//" is kept, and
            // the whole string is returned if there is no such slash.
            return slash > 0 ? url.substring(0, slash) : url;
        }
    }

    /**
     * Releases the lock only if held and clears the field even when release throws, so a second
     * call does nothing further.
     */
    public final void releaseMulticastLock() {
        try {
            if (multicastLock != null && multicastLock.isHeld()) {
                multicastLock.release();
                Object[] lockVar = new Object[]{};
            Pools.sharedPool.getClass();MultiTypeHolder.logEvent(lockVar);
            }
        } catch (Exception e) {
            Object[] lockVar = new Object[]{};
            Pools.sharedPool.getClass();MultiTypeHolder.logError(lockVar);
        }
        multicastLock = null;
    }

    /**
     * Builds a SetAVTransportURI request for instance 0; uri and metadata are inserted exactly as
     * given, so any XML escaping, for example with escapeXml, has to happen before this call.
     */
    public static String buildSetUriEnvelope(String uri, String metadata) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
               "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">" +
               "<s:Body>" +
               "<u:SetAVTransportURI xmlns:u=\"urn:schemas-upnp-org:service:AVTransport:1\">" +
               "<InstanceID>0</InstanceID>" +
               "<CurrentURI>" + uri + "</CurrentURI>" +
               "<CurrentURIMetaData>" + metadata + "</CurrentURIMetaData>" +
               "</u:SetAVTransportURI>" +
               "</s:Body>" +
               "</s:Envelope>";
    }

    /**
     * The ampersand is replaced first so the entities added by the later replacements are not
     * escaped a second time.
     */
    public static String escapeXml(String text) {
        return text.replace("&", "&amp;")
                   .replace("<", "&lt;")
                   .replace(">", "&gt;")
                   .replace("\"", "&quot;")
                   .replace("'", "&apos;");
    }

    public static String guessMimeType(String url) {
        String lower = url.toLowerCase();
        // Remove query string
        int q = lower.indexOf('?');
        if (q > 0) lower = lower.substring(0, q);
        if (lower.endsWith(".m3u8")) return "application/x-mpegURL";
        if (lower.endsWith(".mpd")) return "application/dash+xml";
        if (lower.endsWith(".mp4")) return "video/mp4";
        if (lower.endsWith(".mkv")) return "video/x-matroska";
        if (lower.endsWith(".avi")) return "video/x-msvideo";
        if (lower.endsWith(".wmv")) return "video/x-ms-wmv";
        if (lower.endsWith(".flv")) return "video/x-flv";
        if (lower.endsWith(".webm")) return "video/webm";
        if (lower.endsWith(".ts")) return "video/mp2t";
        if (lower.endsWith(".mov")) return "video/quicktime";
        if (lower.endsWith(".3gp")) return "video/3gpp";
        // Check URL patterns
        if (lower.contains("m3u8") || lower.contains("/hls/")) return "application/x-mpegURL";
        if (lower.contains(".mpd") || lower.contains("/dash/")) return "application/dash+xml";
        return "video/mp4"; // fallback
    }

    /**
     * Posts a SOAP body to a control URL and returns null for any 2xx status, otherwise an error
     * message built from the status and any UPnP errorCode and errorDescription in the reply, such
     * as HTTP 500 [714] Illegal MIME-type. Transport failures are logged and rethrown as
     * IOException.
     */
    public final String sendSoapAction(String controlUrl, String action, String body) throws IOException {
        RequestBody requestBody = RequestBody.create(body, MediaType.parse("text/xml; charset=utf-8"));
        Request request = new Request.Builder()
            .url(controlUrl)
            .header("Content-Type", "text/xml; charset=utf-8")
            .header("SOAPAction", "\"" + action + "\"")
            .header("User-Agent", "DLNA/1.0 UPnP/1.0")
            .post(requestBody)
            .build();

        try (Response response = httpClient.newCall(request).execute()) {
            String responseBody = "";
            // A body that cannot be read leaves responseBody empty, so the error message then
            // carries only the HTTP status.
            try { if (response.body() != null) responseBody = response.body().string(); } catch (Exception e) {}
            if (response.isSuccessful()) {
            Object[] successVar = new Object[]{action, response.code()};
            Pools.sharedPool.getClass();MultiTypeHolder.logEvent(successVar);
            return null;
            }
            // Extract UPnP error details
            String errDesc = extractXmlTag(responseBody, "errorDescription");
            String errCode = extractXmlTag(responseBody, "errorCode");
            String msg = "HTTP " + response.code();
            if (errCode != null) msg += " [" + errCode + "]";
            if (errDesc != null) msg += " " + errDesc;
            // The logged reply is cut to its first 500 characters.
            Object[] errVar = new Object[]{action, msg, responseBody.length() > 500 ? responseBody.substring(0, 500) : responseBody};
            Pools.sharedPool.getClass();MultiTypeHolder.logWarn(errVar);
            return msg;
        } catch (IOException e) {
            Object[] ioVar = new Object[]{action};
            Pools.sharedPool.getClass();MultiTypeHolder.logTrace(ioVar);
            throw e;
        }
    }

}
