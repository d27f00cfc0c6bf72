/*
 * Shared fixtures for the job tests. playInstalledApp prepares the Robolectric application with
 * its install source set to the store package. LocalHttpServer is a small HTTP/1.1 server on
 * 127.0.0.1. The server binds a free port, accepts connections on a daemon thread and answers each
 * one on its own daemon worker. Tests set answers per path with serve, redirect and status, then
 * read request counts and recorded headers from public thread-safe collections. For each request,
 * handle parses the request line and headers, records them, waits delayMillis, then sends a
 * redirect, an error or a body, checked in that order.
 */
package com.obdefen.manager.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.RuntimeEnvironment;

/** What the job tests share: the app as Google Play installed it, and a small HTTP server on 127.0.0.1. */
public final class TestSupport {

    private TestSupport() {
    }

    /**
     * The app as Google Play installed it: the installer check that App.onCreate ran has opened the blocked screen,
     * tests begin behind it (the started blocked screen is dropped, the install source set to Play).
     */
    public static Application playInstalledApp() {
        Application app = RuntimeEnvironment.getApplication();
        // Records the store package as the installer of the app's own package; the initiating
        // package is left null.
        shadowOf(app.getPackageManager()).setInstallSourceInfo(app.getPackageName(), null, "com.android.vending");
        shadowOf(app).clearNextStartedActivities();
        return app;
    }

    /**
     * Serves byte bodies by path on 127.0.0.1: GET and HEAD (a POST is answered as a GET), Range requests answered
     * 206 with Content-Range, redirects, and error statuses. Counts requests per path and keeps the Range,
     * User-Agent and Authorization headers and the request bodies sent. Header names go out as written
     * (Content-Range, Content-Length), as web servers send them, and each answer closes its connection.
     */
    public static final class LocalHttpServer implements AutoCloseable {
        private final ServerSocket server;
        /**
         * Keyed by request path. The maps are concurrent because tests set answers on their own
         * thread while worker threads read them.
         */
        private final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
        private final Map<String, String> types = new ConcurrentHashMap<>();
        private final Map<String, String> redirects = new ConcurrentHashMap<>();
        private final Map<String, Integer> statuses = new ConcurrentHashMap<>();
        /**
         * Public so tests can assert on them; workers add to them from their own threads, hence
         * the concurrent types.
         */
        public final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();
        public final List<String> ranges = new CopyOnWriteArrayList<>();
        public final List<String> agents = new CopyOnWriteArrayList<>();
        public final List<String> auths = new CopyOnWriteArrayList<>();
        public final List<String> posted = new CopyOnWriteArrayList<>();
        /** How long each answer waits, as a slow server's would. */
        public volatile long delayMillis;

        public LocalHttpServer() throws IOException {
            // Port 0 lets the system pick a free port, bound to loopback only with a backlog of
            // 50; url reads the chosen port back.
            server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
            Thread accept = new Thread(() -> {
                // After close, accept throws an IOException, which ends the loop and the accept
                // thread.
                while (!server.isClosed()) {
                    try {
                        Socket socket = server.accept();
                        Thread worker = new Thread(() -> handle(socket), "LocalHttpServer-worker");
                        // Daemon threads never keep the test JVM running once the tests are over.
                        worker.setDaemon(true);
                        worker.start();
                    } catch (IOException closed) {
                        return;
                    }
                }
            }, "LocalHttpServer");
            accept.setDaemon(true);
            accept.start();
        }

        public String url(String path) {
            return "http://127.0.0.1:" + server.getLocalPort() + path;
        }

        /**
         * A later serve for the same path replaces the earlier body and type.
         */
        public LocalHttpServer serve(String path, byte[] body, String type) {
            bodies.put(path, body);
            types.put(path, type);
            return this;
        }

        public LocalHttpServer redirect(String path, String to) {
            redirects.put(path, to);
            return this;
        }

        /**
         * A status set here takes priority over any body served for the same path.
         */
        public LocalHttpServer status(String path, int status) {
            statuses.put(path, status);
            return this;
        }

