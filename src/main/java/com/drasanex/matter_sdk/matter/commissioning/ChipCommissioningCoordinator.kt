/*
 * Handles Flutter method-channel requests to commission a Matter device by BLE, by IP or by an
 * automatic flow. Each entry point launches a coroutine on the plugin scope. That coroutine cleans
 * up any earlier session, creates a new one, sets the attestation mode and listener, parses the
 * call arguments and fetches the device controller. It then attaches the commissioning listener
 * and runs the flow's strategy inside the session scope. The outcome reaches Flutter through
 * handleResult or handleException, and cleanupAll always runs afterwards under NonCancellable,
 * comparing session ids so that a superseded session releases only its own per-session state.
 */
package com.drasanex.matter_sdk.matter.commissioning

import android.annotation.SuppressLint
import android.content.Context

import chip.devicecontroller.ChipDeviceController
import chip.devicecontroller.ICDDeviceInfo

import com.drasanex.error_code_core.YLECCCommonReason
import com.drasanex.error_code_core.YLECCLocation
import com.drasanex.error_code_core.at
import com.drasanex.matter_sdk.errors.Commissioning
import com.drasanex.matter_sdk.errors.Security
import com.drasanex.matter_sdk.matter.AttestationValidationMode
import com.drasanex.matter_sdk.matter.ChipClient
import com.drasanex.matter_sdk.matter.MatterSDKLogE
import com.drasanex.matter_sdk.matter.MatterSDKLogI
import com.drasanex.matter_sdk.matter.MatterToolPlugin
import com.drasanex.matter_sdk.matter.bluetooth.BluetoothManager
import com.drasanex.matter_sdk.matter.command.DiscoverCommissionableNodeCommand
import com.drasanex.matter_sdk.matter.commissioning.bridge.CredentialBridge
import com.drasanex.matter_sdk.matter.commissioning.network.CommissioningNetworkBinder
import com.drasanex.matter_sdk.matter.commissioning.session.CommissioningSessionManager
import com.drasanex.matter_sdk.matter.commissioning.strategies.AutoCommissioningStrategy
import com.drasanex.matter_sdk.matter.commissioning.strategies.BleCommissioningStrategy
import com.drasanex.matter_sdk.matter.commissioning.strategies.CommissionResult
import com.drasanex.matter_sdk.matter.commissioning.strategies.CommissioningParams
import com.drasanex.matter_sdk.matter.commissioning.strategies.CommissioningStrategy
import com.drasanex.matter_sdk.matter.commissioning.strategies.IpCommissioningStrategy
import com.drasanex.matter_sdk.matter.connect.bridge.ResultBridge
import com.drasanex.matter_sdk.matter.connect.listener.CommissioningCompleteException
import com.drasanex.matter_sdk.matter.connect.listener.CommissioningListener
import com.drasanex.matter_sdk.matter.connect.state.StateReporter
import com.drasanex.matter_sdk.matter.errors.FindOperationalDiagnostics
import com.drasanex.matter_sdk.matter.utils.ChipErrorUtils
import com.drasanex.matter_sdk.matter.utils.logToDart
import com.drasanex.matter_sdk.matter.utils.redactSetupCode
import com.drasanex.matter_sdk.utils.MapUtils
import com.drasanex.matter_sdk.utils.NodeIdUtils

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.util.concurrent.CancellationException

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Commissioning coordinator: assemble params, execute strategy, unify result-to-Flutter delivery and cleanup.
 */
object ChipCommissioningCoordinator {
    private const val TAG = "CommissionCoordinator"

    /** Flow selector for commissioning entrypoints. */
    enum class CommissioningFlow { BLE, IP, AUTO }

