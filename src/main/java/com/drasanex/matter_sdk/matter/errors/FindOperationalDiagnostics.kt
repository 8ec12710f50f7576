/*
 * Keeps a short-lived, in-memory record of mDNS results for each operational node ID, so that a
 * failed operational lookup can later be classed as resolved, browse timeout or resolve failure.
 * Callers report events through the mark methods. Operational instance names are parsed into a
 * node ID, and update applies each change to a copied Record inside ConcurrentHashMap.compute,
 * using a timestamp that never goes backwards for that node. Readers prune entries older than five
 * minutes first, and when they are given a sid they ignore records tagged with another session.
 * Commissionable IPs are held apart in one slot that getLatestCommissionableIps hands out once,
 * and clearSession drops both kinds of data for a sid.
 */
package com.drasanex.matter_sdk.matter.errors

import com.drasanex.matter_sdk.matter.MatterSDKLogD
import com.drasanex.matter_sdk.matter.MatterSDKLogW
import com.drasanex.matter_sdk.matter.dnssd.MatterServiceTypes
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

/**
 * 存储 mDNS 发现结果，供 Find Operational 失败后分类参考。
 */
internal object FindOperationalDiagnostics {
    private const val TAG = "FindOperationalDiag"
    /**
     * An entry is dropped by prune once its latest timestamp is older than now minus this value.
     */
    private val TTL_MS = TimeUnit.MINUTES.toMillis(5)
    /**
     * After each update, trimToCapacity evicts the entries with the oldest timestamps until the
     * map holds at most this many.
     */
    private const val MAX_ENTRIES = 256

    enum class Outcome {
        Unknown,
        MdnsResolved,
        MdnsBrowseTimeout,
        MdnsResolveFailed
    }

    /**
     * Fields are mutable, but update only changes a fresh copy and then stores that copy, so the
     * instance held in the map is never changed in place.
     */
    data class Record(
        var sid: Long? = null,
        var resolvedAtMs: Long? = null,
        var failureAtMs: Long? = null,
        var failureOutcome: Outcome? = null,
        var resolvedAddress: String? = null,
        var resolvedAddresses: List<String>? = null
    ) {
        /**
         * Takes the later of the two timestamps, or null if neither is set; for example, resolved
         * 1000 and failure 1500 give 1500. This value drives TTL pruning, eviction order and the
         * monotonic clock in update.
         */
        fun lastUpdated(): Long? = listOfNotNull(resolvedAtMs, failureAtMs).maxOrNull()
    }

    private val records = ConcurrentHashMap<Long, Record>()

    // 记录最近一次 _matterc._udp 解析到的设备 IP（按会话 sid 关联）
    data class CommissionableIps(
        val sid: Long,
        val ips: List<String>
    )
    /**
     * Holds only the newest commissionable result, so each new set overwrites the previous one
     * whatever its sid.
     */
    private val lastCommissionableIps = AtomicReference<CommissionableIps?>(null)

    // 匹配 operational 实例名 "<16 位十六进制>-<16 位十六进制>"，允许带后缀
    private val operationalInstanceRegex = Regex("^[0-9A-Fa-f]{16}-([0-9A-Fa-f]{16}).*")

    /**
     * A null sid matches any record. The list is returned only when it is non-empty, otherwise the
     * single address is wrapped in a list; a missing, expired or other-session record gives null.
     */
    fun getResolvedAddresses(nodeId: Long, sid: Long? = null): List<String>? {
        prune()
        val record = records[nodeId] ?: return null
        if (sid != null && record.sid != sid) return null
        record.resolvedAddresses?.takeIf { it.isNotEmpty() }?.let { return it }
        record.resolvedAddress?.let { return listOf(it) }
        return null
    }

