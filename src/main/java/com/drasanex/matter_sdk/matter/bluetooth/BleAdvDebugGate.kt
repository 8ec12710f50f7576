/*
 * Decides, for each BLE advertisement, whether to write a rate-limited summary log and a
 * per-device detail log, and returns that choice as a Decision. evaluate checks the volatile
 * enabled flag first. It then marks the packet important by signal strength or by a discriminator
 * match. Next it applies a global summary throttle and, only when service data is present, a
 * per-address detail throttle that uses a shorter window for important packets. Suppressed logs
 * are counted, and the counts are returned and cleared whenever a summary is allowed.
 */
package com.drasanex.matter_sdk.matter.bluetooth

import java.util.concurrent.atomic.AtomicLong

/**
 * 高频 BLE 广播包的日志节流器（摘要日志 + 细日志独立节流）。
 *
 * 设计目标：
 * - 默认关闭高频明细，避免线上日志被广播噪声打爆。
 * - 开启后仍保持“重要变化优先”（近距离/候选命中可更频繁输出）。
 * - 输出丢弃计数，方便抓日与定位“日志被吞”问题。
 */
internal class BleAdvDebugGate {
    @Volatile
    @get:JvmName("isEnabled")
    var enabled: Boolean = false

    // 摘要日志（建议日志/抓日）节流：默认 500ms。
    private val lastSummaryLogAtMs = AtomicLong(0L)

    private val droppedSummaryLogs = AtomicLong(0L)
    private val droppedDetailLogs = AtomicLong(0L)

    // 细日志（每包明细含 serviceData）节流：默认 2s/设备，重要变化 300ms。
    private val detailLogWindowLock = Any()
    /**
     * Access-ordered map from address to the time of its last detail log, so its first entry is
     * the least recently read or written address; with DETAIL_TRACK_MAX_DEVICES it stays at 128
     * entries or fewer, and detailLogWindowLock guards every use.
     */
    private val detailLogWindowByAddr = LinkedHashMap<String, Long>(129, 0.75f, true)

    data class Decision(
        val emitSummary: Boolean,
        val emitDetail: Boolean,
        val importantAdv: Boolean,
        val droppedSummarySinceLastSummary: Long,
        val droppedDetailSinceLastSummary: Long,
    ) {
        companion object {
            val NONE = Decision(
                emitSummary = false,
                emitDetail = false,
                importantAdv = false,
                droppedSummarySinceLastSummary = 0L,
                droppedDetailSinceLastSummary = 0L,
            )
        }
    }

    /** 信号足够强，或 discriminator 与解析结果一致时，视为重要广播（更频繁日志）。 */
    private fun isImportantAdv(
        rssi: Int,
        discriminator: Int,
        isShortDiscriminator: Boolean,
        parsedDiscriminator: Int?,
        parsedDiscHi4: Int?,
    ): Boolean {
        // Signal strength alone is enough: an RSSI of -65 passes against -70, while -75 falls
        // through to the discriminator check.
        if (rssi >= IMPORTANT_RSSI_DBM) return true

        val d12 = discriminator and 0x0FFF
        return if (isShortDiscriminator) {
            // A short discriminator keeps only the top 4 of its 12 bits, so 0xF00 gives (0xF00
            // ushr 8) and 0x0F = 15, which must equal parsedDiscHi4.
            parsedDiscHi4 != null && parsedDiscHi4 == ((d12 ushr 8) and 0x0F)
        } else {
            parsedDiscriminator != null && parsedDiscriminator == d12
        }
    }

    /** 对给定 address 做细日志节流（key 为设备地址）。 */
    private fun shouldEmitDetailLog(addr: String, minIntervalMs: Long, nowMs: Long): Boolean {
        synchronized(detailLogWindowLock) {
            val lastMs = detailLogWindowByAddr[addr]
            // A refused address keeps its old timestamp, so the window is measured from the last
            // detail log that was actually emitted.
            if (lastMs != null && nowMs - lastMs < minIntervalMs) {
                return false
            }
            detailLogWindowByAddr[addr] = nowMs
            if (detailLogWindowByAddr.size > DETAIL_TRACK_MAX_DEVICES) {
                // 近似 LRU：只删一个最久未访问的 key。
                val iterator = detailLogWindowByAddr.entries.iterator()
                if (iterator.hasNext()) {
                    iterator.next()
                    iterator.remove()
                }
            }
            return true
        }
    }

    /** 对“摘要抓日”做全局节流（一段时间只输出一条）。 */
    private fun shouldEmitSummaryLog(nowMs: Long): Boolean {
        // If another thread moves the timestamp between get and compareAndSet, the loop retries
        // with the new value, so only one caller per 500 ms window gets true; the initial 0 lets
        // the first call pass.
        while (true) {
            val last = lastSummaryLogAtMs.get()
            if (nowMs - last < SUMMARY_MIN_LOG_INTERVAL_MS) return false
            if (lastSummaryLogAtMs.compareAndSet(last, nowMs)) return true
        }
    }

    /**
     * 决策是否输出：摘要日志 + 细日志。
     *
     * @param hasServiceData 为 false 时不输出细日志。
     */
    fun evaluate(
        addr: String,
        rssi: Int,
        hasServiceData: Boolean,
        discriminator: Int,
        isShortDiscriminator: Boolean,
        parsedDiscriminator: Int?,
        parsedDiscHi4: Int?,
        nowMs: Long = System.currentTimeMillis(),
    ): Decision {
        // When disabled, nothing is throttled or counted, and the counters and per-address windows
        // stay as they were.
        if (!enabled) return Decision.NONE

        val importantAdv = isImportantAdv(
            rssi = rssi,
            discriminator = discriminator,
            isShortDiscriminator = isShortDiscriminator,
            parsedDiscriminator = parsedDiscriminator,
            parsedDiscHi4 = parsedDiscHi4,
        )

        val emitSummary = shouldEmitSummaryLog(nowMs)
        if (!emitSummary) droppedSummaryLogs.incrementAndGet()

        val emitDetail = if (hasServiceData) {
            val minDetailInterval = if (importantAdv) {
                IMPORTANT_DETAIL_MIN_LOG_INTERVAL_MS
            } else {
                DETAIL_MIN_LOG_INTERVAL_MS
            }
            shouldEmitDetailLog(addr, minDetailInterval, nowMs).also {
                if (!it) droppedDetailLogs.incrementAndGet()
            }
        } else {
            false
        }

        // 重置计数窗口：下次摘要日志时带上本窗口丢弃量。
        val droppedSummary = if (emitSummary) droppedSummaryLogs.getAndSet(0L) else 0L
        val droppedDetail = if (emitSummary) droppedDetailLogs.getAndSet(0L) else 0L

        return Decision(
            emitSummary = emitSummary,
            emitDetail = emitDetail,
            importantAdv = importantAdv,
            droppedSummarySinceLastSummary = droppedSummary,
            droppedDetailSinceLastSummary = droppedDetail,
        )
    }

    companion object {
        private const val SUMMARY_MIN_LOG_INTERVAL_MS = 500L
        private const val DETAIL_MIN_LOG_INTERVAL_MS = 2_000L
        private const val IMPORTANT_DETAIL_MIN_LOG_INTERVAL_MS = 300L
        private const val DETAIL_TRACK_MAX_DEVICES = 128
        private const val IMPORTANT_RSSI_DBM = -70
    }
}