    /**
     * Runs one commissioning attempt. It returns as soon as the strategy coroutine is launched,
     * not when commissioning ends, so the MethodChannel result is answered later by handleResult,
     * handleException, the listener or the controller-missing branch.
     */
    @SuppressLint("MissingPermission")
    private suspend fun executeCommissioning(
            ctx: Context,
            call: MethodCall,
            result: MethodChannel.Result,
            flow: CommissioningFlow
    ) {
        // The session is created first because its id tags every log, state report, error reply
        // and cleanup below, and creating it also tears down whatever session was running before.
        val session = startNewCommissionSession(ctx)
        val sid = session.id
        MatterSDKLogI(TAG, "session_started sid=$sid")
        logToDart("session_started|sid=$sid")

        // Attestation settings are reset to null in cleanupAll step 8 by whichever session owns
        // the cleanup, so they have to be applied again on every attempt.
        setupAttestationStrategy()

        // The argument cast inside parseParams sits outside any try block here, so a call whose
        // arguments are not a Map throws before the controller check and never reaches
        // handleException.
        val params = parseParams(call, flow)

        val deviceCtrl =
                try {
                    // Only IllegalStateException is caught, so any other exception type thrown by
                    // getDeviceController is not handled in this branch.
                    ChipClient.getDeviceController(ctx)
                } catch (e: IllegalStateException) {
                    // ChipDeviceController has not been initialized during runtime
                    MatterSDKLogE(
                            TAG,
                            "ChipDeviceController is null! Please call initChipDeviceController before commissioning.",
                            e
                    )
                    // The error is attributed to the client-side commission_start operation with
                    // reason InternalCrash, the same operation and fallback reason handleException
                    // uses for unexpected failures.
                    val ylError =
                            Commissioning.Ops.commission_start.at(YLECCLocation.Client).known(
                                    YLECCCommonReason.InternalCrash
                            )
                    StateReporter.report(
                            "onError",
                            sid,
                            ylError,
                            "ChipDeviceController not initialized. Please call initChipDeviceController before starting commissioning."
                    )
                    // Uses the same "104" code string as handleException, with the exception
                    // message as detail and the session id attached.
                    ResultBridge.error(
                            result,
                            "104",
                            ylError,
                            "ChipDeviceController not initialized. Please call initChipDeviceController before starting commissioning.",
                            e.message,
                            sid
                    )
                    // Cleanup runs under NonCancellable so cancelling the calling coroutine cannot
                    // interrupt it, and the return then skips both the listener and the strategy.
                    withContext(NonCancellable) { cleanupAll(ctx, sid) }
                    return
                }

        // Both lambdas only forward to CredentialBridge. The same instances go to the listener and
        // to whichever strategy is chosen, so both sides request Thread data and Wi-Fi credentials
        // through identical calls.
        val requestThreadOd: suspend (Long, Int, Int) -> ByteArray = { dCtrl, nodeId, vendorId
            ->
            CredentialBridge.requestThreadOd(dCtrl, nodeId, vendorId)
        }
        val requestWiFiCred: suspend (Long, Int, Int) -> Pair<String, String> = { dCtrl, nodeId,
                                                                                 vendorId ->
            CredentialBridge.requestWiFiCred(dCtrl, nodeId, vendorId)
        }
        // The listener is attached before the strategy starts, so controller callbacks from the
        // first step are seen. isIpFlow is true for IP and AUTO, credential requests on reading
        // commissioning info are fixed off, and the returned signal is handed to the strategy.
        val paseSignal =
                setupListener(
                        context = ctx,
                        controller = deviceCtrl,
                        result = result,
                        session = session,
                        isIpFlow = (flow == CommissioningFlow.IP || flow == CommissioningFlow.AUTO),
                        provisionOnIp = params.provisionOnIp,
                        requestThreadOd = requestThreadOd,
                        requestWiFiCred = requestWiFiCred,
                        requestCredentialsOnReadCommissioningInfo = false
                )

        // The strategy runs in the session scope, so cancelling that scope stops it, and
        // executeCommissioning does not wait for it to finish.
        session.scope.launch {
            try {
                // All three strategies take the same three constructor arguments; only the class
                // differs by flow.
                val strategy: CommissioningStrategy =
                        when (flow) {
                            CommissioningFlow.BLE ->
                                    BleCommissioningStrategy(
                                            paseSignal,
                                            requestThreadOd,
                                            requestWiFiCred
                                    )
                            CommissioningFlow.IP ->
                                    IpCommissioningStrategy(
                                            paseSignal,
                                            requestThreadOd,
                                            requestWiFiCred
                                    )
                            CommissioningFlow.AUTO ->
                                    AutoCommissioningStrategy(
                                            paseSignal,
                                            requestThreadOd,
                                            requestWiFiCred
                                    )
                        }

                // Expected outcomes come back as a CommissionResult. Anything thrown from here,
                // cancellation included, goes to handleException.
                val r = strategy.execute(
                        context = ctx,
                        controller = deviceCtrl,
                        params = params,
                        sessionId = sid
                )

                handleResult(result, r, sid)
            } catch (t: Throwable) {
                handleException(t, result, sid)
            } finally {
                // Runs on success, failure and cancellation alike. Passing sid means that if a
                // newer session has already replaced this one, only this session's network
                // binding, credentials and diagnostics are released.
                withContext(NonCancellable) { cleanupAll(ctx, sid) }
            }
        }
    }

