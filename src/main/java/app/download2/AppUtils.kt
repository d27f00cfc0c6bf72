/*
 * Gathers static helpers used by the download and settings code: drawable shims that switch on API
 * 23, theme colour lookups, alert dialogs shown on the SettingsPref instance, cached device-class
 * checks, and a load of line records from a SQLite file into TaskRegistry. The abstract members
 * describe a named node that can be renamed and deleted, with a Uri, a size and child nodes;
 * findChild looks a child up by name. Companion fields hold state shared by the whole process.
 * These are the lazily built database helper and its open handle, device flags computed on first
 * call and never refreshed, the current dialog, and reflected Method handles with their fetched
 * flags.
 */
package app.download2

import android.app.AlertDialog
import android.content.Context
import android.content.res.Resources
import android.database.sqlite.SQLiteDatabase
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.DrawableContainer
import android.graphics.drawable.InsetDrawable
import android.net.Uri
import android.os.Build
import android.provider.DocumentsContract
import android.text.Html
import android.text.Spanned
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.graphics.drawable.TintAwareDrawable
import androidx.core.graphics.drawable.WrappedDrawable
import androidx.customview.poolingcontainer.callPoolingContainerOnRelease
import androidx.documentfile.provider.DocumentFile
import app.settings.ui.DialogButtonListener
import com.google.android.material.resources.MaterialAttributes
import com.obdefen.manager.R
import com.obdefen.manager.setting.SettingsPref
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.encoding.Encoder
import java.lang.reflect.Method
import java.util.Collections

/**
 * The SQLite file name, table and column names read by loadBooks; FIELD_ID also sets the order of
 * the query.
 */
private const val BOOKSETTINGS = "books.sqlite3"
private const val DATASOURCE = "books"
private const val FIELD_ID = "_id"
private const val FIELD_LINE = "line"

abstract class AppUtils {

    /**
     * Scans listChildren in order, so with duplicate names the first match wins. It returns null
     * when no child matches or the list is empty. The comparison is exact, and a child whose
     * getName is null never matches.
     */
    open fun findChild(name: String): AppUtils? {
        for (child in listChildren()) {
            if (name == child.getName()) {
                return child
            }
        }
        return null
    }

    abstract fun size(): Long

    abstract fun listChildren(): Array<AppUtils>

    abstract fun onFailed(reason: Int)

    abstract fun onTypefaceReady(typeface: Typeface, resolved: Boolean)

    abstract fun rename(name: String): Boolean

    abstract fun canAccess(): Boolean

    abstract fun delete(): Boolean

    abstract fun getName(): String?

    abstract fun getUri(): Uri

    abstract fun isContainer(): Boolean

    abstract fun isEntry(): Boolean

