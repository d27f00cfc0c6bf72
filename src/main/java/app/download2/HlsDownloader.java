/*
 * Fetches and parses HLS playlists over HttpURLConnection, builds a trimmed playlist for resuming
 * a partial download, and stops FFmpegKit sessions on request. fetchM3u8 feeds generateResumeM3u8
 * and records lastError for the caller, and generateResumeM3u8 sets resumeDurationMs to the part
 * it skipped. cancel and cancelConcat read session, concatSession and cancelHandle as they stand
 * when called, so those fields must be set before a cancel can reach them.
 * populateSegmentDurations fills segmentDurations from playlist text, and the static helpers cover
 * reachability checks, variant parsing, URL resolution and file trimming.
 */
package app.download2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.FFmpegSession;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLException;

import android.support.v4.media.e_2;
import androidx.media3.exoplayer.audio.k_2;
import app.ads.DeferredTask;
import app.log.AppLog;

public final class HlsDownloader {
   /**
    * Set only by cancel; once true it is never reset here.
    */
   public final AtomicBoolean cancelled = new AtomicBoolean(false);
   public final Handler mainHandler = new Handler(Looper.getMainLooper());
   /**
    * The session cancel stops by id; a session stored after cancel has run is not cancelled by
    * that call.
    */
   public FFmpegSession session;
   /**
    * Set only when cancelConcat finds a running concat session, so a cancel made before
    * concatenation starts leaves it false.
    */
   public final AtomicBoolean concatCancelled = new AtomicBoolean(false);
   public volatile FFmpegSession concatSession;
   /**
    * Duration of the segments generateResumeM3u8 skipped, whole seconds times 1000, set only after
    * the trimmed file is written.
    */
   public long resumeDurationMs = 0L;
   /**
    * Cleared and refilled by populateSegmentDurations.
    */
   public final ArrayList<Double> segmentDurations = new ArrayList<>();
   public volatile long startTimeMs = 0L;
   public volatile double totalSeconds = 0.0;
   public volatile int statusCode = 0;
   public volatile String outputPath = null;
   public volatile long bytesWritten = 0L;
   public volatile double progressFraction = 0.0;
   /**
    * Null after a successful fetch, "HTTP nnn" after a 4xx, otherwise the last retry error or
    * "Unknown error".
    */
   public String lastError = null;
   public volatile LocalM3u8Server cancelHandle = null;

