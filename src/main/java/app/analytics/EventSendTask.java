package app.analytics;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.obdefen.manager.telemetry.db.TelemetryDatabase;


/**
 * Queues one built event as a pending_events row, with no attempts yet, and schedules its upload.
 */
public final class EventSendTask implements Runnable {
    public final long clientTs;
    public final Context context;
    public final String eventId;
    public final String eventType;
    public final String payload;

    public EventSendTask(long clientTs, Context context, String eventId, String eventType, String payload) {
        this.clientTs = clientTs;
        this.context = context;
        this.eventId = eventId;
        this.eventType = eventType;
        this.payload = payload;
    }

    @Override
    public void run() {
        ContentValues row = new ContentValues();
        row.put("event_id", eventId);
        row.put("event_type", eventType);
        row.put("payload_json", payload);
        row.put("created_at", clientTs);
        row.put("attempts", 0);
        // A failed insert is logged and the event is lost. A queued one is uploaded by TelemetryWorker.
        try {
            TelemetryDatabase.getInstance(context).getOpenHelper().getWritableDatabase()
                    .insert("pending_events", SQLiteDatabase.CONFLICT_NONE, row);
            TelemetryEvents.INSTANCE.scheduleUpload(context);
        } catch (Throwable t) {
            Log.e("Telemetry", "queue event failed: " + t.getMessage(), t);
        }
    }
}
