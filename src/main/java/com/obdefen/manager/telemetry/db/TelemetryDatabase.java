/*
 * Provides one shared Room database for the app, built lazily on first request, whose data-access
 * object is reached through getTelemetryDao.
 */
package com.obdefen.manager.telemetry.db;

import android.content.Context;

import androidx.room.Room;

import androidx.room.RoomDatabase;

import app.data.StoryStore;

public abstract class TelemetryDatabase extends RoomDatabase {
    public abstract StoryStore getTelemetryDao();

    public static volatile TelemetryDatabase instance = null;

    /**
     * Double-checked locking on the volatile field builds the database at most once. The
     * application context is used, main-thread queries are allowed, and a schema change drops and
     * recreates the tables.
     */
    public static TelemetryDatabase getInstance(Context context) {
        if (instance == null) {
            synchronized (TelemetryDatabase.class) {
                if (instance == null) {
                    RoomDatabase.Builder<TelemetryDatabase> b = Room.databaseBuilder(
                            context.getApplicationContext(),
                            TelemetryDatabase.class,
                            "tdm_telemetry.db"
                    );
                    b.fallbackToDestructiveMigration();
                    b.allowMainThreadQueries();
                    instance = b.build();
                }
            }
        }
        return instance;
    }
}
