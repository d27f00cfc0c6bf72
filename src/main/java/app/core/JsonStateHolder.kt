/*
 * Holds two untyped slots whose meaning depends on the constructor used and on which methods get
 * called. As a download or scan callback, secondary holds the receiving activity or a
 * DownloadHolder, and each callback posts its payload to that activity's UI thread, with primary
 * supplying an extra string or list. As a token registry, primary is a lock and secondary is a
 * LinkedHashMap from WorkGenerationalId to StartStopToken. Every map access runs under that lock.
 * As a tag reader, primary holds the work database, and a query reads the distinct tags for one
 * work spec.
 */
package app.core

import android.animation.ValueAnimator
import android.database.Cursor

import androidx.emoji2.text.m_2
import androidx.room.RoomDatabase
import androidx.room.RoomSQLiteQuery
import androidx.work.impl.StartStopToken
import androidx.work.impl.WorkDatabase_Impl
import androidx.work.impl.model.WorkGenerationalId

import com.obdefen.manager.activity.VideoPlayerActivity
import com.obdefen.manager.browser.BrowserActivity

import app.action2.TaskRunnable
import app.browser.ui.DownloadScannerDialog
import app.browser.ui.ListRefreshRunnable
import app.browser.ui.ScanCallback
import app.download2.HlsDownloadCallback

import java.io.Serializable
import java.util.ArrayList
import java.util.LinkedHashMap

class JsonStateHolder : HlsDownloadCallback, ScanCallback {

    /**
     * Depending on the constructor, this holds a lock, a Serializable, an animator or a database.
     */
    @JvmField
    var primary: Any? = null

    @JvmField
    var secondary: Any? = null

    constructor(target: Any?) {
        secondary = target
    }

    constructor(target: Any?, value: Serializable?) {
        secondary = target
        primary = value
    }

    constructor(first: Any?, second: Any?) {
        primary = first
        secondary = second
    }

    /**
     * Runs from 1 to 0 when reversed and from 0 to 1 otherwise, and leaves secondary null.
     */
    constructor(reversed: Boolean) {
        primary = if (reversed) ValueAnimator.ofFloat(1f, 0f) else ValueAnimator.ofFloat(0f, 1f)
    }

    constructor()

    override fun onError(s1: String) {
        val activity = secondary as VideoPlayerActivity
        VideoPlayerActivity.FLOAT_VALUES
        // The task is posted only while the activity reports itself active, so errors that arrive
        // after that are dropped.
        if (activity.isActive()) activity.runOnUiThread(TaskRunnable(0, this, s1))
    }

    override fun onError2(s1: String) {
        // Requires primary to be an ArrayList, which replaces the browser's history before a
        // refresh runnable built with 0 runs on the UI thread.
        val task = secondary as DownloadHolder
        (task.host as BrowserActivity).history = primary as ArrayList<*>
        (task.host as BrowserActivity).runOnUiThread(
            ListRefreshRunnable(
                this,
                task.callback as DownloadScannerDialog,
                0
            )
        )
    }

    override fun onMessage(s1: String) {
        val activity = secondary as VideoPlayerActivity
        VideoPlayerActivity.FLOAT_VALUES
        // Unlike onError, this also needs primary to be a String, which is passed along with the
        // message.
        if (activity.isActive()) activity.runOnUiThread(m_2(this, s1, primary as String, 17))
    }

    override fun onPartsReady(list: ArrayList<*>) {
        val activity = secondary as VideoPlayerActivity
        VideoPlayerActivity.FLOAT_VALUES
        if (activity.isActive()) {
            activity.runOnUiThread(m_2(this, list, primary as String, 16))
        }
    }

    override fun onScanComplete(list: List<Any?>?) {
        // A null result is stored as an empty list, so history is never null here, and the refresh
        // is built with 1 instead of onError2's 0.
        val task = secondary as DownloadHolder
        (task.host as BrowserActivity).history = if (list == null) ArrayList<Any>() else list
        (task.host as BrowserActivity).runOnUiThread(
            ListRefreshRunnable(
                this,
                task.callback as DownloadScannerDialog,
                1
            )
        )
    }

    fun getOrCreate(key: WorkGenerationalId): StartStopToken {
        var token: Any? = null
        // This needs a lock object in primary and a LinkedHashMap in secondary; a null primary
        // throws. The lock makes concurrent callers for one key share one token.
        synchronized(primary!!) {
            val tokens = secondary as LinkedHashMap<Any?, Any?>
            // An absent key reads as null, so a new token is created and stored only on the first
            // request for that key.
            token = tokens[key]
            if (token == null) {
                token = StartStopToken(key)
                tokens[key] = token
            }
        }
        return token as StartStopToken
    }

    fun remove2(key: WorkGenerationalId): StartStopToken? {
        synchronized(primary!!) { return (this.secondary as LinkedHashMap<Any?, Any?>).remove(key) as StartStopToken? }
    }

    fun containsKey2(key: WorkGenerationalId): Boolean {
        synchronized(primary!!) { return (this.secondary as LinkedHashMap<Any?, Any?>).containsKey(key) }
    }

    // Removes every entry whose key belongs to the given work spec and returns the removed values.
    fun getTagsByWorkSpecIdLocked(workSpecId: String): List<*> {
        synchronized(primary!!) {
            val tokens = secondary as LinkedHashMap<Any?, Any?>
            val matches = LinkedHashMap<Any?, Any?>()
            for (entry in tokens.entries) {
                if ((entry.key as WorkGenerationalId).workSpecId == workSpecId) {
                    matches.put(entry.key, entry.value)
                }
            }
            // Removal is a second pass because removing from tokens while iterating its entries
            // would throw ConcurrentModificationException.
            for (element in matches.keys) {
                (secondary as LinkedHashMap<Any?, Any?>).remove(element as WorkGenerationalId)
            }
            // Values keep the map's insertion order, and an unknown workSpecId gives an empty list
            // and leaves the map unchanged.
            return matches.values.toList()
        }
    }

    fun getTagsByWorkSpecId(str: String?): ArrayList<String?>? {
        val database: RoomDatabase = primary as WorkDatabase_Impl
        val query: RoomSQLiteQuery = RoomSQLiteQuery.acquire("SELECT DISTINCT tag FROM worktag WHERE work_spec_id=?", 1)
        // A null id is bound as SQL NULL, and work_spec_id=NULL matches no row, so the result is
        // then empty.
        if (str == null) {
            query.bindNull(1)
        } else {
            query.bindString(1, str)
        }
        // Throws if called inside a suspending transaction, where Room forbids this blocking
        // query.
        database.assertNotSuspendingTransaction()
        val cursor: Cursor = database.query(query)
        var arrayList: ArrayList<String?>? = null
        try {
            arrayList = ArrayList(cursor.getCount())
            while (cursor.moveToNext()) {
                // NULL tag values become null entries in the list.
                arrayList.add(if (cursor.isNull(0)) null else cursor.getString(0))
            }
        } finally {
            // The cursor is closed and the pooled query released even when reading throws.
            cursor.close()
            query.release()
        }
        return arrayList
    }
}
