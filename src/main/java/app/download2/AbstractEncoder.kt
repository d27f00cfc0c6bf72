/*
 * Adapts kotlinx.serialization's Encoder and CompositeEncoder to a small hook-based base class,
 * and its companion holds static helpers used elsewhere in the app. Those helpers cover permission
 * and app-op checks, theme and resource lookups, file copying, SQLite backup export and import of
 * downloads, host rules, line records, favorites and sort settings, text-file link import, a
 * coroutine Channel factory, font metadata parsing, and integer mappings for WorkManager-style
 * enums. The three bulk backup and import routines lock on the same class object, so they never
 * run at the same time as each other. The other helpers keep no shared state and can be called in
 * any order.
 */
package app.download2

import android.app.AppOpsManager
import android.content.ContentValues
import android.content.Context
import android.content.res.ColorStateList
import android.content.res.TypedArray
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Binder
import android.os.Build
import android.os.Build.VERSION.SDK_INT
import android.os.Process
import android.preference.PreferenceManager
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.view.Window
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerializationException
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.TintTypedArray
import androidx.core.app.AppOpsManagerCompat
import androidx.core.content.ContextCompat
import androidx.emoji2.text.flatbuffer.MetadataList
import androidx.work.Constraints
import app.favorites.FavoriteListManager
import java.io.BufferedReader
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.nio.ByteOrder
import java.nio.MappedByteBuffer
import java.util.Collections
import java.util.HashSet
import java.util.LinkedHashSet
import java.util.Objects

/**
 * Every element write calls encodeElement first and then the matching single-value method, so a
 * subclass that overrides encodeElement sees the descriptor and index before each value. String,
 * Double, Boolean, Float, Char and enum values all go through encodeValue, which throws unless a
 * subclass overrides it. Int, Byte, Long and Short have no default and must be implemented.
 * beginStructure returns this, so nested objects and collections are written by the same instance,
 * with no per-level state.
 */
@OptIn(ExperimentalSerializationApi::class)
abstract class AbstractEncoder : Encoder, CompositeEncoder {
    /**
     * With the default encodeValue this throws SerializationException, so string support needs an
     * override of either this method or encodeValue.
     */
    override fun encodeString(value: String) = encodeValue(value)

    override fun encodeStringElement(descriptor: SerialDescriptor, index: Int, value: String) {
        encodeElement(descriptor, index)
        encodeString(value)
    }

    /**
     * Returning true means properties that still hold their default value are written as well, so
     * the output does not depend on which defaults a class declares.
     */
    override fun shouldEncodeElementDefault(descriptor: SerialDescriptor, index: Int): Boolean = true

    /**
     * Inline (value class) content is written by this same encoder, so the wrapped value is
     * encoded exactly as if it were not wrapped.
     */
    override fun encodeInline(descriptor: SerialDescriptor): Encoder = this

    /**
     * Unlike the library's Boolean-returning version, this hook returns nothing and cannot skip an
     * element. The empty default suits subclasses that write values in sequence and ignore field
     * positions.
     */
    open fun encodeElement(descriptor: SerialDescriptor, index: Int) {
    }

    /**
     * Fallback for every type not handled more specifically. The message names both the value's
     * runtime class and this encoder's class, so a call such as encodeDouble(1.5) on a subclass
     * without an override fails with a message that points at the missing support.
     */
    open fun encodeValue(value: Any) {
        throw SerializationException("Non-serializable ${value::class} is not supported by " +
                "${this::class} encoder")
    }

    /**
     * Nothing is pushed in beginStructure, so there is nothing to pop here.
     */
    override fun endStructure(descriptor: SerialDescriptor) {
    }

    override fun encodeDouble(value: Double) = this.encodeValue(value)

    override fun encodeShortElement(descriptor: SerialDescriptor, index: Int, value: Short) {
        this.encodeElement(descriptor, index)
        this.encodeShort(value)
    }

    /**
     * Integer-like primitives have no encodeValue fallback, so any concrete subclass is forced to
     * define how they are written.
     */
    abstract override fun encodeInt(value: Int)

    abstract override fun encodeByte(value: Byte)

    abstract override fun encodeLong(value: Long)

    override fun encodeBooleanElement(descriptor: SerialDescriptor, index: Int, value: Boolean) {
        this.encodeElement(descriptor, index)
        this.encodeBoolean(value)
    }

    override fun encodeLongElement(descriptor: SerialDescriptor, index: Int, value: Long) {
        this.encodeElement(descriptor, index)
        this.encodeLong(value)
    }

    /**
     * The nullable case writes the element marker before handing off, so the marker is present
     * whether or not the value turns out to be null.
     */
    override fun <T : Any> encodeNullableSerializableElement(
        descriptor: SerialDescriptor,
        index: Int,
        serializer: SerializationStrategy<T>,
        value: T?
    ) {
        this.encodeElement(descriptor, index)
        // Null handling is left to AppUtils.encodeNullable; encodeNull throws unless overridden.
        AppUtils.encodeNullable(this, serializer, value)
    }

    /**
     * The serializer drives encoding and calls back into the primitive and element methods of this
     * instance.
     */
    override fun <T> encodeSerializableValue(serializer: SerializationStrategy<T>, value: T) {
        serializer.serialize(this, value)
    }

