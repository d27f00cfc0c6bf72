/*
 * Keeps download tasks in a SQLite `links` table as serialized text lines, and also builds the
 * main activity's confirmation dialogs and resolves colors, integers and easing curves from the
 * theme. Saving flows from saveLinks through updateLinkLines to openDatabase, and loading flows
 * from loadLinks through openDatabase into DownloadQuery. Both paths lock on
 * AppHelpers::class.java and close `database` when done, so every later access must call
 * openDatabase again first. The dialog path works the same way: showDialog builds an
 * AlertDialog.Builder and hands it to showDialogSafely, which stores the shown dialog in the
 * shared `dialog` field. showDialog then reads that field to adjust the message and buttons.
 */
package app.download2

import android.animation.TimeInterpolator
import android.app.AlertDialog
import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.graphics.Color
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.animation.AnimationUtils
import android.widget.RatingBar
import android.widget.TextView
import app.action2.RatingChangeListener
import app.browser.ColorUtils
import app.settings.ui.DialogButtonListener
import app.util.AppUtils
import app.util.DialogClickListener
import app.analytics.DialogHolder
import com.obdefen.manager.R
import com.obdefen.manager.activity.MainActivity
import com.obdefen.manager.setting.SettingsPref
import androidx.core.graphics.ColorUtils as ColorMath
import androidx.core.graphics.PathParser
import androidx.core.view.animation.PathInterpolatorCompat
import com.google.android.material.resources.MaterialAttributes
import java.io.Closeable
import java.io.Serializable
import java.util.regex.Pattern

abstract class AppHelpers {

