/*
 * Gives the process one cached thread pool for background work and one five-thread scheduler for
 * delayed tasks. Each delayed task's future is stored under a tag in a MultiArrayListMap, so it
 * can be cancelled per tag or all together. innerShutdown stops both executors and sets them to
 * null, and getExecutor and scheduleDelay build new ones on their next call; a JVM shutdown hook
 * also runs innerShutdown.
 */
package com.solvenix.common.util

import com.solvenix.common.bean.MultiArrayListMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

object ThreadPool {
    @Volatile
    private var executorService: ExecutorService? = Executors.newCachedThreadPool()

    private var scheduledExecutor:ScheduledExecutorService? = Executors.newScheduledThreadPool(5);

    private  val scheduledFutures = MultiArrayListMap<ScheduledFuture<*>?>()


    init {
        Runtime.getRuntime().addShutdownHook(Thread {
           innerShutdown()
        })
    }

    @JvmStatic
    fun cancelAllSchedules() {
        scheduledFutures.allValues.forEach { futures ->
            futures.forEach { future ->
                future?.cancel(true)
            }
        }
        scheduledFutures.clear()
    }

    @JvmStatic
    fun cancelSchedules(tag: String) {
        // getAndRemove drops the tag, so a second call for the same tag cancels nothing.
        scheduledFutures.getAndRemove(tag)?.forEach {future ->
            future?.cancel(true)
        }
    }

    @JvmStatic
    fun getExecutor(): ExecutorService {
        return executorService ?: synchronized(this) {
            executorService
                ?: Executors.newCachedThreadPool().also {
                    executorService = it
                }
        }
    }

    private fun innerShutdown() {
        try {
            executorService?.shutdownNow()
        } catch (e: Exception) {
            LogUtil.e(e)
        } finally {
            executorService = null
        }

        try {
            cancelAllSchedules()
            scheduledExecutor?.shutdownNow()
        } catch (e: Exception) {
            LogUtil.e(e)
        } finally {
            scheduledExecutor = null
        }
    }

    @JvmStatic
    fun scheduleDelay(task : Runnable, scheduleTime: Long) {
        // Untagged tasks all share "defaultTag", so cancelling that tag cancels every one of them.
        scheduleDelay("defaultTag", task, scheduleTime)
    }

    @JvmStatic
    fun shutdown() {
        Thread {
            innerShutdown()
        }.start()
    }

    @JvmStatic
    @Synchronized
    fun scheduleDelay(tag: String, task : Runnable, scheduleTime: Long) {
        val exec = scheduledExecutor ?: Executors.newScheduledThreadPool(5)
        scheduledExecutor = exec
        // scheduleTime is a delay in milliseconds: 1500 runs the task about 1.5 seconds after this
        // call.
        val scheduleFuture = exec.schedule(task, scheduleTime, TimeUnit.MILLISECONDS)
        scheduledFutures.add(tag, scheduleFuture)
    }

}