    override fun <T> encodeSerializableElement(
        descriptor: SerialDescriptor,
        index: Int,
        serializer: SerializationStrategy<T>,
        value: T
    ) {
        this.encodeElement(descriptor, index)
        encodeSerializableValue(serializer, value)
    }

    /**
     * The collection size is dropped. Collections open like any other structure and return this,
     * so a subclass that needs the size must override this method.
     */
    override fun beginCollection(descriptor: SerialDescriptor, collectionSize: Int): CompositeEncoder {
        return this.beginStructure(descriptor)
    }

    /**
     * The element's own descriptor is looked up and passed on, but encodeInline ignores it and
     * returns this.
     */
    override fun encodeInlineElement(descriptor: SerialDescriptor, index: Int): Encoder {
        this.encodeElement(descriptor, index)
        return this.encodeInline(descriptor.getElementDescriptor(index))
    }

    override fun encodeFloatElement(descriptor: SerialDescriptor, index: Int, value: Float) {
        this.encodeElement(descriptor, index)
        this.encodeFloat(value)
    }

    abstract override fun encodeShort(value: Short)

    override fun encodeDoubleElement(descriptor: SerialDescriptor, index: Int, value: Double) {
        this.encodeElement(descriptor, index)
        this.encodeDouble(value)
    }

    /**
     * Null is rejected unless a subclass overrides this, so nullable values fail here with the
     * default behaviour.
     */
    override fun encodeNull() {
        throw SerializationException("'null' is not supported by default")
    }

    override fun encodeCharElement(descriptor: SerialDescriptor, index: Int, value: Char) {
        this.encodeElement(descriptor, index)
        this.encodeChar(value)
    }

    override fun encodeBoolean(value: Boolean) = encodeValue(value)

    override fun encodeFloat(value: Float) = encodeValue(value)

    override fun beginStructure(descriptor: SerialDescriptor): CompositeEncoder = this

    override fun encodeIntElement(descriptor: SerialDescriptor, index: Int, value: Int) {
        this.encodeElement(descriptor, index)
        this.encodeInt(value)
    }

    override fun encodeChar(value: Char) = encodeValue(value)

    override fun encodeByteElement(descriptor: SerialDescriptor, index: Int, value: Byte) {
        this.encodeElement(descriptor, index)
        this.encodeByte(value)
    }

    /**
     * An enum is written as its index through encodeValue, not as its name, so reordering enum
     * constants changes the output. With the default encodeValue it throws.
     */
    override fun encodeEnum(enumDescriptor: SerialDescriptor, index: Int) = encodeValue(index)

