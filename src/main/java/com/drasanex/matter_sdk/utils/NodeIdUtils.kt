package com.drasanex.matter_sdk.utils

import java.math.BigInteger

/**
 * Matter 节点(Node ID)工具类
 *
 * 约定：
 * - node_id 使用 uint64 表示，推荐用十进制字符串（decimal string）传输
 * - 运营/运维节点（operational）使用 64-bit Node ID（uint64）
 */
object NodeIdUtils {
    /**
     * Same pattern as the uint64 check in MapUtils: digits only, 1 to 20 of them.
     */
    private val UINT64_DECIMAL = Regex("^[0-9]{1,20}\$")

    /**
     * 运维/Operational node_id 的最小值（含）
     * - Operational: u64
     */
    private val MIN_OPERATIONAL_NODE_ID: BigInteger = BigInteger.ONE

    /**
     * 运维/Operational node_id 的最大值（含）
     */
    private val MAX_OPERATIONAL_NODE_ID: BigInteger = BigInteger("18446744004990074879")

    /**
     * 从 Map 中安全解析 Operational(uint64) 的 node_id(Long)
     *
     * 支持输入：Number / BigInteger / BigDecimal / 十进制数字字符串
     *
     * @param map 输入 map
     * @param key node_id 字段名
     * @return Operational node_id
     * @throws IllegalArgumentException 当字段缺失/类型非法/格式非法/超出范围时抛出
     */
    fun parseOperationalNodeIdFromMap(map: Map<*, *>, key: String): Long {
        // MapUtils has already rejected fractions, negatives and values above 2^64 - 1 and
        // stripped leading zeros; the range check below narrows further.
        val nodeIdDecimal = MapUtils.getUInt64StringValueFromMap(map, key)
        return parseOperationalNodeIdString(nodeIdDecimal)
    }

    /**
     * 解析十进制字符串形式的 uint64 node_id，并校验为 Operational 范围
     *
     * 约束：
     * - 只接受非负十进制整数（digits only）
     * - 必须落在 operational 范围内（含边界）
     *
     * @param raw 例如 "12345678901234567890"
     * @return Operational node_id
     */
    fun parseOperationalNodeIdString(raw: String): Long {
        val s = raw.trim()
        // A blank string gets its own message before the regex would reject it.
        if (s.isEmpty()) {
            throw IllegalArgumentException("deviceId is empty")
        }

        if (!UINT64_DECIMAL.matches(s)) {
            throw IllegalArgumentException("deviceId is not a valid uint64 decimal string: '$raw'")
        }
        val nodeIdBig = BigInteger(s)

        // Compared as BigInteger because the upper bound exceeds Long.MAX_VALUE; zero is excluded
        // by the minimum of 1.
        if (nodeIdBig < MIN_OPERATIONAL_NODE_ID || nodeIdBig > MAX_OPERATIONAL_NODE_ID) {
            throw IllegalArgumentException("deviceId out of operational range: $s")
        }

        return UInt64Utils.decStringToLongUnsafe(s)
    }
}
