/*
 * Supplies the calling thread's ThreadLocalRandom as the random source each time one is requested.
 */
package app.random

import app.randombase.RandomSourceBase
import java.util.Random
import java.util.concurrent.ThreadLocalRandom

class ThreadLocalRandomSource : RandomSourceBase() {
    override fun getRandom(): Random = ThreadLocalRandom.current()
}