    /**
     * Turns a thrown Throwable into a Flutter outcome. CommissioningCompleteException counts as
     * normal completion and sends nothing, other cancellations are only logged with no reply sent
     * from here, and any other throwable is reported as onError and answered with error "104".
     */
    private fun handleException(
            t: Throwable,
            result: MethodChannel.Result,
            sid: Long
    ) {
        // In Kotlin on the JVM, kotlinx.coroutines' CancellationException is an alias of this
        // java.util.concurrent type, so coroutine cancellations match this check.
        if (t is CancellationException) {
            if (t is CommissioningCompleteException) {
                MatterSDKLogI(TAG, "Commissioning completed successfully (sid=$sid).")
                return // 正常结束，不走错误路径
            } else {
                MatterSDKLogI(TAG, "Coroutine cancelled by callback (sid=$sid): ${t.message}")
            }
        } else {
            MatterSDKLogE(TAG, "Commissioning failed unexpectedly: ${t.message}", t)
            val msg = "Commissioning failed: ${t.message}"
            // The error is built from the throwable itself, with InternalCrash supplied as the
            // reason argument.
            val ylError = ChipErrorUtils.buildYlError(
                Commissioning.Ops.commission_start,
                YLECCLocation.Client,
                t,
                YLECCCommonReason.InternalCrash
            )
            StateReporter.report("onError", sid, ylError, msg)
            ResultBridge.error(result, "104", ylError, msg, null, sid)
        }
    }

    /**
     * Success sends no reply from this method. Failure forwards its own chip error code, ylError,
     * message and detail unchanged, first as an onError state report and then as the channel
     * error.
     */
    private fun handleResult(
            result: MethodChannel.Result,
            r: CommissionResult,
            sid: Long
    ) {
        when (r) {
            is CommissionResult.Success -> {
                // Nothing to report on success
            }
            is CommissionResult.Failure -> {
                StateReporter.report("onError", sid, r.ylError, r.message)
                ResultBridge.error(
                        result,
                        r.chipErrorCode,
                        r.ylError,
                        r.message,
                        r.detail,
                        sid
                )
            }
        }
    }