    companion object {
        /**
         * Opened by openDatabase and closed again at the end of loadBooks, so the handle is not
         * meant to be used between loads.
         */
        @JvmField
        var database: SQLiteDatabase? = null

        /**
         * Created on the first openDatabase call and reused after that.
         */
        @JvmField
        var dbHelper: StorageDbHelper? = null

        @JvmField
        var featureCache: Boolean? = null

        /**
         * A null value means not computed yet. Once isTablet, isSmallTablet, isAutomotive or
         * isTelevision sets a value, it is kept for the life of the process, even if the
         * configuration later changes.
         */
        @JvmField
        var tablet: Boolean? = null

        @JvmField
        var deviceCache: Boolean? = null

        @JvmField
        var smallTablet: Boolean? = null

        @JvmField
        var displayCache: Boolean? = null

        @JvmField
        var automotive: Boolean? = null

        @JvmField
        var television: Boolean? = null

        /**
         * The last dialog shown through showDialog. It is null if that show failed or after
         * dismissDialog, and showWarning reads it to restyle the message view.
         */
        @JvmField
        var currentDialog: AlertDialog? = null

        @JvmField
        var setLayoutDirectionMethod: Method? = null

        /**
         * Set after the first lookup attempt whether or not it found the method, so the reflection
         * lookup runs at most once. A later invoke failure clears the Method but leaves this flag
         * set, so the lookup is not retried.
         */
        @JvmField
        var setLayoutDirectionFetched = false

        @JvmField
        var getLayoutDirectionMethod: Method? = null

        @JvmField
        var getLayoutDirectionFetched = false

        /**
         * Scales the overlay's own alpha by alpha, expected in 0..1, then composites the overlay
         * over background. Example: overlay 0x80FF0000 with alpha 0.5 gets alpha
         * round(128*0.5)=64, so red at about a quarter opacity is blended over the background.
         */
        @JvmStatic
        fun layerColor(alpha: Float, background: Int, overlay: Int): Int {
            return ColorUtils.compositeColors(
                ColorUtils.setAlphaComponent(overlay, Math.round(Color.alpha(overlay) * alpha)),
                background
            )
        }

        /**
         * On API 23+ it returns what the platform call reports. On older APIs it returns true only
         * when the reflected call ran without throwing, and false when the method was not found or
         * the call failed.
         */
        @JvmStatic
        fun setLayoutDirection(drawable: Drawable, layoutDirection: Int): Boolean {
            if (Build.VERSION.SDK_INT >= 23) {
                return drawable.setLayoutDirection(layoutDirection)
            }
            // Older platforms only expose the method through reflection
            if (!setLayoutDirectionFetched) {
                try {
                    val method = Drawable::class.java.getDeclaredMethod(
                        "setLayoutDirection",
                        Int::class.javaPrimitiveType
                    )
                    setLayoutDirectionMethod = method
                    method.isAccessible = true
                } catch (e: NoSuchMethodException) {
                    Log.i("DrawableCompat", "Failed to retrieve setLayoutDirection(int) method", e)
                }
                setLayoutDirectionFetched = true
            }
            val method = setLayoutDirectionMethod
            if (method != null) {
                try {
                    method.invoke(drawable, layoutDirection)
                    return true
                } catch (e: Exception) {
                    Log.i("DrawableCompat", "Failed to invoke setLayoutDirection(int) via reflection", e)
                    setLayoutDirectionMethod = null
                    return false
                }
            }
            return false
        }

        @JvmStatic
        fun setTint(drawable: Drawable, color: Int) {
            drawable.setTint(color)
        }

        @JvmStatic
        fun showWarning(type: Int) {
            val activity = SettingsPref.instance
            if (activity != null && !activity.isFinishing) {
                val builder = AlertDialog.Builder(SettingsPref.instance)
                builder.setCancelable(true)
                when (type) {
                    1 -> {
                        builder.setTitle(R.string.warning)
                        builder.setMessage(R.string.file_creation_warning)
                        builder.setPositiveButton(R.string.remaining_time, DialogButtonListener(0))
                        showDialog(builder)
                    }
                    2 -> {
                        builder.setTitle(R.string.warning)
                        builder.setMessage(R.string.service_icon_warning)
                        builder.setPositiveButton(R.string.remaining_time, DialogButtonListener(1))
                        showDialog(builder)
                    }
                    3 -> {
                        builder.setTitle(R.string.warning)
                        builder.setMessage(R.string.scheduler_warning)
                        builder.setPositiveButton(R.string.remaining_time, DialogButtonListener(2))
                        showDialog(builder)
                    }
                    4 -> {
                        builder.setMessage(R.string.set_default_settings)
                        builder.setPositiveButton(R.string.okay, DialogButtonListener(3))
                        builder.setNegativeButton(R.string.canc, DialogButtonListener(4))
                        // currentDialog is read only after showDialog reports success, which is
                        // exactly when it has just been set to the shown dialog.
                        if (showDialog(builder)) {
                            val view: TextView? = currentDialog!!.findViewById<TextView>(android.R.id.message)
                            if (view != null) {
                                view.gravity = Gravity.CENTER
                            }
                        }
                    }
                }
            }
        }

        @JvmStatic
        fun showDialog(builder: AlertDialog.Builder): Boolean {
            return try {
                currentDialog = builder.show()
                true
            } catch (e: Throwable) {
                currentDialog = null
                false
            }
        }

        @JvmStatic
        fun showViewDialog(titleRes: Int, view: View) {
            val activity = SettingsPref.instance
            if (activity != null && !activity.isFinishing) {
                val builder = AlertDialog.Builder(SettingsPref.instance)
                builder.setCancelable(true)
                builder.setView(view)
                builder.setTitle(titleRes)
                builder.setPositiveButton(R.string.remaining_time, DialogButtonListener(5))
                showDialog(builder)
            }
        }

        // Tries a non-blocking send first and only blocks the thread when the channel is full
        @JvmStatic
        fun <E> sendBlocking(channel: SendChannel<E>, element: E) {
            // A failed trySend means the channel is full or closed. The blocking send then
            // suspends until there is space, and runCatching swallows the exception a closed
            // channel throws, so the element is dropped without notice.
            if (!channel.trySend(element).isFailure) {
                return
            }
            runBlocking { runCatching { channel.send(element) } }
        }

        @JvmStatic
        fun wrapDrawable(drawable: Drawable): Drawable {
            // On API 23+, or when the drawable is already tint-aware, the same instance is returned.
            if (Build.VERSION.SDK_INT >= 23 || drawable is TintAwareDrawable) {
                return drawable
            }
            return DrawableCompat.wrap(drawable)
        }

        // Notifies the pooling listeners of the view and all its descendants, last registered first
        @JvmStatic
        fun releasePoolingContainer(view: View) {
            // Each view's holder is created and tagged on first visit, even if it has no listeners.
            view.callPoolingContainerOnRelease()
        }

        /**
         * On API 23+ the platform call is used alone. Below that, the filter is cleared on the
         * drawable itself. It is then cleared recursively on the drawable an InsetDrawable or
         * compat wrapper holds, or on each child of a container's state.
         */
        @JvmStatic
        fun clearColorFilter(drawable: Drawable) {
            if (Build.VERSION.SDK_INT >= 23) {
                drawable.clearColorFilter()
                return
            }
            drawable.clearColorFilter()
            if (drawable is InsetDrawable) {
                clearColorFilter(drawable.drawable!!)
                return
            }
            if (drawable is WrappedDrawable) {
                clearColorFilter(drawable.wrappedDrawable)
                return
            }
            if (drawable is DrawableContainer) {
                // A null constant state leaves no children to visit, so recursion stops here.
                val constantState = drawable.constantState as DrawableContainer.DrawableContainerState?
                if (constantState != null) {
                    val childCount = constantState.childCount
                    for (index in 0 until childCount) {
                        val child = constantState.getChild(index)
                        if (child != null) {
                            clearColorFilter(child)
                        }
                    }
                }
            }
        }

        @JvmStatic
        fun scaleAlpha(color: Int, alpha: Int): Int {
            return ColorUtils.setAlphaComponent(color, Color.alpha(color) * alpha / 255)
        }

        @JvmStatic
        fun loadBooks() {
            synchronized(AppUtils::class.java) {
                val list = ArrayList<LineRecord>()
                if (openDatabase()) {
                    try {
                        val cursor = database!!.query(
                            DATASOURCE,
                            arrayOf(FIELD_ID, FIELD_LINE),
                            null,
                            null,
                            null,
                            null,
                            FIELD_ID
                        )
                        // On an empty result moveToFirst leaves the cursor after the last row, so
                        // the loop body never runs and TaskRegistry ends up empty.
                        cursor.moveToFirst()
                        while (!cursor.isAfterLast) {
                            val entry = LineRecord()
                            entry.rowId = cursor.getLong(0)
                            entry.parseLine(cursor.getString(1))
                            list.add(entry)
                            cursor.moveToNext()
                        }
                        cursor.close()
                    } catch (e: Throwable) {
                    }
                    try {
                        // Closed after every load; the next call reopens the database through
                        // openDatabase.
                        database!!.close()
                    } catch (e: Throwable) {
                    }
                    // Sorting uses LineRecord's natural ordering, which may reorder the _id order
                    // the query returned.
                    Collections.sort(list)
                    TaskRegistry.clear()
                    TaskRegistry.addAll(list)
                }
            }
        }

        @JvmStatic
        fun openDatabase(): Boolean {
            return try {
                if (dbHelper == null) {
                    dbHelper = StorageDbHelper(app.util.AppUtils.appContext, BOOKSETTINGS, null, 1, 0)
                }
                database = dbHelper!!.writableDatabase
                true
            } catch (e: Throwable) {
                false
            }
        }

        @JvmStatic
        fun dismissDialog() {
            val dialog = currentDialog
            if (dialog != null) {
                try {
                    dialog.dismiss()
                } catch (e: Throwable) {
                }
            }
            currentDialog = null
        }

        @Suppress("UNCHECKED_CAST")
        @OptIn(ExperimentalSerializationApi::class)
        @JvmStatic
        fun <T> encodeNullable(encoder: Encoder, serializer: SerializationStrategy<T>, value: T?) {
            if (serializer.descriptor.isNullable) {
                encoder.encodeSerializableValue(serializer, value as T)
                return
            }
            if (value == null) {
                encoder.encodeNull()
                return
            }
            encoder.encodeSerializableValue(serializer, value)
        }

        @Suppress("DEPRECATION")
        @JvmStatic
        fun fromHtml(source: String?): Spanned =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) Html.fromHtml(source, 0) else Html.fromHtml(source)

