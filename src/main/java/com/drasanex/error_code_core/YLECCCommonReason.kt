package com.drasanex.error_code_core

/**
 * Common reason codes.
 *
 * Rules:
 *  - code MUST be > 0 when used in an error key (Unknown(0) is rejected).
 */
enum class YLECCCommonReason(override val code: Int) : YLECCReason {

    /** Unknown / unclassified. */
    Unknown(0),

    // ---- Generic execution/network ----
    Timeout(1),
    /**
     * Codes go into keys as decimals, so renumbering an entry changes every key built from it.
     */
    Cancelled(2),

    DnsFail(11),
    ConnectRefused(12),
    TlsHandshakeFail(13),

    PermissionDenied(20),
    ParseError(30),
    RateLimited(40),

    InternalCrash(50),

    StorageFull(60),
    FileIO(61),

    // ---- Bluetooth ----
    BtOff(200),
    BtDisconnected(201),

    // ---- Wi-Fi ----
    WifiOff(300),
    WifiAuthFail(301),

    // ---- HTTP status ----
    Http4xx(700),
    Http5xx(701);

    /**
     * Keys in category "c" ignore this and use only the code.
     */
    override val rawToken: String
        get() = ""
}
