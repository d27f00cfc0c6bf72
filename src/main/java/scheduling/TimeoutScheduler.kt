package scheduling

import android.os.Handler
import app.action2.TaskRunnable
import app.browser.MultiTypeHolder
import app.core.BackendFactoryLookup
import java.util.concurrent.TimeUnit
import tokens.CancelToken

class TimeoutScheduler(
    @JvmField val runnableScheduler: MultiTypeHolder,
    @JvmField val dispatcher: BackendFactoryLookup
) {

    /**
     * 90 minutes = 90 * 60,000 = 5,400,000 ms.
     */
    @JvmField
    val delayMillis: Long = TimeUnit.MINUTES.toMillis(90)
    @JvmField
    val pending = LinkedHashMap<CancelToken, Runnable>()
    @JvmField
    val lock = Any()

    fun schedule(token: CancelToken) {
        val timeoutTask = TaskRunnable(23, this, token)
        // Recorded before posting so a racing cancel still finds the task; scheduling the same
        // token again replaces only the map entry, not the earlier post.
        synchronized(lock) {
            pending[token] = timeoutTask
        }
        (runnableScheduler.value as Handler).postDelayed(timeoutTask, delayMillis)
    }

    fun cancel(token: CancelToken) {
        val task = synchronized(lock) { pending.remove(token) }
        task?.let { (runnableScheduler.value as Handler).removeCallbacks(it) }
    }
}
