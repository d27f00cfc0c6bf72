/*
 * FFmpeg completion callback for a concat session. It clears the owner's concatSession and deletes
 * the concat list file, then stops silently if the owner's concatCancelled flag is set. Otherwise,
 * on success it deletes the part files and posts a success report; on failure it posts an error
 * text. Both go through the owner's main handler.
 */
package app.download2;

import android.util.Log;

import app.action2.TaskRunnable;

import com.arthenica.ffmpegkit.FFmpegSession;
import com.arthenica.ffmpegkit.FFmpegSessionCompleteCallback;
import com.arthenica.ffmpegkit.ReturnCode;

import java.io.File;
import java.util.ArrayList;

public final class ConcatSessionCallback implements FFmpegSessionCompleteCallback {
    public final HlsDownloader owner;
    public final File listFile;
    public final ArrayList parts;
    public final ConcatReporter callback;
    public final String outputPath;

    public ConcatSessionCallback(HlsDownloader owner, File listFile, ArrayList parts,
                                 ConcatReporter callback, String outputPath) {
        this.owner = owner;
        this.listFile = listFile;
        this.parts = parts;
        this.callback = callback;
        this.outputPath = outputPath;
    }

    @Override
    public final void apply(FFmpegSession session) {
        var owner = this.owner;
        var listFile = this.listFile;
        var parts = this.parts;
        var callback = this.callback;
        var outputPath = this.outputPath;

        // Cleared first, so the owner no longer holds a session that has already ended.
        owner.concatSession = null;
        var code = session.getReturnCode();
        var success = ReturnCode.isSuccess(code);

        try {
            // The list file is removed on every outcome, including an abandoned concat.
            if (listFile.exists()) listFile.delete();
        } catch (Exception ignored) {
        }

        // The concat was abandoned; skip the cleanup and the callback.
        if (owner.concatCancelled.get()) {
            Log.w("HlsDownloader", "concatParts: abandoned (rc=" + code + "), skipping parts cleanup and callback");
            return;
        }


        if (success) {
            var size = parts.size();
            // Parts are deleted only after a successful concat, so on failure they stay on disk.
            for (int pos = 0;
                 pos < size; pos++) {
                Object partObj = parts.get(pos);
                String partPath = (String) partObj;
                try {
                    new File(partPath).delete();
                } catch (Exception ignored) {
                }
            }
            owner.mainHandler.post(new ConcatCallbackTask(callback, outputPath));
        } else {
            var errMsg = "Concat failed (rc=" + code + ")";
            var stack = session.getFailStackTrace();
            if (stack != null && !stack.isEmpty()) {
                // A non-empty fail stack trace replaces the return-code message, cut to at most
                // 200 characters; a shorter trace is used whole.
                errMsg = stack.substring(0, Math.min(200, stack.length()));
            }
            owner.mainHandler.post(new TaskRunnable(27, callback, errMsg));
        }
    }
}
