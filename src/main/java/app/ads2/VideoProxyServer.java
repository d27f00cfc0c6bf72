/*
 * Runs a local HTTP server on a port the system picks and forwards each request to a remote origin
 * with OkHttp, streaming the reply back. A request to /video fetches the videoUrl field, while /p
 * fetches a URL carried Base64-encoded in the query and accepts it only if its HMAC signature
 * matches one made with this process's random key. When the origin returns an HLS playlist,
 * rewritePlaylist turns each URI into a signed /p link through toProxyUrl, so the player's
 * follow-up requests also come back here. Other bodies stream through, with Range, Content-Range
 * and a resolved MIME type passed on. Callers set videoUrl and any extra headers, call
 * startServer, then publish the address from buildStreamUrl.
 */
package app.ads2;

import android.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import app.action2.TaskRunnable;
import fi.iki.elonen.NanoHTTPD;
import app.log.AppLog;

/**
 * Local HTTP proxy that streams a remote video, or an HLS playlist rewritten
 * to point back at this proxy, to other devices on the network.
 */
public final class VideoProxyServer
  extends NanoHTTPD
{
  /**
   * One client serves every request; because it follows redirects, the final URL can differ from
   * the requested one.
   */
  public final OkHttpClient httpClient;
  public final android.content.Context appContext;

  /**
   * Created once when the class initializes, so links signed in one process run fail verification
   * in any other.
   */
  private static final byte[] URL_SIGNING_KEY = newSigningKey();

  /**
   * Read on each /video request, so changing it affects only later requests.
   */
  public volatile String videoUrl;
  
  // Store collected headers
  public volatile HashMap extraHeaders = new HashMap<String, String>();
  /**
   * Negative means unknown; serve uses it only when it is above zero.
   */
  public volatile long cachedLength = -1;
  /**
   * Used only when it starts with "video/"; otherwise resolveMimeType ignores it.
   */
  public volatile String forcedMimeType = null;

  public VideoProxyServer(android.content.Context context)
  {
	// Port 0 binds a free port chosen by the system.
	super(0);
	this.appContext = context.getApplicationContext();
	this.httpClient = new OkHttpClient.Builder()
		 .connectTimeout(15, TimeUnit.SECONDS)
		 .readTimeout(60, TimeUnit.SECONDS)
		 .writeTimeout(30, TimeUnit.SECONDS)
		 .followRedirects(true)
		 .followSslRedirects(true)
		 .build();
  }

  private static byte[] newSigningKey()
  {
	byte[] key = new byte[32];
	new SecureRandom().nextBytes(key);
	return key;
  }

  /**
   * HMAC-SHA256 over the URL's UTF-8 bytes gives 32 bytes, which encode to 43 unpadded URL-safe
   * Base64 characters.
   */
  private static String signUrl(String url) throws Exception
  {
	Mac mac = Mac.getInstance("HmacSHA256");
	mac.init(new SecretKeySpec(URL_SIGNING_KEY, "HmacSHA256"));
	byte[] sig = mac.doFinal(url.getBytes(StandardCharsets.UTF_8));
	return Base64.encodeToString(sig, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
  }

  public static String toProxyUrl(HttpUrl baseUrl, String rawUrl)
  {
	try
	{
	  HttpUrl segmentUrl = (baseUrl != null) ? baseUrl.resolve(rawUrl) : HttpUrl.parse(rawUrl);
	  if (segmentUrl != null)
	  {
		String urlString = segmentUrl.toString();
		byte[] urlBytes = urlString.getBytes(StandardCharsets.UTF_8);
		String encoded = Base64.encodeToString(urlBytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
		return "/p?u=" + encoded + "&s=" + signUrl(urlString);
	  }
	}
	catch (Exception ignored) {}
	// Null when parsing or signing fails; rewritePlaylist then keeps the line unchanged.
	return null;
  }

  // Rewrites URI attributes and segment lines of an HLS playlist so they go through this proxy.
  public static String rewritePlaylist(String playlist, String originalPlaylistUrl)
  {
	HttpUrl playlistUrl = HttpUrl.parse(originalPlaylistUrl);
	// The limit of -1 keeps trailing empty strings, so "a\nb\n" splits into ["a","b",""] and is
	// rebuilt as "a\nb\n", with the final newline kept.
	String[] lines = playlist.split("\n", -1);
	StringBuilder out = new StringBuilder(playlist.length() + 256);

	for (int lineCount = 0; lineCount < lines.length; lineCount++)
	{
	  String line = lines[lineCount];

	  String trimmed = line.trim();

	  // Blank lines are copied as they are.
	  if (trimmed.isEmpty())
	  {
		out.append(line);
	  }
	  else if (trimmed.startsWith("#"))
	  {
		// rewrite URI="..." attributes of tag lines
		int uriStart = line.indexOf("URI=\"");
		// Only the first URI="..." attribute on a tag line is rewritten; tags without one pass
		// through unchanged.
		if (uriStart >= 0)
		{
		  // Five is the length of the URI=" prefix.
		  uriStart += 5; // after URI="
		  int uriEnd = line.indexOf('"', uriStart);
		  if (uriEnd >= 0)
		  {
			String originalUri = line.substring(uriStart, uriEnd);
			String proxied = toProxyUrl(playlistUrl, originalUri);
			if (proxied != null)
			{
			  // The surrounding quotes stay in place and only the value between them changes.
			  line = line.substring(0, uriStart) + proxied + line.substring(uriEnd);
			}
		  }
		}
		out.append(line);
	  }
	  else
	  {
		// Segment URLs
		String proxy = toProxyUrl(playlistUrl, trimmed);
		// The proxied form replaces the whole line, dropping any surrounding whitespace.
		if (proxy != null)
		{
		  line = proxy;
		}
		out.append(line);
	  }

	  if (lineCount < lines.length - 1)
	  {
		out.append('\n');
	  }
	}

	return out.toString();
  }

  @Override
  public final Response serve(IHTTPSession session)
  {
	Response.Status status = Response.Status.OK;
	String mimeType = null;

	String path = session.getUri();
	
	String methodName;
      // The method name is only logged, and the one-based ordinal is mapped in the order NanoHTTPD
      // declares its methods.
      switch (session.getMethod().ordinal() + 1) {
          case 1: methodName = "GET"; break;
          case 2: methodName = "PUT"; break;
          case 3: methodName = "POST"; break;
          case 4: methodName = "DELETE"; break;
          case 5: methodName = "HEAD"; break;
          case 6: methodName = "OPTIONS"; break;
          case 7: methodName = "TRACE"; break;
          case 8: methodName = "CONNECT"; break;
          case 9: methodName = "PATCH"; break;
          case 10: methodName = "PROPFIND"; break;
          case 11: methodName = "PROPPATCH"; break;
          case 12: methodName = "MKCOL"; break;
          case 13: methodName = "MOVE"; break;
          case 14: methodName = "COPY"; break;
          case 15: methodName = "LOCK"; break;
          case 16: methodName = "UNLOCK"; break;
          default: throw null;
      }
	AppLog.info(methodName, path, session.getHeaders().get("host"));

	// Answers without contacting the origin, as a liveness check.
	if ("/ping".equals(path))
	{
	  return newFixedLengthResponse(status, "text/plain", "OK");
	}

	String targetUrl;
	if ("/video".equals(path))
	{
	  targetUrl = videoUrl;
	}
	else
	{
	  // Any path other than /ping, /video and /p gets 404.
	  if (!"/p".equals(path))
	  {
		return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "Not found");
	  }
	  // Only the first value of each query parameter is kept.
	  java.util.HashMap params = new java.util.HashMap();
      for (String key : (Set<String>) session.getParameters().keySet()) {
          params.put(key, ((List) session.getParameters().get(key)).get(0));
      }
	  String urlB64 = (String) params.get("u");
	  targetUrl = null;
	  if (urlB64 != null && !urlB64.isEmpty())
	  {
		try
		{
		  byte[] decoded = Base64.decode(urlB64, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
		  String candidate = new String(decoded, StandardCharsets.UTF_8);
		  // The signature is recomputed from the decoded URL and compared in constant time, so a
		  // forged or altered link, or any decode error, leaves targetUrl null.
		  String signature = (String) params.get("s");
		  if (signature != null && MessageDigest.isEqual(
			  signUrl(candidate).getBytes(StandardCharsets.UTF_8),
			  signature.getBytes(StandardCharsets.UTF_8)))
		  {
			targetUrl = candidate;
		  }
		}
		catch (Exception ignored) {}
	  }
	}
	// Also reached for /video while videoUrl is still unset.
	if (targetUrl == null)
	{
	  return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "No video URL set");
	}

	okhttp3.Response originResponse = null;

	try
	{
	  Request.Builder reqBuilder = new Request.Builder()
		   .url(targetUrl)
		   .header("User-Agent", "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36");
		   
	  // header() replaces same-named values, so an extra User-Agent overrides the default one
	  // above.
	  for (java.util.Map.Entry entry : (java.util.Set<java.util.Map.Entry>) extraHeaders.entrySet())
	  {
		reqBuilder.header((String) entry.getKey(), (String) entry.getValue());
	  }

	  // The player's Range is forwarded unchanged so that the origin handles seeking.
	  String rangeHeader = (String) session.getHeaders().get("range");

	  if (rangeHeader != null)
	  {
		reqBuilder.header("Range", rangeHeader);
		AppLog.info(rangeHeader);
	  }

	  originResponse = httpClient.newCall(reqBuilder.build()).execute();
	  int httpCode = originResponse.code();

	  AppLog.info(httpCode, targetUrl);

	  // Any 2xx reply is served; every other code falls through to the error branch below.
	  if (originResponse.isSuccessful() || httpCode == 206)
	  {
		ResponseBody body = originResponse.body();
		if (body != null)
		{
		  String responseContentType = (body.contentType() != null) ? body.contentType().toString() : null;
		  // Use the final URL after any redirects, not the original request URL
		  String effectiveUrl = originResponse.request().url().toString();

		  boolean isHls = false;
		  if (responseContentType != null)
		  {
			String ct = responseContentType.toLowerCase();
			if (ct.contains("mpegurl")) isHls = true;
		  }
		  if (!isHls && effectiveUrl != null)
		  {
			String low = effectiveUrl.toLowerCase();
			int q = low.indexOf('?');
			if (q >= 0) low = low.substring(0, q);
			if (low.endsWith(".m3u8") || low.endsWith(".m3u")) isHls = true;
		  }

		  if (isHls)
		  {
			// The playlist is read fully into memory and the origin response closed before
			// rewriting, so it is served with a fixed length.
			String playlist = body.string();
			originResponse.close();
			Response hlsRes = newFixedLengthResponse(
				Response.Status.OK,
				"application/vnd.apple.mpegurl",
				rewritePlaylist(playlist, effectiveUrl));
			hlsRes.addHeader("Access-Control-Allow-Origin", "*");
			hlsRes.addHeader("Cache-Control", "no-cache, no-store");
			return hlsRes;
		  }

		  long contentLength = body.contentLength();
		  // The cached length stands in only for a full /video request whose origin gave no
		  // length; ranged and /p requests never use it.
		  if (contentLength < 0 && rangeHeader == null && cachedLength > 0 && "/video".equals(session.getUri())) contentLength = cachedLength;
		  mimeType = resolveMimeType(body.contentType() != null ? body.contentType().toString() : null, targetUrl);
		  InputStream upstream = body.byteStream();
		  // The origin response stays open here because NanoHTTPD keeps reading its body after
		  // serve returns.
		  ResponseClosingStream followStream = new ResponseClosingStream(upstream, originResponse);

		  // Mirrors the origin's 206 so the player treats the body as partial.
		  Response.Status playerStatus = (httpCode == 206) ? Response.Status.PARTIAL_CONTENT : Response.Status.OK;
		  // A length of -1 is passed when the origin gave none.
		  Response playbackResponse = (contentLength >= 0) ? newFixedLengthResponse(playerStatus, mimeType, followStream, contentLength) : newFixedLengthResponse(playerStatus, mimeType, followStream, -1);

		  // Pass the upstream Content-Range through
		  String upstreamContentRange = originResponse.header("Content-Range");
		  if (upstreamContentRange != null) playbackResponse.addHeader("Content-Range", upstreamContentRange);
		  playbackResponse.addHeader("Accept-Ranges", "bytes");
		  playbackResponse.addHeader("Access-Control-Allow-Origin", "*");
		  playbackResponse.addHeader("Cache-Control", "no-cache, no-store");
		  
		  // An explicit Content-Length is added only to full, non-ranged replies.
		  if (contentLength >= 0 && rangeHeader == null) playbackResponse.addHeader("Content-Length", String.valueOf(contentLength));

		  AppLog.info(httpCode, mimeType, contentLength, (rangeHeader != null) ? rangeHeader : "none");
		  return playbackResponse;
		}
		originResponse.close();
		return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", "Empty response from origin");
	  }

	  // At most 200 characters of the error body are logged, and failures reading it are ignored
	  // so the error reply is still sent.
	  String errorBody = "";
	  try
	  {
		if (originResponse.body() != null)
		{
		  errorBody = originResponse.body().string();
		  if (errorBody.length() > 200) errorBody = errorBody.substring(0, 200);
		}
	  }
	  catch (Exception ignored) {}
	  originResponse.close();

	  AppLog.warn(httpCode, errorBody);
	  return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", "Origin returned HTTP " + httpCode);

	}
	catch (Exception error)
	{
	  AppLog.error(targetUrl);
	  // Closes the origin response if the failure came after execute returned.
	  if (originResponse != null) originResponse.close();
	  return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", "Proxy error: " + error.getMessage());
	}
  }

  /**
   * Example: upstream "application/octet-stream", no forced type and url ".../clip.MKV?x=1"
   * lowercases to ".../clip.mkv" and gives video/x-matroska; an unmatched extension falls back to
   * video/mp4.
   */
  public final String resolveMimeType(String upstream, String url)
  {
	// Prefer a video/* type from the origin, then the one set on this server,
	// then guess from the file extension
	if (upstream != null && upstream.startsWith("video/")) return upstream;
	if (forcedMimeType != null && forcedMimeType.startsWith("video/")) return forcedMimeType;
	String lower = url.toLowerCase();
	int q = lower.indexOf('?');
	if (q > 0) lower = lower.substring(0, q);
	if (lower.endsWith(".mp4")) return "video/mp4";
	if (lower.endsWith(".mkv")) return "video/x-matroska";
	if (lower.endsWith(".avi")) return "video/x-msvideo";
	if (lower.endsWith(".wmv")) return "video/x-ms-wmv";
	if (lower.endsWith(".webm")) return "video/webm";
	if (lower.endsWith(".mov")) return "video/quicktime";
	if (lower.endsWith(".ts")) return "video/mp2t";
	if (lower.endsWith(".flv")) return "video/x-flv";
	if (lower.endsWith(".3gp")) return "video/3gpp";
	if (lower.endsWith(".m3u8")) return "application/x-mpegURL";
	if (lower.endsWith(".mpd")) return "application/dash+xml";
	return "video/mp4";
  }

  /**
   * Returns null when there is no Wi-Fi address or the lookup throws, and it needs the server
   * started for getListeningPort.
   */
  public final String buildStreamUrl()
  {
	String ip = null;
	try
	{
	  android.net.wifi.WifiManager wm = (android.net.wifi.WifiManager) appContext.getSystemService(android.content.Context.WIFI_SERVICE);
	  if (wm != null)
	  {
		int ipInt = wm.getConnectionInfo().getIpAddress();
		// The first octet sits in the lowest byte, so 0x0101A8C0 becomes 192.168.1.1.
		if (ipInt != 0) ip = (ipInt & 0xFF) + "." + ((ipInt >> 8) & 0xFF) + "." + ((ipInt >> 16) & 0xFF) + "." + ((ipInt >> 24) & 0xFF);
	  }
	}
	catch (Exception e) { AppLog.error(new Object[0]); }
	if (ip == null)
	{
	  AppLog.warn(new Object[0]);
	  return null;
	}
	String url = "http://" + ip + ":" + getListeningPort() + "/video";
	AppLog.info(url);
	return url;
  }

  public final void startServer()
  {
	try
	{
	  // The second argument makes NanoHTTPD's threads non-daemon.
	  start(NanoHTTPD.SOCKET_READ_TIMEOUT, false);
	  AppLog.info(getListeningPort());
	  
	  // videoUrl is read once and passed to a TaskRunnable on its own thread, so startServer
	  // returns without waiting.
	  String initTarget = this.videoUrl;
	  if (initTarget != null) {
		  new Thread(new TaskRunnable(17, this, initTarget), "ProxyHeadResolver").start();
	  }
	}
	catch (Throwable error)
	{
	  throw sneakyThrow(error);
	}
  }

  public final void stopServer()
  {
	try
	{
	  stop();
	}
	catch (Exception e)
	{
	  AppLog.error("Could not stop all connections", e);
	}
	// Cancels queued and running origin calls so streams still in flight stop.
	httpClient.dispatcher().cancelAll();
	AppLog.info();
  }

  // Rethrows a checked exception without declaring it
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
  {
	// The unchecked cast lets a checked exception leave startServer undeclared, and the return
	// type lets callers write "throw".
	throw (T) thrown;
  }
}
