package app.installer

import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.TooltipCompat
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import app.action2.NotificationHelper
import app.dialog.CancelHandler
import app.dialog.StubClickListener
import com.google.common.util.concurrent.ListenableFuture
import com.obdefen.manager.R
import com.obdefen.manager.activity.BlockedActivity
import com.obdefen.manager.activity.MainActivity
import com.obdefen.manager.notification.FCMService
import kotlin.time.DurationUnit
import kotlin.time.toTimeUnit

abstract class InstallerHelper {

    companion object {
        @JvmField
        var installDialog: AlertDialog? = null
        @JvmField
        var messageView: TextView? = null
        @JvmField
        var detailView: TextView? = null
        @JvmField
        var openButton: Button? = null
        @JvmField
        var closeButton: Button? = null
        @JvmField
        var progressBar: ProgressBar? = null
        @JvmField
        var appContext: Context? = null

        /**
         * The completer's tag starts as the resolver's class and is replaced only by a non-null
         * return value; an exception from the resolver fails the future.
         */
        fun toFuture(resolver: CallbackToFutureAdapter.Resolver<Any?>): ListenableFuture<Any?> {
            return CallbackToFutureAdapter.getFuture(resolver)
        }

        /**
         * True when candidate equals pattern, or when candidate is a single parenthesised group
         * whose trimmed content equals pattern. "( abc )" matches "abc". "(a)(b)" fails because
         * depth returns to 0 before the last character, and "(()" fails because depth ends at 1.
         */
        fun matchesWrapped(candidate: String, pattern: String?): Boolean {
            if (candidate == pattern) return true
            if (candidate.isEmpty()) return false

            var depth = 0
            for ((index, ch) in candidate.withIndex()) {
                if (index == 0 && ch != '(') return false
                when (ch) {
                    '(' -> depth++
                    ')' -> {
                        depth--
                        if (depth == 0 && index != candidate.length - 1) return false
                    }
                }
            }
            if (depth != 0) return false

            // At this point candidate starts with '(' and ends with its matching ')', so it is at
            // least two characters long and the slice is in range.
            val inner = candidate.substring(1, candidate.length - 1)
            return inner.trim() == pattern
        }

        fun setTooltip(view: View, text: CharSequence?) {
            // From API 26 the platform handles tooltips.
            if (Build.VERSION.SDK_INT >= 26) {
                TooltipCompat.setTooltipText(view, text)
                return
            }
            TooltipCompat.setTooltipText(view, text)
        }

        fun convertTime(value: Long, from: DurationUnit, to: DurationUnit): Long {
            return to.toTimeUnit().convert(value, from.toTimeUnit())
        }

        fun convertDuration(value: Double, from: DurationUnit, to: DurationUnit): Double {
            // TimeUnit.convert truncates, so factor is 0 when the target unit is coarser. In that
            // case the value is divided by the reverse factor. For 1500 ms to seconds, factor is 0
            // and the result is 1500 / 1000 = 1.5. For 2 s to ms, factor is 1000 and the result is
            // 2000.
            val factor = to.toTimeUnit().convert(1, from.toTimeUnit())
            return if (factor > 0) value * factor else value / from.toTimeUnit().convert(1, to.toTimeUnit()).toDouble()
        }

        /**
         * The checks run in order, so a detached view reports "notAttached" whatever its
         * visibility. Null means attached, visible and with non-zero alpha.
         */
        fun describeViewState(view: View): String? = when {
            !view.isAttachedToWindow -> "notAttached"
            view.visibility == View.GONE -> "viewGone"
            view.visibility == View.INVISIBLE -> "viewInvisible"
            view.visibility != View.VISIBLE -> "viewNotVisible"
            view.alpha == 0.0f -> "viewAlphaZero"
            else -> null
        }

        /**
         * Called from App.onCreate and as each activity is created (ActivityLifecycleTracker). The
         * app runs only as installed by Google Play: any other installer (or none) gets
         * BlockedActivity, whose buttons open the store page or exit. Returns whether it did.
         */
        @JvmStatic
        fun start(context: Context): Boolean {
            val installer = try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    context.packageManager.getInstallSourceInfo(context.packageName).installingPackageName
                } else {
                    @Suppress("DEPRECATION")
                    context.packageManager.getInstallerPackageName(context.packageName)
                }
            } catch (e: Exception) {
                null
            }
            if (installer != "com.android.vending") {
                context.startActivity(Intent(context, BlockedActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
                return true
            }
            return false
        }

        /**
         * Crear canal de notificaciones
         */
        @JvmStatic
        fun createNotificationChannel(context: ContextWrapper) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    val channel = NotificationHelper.createDefaultChannel().apply {
                        NotificationHelper.setChannelDescription(this)
                        NotificationHelper.enableChannelVibration(this)
                        NotificationHelper.showChannelBadge(this)
                    }
                    
                    context.getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
                }
            } catch (e: Exception) {
                // Error creando canal de notificaciones
                Log.e("NotificationHelper", "Error creating notification channel: ${e.message}", e)
            }
        }

        /**
         * Mostrar una notificación genérica
         * @param deepLink Deep link que se abrirá al hacer clic en la notificación (tiene prioridad sobre link)
         */
        @JvmStatic
        fun showNotification(context: FCMService, title: String?, body: String?, link: String?, deepLink: String?) {
            try {
                // Crear el canal si no existe
                createNotificationChannel(context)

                // Crear intent para abrir la app (con deep link si existe)
                val intent = when {
                    // Whitespace-only values fall through to the next branch. The deep link
                    // outranks link.
                    !deepLink.isNullOrEmpty() && deepLink.trim().isNotEmpty() -> {
                        // Prioridad 1: Usar deep_link si existe
                        try {
                            Intent(Intent.ACTION_VIEW, Uri.parse(deepLink.trim())).apply {
                                // Pinning the package makes the deep link resolve only inside this
                                // app. The plain link branch has no such restriction.
                                `package` = context.packageName
                            }
                        } catch (e: Exception) {
                            // Si el deep link no es válido, usar MainActivity
                            Log.e("NotificationHelper", "Invalid deep_link URI: $deepLink", e)
                            Intent(context, MainActivity::class.java)
                        }
                    }
                    !link.isNullOrEmpty() && link.trim().isNotEmpty() -> {
                        // Prioridad 2: Usar link si deep_link no existe
                        try {
                            Intent(Intent.ACTION_VIEW, Uri.parse(link.trim()))
                        } catch (e: Exception) {
                            // Si la URL no es válida, usar MainActivity
                            Log.e("NotificationHelper", "Invalid link URI: $link", e)
                            Intent(context, MainActivity::class.java)
                        }
                    }
                    else -> {
                        // Prioridad 3: Sin enlace, usar MainActivity
                        Intent(context, MainActivity::class.java)
                    }
                }.apply {
                    // These flags apply to the intent from every branch.
                    addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                }

                val pendingIntent = PendingIntent.getActivity(
                    context,
                    (System.currentTimeMillis() % Int.MAX_VALUE).toInt(),
                    intent,
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // FLAG_IMMUTABLE exists only from API 23, so older versions get
                        // FLAG_UPDATE_CURRENT alone.
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    } else {
                        PendingIntent.FLAG_UPDATE_CURRENT
                    }
                )

                // Construir la notificación
                val nbuilder = NotificationCompat.Builder(context, "fcm_notifications").apply {
                    setSmallIcon(R.drawable.ic_notification)
                    setContentTitle(title)
                    setContentText(body)
                    setAutoCancel(true)
                    priority = Notification.PRIORITY_HIGH
                    setContentIntent(pendingIntent)
                    setVisibility(Notification.VISIBILITY_PUBLIC)
                    
                    // Intentar cargar el logo si existe
                    try {
                        val bitmap = BitmapFactory.decodeResource(context.resources, R.drawable.logo)
                        if (bitmap != null) {
                            setLargeIcon(bitmap)
                        }
                    } catch (e: Exception) {
                        Log.e("NotificationHelper", "Error loading large icon", e)
                    }
                    
                    // Establecer el color de la notificación
                    try {
                        color = ContextCompat.getColor(context, R.color.green)
                    } catch (e: Exception) {
                        Log.e("NotificationHelper", "Error setting notification color", e)
                    }
                    
                    // Configurar estilo grande si el texto es largo
                    if (body != null && body.length > 40) {
                        setStyle(NotificationCompat.BigTextStyle().bigText(body))
                    }
                }

                // The id falls in 5000..5999, so a time ending in 123 ms gives 5123. Times sharing
                // their last three millisecond digits reuse an id, and the later notification
                // replaces the earlier one.
                val notificationId = ((System.currentTimeMillis() % 1000).toInt()) + 5000
                NotificationManagerCompat.from(context).notify(notificationId, nbuilder.build())
            } catch (e: SecurityException) {
                // Permiso de notificaciones no concedido
                Log.w("NotificationHelper", "Notification permission not granted", e)
            } catch (e: Exception) {
                // Error mostrando notificación
                Log.e("NotificationHelper", "Error showing notification: ${e.message}", e)
            }
        }

        /**
         * Mostrar diálogo de "Instalando actualización..."
         */
        @JvmStatic
        fun showInstallingDialog(context: Context) {
            // Si ya se muestra un diálogo, no crear uno nuevo
            if (installDialog?.isShowing == true) {
                // While a dialog is showing, the stored views and appContext are left untouched.
                return
            }
            
            // showInstallFailed reads strings from this context after the dialog is built.
            appContext = context.applicationContext
            
            val builder = AlertDialog.Builder(context).apply {
                // The dialog cannot be dismissed by back or an outside tap. It closes only through
                // its button handlers or dismissDialog.
                setCancelable(false)
            }
            
            val dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_installing, null)
            messageView = dialogView.findViewById(R.id.textMessage)
            detailView = dialogView.findViewById(R.id.textDetail)
            openButton = dialogView.findViewById(R.id.btnOpen)
            closeButton = dialogView.findViewById(R.id.btnClose)
            progressBar = dialogView.findViewById(R.id.progressCircular)
            
            messageView?.text = context.getString(R.string.preparing_installation)
            openButton?.visibility = View.GONE
            closeButton?.apply {
                visibility = View.VISIBLE
                setText(R.string.canc)
                setOnClickListener(StubClickListener(3) )
            }
            progressBar?.visibility = View.VISIBLE
            detailView?.visibility = View.GONE // Ocultar detalle en estado inicial
            
            builder.setView(dialogView)
    
            builder.setOnCancelListener(CancelHandler(0))
            
            installDialog = builder.create()
            installDialog?.show()
        }

        

        /**
         * Mostrar diálogo de error de instalación
         */
        @JvmStatic
        fun showInstallFailed(message: String?, detail: String?) {
            val msgView = messageView
            val closeBtn = closeButton
            val progress = progressBar
            val context = appContext
            // This does nothing unless showInstallingDialog has filled these fields and
            // dismissDialog has not yet cleared them. It updates the existing dialog in
            // place and never creates one.
            if (installDialog != null && msgView != null && closeBtn != null && progress != null && context != null) {
                // Actualizar el contenido del diálogo
                progress.visibility = View.GONE
                val errorMsg = message ?: context.getString(R.string.unknown_error)
                msgView.text = context.getString(R.string.installation_failed_error, errorMsg)
                
                // Mostrar u ocultar el detalle del error
                detailView?.let { detailView ->
                    if (!detail.isNullOrEmpty()) {
                        detailView.text = detail
                        detailView.visibility = View.VISIBLE
                    } else {
                        detailView.visibility = View.GONE
                    }
                }
                
                closeBtn.visibility = View.VISIBLE
                closeBtn.setOnClickListener(StubClickListener(2))
            }
        }

        /**
         * Cerrar el diálogo de instalación y liberar sus referencias
         */
        @JvmStatic
        fun dismissDialog() {
            // Errors from dismiss are swallowed so that the references below are always cleared.
            try {
                val dialog = installDialog
                if (dialog != null && dialog.isShowing) {
                    dialog.dismiss()
                }
            } catch (e: Exception) {
                // Se ignoran los errores al cerrar el diálogo
            }
            // After this, showInstallFailed is a no-op until showInstallingDialog runs again.
            installDialog = null
            messageView = null
            detailView = null
            openButton = null
            closeButton = null
            progressBar = null
            appContext = null
        }

    }

}
