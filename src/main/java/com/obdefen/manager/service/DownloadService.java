/*
 * Runs the app's long-lived download service: it enters the foreground with an ongoing
 * notification, builds the sound-specific notification channels, and adds an optional five-row
 * overlay window and a status broadcast receiver. onStartCommand turns "pos" extras into starts of
 * queued or single tasks. A ReCheckTask started in onCreate and a delayed check on the main
 * handler watch foreground runtime through checkForegroundTimeout, which can begin a graceful
 * restart or a forced stop. Static flags (running, foreground, foregroundStartTime, restarting)
 * are shared with other classes and choose between the restart-only and full cleanup paths in
 * onDestroy.
 */
package com.obdefen.manager.service;

import app.action.DelayedTask;
import app.action.NotificationChannels;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.media.AudioAttributes;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.emoji2.text.p_2;

import app.download.DownloadServiceRunnable;
import app.download.NotificationChannelHelper;
import app.download.ReCheckTask;
import app.download.SaveStateThread;
import app.download2.DownloadTask;
import app.download2.DownloadQuery;
import app.util.AppUtils;

import com.obdefen.manager.R;
import com.obdefen.manager.activity.MainActivity;
import com.obdefen.manager.receiver.ExitReceiver;
import com.obdefen.manager.receiver.StartReceiver;
import com.obdefen.manager.receiver.StopReceiver;
import com.obdefen.manager.setting.SettingsPref;
import com.obdefen.manager.widget.VdpWidget;

import androidx.core.app.NotificationCompat;

import java.util.ArrayList;

public class DownloadService extends Service {

	public static Intent serviceIntent;

	/**
	 * Set true near the end of onCreate and cleared only by the full-cleanup path of onDestroy, so
	 * it stays true across a timeout restart.
	 */
	public static volatile boolean running = false;
	/**
	 * Always changed together with foregroundStartTime; a start time of 0 means no runtime is
	 * being measured.
	 */
	public static volatile boolean foreground = false;

	public static volatile int pendingCount;

	public static volatile int lastCode;

	public static volatile int lastState;

	public static volatile int progressValue;

	/**
	 * Public static counters for other classes; nothing in this class reads or writes them.
	 */
	public static int refreshCycles, refreshTicks, rotateTicks, rotateIndex, idleSeconds;

	public NotificationManager notificationManager;
	public NotificationCompat.Builder notificationBuilder;

	public static String title, subtitle;
	public static ClipboardManager clipboardManager;
	public ReCheckTask downloadTask;
	public static VdpWidget statusReceiver;

	/**
	 * Null whenever overlay permission is missing or setup threw, so each use must check for null
	 * first.
	 */
	public static ViewGroup overlayView;
	public static WindowManager.LayoutParams overlayLayoutParams;
	public static WindowManager windowManager;
	public static boolean overlayAdded;

	/**
	 * Five slots filled from the overlay layout in onCreate (topText1..5 and topBar1..5), so rows
	 * are indexed 0 to 4.
	 */
	public static final TextView[] topTexts = new TextView[5];
	public static final ImageView[] topBars = new ImageView[5];
	public static final Canvas[] canvases = new Canvas[5];
	public static final Bitmap[] bitmaps = new Bitmap[5];

	public static final Paint textPaint = new Paint();
	public static final Paint barPaint = new Paint();

	public static volatile int startAttempts = 0;
	public static volatile long foregroundStartTime = 0;
	/**
	 * True only between the start of a proactive restart and the end of the next onCreate;
	 * onDestroy reads it to pick the minimal cleanup path.
	 */
	public static volatile boolean restarting = false;
	public static PendingIntent contentIntent;

	public Handler handler;
	/**
	 * Created in onCreate; checkForegroundTimeout removes it from handler, so handler and this
	 * field must be set before that check can run.
	 */
	public DelayedTask timeoutRunnable;