   /**
    * Sends a HEAD request with 5-second connect and read timeouts and returns true only for a 2xx
    * code; any exception, including a malformed URL, gives false.
    */
   public static boolean isM3u8Reachable(String m3u8Url, String referer, String cookies) {
      HttpURLConnection conn = null;

      try {
         conn = (HttpURLConnection)(new URL(m3u8Url)).openConnection();
         conn.setRequestMethod("HEAD");
         conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 10; SM-G973F) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36");
         conn.setInstanceFollowRedirects(true);
         if (referer != null && !referer.isEmpty()) {
            conn.setRequestProperty("Referer", referer);
         }

         if (cookies != null && !cookies.isEmpty()) {
            conn.setRequestProperty("Cookie", cookies);
         }

         conn.setConnectTimeout(5000);
         conn.setReadTimeout(5000);
         int code = conn.getResponseCode();
         return code >= 200 && code < 300;
      } catch (Exception e) {
         Log.w("HlsDownloader", "isM3u8Reachable: " + e.getMessage());
         return false;
      } finally {
         if (conn != null) {
            try {
               conn.disconnect();
            } catch (Exception ignored) {
            }
         }
      }
   }

   /**
    * Content must be non-null, since isEmpty is called on it directly. Each #EXT-X-STREAM-INF line
    * becomes one variant whose URI is the next line that is neither blank nor a tag. A missing
    * BANDWIDTH gives 0 and a missing RESOLUTION gives null. A bandwidth too large for an int
    * throws NumberFormatException; that is logged and the variant is dropped.
    */
   public static ArrayList<StreamVariant> parseVariants(String content, String baseUrl) {
      ArrayList<StreamVariant> variants = new ArrayList<>();
      if (content.isEmpty()) {
         return variants;
      } else {
         String[] lines = content.split("\\r?\\n");
         Pattern bandwidthPattern = Pattern.compile("BANDWIDTH=(\\d+)", Pattern.CASE_INSENSITIVE);
         Pattern resolutionPattern = Pattern.compile("RESOLUTION=(\\d+x\\d+)", Pattern.CASE_INSENSITIVE);

         for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            if (line != null && line.startsWith("#EXT-X-STREAM-INF:")) {
               String streamUrl = null;

               // The variant URI is the next non-empty, non-tag line
               for (int j = i + 1; j < lines.length; j++) {
                  String candidate = lines[j].trim();
                  if (!candidate.isEmpty() && !candidate.startsWith("#")) {
                     streamUrl = candidate;
                     break;
                  }
               }

               if (streamUrl != null) {
                  try {
                     int bandwidth = 0;
                     Matcher bwMatcher = bandwidthPattern.matcher(line);
                     if (bwMatcher.find()) {
                        bandwidth = Integer.parseInt(bwMatcher.group(1));
                     }

                     String resolution = null;
                     Matcher resMatcher = resolutionPattern.matcher(line);
                     if (resMatcher.find()) {
                        resolution = resMatcher.group(1);
                     }

                     // The prefix test treats both http and https as absolute; others resolve
                     // against baseUrl, e.g. low/index.m3u8 under a master at /a/master.m3u8
                     // becomes /a/low/index.m3u8 on the same host.
                     if (!streamUrl.startsWith("http")) {
                        streamUrl = resolveUrl(baseUrl, streamUrl);
                     }

                     variants.add(new StreamVariant(streamUrl, resolution, bandwidth));
                  } catch (Exception e) {
                     Log.e("HlsDownloader", "Error parsing stream info line: " + line, e);
                  }
               }
            }
         }

         return variants;
      }
   }

   /**
    * Cuts the file back to byteBoundary when it is larger. For example, a 1,050,000-byte file with
    * boundary 1,000,000 loses its last 50,000 bytes. A null path, a boundary of zero or less, a
    * missing or non-regular file, or a file already at or under the boundary leaves it untouched,
    * and errors are logged rather than thrown.
    */
   public static void truncateToBoundary(String path, long byteBoundary) {
      if (path != null && byteBoundary > 0L) {
         RandomAccessFile raf = null;

         try {
            File f = new File(path);
            if (!f.exists() || !f.isFile()) {
               return;
            }

            long size = f.length();
            if (size <= byteBoundary) {
               return;
            }

            raf = new RandomAccessFile(f, "rw");
            raf.setLength(byteBoundary);
            Log.d("HlsDownloader", "tryTruncateToBoundary: " + path + " from " + size + " -> " + byteBoundary + " (saved " + (size - byteBoundary) + " partial bytes)");
         } catch (Exception e) {
            AppLog.logError(e, e_2.u("tryTruncateToBoundary failed for ", path, ": "), "HlsDownloader");
            return;
         } finally {
            if (raf != null) {
                try {
                    raf.close();
                } catch (Exception ignored) {
                }
            }
         }
      }
   }

   /**
    * The result of delete is ignored. A null path makes the File constructor throw
    * NullPointerException, which is caught and logged.
    */
   public static void deleteFile(String path) {
      try {
         File file = new File(path);
         if (file.exists()) {
            file.delete();
         }
      } catch (Exception e) {
         Log.e("HlsDownloader", "Error deleting file", e);
      }
   }

   /**
    * Resolves by java.net.URL rules, so a relative path replaces the last part of the base path.
    * If the base is malformed, relative is returned unchanged.
    */
   public static String resolveUrl(String base, String relative) {
      try {
         URL baseUrl = new URL(base);
         URL resolved = new URL(baseUrl, relative);
         return resolved.toString();
      } catch (Exception e) {
         return relative;
      }
   }

   /**
    * The flag is set first so loops that poll it stop even if no session or server exists yet.
    * Fields are copied to locals so a concurrent reassignment cannot make the null check and the
    * use see different objects.
    */
   public final void cancel() {
      this.cancelled.set(true);
      FFmpegSession s = this.session;
      if (s != null) {
         FFmpegKit.cancel(s.getSessionId());
      }
      LocalM3u8Server h = this.cancelHandle;
      if (h != null) {
         try {
            h.stop();
         } catch (Exception ignored) {
         }

         // The handle is cleared only if it is still the one just stopped, so a newer handle
         // stored by another thread during stop() is kept.
         synchronized (this) {
            if (this.cancelHandle == h) {
               this.cancelHandle = null;
            }
         }
      }
   }

   /**
    * Does nothing when no concat session is stored; a failure from FFmpegKit.cancel is logged, not
    * thrown.
    */
   public final void cancelConcat() {
      FFmpegSession s = this.concatSession;
      if (s != null) {
         this.concatCancelled.set(true);

         try {
            FFmpegKit.cancel(s.getSessionId());
         } catch (Exception e) {
            AppLog.logError(e, new StringBuilder("cancelConcat: "), "HlsDownloader");
         }
      }
   }

   // Up to 3 attempts with doubling delay; a 4xx response ends the fetch at once.
   public final String fetchM3u8(String m3u8Url, String referer, String cookies) {
      String content = null;
      String lastErr = null;
      // Sleeps are 1000 ms after the first failure and 2000 ms after the second, so at most 3000
      // ms in total.
      long retryDelay = 1000L;

      for (int attempt = 1; attempt <= 3; attempt++) {
         HttpURLConnection conn = null;

         try {
            conn = (HttpURLConnection)(new URL(m3u8Url)).openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 10; SM-G973F) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36");
            conn.setInstanceFollowRedirects(true);
            if (referer != null && !referer.isEmpty()) {
               conn.setRequestProperty("Referer", referer);

               try {
                  // Origin is built from the referer's scheme and host only, dropping port and
                  // path; a referer that is not a valid URL just leaves Origin unset.
                  URL refUrl = new URL(referer);
                  String origin = refUrl.getProtocol() + "://" + refUrl.getHost();
                  conn.setRequestProperty("Origin", origin);
               } catch (Exception ignored) {
               }
            }

            if (cookies != null && !cookies.isEmpty()) {
               conn.setRequestProperty("Cookie", cookies);
            }

            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            int responseCode = conn.getResponseCode();
            // Only 200 counts as success; other 2xx, 3xx and 5xx codes are retried.
            if (responseCode == 200) {
               BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
               StringBuilder contentBuilder = new StringBuilder();

               String inputLine;
               while ((inputLine = reader.readLine()) != null) {
                  // Lines are rejoined with \n, so CRLF playlists come back with plain newlines.
                  contentBuilder.append(inputLine).append("\n");
               }

               reader.close();
               this.lastError = null;
               content = contentBuilder.toString();
               return content;
            } else if (responseCode >= 400 && responseCode < 500) {
               this.lastError = "HTTP " + responseCode;
               Log.e("HlsDownloader",
                     "M3U8 fetch permanent failure (no retry): HTTP " + responseCode + " for " + m3u8Url);
               return null;
            } else {
               lastErr = "HTTP " + responseCode;
               Log.w("HlsDownloader", "M3U8 fetch attempt " + attempt + "/3 failed: HTTP " + responseCode);
            }
         } catch (SocketTimeoutException e) {
            lastErr = "Connection timeout";
         } catch (UnknownHostException e) {
            lastErr = "Unknown host";
         } catch (SSLException e) {
            lastErr = "SSL error: " + e.getMessage();
         } catch (Exception e) {
            // getMessage can be null, which is why the final error falls back to Unknown error.
            lastErr = e.getMessage();
         } finally {
            if (conn != null) {
               try {
                  conn.disconnect();
               } catch (Exception ignored) {
               }
            }
         }

         if (attempt < 3) {
            Log.w("HlsDownloader", "M3U8 fetch attempt " + attempt + " failed (" + lastErr + "), retrying in " + retryDelay + "ms");

            try {
               Thread.sleep(retryDelay);
               retryDelay *= 2L;
            } catch (InterruptedException e) {
               // Restores the interrupt flag and stops retrying; the method then fails as if all
               // attempts were used.
               Thread.currentThread().interrupt();
               break;
            }
         }
      }

      this.lastError = lastErr != null ? lastErr : "Unknown error";
      Log.e("HlsDownloader", "M3U8 fetch failed after 3 attempts: " + this.lastError);
      return null;
   }

   // Writes a playlist to the cache dir that holds only the segments from the resume position on.
   public final String generateResumeM3u8(long resumePositionMs, Context context, String m3u8Url, String referer, String cookies) {
      // Returns null when context is null, the position is zero or less, the fetch fails or is
      // empty, no segment remains, or the write fails. The kept header tags go first, then a
      // recomputed media-sequence line, the kept segments and the end tag.
      if (context != null && resumePositionMs > 0L) {
         String m3u8Content = this.fetchM3u8(m3u8Url, referer, cookies);
         if (m3u8Content != null && !m3u8Content.isEmpty()) {
            String[] lines = m3u8Content.split("\\r?\\n");
            StringBuilder header = new StringBuilder();
            StringBuilder body = new StringBuilder();
            StringBuilder footer = new StringBuilder();
            double resumeSeconds = (double)resumePositionMs / 1000.0;
            int seqOffset = 0;
            int baseSeq = 0;
            double accumDuration = 0.0;
            double currentSegDur = 0.0;
            String pendingExtinf = null;
            String pendingKeyTag = null;
            boolean pastResume = false;

            for (String rawLine : lines) {
               String line = rawLine == null ? "" : rawLine.trim();
               if (line.isEmpty()) {
                  continue;
               }

               if (line.startsWith("#EXTM3U") || line.startsWith("#EXT-X-VERSION") || line.startsWith("#EXT-X-TARGETDURATION") || line.startsWith("#EXT-X-ALLOW-CACHE") || line.startsWith("#EXT-X-PLAYLIST-TYPE")) {
                  header.append(line).append("\n");
                  continue;
               }

               boolean lineForOutput = true;

               if (line.startsWith("#EXT-X-MEDIA-SEQUENCE")) {
                  try {
                     // The original sequence number is dropped here and re-emitted later as
                     // baseSeq plus the number of skipped segments; a bad value leaves baseSeq at
                     // 0.
                     baseSeq = Integer.parseInt(line.substring(line.indexOf(58) + 1).trim());
                  } catch (Exception ignored) {
                  }
                  continue;
               }

               if (line.startsWith("#EXT-X-KEY")) {
                  try {
                     int start = line.indexOf("URI=\"");
                     if (start >= 0) {
                        start += 5;
                        int end = line.indexOf("\"", start);
                        if (end >= 0) {
                           String keyUri = line.substring(start, end);
                           if (!keyUri.startsWith("http://") && !keyUri.startsWith("https://")) {
                              // Key URIs are made absolute against the playlist URL because the
                              // new file lives in the cache dir, and every key tag goes into the
                              // header block.
                              String resolvedKeyUri = resolveUrl(m3u8Url, keyUri);
                              line = line.substring(0, start) + resolvedKeyUri + line.substring(end);
                           }
                        }
                     }
                  } catch (Exception ignored) {
                  }

                  header.append(line).append("\n");
                  continue;
               }

               if (line.startsWith("#EXTINF")) {
                  int colonX = line.indexOf(58);
                  int commaX = line.indexOf(44, colonX);

                  try {
                     pendingExtinf = line;
                     currentSegDur = 0.0;
                     if (commaX > 0) {
                        // A malformed duration leaves currentSegDur at 0, so that segment adds
                        // nothing to the running total.
                        currentSegDur = Double.parseDouble(line.substring(colonX + 1, commaX).trim());
                     } else {
                        currentSegDur = Double.parseDouble(line.substring(colonX + 1).trim());
                     }
                  } catch (Exception ignored) {
                  }
                  continue;
               }

               if (line.startsWith("#EXT-X-ENDLIST")) {
                  footer.append(line).append("\n");
                  continue;
               }

               if (line.startsWith("#EXT-X-DISCONTINUITY") || line.startsWith("#EXT-X-BYTERANGE") || line.startsWith("#EXT-X-PROGRAM-DATE-TIME")) {
                  if (pastResume) {
                     body.append(line).append("\n");
                  } else {
                     // Before the resume point these tags are held, not dropped, and all of them
                     // are written just before the first kept segment.
                     pendingKeyTag = pendingKeyTag != null ? pendingKeyTag + "\n" + line : line;
                  }
                  continue;
               }

               if (line.startsWith("#")) {
                  boolean isMap = line.startsWith("#EXT-X-MAP");
                  if (isMap) {
                     // The init-segment URI is made absolute, like key URIs, because the new file
                     // lives in the cache dir.
                     int start = line.indexOf("URI=\"");
                     int end = start >= 0 ? line.indexOf("\"", start + 5) : -1;
                     if (end >= 0) {
                        String mapUri = line.substring(start + 5, end);
                        if (!mapUri.startsWith("http://") && !mapUri.startsWith("https://")) {
                           line = line.substring(0, start + 5) + resolveUrl(m3u8Url, mapUri) + line.substring(end);
                        }
                     }
                  }

                  if (pastResume) {
                     body.append(line).append("\n");
                  } else if (isMap) {
                     pendingKeyTag = pendingKeyTag != null ? pendingKeyTag + "\n" + line : line;
                  }
                  continue;
               }

               // A URI line with no #EXTINF before it is ignored.
               if (pendingExtinf == null) {
                  continue;
               }

               // Segments that end at or before the resume point are skipped
               if (!pastResume) {
                  // With durations 6, 6, 6 and a resume of 13,000 ms, the first two reach 6 and
                  // 12, not past 13, and are skipped. The third would reach 18, so accumDuration
                  // falls back to 12, pastResume turns true and that segment is kept.
                  // resumeDurationMs then becomes 12,000, starting at the segment boundary before
                  // the requested time. A resume of exactly 12,000 also skips two, because the
                  // test is strictly greater.
                  double prevDuration = accumDuration;
                  accumDuration = prevDuration + currentSegDur;
                  if (accumDuration > resumeSeconds) {
                     accumDuration = prevDuration;
                     pastResume = true;
                  } else {
                     seqOffset++;
                     lineForOutput = false;
                  }
               }

               if (lineForOutput) {
                  if (pendingKeyTag != null) {
                     body.append(pendingKeyTag).append("\n");
                     pendingKeyTag = null;
                  }

                  body.append(pendingExtinf).append("\n");
                  String segmentUrl = line;
                  if (!line.startsWith("http")) {
                     segmentUrl = resolveUrl(m3u8Url, line);
                  }

                  body.append(segmentUrl).append("\n");
               }

               pendingExtinf = null;
               currentSegDur = 0.0;
            }

            // An empty body means the resume point is at or past the total playlist duration.
            if (body.length() == 0) {
               Log.w("HlsDownloader", "generateResumeM3u8: no segments to emit (resume point past end?)");
               return null;
            } else {
               StringBuilder out = new StringBuilder();
               if (header.length() == 0) {
                  out.append("#EXTM3U\n");
               }

               out.append(header).append("#EXT-X-MEDIA-SEQUENCE:").append(baseSeq + seqOffset).append("\n").append(body).append(footer);

               try {
                  // The timestamp in the name keeps files from repeated calls apart; this method
                  // does not delete them.
                  File tmp = new File(context.getCacheDir(), "hls_resume_m3u8_" + System.currentTimeMillis() + ".m3u8");
                  FileWriter fw = new FileWriter(tmp);

                  try {
                     fw.write(out.toString());
                  } finally {
                     fw.close();
                  }

                  this.resumeDurationMs = (long)(accumDuration * 1000.0);
                  Log.d("HlsDownloader", "generateResumeM3u8: skipped " + seqOffset + " segments (" + accumDuration + "s = " + this.resumeDurationMs + "ms, requested " + resumePositionMs + "ms), wrote " + tmp.getAbsolutePath());
                  return tmp.getAbsolutePath();
               } catch (Exception e) {
                  Log.e("HlsDownloader", "generateResumeM3u8: write failed", e);
                  return null;
               }
            }
         } else {
            return null;
         }
      } else {
         return null;
      }
   }

   public final void isReachableAsync(String url, String referer, String cookies, HlsDownloadCallback callback) {
      // A null or empty URL posts a task to the main thread without starting a thread; otherwise
      // each call starts a new thread.
      if (url != null && !url.isEmpty()) {
         (new Thread(new k_2(this, url, referer, cookies, callback, 7))).start();
      } else {
         Handler h = this.mainHandler;
         DeferredTask task = new DeferredTask(callback, 13);
         h.post(task);
      }
   }

   public final void isReachableAsyncDetailed(String url, String referer, String cookies, CompletionListener callback) {
      // Same split as isReachableAsync, with a CompletionListener callback and different task
      // arguments.
      if (url != null && !url.isEmpty()) {
         (new Thread(new k_2(this, url, referer, cookies, callback, 6))).start();
      } else {
         Handler h = this.mainHandler;
         CallbackTask task = new CallbackTask(callback, 2);
         h.post(task);
      }
   }

   /**
    * Content must be non-null. For example, #EXTINF:5.005,title gives 5.005 and #EXTINF:4 gives
    * 4.0. Values of zero or less, 600 or more, or that cannot be parsed are skipped.
    */
   public final void populateSegmentDurations(String m3u8Content) {
      this.segmentDurations.clear();
      if (!m3u8Content.isEmpty()) {
         try {
            String[] lines = m3u8Content.split("\\r?\\n");

            for (String rawLine : lines) {
               String line = rawLine.trim();
               if (line.startsWith("#EXTINF:")) {
                  int colonIdx = line.indexOf(':');
                  int commaIdx = line.indexOf(',', colonIdx);

                  try {
                     double dur;
                     if (commaIdx > 0) {
                        dur = Double.parseDouble(line.substring(colonIdx + 1, commaIdx).trim());
                     } else {
                        dur = Double.parseDouble(line.substring(colonIdx + 1).trim());
                     }

                     if (dur > 0.0 && dur < 600.0) {
                        this.segmentDurations.add(dur);
                     }
                  } catch (Exception ignored) {
                  }
               }
            }
         } catch (Exception e) {
            Log.w("HlsDownloader", "populateSegmentDurations: " + e.getMessage());
            // Clearing here means a failure partway leaves an empty list rather than a partial
            // one.
            this.segmentDurations.clear();
         }
      }
   }
}