    companion object {
        /**
         * Set only by a successful openDatabase; reading it before the first success throws
         * UninitializedPropertyAccessException, which is why every user checks openDatabase's
         * result first.
         */
        lateinit var database: SQLiteDatabase
        /**
         * The dialog most recently shown by showDialogSafely, or null after a failed show or
         * dismissDialog; showDialog dereferences it right after a successful show.
         */
        @JvmField
        var dialog: AlertDialog? = null
        /**
         * Created lazily on the first openDatabase call and then reused for every later open.
         */
        @JvmField
        var sqliteHelper: StorageDbHelper? = null

        /**
         * Two lowercase hex digits per byte, with negative bytes formatted unsigned, so byte 10
         * gives "0a", byte -1 gives "ff", and an empty array gives "".
         */
        @JvmStatic
        fun toHexString(bytes: ByteArray): String {
            val builder = StringBuilder(bytes.size * 2)
            for (i in bytes.indices) {
                builder.append(String.format("%02x", bytes[i]))
            }
            return builder.toString()
        }

        /**
         * Validates a half-open range [startIndex, endIndex): with size 5, (0, 5) and (3, 3) pass,
         * (-1, 2) or (0, 6) throw IndexOutOfBoundsException, and (4, 2) throws
         * IllegalArgumentException.
         */
        @JvmStatic
        fun checkRange(startIndex: Int, endIndex: Int, size: Int) {
            if (startIndex < 0 || endIndex > size) {
                throw IndexOutOfBoundsException("fromIndex: $startIndex, toIndex: $endIndex, size: $size")
            }
            if (startIndex > endIndex) {
                throw IllegalArgumentException("fromIndex: $startIndex > toIndex: $endIndex")
            }
        }

        /**
         * An empty list returns before the lock, so no database is opened for it.
         */
        @JvmStatic
        fun saveLinks(list: ArrayList<DownloadTask?>) {
            if (list.size == 0) {
                return
            }
            // Same lock as loadLinks and DatabaseWriteThread; a call from here would otherwise
            // hold only the companion's lock.
            synchronized(AppHelpers::class.java) {
                updateLinkLines(list)
            }
        }

        /**
         * The field is cleared even when dismiss throws, so a later show never reuses a dead
         * dialog.
         */
        @JvmStatic
        fun dismissDialog() {
            dialog?.let {
                try {
                    it.dismiss()
                } catch (e: Throwable) {
                }
            }
            dialog = null
        }

        /**
         * Returns false on any failure, including helper construction; `database` then keeps
         * whatever value it had before, so callers must not touch it on false.
         */
        @JvmStatic
        fun openDatabase(): Boolean {
            try {
                if (sqliteHelper == null) {
                    sqliteHelper = StorageDbHelper(AppUtils.appContext, "links.sqlite3", null, 1, 2)
                }
                database = sqliteHelper!!.getWritableDatabase()
                return true
            } catch (e: Throwable) {
                return false
            }
        }

        // Errors are swallowed; the transaction is always ended and the database closed.
        @JvmStatic
        @Synchronized
        fun updateLinkLines(list: ArrayList<DownloadTask?>) {
            // Only existing rows are changed: an `_id` with no matching row updates nothing and
            // adds nothing. One ContentValues is reused and cleared after each task, and null
            // entries are skipped. An exception partway through skips setTransactionSuccessful, so
            // endTransaction rolls back every row of this batch.
            if (openDatabase()) {
                val cv = ContentValues()

                try {
                    database.beginTransaction()
                    val size = list.size
                    var index = 0
                    while (index < size) {
                        val task = list[index]
                        index++
                        if (task != null) {
                            cv.put("line", task.serialize())
                            database.update("links", cv, "_id=?", arrayOf(task.resumeOffset.toString()))
                            cv.clear()
                        }
                    }

                    database.setTransactionSuccessful()
                } catch (e: Throwable) {
                }

                try {
                    database.endTransaction()
                } catch (e: Throwable) {
                }

                try {
                    database.close()
                } catch (e: Throwable) {
                }
            }
        }

        /**
         * Reads the saved link lines back into DownloadQuery at start, in their saved priority
         * order; each row id goes to resumeOffset, which the savers use as the key.
         */
        @JvmStatic
        fun loadLinks() {
            synchronized(AppHelpers::class.java) {
                val list = ArrayList<DownloadTask>()
                if (openDatabase()) {
                    try {
                        // Rows come back in ascending `_id` order, but the sort below sets the
                        // final order through DownloadTask's own comparison. A row whose line
                        // fails to deserialize or throws is dropped without stopping the loop.
                        val cursor = database.query("links", arrayOf("_id", "line"), null, null, null, null, "_id")
                        try {
                        while (cursor.moveToNext()) {
                            val task = DownloadTask()
                            try {
                                if (task.deserialize(cursor.getString(1))) {
                                    task.resumeOffset = cursor.getLong(0)
                                    list.add(task)
                                }
                            } catch (e: Exception) {
                            }
                        }
                        } finally {
                            cursor.close()
                        }
                    } catch (e: Throwable) {
                    }
                    try {
                        database.close()
                    } catch (e: Throwable) {
                    }
                    // This runs even when the query itself threw, so DownloadQuery is then
                    // replaced by the rows read so far, possibly none. Only a failed openDatabase
                    // leaves DownloadQuery untouched.
                    java.util.Collections.sort(list)
                    DownloadQuery.clear()
                    DownloadQuery.addItems(list)
                }
            }
        }

        /**
         * Returns true only when the builder showed a dialog; callers use that result as the guard
         * before dereferencing `dialog`.
         */
        @JvmStatic
        fun showDialogSafely(builder: AlertDialog.Builder): Boolean {
            try {
                dialog = builder.show()
                return true
            } catch (e: Throwable) {
                dialog = null
                return false
            }
        }

        /**
         * Does nothing when there is no live MainActivity or it is finishing, and also for any num
         * outside 1..8. Every case returns right after its own show attempt.
         */
        @JvmStatic
        fun showDialog(num: Int) {
            val activity1 = MainActivity.instance
            if (activity1 != null && !activity1.isFinishing()) {
                val builder = AlertDialog.Builder(activity1)
                builder.setCancelable(true)
                when (num) {
                    1 -> {
                        val items = arrayOf<CharSequence>(
                            AppUtils.getStringSafe(R.string.start_all_action),
                            AppUtils.getStringSafe(R.string.stop_all_action),
                            AppUtils.getStringSafe(R.string.clear_all)
                        )
                        val clearItems = arrayOf<CharSequence>(
                            AppUtils.getStringSafe(R.string.clear_all),
                            AppUtils.getStringSafe(R.string.clear_failed),
                            AppUtils.getStringSafe(R.string.clear_completed)
                        )
                        // Both item lists go to the same DialogClickListener(3), so the listener
                        // receives the same item indexes whichever list is shown.
                        builder.setItems(if (MainActivity.fullFlag != 0) clearItems else items, DialogClickListener(3))
                        showDialogSafely(builder)
                        return
                    }

                    2 -> {
                        builder.setMessage(R.string.stop_downloads)
                        builder.setPositiveButton(R.string.okay, DialogClickListener(4))
                        builder.setNegativeButton(R.string.canc, DialogClickListener(5))
                        if (showDialogSafely(builder)) {
                            val textView = dialog!!.findViewById<TextView>(android.R.id.message)
                            // Gravity 17 is Gravity.CENTER, which centers the message text; the
                            // view lookup may return null, hence the safe call.
                            textView?.gravity = 17
                        }
                        return
                    }
                    3 -> {
                        builder.setMessage(R.string.remove_download_question)
                        builder.setNeutralButton(R.string.with_file, DialogButtonListener(9))
                        builder.setPositiveButton(R.string.ok, DialogClickListener(6))
                        builder.setNegativeButton(R.string.canc, DialogButtonListener(10))
                        if (showDialogSafely(builder)) {
                            val textView = dialog!!.findViewById<TextView>(android.R.id.message)
                            textView?.gravity = 17
                        }
                        return
                    }
                    4 -> {
                        builder.setMessage(R.string.restart_download)
                        builder.setPositiveButton(R.string.okay, DialogButtonListener(11))
                        builder.setNegativeButton(R.string.canc, DialogButtonListener(12))
                        if (showDialogSafely(builder)) {
                            val textView = dialog!!.findViewById<TextView>(android.R.id.message)
                            textView?.gravity = 17
                        }
                        return
                    }
                    5 -> {
                        // When the filtered list for the current fullFlag and typeFilter is empty,
                        // no dialog is shown.
                        if (DownloadQuery.filter(MainActivity.fullFlag, MainActivity.typeFilter, null as String?).isEmpty()) {
                            return
                        }

                        builder.setMessage(R.string.clear_list_question)
                        builder.setPositiveButton(
                            R.string.okay,
                            DialogButtonListener(13)
                        )
                        builder.setNegativeButton(R.string.canc, DialogButtonListener(14))
                        if (showDialogSafely(builder)) {
                            val textView2 = dialog!!.findViewById<TextView>(android.R.id.message)
                            textView2?.gravity = 17
                        }
                        return
                    }

                    6 -> {
                        val defaultBrowser = SettingsPref.autoOpenWebBrowser
                        val edit = DialogHolder.getPreferences(AppUtils.appContext).edit()
                        // The preference is written before the dialog is built, so it is stored
                        // even if the show fails.
                        edit.putInt("RATE_APP1", 9).apply()
                        val inflate = activity1.getLayoutInflater().inflate(R.layout.item_rating, null)
                        val rateBar = inflate.findViewById<RatingBar>(R.id.rate_bar)
                        rateBar!!.setOnRatingBarChangeListener(RatingChangeListener())
                        builder.setView(inflate)
                        builder.setTitle(R.string.rate_this_app)
                        builder.setNegativeButton(R.string.close_and_never_show, DialogButtonListener(15))
                        showDialogSafely(builder)
                        return
                    }

                    7 -> {
                        builder.setMessage(R.string.stop_running_downloads_and_exit)
                        builder.setPositiveButton(R.string.okay, DialogButtonListener(16))
                        builder.setNegativeButton(R.string.canc, DialogButtonListener(6))
                        if (showDialogSafely(builder)) {
                            val textView = dialog!!.findViewById<TextView>(android.R.id.message)
                            textView?.gravity = 17
                        }
                        return
                    }
                    8 -> {
                        // The message depends on whether any task has status 1 according to
                        // DownloadQuery.countByStatus.
                        val message = if (DownloadQuery.countByStatus(1) != 0) R.string.exit_confirm_with_downloads else R.string.exit_confirm_message
                        builder.setMessage(message)
                        builder.setPositiveButton(R.string.exit_confirm_exit, DialogButtonListener(7))
                        builder.setNegativeButton(R.string.exit_confirm_stay, DialogButtonListener(8))
                        if (showDialogSafely(builder)) {
                            val msgView = dialog!!.findViewById<TextView>(android.R.id.message)
                            msgView?.gravity = 17

                            // Buttons -1 and -2 are DialogInterface.BUTTON_POSITIVE and
                            // BUTTON_NEGATIVE. MainActivity.instance is read again for each
                            // button, and a button is left uncolored when it is null.
                            val positive = dialog!!.getButton(-1)
                            val negative = dialog!!.getButton(-2)

                            if (positive != null) {
                                val activity2 = MainActivity.instance
                                if (activity2 != null) {
                                    val colorStateList = ColorUtils.positiveButtonColor(activity2.getResources(), activity2.getTheme())
                                    positive.setTextColor(colorStateList)
                                }
                            }
                            if (negative != null) {
                                val activity2 = MainActivity.instance
                                if (activity2 != null) {
                                    val colorStateList = ColorUtils.negativeButtonColor(activity2.getResources(), activity2.getTheme())
                                    negative.setTextColor(colorStateList)
                                }
                            }
                        }
                        return
                    }
                }
            }
        }

        // Compares ASCII letters without regard to case
        @JvmStatic
        fun equalsIgnoreCase(a: String, b: String): Boolean {
            val length: Int = a.length
            if (a === b) {
                return true
            }
            if (length != b.length) {
                return false
            }
            var index: Int = 0
            while (index < length) {
                val charA: Char = a.get(index)
                val charB: Char = b.get(index)
                if (charA != charB) {
                    val folded = ((charA.code or 0x20) - 97).toChar()
                    if (folded >= '\u001a' || folded != ((charB.code or 0x20) - 97).toChar()) {
                        return false
                    }
                }
                index++
            }
            return true
        }

        // Flips ASCII A-Z to lower case
        @JvmStatic
        fun toLowerAscii(string: String): String {
            val length = string.length
            for (i in 0 until length) {
                val char = string[i]
                if (char >= 'A' && char <= 'Z') {
                    // The copy starts only at the first uppercase letter, so a string with none
                    // comes back as the same instance. XOR with 0x20 turns 'A' (65) into 'a' (97).
                    val c = string.toCharArray()
                    var index = i
                    while (index < length) {
                        val ch = c[index]
                        if (ch >= 'A' && ch <= 'Z') {
                            c[index] = (ch.code xor 0x20).toChar()
                        }
                        index++
                    }

                    return String(c)
                }
            }
            return string
        }

        // Flips ASCII a-z to upper case
        @JvmStatic
        fun toUpperAscii(string: String): String {
            val length = string.length
            for (i in 0 until length) {
                val char = string[i]
                if (char >= 'a' && char <= 'z') {
                    // Mirrors toLowerAscii: no copy is made unless a lowercase letter exists, and
                    // XOR 0x20 turns 'a' (97) into 'A' (65).
                    val c = string.toCharArray()
                    var index = i
                    while (index < length) {
                        val ch = c[index]
                        if (ch >= 'a' && ch <= 'z') {
                            c[index] = (ch.code xor 0x20).toChar()
                        }
                        index++
                    }

                    return String(c)
                }
            }
            return string
        }

        /**
         * An IntArray is widened into a new LongArray, a LongArray is returned as the same
         * instance, and any other Serializable gives null.
         */
        @JvmStatic
        fun toLongArray(collection: Serializable): LongArray? {
            return if (collection is IntArray) {
                val array = collection
                val longArray = LongArray(array.size)

                for (i in array.indices) {
                    longArray[i] = array[i].toLong()
                }

                longArray
            } else if (collection is LongArray) {
                collection
            } else {
                null
            }
        }

        /**
         * For example, "path(M 0 0)" matches "path"; the check is only on the prefix and the
         * trailing ')', not on the contents.
         */
        @JvmStatic
        fun isFunctionCall(value: String, functionName: String) = value.startsWith("$functionName(") && value.endsWith(")")

        /**
         * Only a decimal integer value is accepted; a hex integer, a reference that does not
         * resolve to TYPE_INT_DEC, or an unresolved attribute all yield defaultValue.
         */
        @JvmStatic
        fun getIntAttribute(context: Context, attributeId: Int, defaultValue: Int): Int {
            val styleAttribute = MaterialAttributes.resolve(context, attributeId)

            return if (styleAttribute != null && styleAttribute.type == TypedValue.TYPE_INT_DEC) {
                styleAttribute.data
            } else defaultValue
        }

        /**
         * Returns 0 when the attribute cannot be resolved in the context's theme.
         */
        @JvmStatic
        fun resolveAttributeResourceId(context: Context, attributeId: Int): Int {
            val typedValue = TypedValue()
            return if (context.theme.resolveAttribute(attributeId, typedValue, true)) typedValue.resourceId else 0
        }

        /**
         * An unresolved attribute returns defaultInterpolator, and any other non-string type
         * throws IllegalArgumentException. A string that is neither cubic-bezier(...) nor
         * path(...) is treated as an interpolator resource and loaded through its resourceId.
         */
        @JvmStatic
        fun resolveMotionEasing(context: Context, attributeId: Int, defaultInterpolator: TimeInterpolator): TimeInterpolator {
            val typedValue = TypedValue()

            if (!context.theme.resolveAttribute(attributeId, typedValue, true)) {
                return defaultInterpolator
            }

            require(typedValue.type == TypedValue.TYPE_STRING) {
                "Motion easing theme attribute must be an @interpolator resource for ?attr/motionEasing*Interpolator attributes or a string for ?attr/motionEasing* attributes."
            }

            val text: CharSequence? = typedValue.string
            val value = text.toString()

            return if (isFunctionCall(value, "cubic-bezier") || isFunctionCall(value, "path")) {
                if (isFunctionCall(value, "cubic-bezier")) {
                    // The 13 skipped characters are "cubic-bezier(" and the last one is ')'. For
                    // example, "cubic-bezier(0.2,0,0,1)" yields "0.2,0,0,1", which splits into 4
                    // parts that become x1, y1, x2 and y2.
                    val controlPoints = Pattern.compile(",")
                        .split(value.substring("cubic-bezier".length + 1, value.length - 1))

                    require(controlPoints.size == 4) {
                        "Motion easing theme attribute must have 4 control points if using bezier curve format; instead got: ${controlPoints.size}"
                    }

                    PathInterpolatorCompat.create(
                        parseControlPoint(controlPoints, 0),
                        parseControlPoint(controlPoints, 1),
                        parseControlPoint(controlPoints, 2),
                        parseControlPoint(controlPoints, 3)
                    )
                } else if (isFunctionCall(value, "path")) {
                    val path = value.substring("path".length + 1, value.length - 1)
                    PathInterpolatorCompat.create(PathParser.createPathFromPathData(path))
                } else {
                    throw IllegalArgumentException("Invalid motion easing type: $value")
                }
            } else {
                AnimationUtils.loadInterpolator(context, typedValue.resourceId)
            }
        }

        /**
         * A part that is not a number throws NumberFormatException from toFloat. The range check
         * is inclusive, so 0 and 1 pass while 1.1 throws.
         */
        @JvmStatic
        fun parseControlPoint(controlPoints: Array<String>, index: Int): Float {
            val value = controlPoints[index].toFloat()

            if (value < 0f || value > 1f) {
                throw IllegalArgumentException("Motion easing control point value must be between 0 and 1; instead got: $value")
            }

            return value
        }

        /**
         * A null closeable is ignored. With no source exception, a close failure propagates to the
         * caller; otherwise it is attached to the source exception as suppressed, and the source
         * is left for the caller to rethrow.
         */
        @JvmStatic
        fun closeQuietly(closeable: Closeable?, sourceException: Throwable?) {
            if (closeable != null) {
                if (sourceException == null) {
                    closeable.close()
                } else {
                    try {
                        closeable.close()
                    } catch (closeException: Throwable) {
                        sourceException.addSuppressed(closeException)
                    }
                }
            }
        }

        /**
         * The theme is light only when isLightTheme resolves to a nonzero value. Each branch then
         * picks one of two styles depending on whether getContrastingColor returns white, and it
         * can throw the same IllegalArgumentException as that method.
         */
        @JvmStatic
        fun getMediaRouterTheme(context: ContextThemeWrapper): Int {
            val value = TypedValue()
            val isLightTheme = context.theme.resolveAttribute(R.attr.isLightTheme, value, true) &&
                    value.data != 0

            return if (isLightTheme) {
                if (getContrastingColor(context) == -0x22000000) R.style.Theme_MediaRouter_Light
                else R.style.Theme_MediaRouter_Light_DarkControlPanel
            } else {
                if (getContrastingColor(context) == -0x22000000) R.style.Theme_MediaRouter_LightControlPanel
                else R.style.Theme_MediaRouter
            }
        }

        @JvmStatic
        fun getContrastingColor(context: Context): Int {
            val value = TypedValue()
            context.theme.resolveAttribute(R.attr.colorPrimary, value, true)
            // A color resource is read through Resources, otherwise the raw data is used. If
            // colorPrimary does not resolve at all, data stays 0, its alpha is 0, and the check
            // below throws.
            val colorPrimary =
                if (value.resourceId != 0) context.resources.getColor(value.resourceId) else value.data

            if (Color.alpha(colorPrimary) != 255) {
                throw IllegalArgumentException("background can not be translucent: #" + Integer.toHexString(colorPrimary))
            }
            // Contrast ratio of white text on the primary color
            val foreground = if (Color.alpha(Color.WHITE) < 255) ColorMath.compositeColors(Color.WHITE, colorPrimary) else Color.WHITE
            val foregroundLuminance = ColorMath.calculateLuminance(foreground) + 0.05
            val backgroundLuminance = ColorMath.calculateLuminance(colorPrimary) + 0.05

            // Contrast ratio is (lighter + 0.05) / (darker + 0.05). A black primary gives 1.05 /
            // 0.05 = 21, which is at least 3, so the result is white. A white primary gives 1.05 /
            // 1.05 = 1, so -0x22000000 is returned.
            return if (Math.max(foregroundLuminance, backgroundLuminance) / Math.min(foregroundLuminance, backgroundLuminance) >= 3.0) Color.WHITE
            else -0x22000000
        }
    }

    /**
     * The only member that subclasses must supply; none of the companion's helpers call it.
     */
    abstract fun writeRange(array: Array<Any?>, start: Int, end: Int)
}
