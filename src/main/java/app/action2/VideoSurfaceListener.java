/*
 * Ties the lifecycle of a TextureView surface to the MediaPlayer on a VideoPlayerActivity. A new
 * surface is handed to initMediaPlayer, and destroying the surface calls releaseMediaPlayer(true).
 * A size change reapplies the fallback video transform from the current video dimensions.
 */
package app.action2;

import android.view.TextureView;

import com.obdefen.manager.activity.VideoPlayerActivity;

public final class VideoSurfaceListener implements TextureView.SurfaceTextureListener {

    public final VideoPlayerActivity activity;

    public VideoSurfaceListener(VideoPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSurfaceTextureAvailable(android.graphics.SurfaceTexture surface, int width, int height) {
        float[] fArr = VideoPlayerActivity.playbackSpeeds;
        activity.initMediaPlayer(surface);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(android.graphics.SurfaceTexture surface) {
        float[] fArr = VideoPlayerActivity.playbackSpeeds;
        activity.releaseMediaPlayer(true);
        // Returning true tells TextureView to release the SurfaceTexture itself after this
        // callback.
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(android.graphics.SurfaceTexture surface, int width, int height) {
        try {
            // The transform is applied only when a mediaPlayer exists and isPlayerReady is set;
            // any exception is ignored.
            if (activity.mediaPlayer != null && activity.isPlayerReady) {
                activity.applyFallbackVideoTransform(activity.mediaPlayer.getVideoWidth(), activity.mediaPlayer.getVideoHeight());
            }
        } catch (Exception ignored) {}
    }

    @Override
    public void onSurfaceTextureUpdated(android.graphics.SurfaceTexture surface) {}
}
