package com.obdefen.manager.telemetry.db;

import android.content.Context;

import f2.k_2;

import f2.m_2;

import app.data.StoryStore;

import app.installer.q_2;

/**
 * Room-style database base class holding one process-wide instance, created on the first call to
 * getInstance.
 */
public abstract class TelemetryDatabase extends m_2 {
    public abstract StoryStore getTelemetryDao();

    public static volatile TelemetryDatabase instance = null;

    /**
     * Double-checked locking: the volatile field lets later calls skip the lock, and the inner
     * re-check stops two racing threads from each building a database.
     */
    public static TelemetryDatabase getInstance(Context context) {
        if (instance == null) {
            synchronized (TelemetryDatabase.class) {
                if (instance == null) {
                    k_2 b = q_2.h(
                            context.getApplicationContext(),
                            TelemetryDatabase.class,
                            "tdm_telemetry.db"
                    );
                    b.l = false;
                    b.m = true;
                    b.j = true;
                    instance = (TelemetryDatabase) b.b();
                }
            }
        }
        return instance;
    }
}
