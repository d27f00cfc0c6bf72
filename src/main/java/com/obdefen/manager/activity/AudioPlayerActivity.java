/*
 * Plays one audio item through ExoPlayer: a remote URL, a storage-framework URI or a plain file
 * path. It also shows a native ad under the controls. onCreate reads the intent extras and gives
 * each control a listener chosen by an index. onStart checks the media permission and then calls
 * preparePlayer, which builds a player only when none exists. When the player is released in
 * onBackPressed or onDestroy, its position and play state are saved into fields that preparePlayer
 * reads back. The ad is laid out again on each configuration change, with a layout chosen from the
 * screen height.
 */
package com.obdefen.manager.activity;

import app.util.BackgroundTask;
import app.action.DelayedTask;

import android.content.Context;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.media3.common.MediaItem;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.obdefen.manager.R;
import com.obdefen.manager.setting.SettingsPref;

import app.ads.NativeAdHelper;

import app.action2.AudioControlClickListener;
import app.action2.AudioPlayerListener;
import app.action2.DialogClickListener;

import app.drawer.SeekBarHandler;

import app.util.DownloadUtils;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class AudioPlayerActivity extends AppCompatActivity {

    /**
     * Static, so every instance shares it; it becomes true on finish() or back press and nothing
     * in this class sets it back to false.
     */
    public static boolean isClosing = false;
    public ExoPlayer player;
    public String audioPath;
    public String audioTitle;
    public String audioUrl;
    public String referer;
    public String cookies;
    public boolean isRemote = false;
    public boolean isSafUri = false;
    /**
     * Millisecond position preparePlayer seeks to; it is 0 on the first start and is filled from
     * the old player when that player is released.
     */
    public long resumePosition = 0;
    /**
     * Handed to each new player and saved from the released one, so an item that was paused stays
     * paused after a rebuild.
     */
    public boolean playWhenReady = true;
    public boolean repeatEnabled = false;

    public TextView titleView;
    public TextView currentTimeView;
    public TextView durationView;
    public SeekBar seekBar;
    public ImageView playPauseButton;
    public ImageView rewindButton;
    public ImageView forwardButton;
    public ImageView repeatButton;
    public ImageView downloadButton;
    public ImageView audioIconView; // Audio icon ImageView

    public FrameLayout adContainer;

    public final Handler handler = new Handler(Looper.getMainLooper());
    public DelayedTask progressRunnable;

    /**
     * speedOptions and speedLabels are parallel arrays: entry i of one matches entry i of the
     * other, and both hold six entries.
     */
    public final float[] speedOptions = {0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 2.0f};
    public final String[] speedLabels = {"0.5x", "0.75x", "1x", "1.25x", "1.5x", "2x"};
    /**
     * Starts at index 2, the 1.0f entry, so playback begins at normal speed.
     */
    public int speedIndex = 2;
    public TextView speedText;

    /**
     * Splits milliseconds into whole minutes and leftover seconds, and never wraps minutes into
     * hours. For example, 125000 ms gives 2 minutes and 125 - 120 = 5 seconds, so "2:05", while
     * 3725000 ms gives "62:05". Locale.ENGLISH keeps ASCII digits whatever the app language is.
     */
    public static String formatTime(AudioPlayerActivity activity, long millis) {
        TimeUnit unit = TimeUnit.MILLISECONDS;
        long minutes = unit.toMinutes(millis);
        long seconds = unit.toSeconds(millis) - TimeUnit.MINUTES.toSeconds(minutes);
        return String.format(Locale.ENGLISH, "%d:%02d", minutes, seconds);
    }

    @Override
    public final void finish() {
        // The flag is set before super.finish(), so it is already true when finishing begins.
        isClosing = true;
        super.finish();
    }

    /**
     * Runs before onCreate, so every resource lookup in this activity uses the saved language.
     * Locale.setDefault changes the default for the whole process, not just this screen. From API
     * 24 a new configured context replaces newBase; older versions update the existing resources'
     * configuration in place.
     */
    @Override
    public final void attachBaseContext(Context newBase) {
        // Apply saved language to the activity context so layouts and resources use the preferred locale
        String lang = DownloadUtils.getSelectedLanguage(newBase);
        Locale locale = new Locale(lang);
        Locale.setDefault(locale);
        Configuration config = new Configuration(newBase.getResources().getConfiguration());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) config.setLocale(locale);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            newBase = newBase.createConfigurationContext(config);
        } else {
            //noinspection deprecation
            newBase.getResources().updateConfiguration(config, newBase.getResources().getDisplayMetrics());
        }
        super.attachBaseContext(newBase);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Apply saved theme before onCreate
        com.obdefen.manager.setting.SettingsPref.applyTheme();
        
        // Apply saved language
        DownloadUtils.applyLocale(this, DownloadUtils.getSelectedLanguage(this));

        // Theme values are 0 for light, 1 for black and 2 for follow the system. Value 2 is
        // resolved here to 0 or 1 from the current night-mode bits of uiMode.
        int theme = com.obdefen.manager.setting.SettingsPref.theme;
        if (theme == 2) {
            // Follow the system night mode
            int nightMode = getResources().getConfiguration().uiMode & android.content.res.Configuration.UI_MODE_NIGHT_MASK;
            theme = nightMode == android.content.res.Configuration.UI_MODE_NIGHT_YES ? 1 : 0;
        }
        // setTheme has to run before super.onCreate and setContentView, or the window and the
        // inflated views would not pick the theme up.
        setTheme(theme == 0 ? R.style.ThemeLightMain : R.style.ThemeBlackMain);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_player);

        // Set controls to always appear LTR (Left-To-Right) to ensure layout consistency
        // regardless of app language (e.g. RTL languages)
        View controlsContainer = findViewById(R.id.controls_container);
        if (controlsContainer != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                controlsContainer.setLayoutDirection(android.view.View.LAYOUT_DIRECTION_LTR);
            }
        }

        // Get intent data
        audioPath = getIntent().getStringExtra("audio_path");
        audioTitle = getIntent().getStringExtra("audio_title");
        audioUrl = getIntent().getStringExtra("audio_url");
        referer = getIntent().getStringExtra("referer");
        cookies = getIntent().getStringExtra("cookies");
        isSafUri = getIntent().getBooleanExtra("is_saf_uri", false);
        // A non-empty URL marks the item as remote, and from then on audioPath is not used for
        // playback even when it is also supplied.
        isRemote = audioUrl != null && !audioUrl.isEmpty();
        
        // With neither a URL nor a path there is nothing to play. The return keeps the rest of
        // onCreate from wiring views on an activity that is already finishing.
        if (!isRemote && (audioPath == null || audioPath.isEmpty())) {
            finish();
            return;
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("");
        }
        // Index 0 goes to the toolbar's navigation button; indexes 1 to 6 below go to play/pause,
        // rewind, forward, repeat, speed and download.
        toolbar.setNavigationOnClickListener(new AudioControlClickListener(this, 0));

        titleView = findViewById(R.id.txt_title);
        currentTimeView = findViewById(R.id.txt_current_time);
        durationView = findViewById(R.id.txt_duration);
        seekBar = findViewById(R.id.seek_bar);
        playPauseButton = findViewById(R.id.btn_play_pause);
        rewindButton = findViewById(R.id.btn_rewind);
        forwardButton = findViewById(R.id.btn_forward);
        repeatButton = findViewById(R.id.btn_repeat);
        downloadButton = findViewById(R.id.btn_download);
        audioIconView = findViewById(R.id.img_audio_icon);
        speedText = findViewById(R.id.btn_speed);
        adContainer = findViewById(R.id.native_ad_container);

        // Falls back to the literal "Audio" when no title extra was sent; setSelected is what
        // allows a marquee-style TextView to scroll.
        titleView.setText(audioTitle != null ? audioTitle : "Audio");
        titleView.setSelected(true);

        // Show download button only for remote streams
        if (isRemote && downloadButton != null) {
            downloadButton.setVisibility(View.VISIBLE);
        }

        // Load the audio icon off the main thread for local files
        if (audioIconView != null && !isRemote && !isSafUri && audioPath != null && !audioPath.isEmpty()) {
            // Only plain local files start the icon task; remote URLs and SAF URIs skip it, and so
            // does a layout without the icon view.
            new Thread(new BackgroundTask(this, 25)).start();
        }

        if (playPauseButton != null) {
            playPauseButton.setOnClickListener(new AudioControlClickListener(this, 1));
        }

        if (rewindButton != null) {
            rewindButton.setOnClickListener(new AudioControlClickListener(this, 2));
        }

        if (forwardButton != null) {
            forwardButton.setOnClickListener(new AudioControlClickListener(this, 3));
        }

        if (repeatButton != null) {
            repeatButton.setOnClickListener(new AudioControlClickListener(this, 4));
        }

        if (speedText != null) {
            speedText.setOnClickListener(new AudioControlClickListener(this, 5));
        }

        if (downloadButton != null) {
            downloadButton.setOnClickListener(new AudioControlClickListener(this, 6));
        }

        if (seekBar != null) {
            // As with the buttons above, a null view is skipped rather than dereferenced; the seek
            // bar gets a SeekBarHandler with index 1.
            seekBar.setOnSeekBarChangeListener(new SeekBarHandler(this, 1));
        }

        // Load native ad (screen-height aware)
        loadAd();
    }

    @Override
    public final void onBackPressed() {
        // The activity is marked as closing before the back press is handled.
        isClosing = true;
        super.onBackPressed();
        // Position and play state are saved before release, and player is set to null, so the
        // matching block in onDestroy is skipped later.
        if (player != null) {
            resumePosition = player.getCurrentPosition();
            playWhenReady = player.getPlayWhenReady();
            player.release();
            player = null;
        }
        // Removes a pending progress update so it does not run after the player is gone.
        if (progressRunnable != null) handler.removeCallbacks(progressRunnable);
        finish();
    }

    @Override
    public final void onStart() {
        super.onStart();
        // From API 33 READ_MEDIA_AUDIO is checked on every onStart() for plain file paths, so the
        // dialog reappears each time the activity starts without the permission. Older versions,
        // remote streams and SAF URIs play straight away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !isRemote && !isSafUri) {
            if (androidx.core.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_MEDIA_AUDIO) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                androidx.appcompat.app.AlertDialog.Builder dialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(this);
                dialogBuilder.setTitle(R.string.permission_required);
                dialogBuilder.setMessage(R.string.audio_permission_explanation);
                // The positive and negative buttons get DialogClickListener indexes 0 and 2. In
                // this branch preparePlayer is not called, so playback waits on the dialog.
                dialogBuilder.setPositiveButton(R.string.grant_permission, new DialogClickListener(this, 0))
                    .setNegativeButton(R.string.canc, new DialogClickListener(this, 2))
                    .create()
                    .show();
            } else {
                // preparePlayer returns at once when a player exists, so onStart running again
                // after a stop never builds a second one.
                preparePlayer();
            }
        } else {
            preparePlayer();
        }
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 100 is acted on; results for any other code pass through untouched.
        if (requestCode == 100) {
            // An empty grantResults array, as on a cancelled request, counts as a denial, shows
            // the toast and finishes the activity.
            if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                preparePlayer();
            } else {
                Toast.makeText(this, R.string.cannot_play_without_permission, Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

    public final void preparePlayer() {
        // Keeps the existing player and its state, so repeated calls from onStart or the
        // permission result are harmless.
        if (player != null) return;

        MediaItem mediaItem;
        if (isRemote) {
            Log.d("AudioPlayerActivity", "Playing audio from URL: " + audioUrl);
            MediaItem.Builder builder = new MediaItem.Builder().setUri(audioUrl);

            // Add headers
            HashMap<String, String> headers = new HashMap<>();
            // This User-Agent is sent with every remote request. Referer and Cookie are added only
            // when their extras are non-null and non-empty.
            headers.put("User-Agent", "TDMPlayer/2.0.1");
            if (referer != null && !referer.isEmpty()) headers.put("Referer", referer);
            if (cookies != null && !cookies.isEmpty()) headers.put("Cookie", cookies);
            
            // The headers become default request properties of the HTTP data source, so every
            // request made through the media source factory carries them. Cross-protocol redirects
            // let an http URL redirect to https and back.
            DefaultHttpDataSource.Factory dataSourceFactory = new DefaultHttpDataSource.Factory()
                    .setDefaultRequestProperties(headers)
                    .setAllowCrossProtocolRedirects(true);
            
            player = new ExoPlayer.Builder(this)
                    .setMediaSourceFactory(new DefaultMediaSourceFactory(dataSourceFactory))
                    .build();
            
            mediaItem = builder.build();
        } else {
            // Local items use the default builder and send no custom headers.
            player = new ExoPlayer.Builder(this).build();
            
            Uri uri;
            if (isSafUri) {
                // For SAF the path extra already holds a URI string, so it is parsed instead of
                // being wrapped as a File.
                uri = Uri.parse(audioPath);
                Log.d("AudioPlayerActivity", "Playing audio from SAF URI: " + uri.toString());
            } else {
                uri = Uri.fromFile(new File(audioPath));
                Log.d("AudioPlayerActivity", "Playing audio from file: " + uri.toString());
            }
            
            mediaItem = MediaItem.fromUri(uri);
        }

        player.setMediaItem(mediaItem);
        // Reapplies state kept across a rebuild: the speed from speedIndex, a seek to
        // resumePosition (0 on the first start), the saved play state, and repeat, where
        // REPEAT_MODE_ONE loops the single item.
        player.setPlaybackSpeed(speedOptions[speedIndex]);
        player.seekTo(resumePosition);
        player.setPlayWhenReady(playWhenReady);
        player.setRepeatMode(repeatEnabled ? ExoPlayer.REPEAT_MODE_ONE : ExoPlayer.REPEAT_MODE_OFF);
        
        // The listener is attached before prepare() so it also receives the first state changes.
        player.addListener(new AudioPlayerListener(this));

        player.prepare();
    }

    @Override
    public final void onDestroy() {
        // Performs the same save-and-release as onBackPressed. After a back press player is
        // already null, and only the callback removal runs.
        super.onDestroy();
        if (player != null) {
            resumePosition = player.getCurrentPosition();
            playWhenReady = player.getPlayWhenReady();
            player.release();
            player = null;
        }
        if (progressRunnable != null) handler.removeCallbacks(progressRunnable);
    }

    @Override public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reloads the ad so the hide rule and the layout choice follow the new height or
        // orientation.
        loadAd();
    }

    public final void loadAd() {
        try {
            if (adContainer == null) return;
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            // Height in dp is pixels divided by density; for example, 1920 px at density 3.0 gives
            // 640 dp. Below 400 dp the container is hidden and no ad is requested.
            int screenHeightDp = (int) (metrics.heightPixels / metrics.density);
            if (screenHeightDp < 400) {
                adContainer.setVisibility(View.GONE);
                Log.d("AudioPlayerActivity", "[AUDIO_AD] Screen too small, hiding ad container");
                return;
            }
            NativeAdHelper adHelper = NativeAdHelper.getInstance(this);
            // When no ad is ready the container is left unchanged. Every exception in this method
            // is swallowed, so an ad failure never ends the activity.
            NativeAd ad = adHelper.getBottomSheetAd();
            if (ad != null) {
                // For example, a portrait screen of 640 dp gets the full bottom-sheet layout,
                // while one of 500 dp, or any landscape screen, gets the compact item layout.
                int layoutRes = isCompactScreen() ? R.layout.item_native_ad : R.layout.native_ad_bottom_sheet;
                Log.d("AudioPlayerActivity", "[AUDIO_AD] Using " + (isCompactScreen() ? "compact" : "full") + " ad layout");
                View adView = LayoutInflater.from(this).inflate(layoutRes, null);
                // The inflated root may itself be the NativeAdView or may contain one with id
                // native_ad_view; if neither is found, nothing is added.
                NativeAdView nativeAdView = (adView instanceof NativeAdView) ? (NativeAdView) adView : adView.findViewById(R.id.native_ad_view);
                if (nativeAdView != null) {
                    populateAdView(ad, nativeAdView);
                    // The old ad view is removed first, so a reload replaces the ad instead of
                    // stacking a second one.
                    adContainer.removeAllViews();
                    adContainer.addView(adView);
                }
            }
        } catch (Exception ignored) {}
    }

    public final boolean isCompactScreen() {
        // Landscape always counts as compact whatever the height; in portrait the cutoff is 550
        // dp.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) return true;
        DisplayMetrics m = getResources().getDisplayMetrics();
        int screenHeightDp = (int) (m.heightPixels / m.density);
        return screenHeightDp < 550;
    }

    /**
     * Registers each asset view with the NativeAdView first, then fills it from the ad. An asset
     * the ad lacks hides its view, except the headline, which is only left unset. setNativeAd
     * comes last, once all the views are registered.
     */
    public static void populateAdView(NativeAd nativeAd, NativeAdView adView) {
        adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
        adView.setBodyView(adView.findViewById(R.id.ad_body));
        adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
        adView.setIconView(adView.findViewById(R.id.ad_app_icon));
        adView.setAdvertiserView(adView.findViewById(R.id.ad_advertiser));
        adView.setStarRatingView(adView.findViewById(R.id.ad_stars));
        adView.setMediaView((com.google.android.gms.ads.nativead.MediaView) adView.findViewById(R.id.ad_media));
        if (adView.getHeadlineView() != null && nativeAd.getHeadline() != null)
            ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());
        if (adView.getBodyView() != null) {
            if (nativeAd.getBody() != null) {
                ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
                adView.getBodyView().setVisibility(View.VISIBLE);
            } else adView.getBodyView().setVisibility(View.GONE);
        }
        if (adView.getCallToActionView() != null) {
            if (nativeAd.getCallToAction() != null) {
                ((TextView) adView.getCallToActionView()).setText(nativeAd.getCallToAction());
                adView.getCallToActionView().setVisibility(View.VISIBLE);
            } else adView.getCallToActionView().setVisibility(View.GONE);
        }
        if (adView.getIconView() != null) {
            if (nativeAd.getIcon() != null) {
                ((ImageView) adView.getIconView()).setImageDrawable(nativeAd.getIcon().getDrawable());
                adView.getIconView().setVisibility(View.VISIBLE);
            } else adView.getIconView().setVisibility(View.GONE);
        }
        if (adView.getAdvertiserView() != null) {
            if (nativeAd.getAdvertiser() != null) {
                ((TextView) adView.getAdvertiserView()).setText(nativeAd.getAdvertiser());
                adView.getAdvertiserView().setVisibility(View.VISIBLE);
            } else adView.getAdvertiserView().setVisibility(View.GONE);
        }
        adView.setNativeAd(nativeAd);
    }
}
