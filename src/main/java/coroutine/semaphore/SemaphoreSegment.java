/*
 * Stores one fixed-size block of semaphore cells, identified by id and linked through SegmentBase
 * to the segment passed to its constructor. When the waiter in a cell is cancelled, the cell is
 * overwritten with the cancelled marker and the freed slot is reported to the base class.
 */
package coroutine.semaphore;

import coroutine.core.CoroutineContext;

import java.util.concurrent.atomic.AtomicReferenceArray;

import z8.SegmentBase;

public final class SemaphoreSegment extends SegmentBase {
    /**
     * Sized from SemaphoreConstants.segmentSize, the same value slotCount returns, so any index
     * below slotCount is valid here.
     */
    public final AtomicReferenceArray cells = new AtomicReferenceArray(SemaphoreConstants.segmentSize);

    public SemaphoreSegment(long id, SemaphoreSegment semaphoreSegment, int pointers) {
        super(id, semaphoreSegment, pointers);
    }

    @Override
    public final int slotCount() {
        return SemaphoreConstants.segmentSize;
    }

    @Override
    public final void onCancellation(int index, CoroutineContext coroutineContext) {
        this.cells.set(index, SemaphoreConstants.cancelledMarker);
        onSlotCleaned();
    }

    @Override
    public final String toString() {
        return "SemaphoreSegment[id=" + this.id + ", hashCode=" + hashCode() + ']';
    }
}
