/*
 * Converts a throwable raised while handling a named direct-call method into a
 * FlutterErrorEnvelope with a method-specific code, a readable message and a fixed-key details
 * map. map is the only entry point: it returns a PreservedFlutterErrorException's own envelope
 * unchanged, and otherwise derives the platform code, extracts a CHIP error code through
 * ChipErrorUtils, and turns that code into an unsigned 32-bit value plus a hex string. The private
 * helpers each build one details entry, and two of them walk the same cause chain to at most eight
 * throwables.
 */
package com.drasanex.matter_sdk.matter

import com.drasanex.matter_sdk.const_.FlutterErrorCode
import com.drasanex.matter_sdk.matter.utils.ChipErrorUtils
import java.util.Locale

object DirectCallFlutterErrorMapper {
    private const val MATTER_PLATFORM_ERROR_SCHEMA_V1 = "matter_platform_error_v1"
    private const val PLATFORM_ANDROID = "android"

    object PayloadKey {
        const val SCHEMA = "schema"
        const val PLATFORM = "platform"
        const val PLATFORM_CODE = "platformCode"
        const val MESSAGE = "message"
        const val CHIP_ERROR = "chipError"
        const val CHIP_ERROR_HEX = "chipErrorHex"
        const val IM_STATUS = "imStatus"
        const val CLUSTER_STATUS = "clusterStatus"
        const val ERROR_DOMAIN = "errorDomain"
        const val THROWABLE_CLASS = "throwableClass"
        const val CAUSE_CHAIN = "causeChain"
        const val RAW_DETAILS = "rawDetails"
        const val CONTEXT = "context"
    }

    object DirectCallPlatformErrorCode {
        const val READ_ATTRIBUTE_ERROR = "READ_ATTRIBUTE_ERROR"
        const val WRITE_ATTRIBUTE_ERROR = "WRITE_ATTRIBUTE_ERROR"
        const val INVOKE_COMMAND_ERROR = "INVOKE_COMMAND_ERROR"
        const val READ_CURRENT_FABRIC_INDEX_ERROR = "READ_CURRENT_FABRIC_INDEX_ERROR"
        const val ACCESS_CONTROL_READ_ERROR = "ACCESS_CONTROL_READ_ERROR"
        const val ACCESS_CONTROL_WRITE_ERROR = "ACCESS_CONTROL_WRITE_ERROR"
    }

    /**
     * The details map always carries all thirteen PayloadKey entries. The IM_STATUS,
     * CLUSTER_STATUS and ERROR_DOMAIN entries are always null here, and both chip entries are null
     * when no code can be extracted.
     */
    fun map(method: String, arguments: Any?, throwable: Throwable): FlutterErrorEnvelope {
        // This skips all of the mapping below and returns whatever the exception itself converts
        // to.
        if (throwable is PreservedFlutterErrorException) {
            return throwable.toEnvelope()
        }

        val platformCode = platformErrorCodeForMethod(method)
        val extractedChipError = ChipErrorUtils.extractErrorCode(throwable)
        val unsignedChipError = extractedChipError?.toLong()?.let(::toUnsigned32BitRawCode)
        val chipErrorHex = unsignedChipError?.let(::formatChipErrorHex)
        val message = buildMessage(method, throwable)
        return FlutterErrorEnvelope(
            code = platformCode,
            message = message,
            details = mapOf(
                PayloadKey.SCHEMA to MATTER_PLATFORM_ERROR_SCHEMA_V1,
                PayloadKey.PLATFORM to PLATFORM_ANDROID,
                PayloadKey.PLATFORM_CODE to platformCode,
                PayloadKey.MESSAGE to message,
                PayloadKey.CHIP_ERROR to unsignedChipError,
                PayloadKey.CHIP_ERROR_HEX to chipErrorHex,
                PayloadKey.IM_STATUS to null,
                PayloadKey.CLUSTER_STATUS to null,
                PayloadKey.ERROR_DOMAIN to null,
                PayloadKey.THROWABLE_CLASS to throwable.javaClass.name,
                PayloadKey.CAUSE_CHAIN to buildCauseChain(throwable),
                PayloadKey.RAW_DETAILS to buildRawDetails(throwable),
                PayloadKey.CONTEXT to buildContext(method, arguments),
            ),
        )
    }