    companion object{
        // Boxes a failed Result as Any, so Java callers and throwOnFailure can handle it as a
        // plain object.
        @JvmStatic
        fun failure(exception: Throwable): Any = Result.failure<Any?>(exception)

        @JvmStatic
        fun throwOnFailure(value: Any?) {
            if (value is Result<*>) value.getOrThrow()
        }

        @JvmStatic
        fun checkAppOp(context:Context, permission:String, pid:Int, uid:Int, packageName:String?):Int {
            if (context.checkPermission(permission, pid, uid) == -1)
                return -1

            // Below API 23 no op is looked up, so the result depends only on checkPermission.
            val op = if (SDK_INT >= 23) AppOpsManagerCompat.permissionToOp(permission) else null

            if (op == null)
                return 0

            // A null package name is replaced by the first package registered for the uid. If the
            // uid has no packages, the check is denied with -1.
            var expandedPackageName = packageName
            if (expandedPackageName == null) {
                val packages = context.packageManager.getPackagesForUid(uid)
                if (packages == null || packages.isEmpty())
                    return -1
                expandedPackageName = packages[0]
            }

            // Starts at a non-zero mode, so a path that never queries AppOpsManager counts as not
            // allowed.
            var mode = 1

            // When checking this app itself on API 29+, the calling uid is checked first. Only if
            // that passes is uid checked a second time, with the context's op package name.
            if (Process.myUid() == uid && Objects.equals(context.packageName, expandedPackageName)) {
                if (SDK_INT >= 29) {
                    val appOpsManager = context.getSystemService(AppOpsManager::class.java)!!
                    // checkOpNoThrow only reads the op mode and records nothing, unlike the
                    // noteProxyOpNoThrow calls in the other branches.
                    mode = appOpsManager.checkOpNoThrow(op, Binder.getCallingUid(), expandedPackageName)
                    if (mode == 0) {
                        mode = appOpsManager.checkOpNoThrow(op, uid, context.opPackageName)
                    }
                }
                else if (SDK_INT >= 23){
                    val appOpsManager = context.getSystemService(AppOpsManager::class.java)!!
                    // noteProxyOpNoThrow records the op as being performed on behalf of the named
                    // package, and returns its mode instead of throwing on denial.
                    mode = appOpsManager.noteProxyOpNoThrow(op, expandedPackageName)
                }
            }
            else if (SDK_INT >= 23){
                val appOpsManager = context.getSystemService(AppOpsManager::class.java)!!
                mode = appOpsManager.noteProxyOpNoThrow(op, expandedPackageName)
            }

            // AppOpsManager's allowed mode is 0. Every other mode, including errored or ignored,
            // collapses to -2.
            return if (mode == 0) 0 else -2
        }

        @JvmStatic
        fun checkOwnAppOp(context:Context, permission:String):Int {
            // Checks this process against its own package, which always leads to the self branch
            // inside checkAppOp.
            return checkAppOp(context, permission, Process.myPid(), Process.myUid(), context.packageName)
        }

        @JvmStatic
        fun checkCallingAppOp(context:Context, permission:String):Int {
            // The package name is supplied only when the binder call comes from this same process.
            // For other callers it is null, so checkAppOp looks up the caller uid's packages.
            return checkAppOp(context, permission,
                Binder.getCallingPid(), Binder.getCallingUid(),
                if (Binder.getCallingPid() == Process.myPid()) context.packageName else null
            )
        }

        @JvmStatic
        fun getColorStateListFromArray(context: Context, typedArray: TypedArray, index: Int): ColorStateList? {
            // The resource id is resolved through ContextCompat first. Without an id, or when that lookup
            // returns null, the array's own value is used.
            if (typedArray.hasValue(index)) {
                val resourceId = typedArray.getResourceId(index, 0)
                // getResourceId returns the default 0 when the entry is not a resource reference,
                // such as an inline colour literal. Those entries skip straight to the array's own
                // lookup.
                if (resourceId != 0) {
                    ContextCompat.getColorStateList(context, resourceId)?.let {
                        return it
                    }
                }
            }
            return typedArray.getColorStateList(index)
        }

        @JvmStatic
        fun getColorStateListFromWrapper(context: Context, wrapper: TintTypedArray, index: Int): ColorStateList? {
            // Uses the same resolution order as getColorStateListFromArray, but reads the id from
            // the underlying TypedArray and falls back through the wrapper's own lookup.
            val wrappedArray = wrapper.wrappedTypeArray
            if (wrappedArray.hasValue(index)) {
                val resourceId = wrappedArray.getResourceId(index, 0)
                if (resourceId != 0) {
                    ContextCompat.getColorStateList(context, resourceId)?.let {
                        return it
                    }
                }
            }
            return wrapper.getColorStateList(index)
        }

        @JvmStatic
        fun copyFile(source: File, target: File): Boolean {
            return try {
                FileInputStream(source).use { input ->
                FileOutputStream(target).use { output ->
                val buffer = ByteArray(4096)
                while (true) {
                    // read returns -1 only at end of stream. Otherwise exactly the count it
                    // returns is written, which can be fewer than 4096 bytes.
                    val read = input.read(buffer)
                    if (read == -1) {
                        break
                    }
                    output.write(buffer, 0, read)
                }
                input.close()
                output.close()
                }
                }
                true
            } catch (e: Exception) {
                Log.e("Archive", "copyFile error: ${e.message}", e)
                false
            }
        }

        @JvmStatic
        fun exportLinksToDatabase(path: String): Boolean {
            synchronized(AbstractEncoder::class.java) {
                var db: SQLiteDatabase? = null
                // One ContentValues is reused for every row and cleared before each insert, so a
                // column from one table, such as line, never carries over into a row for another
                // table, such as favorites.data.
                val values = ContentValues()

                return try {
                    val file = File(path)
                    // The existing file is removed first, so the result contains only this export
                    // and never rows left from an earlier one.
                    if (file.exists()) {
                        file.delete()
                    }

                    val parentDir = file.parentFile
                    if (parentDir != null && !parentDir.exists()) {
                        parentDir.mkdirs()
                    }

                    db = SQLiteDatabase.openOrCreateDatabase(path, null)

                    db.execSQL("CREATE TABLE IF NOT EXISTS links (_id INTEGER PRIMARY KEY AUTOINCREMENT, line TEXT NOT NULL);")
                    db.execSQL("CREATE TABLE IF NOT EXISTS hosts (_id INTEGER PRIMARY KEY AUTOINCREMENT, line TEXT NOT NULL);")
                    db.execSQL("CREATE TABLE IF NOT EXISTS books (_id INTEGER PRIMARY KEY AUTOINCREMENT, line TEXT NOT NULL);")

                    db.execSQL("CREATE TABLE IF NOT EXISTS favorites (_id INTEGER PRIMARY KEY AUTOINCREMENT, data TEXT NOT NULL);")

                    db.execSQL("CREATE TABLE IF NOT EXISTS settings (_id INTEGER PRIMARY KEY AUTOINCREMENT, key TEXT NOT NULL, value TEXT NOT NULL);")

                    // A single transaction wraps all five tables. Rows are committed together when
                    // endTransaction runs in the finally block, but only if
                    // setTransactionSuccessful was reached.
                    db.beginTransaction()

                    db.delete("links", null, null)
                    // Null entries are skipped. Each remaining item is stored as its serialized
                    // string, and autoincrement ids follow snapshot order, which
                    // importFromDatabase later uses as its ORDER BY.
                    for (item in DownloadQuery.snapshot()) {
                        if (item != null) {
                            values.clear()
                            values.put("line", item.serialize())
                            db.insert("links", null, values)
                        }
                    }

                    db.delete("hosts", null, null)
                    // The unchecked cast assumes copyRules returns an ArrayList. Any other type
                    // throws ClassCastException, which aborts the whole export through the outer
                    // catch.
                    for (item in SiteRules.copyRules() as ArrayList<SiteRule?>) {
                        if (item != null) {
                            values.clear()
                            values.put("line", item.serialize())
                            db.insert("hosts", null, values)
                        }
                    }

                    db.delete("books", null, null)
                    for (item in TaskRegistry.snapshot() as ArrayList<LineRecord?>) {
                        if (item != null) {
                            values.clear()
                            values.put("line", item.toLine())
                            db.insert("books", null, values)
                        }
                    }

                    db.delete("favorites", null, null)
                    // Failures here are non-fatal. The outer transaction is still marked
                    // successful, so the export succeeds without favorites.
                    try {
                        val context = app.util.AppUtils.appContext
                        if (context != null) {
                            val favorites = FavoriteListManager.getInstance(context)
                            if (favorites != null) {
                                // Favorites are exported as a single row in the data column. Null
                                // or empty data writes no row, and import then finds no row to
                                // restore.
                                val favData = favorites.exportData()

                                if (favData != null && favData.isNotEmpty()) {
                                    values.clear()
                                    values.put("data", favData)
                                    db.insert("favorites", null, values)
                                    Log.d("Archive", "Favorites exported successfully")
                                }
                            }
                        } else {
                            Log.w("Archive", "Utils.This is null, skipping favorites export")
                        }
                    } catch (e: Exception) {
                        Log.e("Archive", "Error exporting favorites (non-fatal): ${e.message}")
                    }

                    db.delete("settings", null, null)
                    try {
                        val context = app.util.AppUtils.appContext
                        if (context != null) {
                            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
                            if (prefs != null) {
                                // Export only sorting settings (filter_queue_sort, filter_queue_type, filter_finished_sort, filter_finished_type)
                                val sortingKeys = arrayOf("filter_queue_sort", "filter_queue_type", "filter_finished_sort", "filter_finished_type")
                                for (key in sortingKeys) {
                                    if (prefs.contains(key)) {
                                        // The -1 default also marks a missing value, so a key that
                                        // really stores -1 is not exported. A key stored with a
                                        // non-Int type makes getInt throw, and the catch below
                                        // skips the remaining keys.
                                        val value = prefs.getInt(key, -1)
                                        if (value != -1) {
                                            values.clear()
                                            values.put("key", key)
                                            // Values are stored as text. importFromDatabase parses
                                            // them back with toInt.
                                            values.put("value", value.toString())
                                            db.insert("settings", null, values)
                                        }
                                    }
                                }
                                Log.d("Archive", "Sorting settings exported successfully")
                            }
                        } else {
                            Log.w("Archive", "Utils.This is null, skipping settings export")
                        }
                    } catch (e: Exception) {
                        Log.e("Archive", "Error exporting sorting settings (non-fatal): ${e.message}")
                    }

                    // Reached only after every required write has succeeded. If an exception skips
                    // it, the endTransaction in finally rolls back and the file keeps only empty
                    // tables.
                    db.setTransactionSuccessful()
                    true
                } catch (e: Throwable) {
                    Log.e("Archive", "saveLinksToFile error: ${e.message}", e)
                    false
                } finally {
                    if (db != null) {
                        try {
                            // endTransaction commits or rolls back depending on whether the
                            // transaction was marked successful. The inTransaction check avoids
                            // ending a transaction that was never begun, for example when
                            // openOrCreateDatabase itself failed.
                            if (db.inTransaction()) {
                                db.endTransaction()
                            }
                            db.close()
                        } catch (e: Exception) {
                            Log.e("Archive", "Error closing database: ${e.message}")
                        }
                    }
                }
            }
        }
        @JvmStatic
        fun importFromDatabase(path: String): Boolean {
            synchronized(AbstractEncoder::class.java) {
                var ret = false
                // Collects the task ids of imported links, later joined by the ids of all current
                // links, and passes them to the favorites import.
                val modulesId = HashSet<Int?>()
                var db: SQLiteDatabase? = null
                var cursor: Cursor? = null

                try {
                    val file = File(path)
                    if (!file.exists()) {
                        return false
                    }

                    db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY)

                    var link: DownloadTask
                    var host: SiteRule
                    var book: LineRecord

                    val listLinks = ArrayList<DownloadTask>()
                    cursor = db.query("links", arrayOf("_id", "line"),
                        null, null, null, null, "_id")
                    // On an empty table moveToFirst fails and isAfterLast is already true, so the
                    // loop body never runs.
                    cursor.moveToFirst()
                    while(!cursor.isAfterLast) {
                        link = DownloadTask()
                        // The stored row _id is kept in resumeOffset and appears as the ID in the
                        // rejection log below.
                        link.resumeOffset = cursor.getLong(0)
                        // Rows that fail deserialize are dropped without a log. Rows whose url or
                        // file name already exists in DownloadQuery are logged and dropped.
                        // Duplicates among the imported rows themselves are not checked, because
                        // listLinks is only added after the loop.
                        if (link.deserialize(cursor.getString(1))) {
                            if (DownloadQuery.findByUrl(link.url) == null && DownloadQuery.findByTitle(link.fileName) == null) {
                                listLinks.add(link)
                                modulesId.add(link.taskId)
                            } else {
                                Log.e("DataValidation", "Invalid link or name for Link with ID: ${link.resumeOffset}")
                            }
                        }
                        cursor.moveToNext()
                    }
                    cursor.close()
                    if (listLinks.isNotEmpty()) {
                        // Items are sorted by their natural order before being added to the
                        // in-memory list, then written in the background with code 3, the same
                        // code importLinksFromText uses for links.
                        Collections.sort(listLinks)
                        DownloadQuery.addItems(listLinks)
                        DatabaseWriteThread(listLinks, 3).start()
                    }

                    val listHosts = ArrayList<SiteRule>()
                    cursor = db.query("hosts", arrayOf("_id", "line"), null, null, null, null, "_id")
                    cursor.moveToFirst()
                    while (!cursor.isAfterLast) {
                        host = SiteRule()
                        host.id = cursor.getLong(0)
                        // parse has no success check here, so every host row is kept unless its
                        // hostPattern already matches an existing rule.
                        host.parse(cursor.getString(1))
                        if (SiteRules.findByHost(host.hostPattern) == null) {
                            listHosts.add(host)
                        }
                        cursor.moveToNext()
                    }
                    cursor.close()
                    if (listHosts.isNotEmpty()) {
                        Collections.sort(listHosts)
                        SiteRules.addRules(listHosts)
                        DatabaseWriteThread(listHosts, 2).start()
                    }

                    val listBooks = ArrayList<LineRecord>()
                    cursor = db.query("books", arrayOf("_id", "line"),
                        null, null, null, null, "_id")
                    cursor.moveToFirst()
                    while (!cursor.isAfterLast) {
                        book = LineRecord()
                        book.rowId = cursor.getLong(0)
                        book.parseLine(cursor.getString(1))
                        // A record counts as a duplicate when an existing entry has the same
                        // lineNumber and text. Records are then sorted, added and written with
                        // code 0.
                        if (TaskRegistry.find(book.lineNumber, book.text) == null) {
                            listBooks.add(book)
                        }
                        cursor.moveToNext()
                    }
                    cursor.close()
                    if (listBooks.isNotEmpty()) {
                        Collections.sort(listBooks)
                        TaskRegistry.addAll(listBooks)
                        DatabaseWriteThread(listBooks, 0).start()
                    }

                    try {
                        var favoritesTableExists = false
                        var checkTableCursor: Cursor? = null
                        try {
                            // Querying a table that does not exist would throw, so sqlite_master
                            // is checked first. This lets files exported before the favorites
                            // table existed import without noise.
                            checkTableCursor = db.rawQuery(
                                "SELECT name FROM sqlite_master WHERE type='table' AND name='favorites'",
                                null
                            )
                            favoritesTableExists = checkTableCursor != null && checkTableCursor.count > 0
                        } catch (e: Exception) {
                            Log.d("Archive", "No favorites table found (old export file)")
                        } finally {
                            try {
                                checkTableCursor?.close()
                            } catch (e: Exception) {
                                // ignored
                            }
                        }

                        if (favoritesTableExists) {
                            var favCursor: Cursor? = null
                            try {
                                favCursor = db.query("favorites", arrayOf("_id", "data"), null, null, null, null, "_id")
                                // Only the first favorites row is read, matching the single row
                                // the export writes.
                                if (favCursor != null && favCursor.moveToFirst()) {
                                    val favDataString = favCursor.getString(1)
                                    if (favDataString != null && favDataString.isNotEmpty()) {
                                        // Adds the ids of every link now in DownloadQuery,
                                        // including the ones just imported, so favorites can refer
                                        // to both preexisting and restored downloads.
                                        val links = DownloadQuery.snapshot()
                                        if (links != null) {
                                            for (dao in links) {
                                                if (dao != null) {
                                                    modulesId.add(dao.taskId)
                                                }
                                            }
                                        }

                                        val context = app.util.AppUtils.appContext
                                        if (context != null) {
                                            val favorites = FavoriteListManager.getInstance(context)
                                            if (favorites != null) {
                                                if (favorites.importData(favDataString, modulesId)) {
                                                    Log.d("Archive", "Favorites imported successfully")
                                                } else {
                                                    Log.w("Archive", "Favorites import returned false")
                                                }
                                            }
                                        } else {
                                            Log.w("Archive", "Utils.This is null, skipping favorites import")
                                        }
                                    }
                                }
                            } catch (e: Exception) {
                                Log.e("Archive", "Error importing favorites (non-fatal): ${e.message}")
                            } finally {
                                try {
                                    favCursor?.close()
                                } catch (e: Exception) {
                                    // ignored
                                }
                            }
                        } else {
                            Log.d("Archive", "No favorites table in database (old export format)")
                        }
                    } catch (e: Exception) {
                        Log.e("Archive", "Error during favorites import (non-fatal): ${e.message}")
                    }

                    try {
                        var settingsTableExists = false
                        var checkTableCursor: Cursor? = null
                        try {
                            checkTableCursor = db.rawQuery(
                                "SELECT name FROM sqlite_master WHERE type='table' AND name='settings'",
                                null
                            )
                            settingsTableExists = checkTableCursor != null && checkTableCursor.count > 0
                        } catch (e: Exception) {
                            Log.d("Archive", "No settings table found (old export file)")
                        } finally {
                            try {
                                checkTableCursor?.close()
                            } catch (e: Exception) {
                                // ignored
                            }
                        }

                        // Settings need an application context. When the table exists but the
                        // context is null, nothing is imported and neither log branch below runs.
                        if (settingsTableExists && app.util.AppUtils.appContext != null) {
                            var settingsCursor: Cursor? = null
                            try {
                                // No ORDER BY is given. If a key appears more than once, the last
                                // putInt for it in cursor order is the one that gets applied.
                                settingsCursor = db.query("settings", arrayOf("key", "value"), null, null, null, null, null)
                                if (settingsCursor != null && settingsCursor.moveToFirst()) {
                                    val prefs = PreferenceManager.getDefaultSharedPreferences(app.util.AppUtils.appContext)
                                    if (prefs != null) {
                                        val editor = prefs.edit()
                                        if (editor != null) {
                                            do {
                                                val key = settingsCursor.getString(0)
                                                val value = settingsCursor.getString(1)
                                                if (key != null && value != null) {
                                                    try {
                                                        // Values were exported as text. A non-numeric value
                                                        // is logged and skipped while the other keys are
                                                        // still written.
                                                        val intValue = value.toInt()
                                                        editor.putInt(key, intValue)
                                                        Log.d("Archive", "Imported setting: $key = $intValue")
                                                    } catch (e: NumberFormatException) {
                                                        Log.w("Archive", "Invalid setting value for $key: $value")
                                                    }
                                                }
                                            } while (settingsCursor.moveToNext())
                                            // apply commits the edits in memory at once and writes
                                            // them to disk asynchronously.
                                            editor.apply()
                                            Log.d("Archive", "Sorting settings imported successfully")
                                        }
                                    }
                                }
                            } catch (e: Exception) {
                                Log.e("Archive", "Error importing sorting settings (non-fatal): ${e.message}")
                            } finally {
                                try {
                                    settingsCursor?.close()
                                } catch (e: Exception) {
                                    // ignored
                                }
                            }
                        } else if (!settingsTableExists) {
                            Log.d("Archive", "No settings table in database (old export format)")
                        }
                    } catch (e: Exception) {
                        Log.e("Archive", "Error during settings import (non-fatal): ${e.message}")
                    }

                    try {
                        if (db.isOpen) {
                            db.close()
                        }
                    } catch (e: Throwable) {
                        // ignored
                    }

                    // Still true when favorites or settings failed, because those sections catch
                    // their own exceptions.
                    ret = true
                } catch (e: Throwable) {
                    Log.e("Archive", "loadLinks error: ${e.message}", e)
                    try {
                        // Cleans up only the most recent cursor and the database. Lists already
                        // handed to DownloadQuery, SiteRules or TaskRegistry before the failure
                        // stay added.
                        cursor?.close()
                        if (db?.isOpen == true) db?.close()
                    } catch (t: Throwable) {
                        // ignored
                    }
                }

                return ret
            }
        }