        @JvmStatic
        fun createDocumentFile(context: Context, uri: Uri): DocumentFile {
            val df = DocumentFile.fromSingleUri(context, uri)!!
            return df
        }

        @JvmStatic
        fun buildTreeDocumentFile(context: Context, uri: Uri): DocumentFile {
            val x = DocumentsContract.getTreeDocumentId(uri)
            return DocumentFile.fromTreeUri(
                context,
                DocumentsContract.buildDocumentUriUsingTree(uri, x)
            )!!
        }

        @JvmStatic
        fun resolveThemeColor(resourceId: Int, sourceView: View): Int {
            val context = sourceView.context
            val typedValue = MaterialAttributes.resolveTypedValueOrThrow(
                sourceView.context,
                resourceId,
                sourceView.javaClass.canonicalName
            )
            if (typedValue.resourceId != 0) return ContextCompat.getColor(
                context,
                typedValue.resourceId
            )
            return typedValue.data
        }

        @JvmStatic
        fun resolveColorOrDefault(
            context: Context,
            resourceId: Int,
            color: Int
        ): Int {
            val typedValue =
                MaterialAttributes.resolve(context, resourceId)
            val result: Int?
            result = if (typedValue != null) {
                if (typedValue.resourceId != 0) ContextCompat.getColor(
                    context,
                    typedValue.resourceId
                ) else typedValue.data
            } else null
            return result ?: color
        }

