/*
 * Keeps two untyped slots, first and second, whose contents depend on the type tag each
 * constructor sets. Type 10, built by fromJson, holds site configs and hosting scripts for the URL
 * lookups. Type 4 holds parallel int and float arrays, and type 9 pairs a browser activity with a
 * list and forwards history callbacks to its UI thread. Every method casts the slots directly, so
 * it must only be called on a holder of the matching shape.
 */
package app.core

import com.obdefen.manager.browser.BrowserActivity

import androidx.core.graphics.Insets
import androidx.emoji2.text.m_2

import app.action2.TaskRunnable
import app.browser.ui.HistoryListener
import app.extractor.ExtractorConfig
import app.extractor.ExtractorScript

import java.util.Locale

import org.json.JSONObject

/** A single, reusable holder for all the data types and parsing logic. */
class Holder(@JvmField val type: Int) : HistoryListener {
    companion object {
        /** Parses a JSON object into a sites container. */
        @JvmStatic
        fun fromJson(json: JSONObject): Holder {
            // Both lists are created before parsing, so a type 10 holder never has null slots,
            // even when the JSON has no arrays.
            val holder = Holder(10)
            holder.first = ArrayList<ExtractorConfig>()
            holder.second = ArrayList<ExtractorScript>()

            // Any failure, such as a non-object array entry, stops parsing at that point. Entries
            // added so far stay in the lists, and the holder is still returned.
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

    /**
     * Copies the boxed lists into primitive arrays, with the ints in first and the floats in
     * second. The float list must be at least as long as the int list or the loop throws, and any
     * extra floats are ignored.
     */
    constructor(positions: ArrayList<Int>, context: ArrayList<Float>) : this(4) {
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

    /**
     * The two ints are paired with the fixed fractions 0 and 1.
     */
    constructor(context: Int, positions: Int) : this(4) {
        val intArray = IntArray(2)
        intArray[0] = context
        intArray[1] = positions

        val floatArray = FloatArray(2)
        floatArray[0] = 0f
        floatArray[1] = 1f

        first = intArray
        second = floatArray
    }

    /**
     * Same layout with three ints, paired with 0, 0.5 and 1.
     */
    constructor(ourLower: Int, ourUpper: Int, third: Int) : this(4) {
        val intArray = IntArray(3)
        intArray[0] = ourLower
        intArray[1] = ourUpper
        intArray[2] = third

        val floatArray = FloatArray(3)
        floatArray[0] = 0f
        floatArray[1] = .5f
        floatArray[2] = 1f

        first = intArray
        second = floatArray
    }

    constructor(activity: BrowserActivity, list: ArrayList<*>) : this(9) {
        second = activity
        first = list
    }

    // HistoryListener
    override fun onHistoryChanged() {
        (second as BrowserActivity).runOnUiThread(TaskRunnable(4, this, (first as ArrayList<*>)))
    }

    // HistoryListener
    override fun onListUpdated(list: List<*>?) {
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
        // Only the int table is refilled with -1. Second is dropped, so any item list must be set
        // again before use.
        second = null
    }

    /** Ensures internal arrays can hold at least [maxId] items. */
    fun ensureCapacity(maxId: Int) {
        val currentMap = first as IntArray?
        if (currentMap == null) {
            // With no table yet, at least 11 slots are made: maxId 5 gives max(5, 10) + 1 = 11,
            // all set to -1.
            val initialSize = maxOf(maxId, 10) + 1
            val newMap = IntArray(initialSize)
            first = newMap
            newMap.fill(-1)
        } else if (maxId >= currentMap.size) {
            var newSize = currentMap.size
            // Doubles until maxId fits: a size of 11 with maxId 30 goes 11, 22, 44.
            while (newSize <= maxId) newSize *= 2
            val newArr = currentMap.copyOf(newSize)
            first = newArr
            // Only the new tail is set to -1, so existing entries keep their values.
            newArr.fill(-1, currentMap.size, newArr.size)
        }
    }

    /** Finds a hosting script by matching a substring in the target URL. */
    fun findHostingForUrl(targetUrl: String?): ExtractorScript? {
        if (targetUrl == null) return null
        // Both the URL and each domain are lowercased, so matching ignores case. A domain matches
        // anywhere in the URL, not only in the host.
        val lowerCaseUrl = targetUrl.lowercase(Locale.getDefault())
        val scripts = second as ArrayList<ExtractorScript>
        // Scripts are checked in list order, and the first one with any matching domain wins.
        for (script in scripts) {
            for (domain in script.domains) {
                val lowerDomain = (domain as String).lowercase(Locale.getDefault())
                if (lowerCaseUrl.contains(lowerDomain)) return script
            }
        }
        return null
    }

    /** Finds a site config by matching a substring in the target URL. */
    fun findSiteForUrl(targetUrl: String): ExtractorConfig? {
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

    override fun toString(): String {
        return when (type) {
            // Only type 8 holders, whose slots are insets, get custom text; every other type uses
            // the default.
            8 -> "Bounds{lower=${first as Insets} upper=${second as Insets}}"
            else -> super.toString()
        }
    }
}
