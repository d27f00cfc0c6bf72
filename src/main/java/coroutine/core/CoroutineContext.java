package coroutine.core;

import k8.Operation;

public interface CoroutineContext {

    CoroutineContext minusKey(Key key);

    CoroutineContext plus(CoroutineContext coroutineContext);

    Element get(Key key);

    /**
     * Accumulates over the elements, starting from obj, via operation.
     */
    Object fold(Object obj, Operation operation);
}