        @JvmStatic
        fun getLayoutDirection(drawable: Drawable): Int {
            if (Build.VERSION.SDK_INT >= 23) {
                return drawable.layoutDirection
            }
            // Older platforms only expose the method through reflection
            if (!getLayoutDirectionFetched) {
                try {
                    val method = Drawable::class.java.getDeclaredMethod("getLayoutDirection")
                    getLayoutDirectionMethod = method
                    method.isAccessible = true
                } catch (e: NoSuchMethodException) {
                    Log.i("DrawableCompat", "Failed to retrieve getLayoutDirection() method", e)
                }
                getLayoutDirectionFetched = true
            }
            val method = getLayoutDirectionMethod
            if (method != null) {
                try {
                    return method.invoke(drawable) as Int
                } catch (e: Exception) {
                    Log.i("DrawableCompat", "Failed to invoke getLayoutDirection() via reflection", e)
                    getLayoutDirectionMethod = null
                    return 0
                }
            }
            return 0
        }

        // Maps a single type bit to its index
        @JvmStatic
        fun typeIndex(type: Int): Int {
            return when (type) {
                1 -> 0
                2 -> 1
                4 -> 2
                8 -> 3
                16 -> 4
                32 -> 5
                64 -> 6
                128 -> 7
                256 -> 8
                else -> throw IllegalArgumentException("type needs to be >= FIRST and <= LAST, type=$type")
            }
        }

        @JvmStatic
        fun isAutomotive(context: Context): Boolean {
            val packageManager = context.packageManager
            if (automotive == null) {
                automotive = Build.VERSION.SDK_INT >= 26 &&
                    packageManager.hasSystemFeature("android.hardware.type.automotive")
            }
            return automotive!!
        }

        @JvmStatic
        fun isColorLight(color: Int): Boolean {
            return color != 0 && ColorUtils.calculateLuminance(color) > 0.5
        }

        @JvmStatic
        fun isSmallTablet(resources: Resources?): Boolean {
            if (resources == null) {
                return false
            }
            if (smallTablet == null) {
                val configuration = resources.configuration
                smallTablet = (configuration.screenLayout and 0xf) <= 3 &&
                    configuration.smallestScreenWidthDp >= 600
            }
            return smallTablet!!
        }

        @JvmStatic
        fun isTablet(context: Context): Boolean {
            val resources: Resources? = context.resources
            if (resources == null) {
                return false
            }
            if (tablet == null) {
                tablet = (resources.configuration.screenLayout and 0xf) > 3 || isSmallTablet(resources)
            }
            return tablet!!
        }

        @JvmStatic
        fun isTelevision(context: Context): Boolean {
            val packageManager = context.packageManager
            if (television == null) {
                television = packageManager.hasSystemFeature("com.google.android.tv") ||
                    packageManager.hasSystemFeature("android.hardware.type.television") ||
                    packageManager.hasSystemFeature("android.software.leanback")
            }
            return television!!
        }
    }
}
