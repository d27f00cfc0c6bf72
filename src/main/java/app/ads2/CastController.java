/*
 * Coordinates casting for the video player activity over two routes: a Google Cast session kept in
 * a CastRouteHelper, and DLNA devices found and driven through a UpnpClient whose work runs on its
 * executor. The activity fills mediaUrl, mediaTitle, cookie and referer and calls initCast. Later,
 * showCastOptions opens a stop dialog or a protocol chooser, and its buttons are
 * CastDialogClickListener instances that point back here. A VideoProxyServer held in resolver can
 * front the media URL using the headers from buildHeaders. release sets the volatile destroyed
 * flag first, which makes initCast, showCastOptions, showToast and stopCasting return early.
 */
package app.ads2;

import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.cast.CastPlayer;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.common.GoogleApiAvailability;
import com.obdefen.manager.R;
import com.obdefen.manager.activity.VideoPlayerActivity;

import app.action2.DialogDismissClickListener;
import app.action2.TaskRunnable;
import app.action2.VideoPlayerCallbacks;
import app.base.BaseActivity;
import app.browser.MultiTypeHolder;

import java.util.HashMap;
import java.util.concurrent.RejectedExecutionException;

public final class CastController {
    public final UpnpClient discovery;
    /**
     * Volatile so that a release on one thread is seen by checks made on other threads; nothing in
     * this class sets it back to false.
     */
    public volatile boolean destroyed;
    public VideoPlayerCallbacks player;
    /**
     * The proxy for the current cast, or null. Callers call stopResolver before creating a new
     * one, so at most one proxy is kept at a time.
     */
    public VideoProxyServer resolver;
    public String mediaUrl;
    public String mediaTitle;
    public String cookie;
    public String referer;
    public boolean isLive;
    public final VideoPlayerActivity activity;
    public final CastRouteHelper castState;
    // When set, media is cast through the local proxy and casting fails if the proxy cannot start
    public volatile boolean resolveUrlOnPlay;

    public CastController(VideoPlayerActivity videoPlayerActivity) {
        this.activity = videoPlayerActivity;
        this.castState = new CastRouteHelper();
        this.discovery = new UpnpClient();
        // The client gets the application context rather than the activity, so it holds no
        // reference to the activity.
        this.discovery.context = videoPlayerActivity.getApplicationContext();
        new Handler(Looper.getMainLooper());
    }

    /**
     * Returns a new header map each call. Referer and Cookie are added to the returned map only
     * when they are non-null and non-empty, so an empty cookie string sends no Cookie header.
     * Callers copy the map into the proxy's extraHeaders.
     */
    public final HashMap buildHeaders() {
        HashMap headerMap = androidx.media3.extractor.text.webvtt.a_2.l("User-Agent", "TDMPlayer/2.0.1");
        String referer = this.referer;
        if (referer != null && !referer.isEmpty()) {
            headerMap.put("Referer", this.referer);
        }
        String cookie = this.cookie;
        if (cookie != null && !cookie.isEmpty()) {
            headerMap.put("Cookie", this.cookie);
        }
        return headerMap;
    }