    /** Parse commissioning params from method call and adapt IP auto-provisioning policy. */
    private fun parseParams(
            call: MethodCall,
            flow: CommissioningFlow
    ): CommissioningParams {
        // Unchecked cast: the method assumes the Flutter call always passes a map of named
        // arguments.
        val args = call.arguments as Map<*, *>
        // The required identifiers are read through shared helpers, so what happens when a key is
        // missing is decided by those helpers.
        val deviceId: Long = NodeIdUtils.parseOperationalNodeIdFromMap(args, "deviceId")
        val discriminator: Int = MapUtils.getIntValueFromMap(args, "discriminator")
        val pin: Long = MapUtils.getLongValueFromMap(args, "setupPinCode")
        // Optional strings become null when the key is absent or holds another type, because of
        // the safe cast.
        val setupCode: String? = args["setupCode"] as? String
        val ipAddress: String? = args["ipAddress"] as? String
        // Absent or non-Boolean flags fall back to false through the safe cast and elvis operator.
        val hasShortDiscriminator: Boolean = args["hasShortDiscriminator"] as? Boolean ?: false
        val discoverOnce: Boolean = args["discoverOnce"] as? Boolean ?: false
        val useOnlyOnNetworkDiscovery = args["useOnlyOnNetworkDiscovery"] as? Boolean ?: false

        // Only AUTO provisions on IP by default
        val provisionOnIp: Boolean = when (flow) {
            // For example, an AUTO call without "provisionOnIp" gets true and a BLE or IP call
            // without it gets false. An explicit Boolean in the arguments wins in all three flows.
            CommissioningFlow.BLE -> args["provisionOnIp"] as? Boolean ?: false
            CommissioningFlow.IP -> args["provisionOnIp"] as? Boolean ?: false
            CommissioningFlow.AUTO -> args["provisionOnIp"] as? Boolean ?: true
        }

        // Only the PIN is logged, and it goes through redactSetupCode; setupCode itself is not
        // written to the log.
        MatterSDKLogI(TAG, "parseParams: flow=$flow, deviceId=$deviceId, discriminator=$discriminator, setupPinCode=${pin.toString().redactSetupCode()}, ipAddress=$ipAddress, provisionOnIp=$provisionOnIp")
        // The arguments are positional, so their order must match the CommissioningParams
        // constructor.
        return CommissioningParams(deviceId, discriminator, pin, setupCode, ipAddress, hasShortDiscriminator, discoverOnce, useOnlyOnNetworkDiscovery, provisionOnIp)
    }

    /** Configure attestation strategy/listener. */
    private fun setupAttestationStrategy() {
        // Every attempt sets the validation mode to SKIP, and cleanupAll step 8 sets it back to
        // null when the cleanup owner finishes.
        ChipClient.setAttestationValidationMode(AttestationValidationMode.SKIP)
        ChipClient.setAttestationListener(
                object : ChipClient.AttestationListener {
                    // The decision is only logged; nothing here changes the flow.
                    override fun onAttestationDecision(ok: Boolean, ignore: Boolean) {
                        MatterSDKLogI(TAG, "Attestation decision: ok=$ok, ignore=$ignore")
                    }
                    override fun onAttestationDelegateError(message: String, cause: Throwable?) {
                        MatterSDKLogE(TAG, "Attestation delegate error: $message", cause)

                        // 获取当前会话 ID，如果不存在则使用默认值
                        val sessionId =
                                CommissioningSessionManager.getCurrentSession()?.id
                                        ?: 0L // 这里用 0 表示无会话

                        // With no current session the error is reported under session id 0.
                        val err = Security.Ops.attestation_verify.at(YLECCLocation.Client).known(
                                YLECCCommonReason.InternalCrash
                        )
                        // Uses the report overload that takes an extra Int argument before the
                        // session id, unlike the other report calls in this file.
                        StateReporter.report(
                                "onError",
                                1,
                                sessionId,
                                err,
                                "Attestation delegate error: $message"
                        )

                        // The session is looked up again rather than reusing sessionId. If this
                        // cancellation reaches the strategy coroutine, handleException treats it
                        // as a plain cancellation and only logs, so the onError report above is
                        // the only signal Flutter gets.
                        val session = CommissioningSessionManager.getCurrentSession()
                        session?.job?.cancel(CancellationException("Attestation delegate error"))
                    }
                }
        )
    }

    /** Attach commissioning listener and return completion signal. */
    private fun setupListener(
            context: Context,
            controller: ChipDeviceController,
            result: MethodChannel.Result,
            session: CommissioningSessionManager.Session,
            isIpFlow: Boolean,
            provisionOnIp: Boolean,
            requestThreadOd: suspend (Long, Int, Int) -> ByteArray,
            requestWiFiCred: suspend (Long, Int, Int) -> Pair<String, String>,
            requestCredentialsOnReadCommissioningInfo: Boolean
    ): CommissioningListener.PaseCompletionSignal {
        // Besides the session's scope, job and id, the listener receives a lambda that checks
        // whether this session id is still active, so callbacks arriving after preemption can
        // detect that their session has been replaced.
        return CommissioningListener.attach(
                context,
                controller,
                result,
                session.scope,
                session.job,
                isIpFlow,
                provisionOnIp,
                session.id,
                requestThreadOd,
                requestWiFiCred,
                requestCredentialsOnReadCommissioningInfo,
                { CommissioningSessionManager.isActiveSession(session.id) }
        )
    }

