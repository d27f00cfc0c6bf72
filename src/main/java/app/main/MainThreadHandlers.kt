/*
 * Builds a coroutine dispatcher backed by a Handler on the main looper when the property is first
 * initialized. createHandler prefers an asynchronous Handler, either through Handler.createAsync
 * on API 28 and above or through the three-argument constructor with async set to true. It falls
 * back to a plain Handler when that constructor is absent.
 */
package app.main

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import java.lang.reflect.Constructor
import app.download2.AbstractEncoder
import kotlinx.coroutines.android.HandlerDispatcher
import kotlinx.coroutines.android.asCoroutineDispatcher

@JvmField
val Handlers: HandlerDispatcher? = run {
    val result: Any = try {
        createHandler(Looper.getMainLooper()).asCoroutineDispatcher()
    } catch (t: Throwable) {
        AbstractEncoder.failure(t)
    }
    // A failed creation leaves no dispatcher
    if (result is Result<*>) null else result as HandlerDispatcher
}

@Volatile
private var choreographer: Choreographer? = null

fun createHandler(looper: Looper): Handler {
    // Reflection failures on this path are not caught here; they propagate to the Handlers
    // initializer, which turns them into a null dispatcher.
    if (Build.VERSION.SDK_INT >= 28) {
        val method = Handler::class.java.getDeclaredMethod("createAsync", Looper::class.java)
        return method.invoke(null, looper) as Handler
    }

    val constructor: Constructor<Handler>
    try {
        constructor = Handler::class.java.getDeclaredConstructor(Looper::class.java, Handler.Callback::class.java, Boolean::class.javaPrimitiveType)
    } catch (ignored: NoSuchMethodException) {
        // Constructor not available: fall back to a plain Handler.
        return Handler(looper)
    }

    return constructor.newInstance(looper, null, true)
}
