package app.core

import android.content.Context
import android.content.res.XmlResourceParser
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.SparseArray
import android.util.Xml
import android.view.View
import android.view.ViewGroup
import android.widget.EditText

import androidx.emoji2.text.m_2
import androidx.lifecycle.a0_2
import androidx.lifecycle.b0_2
import androidx.recyclerview.widget.n1_2
import androidx.work.impl.WorkDatabase_Impl
import androidx.work.t_2
import androidx.work.v_2
import androidx.work.w_2

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.obdefen.manager.browser.BrowserActivity

import app.action2.TaskRunnable
import app.browser.ViewHelper
import app.browser.ui.HistoryListener
import app.cache.CachedValue
import app.cache.TypeCache
import app.callback.UiCallback
import app.constraint.ConstraintEntry
import app.constraint.ConstraintSetData
import app.constraint.CustomAttributes
import app.di.BlocklistListener
import app.di.InstanceProvider
import app.download.DownloadListener2
import app.drawer.FilterType
import app.executor.TaskExecutor
import app.extractor.ExtractorConfig
import app.extractor.ExtractorScript
import app.function.SuspendAction
import app.future.ResultFuture
import app.graphics.InsetValues
import app.insets.InsetsListener
import app.insets.WindowInsetsState
import app.installer.SqlUtil
import app.provider.IndexedFactory
import app.reflect.SourceBase
import app.scheduler.Scheduler
import app.scheduler.SchedulerMode
import app.scheduler.WorkStore
import app.serial.TypeHandler
import app.text.EditTextWatcher
import app.text.WatcherEditableFactory

import java.io.IOException
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

import org.json.JSONObject
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

