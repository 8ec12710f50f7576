/*
 * Holds the Matter mDNS service type strings and normalizes raw type text so it can be compared
 * with them.
 */
package com.drasanex.matter_sdk.matter.dnssd

/**
 * Matter 标准 mDNS 服务类型常量（含 `_` 前缀）。
 */
internal object MatterServiceTypes {
    const val OPERATIONAL = "_matter._tcp"
    const val COMMISSIONABLE = "_matterc._udp"
    const val COMMISSIONER = "_matterd._udp"

    const val TOKEN_COMMISSIONABLE = "_matterc"

    const val TOKEN_COMMISSIONER = "_matterd"
    const val TOKEN_OPERATIONAL = "_matter"

    private const val NAME_COMMISSIONABLE = "_matterc"
    private const val NAME_COMMISSIONER = "_matterd"
    private const val NAME_OPERATIONAL = "_matter"

    private const val PROTO_TCP = "_tcp"
    private const val PROTO_UDP = "_udp"

    /**
     * 归一化服务类型：去除首尾空白并转小写，去掉末尾的 `.`、`.local` 后缀（会去掉）。
     * null 返回空字符串。
     */
    fun normalizeServiceType(type: String?): String {
        val t = type?.trim()?.lowercase().orEmpty()
        // Strip order matters: e.g. " _Matter._TCP.local. " first loses its trailing dot, then
        // ".local", giving "_matter._tcp"; null or blank input gives an empty string.
        return t.removeSuffix(".").removeSuffix(".local").removeSuffix(".")
    }
}
