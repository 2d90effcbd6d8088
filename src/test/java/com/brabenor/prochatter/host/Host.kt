package com.brabenor.prochatter.host

import android.app.job.JobInfo
import android.app.job.JobWorkItem
import android.content.Intent
import android.os.Looper
import androidx.core.app.JobIntentService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowJobScheduler
import java.time.Duration
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * The host's part that Robolectric lacks: its JobScheduler keeps a JobIntentService's JobInfo and
 * drops the work. This shadow keeps the work too (robolectric.properties installs it).
 */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
class JobWorkShadow : ShadowJobScheduler.ShadowJobSchedulerImpl() {
    @Implementation
    override fun enqueue(job: JobInfo, work: JobWorkItem): Int {
        Host.enqueue(job.service.className, work.intent)
        return super.enqueue(job, work)
    }
}

object Host {
    private val work = ConcurrentLinkedQueue<Pair<String, Intent>>()
    private var clockAt = System.currentTimeMillis()

    /** A new device: no work queued, and the main thread's clock goes on from now. */
    fun fresh() {
        work.clear()
        clockAt = System.currentTimeMillis()
    }

    internal fun enqueue(name: String, intent: Intent) = work.add(name to intent)

    /** Moves the main looper's clock on by the real time passed, running the work that falls due, as a device does. */
    fun catchUp() {
        val now = System.currentTimeMillis()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - clockAt))
        clockAt = now
    }

    /**
     * Runs the enqueued work as the job scheduler would, one item after another, each on a worker
     * thread while the main thread goes on; then lets the main thread catch up.
     */
    fun runWork() {
        while (true) {
            val (name, intent) = work.poll() ?: break
            @Suppress("UNCHECKED_CAST")
            val service = Robolectric.buildService(Class.forName(name) as Class<JobIntentService>).create().get()
            val onHandleWork = JobIntentService::class.java.getDeclaredMethod("onHandleWork", Intent::class.java)
            onHandleWork.isAccessible = true
            var failure: Throwable? = null
            val worker = Thread { try { onHandleWork.invoke(service, intent) } catch (e: Throwable) { failure = e.cause ?: e } }
            worker.start()
            while (worker.isAlive) {
                catchUp()
                worker.join(5)
            }
            failure?.let { throw it }
        }
        catchUp()
    }

    /** Runs work and the main thread, as time passes, until done() holds, for up to timeoutMs. */
    fun settle(timeoutMs: Long = 10_000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            runWork()
            if (done()) return true
            Thread.sleep(10)
        }
        return done()
    }
}