	/**
	 * Measures foreground runtime on the elapsed-realtime clock, which keeps counting during deep
	 * sleep, and acts at two thresholds. The later threshold is tested first, so once both apply
	 * the forced stop wins over a restart.
	 */
	public static void checkForegroundTimeout(final DownloadService service) {
		// Safety check - if not in foreground, nothing to do
		if (!foreground || foregroundStartTime == 0) return;

		final long currentTime = SystemClock.elapsedRealtime();
		final long runtime = currentTime - foregroundStartTime;

		// Log progress every 30 minutes
		if (runtime % (30 * 60 * 1000) < 60000) {
			final long runtimeMinutes = runtime / (60 * 1000);
			android.util.Log.d("DownloadService", "FGS running for " + runtimeMinutes + " minutes");
		}

		// EMERGENCY: 2 minutes to timeout - force stop immediately
		final long EMERGENCY_MS = (6 * 60 * 60 * 1000) - (2 * 60 * 1000); // 2 minutes before timeout
		// 6 h is 21,600,000 ms; minus 120,000 gives 21,480,000 ms, the point where the service is
		// stopped outright.
		if (runtime >= EMERGENCY_MS) {
			android.util.Log.e("DownloadService", "!!! EMERGENCY - 2 MINUTES TO TIMEOUT - FORCE STOPPING !!!");
			service.forceStop();
			return;
		}

		// 15 minutes remaining - try proactive restart
		final long PROACTIVE_MS = (6 * 60 * 60 * 1000) - (15 * 60 * 1000); // 15 minutes before timeout
		// 21,600,000 minus 900,000 gives 20,700,000 ms; from then until 21,480,000 ms a restart
		// may begin, and the flag lets it begin only once.
		if (runtime >= PROACTIVE_MS && !restarting) {
			android.util.Log.w("DownloadService", "!!! 15 MINUTES REMAINING - INITIATING PROACTIVE RESTART !!!");

			// Prevent multiple restart attempts
			if (restarting) {
				android.util.Log.d("DownloadService", "Already restarting, skip");
				return;
			}

			android.util.Log.w("DownloadService", ">>> STARTING GRACEFUL RESTART SEQUENCE <<<");
			// Set before the thread starts so that an onDestroy caused by the restart sees it and
			// skips the full cleanup.
			restarting = true;

			// Remove timeout callback to prevent it from firing during restart
			service.handler.removeCallbacks(service.timeoutRunnable);

			// Runs the restart sequence off the calling thread under a fixed thread name.
			new Thread(new DownloadServiceRunnable(service, 0), "ServiceRestartThread").start();
		}
	}

	/**
	 * Builds a channel id from a base and a sound path, e.g. base "download_start" with null or ""
	 * gives "download_start_silent"; otherwise the path's hashCode is appended, so each distinct
	 * sound path gets its own channel id.
	 */
	public static String channelId(final String base, final String uriStr) {
		return base + "_" +
				(uriStr == null || uriStr.length() == 0 ? "silent" : String.valueOf(uriStr.hashCode()));
	}

