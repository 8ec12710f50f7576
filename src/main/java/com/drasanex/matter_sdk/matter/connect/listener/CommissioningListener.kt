/*
 * Connects a Matter device controller's commissioning callbacks to a Flutter method-channel result
 * for one commissioning session. attach registers one CompletionListener, and every callback goes
 * through post. post drops the callback when the session is no longer active and otherwise runs it
 * as a coroutine in the session scope. Progress callbacks are forwarded to StateReporter, while
 * the terminal ones answer the Flutter result at most once through a shared atomic flag and cancel
 * the session job. When the device reports its commissioning info, Thread or Wi-Fi credentials are
 * obtained through caller-supplied suspend callbacks and pushed into the controller at most once;
 * the returned PaseCompletionSignal lets the caller suspend until PASE succeeds.
 */
package com.drasanex.matter_sdk.matter.connect.listener

import android.content.Context
import chip.devicecontroller.ChipDeviceController
import chip.devicecontroller.NetworkCredentials
import com.drasanex.error_code_core.YLECCCommonReason
import com.drasanex.error_code_core.YLECCError
import com.drasanex.error_code_core.YLECCLocation
import com.drasanex.error_code_core.at
import com.drasanex.matter_sdk.errors.Commissioning
import com.drasanex.matter_sdk.errors.MatterCommissioningKnownReason
import com.drasanex.matter_sdk.errors.PairingPrelude
import com.drasanex.matter_sdk.errors.Security
import com.drasanex.matter_sdk.matter.ChipErrorCode
import com.drasanex.matter_sdk.matter.MatterSDKLogD
import com.drasanex.matter_sdk.matter.MatterSDKLogE
import com.drasanex.matter_sdk.matter.MatterSDKLogI
import com.drasanex.matter_sdk.matter.MatterSDKLogW
import com.drasanex.matter_sdk.matter.commissioning.StageClassifier
import com.drasanex.matter_sdk.matter.commissioning.strategies.TwoStageCommissioningSupport
import com.drasanex.matter_sdk.matter.connect.bridge.ResultBridge
import com.drasanex.matter_sdk.matter.connect.state.StateReporter
import com.drasanex.matter_sdk.matter.errors.FindOperationalDiagnostics
import com.drasanex.matter_sdk.matter.errors.StageOpRouter
import com.drasanex.matter_sdk.matter.utils.logToDart
import com.drasanex.matter_sdk.utils.FormatUtils
import com.drasanex.matter_sdk.utils.ThreadNetworkUtils
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Centralized completion listener for Matter commissioning callbacks.
 *
 * Responsibilities:
 * - Provide a single place to attach the [ChipDeviceController.CompletionListener].
 * - Handle status updates, connection lifecycle, pairing complete, error handling.
 * - Support both initial network credentials and dynamic credentials requests.
 * - Ensure a single-shot Result.success/error completes the RPC safely.
 */
@Suppress("DEPRECATION")
object CommissioningListener {

    private const val TAG = "CommissioningListener"

    /**
     * Endpoint id that isEndpointValid rejects, so a Wi-Fi or Thread endpoint reported with this
     * value counts as unsupported in onReadCommissioningInfo.
     */
    private const val INVALID_ENDPOINT_ID = 0xFFFF
    /**
     * Zero is the success code for the pairing, stage-update and commissioning-complete callbacks.
     * It is also sent as the status for purely informational reports such as onCloseBleComplete.
     */
    private const val STATUS_PAIRING_SUCCESS = 0

    /**
     * Completes when PASE is established (onPairingComplete(0)). A pairing error or onError
     * answers the call and cancels the session, which ends the wait.
     */
    class PaseCompletionSignal {
        /**
         * A CompletableDeferred completes only once, so a repeated onPairingComplete(0) keeps the
         * first completion and complete() then returns false.
         */
        private val deferred = CompletableDeferred<Unit>()

        /**
         * Returns immediately if PASE already completed before the caller started waiting.
         */
        suspend fun awaitComplete() = deferred.await()

        internal fun complete() = deferred.complete(Unit)
    }

