/*
 * Gives random-access writes to a content URI by opening it read-write through the content
 * resolver and using its FileChannel. seek sets the channel position, write stores bytes at that
 * position and moves it forward, length reads the size, and setLength truncates. close shuts the
 * channel, the stream and then the descriptor, logging any error without throwing, so the object
 * must be closed once work is done.
 */
package app.util;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.Closeable;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public final class SafRandomAccessFile implements Closeable {
    public final ParcelFileDescriptor descriptor;
    public final FileOutputStream outputStream;
    public final FileChannel channel;

    /**
     * Any failure while opening, including a null descriptor, is rethrown as an IOException with
     * the cause attached, so callers deal with a single exception type.
     */
    public SafRandomAccessFile(Context context, Uri fileUri) throws IOException {
        if (context == null || fileUri == null) {
            throw new IOException("Context or fileUri is null");
        }

        try {
            descriptor = context.getContentResolver().openFileDescriptor(fileUri, "rw");
            if (descriptor == null) {
                throw new IOException("Failed to open file descriptor for: " + fileUri);
            }

            FileDescriptor fd = descriptor.getFileDescriptor();
            // The stream is only used to reach the channel. Every read and write goes through the
            // channel, so each write lands at the channel's current position.
            outputStream = new FileOutputStream(fd);
            channel = outputStream.getChannel();

            Log.d("SdCardRandomAccessFile", "Opened SAF file for random access: " + fileUri);
        } catch (Exception e) {
            Log.e("SdCardRandomAccessFile", "Failed to open SAF file: " + e.getMessage());
            throw new IOException("Failed to open SAF file: " + e.getMessage(), e);
        }
    }

    public final void seek(long pos) throws IOException {
        if (channel == null) {
            throw new IOException("Channel is not open");
        }
        try {
            channel.position(pos);
        } catch (Exception e) {
            throw new IOException(android.support.v4.media.e_2.t(pos, "Failed to seek to position ", ": ")
                    .append(e.getMessage()).toString(), e);
        }
    }

    public final long length() throws IOException {
        if (channel == null) {
            throw new IOException("Channel is not open");
        }
        try {
            return channel.size();
        } catch (Exception e) {
            throw new IOException("Failed to get file length: " + e.getMessage(), e);
        }
    }

    public final void write(int count, byte[] buffer) throws IOException {
        if (channel == null) {
            throw new IOException("Channel is not open");
        }
        try {
            // Only the first count bytes of buffer are written. The loop repeats because a single
            // channel write may store fewer bytes than remain, for example 4096 done as 1024 and
            // then 3072. A count larger than buffer fails in wrap and surfaces as an IOException.
            ByteBuffer byteBuffer = ByteBuffer.wrap(buffer, 0, count);
            int written = 0;
            while (written < count) {
                written += channel.write(byteBuffer);
            }
        } catch (Exception e) {
            throw new IOException("Failed to write: " + e.getMessage(), e);
        }
    }

    public final void setLength() throws IOException {
        if (channel == null) {
            throw new IOException("Channel is not open");
        }
        try {
            long currentSize = channel.size();
            // The target is 0, so a non-empty file is cut to empty and an empty file is left as it
            // is.
            long targetLength = 0;

            if (targetLength < currentSize) {
                channel.truncate(targetLength);
            } else if (targetLength > currentSize) {
                // Extend file
                long currentPos = channel.position();
                channel.position(targetLength - 1);
                channel.write(ByteBuffer.wrap(new byte[]{0}));
                channel.position(currentPos);
            }
        } catch (Exception e) {
            throw new IOException("Failed to set length: " + e.getMessage(), e);
        }
    }

    @Override
    public final void close() {
        try {
            if (channel != null) {
                channel.close();
            }
        } catch (Exception e) {
            app.log.AppLog.logError(e, new StringBuilder("Error closing channel: "),
                    "SdCardRandomAccessFile");
        }
        try {
            if (outputStream != null) {
                outputStream.close();
            }
        } catch (Exception e) {
            app.log.AppLog.logError(e, new StringBuilder("Error closing FileOutputStream: "),
                    "SdCardRandomAccessFile");
        }
        try {
            if (descriptor != null) {
                descriptor.close();
            }
        } catch (Exception e) {
            app.log.AppLog.logError(e, new StringBuilder("Error closing ParcelFileDescriptor: "),
                    "SdCardRandomAccessFile");
        }
        Log.d("SdCardRandomAccessFile", "Closed SAF file");
    }
}