        @JvmStatic
        fun exportPrefsToFile(context: Context, path: String): Boolean {
            var outStream: ObjectOutputStream? = null
            return try {
                outStream = ObjectOutputStream(FileOutputStream(path))
                outStream.writeObject(PreferenceManager.getDefaultSharedPreferences(context).all)
                outStream.flush()
                true
            } catch (e: IOException) {
                Log.e("Archive", "savePrefsToFile error: ${e.message}", e)
                false
            } finally {
                try {
                    outStream?.close()
                } catch (e: IOException) {
                    // ignored
                }
            }
        }

        @JvmStatic
        fun deserializeUriSet(bytes: ByteArray): LinkedHashSet<Constraints.ContentUriTrigger> {

            val linkedHashSet = LinkedHashSet<Constraints.ContentUriTrigger>()

            if (bytes.isEmpty())
                return linkedHashSet

            ByteArrayInputStream(bytes).use { byteArrayString ->
                try {
                    ObjectInputStream(byteArrayString).use {
                        val size = it.readInt()
                        for (i in 0 until size) {
                            val uri = Uri.parse(it.readUTF())
                            val isChecked = it.readBoolean()
                            val uriProperty = Constraints.ContentUriTrigger(uri, isChecked)
                            linkedHashSet.add(uriProperty)
                        }
                    }
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }

            return linkedHashSet
        }

        @JvmStatic
        fun dpToPx(context: Context, dp: Int): Int {
            return TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp.toFloat(),
                context.resources.displayMetrics
            ).toInt()
        }

