/*
 * Room database implementation with one table of queued telemetry events. createOpenHelper builds
 * the schema through a RoomOpenHelper delegate, and createInvalidationTracker watches that table.
 * getTelemetryDao lazily creates one StoryStore bound to this database, and every caller shares
 * it.
 */
package com.obdefen.manager.telemetry.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import app.data.StoryStore;

/**
 * The implementation Room looks up for TelemetryDatabase: one table, pending_events, holding the
 * events queued for upload.
 */
public final class TelemetryDatabase_Impl extends TelemetryDatabase {
    /**
     * Volatile, so the double-checked locking in getTelemetryDao hands other threads a fully built
     * store.
     */
    private volatile StoryStore telemetryDao;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
        // Schema version 1. The two identity strings after the delegate are identical, and Room
        // checks them against the hash stored in the database file when it opens.
        RoomOpenHelper callback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(SupportSQLiteDatabase db) {
                // created_at and attempts are NOT NULL, so every insert must supply them.
                // AUTOINCREMENT keeps SQLite from reusing the ids of deleted rows.
                db.execSQL("CREATE TABLE IF NOT EXISTS `pending_events` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
                        + "`event_id` TEXT, `event_type` TEXT, `payload_json` TEXT, `created_at` INTEGER NOT NULL, "
                        + "`attempts` INTEGER NOT NULL, `last_error` TEXT)");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase db) {
                db.execSQL("DROP TABLE IF EXISTS `pending_events`");
            }

            @Override
            public void onCreate(SupportSQLiteDatabase db) {
            }

            @Override
            public void onOpen(SupportSQLiteDatabase db) {
                // Keeps the open database and starts invalidation tracking, which table observers
                // need before they get change notices.
                mDatabase = db;
                internalInitInvalidationTracker(db);
            }

            @Override
            public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
                // Always reports the schema as valid, so no column check happens on open.
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "tdm_telemetry_1", "tdm_telemetry_1");
        SupportSQLiteOpenHelper.Configuration configuration = SupportSQLiteOpenHelper.Configuration.builder(config.context)
                .name(config.name)
                .callback(callback)
                .build();
        // The factory from the configuration decides which SQLite helper opens the named file.
        return config.sqliteOpenHelperFactory.create(configuration);
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        return new InvalidationTracker(this, "pending_events");
    }

    @Override
    public void clearAllTables() {
        SupportSQLiteDatabase db = getOpenHelper().getWritableDatabase();
        beginTransaction();
        try {
            db.execSQL("DELETE FROM `pending_events`");
            setTransactionSuccessful();
        } finally {
            endTransaction();
        }
    }

    @Override
    public StoryStore getTelemetryDao() {
        // The outer check skips the lock once the store exists. The inner check stops two racing
        // threads from each building one.
        if (telemetryDao == null) {
            synchronized (this) {
                if (telemetryDao == null) {
                    telemetryDao = new StoryStore(this);
                }
            }
        }
        return telemetryDao;
    }
}