    /**
     * Attach the commissioning completion listener to the given [controller].
     *
     * @param requestThreadOd Dynamic credential request for device OD bytes (only if needed).
     * @param requestWiFiCred Dynamic credential request for Wi-Fi creds (only if needed).
     * @param isActiveSession Guard that checks if this callback belongs to the current session.
     */
    fun attach(
        context: Context,
        controller: ChipDeviceController,
        result: MethodChannel.Result,
        sessionScope: CoroutineScope,
        sessionJob: Job,

        // Flow flags
        isIpFlow: Boolean,
        provisionOnIp: Boolean,

        // Session
        sessionId: Long,

        // Dynamic credentials request callbacks (used only if needed)
        requestThreadOd: suspend (sid: Long, vendorId: Int, productId: Int) -> ByteArray,
        requestWiFiCred: suspend (sid: Long, vendorId: Int, productId: Int) -> Pair<String, String>,

        // false: the two-stage strategies already put the credentials into CommissionParameters
        requestCredentialsOnReadCommissioningInfo: Boolean,

        // Guard
        isActiveSession: () -> Boolean
    ): PaseCompletionSignal {
        // Created before the listener is registered and returned at the end, so the caller holds
        // it before any callback can complete it.
        val paseSignal = PaseCompletionSignal()
        // No initial credentials are handed in; they are requested when needed.
        val initialOdRef = AtomicReference<ByteArray?>(null)
        // Both references are drained with getAndSet(null) by the first onReadCommissioningInfo
        // that gets past the flow checks, so any value they hold is offered to the controller at
        // most once.
        val initialWiFiRef = AtomicReference<Pair<String, String>?>(null)
        val injectedAtPairing = false
        // Single-shot guard for Flutter Result completion (success/error guaranteed once)
        val once = AtomicBoolean(false)
        // Idempotent network credentials injection guard
        val credsInjected = AtomicBoolean(injectedAtPairing)
        // Sensitive byte arrays to zero on cleanup
        val toWipe = mutableListOf<ByteArray>()
        // Set by each successful injection and read by wipeAllSensitive, which passes it to
        // ThreadNetworkUtils.secureCleanup; it stays null if nothing was injected.
        var lastInjectedCreds: NetworkCredentials? = null

        // Claims the once flag before scheduling, so the first failure wins even if another
        // outcome arrives while the Main dispatch is still pending. The error is delivered on the
        // main thread, without a hop when the caller is already on it.
        fun completeErrorOnce(
            step: String,
            message: String,
            error: YLECCError,
            details: Any? = null
        ) {
            if (once.compareAndSet(false, true)) {
                sessionScope.launch(Dispatchers.Main.immediate) {
                    ResultBridge.error(result, step, error, message, details, sessionId)
                }
            }
        }

        // Shares the once flag with completeErrorOnce, so whichever terminal outcome claims it
        // first answers the Flutter call and the other becomes a no-op. Unlike the error path, it
        // calls ResultBridge.success directly on the current coroutine's thread.
        fun completeSuccessOnce(data: Any? = null) {
            if (once.compareAndSet(false, true)) {
                ResultBridge.success(result, data)
            }
        }

        // ---- Helpers ----
        
        /**
         * Validate endpoint ID.
         * Endpoint ID must be a non-negative integer and not equal to 0xFFFF.
         */
        fun isEndpointValid(ep: Int): Boolean = (ep >= 0) && (ep != INVALID_ENDPOINT_ID)

        /**
         * Post a callback only when the Session is active. Drop stale callbacks.
         */
        fun post(block: suspend CoroutineScope.() -> Unit) {
            // The session check runs when the callback arrives, not when the launched block runs.
            // A block that is already launched still runs if the session changes afterwards.
            if (!isActiveSession()) {
                MatterSDKLogI(TAG, "Drop stale callback (sid mismatch). cb.sid=$sessionId")
                return
            }
            // Each callback becomes its own coroutine, so the controller's callback thread returns
            // at once. This also lets suspend work such as the credential requests run inside the
            // block.
            sessionScope.launch { block() }
        }

        /**
         * Securely wipe all sensitive data from memory
         */
        fun wipeAllSensitive() {
            // Called from onCommissioningComplete and onError. Each step has its own try/catch, so
            // an exception in one step does not stop the rest of the cleanup.
            MatterSDKLogI(TAG, "开始清理敏感数据...")

            // Clear injected network credentials
            try {
                ThreadNetworkUtils.secureCleanup(lastInjectedCreds)
                MatterSDKLogI(TAG, "已清理注入的网络凭据")
            } catch (t: Throwable) {
                MatterSDKLogW(TAG, "清理网络凭据时发生异常: ${t.message}")
            }

            // Explicitly zero all tracked ByteArrays
            val cleaned = toWipe.size
            // Arrays are zeroed in place, so any other holder of the same array object also sees
            // zeros afterwards.
            toWipe.forEach { byteArray ->
                try {
                    byteArray.fill(0)
                    MatterSDKLogD(TAG, "已清零敏感字节数组，长度: ${byteArray.size}")
                } catch (t: Throwable) {
                    MatterSDKLogW(TAG, "清零字节数组时发生异常: ${t.message}")
                }
            }
            // cleaned was counted before this clear, so the final log reports how many arrays were
            // zeroed; a second wipe finds an empty list and reports zero.
            toWipe.clear()

            // Clear initial OD reference
            initialOdRef.getAndSet(null)?.let { byteArray ->
                try {
                    // Covers an initial OD that onReadCommissioningInfo never consumed. The
                    // getAndSet(null) above also keeps later reads from seeing the zeroed array.
                    byteArray.fill(0)
                    MatterSDKLogI(TAG, "已清零初始OD引用，长度: ${byteArray.size}")
                } catch (t: Throwable) {
                    MatterSDKLogW(TAG, "清零初始OD引用时发生异常: ${t.message}")
                }
            }

            MatterSDKLogI(TAG, "敏感数据清理完成，共清理 $cleaned 个字节数组")
        }

        // ---- Listener registration ----
        controller.setCompletionListener(object : ChipDeviceController.CompletionListener {

            // Informational callbacks like this one only forward a name with status 0 to
            // StateReporter. They leave the Flutter result and the session job untouched.
            override fun onCloseBleComplete() = post {
                StateReporter.report("onCloseBleComplete", STATUS_PAIRING_SUCCESS, sessionId)
            }

            // Terminal outcome of the whole run, handled in order: report, wipe secrets, answer
            // the Flutter call, then cancel the session job last.
            override fun onCommissioningComplete(nodeId: Long, errorCode: Int) = post {
                val errHex = FormatUtils.formatHex(errorCode)
                MatterSDKLogI(TAG, "onCommissioningComplete. nodeId=$nodeId, errorCode=$errorCode ($errHex)")
                val message =
                    if (errorCode != STATUS_PAIRING_SUCCESS) "Commissioning failed with error code: $errorCode ($errHex)"
                    else null
                val error =
                    if (errorCode != STATUS_PAIRING_SUCCESS) {
                        // A non-zero code is recorded raw as the device-side commission_complete
                        // op; for example, errorCode 3 gives a raw error carrying "3".
                        Commissioning.Ops.commission_complete.at(YLECCLocation.Device).raw(errorCode.toString())
                    } else {
                        null
                    }
                StateReporter.report("onCommissioningComplete", errorCode, sessionId, error, message)

                // Security cleanup before completing
                wipeAllSensitive()

                // error is non-null whenever errorCode is non-zero, because it was built under the
                // same condition, so the !! here holds.
                if (errorCode == STATUS_PAIRING_SUCCESS) completeSuccessOnce()
                else completeErrorOnce(ChipErrorCode.COMMISSIONING_ERROR, message ?: "Commissioning failed with error code: $errorCode ($errHex)", error!!)

                // Cancels with CommissioningCompleteException for both success and failure,
                // whereas the failure paths elsewhere use a CancellationException with a message.
                sessionJob.cancel(CommissioningCompleteException())
            }

            // Reports each stage transition. A non-zero code becomes a stage-specific error but
            // neither answers the Flutter call nor cancels the session; that is left to the
            // terminal callbacks.
            override fun onCommissioningStatusUpdate(nodeId: Long, stage: String, errorCode: Int) = post {
                val errHex = FormatUtils.formatHex(errorCode)
                MatterSDKLogI(TAG, "onCommissioningStatusUpdate. nodeId=$nodeId, stage='$stage', errorCode=$errorCode ($errHex)")

                // StageOpRouter maps the stage name to an operation, and StageClassifier says
                // whether it is the find-operational stage. Both values feed the error and the
                // message below.
                val op = StageOpRouter.detect(stage)
                val isFindOp = StageClassifier.isFindOperationalStage(stage)

                val error =
                    if (errorCode == STATUS_PAIRING_SUCCESS) null
                    else {
                        // Diagnostics are consulted only for a case_establish failure on the
                        // find-operational stage with code 50. For example, that combination with
                        // an MdnsResolved outcome yields CaseConnectFailedAfterDiscovery, while
                        // any other code takes the raw branch.
                        if (op == Security.Ops.case_establish && isFindOp && errorCode == 50) {
                            when (FindOperationalDiagnostics.classify(nodeId, sessionId)) {
                                FindOperationalDiagnostics.Outcome.MdnsBrowseTimeout,
                                FindOperationalDiagnostics.Outcome.MdnsResolveFailed -> {
                                    MatterSDKLogI(TAG, "FindOperational classified as mDNS discovery failure (nodeId=$nodeId)")
                                    op.at(YLECCLocation.Device).business(MatterCommissioningKnownReason.OperationalDiscoveryFailed)
                                }

                                FindOperationalDiagnostics.Outcome.MdnsResolved -> {
                                    MatterSDKLogI(TAG, "FindOperational classified as CASE connect failure after mDNS success (nodeId=$nodeId)")
                                    op.at(YLECCLocation.Device).business(MatterCommissioningKnownReason.CaseConnectFailedAfterDiscovery)
                                }

                                FindOperationalDiagnostics.Outcome.Unknown -> {
                                    op.at(YLECCLocation.Device).raw(errorCode.toString())
                                }
                            }
                        } else {
                            op.at(YLECCLocation.Device).raw(errorCode.toString())
                        }
                    }

                val message =
                    if (errorCode == STATUS_PAIRING_SUCCESS) null
                    else {
                        var msg = "Commissioning stage '$stage' failed with code: $errorCode ($errHex)"
                        // The mDNS summary is appended for any failing case_establish
                        // find-operational stage, not only code 50. With no summary, the message
                        // ends in " | mdnsDiag=none".
                        if (op == Security.Ops.case_establish && isFindOp) {
                            val diag = FindOperationalDiagnostics.debugSummary(nodeId, sessionId)
                            msg += if (diag != null) " | mdnsDiag=$diag" else " | mdnsDiag=none"
                        }
                        msg
                    }

                // Addresses resolved for this node are used when non-empty. Otherwise the
                // session's latest commissionable IPs are sent, so an empty list falls back the
                // same way null does.
                val resolved = FindOperationalDiagnostics.getResolvedAddresses(nodeId, sessionId)
                    ?.takeIf { it.isNotEmpty() }
                    ?: FindOperationalDiagnostics.getLatestCommissionableIps(sessionId)

                StateReporter.report("onStatusUpdate", sessionId, error, message, resolved)
            }

            override fun onConnectDeviceComplete() = post {
                StateReporter.report("onConnectDeviceComplete", STATUS_PAIRING_SUCCESS, sessionId)
            }

            // Whatever Throwable arrives, it is mapped to commission_start at the client with
            // InternalCrash; only its message and class name are kept, and only for logging and
            // reporting.
            override fun onError(error: Throwable?) = post {
                val message = error?.message ?: "Unknown error"
                val type = error?.javaClass?.simpleName ?: "Throwable"
                MatterSDKLogE(TAG, "onError callback received. Type: $type, Message: $message", error)

                // Security cleanup on error
                wipeAllSensitive()

                // This val shadows the Throwable parameter, so from here on error names the
                // YLECCError.
                val error =
                    Commissioning.Ops.commission_start.at(YLECCLocation.Client).known(YLECCCommonReason.InternalCrash)
                StateReporter.report("onError", sessionId, error, message)
                completeErrorOnce(ChipErrorCode.PAIR_DEVICE_CALLBACK_ERROR, "Device commissioning error: $message", error)
                // The Flutter call is already answered before this cancel, so a later pairing or
                // commissioning callback finds the once flag taken and cannot answer it again.
                sessionJob.cancel(CancellationException("Commissioning error"))
            }

            override fun onNotifyChipConnectionClosed() = post {
                StateReporter.report("onNotifyChipConnectionClosed", STATUS_PAIRING_SUCCESS, sessionId)
            }

            override fun onOpCSRGenerationComplete(csr: ByteArray) = post {
                StateReporter.report("onOpCSRGenerationComplete", STATUS_PAIRING_SUCCESS, sessionId)
            }

            // Code 0 completes paseSignal and leaves the session running for later stages. Any
            // other code answers the Flutter call with PAIRING_ERROR and cancels the session, and
            // paseSignal stays incomplete.
            override fun onPairingComplete(code: Int) = post {
                val errHex = FormatUtils.formatHex(code)
                MatterSDKLogI(TAG, "onPairingComplete. code=$code ($errHex)")
                val message = if (code != STATUS_PAIRING_SUCCESS) "Pairing failed with code: $code ($errHex)" else null
                val error =
                    if (code != STATUS_PAIRING_SUCCESS) {
                        PairingPrelude.Ops.pase_establish.at(YLECCLocation.Device).raw(code.toString())
                    } else null
                StateReporter.report("onPairingComplete", sessionId, error, message)
                if (code == STATUS_PAIRING_SUCCESS) paseSignal.complete()
                if (code != STATUS_PAIRING_SUCCESS) {
                    completeErrorOnce(ChipErrorCode.PAIRING_ERROR, message ?: "Pairing failed with code: $code ($errHex)", error!!)
                    sessionJob.cancel(CancellationException("Pairing failed"))
                }
            }

            // Passes the controller's code through as the status, unlike the other informational
            // callbacks, which report 0.
            override fun onPairingDeleted(code: Int) = post {
                StateReporter.report("onPairingDeleted", code, sessionId)
            }

            // Decides whether and which network credentials to push into the controller. The order
            // is: IP-flow skip, the requestCredentialsOnReadCommissioningInfo switch, initial
            // Thread OD, initial Wi-Fi, the already-injected check, and finally a dynamic request
            // through the caller's callbacks.
            override fun onReadCommissioningInfo(vendorId: Int, productId: Int, wifiEndpointId: Int, threadEndpointId: Int) = post {
                StateReporter.report("onReadCommissioningInfo", STATUS_PAIRING_SUCCESS, sessionId)
                logToDart("pair call back, onReadCommissioningInfo vendorId: $vendorId productId: $productId")

                // Example: wifiEndpointId 1 and threadEndpointId 0xFFFF give hasWiFi true and
                // hasThread false, so only the Wi-Fi paths below apply. A negative id such as -1
                // is also rejected.
                val hasWiFi = isEndpointValid(wifiEndpointId)
                val hasThread = isEndpointValid(threadEndpointId)
                MatterSDKLogI(TAG, "Device network support: Wi-Fi=%b (ep=%d), Thread=%b (ep=%d)", hasWiFi, wifiEndpointId, hasThread, threadEndpointId)

                // IP flow by default does not provision network (no Wi-Fi/Thread needed)
                if (isIpFlow && !provisionOnIp) {
                    // An IP-flow session provisions no network unless provisionOnIp is set; the
                    // state report above has already been sent.
                    MatterSDKLogI(TAG, "IP flow detected, skipping network provisioning by default.")
                    logToDart("IP flow: skip network provisioning")
                    return@post
                }
                if (!requestCredentialsOnReadCommissioningInfo) return@post

                // Inject initial credentials if present
                val initialOd = initialOdRef.getAndSet(null)
                val initialWiFi = initialWiFiRef.getAndSet(null)

                // Try Thread first if supported
                if (hasThread && initialOd != null && credsInjected.compareAndSet(false, true)) {
                    // Thread is tried before Wi-Fi. The compareAndSet claims the single injection
                    // slot before anything is built, so a failure inside the try leaves
                    // credsInjected true, and the session is shut down instead of retried.
                    try {
                        MatterSDKLogI(TAG, "Injecting Thread OD:\n" + ThreadNetworkUtils.getThreadODInfo(initialOd))
                        val creds = ThreadNetworkUtils.createThreadCredentials(initialOd)
                        controller.updateCommissioningNetworkCredentials(creds)
                        lastInjectedCreds = creds
                        // Tracked so that wipeAllSensitive zeroes these OD bytes when
                        // commissioning completes or errors.
                        toWipe += initialOd
                        MatterSDKLogI(TAG, "Injected Thread credentials from initial OD.")
                        logToDart("Thread network credentials injected from initial OD")
                        return@post
                    } catch (t: Throwable) {
                        // The controller's commissioning is shut down before the failure is
                        // reported; an exception from the shutdown itself is only logged.
                        try { controller.shutdownCommissioning() } catch (e: Throwable) {
                            MatterSDKLogW(TAG, "shutdownCommissioning failed: ${e.message}")
                        }
                        val message = "Failed to inject Thread OD: ${t.message}"
                        val error =
                            if (t is IllegalArgumentException) {
                                PairingPrelude.Ops.provision_thread.at(YLECCLocation.Client).business(MatterCommissioningKnownReason.ThreadDatasetInvalid)
                            } else {
                                PairingPrelude.Ops.provision_thread.at(YLECCLocation.Client).known(YLECCCommonReason.InternalCrash)
                            }
                        StateReporter.report("onError", sessionId, error, message)
                        completeErrorOnce(ChipErrorCode.THREAD_CREDENTIALS_ERROR, message, error)
                        sessionJob.cancel(CancellationException("OD inject failed"))
                        return@post
                    }
                }

                // Try Wi-Fi if supported
                if (hasWiFi && initialWiFi != null && credsInjected.compareAndSet(false, true)) {
                    val (ssid, pass) = initialWiFi
                    try {
                        val creds = NetworkCredentials.forWiFi(
                            NetworkCredentials.WiFiCredentials(ssid, pass)
                        )
                        controller.updateCommissioningNetworkCredentials(creds)
                        lastInjectedCreds = creds
                        MatterSDKLogI(TAG, "Injected Wi-Fi credentials from initial input.")
                        logToDart("WiFi network credentials injected from initial input")
                        return@post
                    } catch (t: Throwable) {
                        try { controller.shutdownCommissioning() } catch (_: Throwable) {}
                        val message = "Failed to inject Wi-Fi credentials: ${t.message}"
                        val error =
                            if (t is IllegalArgumentException) {
                                // Wi-Fi uses the same split: IllegalArgumentException maps to
                                // ParseError, and anything else maps to InternalCrash.
                                PairingPrelude.Ops.send_network_credentials.at(YLECCLocation.Client).known(YLECCCommonReason.ParseError)
                            } else {
                                PairingPrelude.Ops.send_network_credentials.at(YLECCLocation.Client).known(YLECCCommonReason.InternalCrash)
                            }
                        StateReporter.report("onError", sessionId, error, message)
                        completeErrorOnce(ChipErrorCode.WIFI_CREDENTIALS_ERROR, message, error)
                        sessionJob.cancel(CancellationException("WiFi inject failed"))
                        return@post
                    }
                }

                // If already injected, do nothing
                if (credsInjected.get()) {
                    // With the flag already set, no dynamic request is made, whether the slot was
                    // taken by an initial injection or by an earlier callback.
                    MatterSDKLogI(TAG, "Network credentials already injected, no action needed.")
                    logToDart("Network credentials already injected")
                    return@post
                }

                // Fallback: dynamic credentials request
                try {
                    // hasThread wins when both endpoints are valid, so such a device gets a Thread
                    // OD request and no Wi-Fi request. With neither valid the result is null and
                    // nothing is injected.
                    val dynamicCreds = when {
                        hasThread -> {
                            MatterSDKLogI(TAG, "Device supports Thread, requesting Thread OD dynamically.")
                            logToDart("Requesting Thread OD dynamically")
                            // Suspends until the caller's callback returns OD bytes for this sid,
                            // vendor and product. Anything it throws lands in the catch below.
                            val od = requestThreadOd(sessionId, vendorId, productId)
                            MatterSDKLogI(TAG, "Received Thread OD dynamically:\n" + ThreadNetworkUtils.getThreadODInfo(od))
                            val creds = ThreadNetworkUtils.createThreadCredentials(od)
                            // Tracked before the compareAndSet below, so these bytes are zeroed
                            // later even if another injection claims the slot first.
                            toWipe += od
                            creds
                        }

                        hasWiFi -> {
                            MatterSDKLogI(TAG, "Device supports Wi-Fi, requesting Wi-Fi credentials dynamically.")
                            logToDart("Requesting WiFi credentials dynamically")
                            val (ssid, pass) = requestWiFiCred(sessionId, vendorId, productId)
                            val creds = NetworkCredentials.forWiFi(NetworkCredentials.WiFiCredentials(ssid, pass))
                            creds
                        }

                        else -> null
                    }

                    // The flag is claimed only after the request returns. If credentials were
                    // injected during the wait, these are not used and the else branch logs
                    // instead.
                    if (dynamicCreds != null && credsInjected.compareAndSet(false, true)) {
                        controller.updateCommissioningNetworkCredentials(dynamicCreds)
                        lastInjectedCreds = dynamicCreds
                        MatterSDKLogI(TAG, "Network credentials injected dynamically.")
                        logToDart("Network credentials injected dynamically")
                    } else {
                        MatterSDKLogI(TAG, "No network credentials needed or already injected.")
                        logToDart("No network credentials needed")
                    }
                } catch (t: Throwable) {
                    // A cancelled session has ended already; only a timeout is a failed request.
                    if (TwoStageCommissioningSupport.shouldPropagateCredentialThrowable(t)) throw t
                    try { controller.shutdownCommissioning() } catch (_: Throwable) {}
                    val message = "Failed to inject network credentials: ${t.message}"
                    // The error code follows hasThread, matching the request branch that ran. With
                    // neither network valid nothing above throws, so the else case covers Wi-Fi
                    // failures.
                    val (code, error) = when {
                        hasThread -> {
                            ChipErrorCode.THREAD_CREDENTIALS_ERROR to (
                                if (t is IllegalArgumentException) {
                                    PairingPrelude.Ops.provision_thread.at(YLECCLocation.Client).business(MatterCommissioningKnownReason.ThreadDatasetInvalid)
                                } else {
                                    PairingPrelude.Ops.provision_thread.at(YLECCLocation.Client).known(YLECCCommonReason.InternalCrash)
                                }
                            )
                        }

                        else -> {
                            ChipErrorCode.WIFI_CREDENTIALS_ERROR to (
                                if (t is IllegalArgumentException) {
                                    PairingPrelude.Ops.send_network_credentials.at(YLECCLocation.Client).known(YLECCCommonReason.ParseError)
                                } else {
                                    PairingPrelude.Ops.send_network_credentials.at(YLECCLocation.Client).known(YLECCCommonReason.InternalCrash)
                                }
                            )
                        }
                    }
                    StateReporter.report("onError", sessionId, error, message)
                    completeErrorOnce(code, message, error)
                    sessionJob.cancel(CancellationException("Credentials injection failed"))
                }
            }

            // Forwards the controller's raw status under the same "onStatusUpdate" name used for
            // stage updates, but without an error, message or addresses.
            override fun onStatusUpdate(status: Int) = post {
                StateReporter.report("onStatusUpdate", status, sessionId)
            }
        })
        return paseSignal
    }

}
