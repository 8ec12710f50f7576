package com.drasanex.error_code_core

/**
 * There is one kind per reason subtype, and YLECCError.kind() maps them without an else branch.
 */
enum class YLECCKind {
    KNOWN,    // Common
    BUSINESS, // Business
    RAW       // Raw
}