	/**
	 * Rebuilds the start, success and error channels to match the current sound settings. On
	 * Android a channel's sound cannot change after the channel is created, so old channels are
	 * removed and new ones are created under ids that depend on the sound path.
	 */
	@TargetApi(Build.VERSION_CODES.O)
	public static void createNotificationChannels(final Context context) {

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;

		final NotificationManager nm = (NotificationManager) context.getSystemService(
				Context.NOTIFICATION_SERVICE);

		// delete previously created download channels
		for (NotificationChannel nc : nm.getNotificationChannels()) {
			// Deletes every channel with one of the three prefixes, including ones from earlier
			// sound paths, so at most one current channel of each kind remains.
			if (nc.getId().startsWith("download_start_")
					|| nc.getId().startsWith("download_success_")
					|| nc.getId().startsWith("download_error_")) {
				nm.deleteNotificationChannel(nc.getId());
			}
		}

		final Uri startSound;
		final Uri successSound;
		final Uri errorSound;

		// A sound Uri is made only when sounds are enabled and the path is non-empty; otherwise
		// setSound gets null and the channel is silent.
		startSound = (SettingsPref.soundsEnabled && SettingsPref.soundAddPath.length() != 0
				? Uri.parse(SettingsPref.soundAddPath) : null);
		successSound = (SettingsPref.soundsEnabled && SettingsPref.soundSuccessPath.length() != 0
				? Uri.parse(SettingsPref.soundSuccessPath) : null);
		errorSound = (SettingsPref.soundsEnabled && SettingsPref.soundErrorPath.length() != 0
				? Uri.parse(SettingsPref.soundErrorPath) : null);
		android.util.Log.d("DownloadService", "Notification channels created successfully");
		android.util.Log.d("DownloadService", "startSound: " + startSound);
		android.util.Log.d("DownloadService", "successSound: " + successSound);
		android.util.Log.d("DownloadService", "errorSound: " + errorSound);

		final AudioAttributes audioAttributes = new AudioAttributes.Builder()
				.setUsage(AudioAttributes.USAGE_NOTIFICATION)
				.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
				.build();

		android.util.Log.d("DownloadService", "Sounds enabled: " + SettingsPref.soundsEnabled);

		// The id is given the path only when sounds are enabled, so turning sounds off yields the
		// "_silent" id and a new channel.
		final String startChannelId = channelId("download_start",
				SettingsPref.soundsEnabled ? SettingsPref.soundAddPath : null);
		NotificationChannels.prepare();
		NotificationChannel startChannel = NotificationChannels.create(
				startChannelId,
				context.getString(R.string.notification_channel_start));

		startChannel.setSound(startSound, audioAttributes);
		NotificationChannels.applyDefaults(startChannel);
		NotificationChannelHelper.hideBadge(startChannel);
		nm.createNotificationChannel(startChannel);

		final String successChannelId = channelId("download_success",
				SettingsPref.soundsEnabled ? SettingsPref.soundSuccessPath : null);
		NotificationChannels.prepare();
		NotificationChannel successChannel = NotificationChannels.create(
				successChannelId,
				context.getString(R.string.notification_channel_success));

		successChannel.setSound(successSound, audioAttributes);
		NotificationChannels.applyDefaults(successChannel);
		NotificationChannelHelper.hideBadge(successChannel);
		nm.createNotificationChannel(successChannel);

		final String errorChannelId = channelId("download_error",
				SettingsPref.soundsEnabled ? SettingsPref.soundErrorPath : null);
		NotificationChannels.prepare();
		NotificationChannel errorChannel = NotificationChannels.create(
				errorChannelId,
				context.getString(R.string.notification_channel_error));

		errorChannel.setSound(errorSound, audioAttributes);
		NotificationChannels.applyDefaults(errorChannel);
		NotificationChannelHelper.hideBadge(errorChannel);
		nm.createNotificationChannel(errorChannel);
	}