    /**
     * 记录 mDNS 解析结果：_matterc._udp 的设备 IP 按会话 sid 暂存，_matter._tcp 的地址按 nodeId 记录。
     * @param instanceName 实例名（commissionable 时仅用于诊断日志）
     * @param sid 调用会话 ID；commissionable 分支中不传则忽略
     */
    @JvmOverloads
    fun markMdnsResolved(instanceName: String?, serviceType: String?, address: String?, sid: Long? = null, extraAddresses: List<String>? = null) {
        // The commissionable check runs first, so a type that contains _matterc._udp takes that
        // branch even if it also contains _matter._tcp.
        if (!isCommissionableService(serviceType)) {
            if (isOperationalService(serviceType)) {
                // 走 operational 分支
            } else {
                return
            }
        } else {
            // commissionable 分支：暂存 IP 列表
            val ips = buildList<String> {
                address?.let { add(it) }
                if (!extraAddresses.isNullOrEmpty()) addAll(extraAddresses)
            }.distinct()
            // With no sid or no IPs nothing is stored, and any earlier slot value stays as it was.
            if (ips.isEmpty() || sid == null) return
            lastCommissionableIps.set(CommissionableIps(sid, ips))
            MatterSDKLogD(TAG, "mDNS resolved (commissionable) sid=$sid, instance=$instanceName, ips=$ips")
            return
        }
        // Instance names that yield no node ID are dropped without a log entry.
        val nodeId = parseNodeId(instanceName) ?: return
        update(nodeId) { record, now ->
            if (sid != null) record.sid = sid
            record.resolvedAtMs = now
            // failureAtMs is kept, but classifyRecord still reports resolved because the new
            // resolvedAtMs is at least as late as it.
            record.failureOutcome = null
            val merged = buildList {
                address?.let { add(it) }
                if (!extraAddresses.isNullOrEmpty()) addAll(extraAddresses)
            }
                .distinct()
                .takeIf { it.isNotEmpty() }
            record.resolvedAddress = merged?.firstOrNull()
            record.resolvedAddresses = merged
            MatterSDKLogD(TAG, "mDNS resolved for nodeId=$nodeId, instance=$instanceName, merged=$merged")
        }
    }

    /**
     * 取走最近一次 _matterc._udp 解析返回的设备 IP（一次性消费）。
     * 会按 sid 匹配；若无记录或与 sid 不一致则返回 null。
     */
    fun getLatestCommissionableIps(sid: Long? = null): List<String>? {
        // Loops until it either consumes the slot or finds nothing to return.
        while (true) {
            val current = lastCommissionableIps.get() ?: return null
            if (sid != null && current.sid != sid) {
                return null
            }
            // compareAndSet compares references, so if another thread swapped in a new value after
            // the read, this fails and the loop reads the slot again instead of wiping the newer
            // IPs.
            if (lastCommissionableIps.compareAndSet(current, null)) {
                return current.ips
            }
            // 若竞争失败则重试，确保一次性消费语义
        }
    }

    /**
     * 清空指定会话的诊断记录。
     */
    fun clearSession(sid: Long) {
        // Records whose sid is null are never removed here.
        records.entries.removeIf { (_, record) -> record.sid == sid }
        val current = lastCommissionableIps.get()
        if (current != null && current.sid == sid) {
            // Compare-and-set clears the slot only if it still holds the value just read, so IPs
            // stored meanwhile by another thread survive.
            lastCommissionableIps.compareAndSet(current, null)
        }
    }

    fun markMdnsResolveFailed(instanceName: String?, serviceType: String?, sid: Long? = null) {
        // Failures on commissionable or unrecognised service types are not recorded.
        if (!isOperationalService(serviceType)) return
        val nodeId = parseNodeId(instanceName) ?: return
        update(nodeId) { record, now ->
            if (sid != null) record.sid = sid
            record.failureAtMs = now
            record.failureOutcome = Outcome.MdnsResolveFailed
            MatterSDKLogD(TAG, "mDNS resolve failed recorded for nodeId=$nodeId, instance=$instanceName")
        }
    }

    fun markMdnsBrowseTimeout(instanceName: String?, serviceType: String?, sid: Long? = null) {
        if (!isOperationalService(serviceType)) return
        val nodeId = parseNodeId(instanceName) ?: return
        update(nodeId) { record, now ->
            if (sid != null) record.sid = sid
            record.failureAtMs = now
            record.failureOutcome = Outcome.MdnsBrowseTimeout
            MatterSDKLogD(TAG, "mDNS browse timeout recorded for nodeId=$nodeId, instance=$instanceName")
        }
    }

