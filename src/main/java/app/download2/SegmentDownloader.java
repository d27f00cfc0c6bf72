/*
 * Downloads one byte range of a task over a raw socket, or renames a finished file, depending on
 * which constructor built the thread. In download mode it writes HTTP/1.1 requests by hand, reads
 * and splits the response head itself, and retries, follows redirects or gives up according to the
 * status code. It learns the file size and name, may start extra SegmentDownloader threads for the
 * rest of the file, and streams the body to the DownloadThread listener through writeChunk. The
 * outcome is left in the segment's attempts value (1 or 5 still active, 2 done, 4 failed, 0
 * stopped), and the segment manager is told when the loop ends. In rename mode the same three
 * fields hold the directory, the old name and the new name, and run renames the file through a
 * storage-framework tree or a plain path, then updates task.filePath.
 */
package app.download2;

import androidx.documentfile.provider.DocumentFile;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import app.util.AppUtils;
import app.util.DownloadUtils;

import com.obdefen.manager.R;
import com.obdefen.manager.browser.BrowserActivity;
import com.obdefen.manager.dialog.DialogNote;
import com.obdefen.manager.dialog.DownloadEditor;
import com.obdefen.manager.service.DownloadService;
import com.obdefen.manager.setting.SettingsPref;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public final class SegmentDownloader extends Thread {

	/**
	 * One default SSL factory is shared by every instance. getSocketFactory creates it on first
	 * use.
	 */
	public static SSLSocketFactory socketFactory;

	/**
	 * These are typed Object because their meaning depends on the mode. In mode 0 they are a
	 * DownloadStats and a DownloadThread; in mode 1 they are the old file name and the directory
	 * string.
	 */
	public final Object segment, listener;
	public final DownloadTask task;
	/**
	 * In mode 0 this holds the socket currently in use, and closeSocket resets it to null. In mode
	 * 1 the constructor stores the new file name here.
	 */
	public Object socket;

	/**
	 * 0 selects download in run. Any other value selects rename.
	 */
	public final int mode;

	public SegmentDownloader(DownloadTask task, DownloadThread listener, DownloadStats segment) {
		this.mode = 0;
		this.task = task;
		this.listener = listener;
		this.segment = segment;
	}

	/**
	 * The three strings are placed in the Object fields, and run casts them back to String.
	 */
	public SegmentDownloader(DownloadTask task, String dir, String oldName, String newName) {
		this.mode = 1;
		this.task = task;
		this.listener = dir;
		this.segment = oldName;
		this.socket = newName;
	}

	/**
	 * Synchronized so that segment threads starting at the same moment cannot race to create the
	 * shared factory.
	 */
	public static synchronized SSLSocketFactory getSocketFactory() {
		if (socketFactory == null) {
			socketFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();
		}

		return socketFactory;
	}

	/**
	 * Each pass of the gotoURL loop opens a fresh connection and sends one request. A pass ends by
	 * retrying with continue, stopping by setting attempts and breaking, or returning at once when
	 * the service stops. Returning this way skips the processDownload report at the end.
	 */
	private final void download() {

		if ((DownloadStats) segment == null) return;

		if (SettingsPref.prefs == null) SettingsPref.refreshAll();

		// The setting is in seconds. A zero or negative value falls back to a 500 ms timeout.
		int socketTimeout = SettingsPref.currentTimeout() * 1000;
		if (socketTimeout <= 0) socketTimeout = 500;

		// Staggers connection starts. A segment with sequence 3 waits 300 ms before its first
		// request.
		AppUtils.sleep(((DownloadStats) segment).sequence * 100);

		// Every call starts again from the task's original URL, so a redirect target from an
		// earlier run is discarded.
		task.resolvedUrl = task.url;
		String currentUrl = task.resolvedUrl;
		String agentHeader = "User-Agent: " + SiteRules.resolveSource(task) + "\r\nAccept: */*\r\n";
		String hostName = "";
		int errorCount = 0;
		boolean useHTTP = true;
		boolean retried403 = false;
		boolean rangeFailedOnce = false;
		int goneRetryCount = 0;
		boolean goneUsedGetUrl = false;
		int serverErrorRetries = 0;
		int resumeRetryCount = 0;
		String cookieHost = null;

		gotoURL:
		while (((DownloadStats) segment).attempts == 1 || ((DownloadStats) segment).attempts == 5) {

			if (!DownloadService.running) { closeSocket(); return; }

			if (!AppUtils.isNetworkAvailable()) { AppUtils.sleep(1000L); continue gotoURL; }

			// The count rises on every pass, including redirects and deliberate retries. The test
			// is for equality, so with a limit of 5 the segment fails at the start of the fifth
			// pass.
			++errorCount;
			if (errorCount == (SettingsPref.useProfiles ? (!AppUtils.isMobileNetwork() ? SettingsPref.errorsWf : SettingsPref.errors3G) : SettingsPref.errors3GWf)) {

				task.remark = AppUtils.getStringSafe(R.string.too_many_errors) + " (" + errorCount + ")";
				((DownloadStats) segment).attempts = 4;
				break gotoURL;
			}

			// Strip the scheme; a URL without one keeps the protocol of the previous request
			String fcurrentUrl = currentUrl.toLowerCase();
			// A URL without a scheme is the form produced by redirect resolution below. It keeps
			// useHTTP from the previous pass.
			boolean noScheme = false;
			if (fcurrentUrl.startsWith("http://")) {
				currentUrl = currentUrl.substring(7);
				useHTTP = true;
			} else if (fcurrentUrl.startsWith("https://")) {
				currentUrl = currentUrl.substring(8);
				useHTTP = false;
			} else {
				noScheme = true;
			}

			int indexOfSite = currentUrl.indexOf("://");
			if (noScheme && indexOfSite != -1 && indexOfSite < 9) {
				task.remark = AppUtils.getStringSafe(R.string.unsupported_protocol) + " (" + currentUrl.substring(0, indexOfSite + 3) + ")";
				((DownloadStats) segment).attempts = 4;
				break gotoURL;
			}

			String path;
			// The path starts at the first '/', or at '?' when there is no slash. For example,
			// "host.net/a/b?x" gives host "host.net" and path "/a/b?x". When the string starts
			// with the separator, hostName keeps its value from the previous pass.
			int idx = currentUrl.indexOf("/");
			if (idx == -1) idx = currentUrl.indexOf("?");

			if (idx != -1) {
				path = currentUrl.substring(idx);

				if (idx != 0) {
					hostName = currentUrl.substring(0, idx);
				}
			} else {
				path = "/";
				hostName = currentUrl;
			}

			// Hosts matched by this AppUtils check end the segment as failed.
			if (AppUtils.isYoutubeUrl(hostName)) {

				task.remark = AppUtils.getStringSafe(R.string.download_from_youtube_forbidden);
				((DownloadStats) segment).attempts = 4;
				break gotoURL;
			}

			// The default port comes from the scheme. "host:8080" uses 8080. An unparsable port
			// leaves 30000. A bare trailing colon keeps the default port and is stripped.
			int hostPort = useHTTP ? 80 : 443;
			idx = hostName.indexOf(":");
			if (idx != -1) {
				String p = hostName.substring(idx + 1);
				if (p.length() != 0) {
					hostPort = 30000;
					try { hostPort = Integer.parseInt(p); } catch (NumberFormatException ex) {}
				}
				hostName = hostName.substring(0, idx);
			}

			int sdk = Build.VERSION.SDK_INT;
			// cookieHost is the first host contacted. The stored cookie is sent only while the
			// request host matches it, and cookieHost moves whenever a Set-Cookie header arrives.
			if (cookieHost == null) cookieHost = hostName;
			SiteRule siteRule = SiteRules.findByName(hostName);
			// A site rule for the host adds Basic authentication built from user and token,
			// Base64-encoded on one line.
			String hdrTag = siteRule == null ? "" : "Authorization: Basic " + Base64.encodeToString((siteRule.user + ":" + siteRule.token).getBytes(), Base64.NO_WRAP) + "\r\n";

			// attempts 5 is a HEAD probe that asks only for the head. attempts 1 is a normal GET.
			String methodGET = (((DownloadStats) segment).attempts == 5 ? "HEAD" : "GET") + " " + path + " HTTP/1.1\r\nHost: " + hostName + "\r\n";

			// Referer is sent only once errorCode has been set by the redirect probe below. Range
			// is skipped for sourceType 1 and for HEAD. The range start is totalBytes, raised from
			// 0 to 1 after a 403 retry. The end is startTimeMs unless it is -1 or a range already
			// failed; for example, 1000 and 1999 give "bytes=1000-1999", and an end of -1 gives
			// "bytes=1000-".
			methodGET = methodGET	+ ((task.errorCode == 0) ? "" : ("Referer: " + ((task.sourceUrl != null && task.sourceUrl.length() >= 7) ? task.sourceUrl : task.url) + "\r\n"))
									+ ((task.referer.length() == 0 || !hostName.equalsIgnoreCase(cookieHost)) ? "" : ("Cookie: " + task.referer + "\r\n"))
									+ (task.sourceType != 1 && ((DownloadStats) segment).attempts != 5 ? "Range: bytes=" + (retried403 && ((DownloadStats) segment).totalBytes == 0L ? 1L : ((DownloadStats) segment).totalBytes) + "-" + (((DownloadStats) segment).startTimeMs != -1L && !rangeFailedOnce ? String.valueOf(((DownloadStats) segment).startTimeMs) : "") + "\r\n" : "")
									+ ("Pragma: no-cache\r\nCache-Control: no-cache\r\n")
									+ (agentHeader)
									+ (hdrTag)
									+ (((DownloadStats) segment).attempts == 5 ? ("Connection: close\r\n") : "")
									+ ("\r\n");

			// The buffer size stored in status is speed*128/segments, with a floor of 9216 bytes.
			// For example, speed 100 over 4 segments gives 3200, which is raised to 9216.
			int speed = SiteRules.resolveSpeed(task);
			int segments = SiteRules.resolveChunkCount(task);
			((DownloadStats) segment).status = (speed * 128) / segments;

			if (((DownloadStats) segment).status < 9216) ((DownloadStats) segment).status = 9216;

			// data1 collects the response head, data2 carries the body
			byte[] data1, data2;
			int bufferSize;
			// Throwable is caught so that a failed allocation, such as out of memory, fails the
			// segment instead of the thread.
			try {
				data2 = new byte[((DownloadStats) segment).status];
				bufferSize = ((DownloadStats) segment).status;
				data1 = new byte[bufferSize];
			} catch (Throwable ex) {
				task.remark = AppUtils.getStringSafe(R.string.unknown_error);
				((DownloadStats) segment).attempts = 4;
				break gotoURL;
			}

			((DownloadStats) segment).parent = speed == 961 ? 0 : ((DownloadStats) segment).status * 1000 * segments / AppUtils.speedFromLevel(speed);

			try {

				Socket rawSocket;

				// Plain HTTP uses an unconnected Socket. HTTPS takes an unconnected socket from
				// the shared factory, so the connect timeout applies before the handshake.
				if (useHTTP) {
					rawSocket = new Socket();
				} else {
					SSLSocketFactory sslFactory = getSocketFactory();
					rawSocket = sslFactory.createSocket();
				}

				this.socket = rawSocket;

				// The read timeout is set before connecting so that both head reads and body reads
				// are bounded.
				rawSocket.setSoTimeout(socketTimeout);
				((Socket) this.socket).connect(new InetSocketAddress(hostName, hostPort), socketTimeout);

				if (!useHTTP) {
					Socket ss = ((Socket) this.socket);
					if (ss instanceof SSLSocket) {
						SSLSocket sslSocket = (SSLSocket) ss;
						try {
							// Set SNI (Server Name Indication) and host name checking for SSL connections
							if (sdk >= 24 && !hostName.isEmpty()) {
								SSLParameters params = sslSocket.getSSLParameters();
								if (params != null) {
									params.setServerNames(Collections.singletonList(new SNIHostName(hostName)));
									params.setEndpointIdentificationAlgorithm("HTTPS");
									sslSocket.setSSLParameters(params);
								}
							}
							// Trigger handshake and check for errors
							sslSocket.startHandshake();
						} catch (Exception e) {
							String msg = e.getMessage() != null ? e.getMessage() : "unknown error";
							Log.e("Thrd", "SSL handshake failed: " + msg);
							// The exception is rethrown so the handlers below classify it. An
							// SSLException is an IOException, so it waits socketTimeout and
							// retries.
							throw e;
						}
					}
				}
			} catch (UnknownHostException ex) {
				if (AppUtils.isNetworkAvailable() && task.spareInt4 < 3 && task.refreshUrl()) {
					task.spareInt4++;
					task.spareFlag = true;
					DownloadTask.postContextTask();
				}
				task.remark = AppUtils.getStringSafe(R.string.could_not_connect_to_server);
				((DownloadStats) segment).attempts = 4;
				closeSocket();
				break gotoURL;
			} catch (SocketTimeoutException ex) {
				closeSocket();
				AppUtils.sleep(100L);
				continue gotoURL;
			} catch (IOException ex) {
				closeSocket();
				AppUtils.sleep(socketTimeout);
				continue gotoURL;
			} catch (Throwable ex) {
				closeSocket();
				socketTimeout = 16000;
				continue gotoURL;
			}

			// attempts 0 means the segment was stopped from outside while this thread was
			// connecting.
			if ((DownloadService.running && ((DownloadStats) segment).attempts != 0) == false) { closeSocket(); return; }

			InputStream inputStream = null;
			try {
				inputStream = ((Socket) this.socket).getInputStream();
				((Socket) this.socket).getOutputStream().write(methodGET.getBytes());
				if ((DownloadService.running && ((DownloadStats) segment).attempts != 0) == false) { closeSocket(); return; }
			} catch (Throwable e) {
				// A failed request shows up while reading the response below
			}

			// Read until the end of the response head
			String header = "";
			String HTTP = "";
			int bPos = 0;
			boolean headerFound = false;
			try {
				AppUtils.sleep(100L);
				// Reads arrive in 768-byte chunks into data1. HTTP keeps the text decoded as UTF-8
				// for the file-name search. header maps each byte to one char, so its indices
				// equal byte offsets in data1, which the body split relies on.
				byte[] buffer = new byte[768];
				boolean weFilltoMaxSize = false;

				finderLoop:
				while (true) {

					if (((DownloadStats) segment).attempts != 1 && ((DownloadStats) segment).attempts != 5) break finderLoop;

					int readLen;
					try {
						readLen = inputStream.read(buffer);
					}
					catch (SocketTimeoutException e)	{ closeSocket(); AppUtils.sleep(100L); continue gotoURL; }
					catch (IOException e)				{ closeSocket(); AppUtils.sleep(socketTimeout); continue gotoURL; }

					if (!DownloadService.running || ((DownloadStats) segment).attempts == 0) { closeSocket(); return; }

					// At end of stream with nothing read, the loop leaves with no head found.
					// Bytes that are not an HTTP head are treated as body. An HTTP head with no
					// blank line gets a terminator added so it still parses.
					if (readLen == -1) {
						if (bPos == 0) break finderLoop;
						if (!header.startsWith("HTTP/")) {
							System.arraycopy(data1, 0, data2, 0, bPos);
							break finderLoop;
						}
						header += "\r\n\r\n";
						HTTP += "\r\n\r\n";
						readLen = 0;
					}

					if (readLen != 0) {

						System.arraycopy(buffer, 0, data1, bPos, readLen);
						bPos += readLen;
						// Set when one more full read could run past the end of data1. In that
						// case the search stops and the bytes are treated as body.
						weFilltoMaxSize = buffer.length + bPos > bufferSize;
						byte[] demobuf = new byte[readLen];
						System.arraycopy(buffer, 0, demobuf, 0, readLen);
						HTTP += new String(demobuf, StandardCharsets.UTF_8);

						StringBuilder _strResponse = new StringBuilder();
						for (int i = 0; i < readLen; i++) {
							_strResponse.append((char) buffer[i]);
						}

						header += _strResponse.toString();
					}

					String endMark;
					int headerEnd = header.indexOf("\r\n\r\n");
					// A bare "\n\n" ends the head only when no CRLF pair exists and the text
					// starts with "HTTP/".
					if (headerEnd == -1 && header.startsWith("HTTP/")) {
						headerEnd = header.indexOf("\n\n");
						endMark = "\n";
					} else {
						endMark = "\r\n";
					}

					// For example, a 200-byte head in a first read of 768 bytes gives bodyStart
					// 204. The remaining 564 bytes go to data2 and become the first chunk written.
					// The head is flattened with spaces so it can be split into words.
					if (headerEnd > 0) {

						endMark += endMark;
						int bodyStart = endMark.length() + headerEnd;
						bPos -= bodyStart;
						System.arraycopy(data1, bodyStart, data2, 0, bPos);
						HTTP = HTTP.substring(0, HTTP.indexOf(endMark) + endMark.length());
						header = header.substring(0, headerEnd).replaceAll("\r\n", " ");
						header = header.replaceAll("\n", " ");
						headerFound = true;
						break finderLoop;
					}

					if (weFilltoMaxSize == false) continue finderLoop;

					System.arraycopy(data1, 0, data2, 0, bPos);
					break finderLoop;
				}
			} catch (Throwable e) { closeSocket(); AppUtils.sleep(100L); continue gotoURL; }

			// The head is split into words. Lookups such as indexOf("Location:") find the name,
			// and the value is the next word, so only its first word is used.
			if (headerFound) {

				ArrayList<String> headers = new ArrayList<String>();
				for (String currentString : Arrays.asList(header.split(" "))) {
					if (currentString.length() != 0 && currentString.compareTo(" ") != 0) headers.add(currentString);
				}

				String responseWhat;
				String rPrefix;
				try {
					// The second word is the status code. "HTTP/1.1 206 Partial" gives "206" with
					// prefix "2". A head with fewer than two words fails as a server error.
					responseWhat = headers.get(1).substring(0, 3);
					rPrefix = responseWhat.substring(0, 1);
				} catch (Throwable e) {
					task.remark = AppUtils.getStringSafe(R.string.server_error);
					((DownloadStats) segment).attempts = 4;
					closeSocket();
					break gotoURL;
				}

				try {
					// The numeric status is kept in spareInt3, which the multi-segment checks
					// below compare with 206.
					task.spareInt3 = Integer.parseInt(responseWhat);
				} catch (Throwable ex) {}

				idx = headers.indexOf("Set-Cookie:");
				// Only the first word of the cookie value is kept, and cookies from then on go to
				// this host.
				if (idx != -1 && idx != headers.size() - 1) { task.referer = headers.get(idx + 1); cookieHost = hostName; }

				// A resumed GET that returns HTML for a file not named .html or .htm is taken as a
				// web page. The task is paused after an optional URL refresh.
				if (((DownloadStats) segment).attempts == 1 && ((DownloadStats) segment).totalBytes > 0L && header.contains("text/html") && (task.fileName == null || (task.fileName.toLowerCase().endsWith(".html") == false && task.fileName.toLowerCase().endsWith(".htm") == false))) {

					if (AppUtils.isNetworkAvailable() && task.spareInt4 < 3 && task.refreshUrl()) { task.spareInt4++; task.spareFlag = true; DownloadTask.postContextTask(); }

					task.remark = AppUtils.getStringSafe(R.string.web_activity_page);
					task.paused = true;
					((DownloadStats) segment).attempts = 4;
					closeSocket();
					break gotoURL;
				}

				// HTML answering the HEAD probe, with no attachment header, is handled only when
				// auto-opening the browser is enabled. A first 3xx other than 301 sets errorCode
				// and repeats the probe, now with a Referer. A non-redirect with no file-name hint
				// opens the page in BrowserActivity and pauses the task.
				if (SettingsPref.autoOpenWebBrowser && ((DownloadStats) segment).attempts == 5 && header.contains("text/html") && AppUtils.isVkUrl(hostName) == false && AppUtils.hasAttachmentHeader(headers) == false) {
					if (task.errorCode == 0 && rPrefix.compareTo("3") == 0 && responseWhat.compareTo("301") != 0) {

						task.errorCode = 1;
						closeSocket();
						continue gotoURL;
					}

					if (rPrefix.compareTo("3") != 0 && header.contains("filename=") == false && header.contains("filename*") == false && header.contains("filename =") == false && header.contains("filename: ") == false && header.contains(" name=") == false) {

						if (task.ready == false && task.status == 1) AppUtils.startIntentThread(new Intent(AppUtils.appContext, BrowserActivity.class).putExtra(Intent.EXTRA_TEXT, task.url).putExtra("ModeE", 1));

						task.paused = true;
						task.remark = AppUtils.getStringSafe(R.string.web_activity_page);
						((DownloadStats) segment).attempts = 4;
						closeSocket();
						break gotoURL;
					}
				}

				boolean complain = false;

				if (rPrefix.compareTo("3") != 0) {

					if (rPrefix.compareTo("4") == 0) {

						// A 4xx other than 416 and 410 on a resumed GET may mean the link expired;
						// 403 counts only after its one retry. The segment tries to refresh the
						// URL and ends this run so the new link is used.
						if (responseWhat.compareTo("416") != 0 && responseWhat.compareTo("410") != 0 && (responseWhat.compareTo("403") != 0 || retried403) && ((DownloadStats) segment).attempts == 1 && (((DownloadStats) segment).totalBytes > 0L || task.bytesBase > 0L) && AppUtils.isNetworkAvailable() && task.spareInt4 < 3 && task.refreshUrl()) {

							task.spareInt4++;
							task.spareFlag = true;
							DownloadTask.postContextTask();
							task.remark = AppUtils.getStringSafe(R.string.client_error) + " (HTTP " + responseWhat + ")";
							((DownloadStats) segment).attempts = 4;
							closeSocket();
							break gotoURL;
						}

						task.remark = AppUtils.getStringSafe(R.string.client_error) + " (";
						if (responseWhat.compareTo("400") == 0) {
							task.remark += AppUtils.getStringSafe(R.string.bad_request);
						} else
						if (responseWhat.compareTo("401") == 0) {
							task.remark += AppUtils.getStringSafe(R.string.authentication_required);
						} else
						if (responseWhat.compareTo("403") == 0) {
							// The first 403 is retried once. The retry also changes a zero range
							// start to 1.
							if (!retried403) {
								closeSocket();
								retried403 = true;
								continue gotoURL;
							}
							task.remark += AppUtils.getStringSafe(R.string.access_denied);
						} else
						if (responseWhat.compareTo("404") == 0) {
							task.remark += AppUtils.getStringSafe(R.string.file_not_found);
						} else
						if (responseWhat.compareTo("410") == 0) {
							// A 410 is retried up to three times, waiting 1, 2 and then 3 seconds.
							// Then one refreshUrl attempt restarts from task.resolvedUrl with the
							// count reset. After that the segment fails.
							if (goneRetryCount < 3) {
								goneRetryCount++;
								closeSocket();
								long waitMs = goneRetryCount * 1000L;
								try { Thread.sleep(waitMs); } catch (Exception e) {}
								continue gotoURL;
							}
							if (!goneUsedGetUrl) {
								DownloadTask.postContextTask();
								if (task.refreshUrl()) {
									closeSocket();
									currentUrl = task.resolvedUrl;
									goneUsedGetUrl = true;
									goneRetryCount = 0;
									continue gotoURL;
								}
								goneUsedGetUrl = true;
							}
							task.remark += AppUtils.getStringSafe(R.string.link_deprecated);
						}
						else {
							task.remark += "HTTP " + responseWhat;
						}
						task.remark += ")";
						// For hosts matched by isVkUrl, the remark is replaced and a note dialog
						// is offered.
						if (AppUtils.isVkUrl(hostName)) { task.remark = AppUtils.getStringSafe(R.string.vkontakte_link_blocked); DialogNote.tryShowNote(((DownloadThread) listener).largeBuffers); }
						closeSocket();
						// Only 416 continues, with complain set, so the range checks below can
						// decide whether the file is already complete.
						if (responseWhat.compareTo("416") != 0) { ((DownloadStats) segment).attempts = 4; break gotoURL; }
						complain = true;
					} else
					if (rPrefix.compareTo("5") == 0) {

						// Two 5xx responses are retried, waiting 1.5 s and then 3 s. The third
						// fails the segment with a described remark. Other status prefixes fall
						// through as success.
						if (serverErrorRetries >= 2) {
							task.remark = AppUtils.getStringSafe(R.string.server_error) + " (";
							if (responseWhat.compareTo("500") == 0) {
								task.remark += AppUtils.getStringSafe(R.string.internal_server_error);
							} else
							if (responseWhat.compareTo("502") == 0) {
								task.remark += AppUtils.getStringSafe(R.string.bad_gateway);
							} else
							if (responseWhat.compareTo("503") == 0) {
								task.remark += AppUtils.getStringSafe(R.string.service_unavailable);
							} else
							if (responseWhat.compareTo("504") == 0) {
								task.remark += AppUtils.getStringSafe(R.string.gateway_does_not_answer);
							} else
								task.remark += "HTTP " + responseWhat;
							task.remark += ")";
							((DownloadStats) segment).attempts = 4;
							closeSocket();
							break gotoURL;
						}
						serverErrorRetries++;
						closeSocket();
						long waitMs = serverErrorRetries * 1500L;
						try { Thread.sleep(waitMs); } catch (Exception e) {}
						continue gotoURL;
					}
				} else {
					idx = headers.indexOf("Location:");
					if (responseWhat.compareTo("305") == 0) {

						task.remark = AppUtils.getStringSafe(R.string.redirect_error) + " (" + AppUtils.getStringSafe(R.string.use_proxy) + ")";
						((DownloadStats) segment).attempts = 4;
						closeSocket();
						break gotoURL;
					}

					// Follow the redirect, resolving relative locations against the current one
					if (idx != -1 && idx != headers.size() - 1) {

						String goUrl = headers.get(idx + 1).trim();
						// If the location contains a slash, it is joined to the host, adding a
						// non-default port and a '/' when needed. Otherwise it replaces the last
						// path part; for example, "host/dir/f.php" with "g.bin" gives
						// "host/dir/g.bin".
						if (!AppUtils.isAbsoluteUrl(goUrl)) {

							indexOfSite = goUrl.indexOf("://");
							if (indexOfSite == -1 || indexOfSite >= 9) {
								idx = goUrl.indexOf("/");
								if (idx != -1)	goUrl = hostName + (hostPort == (useHTTP ? 80 : 443) ? "" : ":" + hostPort) + (idx == 0 ? "" : "/") + goUrl;
								else {
									idx = currentUrl.lastIndexOf("/");
									if (idx == -1) idx = currentUrl.length();
									goUrl = currentUrl.substring(0, idx) + "/" + goUrl;
								}
							}
						}

						task.resolvedUrl = goUrl;
						closeSocket();
						currentUrl = goUrl;
						continue gotoURL;
					}
				}

				int rangeIdx = headers.indexOf("Content-Range:");
				// Only the first segment reads the size, range support and file name from the
				// response. Other segments only check whether their range was honoured.
				if (((DownloadStats) segment).sequence == 0) {
					int idxAcceptRanges = headers.indexOf("Accept-Ranges:");
					if (idxAcceptRanges == -1) idxAcceptRanges = headers.indexOf("accept-ranges:");
					if (idxAcceptRanges != -1 && idxAcceptRanges != headers.size() - 1) {
						String rangeValue = headers.get(idxAcceptRanges + 1).trim().toLowerCase();
						// retryCount 1 is the same resume-not-supported flag that is set below
						// when a range is ignored.
						if (rangeValue.contains("bytes")) task.retryCount = 0;
						else if (rangeValue.equals("none")) task.retryCount = 1;
					}
					long sizeOld = task.size;
					boolean resumedDownload = ((DownloadStats) segment).totalBytes > 0L;

					if (rangeIdx != -1 && rangeIdx != headers.size() - 1) {
						boolean rangeParsed = false;
						try {
							String rangeUnit = headers.get(rangeIdx + 1);
							String rangeValue = headers.get((rangeUnit.compareTo("bytes") != 0 ? 1 : 2) + rangeIdx);
							String[] rangeTokens = rangeValue.replace(";", "").split("/");
							if (rangeTokens.length > 1) {
								if (rangeTokens[1].startsWith("*")) {
									String[] rangeParts = rangeTokens[0].split("-");
									if (rangeParts.length > 1) {
										try { task.size = Long.parseLong(rangeParts[1]) + 1L; } catch (NumberFormatException ne) { task.size = 0L; }
										rangeParsed = true;
									}
								} else {
									try { task.size = Long.parseLong(rangeTokens[1].replace("{", "").replace("}", ""));
									} catch (NumberFormatException ne) { task.size = 0L; }
									rangeParsed = true;
								}
							}
						} catch (Throwable e) {}
						if (!rangeParsed) rangeIdx = -1;
					}

					// On a resumed download, the size never shrinks below the size already known.
					if (resumedDownload && sizeOld > 0L && task.size < sizeOld) {
						task.size = sizeOld;
					}

					// For a 416, the file counts as done if the bytes already saved cover the
					// size. Otherwise sourceType 0 switches to 1 and retries without a Range
					// header, and anything else fails.
					if (complain) {

						if (task.size > 0L && task.bytesBase >= task.size) {

							task.remark = AppUtils.getStringSafe(R.string.file_already_downloaded);
							((DownloadStats) segment).attempts = 2;
						} else {
							if (task.sourceType == 0) { task.sourceType = 1; closeSocket(); continue gotoURL; }
							((DownloadStats) segment).attempts = 4;
						}
						closeSocket();
						break gotoURL;
					}

					// A non-206 status with no Content-Range means the range was ignored. With an
					// offset, the first time waits 1 s and retries. After that the segment
					// restarts from byte zero, and under algorithm 0 it flags resume as
					// unsupported.
					if (rangeIdx == -1) {
						if (responseWhat.compareTo("206") != 0) {
							boolean hadOffset = ((DownloadStats) segment).totalBytes > 0L;

							if (hadOffset && resumeRetryCount == 0) {
								closeSocket();
								try { Thread.sleep(1000L); } catch (Exception e) {}
								resumeRetryCount = 1;
								continue gotoURL;
							}
							((DownloadStats) segment).totalBytes = 0L;
							task.bytesBase = 0L;

							if (hadOffset && task.retryCount == 0 && SettingsPref.currentAlgorithm() == 0) {

								task.retryCount = 1;
								if (task.ready == false) { AppUtils.showStatus(AppUtils.getStringSafe(R.string.resume_not_supported) + " " + task.fileName); }
							}
						}
						task.size = 0L;

						// For a 206 with an offset, the size is the length plus the offset; 4000
						// bytes after offset 1000 gives 5000. Values containing "Array" are
						// skipped.
						int lengthIdx = headers.indexOf("Content-Length:");
						if (lengthIdx == -1) lengthIdx = headers.indexOf("content-length:");

						if (lengthIdx != -1 && lengthIdx != headers.size() - 1) {
							lengthIdx++;
							try {
								if (headers.get(lengthIdx).contains("Array") == false) {
									try {
										long csize = Long.parseLong(headers.get(lengthIdx).replace(";", ""));
										if (responseWhat.compareTo("206") == 0 && ((DownloadStats) segment).totalBytes > 0L) {
											task.size = csize + ((DownloadStats) segment).totalBytes;
										} else {
											task.size = csize;
										}
									} catch (NumberFormatException e) { task.size = 0L; }
								}
							} catch (Throwable e) {}
						}
						if (resumedDownload && sizeOld > 0L && task.size < sizeOld) {
							task.size = sizeOld;
						}
					}

					// Take the file name from the response head or from the URL
					try {

						String decodedHead = AppUtils.decodeUrl(HTTP);
						String HTTP2 = decodedHead.toLowerCase();
						// skip is the number of characters to pass after the match: 9 for
						// "filename=", 10 for "filename =" and "filename: ", and 6 for " name=".
						// "filename*" instead starts at the first single quote after it and skips
						// one character.
						int nameOffset = 9;
						int nameIdx = HTTP2.indexOf("filename=");
						if (nameIdx == -1) {
							nameIdx = HTTP2.indexOf("filename*");
							if (nameIdx != -1) {
								int quote = HTTP2.indexOf("'", nameIdx);
								if (quote != -1) {
									nameIdx = quote;
									nameOffset = 1;
								}
							}
						}
						int skip = 10;
						if (nameIdx == -1) {
							nameIdx = HTTP2.indexOf("filename =");
							nameOffset = 10;
						}
						if (nameIdx == -1) {
							nameIdx = HTTP2.indexOf("filename: ");
						} else {
							skip = nameOffset;
						}
						if (nameIdx == -1) {
							nameIdx = HTTP2.indexOf(" name=");
							skip = 6;
						}

						if (nameIdx != -1) {
							int nameEnd = HTTP2.indexOf("\r", nameIdx);
							if (nameEnd == -1) nameEnd = HTTP2.indexOf("\n", nameIdx);
							if (nameEnd == -1) nameEnd = HTTP2.length();

							// The name runs to the end of its line. It is cut at ';' or '?' only
							// past its third character, then sanitized.
							task.tempName = decodedHead.substring(nameIdx + skip, nameEnd).trim();
							if (task.tempName.length() != 0) {

								int semi = task.tempName.indexOf(";");
								if (semi > 2) task.tempName = task.tempName.substring(0, semi);

								int qmark = task.tempName.indexOf("?");
								if (qmark > 2) task.tempName = task.tempName.substring(0, qmark);

								task.tempName = AppUtils.sanitizeFileName(task.tempName);
							}
						}

						// The fallback takes the name from a redirected URL longer than 32
						// characters that does not form the tail of the original URL. It is used
						// only if AppUtils finds a separator in it.
						if (task.tempName.length() == 0 && task.resolvedUrl.length() > 32 && !task.url.endsWith(task.resolvedUrl)) {
							String tmpName = AppUtils.extractFileName(task.resolvedUrl);
							if (AppUtils.containsSeparator(tmpName)) task.tempName = tmpName;
						}

						// The next fallback looks for known file-parameter prefixes in a long
						// decoded URL and takes the value up to the next '&'. It needs more than
						// two characters and a separator.
						if (task.tempName.length() == 0 && task.resolvedUrl.length() > 32) {
							String decodedUrl = AppUtils.decodeUrl(task.resolvedUrl);
							String lowerUrl = decodedUrl.toLowerCase();
							for (String key : AppUtils.fileParamPrefixes) {
								int idxName = lowerUrl.indexOf(key);
								if (idxName != -1) {
									int nameStart = idxName + key.length();
									int nameEnd = decodedUrl.indexOf("&", nameStart);
									if (nameEnd == -1) nameEnd = decodedUrl.length();
									if (nameStart < nameEnd - 2) {
										String candidate = decodedUrl.substring(nameStart, nameEnd).trim();
										if (AppUtils.containsSeparator(candidate)) {
											task.tempName = candidate.contains("/") ? AppUtils.extractFileName(candidate) : AppUtils.sanitizeFileName(candidate);
											break;
										}
									}
								}
							}
						}

						// The task name is replaced only when the setting allows it, the current
						// name has type index 0 and the server name has a known type.
						if (SettingsPref.preferServerFileName && AppUtils.getFileTypeIndex(task.fileName) == 0 && task.tempName.length() != 0 && AppUtils.getFileTypeIndex(task.tempName) != 0) {
							task.fileName = task.tempName;
						}
					} catch (Throwable e) { task.tempName = ""; }

				} else if (rangeIdx == -1 && SettingsPref.currentAlgorithm() == 1) {

					if (((DownloadStats) segment).totalBytes != 0L && ((DownloadStats) segment).attempts == 1 && responseWhat.compareTo("206") != 0) {

						if (!rangeFailedOnce && !complain) {
							closeSocket();
							rangeFailedOnce = true;
							continue gotoURL;
						}
						if (task.retryCount == 0) { task.retryCount = 1; AppUtils.showStatus(AppUtils.getStringSafe(R.string.resume_not_supported) + " " + task.fileName); }
						((DownloadStats) segment).attempts = 4;
						break gotoURL;
					}
				} else if (complain && SettingsPref.currentAlgorithm() == 0) {

					if (task.retryCount == 0) { task.retryCount = 1; AppUtils.showStatus(AppUtils.getStringSafe(R.string.resume_not_supported) + " " + task.fileName); }
					((DownloadStats) segment).attempts = 4;

					synchronized ((ArrayList<?>) task.segmentManager.items) {
						((ArrayList<?>) task.segmentManager.items).remove((DownloadStats) segment);
					}

					task.segmentManager.resetEnd();
				}
			}

			// A finished HEAD probe turns into 0, and the loop ends for any state other than 1.
			if (((DownloadStats) segment).attempts != 1) {
				if (((DownloadStats) segment).attempts == 5) ((DownloadStats) segment).attempts = 0;
				closeSocket();
				break gotoURL;
			}

			// Files of 2^31 bytes or more trigger a note, using the listener's smallBuffers.
			if (task.size >= 2147483648L) { DialogNote.tryShowNote(((DownloadThread) listener).smallBuffers); }

			// Extra segments are added only for a fresh, range-capable download of known size
			// whose response was 206.
			if (task.size != 0L && task.bytesBase == 0L && task.retryCount == 0 && task.sourceType == 0 && task.spareInt3 == 206) {
				if (SettingsPref.currentAlgorithm() == 1) {
					task.segmentManager.scheduleUpload(((DownloadThread) listener));
				} else if (SiteRules.resolveChunkCount(task) > 1 && ((DownloadStats) segment).sequence == 0 && task.segmentManager.size2() == 1) {

					// Split the rest of the file among additional segments
					long partSize = task.size / SiteRules.resolveChunkCount(task);
					if (partSize < SettingsPref.currentMinSize() * 1024) partSize = SettingsPref.currentMinSize() * 1024;
					long partCount = SiteRules.resolveChunkCount(task);
					if (partSize * partCount > task.size) partCount = (task.size + partSize - 1L) / partSize;

					for (int lastPart = 1; lastPart < partCount; lastPart++) {
						DownloadStats seg25 = new DownloadStats();
						seg25.attempts = 1;
						seg25.sequence = lastPart;
						seg25.totalBytes = lastPart * partSize;
						seg25.downloadedBytes = seg25.totalBytes;
						seg25.startTimeMs = -1L;
						task.segmentManager.appendRange(seg25);
						new SegmentDownloader(task, ((DownloadThread) listener), seg25).start();
					}
				}
			}

			// The status is shown when the first segment of a multi-chunk download got no 206, so
			// the file downloads as one segment.
			if (((DownloadStats) segment).sequence == 0 && !task.ready && task.spareInt3 != 206 && SiteRules.resolveChunkCount(task) > 1 && task.size != 0L && task.bytesBase == 0L && task.retryCount == 0 && task.sourceType == 0) {
				AppUtils.showStatus(AppUtils.getStringSafe(R.string.multithread_not_supported) + " " + task.fileName);
			}

			// An open range end becomes the index of the last byte; size 5000 gives 4999.
			if (((DownloadStats) segment).startTimeMs == -1L) ((DownloadStats) segment).startTimeMs = task.size - 1L;
			((DownloadStats) segment).durationMs = System.currentTimeMillis();

			try {
				// The first write sends the body bytes read along with the head, which may be zero
				// bytes. Each later pass pauses, reallocates data2 if status changed, and reads
				// again until end of stream. A false result from writeChunk or a change in
				// attempts stops the transfer.
				transfer: {
					do {
						if (!((DownloadThread) listener).writeChunk(((DownloadStats) segment), data2, bPos) || ((DownloadStats) segment).attempts != 1) break transfer;

						AppUtils.sleep(((DownloadStats) segment).parent);
						if (data2.length != ((DownloadStats) segment).status) data2 = new byte[((DownloadStats) segment).status];

						bPos = inputStream.read(data2);
						if (DownloadService.running == false) { closeSocket(); return; }

					} while (bPos != -1);

					// End of stream counts as finished only if startTimeMs is -1 and the segment
					// is still active with the service running.
					if (((DownloadStats) segment).startTimeMs == -1L && ((DownloadStats) segment).attempts == 1 && DownloadService.running) {
						task.remark = AppUtils.getStringSafe(R.string.downloaded);
						((DownloadStats) segment).attempts = 2;
					}
				}
			} catch (Throwable ex) {}

			closeSocket();
		}

		// The manager is told only when the loop ends. The early returns for a stopped service
		// skip this report.
		task.segmentManager.processDownload(((DownloadThread) listener), ((DownloadStats) segment));
	}

	public void closeSocket() {

		// The socket is closed only under algorithm 0 or for a stopped segment. In every case the
		// reference is dropped.
		if (SettingsPref.currentAlgorithm() == 0 || ((DownloadStats) segment).attempts == 0) {

			Socket openSocket = (Socket) this.socket;
			if (openSocket != null) try { openSocket.close(); } catch (Throwable th) {}
		}

		this.socket = null;
	}

	@Override
	public final void run() {
		switch (mode) {
		case 0:
			download();
			return;
		default:
			// Without a file path nothing is renamed, but the delayed post at the end still runs.
			if (task.filePath.length() != 0) {

				if (DownloadUtils.isSafPath((String) listener)) {

					Uri uri = null;
					boolean result = false;

					try {

						// The tree URI is cut at "/document/" to get the tree root. The child with
						// the old name is renamed, and the path is stored as "SAF:" plus the
						// renamed child's URI.
						Uri treeUri = DownloadUtils.parseSafUri((String) listener);

						if (treeUri != null) {
							String commonUri = treeUri.toString();
							if (commonUri.contains("/document/")) {
								uri = Uri.parse(commonUri.substring(0, commonUri.indexOf("/document/")));
							}

							if (uri != null) {
								DocumentFile pickedDir = DocumentFile.fromTreeUri(AppUtils.appContext, uri);
								DocumentFile documentFile = DownloadUtils.findChildByName(pickedDir, (String) segment);

								if (documentFile != null && documentFile.exists()) {
									result = documentFile.renameTo((String) socket);
									if (result) {

										DocumentFile renamedFile = DownloadUtils.findChildByName(pickedDir, (String) socket);

										if (renamedFile != null) {
											task.filePath = "SAF:" + renamedFile.getUri().toString();
										}
									}
								}
							}
						}
					}

					catch (Exception e) {}

					// If the tree rename fails or throws, the directory path and the old name are
					// restored on the task.
					if (result == false) {

						task.filePath = (String) listener;
						task.setUrlAndName(task.url, (String) segment);
					}
				} else {

					int idx = task.filePath.lastIndexOf("/");
					// A path with no slash, or only a leading one, restores the old name and
					// returns before the delayed post.
					if (idx <= 0) {
						task.filePath = (String) listener;
						task.setUrlAndName(task.url, (String) segment);
						return;
					}

					String dir = task.filePath.substring(0, idx);

					String oldName = dir + "/" + (String) segment;
					String newName = dir + "/" + (String) socket;

					File oldFile = new File(oldName);

					Uri mediaUri = null;

					boolean zOk = false;

					// Only an existing, non-empty file is renamed. A non-null Uri from
					// AppUtils.renameFile means success.
					if (oldFile.exists() && oldFile.length() > 0L) {
						mediaUri = AppUtils.renameFile(oldName, (String) socket);
						if (mediaUri != null) zOk = true;
					}

					if (zOk) {

						// For a task with status 2, the media scanner is run on the old path and
						// then on the new path.
						if (task.status == 2) {

							task.filePath = oldName;
							AppUtils.scanMediaFile(task, false);

							task.filePath = newName;
							AppUtils.scanMediaFile(task, true);
						} else {

							task.filePath = newName;
						}

						// A content URI result is stored with the "SAF:" prefix instead of the
						// plain path.
						if (mediaUri != null && "content".equals(mediaUri.getScheme())) {
							task.filePath = "SAF:" + mediaUri.toString();
						}
					} else if (oldFile.length() == 0L && !oldFile.exists()) {

						task.filePath = oldName;
					} else {

						task.filePath = oldName;
						task.setUrlAndName(task.url, (String) segment);
					}
				}
			}
			// After the rename, a runnable is posted to the editor's name field with a 100 ms
			// delay.
			DownloadEditor.nameField.postDelayed(new androidx.emoji2.text.p_2(11), 100L);
			return;
		}
	}
}
