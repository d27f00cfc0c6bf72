/*
 * Raw-typed subclass of WeakReference that holds any object weakly.
 */
package app.cache;

import java.lang.ref.WeakReference;

public final class WeakRef extends WeakReference
{

    public WeakRef(Object obj)
    {
        super(obj);
    }
}
