/*
 * Background job that performs one task chosen by an int kind, reads its inputs from five untyped
 * slots and delivers results by posting a task to a main-thread handler rather than returning
 * them. Kind 2 downloads an HLS master playlist and hands the player a list of variant streams.
 * Kind 3 passes layouts and items to a browser activity. Kind 4 sends UPnP AVTransport
 * SetAVTransportURI and Play requests with retries. Kinds 5 and 6 fetch a playlist to total its
 * segment time or to decide whether it is live, and any other kind lists downloadable variants.
 * Kind 2 reads over HTTP and kind 4 sleeps between requests, so run blocks the thread that calls
 * it.
 */
package androidx.media3.exoplayer.audio;

import app.preference.RecordComparator;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.obdefen.manager.activity.VideoPlayerActivity;
import com.obdefen.manager.browser.BrowserActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.action2.VideoQualityLabel;
import app.action2.QualityLoadCallback;
import app.action2.TaskRunnable;

import app.download2.CompletionListener;
import app.download2.HlsDownloadCallback;
import app.download2.HlsDownloader;
import app.download2.PositionResetTask;
import app.download2.CallbackTask;
import app.download2.ListenerCallbackTask;

import app.core.DownloadHolder;
import app.core.TaggedHolder;
import app.ads2.UpnpClient;
import app.ads2.CastDevice;
import app.ads2.LogMessageTask;
import app.browser.MultiTypeHolder;

public final class k_2 implements Runnable {
    public final int a;
    public final Object b;
    public final Object c;
    public final Object d;
    public final Object e;
    public final Object f;

    /**
     * Slot meaning depends on kind, for example kind 4 expects a client, URL, device, title and
     * holder in that order; run casts without checks, so a mismatched slot throws
     * ClassCastException.
     */
    public k_2(Object first, Object second, Object third, Object fourth, Object fifth, int kind) {
        this.a = kind;
        this.b = first;
        this.c = second;
        this.d = third;
        this.e = fourth;
        this.f = fifth;
    }