    /**
     * Builds a cancelable dialog with no title and a transparent background, sized to the smaller
     * of the screen width and 480 dp, with wrap-content height. Example: at density 2.75 the cap
     * is 1320 px, so a 1080 px wide screen gets a 1080 px dialog; at density 1.5 the cap is 720
     * px, so the cap wins. The caller must call show.
     */
    public final Dialog createDialog(int layoutResId) {
        BaseActivity baseActivity;
        Dialog dialog = new Dialog(this.activity);
        dialog.requestWindowFeature(1);
        dialog.setContentView(layoutResId);
        dialog.setCancelable(true);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            baseActivity = this.activity;
            int maxWidth = (int) (baseActivity.getResources().getDisplayMetrics().density * 480.0f);
            int screenWidth = baseActivity.getResources().getDisplayMetrics().widthPixels;
            dialog.getWindow().setLayout(Math.min(screenWidth, maxWidth), -2);
        }
        return dialog;
    }

    /**
     * When Play Services reports success (status 0), it gets the shared CastContext, creates a
     * CastPlayer with a session availability listener and marks cast enabled. Any other status, or
     * an exception, leaves castEnabled false. If the helper is already disposed, the cast flags
     * are left untouched, but the logger is still assigned.
     */
    public final void initCast() {
        if (this.destroyed) {
            return;
        }
        boolean available = false;
        CastRouteHelper cast = this.castState;
        VideoPlayerActivity activity = this.activity;
        if (!cast.disposed) {
            try {
                GoogleApiAvailability instance = GoogleApiAvailability.getInstance();
                int status = instance.isGooglePlayServicesAvailable(activity);
                if (status == 0) {
                    CastContext sharedInstance = CastContext.getSharedInstance(activity);
                    cast.castContext = sharedInstance;
                    cast.castPlayer = new CastPlayer(sharedInstance);
                    cast.castPlayer.setSessionAvailabilityListener(new MultiTypeHolder(cast, 22));
                    cast.castEnabled = true;
                    available = true;
                    MultiTypeHolder.logEvent(new Object[0]);
                } else {
                    MultiTypeHolder.logWarn(Integer.valueOf(status));
                    cast.castEnabled = false;
                }
            } catch (Exception e) {
                MultiTypeHolder.logTrace(new Object[0]);
                cast.castEnabled = false;
            }
        }
        MultiTypeHolder.logEvent(Boolean.valueOf(available));
        cast.logger = new MultiTypeHolder(this, 20);
    }

    /**
     * Tears down in a fixed order. destroyed is set first so that concurrent UI paths stop early.
     * Next the callbacks and the proxy are dropped, and the cast player's listener is removed
     * before the player is released. Last, the UPnP client is cancelled, its multicast lock
     * released and its executor shut down. Each stage has its own catch, so a failure in one stage
     * still lets the next run.
     */
    public final void release() {
        UpnpClient upnpClient;
        this.destroyed = true;
        this.player = null;
        stopResolver();
        try {
            CastRouteHelper cast = this.castState;
            cast.disposed = true;
            cast.logger = null;
            if (cast.castPlayer != null) {
                try {
                    cast.castPlayer.setSessionAvailabilityListener(null);
                    cast.castPlayer.release();
                } catch (Exception e) {
                    MultiTypeHolder.logError(new Object[0]);
                }
                cast.castPlayer = null;
            }
            cast.castContext = null;
        } catch (Exception e) {
            MultiTypeHolder.logError(new Object[0]);
        }
        try {
            upnpClient = this.discovery;
            upnpClient.cancelled = true;
            upnpClient.searching = false;
            upnpClient.selectedDevice = null;
            upnpClient.releaseMulticastLock();
            upnpClient.executor.shutdownNow();
        } catch (Exception e) {
            MultiTypeHolder.logError(new Object[0]);
        }
    }

    public final void showCastOptions() {
        if (this.destroyed || this.activity.isFinishing() || this.activity.isDestroyed()) {
            return;
        }
        // A connected Cast session or a selected DLNA device leads to the stop dialog; otherwise
        // the protocol chooser is shown. The activity's state is checked again before each dialog
        // is built.
        if (!this.destroyed && (this.castState.isCastConnected() || this.discovery.selectedDevice != null)) {
            if (this.destroyed || this.activity.isFinishing() || this.activity.isDestroyed()) {
                return;
            }
            try {
                Dialog stopDialog = createDialog(R.layout.dialog_stop_casting);
                TextView titleView = (TextView) stopDialog.findViewById(R.id.dialog_title);
                if (titleView != null) {
                    String castDeviceName;
                    // The Cast device name takes precedence over the DLNA device name; if there is
                    // no name, the layout's default title stays.
                    if (this.castState.isCastConnected()) {
                        castDeviceName = this.castState.getCastDeviceName();
                    } else {
                        CastDevice selectedDevice = this.discovery.selectedDevice;
                        castDeviceName = selectedDevice != null ? selectedDevice.name : null;
                    }
                    if (castDeviceName != null) {
                        titleView.setText(this.activity.getString(R.string.cast_connected, castDeviceName));
                    }
                }
                Button stopButton = (Button) stopDialog.findViewById(R.id.btn_stop_exit);
                if (stopButton != null) {
                    // Option 4 reaches the default branch of CastDialogClickListener, which calls
                    // stopCasting.
                    stopButton.setOnClickListener(new CastDialogClickListener(this, stopDialog, 4));
                }
                Button stayButton = (Button) stopDialog.findViewById(R.id.btn_stay);
                if (stayButton != null) {
                    stayButton.setOnClickListener(new DialogDismissClickListener(stopDialog, 2));
                }
                stopDialog.show();
                return;
            } catch (Exception e) {
                MultiTypeHolder.logTrace(new Object[0]);
                return;
            }
        }
        if (this.destroyed || this.activity.isFinishing() || this.activity.isDestroyed()) {
            return;
        }
        try {
            CastRouteHelper cast = this.castState;
            // Google Cast is offered only if initCast enabled it and release has not disposed it.
            // Otherwise its row and divider are hidden and the Play Services note is shown.
            boolean castAvailable = cast.castEnabled && !cast.disposed;
            Dialog protocolDialog = createDialog(R.layout.dialog_cast_protocol);
            View googleCastOption = protocolDialog.findViewById(R.id.option_google_cast);
            View divider = protocolDialog.findViewById(R.id.divider_1);
            View dlnaOption = protocolDialog.findViewById(R.id.option_dlna);
            View screenMirrorOption = protocolDialog.findViewById(R.id.option_screen_mirror);
            View wvcOption = protocolDialog.findViewById(R.id.option_wvc);
            TextView playServicesNote = (TextView) protocolDialog.findViewById(R.id.tv_play_services_note);
            if (!castAvailable) {
                if (googleCastOption != null) {
                    googleCastOption.setVisibility(8);
                }
                if (divider != null) {
                    divider.setVisibility(8);
                }
                if (playServicesNote != null) {
                    playServicesNote.setVisibility(0);
                }
            }
            if (googleCastOption != null) {
                googleCastOption.setOnClickListener(new CastDialogClickListener(this, protocolDialog, 0));
            }
            if (dlnaOption != null) {
                dlnaOption.setOnClickListener(new CastDialogClickListener(this, protocolDialog, 1));
            }
            if (screenMirrorOption != null) {
                screenMirrorOption.setOnClickListener(new CastDialogClickListener(this, protocolDialog, 2));
            }
            if (wvcOption != null) {
                wvcOption.setOnClickListener(new CastDialogClickListener(this, protocolDialog, 3));
            }
            protocolDialog.show();
        } catch (Exception e) {
            MultiTypeHolder.logTrace(new Object[0]);
        }
    }

    public final void showToast(String message) {
        try {
            if (this.destroyed || this.activity.isFinishing() || this.activity.isDestroyed()) {
                return;
            }
            Toast.makeText(this.activity, message, 0).show();
        } catch (Exception e) {
            MultiTypeHolder.logError(new Object[0]);
        }
    }

    /**
     * Ends every active route in one call. The Cast session is ended with its media stopped, but
     * only when it is connected, enabled, not disposed and has a context. For a selected DLNA
     * device a task is queued unless the client is cancelled, and a rejection is logged. After
     * that the proxy is stopped and the player controls are set hidden.
     */
    public final void stopCasting() {
        if (this.destroyed) {
            return;
        }
        try {
            boolean endCastSession = (!this.castState.isCastConnected() || (!this.castState.castEnabled || this.castState.disposed) || this.castState.castContext == null) ? false : true;
            if (endCastSession) {
                try {
                    this.castState.castContext.getSessionManager().endCurrentSession(true);
                    MultiTypeHolder.logEvent(new Object[0]);
                } catch (Exception e) {
                    MultiTypeHolder.logTrace(new Object[0]);
                }
            }
            if (this.discovery.selectedDevice != null) {
                UpnpClient upnpClient = this.discovery;
                if (!upnpClient.cancelled && upnpClient.selectedDevice != null) {
                    // The device is read once into a local variable, so the queued task keeps that
                    // device even if the field is cleared later, as release does.
                    CastDevice castDevice = upnpClient.selectedDevice;
                    try {
                        upnpClient.executor.execute(new TaskRunnable(15, upnpClient, castDevice));
                    } catch (RejectedExecutionException e) {
                        MultiTypeHolder.logError(new Object[0]);
                    }
                }
            }
            stopResolver();
            VideoPlayerCallbacks videoPlayerCallbacks = this.player;
            if (videoPlayerCallbacks != null) {
                videoPlayerCallbacks.setControlsVisible(false);
            }
        } catch (Exception e) {
            MultiTypeHolder.logTrace(new Object[0]);
        }
    }

    /**
     * Can be called any number of times. A throw from stopServer is logged and leaves the field
     * set.
     */
    public final void stopResolver() {
        try {
            if (this.resolver != null) {
                this.resolver.stopServer();
                this.resolver = null;
            }
        } catch (Exception e) {
            MultiTypeHolder.logError(new Object[0]);
        }
    }
}