        private void handle(Socket socket) {
            // The socket and its stream both close when handle returns, which is what ends the
            // connection after each answer.
            try (Socket s = socket; OutputStream out = s.getOutputStream()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
                // If the client closes before sending anything, readLine returns null and
                // String.valueOf turns it into the text null. That splits into a single part, so
                // the request is dropped below.
                String[] request = String.valueOf(in.readLine()).split(" ");
                String range = null;
                int sentLength = 0;
                // Headers are read up to the blank line and their names are matched ignoring case;
                // if Range appears more than once, only the last one counts.
                for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                    if (line.regionMatches(true, 0, "Content-Length:", 0, 15)) sentLength = Integer.parseInt(line.substring(15).trim());
                    if (line.regionMatches(true, 0, "Range:", 0, 6)) range = line.substring(6).trim();
                    if (line.regionMatches(true, 0, "User-Agent:", 0, 11)) agents.add(line.substring(11).trim());
                    if (line.regionMatches(true, 0, "Authorization:", 0, 14)) auths.add(line.substring(14).trim());
                }
                // A request line with fewer than two parts gets no answer at all.
                if (request.length < 2) return;
                // The body is read as ISO-8859-1 chars, one per byte, so Content-Length bytes
                // equal Content-Length chars; the loop stops early if the stream ends.
                if (sentLength > 0) {
                    char[] sent = new char[sentLength];
                    for (int n = 0, r; n < sentLength && (r = in.read(sent, n, sentLength - n)) > 0; n += r) { }
                    posted.add(new String(sent));
                }
                // The query string is dropped, so /a?x=1 is counted and served as /a.
                String path = URI.create(request[1]).getPath();
                hits.computeIfAbsent(path, k -> new AtomicInteger()).incrementAndGet();
                // Every method except HEAD, including POST, gets the GET answer.
                boolean head = "HEAD".equals(request[0]);
                // delayMillis is turned into nanoseconds; for example, 250 ms parks the worker for
                // 250,000,000 ns, and 0 does not wait.
                java.util.concurrent.locks.LockSupport.parkNanos(delayMillis * 1_000_000);
                if (redirects.containsKey(path)) {
                    out.write(("HTTP/1.1 302 Found\r\nLocation: " + redirects.get(path)
                            + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                    return;
                }
                byte[] body = bodies.get(path);
                // A path with neither a status nor a body gets 404.
                if (statuses.containsKey(path) || body == null) {
                    out.write(("HTTP/1.1 " + statuses.getOrDefault(path, 404)
                            + " Error\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                    return;
                }
                int from = 0;
                int to = body.length - 1;
                StringBuilder answer = new StringBuilder("HTTP/1.1 200 OK\r\n");
                // Only the bytes= form is parsed. With a 200,000-byte body, bytes=100- gives
                // 100-199999, and bytes=0-499999 is clipped to 0-199999.
                if (range != null && range.startsWith("bytes=")) {
                    ranges.add(range);
                    // The limit of -1 keeps the empty string after the dash, so an open-ended
                    // range leaves parts[1] empty.
                    String[] parts = range.substring(6).split("-", -1);
                    from = Integer.parseInt(parts[0]);
                    if (!parts[1].isEmpty()) to = Math.min(to, Integer.parseInt(parts[1]));
                    answer = new StringBuilder("HTTP/1.1 206 Partial Content\r\nContent-Range: bytes " + from + "-" + to + "/" + body.length + "\r\n");
                }
                // Math.max keeps the length from going below zero.
                int length = Math.max(0, to - from + 1);
                answer.append("Content-Type: ").append(types.get(path)).append("\r\nAccept-Ranges: bytes\r\nContent-Length: ")
                        .append(length).append("\r\nConnection: close\r\n\r\n");
                out.write(answer.toString().getBytes(StandardCharsets.ISO_8859_1));
                // HEAD gets the same headers, including Content-Length, but no body bytes.
                if (!head) out.write(body, from, length);
                out.flush();
            } catch (IOException | RuntimeException ignored) {
                // The client went away.
            }
        }

        @Override
        public void close() {
            // Closing the server socket ends the accept loop; workers already answering carry on
            // until they finish.
            try {
                server.close();
            } catch (IOException ignored) {
            }
        }
    }
}