/** A single, reusable holder for all the data types and parsing logic. */
class Holder(@JvmField val type: Int) : TypeCache, InsetsListener, HistoryListener,
    w_2, BlocklistListener {
    /**
     * Each constructor sets its own type code and fills first and second with values whose types
     * depend on that code; every method below casts them to the types its constructor stored.
     */
    companion object {
        /** Parses a JSON object into a sites container. */
        fun fromJson(json: JSONObject): Holder {
            // Both lists are created before parsing, so a failure part way through still returns
            // usable lists holding the entries read before it.
            val holder = Holder(10)
            holder.first = ArrayList<ExtractorConfig>()
            holder.second = ArrayList<ExtractorScript>()

            try {
                json.optInt("version", 1)
                json.optString("last_modified", "")

                val sitesArray = json.optJSONArray("sites")
                sitesArray?.let {
                    for (i in 0 until it.length()) {
                        val siteObj = it.getJSONObject(i)
                        (holder.first as ArrayList<ExtractorConfig>).add(ExtractorConfig.fromJson(siteObj))
                    }
                }

                val hostingsArray = json.optJSONArray("hostings")
                hostingsArray?.let {
                    for (i in 0 until it.length()) {
                        val hostingObj = it.getJSONObject(i)
                        (holder.second as ArrayList<ExtractorScript>).add(ExtractorScript.fromJson(hostingObj))
                    }
                }
            } catch (e: Exception) {
                // Any parse error is only logged, so malformed input yields a partly filled or
                // empty holder rather than an exception.
                e.printStackTrace()
            }

            return holder
        }
    }

    @JvmField
    var first: Any? = null

    @JvmField
    var second: Any? = null

    constructor(type: Int, first: Any?, second: Any?) : this(type) {
        this.first = first
        this.second = second
    }

    constructor(callback: UiCallback) : this(3) {
        // The handler is bound to the main looper, so whatever is posted through it runs on the UI
        // thread, whichever thread built this holder.
        second = Handler(Looper.getMainLooper())
        first = callback
    }

    constructor(attrs: WorkDatabase_Impl) : this(0) {
        first = attrs
        second = ActionHandler(attrs, 3)
    }

    constructor() : this(11) {
        first = b0_2()
        second = ResultFuture()
        // Publishing a state here goes through setState, so the future in second is wired up
        // before the first update arrives.
        setState(w_2.b0_3)
    }

    constructor(action: SuspendAction) : this(5) {
        first = action
        second = ConcurrentHashMap<Any, Any>()
    }

    constructor(positions: ArrayList<Int>, context: ArrayList<Float>) : this(4) {
        // The float list must be at least as long as the int list, or the copy loop throws
        // IndexOutOfBoundsException.
        val size = positions.size
        val context1 = IntArray(size)
        val positions1 = FloatArray(size)
        first = context1
        second = positions1
        for (i in 0 until size) {
            context1[i] = positions[i]
            positions1[i] = context[i]
        }
    }

    constructor(context: Int, positions: Int) : this(4) {
        val intArray = IntArray(2)
        intArray[0] = context
        intArray[1] = positions

        val floatArray = FloatArray(2)
        // Two values get stops at 0 and 1, with the first value at 0 and the second at 1.
        floatArray[0] = 0f
        floatArray[1] = 1f

        first = intArray
        second = floatArray
    }

    constructor(ourLower: Int, ourUpper: Int, third: Int) : this(4) {
        val intArray = IntArray(3)
        intArray[0] = ourLower
        intArray[1] = ourUpper
        intArray[2] = third

        val floatArray = FloatArray(3)
        // Three values get evenly spaced stops at 0, 0.5 and 1.
        floatArray[0] = 0f
        floatArray[1] = .5f
        floatArray[2] = 1f

        first = intArray
        second = floatArray
    }

    constructor(holder: EditText) : this(6) {
        first = holder

        val factory = EditTextWatcher(holder)
        second = factory
        holder.addTextChangedListener(factory)

        // Double-checked locking: every holder of this type shares one factory, and it is built
        // once even when several fields are set up at the same time.
        if (WatcherEditableFactory.instance == null) {
            synchronized(WatcherEditableFactory.LOCK) {
                if (WatcherEditableFactory.instance == null) {
                    val editableFactory = WatcherEditableFactory()
                    try {
                        // Looked up with initialize set to false, so the class is not initialized
                        // here; if the lookup fails the shared factory is still installed without
                        // it.
                        WatcherEditableFactory.watcherClass = Class.forName(
                            "android.text.DynamicLayout\$ChangeWatcher",
                            false,
                            WatcherEditableFactory::class.java.classLoader
                        )
                    } catch (t: Throwable) {
                        // the watcher class is optional
                    }
                    WatcherEditableFactory.instance = editableFactory
                }
            }
        }
        holder.setEditableFactory(WatcherEditableFactory.instance)
    }

    constructor(activity: BrowserActivity, list: ArrayList<*>) : this(9) {
        second = activity
        first = list
    }

    // HistoryListener
    override fun onUpdated() {
        (second as BrowserActivity).runOnUiThread(TaskRunnable(4, this, (first as ArrayList<*>)))
    }

    /**
     * Returns the cached value for the class of [extractor], creating it with the stored
     * factory on first use and keeping whichever entry was stored first.
     */
    @Suppress("UNCHECKED_CAST")
    override fun lookup(extractor: SourceBase): TypeHandler? {
        // ConcurrentHashMap cannot store null values, so each result is wrapped in a CachedValue;
        // a null handler is cached too and the factory is not called again for that class.
        val cache = second as ConcurrentHashMap<Any, Any>
        val key = SqlUtil.javaClassOf(extractor)
        val existing = cache[key]

        if (existing == null) {
            val factory = first as SuspendAction
            val newEntry = CachedValue(factory.invoke(extractor) as TypeHandler?)
            // Two threads can both run the factory for the same class; putIfAbsent keeps the first
            // entry stored, and both callers return that one.
            val declaredSign = cache.putIfAbsent(key, newEntry)
            val entry = declaredSign ?: newEntry
            return (entry as CachedValue).value
        }

        return (existing as CachedValue).value
    }

    // HistoryListener
    override fun onListUpdated(list: List<*>) {
        (second as BrowserActivity).runOnUiThread(
            m_2(
                this,
                list,
                (first as ArrayList<*>),
                24
            )
        )
    }

    /** Resets all indices to -1 and drops the item list. */
    fun reset() {
        (first as IntArray?)?.fill(-1)
        // In the index array, -1 marks an empty slot.
        second = null
    }

    /** Ensures internal arrays can hold at least [maxId] items. */
    fun ensureCapacity(maxId: Int) {
        val currentMap = first as IntArray?
        if (currentMap == null) {
            // The first array holds at least 11 slots: maxId 4 gives 11, maxId 40 gives 41.
            val initialSize = maxOf(maxId, 10) + 1
            val newMap = IntArray(initialSize)
            first = newMap
            newMap.fill(-1)
        } else if (maxId >= currentMap.size) {
            var newSize = currentMap.size
            // The size doubles until maxId fits: size 11 with maxId 30 grows 11 to 22 to 44.
            while (newSize <= maxId) newSize *= 2
            val newArr = currentMap.copyOf(newSize)
            first = newArr
            // Only the new tail is set to -1; existing entries keep their values.
            newArr.fill(-1, currentMap.size, newArr.size)
        }
    }

    /** Applies the system bar insets to the sheet's padding and margins. */
    override fun onApplyInsets(view: View, windowInsetsImpl: WindowInsetsState): WindowInsetsState {
        val window = first as DownloadListener2
        val diffDays = second as FilterType

        val minWidth = diffDays.start
        val minHeight = diffDays.end
        val diff = diffDays.bottom

        val impl = windowInsetsImpl.impl
        val max_min = impl.getInsets(7)
        val mask = impl.getInsets(32)
        val start = max_min.left
        val end = max_min.right

        val sheet = window.behavior as BottomSheetBehavior<*>
        val maxSize = max_min.top
        // Only the top inset is handed to the sheet; the left and right insets go to the padding
        // and margins below.
        sheet.w = maxSize

        val isLayout = ViewHelper.isRtl(view)
        var bottom = view.paddingBottom
        var conditions = view.paddingLeft
        var right = view.paddingRight

        if (sheet.o) {
            sheet.v = windowInsetsImpl.systemWindowInsetBottom()
            bottom = sheet.v + diff
        }
        if (sheet.p) {
            // In RTL the left edge is the end edge, so it takes the end base value. With start 16
            // and a left inset of 24, the LTR left padding is 40.
            val layoutLeft = if (isLayout) minHeight else minWidth
            conditions = layoutLeft + start
        }
        if (sheet.q) {
            val layoutRight = if (isLayout.not()) minHeight else minWidth
            right = layoutRight + end
        }

        // Layout params are reassigned only when a margin actually changed, which avoids asking
        // for a new layout on every insets pass.
        var hasChanges = false
        val layoutParams = view.layoutParams as ViewGroup.MarginLayoutParams

        if (sheet.s && (layoutParams.leftMargin != start)) {
            layoutParams.leftMargin = start
            hasChanges = true
        }
        if (sheet.t && (layoutParams.rightMargin != end)) {
            layoutParams.rightMargin = end
            hasChanges = true
        }
        if (sheet.u && (layoutParams.topMargin != maxSize)) {
            layoutParams.topMargin = maxSize
            hasChanges = true
        }
        if (hasChanges) view.layoutParams = layoutParams
        view.setPadding(conditions, view.paddingTop, right, bottom)

        val isInit = window.handlesGestureInsets
        if (isInit) {
            sheet.m = mask.bottom
        }

        if (sheet.o || isInit) {
            sheet.O()
        }
        return windowInsetsImpl
    }

    /** Finds a hosting script by matching a substring in the target URL. */
    fun findHostingForUrl(targetUrl: String?): ExtractorScript? {
        // A null URL matches no hosting.
        if (targetUrl == null) return null
        // Matching ignores case and uses the default locale. Any occurrence of a domain anywhere
        // in the URL counts, and the first script in list order wins.
        val lowerCaseUrl = targetUrl.lowercase(Locale.getDefault())
        val scripts = second as ArrayList<ExtractorScript>
        for (script in scripts) {
            for (domain in script.domains) {
                val lowerDomain = (domain as String).lowercase(Locale.getDefault())
                if (lowerCaseUrl.contains(lowerDomain)) return script
            }
        }
        return null
    }

    override fun get(): Any {
        val primary = IndexedFactory(29)
        val secondary = IndexedFactory(28)
        // The store is taken from the first provider on every call, so each call builds a new
        // Scheduler; the second provider is passed on without being resolved.
        val instance1 = (first as InstanceProvider).get()
        val provider = second as InstanceProvider
        val store = instance1 as WorkStore
        return Scheduler(
            primary,
            secondary,
            SchedulerMode.INSTANCE,
            store,
            provider
        )
    }

    /** Finds a site config by matching a substring in the target URL. */
    fun findSiteForUrl(targetUrl: String): ExtractorConfig? {
        // Same matching rules as findHostingForUrl, but here the URL must not be null.
        val lowerCaseUrl = targetUrl.lowercase(Locale.getDefault())
        val sites = first as ArrayList<ExtractorConfig>
        for (site in sites) {
            for (domain in site.domains) {
                val lowerDomain = (domain as String).lowercase(Locale.getDefault())
                if (lowerCaseUrl.contains(lowerDomain)) return site
            }
        }
        return null
    }

    /** Publishes [state] and completes the future when it reports success or failure. */
    fun setState(state: ConstraintFlags) {
        val current = first as b0_2

        var postNeeded: Boolean
        // The check and the replacement happen under one lock, so only the writer that replaces
        // the a0_2.k value posts; writes that replace any other value post nothing.
        synchronized(current.a) {
            postNeeded = current.f === a0_2.k
            current.f = state
        }
        if (postNeeded) {
            TaskExecutor.getInstance().postToMainThread(current.j)
        }

        // Only v_2 and t_2 complete the future; any other state leaves it pending.
        if (state is v_2) {
            val processor = second as ResultFuture
            processor.set(state)
        } else if (state is t_2) {
            (second as ResultFuture).setException(state.f)
        }
    }

    /** Handles insertions in the data set. */
    fun onRangeInserted(positionStart: Int, itemCount: Int) {
        val mp = first as IntArray?
        if (mp != null && positionStart < mp.size) {
            // Example: positionStart 2 and itemCount 3 move the entries from index 2 up to index 5
            // and set slots 2 to 4 to -1. Entries pushed past the array end are lost.
            val oldKey = positionStart + itemCount
            ensureCapacity(oldKey)
            val itemArray = first as IntArray
            System.arraycopy(
                itemArray,
                positionStart,
                itemArray,
                oldKey,
                itemArray.size - positionStart - itemCount
            )
            itemArray.fill(-1, positionStart, oldKey)
            val list = second as ArrayList<n1_2>?
            if (list != null) {
                // Entries at or after the insert point move up by itemCount, so an entry at 4
                // moves to 7 in the example above.
                for (i in (list.size - 1) downTo 0) {
                    val info = (second as ArrayList<n1_2>)[i]
                    val srcPos = info.a
                    if (srcPos >= positionStart) {
                        info.a = srcPos + itemCount
                    }
                }
            }
        }
    }

    /** Handles removals from the data set. */
    fun onRangeRemoved(positionStart: Int, itemCount: Int) {
        val mp = first as IntArray?
        if (mp != null && positionStart < mp.size) {
            val key = positionStart + itemCount
            // This makes the array longer than key, so the copy below has a non-negative length of
            // size minus key.
            ensureCapacity(key)
            val itemArray = first as IntArray
            System.arraycopy(itemArray, key, itemArray, positionStart, itemArray.size - positionStart - itemCount)
            // The last itemCount slots are left empty once the remaining entries move down.
            itemArray.fill(-1, itemArray.size - itemCount, itemArray.size)
            val list = second as ArrayList<n1_2>?
            if (list != null) {
                // The loop runs backwards so removeAt does not skip the element that moves into
                // the freed index.
                for (i in (list.size - 1) downTo 0) {
                    val info = (second as ArrayList<n1_2>)[i]
                    val srcPos = info.a
                    if (srcPos >= positionStart) {
                        // Entries inside the removed range are dropped. Later ones move down: with
                        // positionStart 2 and itemCount 3, an entry at 7 becomes 4.
                        if (srcPos < key) {
                            (second as ArrayList<n1_2>).removeAt(i)
                        } else {
                            info.a = srcPos - itemCount
                        }
                    }
                }
            }
        }
    }

    /**
     * Parses a constraint set from [parser] and stores it under the id given by the
     * first "id" attribute.
     */
    fun loadConstraintSet(context: Context, parser: XmlResourceParser) {
        val constraintSet = ConstraintSetData()
        val attributeCount = parser.attributeCount
        for (i in 0 until attributeCount) {
            val attribute = parser.getAttributeName(i)
            val value = parser.getAttributeValue(i)
            if (attribute != null && value != null && "id" == attribute) {
                var id = -1
                // A reference such as "@+id/name" is resolved by the part after the slash.
                if (value.contains("/")) {
                    id = context.resources.getIdentifier(
                        value.substring(value.indexOf('/') + 1),
                        "id",
                        context.packageName
                    )
                }
                if (id == -1) {
                    // Without a slash, everything after the first character is parsed as a number;
                    // text that is not a number throws NumberFormatException.
                    if (value.length > 1) {
                        id = value.substring(1).toInt()
                    } else {
                        Log.e("ConstraintLayoutStates", "error in parsing id")
                    }
                }
                try {
                    var eventType = parser.eventType
                    var constraint: ConstraintEntry? = null
                    // Parsing starts at the parser's current position and ends at the closing
                    // constraintset tag or the end of the document.
                    parsing@ while (eventType != XmlPullParser.END_DOCUMENT) {
                        when (eventType) {
                            XmlPullParser.START_DOCUMENT -> parser.name
                            XmlPullParser.START_TAG -> {
                                when (parser.name) {
                                    "Constraint" -> {
                                        constraint = ConstraintSetData.createConstraint(
                                            context,
                                            Xml.asAttributeSet(parser),
                                            false
                                        )
                                    }

                                    "Barrier" -> {
                                        constraint = ConstraintSetData.createConstraint(
                                            context,
                                            Xml.asAttributeSet(parser),
                                            false
                                        )
                                        constraint.layout.helperType = 1
                                    }

                                    "Guideline" -> {
                                        constraint = ConstraintSetData.createConstraint(
                                            context,
                                            Xml.asAttributeSet(parser),
                                            false
                                        )
                                        constraint.layout.isGuideline = true
                                    }

                                    "ConstraintOverride" -> {
                                        constraint = ConstraintSetData.createConstraint(
                                            context,
                                            Xml.asAttributeSet(parser),
                                            true
                                        )
                                    }

                                    "Motion" -> {
                                        // Child tags change the open constraint, so they are only
                                        // valid between its start and end tags.
                                        if (constraint == null) throw RuntimeException(
                                            "XML parser error must be within a Constraint " + parser.lineNumber
                                        )
                                        constraint.motion.fillFromAttributes(context, Xml.asAttributeSet(parser))
                                    }

                                    "Transform" -> {
                                        if (constraint == null) throw RuntimeException(
                                            "XML parser error must be within a Constraint " + parser.lineNumber
                                        )
                                        constraint.transform.fillFromAttributes(context, Xml.asAttributeSet(parser))
                                    }

                                    "PropertySet" -> {
                                        if (constraint == null) throw RuntimeException(
                                            "XML parser error must be within a Constraint " + parser.lineNumber
                                        )
                                        constraint.propertySet.fillFromAttributes(context, Xml.asAttributeSet(parser))
                                    }

                                    "CustomAttribute", "CustomMethod" -> {
                                        if (constraint == null)
                                            throw RuntimeException(
                                                "XML parser error must be within a Constraint " + parser.lineNumber
                                            )
                                        CustomAttributes.parse(context, parser, constraint.customAttributes)
                                    }

                                    "Layout" -> {
                                        if (constraint == null)
                                            throw RuntimeException(
                                                "XML parser error must be within a Constraint " + parser.lineNumber
                                            )
                                        constraint.layout.fillFromAttributes(context, Xml.asAttributeSet(parser))
                                    }
                                }
                            }

                            XmlPullParser.END_TAG -> {
                                when (parser.name.lowercase(Locale.ROOT)) {
                                    "guideline", "constraint", "constraintoverride" -> {
                                        // The constraint is stored under its own view id when its
                                        // tag closes, and cleared so stray child tags fail.
                                        constraintSet.constraints.put(constraint!!.viewId, constraint)
                                        constraint = null
                                    }

                                    // stop parsing when the set finishes
                                    "constraintset" -> break@parsing
                                }
                            }
                        }
                        eventType = parser.next()
                    }
                } catch (e: XmlPullParserException) {
                    e.printStackTrace()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
                (second as SparseArray<Any>).put(id, constraintSet)
                // Only the first "id" attribute is used; any later attributes are not read.
                return
            }
        }
    }

    override fun toString(): String {
        return when (type) {
            // Only type 8 has its own text; every other type uses the default object string.
            8 -> "Bounds{lower=${first as InsetValues} upper=${second as InsetValues}}"
            else -> super.toString()
        }
    }
}
