package com.drasanex.matter_sdk.matter

import android.util.Log
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * 日志管理器单例
 *
 * 负责所有日志输出和发送
 * 遵循单例模式，提供统一的日志管理接口
 *
 */
class MatterSDKLogger private constructor() {

    data class LogChannelLease(
        val ownerToken: String,
        val channel: MethodChannel
    )

    private fun log(level: String, tag: String, message: String) {
        if (!logEnabled) return

        safeAndroidLog {
            // An unrecognised level is written as INFO.
            when (level) {
                LEVEL_DEBUG -> Log.d(tag, message)
                LEVEL_INFO -> Log.i(tag, message)
                LEVEL_WARN -> Log.w(tag, message)
                LEVEL_ERROR -> Log.e(tag, message)
                else -> Log.i(tag, message)
            }
        }
        sendLogToDart(level, message, tag)
    }

    private fun safeAndroidLog(block: () -> Unit) {
        // Log failures are swallowed, for example on a JVM where android.util.Log is stubbed, so
        // logging never throws to callers.
        runCatching { block() }
    }

    /**
     * 发送日志到 Dart 端
     *
     * @param level 日志级别（INFO、WARN、DEBUG、ERROR）
     * @param message 日志消息
     * @param tag 日志标签，可选
     */
    fun sendLogToDart(level: String, message: String, tag: String = DEFAULT_TAG) {
        if (!logEnabled) return

        // 获取当前日志通道租约（只读取，不清空）
        val lease = logChannelLease.get() ?: return
        val channel = lease.channel

        // 使用协程异步发送，避免阻塞调用线程
        val logData = mapOf(
            "level" to level.ifEmpty { LEVEL_INFO },
            "message" to message.ifEmpty { "" },
            "tag" to tag.ifEmpty { DEFAULT_TAG },
            "timestamp" to System.currentTimeMillis()
        )
        runCatching {
            // With Main.immediate, a caller already on the main thread sends inline, while other
            // threads post to main. SupervisorJob keeps one failed send from cancelling later
            // ones.
            scope.launch {
                try {
                    channel.invokeMethod("onLogReceived", logData)
                } catch (e: Exception) {
                    runCatching {
                        Log.e(TAG, "Failed to send log to Dart: ${e.message}", e)
                    }
                }
            }
        }
    }

    /**
     * 设置 MethodChannel
     *
     * 用于 SDK 独立使用时注入 Flutter 的 MethodChannel，使日志能够实时发送到 Flutter 端
     *
     * @param channel Flutter MethodChannel 实例，如果为 null 则清空
     */
    fun setLogChannel(ownerToken: String, channel: MethodChannel?) {
        // A null channel clears only if ownerToken matches the active owner.
        if (channel == null) {
            clearLogChannel(ownerToken)
            return
        }

        // The last setter always wins, whoever owned the previous lease.
        val previous = logChannelLease.getAndSet(LogChannelLease(ownerToken, channel))
        if (logEnabled) {
            runCatching {
                Log.i(TAG, "Log channel set. owner=$ownerToken, previousOwner=${previous?.ownerToken ?: "null"}")
            }
        }
    }

    fun clearLogChannel(ownerToken: String?) {
        if (ownerToken == null) {
            // Clear messages are written even when logEnabled is false.
            runCatching { Log.w(TAG, "Log channel clear skipped: ownerToken is null") }
            return
        }

        val current = logChannelLease.get()
        // Only the owner that installed the current lease may clear it. A stale owner's clear is
        // ignored once another owner has replaced the lease.
        if (current?.ownerToken != ownerToken) {
            runCatching {
                Log.i(
                    TAG,
                    "Log channel clear skipped. owner=$ownerToken, activeOwner=${current?.ownerToken ?: "null"}"
                )
            }
            return
        }

        // The lease is cleared only if it is still the one checked above; an owner that installed
        // a new lease meanwhile keeps it.
        if (!logChannelLease.compareAndSet(current, null)) return
        runCatching { Log.i(TAG, "Log channel cleared. owner=$ownerToken") }
    }


    /**
     * 打印 INFO 级别的日志
     *
     * @param tag 日志标签
     * @param message 日志消息
     */
    fun info(tag: String, message: String) {
        log(LEVEL_INFO, tag, message)
    }

