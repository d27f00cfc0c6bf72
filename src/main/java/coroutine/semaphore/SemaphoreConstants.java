/*
 * Holds semaphore tuning values read from system properties, plus shared marker objects;
 * SemaphoreSegment writes the cancelled marker into a cell.
 */
package coroutine.semaphore;

import e5.PlayCoreLogger;

import z8.SystemProps;

public abstract class SemaphoreConstants {
    public static final int maxSpinCycles = SystemProps.intProperty(100, 12, "kotlinx.coroutines.semaphore.maxSpinCycles");
    public static final PlayCoreLogger permitMarker = new PlayCoreLogger("PERMIT", 3);
    public static final PlayCoreLogger takenMarker = new PlayCoreLogger("TAKEN", 3);
    public static final PlayCoreLogger brokenMarker = new PlayCoreLogger("BROKEN", 3);
    public static final PlayCoreLogger cancelledMarker = new PlayCoreLogger("CANCELLED", 3);
    /**
     * Sets the length of every SemaphoreSegment cell array, and so its slotCount.
     */
    public static final int segmentSize = SystemProps.intProperty(16, 12, "kotlinx.coroutines.semaphore.segmentSize");
}