        @JvmStatic
        fun setStatusBarLight(window: Window, isLight: Boolean) {
            if (SDK_INT >= Build.VERSION_CODES.R) {
                window.setDecorFitsSystemWindows(isLight)
            } else {
                window.decorView.apply {
                    val flags = systemUiVisibility
                    // The three layout flags are switched as one group, and every other bit
                    // already present in systemUiVisibility is kept.
                    val layoutFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    systemUiVisibility = if (isLight) {
                        flags and layoutFlags.inv()
                    } else {
                        flags or layoutFlags
                    }
                }
            }
        }

        /**
         * Bit 2 of [defaultMask] selects the default overflow mode (1).
         */
        @JvmStatic
        fun <E> createChannel(
            capacity: Int,
            onBufferOverflow: Int,
            defaultMask: Int
        ): Channel<E> {
            // When bit value 2 is set in defaultMask, the passed onBufferOverflow is ignored. For
            // example, capacity 5, mask 2 and overflow 3 gives Channel(5).
            var overflow = onBufferOverflow
            if ((defaultMask and 2) != 0) {
                overflow = 1
            }

            // The capacity constants follow kotlinx Channel: -2 is BUFFERED, -1 CONFLATED, 0
            // RENDEZVOUS and Int.MAX_VALUE UNLIMITED. A non-default overflow indexes
            // BufferOverflow.entries with overflow - 1, so 2 gives DROP_OLDEST and 3 gives
            // DROP_LATEST, and values outside 1 to 3 throw IndexOutOfBoundsException.
            return when (capacity) {
                -2 -> {
                    if (overflow == 1) {
                        Channel(Channel.BUFFERED)
                    } else {
                        // With a non-default overflow, the buffered case becomes a channel of
                        // capacity 1 with that strategy. For example, capacity -2 with overflow 3
                        // gives Channel(1, DROP_LATEST).
                        Channel(1, BufferOverflow.entries[overflow - 1])
                    }
                }
                -1 -> {
                    // A conflated channel already drops older values, so any other overflow
                    // strategy is rejected instead of combined with it.
                    if (overflow != 1) {
                        throw IllegalArgumentException("CONFLATED capacity cannot be used with non-default onBufferOverflow")
                    }
                    Channel(Channel.CONFLATED)
                }
                0 -> {
                    if (overflow == 1) {
                        Channel(Channel.RENDEZVOUS)
                    } else {
                        // A rendezvous channel with a non-default overflow also gets capacity 1.
                        // For example, capacity 0 with overflow 2 gives Channel(1, DROP_OLDEST).
                        Channel(1, BufferOverflow.entries[overflow - 1])
                    }
                }
                // An unlimited channel never overflows, so the overflow argument is ignored here.
                Int.MAX_VALUE -> Channel(Channel.UNLIMITED)
                else -> {
                    if (overflow == 1) {
                        Channel(capacity)
                    } else {
                        Channel(capacity, BufferOverflow.entries[overflow - 1])
                    }
                }
            }
        }

