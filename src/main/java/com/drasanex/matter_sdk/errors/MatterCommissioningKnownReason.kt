/*
 * Enumerates known commissioning failure reasons, each carrying the integer code that
 * YLECCBusinessReason requires. Every constant reports the same SdkMatter origin through one value
 * in the companion object.
 */
package com.drasanex.matter_sdk.errors

import com.drasanex.error_code_core.YLECCBusinessReason
import com.drasanex.error_code_core.YLECCOrigin

/** 配网领域已知业务原因 */
enum class MatterCommissioningKnownReason(override val code: Int) : YLECCBusinessReason {
    UnsupportedWifiBand(1),
    NoMemory(11),
    InvalidSetupPayload(101),
    MissingNetworkCredentials(102),
    ControllerNotReady(103),
    CommissioningSessionStartFailed(104),
    ThreadDatasetInvalid(110),
    ThreadChannelUnsupported(111),
    MissingBorderAgentId(112),
    AttestationFailed(200),
    AttestationCertExpired(201),
    PaaStoreUnavailable(202),
    CsrInvalid(210),
    NocRejected(300),
    FabricConflict(301),
    FailsafeExpired(310),
    DeviceBusy(311),
    OperationalDiscoveryFailed(400),
    CaseConnectFailedAfterDiscovery(401),
    /**
     * Codes 113 and 114 are declared after 401, so the order of values() and of
     * AllErrorSpecs.knownReasons differs from ascending code order.
     */
    MissingDeviceId(113),
    DeviceNotFound(114);

    val origin: YLECCOrigin
        get() = ORIGIN

    companion object {
        val ORIGIN: YLECCOrigin = YLECCOrigin.SdkMatter
    }
}
