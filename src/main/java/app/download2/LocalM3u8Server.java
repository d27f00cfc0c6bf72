/*
 * Serves one playlist string, stored once as UTF-8 bytes. handleRequest consumes a request's
 * headers and writes a 200 response carrying the whole playlist. stop closes the server socket and
 * waits up to one second for the server thread. The atomic running flag makes stop act at most
 * once per running period.
 */
package app.download2;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Tiny localhost HTTP server that answers every request with one in-memory
 * M3U8 playlist.
 */
public final class LocalM3u8Server {
    public Thread serverThread;
    public final byte[] payload;
    public final AtomicBoolean running = new AtomicBoolean(false);
    public ServerSocket serverSocket;
    public volatile int port = -1;


    public LocalM3u8Server(String content) {
        this.payload = content.getBytes(StandardCharsets.UTF_8);
    }

    public final void handleRequest(Socket client) throws IOException {
        // A header block longer than 2048 bytes stops reading when the buffer fills; the reply is
        // sent anyway.
        var buffer = new byte[2048];
        var total = 0;
        InputStream is = client.getInputStream();
        // Read the request until the end of its headers; the body is ignored
        while (total < buffer.length) {
            var n = is.read(buffer, total, buffer.length - total);
            // End of stream, or a read returning no bytes, ends reading.
            if (n <= 0) break;
            total += n;
            var headersDone = false;
            // The whole buffer is rescanned after each read for CRLF CRLF, so a terminator split
            // across two reads is still found.
            for (var i = 3; i < total; i++) {
                if (buffer[i - 3] == '\r' && buffer[i - 2] == '\n' &&
                        buffer[i - 1] == '\r' && buffer[i] == '\n') {
                    headersDone = true;
                    break;
                }
            }
            if (headersDone) break;
        }
        OutputStream os = client.getOutputStream();
        String header = "HTTP/1.1 200 OK\r\n" +
                "Content-Type: application/vnd.apple.mpegurl\r\n" +
                "Content-Length: " + payload.length + "\r\n" +
                "Cache-Control: no-cache\r\n" +
                "Connection: close\r\n" +
                "\r\n";
        os.write(header.getBytes(StandardCharsets.US_ASCII));
        os.write(payload);
        os.flush();
    }



    public final synchronized void stop() {
        // getAndSet makes a repeated or concurrent stop return at once after the first.
        if (!running.getAndSet(false)) return;
        try {
            if (serverSocket != null && !serverSocket.isClosed()) {
                // Closing the socket makes a thread blocked in accept fail with an exception, so
                // the thread can exit.
                serverSocket.close();
            }
        } catch (Exception ignored) {
        }
        if (serverThread != null) {
            serverThread.interrupt();
            try {
                // Waits at most one second; the thread may still be alive afterwards.
                serverThread.join(1000);
            } catch (InterruptedException ignored) {
                // If interrupted while waiting, the flag is restored for the caller.
                Thread.currentThread().interrupt();
            }
        }
        Log.d("LocalM3u8Server", "stopped");
    }
}
