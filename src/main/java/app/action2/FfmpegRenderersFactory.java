/*
 * Builds the player's video renderers by taking the default list and then, unless extension
 * renderers are turned off, appending an FFmpeg software video renderer after the built-in ones.
 * Creation errors are logged and swallowed, so playback falls back to the default renderers alone.
 */
package app.action2;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import androidx.media3.decoder.ffmpeg.FfmpegVideoRenderer;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.video.VideoRendererEventListener;

import app.log.AppLog;

import java.util.ArrayList;

/**
 * Custom RenderersFactory that adds FfmpegVideoRenderer for MPEG-2/HEVC
 * software decoding whenever extension renderers are not turned off.
 */
public final class FfmpegRenderersFactory extends DefaultRenderersFactory {

    public FfmpegRenderersFactory(Context context) {
        super(context);
    }

    @Override
    public final void buildVideoRenderers(Context context, int extensionRendererMode, MediaCodecSelector mediaCodecSelector, boolean enableDecoderFallback, Handler eventHandler, VideoRendererEventListener eventListener, long allowedVideoJoiningTimeMs, ArrayList<androidx.media3.exoplayer.Renderer> out) {
        // The default renderers are added first, so the FFmpeg renderer sits after all of them in
        // the list.
        super.buildVideoRenderers(
            context,
            extensionRendererMode,
            mediaCodecSelector,
            enableDecoderFallback,
            eventHandler,
            eventListener,
            allowedVideoJoiningTimeMs,
            out
        );

        // Mode OFF means no extension renderers are wanted, so nothing is added; any other mode
        // appends the software decoder.
        if (extensionRendererMode != EXTENSION_RENDERER_MODE_OFF) {
            try {
                FfmpegVideoRenderer ffmpegRenderer = new FfmpegVideoRenderer(
                    allowedVideoJoiningTimeMs,
                    eventHandler,
                    eventListener,
                    MAX_DROPPED_VIDEO_FRAME_COUNT_TO_NOTIFY
                );
                out.add(ffmpegRenderer);
                Log.i("VideoPlayerActivity", "Added FfmpegVideoRenderer for MPEG-2/HEVC software decoding.");
            } catch (Exception e) {
                // A construction failure is only logged, and the list keeps whatever the
                // superclass added.
                AppLog.logError(e, new StringBuilder("Failed to add FfmpegVideoRenderer: "), "VideoPlayerActivity");
            }
        }
    }
}