    /**
     * Same effect as markMdnsResolveFailed, but keyed directly by node ID with no service-type
     * check or name parsing.
     */
    fun markResolveFailed(nodeId: Long, sid: Long? = null) {
        update(nodeId) { record, now ->
            if (sid != null) record.sid = sid
            record.failureAtMs = now
            record.failureOutcome = Outcome.MdnsResolveFailed
            MatterSDKLogD(TAG, "mDNS resolve failed (direct) for nodeId=$nodeId")
        }
    }

    /**
     * Node-ID counterpart of markMdnsBrowseTimeout.
     */
    fun markBrowseTimeout(nodeId: Long, sid: Long? = null) {
        update(nodeId) { record, now ->
            if (sid != null) record.sid = sid
            record.failureAtMs = now
            record.failureOutcome = Outcome.MdnsBrowseTimeout
            MatterSDKLogD(TAG, "mDNS browse timeout (direct) for nodeId=$nodeId")
        }
    }

    /**
     * Node-ID counterpart of the operational branch of markMdnsResolved, with the same address
     * merging and clearing rules.
     */
    @JvmOverloads
    fun markResolved(nodeId: Long, address: String? = null, sid: Long? = null, extraAddresses: List<String>? = null) {
        update(nodeId) { record, now ->
            if (sid != null) record.sid = sid
            record.resolvedAtMs = now
            record.failureOutcome = null
            val merged = buildList {
                address?.let { add(it) }
                if (!extraAddresses.isNullOrEmpty()) addAll(extraAddresses)
            }
                .distinct()
                .takeIf { it.isNotEmpty() }
            record.resolvedAddress = merged?.firstOrNull()
            record.resolvedAddresses = merged
            MatterSDKLogD(TAG, "mDNS resolved (direct) for nodeId=$nodeId, merged=$merged")
        }
    }

    /**
     * Pruning happens first, so a record older than the TTL reads as Unknown.
     */
    fun classify(nodeId: Long, sid: Long? = null): Outcome {
        prune()
        val record = records[nodeId] ?: return Outcome.Unknown
        if (sid != null && record.sid != sid) {
            return Outcome.Unknown
        }
        return classifyRecord(record)
    }

    /**
     * Passing now fixes both the prune cutoff and the reported ages. If the sid does not match,
     * the record's fields are still listed, but classify shows Unknown.
     */
    fun debugSummary(nodeId: Long, sid: Long? = null, now: Long = System.currentTimeMillis()): String? {
        prune(now)
        val record = records[nodeId] ?: return null
        val sidMismatch = sid != null && record.sid != sid
        val resolvedAt = record.resolvedAtMs
        val failureAt = record.failureAtMs
        val failureOutcome = record.failureOutcome
        val resolvedAddress = record.resolvedAddress
        val classify = if (sidMismatch) Outcome.Unknown else classifyRecord(record)
        return buildList {
            add("sidMismatch=$sidMismatch")
            add("recordSid=${record.sid}")
            add("sid=$sid")
            add("classify=$classify")
            add("resolvedAtMs=$resolvedAt")
            if (resolvedAt != null) add("resolvedAgeMs=${now - resolvedAt}")
            if (!resolvedAddress.isNullOrBlank()) add("addr=$resolvedAddress")
            if (!record.resolvedAddresses.isNullOrEmpty()) add("addrs=${record.resolvedAddresses}")
            add("failureAtMs=$failureAt")
            if (failureAt != null) add("failureAgeMs=${now - failureAt}")
            if (failureAt != null) add("failure=$failureOutcome")
        }.joinToString(prefix = "{", postfix = "}", separator = ", ")
    }

    /**
     * Ties go to resolved; for example, resolved 2000 and failure 2000 give MdnsResolved, while
     * failure 2500 gives the stored failure outcome.
     */
    private fun classifyRecord(record: Record): Outcome {
        val resolvedAt = record.resolvedAtMs
        val failureAt = record.failureAtMs
        if (resolvedAt == null && failureAt == null) return Outcome.Unknown
        if (resolvedAt != null && (failureAt == null || resolvedAt >= failureAt)) {
            return Outcome.MdnsResolved
        }
        if (failureAt != null && (resolvedAt == null || failureAt > resolvedAt)) {
            // Falls back to Unknown if a failure time exists without a stored outcome.
            return record.failureOutcome ?: Outcome.Unknown
        }
        return Outcome.Unknown
    }

