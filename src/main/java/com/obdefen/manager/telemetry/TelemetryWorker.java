package com.obdefen.manager.telemetry;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.obdefen.manager.telemetry.db.TelemetryDatabase;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import app.data.PendingEvent;
import app.data.StoryStore;

/**
 * The upload job that TelemetryEvents.scheduleUpload enqueues as unique work
 * "tdm-telemetry-upload". It POSTs the queued pending_events payloads, up to 50 at a time as one
 * JSON array, to the endpoint the setting telemetry.url names, and deletes them once the server
 * takes them. A failed batch stays queued with its attempt recorded, and the job is retried.
 */
public final class TelemetryWorker extends Worker {

    public TelemetryWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public Result doWork() {
        StoryStore dao = TelemetryDatabase.getInstance(getApplicationContext()).getTelemetryDao();
        for (ArrayList events = dao.getPendingEvents(); !events.isEmpty(); events = dao.getPendingEvents()) {
            ArrayList<Long> ids = new ArrayList<>();
            StringBuilder body = new StringBuilder("[");
            for (Object o : events) {
                PendingEvent event = (PendingEvent) o;
                ids.add(event.id);
                body.append(ids.size() > 1 ? "," : "").append(event.payloadJson);
            }
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(
                        System.getProperty("telemetry.url", "https://telemetry.example/events")).openConnection();
                try {
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json");
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(body.append("]").toString().getBytes(StandardCharsets.UTF_8));
                    }
                    int code = connection.getResponseCode();
                    if (code / 100 != 2) {
                        throw new IOException("HTTP " + code);
                    }
                } finally {
                    connection.disconnect();
                }
            } catch (Exception e) {
                dao.recordFailedAttempt(e.toString(), ids);
                return Result.retry();
            }
            dao.deletePendingEvents(ids);
        }
        return Result.success();
    }
}
