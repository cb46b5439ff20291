/*
 * Shares one cached thread pool and runs one-off delayed tasks. The volatile pool field is filled
 * lazily by getExecutor and cleared by innerShutdown, so use after shutdown gets a fresh pool.
 * innerShutdown runs from a JVM shutdown hook, or from shutdown on a separate thread because it
 * may block for up to five seconds.
 */
package com.solvenix.common.util

import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * 描    述：共享线程池
 */
object CachedThreadPool {
    @Volatile
    private var executor: ExecutorService? = Executors.newCachedThreadPool()

    init {
        Runtime.getRuntime().addShutdownHook(Thread {
            innerShutdown()
        })
    }

    @JvmStatic
    fun getExecutor(): ExecutorService {
        // Reads the volatile field once outside the lock and again inside it, so racing callers
        // create only one pool.
        var localExecutor = executor
        if (localExecutor == null) {
            synchronized(this) {
                localExecutor = executor
                if (localExecutor == null) {
                    localExecutor = Executors.newCachedThreadPool()
                    executor = localExecutor
                }
            }
        }
        return localExecutor!!
    }

    private fun innerShutdown() {
        try {
            executor?.let {
                it.shutdown()
                // 5秒内完成
                if (!it.awaitTermination(5, TimeUnit.SECONDS)) {
                    it.shutdownNow()
                    LogUtil.d("thread pool shutdownNow")
                } else {
                    LogUtil.d("thread pool shutdown")
                }
            }
        } catch (e: Exception) {
            LogUtil.e(e)
        } finally {
            // Cleared even if shutdown threw, so the next getExecutor call builds a new pool.
            executor = null
        }
    }

    // 延时执行
    @JvmStatic
    fun scheduleDelay(task: Runnable, delay: Long) {
        // One Timer thread per call; cancelling it in finally ends that thread after the single
        // run, even when the task threw.
        val timer = Timer()
        timer.schedule(object : TimerTask() {
            override fun run() {
                try {
                    // 执行任务
                    task.run()
                } catch (e: Exception) {
                    LogUtil.e(e)
                } finally {
                    timer.cancel()
                }
            }
        }, delay)
    }

    @JvmStatic
    fun shutdown() {
        Thread {
            innerShutdown()
        }.start()
    }
}