    /**
     * Matching uses the whole method string exactly. Any other name, including one that differs
     * only in case, falls back to FlutterErrorCode.COMMON_ERROR_CODE.
     */
    private fun platformErrorCodeForMethod(method: String): String {
        return when (method) {
            "readAttribute" -> DirectCallPlatformErrorCode.READ_ATTRIBUTE_ERROR
            "writeAttribute" -> DirectCallPlatformErrorCode.WRITE_ATTRIBUTE_ERROR
            "invokeCommand" -> DirectCallPlatformErrorCode.INVOKE_COMMAND_ERROR
            "operationalCredentials.readCurrentFabricIndex" -> DirectCallPlatformErrorCode.READ_CURRENT_FABRIC_INDEX_ERROR
            "accessControl.getAclList" -> DirectCallPlatformErrorCode.ACCESS_CONTROL_READ_ERROR
            "accessControl.updateAclList" -> DirectCallPlatformErrorCode.ACCESS_CONTROL_WRITE_ERROR
            else -> FlutterErrorCode.COMMON_ERROR_CODE
        }
    }

    private fun buildMessage(method: String, throwable: Throwable): String {
        // A null or blank message falls back to the simple class name, giving text such as
        // "readAttribute failed: IllegalStateException".
        val reason = throwable.message?.takeIf { it.isNotBlank() } ?: throwable.javaClass.simpleName
        return "$method failed: $reason"
    }

    /**
     * The context always starts with "method". After that, only the listed keys that are present
     * in a Map argument are copied, in list order, and a key whose value is null is still kept.
     * Non-map arguments yield only the method entry.
     */
    private fun buildContext(method: String, arguments: Any?): Map<String, Any?> {
        val contextKeys = listOf(
            "deviceId",
            "endpointId",
            "formattedClusterId",
            "formattedAttributeId",
            "formattedCommandId",
            "groupId",
            "timedRequestTimeoutMs",
            "imTimeoutMs",
            "filterByFabric",
            "version",
        )
        val contextMap = linkedMapOf<String, Any?>("method" to method)
        val sourceMap = arguments as? Map<*, *>
        if (sourceMap != null) {
            for (key in contextKeys) {
                if (sourceMap.containsKey(key)) {
                    contextMap[key] = normalizeJsonLike(sourceMap[key])
                }
            }
        }
        return contextMap
    }

    /**
     * The counter caps the list at eight entries, so the output stays bounded even if the causes
     * loop back on each other.
     */
    private fun buildCauseChain(throwable: Throwable?): List<String> {
        var current: Throwable? = throwable
        val out = ArrayList<String>()
        var guard = 0
        while (current != null && guard < 8) {
            out.add(buildThrowableSummary(current))
            current = current.cause
            guard++
        }
        return out
    }

    private fun buildThrowableSummary(throwable: Throwable): String {
        val msg = throwable.message?.takeIf { it.isNotBlank() }
        return if (msg == null) {
            throwable.javaClass.name
        } else {
            "${throwable.javaClass.name}: $msg"
        }
    }

    /**
     * This uses the same eight-entry walk as buildCauseChain, but it keeps the class name and the
     * raw message apart, and it records null or blank messages as they are.
     */
    private fun buildRawDetails(throwable: Throwable?): Map<String, Any?> {
        var current: Throwable? = throwable
        val chain = ArrayList<Map<String, Any?>>()
        var guard = 0
        while (current != null && guard < 8) {
            chain.add(
                mapOf(
                    "class" to current.javaClass.name,
                    "message" to current.message,
                ),
            )
            current = current.cause
            guard++
        }
        return mapOf("throwables" to chain)
    }

    /**
     * Nested maps are rebuilt with their keys converted by toString, so two keys with the same
     * string form collapse, and the later one wins. Lists are mapped element by element, and every
     * other value is returned unchanged.
     */
    private fun normalizeJsonLike(value: Any?): Any? {
        return when (value) {
            null -> null
            is Map<*, *> -> {
                val map = LinkedHashMap<String, Any?>()
                for ((key, item) in value.entries) {
                    map[key.toString()] = normalizeJsonLike(item)
                }
                map
            }
            is List<*> -> value.map { normalizeJsonLike(it) }
            else -> value
        }
    }

    private fun toUnsigned32BitRawCode(value: Long): Long = value and 0xFFFF_FFFFL

    /**
     * The value is masked again so that any input prints as at most eight hex digits. Locale.US
     * keeps the output ASCII whatever the device locale is.
     */
    private fun formatChipErrorHex(value: Long): String {
        return String.format(Locale.US, "0x%08X", value and 0xFFFF_FFFFL)
    }
}
