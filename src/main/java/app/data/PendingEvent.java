/*
 * Plain mutable holder for one pending_events row, filled from a cursor by getPendingEvents.
 */
package app.data;

public final class PendingEvent {
    public long id;
    public String eventId;
    public String eventType;
    public long createdAt;
    public String payloadJson;
    public int attempts;
    public String lastError;
}
