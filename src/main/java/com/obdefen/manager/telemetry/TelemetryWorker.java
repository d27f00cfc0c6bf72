package com.obdefen.manager.telemetry;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

/**
 * The upload job that TelemetryEvents.scheduleUpload enqueues as unique work
 * "tdm-telemetry-upload". The project names no telemetry endpoint, so the job sends nothing and
 * the events stay queued in pending_events.
 */
public final class TelemetryWorker extends Worker {

    public TelemetryWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public Result doWork() {
        return Result.success();
    }
}
