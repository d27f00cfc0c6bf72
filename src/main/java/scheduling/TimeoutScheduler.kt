/*
 * Runs a 90-minute timeout for each StartStopToken on the supplied RunnableScheduler. schedule
 * records the timeout runnable in `pending` under `lock` before scheduling it. This lets cancel
 * remove that runnable and unschedule it; an unknown token is ignored.
 */
package scheduling

import androidx.work.RunnableScheduler
import androidx.work.impl.StartStopToken
import androidx.work.impl.WorkLauncher
import app.action2.TaskRunnable
import java.util.concurrent.TimeUnit

class TimeoutScheduler(
    @JvmField val runnableScheduler: RunnableScheduler,
    @JvmField val dispatcher: WorkLauncher
) {

    @JvmField
    val delayMillis: Long = TimeUnit.MINUTES.toMillis(90)
    @JvmField
    val pending = LinkedHashMap<StartStopToken, Runnable>()
    @JvmField
    val lock = Any()

    fun schedule(token: StartStopToken) {
        val timeoutTask = TaskRunnable(23, this, token)
        synchronized(lock) {
            pending[token] = timeoutTask
        }
        runnableScheduler.scheduleWithDelay(delayMillis, timeoutTask)
    }

    fun cancel(token: StartStopToken) {
        val task = synchronized(lock) { pending.remove(token) }
        task?.let { runnableScheduler.cancel(it) }
    }
}