	/**
	 * Posts or removes a group-summary notification from live task counts; does nothing below
	 * Android 7.0 or before appContext is set, and logs any failure instead of throwing.
	 */
	public static void updateSummaryNotification() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			try {
				if (AppUtils.appContext == null) return;

				// Get counts by status
				final int running = DownloadQuery.countByStatus(1);
				final int completed = DownloadQuery.countByStatus(2);
				final int queued = DownloadQuery.countByStatus(0)
						+ DownloadQuery.countByStatus(3);

				AppUtils.initNotification();
				android.app.NotificationManager nm = AppUtils.notificationManager;
				if (nm == null) return;

				// Create summary notification
				if (running > 0 || completed > 0 || queued > 0) {
					// Build summary text
					StringBuilder summary = new StringBuilder();
					if (running > 0) {
						summary.append(running).append(" ").append(AppUtils.getStringSafe(R.string.active_downloads));
					}
					if (queued > 0) {
						if (summary.length() > 0)
							summary.append(", ");
						summary.append(queued).append(" ").append(AppUtils.getStringSafe(R.string.queued_downloads));
					}
					if (completed > 0) {
						if (summary.length() > 0)
							summary.append(", ");
						summary.append(completed).append(" ").append(AppUtils.getStringSafe(R.string.completed_downloads));
					}

					NotificationCompat.Builder summaryBuilder =
							new NotificationCompat.Builder(AppUtils.appContext, "downloads_channel");
					summaryBuilder.setContentTitle(
							AppUtils.getStringSafe(R.string.app_name));
					summaryBuilder.setContentText(summary.toString());
					summaryBuilder.setSmallIcon(R.drawable.ic_note);
					summaryBuilder.setGroup("DOWNLOAD_GROUP");
					summaryBuilder.setGroupSummary(true);
					summaryBuilder.setAutoCancel(false);
					// Swipe-dismiss is blocked only while at least one task is running.
					summaryBuilder.setOngoing(running > 0);
					summaryBuilder.setPriority(Notification.PRIORITY_LOW);

					if (AppUtils.launcherIntent != null) {
						summaryBuilder.setContentIntent(AppUtils.launcherIntent);
					}

					// The summary uses id maxValue - 1, one below the foreground notification's
					// maxValue, so the two never replace each other.
					nm.notify(AppUtils.maxValue - 1, summaryBuilder.build());
				} else {
					// Nothing to summarize - remove the summary notification
					nm.cancel(AppUtils.maxValue - 1);
				}

			} catch (Throwable t) {
				android.util.Log.e("DownloadService", "Failed to update summary notification", t);
			}
		}
	}

	/**
	 * Clears the restart flag before posting, so any onDestroy that follows takes the full-cleanup
	 * branch; the work runs on the main looper.
	 */
	public final void forceStop() {
		android.util.Log.w("DownloadService", "Force stopping service to avoid timeout crash");
		restarting = false; // Reset flag

		// Post to main thread to avoid issues during timeout
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		mainHandler.post(new DownloadServiceRunnable(this, 1));
	}

	@Override
	public final IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Sets up foreground mode, channels, notification, overlay and receivers in that order. Each
	 * stage catches its own failure so a later stage still runs, then the recheck task and the
	 * timeout check start.
	 */
	@Override
	public final void onCreate() {
		super.onCreate();

		// Enter foreground mode right away in onCreate
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			try {
				final NotificationManager nm =
						(NotificationManager) getSystemService(NOTIFICATION_SERVICE);

				if (nm != null && NotificationChannels.findServiceChannel(nm) == null) {
					NotificationChannels.prepare();
					// Create foreground service channel
					final NotificationChannel fgChannel = NotificationChannels.createServiceChannel(
							getString(R.string.app_name));
					NotificationChannels.configureServiceChannel(fgChannel);
					NotificationChannels.applyDefaults(fgChannel);
					NotificationChannelHelper.hideBadge(fgChannel);
					nm.createNotificationChannel(fgChannel);
				}

				// Build and show foreground notification
				final NotificationCompat.Builder nb =
						new NotificationCompat.Builder(this, "downloads_channel");
				nb.setSmallIcon(R.drawable.ic_note);
				nb.setContentTitle(getString(R.string.app_main));
				nb.setContentText(getString(R.string.servruns));
				nb.setOngoing(true);
				nb.setPriority(Notification.PRIORITY_LOW);
				nb.setSilent(true);

				// Enter foreground mode
				foreground = true;
				foregroundStartTime = SystemClock.elapsedRealtime();
				final Notification foregroundNotification = nb.build();
				startForeground(AppUtils.maxValue, foregroundNotification);

				android.util.Log.d("DownloadService", "Foreground started IMMEDIATELY in onCreate");

			} catch (final Exception e) {
				android.util.Log.e("DownloadService", "Failed to start foreground immediately", e);
				// Continue with normal initialization even if foreground fails
				foreground = false;
				foregroundStartTime = 0;
			}
		}

		// Ensure AppUtils.appContext is initialized before using it
		if (AppUtils.appContext == null) {
			AppUtils.appContext = getApplicationContext();
			MainActivity.isSelectionActive = true;
			// Ensure SettingsPref is fully initialized
			SettingsPref.refreshAll();
		}

		// Force SettingsPref initialization if not done
		if (SettingsPref.prefs == null)
			SettingsPref.refreshAll();

		title = AppUtils.getStringSafe(R.string.app_main);
		subtitle = AppUtils.getStringSafe(R.string.servruns);

		clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);

		// Create notification channels immediately for Android 8.0+
		try {
			notificationManager =
					(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				android.util.Log.d("DownloadService", "Creating notification channels for Android 8.0+");

				// Unlike createNotificationChannels, an empty path here is still parsed rather
				// than turned into null when sounds are on.
				final Uri startSound =
						SettingsPref.soundsEnabled ? Uri.parse(SettingsPref.soundAddPath) : null;
				final Uri successSound =
						SettingsPref.soundsEnabled ? Uri.parse(SettingsPref.soundSuccessPath) : null;
				final Uri errorSound =
						SettingsPref.soundsEnabled ? Uri.parse(SettingsPref.soundErrorPath) : null;

				final AudioAttributes audioAttributes = new AudioAttributes.Builder()
						.setUsage(AudioAttributes.USAGE_NOTIFICATION)
						.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
						.build();

				// Start channel
				NotificationChannels.prepare();
				final NotificationChannel startChannel = NotificationChannels.createStartChannel(
						getString(R.string.notification_channel_start));
				startChannel.setSound(startSound, audioAttributes);
				NotificationChannels.applyDefaults(startChannel);
				NotificationChannelHelper.hideBadge(startChannel);
				notificationManager.createNotificationChannel(startChannel);

				// Success channel
				NotificationChannels.prepare();
				final NotificationChannel successChannel = NotificationChannels.createSuccessChannel(
						getString(R.string.notification_channel_success));
				successChannel.setSound(successSound, audioAttributes);
				NotificationChannels.applyDefaults(successChannel);
				NotificationChannelHelper.hideBadge(successChannel);
				notificationManager.createNotificationChannel(successChannel);

				// Error channel
				NotificationChannels.prepare();
				final NotificationChannel errorChannel = NotificationChannels.createErrorChannel(
						getString(R.string.notification_channel_error));
				errorChannel.setSound(errorSound, audioAttributes);
				NotificationChannels.applyDefaults(errorChannel);
				NotificationChannelHelper.hideBadge(errorChannel);
				notificationManager.createNotificationChannel(errorChannel);

				android.util.Log.d("DownloadService", "Notification channels created successfully");
			}

			final Intent launcherIntent = new Intent(AppUtils.appContext, MainActivity.class);
			launcherIntent.setAction(Intent.ACTION_MAIN);
			launcherIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			launcherIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// Request code 0 with FLAG_IMMUTABLE; the action buttons below use request codes 11,
			// 12 and 13, so their PendingIntents stay separate.
			contentIntent = PendingIntent.getActivity(AppUtils.appContext, 0,
					launcherIntent, PendingIntent.FLAG_IMMUTABLE);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				notificationBuilder =
						new NotificationCompat.Builder(this, "downloads_channel");
			} else {
				notificationBuilder =
						new NotificationCompat.Builder(AppUtils.appContext, (String) null);
			}
			notificationBuilder.setContentIntent(contentIntent);
			notificationBuilder.setSmallIcon(R.drawable.ic_note);
			notificationBuilder.setContentTitle(title);
			notificationBuilder.setContentText(subtitle);
			notificationBuilder.setOngoing(true);
			notificationBuilder.setAutoCancel(false);
			notificationBuilder.setPriority(Notification.PRIORITY_LOW);
			notificationBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);
			notificationBuilder.setSilent(true);

			// Add action buttons to notification
			notificationBuilder.addAction(R.drawable.stat_start, AppUtils.getStringSafe(R.string.start_all_action),
					PendingIntent.getBroadcast(AppUtils.appContext, 11, new Intent(AppUtils.appContext, StartReceiver.class), PendingIntent.FLAG_IMMUTABLE));
			notificationBuilder.addAction(R.drawable.stat_stop, AppUtils.getStringSafe(R.string.stop_all_action),
					PendingIntent.getBroadcast(AppUtils.appContext, 12, new Intent(AppUtils.appContext, StopReceiver.class), PendingIntent.FLAG_IMMUTABLE));
			notificationBuilder.addAction(R.drawable.menu_exit, AppUtils.getStringSafe(R.string.exit),
					PendingIntent.getBroadcast(AppUtils.appContext, 13, new Intent(AppUtils.appContext, ExitReceiver.class), PendingIntent.FLAG_IMMUTABLE));

			// Replaces the early plain notification with the full builder that has the action
			// buttons, under the same id maxValue.
			if (foreground)
				startForeground(AppUtils.maxValue, notificationBuilder.build());
		} catch (Throwable t4) {
			android.util.Log.e("DownloadService", "Error creating notification", t4);
			// Continue without notification - service will still work
		}

		// If notification creation failed, create a fallback
		if (notificationBuilder == null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				notificationBuilder =
						new NotificationCompat.Builder(this, "downloads_channel");
			} else {
				notificationBuilder = new NotificationCompat.Builder(AppUtils.appContext, (String) null);
			}
			notificationBuilder.setContentIntent(contentIntent);
			notificationBuilder.setSmallIcon(R.drawable.ic_note);
			notificationBuilder.setContentTitle(title);
			notificationBuilder.setContentText(subtitle);
			notificationBuilder.setOngoing(true);
			notificationBuilder.setAutoCancel(false);
			notificationBuilder.setPriority(Notification.PRIORITY_LOW);
			notificationBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);
			notificationBuilder.setSilent(true);

			// Add action buttons to fallback notification too
			notificationBuilder.addAction(R.drawable.stat_start, AppUtils.getStringSafe(R.string.start_all_action),
					PendingIntent.getBroadcast(AppUtils.appContext, 11, new Intent(AppUtils.appContext, StartReceiver.class), PendingIntent.FLAG_IMMUTABLE));
			notificationBuilder.addAction(R.drawable.stat_stop, AppUtils.getStringSafe(R.string.stop_all_action),
					PendingIntent.getBroadcast(AppUtils.appContext, 12, new Intent(AppUtils.appContext, StopReceiver.class), PendingIntent.FLAG_IMMUTABLE));
			notificationBuilder.addAction(R.drawable.menu_exit, AppUtils.getStringSafe(R.string.exit),
					PendingIntent.getBroadcast(AppUtils.appContext, 13, new Intent(AppUtils.appContext, ExitReceiver.class), PendingIntent.FLAG_IMMUTABLE));
		}

		try {

			// Reset overlay state before creating
			overlayAdded = false;
			// Below Android 6.0 no permission check is needed; from 6.0 the overlay is added only
			// if the user granted draw-over-apps.
			final boolean canDraw = Build.VERSION.SDK_INT < Build.VERSION_CODES.M
					|| Settings.canDrawOverlays(this);
			if (canDraw) {
				final LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				overlayView = (ViewGroup) inflater.inflate(R.layout.back_topwin, null);
				topTexts[0] = (TextView) overlayView.findViewById(R.id.topText1);
				topTexts[1] = (TextView) overlayView.findViewById(R.id.topText2);
				topTexts[2] = (TextView) overlayView.findViewById(R.id.topText3);
				topTexts[3] = (TextView) overlayView.findViewById(R.id.topText4);
				topTexts[4] = (TextView) overlayView.findViewById(R.id.topText5);
				topBars[0] = (ImageView) overlayView.findViewById(R.id.topBar1);
				topBars[1] = (ImageView) overlayView.findViewById(R.id.topBar2);
				topBars[2] = (ImageView) overlayView.findViewById(R.id.topBar3);
				topBars[3] = (ImageView) overlayView.findViewById(R.id.topBar4);
				topBars[4] = (ImageView) overlayView.findViewById(R.id.topBar5);
				// Added hidden; the overlay is attached now but shown only when something else
				// changes its visibility.
				overlayView.setVisibility(View.GONE);
				// From API 26 apps may only use TYPE_APPLICATION_OVERLAY; it is kept out of input like the system overlay.
				overlayLayoutParams = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, PixelFormat.TRANSLUCENT)
						: new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY, 0, PixelFormat.TRANSLUCENT);
				windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
				windowManager.addView(overlayView, overlayLayoutParams);
			} else {
				overlayView = null; // No overlay permission
			}
		} catch (Throwable t3) {
			overlayView = null; // Overlay init failed, continue without it
		}

		// The recover flag is read once and cleared, so later creations of the service do not
		// recover again unless it is set anew.
		final boolean recover = SettingsPref.recoverOnStart;
		if (recover)
			SettingsPref.recoverOnStart = false;

		try {
			statusReceiver = new VdpWidget();
			IntentFilter powerFilter = new IntentFilter();
			powerFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
			powerFilter.addAction(Intent.ACTION_POWER_CONNECTED);
			powerFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
			powerFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
			// One receiver instance handles battery, power and Wi-Fi changes plus the two app
			// actions; the app actions are registered not exported so other apps cannot send them.
			registerReceiver(statusReceiver, powerFilter);

			// Register widget receivers as not exported
			IntentFilter scheduleFilter = new IntentFilter("com.obdefen.manager.ACTION_SERVICE_SCHD");
			ContextCompat.registerReceiver(this, statusReceiver, scheduleFilter,
					ContextCompat.RECEIVER_NOT_EXPORTED);

			IntentFilter updateFilter = new IntentFilter("com.obdefen.manager.ACTION_WIDGET_UPDATE");
			ContextCompat.registerReceiver(this, statusReceiver, updateFilter,
					ContextCompat.RECEIVER_NOT_EXPORTED);
		} catch (Throwable t2) {
			// With the field null, removeOverlayAndReceiver skips unregistering.
			statusReceiver = null; // Broadcast receiver failed, continue without it
		}
		if (recover) {
			new SaveStateThread(0).start();
		}

		AppUtils.scheduleWidgetUpdates();
		new Thread(new p_2(3)).start();

		// Always mark as running and start ReCheckTask
		running = true;

		// Ensure notification channels are created for Android 8.0+
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Runs after the channel setup above so channels end with ids tied to the current
			// sound paths.
			createNotificationChannels(this);
		}

		// Initialize Handler for timeout management
		handler = new Handler(Looper.getMainLooper());
		timeoutRunnable = new DelayedTask(this, 6);

		// Always start ReCheckTask regardless of audio or queue size
		(downloadTask = new ReCheckTask(this)).executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{null, null});

		// Enter foreground mode if not done yet and there are active downloads (always on Android 8.0+)
		if (!foreground && notificationBuilder != null &&
				(DownloadQuery.countByStatus(1) > 0 ||
						Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)) {
			try {
				DownloadQuery.refreshAll();

				foreground = true;
				foregroundStartTime = SystemClock.elapsedRealtime();
				startForeground(AppUtils.maxValue, notificationBuilder.build());
				android.util.Log.d("DownloadService", "Service started in foreground mode (fallback)");
			} catch (final Exception ee) {
				android.util.Log.e("DownloadService", "Cannot enter foreground on create", ee);
				foreground = false;
				foregroundStartTime = 0;
			}
		}

		// Start timeout monitoring if in foreground
		if (foreground) {
			// Check timeout every 1 minute (60000 ms)
			handler.postDelayed(timeoutRunnable, 60000);
		}

		// Clears the flag so the new instance made by a restart starts in normal state.
		restarting = false;
	}

	/**
	 * Removes the overlay and unregisters the receiver, ignoring errors, and always nulls both
	 * fields so a second call does nothing; both onDestroy paths use it.
	 */
	private void removeOverlayAndReceiver() {
		if (overlayView != null) {
			try {
				windowManager.removeView(overlayView);
			} catch (Throwable ignore) {
			}
		}

		overlayView = null;

		if (statusReceiver != null)
			try {
				unregisterReceiver(statusReceiver);
			} catch (Throwable ignore) {
			}

		statusReceiver = null;
	}

	@Override
	public final void onDestroy() {
		android.util.Log.d("DownloadService", "onDestroy called, isRestarting=" + restarting);

		// Check if service is being restarted from timeout
		if (restarting) {
			// Service is restarting from timeout - minimal cleanup only
			android.util.Log.d("DownloadService", "Service restarting - minimal cleanup");

			if (foreground) {
				try {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
						// DETACH leaves the notification on screen after foreground ends, so it
						// does not flash away during the restart.
						stopForeground(android.app.Service.STOP_FOREGROUND_DETACH);
					} else {
						stopForeground(false);
					}
				} catch (final Throwable t) {
					android.util.Log.e("DownloadService", "Error stopping foreground in onDestroy", t);
				}
			}

			foreground = false;
			foregroundStartTime = 0;

			if (downloadTask != null) {
				downloadTask.cancel(true);
			}

			// Minimal cleanup for restart - don't clear everything. onCreate adds both again.
			removeOverlayAndReceiver();

			super.onDestroy();
			return; // Exit early - don't do full cleanup
		}

		// Normal service shutdown - full cleanup
		android.util.Log.d("DownloadService", "Normal service shutdown - full cleanup");

		// Full shutdown removes the foreground notification, then cancels the recheck task, all
		// notifications, both alarms, task handles and the overlay, and saves state.
		if (foreground) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				// Stop foreground and remove notification
				stopForeground(android.app.Service.STOP_FOREGROUND_REMOVE);
			} else {
				// For older versions
				stopForeground(true);
			}
			foreground = false;
			foregroundStartTime = 0;
		}

		running = false;

		if (downloadTask != null) {
			downloadTask.cancel(true);
		}

		try {
			AppUtils.initNotification();
			AppUtils.notificationManager.cancelAll();
		} catch (Throwable ignore) {
		}

		// Clears each task's handle so no task keeps a reference tied to this instance.
		for (final DownloadTask task : DownloadQuery.snapshot()) {
			if (task != null) {
				task.taskHandle = null;
			}
		}

		// Cancel pending alarms
		if (AppUtils.alarmManager != null) {
			AppUtils.alarmManager.cancel(AppUtils.alarmIntent);
			AppUtils.alarmManager = null;
			AppUtils.alarmIntent = null;
		}

		if (AppUtils.widgetAlarmManager != null) {
			AppUtils.widgetAlarmManager.cancel(AppUtils.widgetPendingIntent);
			AppUtils.widgetAlarmManager = null;
			AppUtils.widgetPendingIntent = null;
		}

		// Clear the service notifications
		if (notificationBuilder != null) {
			try {
				AppUtils.notificationManager.cancel(AppUtils.maxValue);      // Cancel main progress notification
				AppUtils.notificationManager.cancel(AppUtils.maxValue - 1);  // Cancel summary notification
			} catch (Throwable ignore) {
			}
		}

		notificationBuilder = null;

		removeOverlayAndReceiver();

		// Saves state on a separate thread so onDestroy does not wait on it.
		new SaveStateThread(1).start();

		final SharedPreferences sp = android.preference.PreferenceManager.getDefaultSharedPreferences(AppUtils.appContext);
		final int rate = sp.getInt("RATE_APP1", 0);

		// Counts shutdowns up to a cap: 7 becomes 8, and at 8 or more the value is no longer
		// written.
		if (rate < 8)
			sp.edit().putInt("RATE_APP1", rate + 1).apply();

		super.onDestroy();
	}

	/**
	 * @param intent  intent
	 * @param flags   flags
	 * @param startId startId
	 * @return status
	 */
	@Override
	public final int onStartCommand(final Intent intent, final int flags, final int startId) {
		android.util.Log.d("DownloadService", "onStartCommand called");

		// Check if restarting from timeout
		if (intent != null && intent.getBooleanExtra("RESTARTING_FROM_TIMEOUT", false)) {
			android.util.Log.d("DownloadService", "*** SERVICE RESTARTED FROM TIMEOUT - RESUMING ***");
		}

		// A null intent means the system restarted the sticky service; there is nothing to start,
		// so it only asks to stay sticky.
		if (intent == null) return START_STICKY;

		// -2: start all matching tasks, -1: start queued tasks, >= 0: start one task
		final int pos;

		// A missing "pos" gives -3, which matches no branch, so the command starts nothing.
		if ((pos = intent.getIntExtra("pos", -3)) == -2) {
			final ArrayList<DownloadTask> list = DownloadQuery.filter(0, 7, null);
			DownloadQuery.sortList(list);
			for (final DownloadTask d : list) {
				// Only tasks with status 0 or 4 are started, in the order given by DownloadQuery.sortList.
				if (d != null && (d.status == 0
						|| d.status == 4))
					d.tryStartDownload();
			}
		} else if (pos == -1) {
			// The "stat" extra defaults to 7, the same value used in the pos -2 filter.
			DownloadQuery.startQueued(intent.getIntExtra("stat", 7));
		} else if (pos >= 0) {
			final DownloadTask task;
			// The bounds check and get share one lock on items, so the list cannot shrink between
			// them; e.g. pos 5 with 3 items gives null and nothing starts.
			synchronized (DownloadQuery.items) {
				task = pos < DownloadQuery.count() ? DownloadQuery.items.get(pos) : null;
			}
			if (task != null)
				task.tryStartDownload();
		}

		// Return START_STICKY to keep service alive for background operations
		return START_STICKY;
	}

	/**
	 * The system calls this when a foreground service type reaches its time limit. State is saved
	 * first, then foreground is left with the notification detached and the service stops itself;
	 * errors are logged and not thrown.
	 */
	@Override
	public final void onTimeout(final int startId, final int fgsType) {
		android.util.Log.e("DownloadService", "!!! onTimeout called - startId: " + startId + ", fgsType: " + fgsType);

		// Save state via background thread
		android.util.Log.d("DownloadService", "Service will stop. User must bring app to foreground to restart.");
		try {
			new SaveStateThread(8).start();
		} catch (final Throwable t) {
			android.util.Log.e("DownloadService", "Emergency save failed", t);
		}

		// Stop and release resources
		try {
			if (foreground) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					stopForeground(android.app.Service.STOP_FOREGROUND_DETACH);
				} else {
					stopForeground(false);
				}
				foreground = false;
				foregroundStartTime = 0;
			}
			stopSelf();
		} catch (final Throwable t) {
			android.util.Log.e("DownloadService", "onTimeout handling failed", t);
		}
	}
}