        @JvmStatic
        fun isLargeFontScale(context: Context): Boolean{
            return context.resources.configuration.fontScale >= 1.3f
        }

        @JvmStatic
        fun resolveThemeAttr(context: Context, strAttr: String): Int {
            context.theme?.apply{
                val typedValue = TypedValue()
                val attr = context.resources.getIdentifier(strAttr, "attr", context.packageName)

                if (attr != 0) {
                    resolveAttribute(attr, typedValue, true)
                    return typedValue.data
                }
            }
            return -1
        }

        @JvmStatic
        fun getThemedDrawable(context: Context, typedArray: TypedArray, index: Int): Drawable? {
            // Follows the same order as getColorStateListFromArray, but loads referenced ids
            // through AppCompatResources, which can also inflate vector drawables on older API
            // levels.
            if (typedArray.hasValue(index)) {
                val resourceId = typedArray.getResourceId(index, 0)
                if (resourceId != 0) {
                    AppCompatResources.getDrawable(context, resourceId)?.let {
                        return it
                    }
                }
            }
            return typedArray.getDrawable(index)
        }

        @JvmStatic
        fun getThemedDimensionPixelSize(context: Context, typedArray: TypedArray, stylableResId: Int, defaultSize: Int): Int {
            val value = TypedValue()
            // When the styled value is a theme attribute reference (?attr/...), that attribute is
            // resolved against the context's theme. Otherwise the array's own dimension is used.
            // Both paths fall back to defaultSize.
            if (typedArray.getValue(stylableResId, value) && value.type == TypedValue.TYPE_ATTRIBUTE) {
                val obtainStyledAttributes = context.theme.obtainStyledAttributes(intArrayOf(value.data))
                val size = obtainStyledAttributes.getDimensionPixelSize(0, defaultSize)
                // The temporary array from obtainStyledAttributes is recycled right after its
                // single read.
                obtainStyledAttributes.recycle()
                return size
            }
            return typedArray.getDimensionPixelSize(stylableResId, defaultSize)
        }
        @JvmStatic
        fun importLinksFromText(path: String?): Boolean {
            if (path == null || path.isEmpty()) return false

            synchronized(AbstractEncoder::class.java) {
                var ret = false
                var link: DownloadTask
                var buff: BufferedReader? = null

                try {
                    val listLinks = ArrayList<DownloadTask>()
                    val file = File(path)
                    if (file.exists()) {
                        buff = BufferedReader(InputStreamReader(FileInputStream(file)))
                        var iLine = 0

                        while (true) {
                            val line = buff.readLine() ?: break
                            // This check runs before trimming, so a line of only spaces is not
                            // skipped here and reaches extractFileName as an empty string.
                            if (line.isEmpty()) {
                                continue
                            }

                            val strLinkFile = line.trim()
                            var strNameFile = app.util.AppUtils.extractFileName(strLinkFile)
                            // A line is skipped when no file name can be derived, or when its URL
                            // or name already exists in DownloadQuery.
                            if (strNameFile.isEmpty() || DownloadQuery.findByUrl(strLinkFile) != null || DownloadQuery.findByTitle(
                                    strNameFile
                                ) != null
                            ) continue

                            // iLine counts only accepted lines. A name that matches an earlier one
                            // in this file, ignoring case, gets that count as a prefix: if the
                            // second accepted line is a.zip and clashes with the first, it becomes
                            // 2_a.zip. The renamed name is not checked again.
                            iLine++
                            for (existing in listLinks) {
                                if (strNameFile.compareTo(existing.fileName, ignoreCase = true) == 0) {
                                    strNameFile = "${iLine}_$strNameFile"
                                    break
                                }
                            }

                            link = DownloadTask()
                            link.setUrlAndName(strLinkFile, strNameFile)

                            listLinks.add(link)
                        }
                        // Unlike importFromDatabase, these links are added in file order without
                        // sorting. Code 3 is passed to DatabaseWriteThread, as for links there.
                        if (listLinks.isNotEmpty()) {
                            DownloadQuery.addItems(listLinks)
                            DatabaseWriteThread(listLinks, 3).start()
                        }
                        ret = true
                    }
                } catch (e: IOException) {
                    // ignored
                } finally {
                    buff?.apply {
                        try {
                            close()
                        } catch (e: IOException) {
                            // ignored
                        }
                    }
                }
                return ret
            }
        }

