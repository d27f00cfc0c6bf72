/*
 * Declares a keyed context whose elements can be looked up, removed or added by Key, and folded
 * with an accumulator.
 */
package coroutine.core;

import kotlin.coroutines.CoroutineContext.Element;
import kotlin.coroutines.CoroutineContext.Key;
import kotlin.jvm.functions.Function2;

public interface CoroutineContext {

    CoroutineContext minusKey(Key key);

    CoroutineContext plus(CoroutineContext coroutineContext);

    Element get(Key key);

    Object fold(Object obj, Function2 operation);
}
