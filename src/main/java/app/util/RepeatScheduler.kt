/*
 * Runs a command on a fixed-rate schedule a set number of times, then shuts the executor down and
 * runs an optional completion action. Each call builds one RepeatTask, which counts runs in an
 * AtomicLong and can hand both the command and the completion to the main thread.
 */
package app.util

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

object RepeatScheduler {

    fun scheduleRepeating(
        command: (Long, ScheduledExecutorService) -> Unit,
        exec: (() -> Unit)?,
        total: Long,
        initialDelay: Long,
        period: Long,
        unit: TimeUnit = TimeUnit.MILLISECONDS,
        runOnMain: Boolean = false,
        executor: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor(),
    ): ScheduledExecutorService {
        // The counter is made fresh for each call, so separate schedules never share a run count.
        val counter = AtomicLong(0)
        executor.scheduleAtFixedRate(
                RepeatTask(counter, runOnMain, command, executor, total, exec),
                initialDelay,
            period,
            unit
        )
        // Returned so the caller can shut it down to stop early, and the command receives it for
        // the same purpose.
        return executor
    }

    private class CompletionTask(private val action: () -> Unit) : Runnable {
        override fun run() {
            action()
        }
    }

    private class RepeatTask(
            private val counter: AtomicLong,
            private val runOnMain: Boolean,
            private val command: (Long, ScheduledExecutorService) -> Unit,
        private val executor: ScheduledExecutorService,
        private val total: Long,
        private val exec: (() -> Unit)?,
    ) : Runnable {


        override fun run() {
            val count = counter.incrementAndGet()

            // With runOnMain the command is only posted here. The completion is posted later on
            // the same Handler, so it runs after the final command.
            if (runOnMain) {
                MainThread.getMainHandler2().post {
                    command.invoke(count, executor)
                }
            } else {
                command.invoke(counter.get(), executor)
            }

            // With total 3, the third run sees a count of 3, shuts the executor down and fires
            // exec. A total of 0 or less stops after the first run.
            if (counter.get() >= total) {
                executor.shutdown()
                exec?.let {
                    if (runOnMain) {
                        MainThread.getMainHandler2().post(CompletionTask(it))
                    } else {
                        it()
                    }
                }
            }
        }
    }
}
