/*
 * Holds one shared marker object, labelled NO_OWNER, for semaphore ownership.
 */
package coroutine.semaphore;

import e5.PlayCoreLogger;

public abstract class SemaphoreOwners {
    public static final PlayCoreLogger noOwner = new PlayCoreLogger("NO_OWNER", 3);
}
