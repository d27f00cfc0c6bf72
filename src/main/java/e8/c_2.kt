/*
 * Adds a context and a cached intercepted wrapper on top of a_2. intercepted() builds the wrapper
 * once and reuses it afterwards. releaseIntercepted() then stores b_2.a in the cache, so a later
 * intercepted() call returns b_2.a instead of rebuilding.
 */
package e8

abstract class c_2(
    completion: c8.d_2<Any?>?,
    private val _context: c8.i?
) : a_2(completion) {

    constructor(completion: c8.d_2<Any?>?) : this(completion, completion?.context)

    override val context: c8.i
        get() = _context!!

    @Transient
    private var intercepted: c8.d_2<Any?>? = null

    fun intercepted(): c8.d_2<Any?> =
        intercepted
            ?: (context.p(c8.e_2.a)?.let { z8.g_2(it as u8.s_2, this) } ?: this)
                .also { intercepted = it }

    override fun releaseIntercepted() {
        val intercepted = intercepted
        // There is nothing to release when the cache is empty or no interceptor wrapped this
        // object.
        if (intercepted != null && intercepted !== this) {
            // the interceptor must still be present in the context
            context.p(c8.e_2.a)!!
            val dispatched = intercepted as z8.g_2<*>
            val state = z8.g_2.h
            // wait while the continuation is claimed for reuse
            while (state.get(dispatched) === z8.a_2.d) {
            }
            (state.get(dispatched) as? u8.f_2<*>)?.n()
        }
        this.intercepted = b_2.a
    }
}