    /**
     * 打印 DEBUG 级别的日志
     *
     * @param tag 日志标签
     * @param message 日志消息
     */
    fun debug(tag: String, message: String) {
        log(LEVEL_DEBUG, tag, message)
    }


    /**
     * 打印 WARN 级别的日志
     *
     * @param tag 日志标签
     * @param message 日志消息
     */
    fun warn(tag: String, message: String) {
        log(LEVEL_WARN, tag, message)
    }

    /**
     * 打印 ERROR 级别的日志
     *
     * 打印 ERROR 级别的日志并发送到 Dart 端
     *
     * @param tag 日志标签
     * @param message 日志消息
     */
    fun error(tag: String, message: String) {
        log(LEVEL_ERROR, tag, message)
    }

    /**
     * 伴生对象,包含静态成员和常量
     */
    companion object {
        private val instanceRef = AtomicReference<MatterSDKLogger?>()

        /**
         * 获取 MatterSDKLogger 的单例实例。
         *
         * @return 返回 MatterSDKLogger 的单例实例。
         */
        @JvmStatic
        fun getInstance(): MatterSDKLogger {
            // Every field lives in the companion object, so every instance shares the same
            // channel, scope and enabled flag.
            val current = instanceRef.get()
            if (current != null) {
                return current
            }

            val created = MatterSDKLogger()
            instanceRef.set(created)
            return created
        }

        /**
         * 安全获取主线程分发器
         *
         * 获取或使用 Dispatchers.Main.immediate 失败时，
         * 回退到 Default dispatcher，保证日志功能可用。
         */
        private fun safeMainDispatcher(): CoroutineDispatcher =
            try {
                val immediate = Dispatchers.Main.immediate
                // Probing the dispatcher here makes a missing or unusable main dispatcher throw
                // now, so the scope falls back to Default instead of failing on the first send.
                immediate.isDispatchNeeded(EmptyCoroutineContext)
                immediate
            } catch (e: Throwable) {
                Dispatchers.Default
            }

        /** 日志标签常量 */
        private const val TAG = "MatterSDKLogger"

        /** 默认日志标签 */
        const val DEFAULT_TAG = "Android"

        /** INFO 级别常量 */
        const val LEVEL_INFO = "INFO"

        /** DEBUG 级别常量 */
        const val LEVEL_DEBUG = "DEBUG"

        /** WARN 级别常量 */
        const val LEVEL_WARN = "WARN"

        /** ERROR 级别常量 */
        const val LEVEL_ERROR = "ERROR"

        @Volatile
        var logEnabled: Boolean = true

        /**
         * 日志发送专用协程作用域
         *
         * 优先使用主线程的 immediate dispatcher，不可用时回退到 Default。
         */
        private val scope = CoroutineScope(
            SupervisorJob() + safeMainDispatcher()
        )

        private val logChannelLease = AtomicReference<LogChannelLease?>()
    }

}

// Top-level log calls: message is a format pattern when args are given; a trailing Throwable is
// logged with its stack.
fun MatterSDKLogD(tag: String, message: String, vararg args: Any?) = MatterSDKLogger.getInstance().debug(tag, formatLogMessage(message, args))
fun MatterSDKLogI(tag: String, message: String, vararg args: Any?) = MatterSDKLogger.getInstance().info(tag, formatLogMessage(message, args))
fun MatterSDKLogW(tag: String, message: String, vararg args: Any?) = MatterSDKLogger.getInstance().warn(tag, formatLogMessage(message, args))
fun MatterSDKLogE(tag: String, message: String, vararg args: Any?) = MatterSDKLogger.getInstance().error(tag, formatLogMessage(message, args))

private fun formatLogMessage(message: String, args: Array<out Any?>): String {
    if (args.isEmpty()) return message
    val throwable = args.last() as? Throwable
    val formatArgs = if (throwable != null) args.copyOf(args.size - 1) else args
    val text = runCatching { if (formatArgs.isEmpty()) message else String.format(message, *formatArgs) }
        .recoverCatching { String.format(message, *args) }.getOrDefault(message)
    return if (throwable == null) text else "$text\n${Log.getStackTraceString(throwable)}"
}