        @JvmStatic
        @Throws(IOException::class)
        fun readFontMetadata(buffer: MappedByteBuffer): MetadataList {
            // Works on a duplicate, so the caller's buffer position and byte order are left
            // unchanged. The first 4 bytes of the font header are skipped to reach the 16-bit
            // table count.
            val buffer = buffer.duplicate().apply {
                order(ByteOrder.BIG_ENDIAN)
                position(position() + 4)
            }

            // The count is read as unsigned. More than 100 tables is rejected as unreadable, which
            // also guards against scanning garbage data.
            val countTable = buffer.getShort().toInt() and 0xFFFF
            if (countTable > 100) {
                throw IOException("Cannot read metadata.")
            }

            // Skips the remaining 6 bytes of the header to reach the first 16-byte table record.
            buffer.position(buffer.position() + 6)

            var metaBlockPos = -1L
            for (i in 0 until countTable) {
                // Each table record holds a tag, a skipped 4-byte field, an offset and another
                // skipped 4-byte field, so exactly 16 bytes are consumed per pass.
                val tag = buffer.getInt()
                buffer.position(buffer.position() + 4)
                // Offsets are read as unsigned 32-bit values, so 0xFFFFFFF0 becomes 4294967280
                // instead of -16.
                val offset = buffer.getInt().toLong() and 0xFFFFFFFFL
                buffer.position(buffer.position() + 4)
                // 'meta' table tag
                if (1835365473 == tag) {
                    metaBlockPos = offset
                    break
                }
            }

            if (metaBlockPos != -1L) {
                // Moves to the absolute start of the meta table, then skips its 12-byte header to
                // read the unsigned 32-bit count of data map records.
                buffer.position(buffer.position() + (metaBlockPos - buffer.position()).toInt())

                buffer.position(buffer.position() + 12)

                var metaTableRecordCount = 0
                val numTables = buffer.getInt().toLong() and 0xFFFFFFFFL
                while (metaTableRecordCount < numTables) {
                    val tag = buffer.getInt()
                    // Each data map record is a tag, an offset from the start of the meta table
                    // and a length, which is read and discarded.
                    val metaTableRecordOffset = buffer.getInt().toLong() and 0xFFFFFFFFL
                    buffer.getInt()
                    // 'Emji' or 'emji' metadata record
                    if (1164798569 == tag || 1701669481 == tag) {
                        // The record offset is relative to the meta table, so the table's own
                        // position is added to get an absolute position.
                        buffer.position((metaTableRecordOffset + metaBlockPos).toInt())

                        // The metadata payload is little-endian, unlike the big-endian font
                        // tables read so far; the root table sits at the offset stored at the
                        // current position.
                        return MetadataList.getRootAsMetadataList(buffer)
                    }
                    // If no record matches after all of them are checked, control falls through to
                    // the same IOException as a font with no meta table.
                    metaTableRecordCount++
                }
            }
            throw IOException("Cannot read metadata.")
        }