    /** Start a new commissioning session and preempt any existing one. */
    private suspend fun startNewCommissionSession(ctx: Context): CommissioningSessionManager.Session {
        // With no previous session old is null, and cleanupAll then treats the caller as owner and
        // clears all credentials, not just one session's.
        val old = CommissioningSessionManager.preemptCurrentSession()
        withContext(NonCancellable) { cleanupAll(ctx, old?.id) }
        // The new session's coroutine context is derived from the plugin scope's context.
        return CommissioningSessionManager.createNewSession(MatterToolPlugin.getScope().coroutineContext)
    }

    /** Full resource cleanup covering session, CHIP controller, network binding, and caches. */
    @SuppressLint("MissingPermission")
    suspend fun cleanupAll(context: Context, ownerSid: Long? = null) {
        // For example, if session 5 finishes after session 6 has started, ownerSid is 5, current
        // is 6 and isOwner is false. Session 5 then releases only its network binding, credentials
        // and diagnostics, leaving the controller, scans, session and attestation state to session
        // 6.
        val current = CommissioningSessionManager.getCurrentSession()
        val isOwner = ownerSid == null || ownerSid == current?.id
        MatterSDKLogI(TAG, "cleanupAll() called by sid=$ownerSid, isOwner=$isOwner, current=${current?.id}")

        // Network binding release runs for owners and non-owners alike and is keyed by ownerSid.
        CommissioningNetworkBinder.release(context, ownerSid)

        if (isOwner) {
            MatterSDKLogI(TAG, "[cleanup] Step 1: Stopping discovery...")
            // Each step has its own try, so a failure is logged and the remaining steps still run.
            try {
                DiscoverCommissionableNodeCommand.stopAndJoin()
                MatterSDKLogI(TAG, "[cleanup] Step 1a: DiscoverCommissionableNodeCommand stopped")
            } catch (e: Exception) {
                MatterSDKLogI(TAG, "[cleanup] Step 1a: DiscoverCommissionableNodeCommand stop failed: ${e.message}")
            }
        
            MatterSDKLogI(TAG, "[cleanup] Step 2: Stopping BLE scan...")
            try {
                BluetoothManager.stopGlobalScanSafe()
                MatterSDKLogI(TAG, "[cleanup] Step 2a: BluetoothManager stopped")
            } catch (e: Exception) {
                MatterSDKLogI(TAG, "[cleanup] Step 2a: BluetoothManager stop failed: ${e.message}")
            }
        
            MatterSDKLogI(TAG, "[cleanup] Step 3: Getting controller...")
            try {
                val ctrl = ChipClient.getDeviceController(context)
                MatterSDKLogI(TAG, "[cleanup] Step 3a: Controller obtained")
        
                MatterSDKLogI(TAG, "[cleanup] Step 4: Setting empty listener...")
                try {
                    // No-op callbacks replace the commissioning listener attached in setupListener
                    // before close, so events raised during or after close do nothing.
                    ctrl.setCompletionListener(object : ChipDeviceController.CompletionListener {
                        override fun onCommissioningComplete(nodeId: Long, errorCode: Long) {}
                        override fun onNotifyChipConnectionClosed() {}
                        override fun onError(error: Throwable?) {}
                        override fun onOpCSRGenerationComplete(csr: ByteArray) {}
                        override fun onCloseBleComplete() {}
                        override fun onConnectDeviceComplete() {}
                        override fun onPairingComplete(errorCode: Long) {}
                        override fun onPairingDeleted(errorCode: Long) {}
                        override fun onCommissioningStatusUpdate(nodeId: Long, stage: String?, errorCode: Long) {}
                        override fun onCommissioningStageStart(nodeId: Long, stage: String?) {}
                        override fun onReadCommissioningInfo(vid: Int, pid: Int, wifiEndpointId: Int, threadEndpointId: Int) {}
                        override fun onICDRegistrationInfoRequired() {}
                        override fun onICDRegistrationComplete(errorCode: Long, info: ICDDeviceInfo?) {}
                        override fun onStatusUpdate(status: Int) {}
                    })
                    MatterSDKLogI(TAG, "[cleanup] Step 4a: Empty listener set")
                } catch (e: Exception) {
                    MatterSDKLogI(TAG, "[cleanup] Step 4a: Set listener failed: ${e.message}")
                }
        
                MatterSDKLogI(TAG, "[cleanup] Step 5: Calling controller.close()...")
                try {
                    // The 300 ms wait runs only when close returned normally. The callers in this
                    // file run cleanupAll under NonCancellable, so cancellation does not cut the
                    // wait short.
                    ctrl.close()
                    MatterSDKLogI(TAG, "[cleanup] Step 5a: controller.close() completed")
                    
                    // 增加延迟，确保SDK内部状态完全稳定
                    MatterSDKLogI(TAG, "[cleanup] Step 5b: Waiting 300ms for controller to settle...")
                    kotlinx.coroutines.delay(300)
                    MatterSDKLogI(TAG, "[cleanup] Step 5c: Controller settle delay completed")
                } catch (e: Exception) {
                    MatterSDKLogI(TAG, "[cleanup] Step 5a: controller.close() failed: ${e.message}")
                }
            } catch (e: Exception) {
                // The outer catch covers getDeviceController itself; if it fails, steps 4 and 5
                // are skipped.
                MatterSDKLogI(TAG, "[cleanup] Step 3: Controller not initialized: ${e.message}")
            }
        
            MatterSDKLogI(TAG, "[cleanup] Step 6: Clearing session...")
            // Only the owner clears the current session, so a stale cleanup cannot drop a newer
            // session.
            CommissioningSessionManager.clearCurrentSession()
            MatterSDKLogI(TAG, "[cleanup] Step 6a: Session cleared")
        }

        MatterSDKLogI(TAG, "[cleanup] Step 7: Clearing credentials...")
        // Clear per-session credentials
        if (ownerSid == null) {
            // A null owner wipes every stored credential; otherwise only this session's entries
            // are removed.
            CredentialBridge.clearAll()
        } else {
            CredentialBridge.clearSession(ownerSid)
        }
        MatterSDKLogI(TAG, "[cleanup] Step 7a: Credentials cleared")

        // Clear diagnostics for this session
        if (ownerSid != null) {
            // Wrapped in runCatching so a failure is logged without stopping cleanup. When
            // ownerSid is null, no diagnostics are cleared.
            runCatching { FindOperationalDiagnostics.clearSession(ownerSid) }
                .onSuccess {
                    MatterSDKLogI(TAG, "[cleanup] Step 7b: FindOperational diagnostics cleared for sid=$ownerSid")
                }
                .onFailure { ex ->
                    MatterSDKLogI(TAG, "[cleanup] Step 7b: Clear diagnostics failed: ${ex.message}")
                }
        }

        if (isOwner) {
            MatterSDKLogI(TAG, "[cleanup] Step 8: Clearing attestation state...")
            // Undoes setupAttestationStrategy by setting both the listener and the validation mode
            // to null.
            ChipClient.setAttestationListener(null)
            ChipClient.setAttestationValidationMode(null)
            MatterSDKLogI(TAG, "[cleanup] Step 8a: Attestation state cleared")
        }

        MatterSDKLogI(TAG, "cleanupAll() finished.")
    }

    /**
     * The three entry points differ only in flow. Each returns immediately, and the result is
     * answered asynchronously from the launched coroutine.
     */
    fun commissionAuto(context: Context, call: MethodCall, result: MethodChannel.Result) {
        MatterToolPlugin.getScope().launch { executeCommissioning(context, call, result, CommissioningFlow.AUTO) }
    }

    fun commissionViaBle(context: Context, call: MethodCall, result: MethodChannel.Result) {
        MatterToolPlugin.getScope().launch { executeCommissioning(context, call, result, CommissioningFlow.BLE) }
    }

    fun commissionViaIp(context: Context, call: MethodCall, result: MethodChannel.Result) {
        MatterToolPlugin.getScope().launch { executeCommissioning(context, call, result, CommissioningFlow.IP) }
    }
}