    // 判定是否为 _matterc._udp 服务（Find Commissionable / Extended 解析命中）。
    private fun isCommissionableService(serviceType: String?): Boolean {
        val normalized = serviceType ?: return false
        // This is a case-insensitive substring test, so surrounding text such as a domain suffix
        // still matches.
        if (normalized.contains("_matterc._udp", ignoreCase = true)) return true
        return false
    }

    // 宽松判定是否为 operational 服务：先按规范化类型匹配，再通过类型关键词区分 operational 与 commissionable。
    private fun isOperationalService(serviceType: String?): Boolean {
        val original = serviceType ?: return false
        // An exact match after normalisation is tried first; the substring tests below run only
        // when it fails.
        val normalized = MatterServiceTypes.normalizeServiceType(original)
        if (normalized.equals("_matter._tcp", ignoreCase = true)) return true
        val looksLikeMatter = original.contains("_matter._tcp", ignoreCase = true)
        val looksLikeMatterc = original.contains("_matterc._udp", ignoreCase = true)
        return when {
            // 同时包含两种关键词的畸形类型，宁可丢弃不归因
            looksLikeMatter && looksLikeMatterc -> {
                MatterSDKLogW(TAG, "检测到歧义 serviceType（同时包含 operational 和 commissionable 关键词）：$original。" +
                    "这可能是日志污染或拼接错误，已丢弃该记录以避免归因串线。" +
                    "（调用栈信息：请检查 NSD 回调或 mDNS 解析路径）")
                false
            }
            looksLikeMatter -> true
            else -> false
        }
    }

    private fun parseNodeId(instanceName: String?): Long? {
        // A null or blank name yields null.
        val trimmed = instanceName?.trim().orEmpty()
        if (trimmed.isEmpty()) return null
        val match = operationalInstanceRegex.find(trimmed)
        val fromRegex = match?.groupValues?.getOrNull(1)
        // Used when the regex does not match; for example, "X-0123456789ABCDEF" gives the 16
        // digits after the last dash.
        val fallback = trimmed.substringAfterLast('-', missingDelimiterValue = "")
        val segment = fromRegex ?: fallback
        if (segment.length != 16) return null
        // Parsing as unsigned and converting keeps the full 64 bits, so "FFFFFFFFFFFFFFFF" becomes
        // -1 instead of failing.
        return segment.toULongOrNull(16)?.toLong()
    }

    private fun update(nodeId: Long, body: (Record, Long) -> Unit) {
        val now = System.currentTimeMillis()
        prune(now)
        records.compute(nodeId) { _, existing ->
            val updated = existing?.copy() ?: Record()
            // If the clock has not moved past the stored last timestamp (last 1000, now 1000 or
            // 990), 1001 is used, so a later event always compares as newer in classifyRecord.
            val monotonicNow = existing
                ?.lastUpdated()
                ?.let { last ->
                    if (now > last) now else last + 1
                } ?: now
            body(updated, monotonicNow)
            updated
        }
        trimToCapacity()
    }

    private fun prune(now: Long = System.currentTimeMillis()) {
        val cutoff = now - TTL_MS
        // Iteration is weakly consistent. remove(key, value) deletes only if the key still maps to
        // that same instance, so a record replaced concurrently by update is kept.
        records.entries.forEach { (nodeId, record) ->
            val lastUpdated = record.lastUpdated()
            // A record with no timestamps at all is also removed.
            if (lastUpdated == null || lastUpdated < cutoff) {
                records.remove(nodeId, record)
            }
        }
    }

    private fun trimToCapacity() {
        // Entries are sorted by last update, oldest first, with missing timestamps treated as
        // oldest.
        if (records.size <= MAX_ENTRIES) return
        val sorted = records.entries
            .map { it.key to (it.value.lastUpdated() ?: Long.MIN_VALUE) }
            .sortedBy { it.second }
        for ((nodeId, _) in sorted) {
            // Entries already removed by another thread are skipped, and removal stops as soon as
            // the size is back within the limit.
            val value = records[nodeId] ?: continue
            records.remove(nodeId, value)
            if (records.size <= MAX_ENTRIES) break
        }
    }

    /**
     * 清空所有记录。
     */
    internal fun clear() {
        // Only the per-node records are cleared; the commissionable IP slot is left as it is.
        records.clear()
    }
}