        @JvmStatic
        fun toBackoffPolicy(policy: Int): Int {
            // Shifts the 0-based input to a 1-based result: 0 gives 1 and 1 gives 2. Any other
            // value throws.
            return when (policy) {
                0 -> 1
                1 -> 2
                else -> throw IllegalArgumentException("Could not convert $policy to BackoffPolicy")
            }
        }

        @JvmStatic
        fun toNetworkType(type: Int): Int {
            // Values 0 to 4 map to 1 to 5. Input 5 maps to 6 only on API 30 and later, so 5 on API
            // 29 throws, as does any value above 5 or any negative value.
            return when (type) {
                0 -> 1
                1 -> 2
                2 -> 3
                3 -> 4
                4 -> 5
                else -> {
                    if (SDK_INT < 30 || type != 5) {
                        throw IllegalArgumentException("Could not convert $type to NetworkType")
                    }
                    6
                }
            }
        }

        @JvmStatic
        fun toOutOfQuotaPolicy(policy: Int): Int {
            // Maps 0 to 1 and 1 to 2. Any other value throws.
            return when (policy) {
                0 -> 1
                1 -> 2
                else -> throw IllegalArgumentException("Could not convert $policy to OutOfQuotaPolicy")
            }
        }

        @JvmStatic
        fun toWorkInfoState(state: Int): Int {
            // Maps 0 to 5 onto 1 to 6 by adding one. Any value outside that range throws.
            return when (state) {
                0 -> 1
                1 -> 2
                2 -> 3
                3 -> 4
                4 -> 5
                5 -> 6
                else -> throw IllegalArgumentException("Could not convert $state to State")
            }
        }
    }
}