    @Override
    public final void run() {
        int kind = this.a;
        Object firstArg = this.b;
        Object secondArg = this.c;
        Object thirdArg = this.d;
        switch (kind) {
            case 2: {
                VideoPlayerActivity videoPlayerActivity = (VideoPlayerActivity) firstArg;
                String playlistUrl = (String) secondArg;
                String referer = (String) thirdArg;
                String cookie = (String) this.e;
                QualityLoadCallback qualityLoadCallback = (QualityLoadCallback) this.f;
                float[] speeds = VideoPlayerActivity.playbackSpeeds;
                // The list is posted to the callback whatever happens: it stays empty when the
                // request fails, the status is not 200 or the playlist holds no variants, and it
                // keeps the variants found so far if parsing throws part way.
                ArrayList qualities = new ArrayList();
                HttpURLConnection connection = null;
                // Reads the master playlist and collects its variant streams.
                try {
                    Log.d("VideoPlayerActivity", "Parsing m3u8: " + playlistUrl);
                    connection = (HttpURLConnection) new URL(playlistUrl).openConnection();
                    connection.setRequestMethod("GET");
                    connection.setRequestProperty("User-Agent", "TDMPlayer/2.0.1");
                    // Referer and Cookie headers are sent only when the caller supplied a
                    // non-empty value; null and empty are treated alike.
                    if (referer != null && !referer.isEmpty()) {
                        connection.setRequestProperty("Referer", referer);
                    }
                    if (cookie != null && !cookie.isEmpty()) {
                        connection.setRequestProperty("Cookie", cookie);
                    }
                    // Both waits are capped at 10 seconds; a timeout throws into the catch below,
                    // which logs it and lets the list be posted as it stands.
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    if (connection.getResponseCode() == 200) {
                        StringBuilder content = new StringBuilder();
                        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                        while (true) {
                            // If reading fails the reader is closed here, a close failure is
                            // attached as suppressed, and the original error goes on to the outer
                            // catch.
                            try {
                                String inputLine = bufferedReader.readLine();
                                if (inputLine == null) {
                                    break;
                                }
                                content.append(inputLine).append("\n");
                            } catch (Throwable error) {
                                try {
                                    bufferedReader.close();
                                } catch (Throwable closeError) {
                                    error.addSuppressed(closeError);
                                }
                                throw error;
                            }
                        }
                        bufferedReader.close();
                        String playlist = content.toString();
                        // Only a master playlist carries stream-info tags; a media playlist adds
                        // nothing and the list is posted empty.
                        if (playlist.contains("#EXT-X-STREAM-INF")) {
                            String[] lines = playlist.split("\n");
                            String baseUrl = playlistUrl.substring(0, playlistUrl.lastIndexOf(47) + 1);
                            for (int index = 0; index < lines.length; index++) {
                                String line = lines[index].trim();
                                if (line.startsWith("#EXT-X-STREAM-INF:")) {
                                    Matcher bandwidthMatcher = Pattern.compile("BANDWIDTH=(\\d+)").matcher(line);
                                    // A missing BANDWIDTH becomes 0 and a missing RESOLUTION the
                                    // empty string; a bandwidth too large for int makes parseInt
                                    // throw, which ends parsing through the outer catch.
                                    int bandwidth = bandwidthMatcher.find() ? Integer.parseInt(bandwidthMatcher.group(1)) : 0;
                                    Matcher resolutionMatcher = Pattern.compile("RESOLUTION=(\\d+x\\d+)").matcher(line);
                                    String resolution = resolutionMatcher.find() ? resolutionMatcher.group(1) : "";
                                    // Only the line right after the tag is taken as the variant
                                    // URI; if that line is blank or another tag, the variant is
                                    // skipped rather than searched for further down.
                                    if (index + 1 < lines.length) {
                                        String variantUrl = lines[index + 1].trim();
                                        if (!variantUrl.isEmpty() && !variantUrl.startsWith("#")) {
                                            if (!variantUrl.startsWith("http://") && !variantUrl.startsWith("https://")) {
                                                // Root-relative paths join onto scheme, host and port, and
                                                // other relative paths join onto the base directory.
                                                if (variantUrl.startsWith("/")) {
                                                    URL url = new URL(playlistUrl);
                                                    variantUrl = url.getProtocol() + "://" + url.getAuthority() + variantUrl;
                                                } else {
                                                    variantUrl = baseUrl + variantUrl;
                                                }
                                            }
                                            qualities.add(new VideoQualityLabel(variantUrl, bandwidth, resolution));
                                            Log.d("VideoPlayerActivity", "Found quality: " + resolution + " @ " + bandwidth + " bps -> " + variantUrl);
                                        }
                                    }
                                }
                            }
                        } else {
                            Log.d("VideoPlayerActivity", "Single quality m3u8 (media playlist)");
                        }
                    }
                } catch (Exception e) {
                    Log.e("VideoPlayerActivity", "Error parsing m3u8: " + e.getMessage());
                    e.printStackTrace();
                } finally {
                    // Runs on success and failure alike, so the connection is released before the
                    // result is posted.
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                try {
                    // Order comes from RecordComparator(5); a comparator failure is only logged
                    // and the list is posted as it stands.
                    Collections.sort(qualities, new RecordComparator(5));
                } catch (Exception e) {
                    androidx.media3.extractor.text.webvtt.a_2.q(e, new StringBuilder("Error sorting qualities: "), "VideoPlayerActivity");
                }
                // A fresh Handler on the main looper carries the list, possibly empty, together
                // with the activity and callback, so delivery happens on the main thread.
                new Handler(Looper.getMainLooper()).post(new androidx.emoji2.text.m_2(videoPlayerActivity, qualities, qualityLoadCallback, 14));
                return;
            }
            case 3: {
                DownloadHolder downloadHolder = (DownloadHolder) firstArg;
                LinearLayout firstLayout = (LinearLayout) secondArg;
                LinearLayout secondLayout = (LinearLayout) thirdArg;
                FrameLayout frameLayout = (FrameLayout) this.e;
                List items = (List) this.f;
                // Only forwards to populateStories on the holder's host, cast to BrowserActivity;
                // it does no network work, and the call runs on whatever thread runs this task.
                BrowserActivity browserActivity = (BrowserActivity) downloadHolder.host;
                BrowserActivity current = BrowserActivity.instance;
                browserActivity.populateStories(firstLayout, secondLayout, frameLayout, items);
                return;
            }
            case 4: {
                UpnpClient upnpClient = (UpnpClient) firstArg;
                String mediaUrl = (String) secondArg;
                CastDevice castDevice = (CastDevice) thirdArg;
                String title = (String) this.e;
                TaggedHolder taggedHolder = (TaggedHolder) this.f;
                try {
                    // The URL is escaped once for the CurrentURI element; inside the DIDL-Lite
                    // metadata it is escaped once more, because the whole metadata document is
                    // escaped again to sit as text in the envelope.
                    String escapedUrl = UpnpClient.escapeXml(mediaUrl);
                    Object[] logArgs = new Object[]{castDevice.name, mediaUrl, UpnpClient.guessMimeType(mediaUrl)};
                    MultiTypeHolder.logEvent(logArgs);
                    // A null or empty title falls back to Video.
                    String escapedTitle = title != null && !title.isEmpty() ? UpnpClient.escapeXml(title) : "Video";
                    String mimeType = UpnpClient.guessMimeType(mediaUrl);
                    String escapedResUrl = UpnpClient.escapeXml(mediaUrl);
                    String envelope = UpnpClient.buildSetUriEnvelope(escapedUrl, UpnpClient.escapeXml("<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\"><item id=\"0\" parentID=\"-1\" restricted=\"1\"><dc:title>" + escapedTitle + "</dc:title><upnp:class>object.item.videoItem</upnp:class><res protocolInfo=\"http-get:*:" + mimeType + ":*\">" + escapedResUrl + "</res></item></DIDL-Lite>"));
                    MultiTypeHolder.logEvent();
                    // The code treats a null response as success and any non-null string as error
                    // text to log and retry on.
                    String response = upnpClient.sendSoapAction(castDevice.controlUrl, "urn:schemas-upnp-org:service:AVTransport:1#SetAVTransportURI", envelope);
                    // On failure, retry without metadata, then with the unescaped URL.
                    if (response != null) {
                        MultiTypeHolder.logWarn(response);
                        String fallbackEnvelope = UpnpClient.buildSetUriEnvelope(escapedUrl, "");
                        response = upnpClient.sendSoapAction(castDevice.controlUrl, "urn:schemas-upnp-org:service:AVTransport:1#SetAVTransportURI", fallbackEnvelope);
                    }
                    if (response != null) {
                        MultiTypeHolder.logWarn(response);
                        String plainEnvelope = UpnpClient.buildSetUriEnvelope(mediaUrl, "");
                        response = upnpClient.sendSoapAction(castDevice.controlUrl, "urn:schemas-upnp-org:service:AVTransport:1#SetAVTransportURI", plainEnvelope);
                    }
                    // If all three SetAVTransportURI attempts fail, the last error is posted with
                    // code 0 and Play is never sent.
                    if (response != null) {
                        upnpClient.mainHandler.post(new LogMessageTask(upnpClient, taggedHolder, response, 0));
                        return;
                    }
                    MultiTypeHolder.logEvent();
                    // Waits 800 ms before Play, and on a Play error waits 1500 ms and tries once
                    // more, so a failing device costs at least 2.3 seconds of sleep on this
                    // thread.
                    Thread.sleep(800L);
                    String playResponse = upnpClient.sendSoapAction(castDevice.controlUrl, "urn:schemas-upnp-org:service:AVTransport:1#Play", "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:Play xmlns:u=\"urn:schemas-upnp-org:service:AVTransport:1\"><InstanceID>0</InstanceID><Speed>1</Speed></u:Play></s:Body></s:Envelope>");
                    if (playResponse != null) {
                        MultiTypeHolder.logWarn(playResponse);
                        Thread.sleep(1500L);
                        playResponse = upnpClient.sendSoapAction(castDevice.controlUrl, "urn:schemas-upnp-org:service:AVTransport:1#Play", "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:Play xmlns:u=\"urn:schemas-upnp-org:service:AVTransport:1\"><InstanceID>0</InstanceID><Speed>1</Speed></u:Play></s:Body></s:Envelope>");
                    }
                    // A second Play error posts code 1; on success the device is stored as
                    // selectedDevice before the success task is posted.
                    if (playResponse != null) {
                        upnpClient.mainHandler.post(new LogMessageTask(upnpClient, taggedHolder, playResponse, 1));
                        return;
                    } else {
                        upnpClient.selectedDevice = castDevice;
                        MultiTypeHolder.logEvent(castDevice.name);
                        upnpClient.mainHandler.post(new TaskRunnable(16, upnpClient, taggedHolder));
                        return;
                    }
                } catch (Exception e) {
                    MultiTypeHolder.logTrace(new Object[0]);
                    String message = e.getMessage() != null ? e.getMessage() : "Cast failed";
                    upnpClient.mainHandler.post(new LogMessageTask(upnpClient, taggedHolder, message, 2));
                    return;
                }
            }
            case 5: {
                HlsDownloader hlsDownloader = (HlsDownloader) firstArg;
                String url = (String) secondArg;
                String referer = (String) thirdArg;
                String cookie = (String) this.e;
                androidx.media3.exoplayer.analytics.b_2 durationCallback = (androidx.media3.exoplayer.analytics.b_2) this.f;
                Handler handler = hlsDownloader.mainHandler;
                try {
                    // A null playlist posts PositionResetTask code 0 and skips the total.
                    String playlist = hlsDownloader.fetchM3u8(url, referer, cookie);
                    if (playlist == null) {
                        handler.post(new PositionResetTask(durationCallback, 0));
                        return;
                    }
                    // Adds the duration of every #EXTINF entry; for example 10, 10 and 4.5 give
                    // 24.5 seconds and so 24500 ms. A value that matches but does not parse, such
                    // as 1.2.3, is skipped, and a master playlist has no entries and so totals 0.
                    Matcher matcher = Pattern.compile("#EXTINF:([\\d.]+)").matcher(playlist);
                    double totalSeconds = 0.0d;
                    while (matcher.find()) {
                        try {
                            totalSeconds += Double.parseDouble(matcher.group(1));
                        } catch (Exception e) {
                        }
                    }
                    // The cast truncates toward zero, so any fraction of a millisecond is dropped.
                    long durationMs = (long) (totalSeconds * 1000.0d);
                    // c_2 with kind 2 takes its default branch, which passes durationMs to the
                    // callback's b method.
                    handler.post(new c_2(durationCallback, durationMs, 2));
                    return;
                } catch (Exception e) {
                    // Failures in fetching or matching post PositionResetTask code 1, distinct
                    // from code 0 for a null playlist.
                    handler.post(new PositionResetTask(durationCallback, 1));
                    return;
                }
            }
            case 6: {
                HlsDownloader hlsDownloader = (HlsDownloader) firstArg;
                String url = (String) secondArg;
                String referer = (String) thirdArg;
                String cookie = (String) this.e;
                CompletionListener completionListener = (CompletionListener) this.f;
                Handler handler = hlsDownloader.mainHandler;
                try {
                    String playlist = hlsDownloader.fetchM3u8(url, referer, cookie);
                    // A null playlist posts CallbackTask code 0 and no live flag.
                    if (playlist == null) {
                        handler.post(new CallbackTask(completionListener, 0));
                        return;
                    }
                    boolean live = true;
                    // Any playlist with ENDLIST, and a master playlist, counts as not live. An
                    // EVENT playlist, or a media playlist with neither tag, leaves it true.
                    if (playlist.contains("#EXT-X-ENDLIST") || playlist.contains("#EXT-X-STREAM-INF")) {
                        live = false;
                    } else if (playlist.contains("#EXT-X-PLAYLIST-TYPE:EVENT")) {
                        live = true;
                    }
                    // g_2 kind 5 reaches its default branch, which calls onComplete(live) and logs
                    // any exception the listener throws.
                    handler.post(new g_2(5, completionListener, live));
                    return;
                } catch (Exception e) {
                    Log.e("HlsDownloader", "Error checking live stream", e);
                    // Exceptions post CallbackTask code 1, separate from code 0 for a null
                    // playlist.
                    handler.post(new CallbackTask(completionListener, 1));
                    return;
                }
            }
            // Reached by every kind not matched above, 0 and 1 included.
            default: {
                HlsDownloader hlsDownloader = (HlsDownloader) firstArg;
                String url = (String) secondArg;
                String referer = (String) thirdArg;
                String cookie = (String) this.e;
                HlsDownloadCallback downloadListener2 = (HlsDownloadCallback) this.f;
                Handler handler = hlsDownloader.mainHandler;
                try {
                    String playlist = hlsDownloader.fetchM3u8(url, referer, cookie);
                    // Unlike kinds 5 and 6, an empty playlist also counts as a fetch failure; the
                    // message adds lastError when the downloader recorded one.
                    if (playlist == null || playlist.isEmpty()) {
                        String errorMessage = "Failed to fetch M3U8 content";
                        if (hlsDownloader.lastError != null) {
                            errorMessage = "Failed to fetch M3U8: " + hlsDownloader.lastError;
                        }
                        handler.post(new ListenerCallbackTask(downloadListener2, errorMessage, 0));
                        return;
                    }
                    if (playlist.contains("#EXT-X-STREAM-INF")) {
                        // A master playlist with no parsable variants posts code 1 with the
                        // original URL; otherwise the variants are sorted by RecordComparator(9)
                        // and posted through TaskRunnable 24.
                        ArrayList variants = HlsDownloader.parseVariants(playlist, url);
                        if (variants.isEmpty()) {
                            handler.post(new ListenerCallbackTask(downloadListener2, url, 1));
                            return;
                        } else {
                            Collections.sort(variants, new RecordComparator(9));
                            handler.post(new TaskRunnable(24, downloadListener2, variants));
                            return;
                        }
                    }
                    // A non-empty playlist without stream-info tags is reported with code 2 and
                    // the original URL.
                    handler.post(new ListenerCallbackTask(downloadListener2, url, 2));
                    return;
                } catch (Exception e) {
                    // Exceptions post code 3 with the message, or Unknown error when it is null.
                    Log.e("HlsDownloader", "Error getting qualities", e);
                    String message = e.getMessage() != null ? e.getMessage() : "Unknown error";
                    handler.post(new ListenerCallbackTask(downloadListener2, message, 3));
                    return;
                }
            }
        }
    }
}
