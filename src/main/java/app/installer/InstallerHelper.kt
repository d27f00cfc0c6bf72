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
import androidx.concurrent.futures.k_2
import androidx.concurrent.futures.l_2
import androidx.concurrent.futures.n_2
import androidx.concurrent.futures.p_2
import app.action.ForegroundServiceCompat
import app.action2.NotificationHelper
import app.collect.CollectLambda
import app.collect.SuspendProducer
import app.data.DataWriter
import app.dialog.CancelHandler
import app.dialog.StubClickListener
import app.function.SuspendAction
import app.notify.NotificationBuilder
import app.notify.NotificationSender
import app.notify.NotificationStyle
import app.reflect.AdaptedFunction
import app.res.ColorResources
import app.sync.Node
import app.sync.Session2
import app.sync.Task2
import app.system.SystemServices
import app.time.DurationUnit
import app.tooltip.TooltipCompat
import app.tooltip.TooltipHelper
import app.util.ExceptionUtils
import app.value.BooleanValue
import app.value.NullValue
import com.obdefen.manager.R
import com.obdefen.manager.activity.MainActivity
import com.obdefen.manager.notification.FCMService
import kotlin.jvm.internal.t_2

abstract class InstallerHelper {

    abstract fun onOwnerThread(task: Task2, thread: Thread)
    abstract fun canMergeGraph(session: Session2, first: Node, second: Node): Boolean
    abstract fun onSwap(first: Task2, second: Task2)
    abstract fun canMergeValue(session: Session2, first: Any?, second: Any?): Boolean
    abstract fun canMerge(session: Session2, first: Task2, second: Task2): Boolean

    companion object {
        var installDialog: AlertDialog? = null
        var messageView: TextView? = null
        var detailView: TextView? = null
        var openButton: Button? = null
        var closeButton: Button? = null
        var progressBar: ProgressBar? = null
        var appContext: Context? = null

        /**
         * The producer gets deferredActions through CollectLambda, and whatever the list holds
         * afterwards is run here in order. A failing action does not stop the ones after it.
         */
        suspend fun collectSuspending(list: List<Any?>, producer: SuspendProducer) {
            val deferredActions = ArrayList<SuspendAction>()
            producer.produce(CollectLambda(list, deferredActions))
            var thrown: Throwable? = null
            for (action in deferredActions) {
                try {
                    action.invoke()
                } catch (t: Throwable) {
                    // The first throwable is kept and rethrown. Later ones are attached to it as
                    // suppressed so none are lost.
                    if (thrown != null) {
                        ExceptionUtils.addSuppressed(thrown, t)
                    } else {
                        thrown = t
                    }
                }
            }
            // This rethrows only after every action has run. It returns normally when none threw.
            thrown?.let { throw it }
        }

        fun putNullableBoolean(writer: DataWriter, key: String, value: Boolean?) {
            // A null value is written as NullValue, so the key is still present.
            val node = if (value == null) NullValue else BooleanValue(value, false)
            writer.put(node, key)
        }

        fun putNullableString(writer: DataWriter, key: String, s: String?) {
            writer.put(ExceptionUtils.wrapNullable(s), key)
        }

        fun wrapFunction(fn: t_2): AdaptedFunction = AdaptedFunction(1, fn)

        /**
         * completer.b and completer.c are set before attachCompleter runs. completer.a starts as
         * the resolver's class and is replaced only by a non-null return value.
         */
        fun toFuture(resolver: l_2): n_2 {
            val completer = k_2()
            completer.c = p_2()
            val future = n_2(completer)
            completer.b = future
            completer.a = resolver.javaClass
            try {
                val tag = resolver.attachCompleter(completer)
                if (tag != null) completer.a = tag
            } catch (t: Exception) {
                future.b.setException(t)
            }
            return future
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
            // From API 26 the platform handles tooltips. Below that, TooltipHelper's hover and
            // long-press instances are managed here.
            if (Build.VERSION.SDK_INT >= 26) {
                TooltipCompat.setTooltipText(view, text)
                return
            }
            val hover = TooltipHelper.hoverInstance
            // The hover tooltip is cleared only when it is anchored to this same view.
            if (hover != null && hover.anchor === view) {
                TooltipHelper.setHoverInstance(null)
            }
            if (TextUtils.isEmpty(text)) {
                var pressed = TooltipHelper.longPressInstance
                // An empty text hides the long-press tooltip only if it belongs to this view. The
                // view's listeners are removed either way.
                if (pressed == null || pressed.anchor !== view) {
                    pressed = null
                }
                pressed?.hide()
                view.setOnLongClickListener(null)
                view.isLongClickable = false
                view.setOnHoverListener(null)
            } else {
                // The instance is created for its effect on the view and is not kept here.
                TooltipHelper(view, text)
            }
        }

        fun convertTime(value: Long, from: DurationUnit, to: DurationUnit): Long {
            return to.timeUnit.convert(value, from.timeUnit)
        }

        fun convertDuration(value: Double, from: DurationUnit, to: DurationUnit): Double {
            // TimeUnit.convert truncates, so factor is 0 when the target unit is coarser. In that
            // case the value is divided by the reverse factor. For 1500 ms to seconds, factor is 0
            // and the result is 1500 / 1000 = 1.5. For 2 s to ms, factor is 1000 and the result is
            // 2000.
            val factor = to.timeUnit.convert(1, from.timeUnit)
            return if (factor > 0) value * factor else value / from.timeUnit.convert(1, to.timeUnit).toDouble()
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
         * Crear canal de notificaciones
         */
        fun createNotificationChannel(context: ContextWrapper) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    ForegroundServiceCompat.prepare()
                    val channel = NotificationHelper.createDefaultChannel().apply {
                        NotificationHelper.setChannelDescription(this)
                        NotificationHelper.enableChannelVibration(this)
                        NotificationHelper.showChannelBadge(this)
                    }
                    
                    (SystemServices.notificationManager(context) as NotificationManager?)?.createNotificationChannel(channel)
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
                val nbuilder = NotificationBuilder(context, "fcm_notifications").apply {
                    notification.icon = R.drawable.ic_notification
                    contentTitle = NotificationBuilder.safeText(title)
                    contentText = NotificationBuilder.safeText(body)
                    setFlag(16, true)
                    priority = Notification.PRIORITY_HIGH
                    contentIntent = pendingIntent
                    visibility = Notification.VISIBILITY_PUBLIC
                    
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
                        color = ColorResources.getColor(context, R.color.green)
                    } catch (e: Exception) {
                        Log.e("NotificationHelper", "Error setting notification color", e)
                    }
                    
                    // Configurar estilo grande si el texto es largo
                    if (body!!.length > 40) {
                        setStyle(NotificationStyle().apply {
                            bigText = NotificationBuilder.safeText(body)
                        })
                    }
                }

                // The id falls in 5000..5999, so a time ending in 123 ms gives 5123. Times sharing
                // their last three millisecond digits reuse an id, and the later notification
                // replaces the earlier one.
                val notificationId = ((System.currentTimeMillis() % 1000).toInt()) + 5000
                NotificationSender(context).notify(nbuilder.build(), notificationId)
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
                // its button handlers or dismissInstallingDialog.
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
        fun showInstallFailed(message: String?, detail: String?) {
            val msgView = messageView
            val closeBtn = closeButton
            val progress = progressBar
            val context = appContext
            // This does nothing unless showInstallingDialog has filled these fields and
            // dismissInstallingDialog has not yet cleared them. It updates the existing dialog in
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
        fun dismissInstallingDialog() {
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
