/*
 * Bridges Flutter method calls to Matter SDK commands and gives the rest of the SDK a way back to
 * the Dart side. Each engine attachment makes an owner token, a coroutine scope and three
 * channels, and publishes them into companion-level atomic references. Static helpers such as
 * updateCommissionState, notifyCommissioningCredentialRequest and generateDeviceNOC read those
 * references to reach whichever engine is current. onMethodCall launches every call on a
 * coroutine: a few method names are handled inline, and the rest are built from COMMAND_REGISTRY
 * factories, with thrown errors mapped to Flutter error envelopes. Detach and cancel clear the
 * shared references only when they still belong to this engine's token, so a newer engine's state
 * is left intact.
 */
package com.drasanex.matter_sdk.matter

import android.app.Activity
import android.content.Context
import com.drasanex.matter_sdk.matter.bluetooth.BleScanner
import com.drasanex.matter_sdk.matter.bluetooth.BluetoothManager
import com.drasanex.matter_sdk.matter.command.DiscoverCommissionableNodeCommand
import com.drasanex.matter_sdk.matter.command.SubscribeAttributesCommand
import com.drasanex.matter_sdk.matter.command.base.MatterCommandInterface
import com.drasanex.matter_sdk.matter.command.mapDiscoverCommissionableThrowableToError
import com.drasanex.matter_sdk.matter.command.subscribe.MatterSubscribeCache
import com.drasanex.matter_sdk.matter.connect.bridge.ResultBridge
import com.drasanex.matter_sdk.matter.connect.state.CommissioningStateEntity
import com.drasanex.matter_sdk.utils.NodeIdUtils
import com.drasanex.matter_sdk.utils.gson.GsonTools
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * One instance serves one engine attachment, and its per-engine fields are filled in
 * onAttachedToEngine and nulled in onDetachedFromEngine; the activity callbacks only swap the
 * activity field.
 */
@ExperimentalCoroutinesApi
class MatterToolPlugin: FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware,
    EventChannel.StreamHandler {
    /**
     * Set on engine attach and nulled on detach; only the main channel gets this plugin as its
     * method handler.
     */
    private var methodChannel: MethodChannel? = null
    private var commissioningEventChannel: EventChannel? = null
    private var subscribeMethodChannel: MethodChannel? = null

    /**
     * requireContext and registry factory creation both prefer this application context over the
     * activity, so commands keep working while the activity is detached for a configuration
     * change.
     */
    private var applicationContext: Context? = null
    private var activity: Activity? = null
    /**
     * This engine's scope, cancelled on detach; onMethodCall falls back to getScope when it is
     * null.
     */
    private var pluginScope: CoroutineScope? = null
    /**
     * Identifies this attachment and guards every write to the shared runtime and sink references.
     */
    private var engineOwnerToken: String? = null

    /**
     * Method names that are not handled inline in onMethodCall are looked up here. NoCtx factories
     * ignore the context. WithCtx factories throw IllegalStateException when no context is
     * available.
     */
    private val COMMAND_REGISTRY: Map<String, CommandFactory> = mapOf(
        "parseSetupCode" to CommandFactory.NoCtx(ParseSetupCodeCommandFactory),
        "parseQRCodePayload" to CommandFactory.NoCtx(ParseQRCodePayloadCommandFactory),
        "parseManualCode" to CommandFactory.NoCtx(ParseManualCodePayloadCommandFactory),

        "commissionMatterDeviceWithSetupCode" to CommandFactory.WithCtx(CommissionMatterDeviceWithSetupCodeCommandFactory),
        "openCommissioningWindow" to CommandFactory.WithCtx(OpenCommissioningWindowCommandFactory),
        "invokeCommand" to CommandFactory.WithCtx(InvokeClustersNewCommandFactory),
        "readAttribute" to CommandFactory.WithCtx(ReadAttributeCommandFactory),
        "writeAttribute" to CommandFactory.WithCtx(WriteAttributeCommandFactory),
        "subscribeToAttributes" to CommandFactory.WithCtx(SubscribeAttributesCommandFactory),
        "checkDeviceOnlineStatus" to CommandFactory.WithCtx(CheckDeviceOnlineCommandFactory),
        "shutdownSubscriptions" to CommandFactory.WithCtx(ShutdownSubscriptionsCommandFactory),
        "shutdownCommissioning" to CommandFactory.WithCtx(ShutdownCommissioningCommandFactory),
        "releaseController" to CommandFactory.WithCtx(ReleaseControllerCommandFactory),
        "initChipDeviceController" to CommandFactory.WithCtx(InitChipDeviceControllerCommandFactory),
        "getControllerNodePublicKey" to CommandFactory.WithCtx(GetControllerNodePublicKeyCommandFactory),

        "accessControl.getAclList" to CommandFactory.WithCtx(ReadAclListCommandFactory),
        "accessControl.updateAclList" to CommandFactory.WithCtx(UpdateAclListCommandFactory),
        "operationalCredentials.readCurrentFabricIndex" to CommandFactory.WithCtx(ReadCurrentFabricIndexCommandFactory)
    )


    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // The token has the form matter_engine_<messenger class>@<hex>_MatterToolPlugin@<hex>, so
        // a new messenger or a new plugin instance yields a different token even in the same
        // process.
        val ownerToken = "matter_engine_${identityTag(binding.binaryMessenger)}_${identityTag(this)}"
        // SupervisorJob keeps one failing call from cancelling its siblings. Main.immediate starts
        // work at once when the caller is already on the main thread.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
        val mainChannel = MethodChannel(binding.binaryMessenger, METHOD_CHANNEL_NAME)
        val eventChannel = EventChannel(binding.binaryMessenger, COMMISSIONING_EVENT_CHANNEL_NAME)
        val subscribeChannel = MethodChannel(binding.binaryMessenger, SUBSCRIBE_CHANNEL_NAME)

        // Fields are assigned before the handlers are registered below, so onListen and
        // onMethodCall never see a half-initialised plugin.
        this.engineOwnerToken = ownerToken
        this.applicationContext = binding.applicationContext
        this.pluginScope = scope
        this.methodChannel = mainChannel
        this.commissioningEventChannel = eventChannel
        this.subscribeMethodChannel = subscribeChannel

        MatterSDKLogI(
            TAG,
            "onAttachedToEngine owner=%s plugin=%s messenger=%s",
            ownerToken,
            identityTag(this),
            identityTag(binding.binaryMessenger)
        )

        mainChannel.setMethodCallHandler(this)
        eventChannel.setStreamHandler(this)

        // Publishing replaces any previous runtime. If that runtime had a different owner, its
        // scope is cancelled and its event sink lease is dropped.
        publishRuntime(
            EngineRuntime(
                ownerToken = ownerToken,
                mainChannel = mainChannel,
                subscribeChannel = subscribeChannel,
                eventChannel = eventChannel,
                scope = scope
            )
        )
    }

    /**
     * The sink is bound only if this engine's token still matches the published runtime; a stale
     * engine's listen is logged and ignored.
     */
    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        MatterSDKLogI(TAG, "event channel onListen owner=%s sink=%s", engineOwnerToken ?: "null", identityTag(events))
        bindEventSink(engineOwnerToken, events)
    }

    /**
     * Clears the shared sink only when the current lease was bound by this engine.
     */
    override fun onCancel(arguments: Any?) {
        MatterSDKLogI(TAG, "event channel onCancel owner=%s", engineOwnerToken ?: "null")
        clearEventSinkIfOwner(engineOwnerToken, "event_channel_cancel")
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        val currentOwner = engineOwnerToken
        MatterSDKLogI(
            TAG,
            "onDetachedFromEngine owner=%s plugin=%s messenger=%s",
            currentOwner ?: "null",
            identityTag(this),
            identityTag(binding.binaryMessenger)
        )
        // Handlers are removed first so no new call or listen arrives during the rest of the
        // teardown.
        methodChannel?.setMethodCallHandler(null)
        commissioningEventChannel?.setStreamHandler(null)

        // Both clears are owner-guarded: if another engine has already published its runtime, they
        // leave that engine's sink and runtime untouched.
        clearEventSinkIfOwner(currentOwner, "engine_detached")
        clearRuntimeIfOwner(currentOwner, "engine_detached")

        // Cancelling the scope cancels coroutines launched on it by onMethodCall that are still
        // running.
        pluginScope?.cancel("MatterToolPlugin detached from engine")
        applicationContext = null
        activity = null

        methodChannel = null
        commissioningEventChannel = null
        subscribeMethodChannel = null
        pluginScope = null
        engineOwnerToken = null

    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        this.activity = binding.activity
        MatterSDKLogI(
            TAG,
            "onAttachedToActivity owner=%s activity=%s",
            engineOwnerToken ?: "null",
            identityTag(binding.activity)
        )
    }

    /**
     * requireContext still resolves through applicationContext while the activity is gone;
     * requireActivity throws until reattachment.
     */
    override fun onDetachedFromActivityForConfigChanges() {
        MatterSDKLogI(
            TAG,
            "onDetachedFromActivityForConfigChanges owner=%s activity=%s",
            engineOwnerToken ?: "null",
            identityTag(activity)
        )
        activity = null
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        this.activity = binding.activity
        MatterSDKLogI(
            TAG,
            "onReattachedToActivityForConfigChanges owner=%s activity=%s",
            engineOwnerToken ?: "null",
            identityTag(binding.activity)
        )
    }

    override fun onDetachedFromActivity() {
        MatterSDKLogI(
            TAG,
            "onDetachedFromActivity owner=%s activity=%s",
            engineOwnerToken ?: "null",
            identityTag(activity)
        )
        activity = null
    }


    // 从调用参数中解析 deviceId，缺失或解析失败时返回 null
    private fun getDeviceIdFromArguments(arguments: Any?): Long? {
        // Each of these cases (no arguments, arguments that are not a map, or no deviceId key)
        // yields null without logging; only a parse failure below is logged with the raw value.
        if (arguments == null) return null
        if (arguments !is Map<*, *>) return null
        if (!arguments.containsKey("deviceId")) return null
        return try { NodeIdUtils.parseOperationalNodeIdFromMap(arguments, "deviceId") } catch (e: Exception) {
            val raw = arguments["deviceId"]?.toString() ?: "null"
            MatterSDKLogW(TAG, "解析 NodeId 失败, key=%s, raw=%s, err=%s", "deviceId", raw, e.message ?: e::class.java.simpleName)
            null
        }
    }

    /**
     * Every call runs inside a coroutine, so the suspend command APIs can be awaited. Each branch
     * is responsible for answering result exactly once.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // After detach, pluginScope is null and the call runs on the published runtime's scope, or
        // on the never-cancelled fallback scope.
        val scope = pluginScope ?: getScope()
        scope.launch {
            // deviceId is parsed for every call, both for the log line and for the online-check
            // precondition below. It is logged in hex, for example 255 becomes "ff".
            val deviceId = getDeviceIdFromArguments(call.arguments)
            MatterSDKLogI(TAG, "onMethodCall deviceId: %s, methodName: %s, method argument: %s", deviceId?.toString(16) ?: "null", call.method, call.arguments?.toString() ?: "null")

            // Names matched inline here win over any entry of the same name in COMMAND_REGISTRY.
            when (call.method) {
                "pairAndCommissionDevice" -> ChipControllerConnectProxy.commissioningDevice(requireContext(), call, result)
                "commissionWithCode" -> ChipControllerConnectProxy.commissionWithCode(requireContext(), call, result)
                "startDiscoverCommissionableNodes" -> {
                    // Missing or non-map arguments become an empty map. A missing or non-numeric
                    // sessionId becomes 0, and an Int such as 7 is widened to 7L.
                    val args = call.arguments as? Map<*, *> ?: emptyMap<Any?, Any?>()
                    val sessionId = (args["sessionId"] as? Number)?.toLong() ?: 0L
                    // Errors the command reports go back through this callback, tagged with the
                    // session id; the catch below answers only a throw the command did not report.
                    var reported = false
                    val matterCommand = DiscoverCommissionableNodeCommand(requireContext(), sessionId) { method, code, message, details ->
                        // 错误交由 ResultBridge 回传
                        reported = true
                        ResultBridge.error(result, method, details, code, message, sessionId)
                    }
                    try {
                        val response = matterCommand.invokeCommand(args)
                        // A null response is allowed by the nullable cast and is sent to Dart as
                        // null.
                        invokeResultSuccess(result, response as Map<*, *>?)
                    } catch (e: Throwable) {
                        // A cancelled scan, for example, is thrown without a report.
                        MatterSDKLogE(TAG, "startDiscoverCommissionableNodes failed: %s", e.message ?: "unknown error")
                        // Skipping the report when the callback already fired keeps result from
                        // being answered twice.
                        if (!reported) {
                            ResultBridge.error(result, "discover", mapDiscoverCommissionableThrowableToError(e),
                                "Discover commissionable nodes failed: ${e.message ?: "unknown error"}", null, sessionId)
                        }
                    }
                }
                "stopDiscoverCommissionableNodes" -> {
                    // Replies null without waiting for or checking the outcome of the stop.
                    DiscoverCommissionableNodeCommand.stop(requireContext())
                    result.success(null)
                }
                "stopBleScan" -> {
                    // Any exception from stopping the scan is swallowed, so Dart always gets
                    // success.
                    try { BluetoothManager.stopGlobalScanSafe() } catch (_: Exception) {}
                    result.success(null)
                }
                "provideThreadOd" -> ChipControllerConnectProxy.provideThreadOd(requireContext(), call, result)
                "provideWiFiCred" -> ChipControllerConnectProxy.provideWiFiCred(requireContext(), call, result)
                "setLogEnabled" -> {
                    // A missing or non-boolean enabled argument is treated as true, and the same
                    // flag drives both the SDK logger and BLE advertisement debugging.
                    val enabled = call.argument<Boolean>("enabled") ?: true
                    MatterSDKLogger.logEnabled = enabled
                    // 同步 BLE 广播日志到 Dart 日志开关
                    BleScanner.setBleAdvDebugEnabled(enabled)
                    MatterSDKLogI(TAG, "setLogEnabled=%s, bleAdvDebug=%s", enabled.toString(), enabled.toString())
                    result.success(null)
                }
                "configureVendorFiltering" -> {
                    // With the standard Flutter codec, Dart integers that fit in 32 bits arrive as
                    // Int. A value that arrives as a Long fails the as? Int cast, so vendorId
                    // falls back to 0; a missing enable flag means false.
                    val args = call.arguments as? Map<*, *> ?: emptyMap<Any?, Any?>()
                    val enable = args["enable"] as? Boolean ?: false
                    val vendorId = args["vendorId"] as? Int ?: 0
                    ChipClient.setVendorIdFiltering(enable, vendorId)
                    result.success(null)
                }
                else -> {
                    val factory = COMMAND_REGISTRY[call.method]
                    if (factory != null) {
                        // The factory is created before the try below, so a WithCtx factory that
                        // finds no context throws outside this error handler.
                        val matterCommand = factory.create(applicationContext ?: activity)
                        try {
                            // Commands that declare they need an online check are rejected here
                            // when deviceId is absent or unparseable. The throw is caught below
                            // and sent to Dart as an error.
                            if (matterCommand.isNeedCheckDeviceOnline() && deviceId == null) {
                                throw IllegalStateException("matterCommand need device id, but device id is null. Method:${call.method}")
                            }
                            invokeCommand(matterCommand, call, result)
                        } catch (e: Exception) {
                            MatterSDKLogE(TAG, "Error executing %s command: %s", call.method, e.message ?: "unknown error")
                            // Only subscription failures with a known device mark that device as
                            // failed in the subscribe cache.
                            if (matterCommand is SubscribeAttributesCommand && deviceId != null) {
                                MatterSubscribeCache.markDeviceSubscribeFailed(deviceId)
                            }

                            // The mapper turns the method name, raw arguments and throwable into
                            // the code, message and details Dart receives.
                            val errorEnvelope = mapFlutterError(call.method, call.arguments, e)
                            invokeResultError(
                                result = result,
                                errorCode = errorEnvelope.code,
                                errorMessage = errorEnvelope.message,
                                errorDetails = errorEnvelope.details
                            )
                        }
                        // Leaves the coroutine so a registered method never falls through to
                        // notImplemented.
                        return@launch
                    }

                    MatterSDKLogI(TAG, "Method not implemented: %s", call.method)
                    result.notImplemented()
                }
            }
        }
    }

    /**
     * Lets COMMAND_REGISTRY hold both context-free and context-bound constructors behind one
     * create call.
     */
    sealed interface CommandFactory {
        fun create(context: Context?): MatterCommandInterface<*>

        data class NoCtx(val fn: () -> MatterCommandInterface<*>) : CommandFactory {
            override fun create(context: Context?): MatterCommandInterface<*> = fn()
        }

        data class WithCtx(val fn: (Context) -> MatterCommandInterface<*>) : CommandFactory {
            override fun create(context: Context?): MatterCommandInterface<*> {
                // error() throws IllegalStateException with this message when no context is
                // passed.
                val c = context ?: error("Context required for command execution")
                return fn(c)
            }
        }
    }

    /**
     * Passes the raw call arguments straight through. A Unit response, from a command with no
     * value, is replied as null.
     */
    private suspend fun invokeCommand(matterCommand: MatterCommandInterface<*>, call: MethodCall, result: MethodChannel.Result) {
        val response = matterCommand.invokeCommand(call.arguments)

        invokeResultSuccess(result, if (response is Unit) null else response)
    }


    /**
     * Any exception thrown by the reply itself, such as answering a result a second time, is
     * printed and logged instead of escaping the coroutine.
     */
    private fun invokeResultError(result: MethodChannel.Result, errorCode: String?, errorMessage: String?, errorDetails: Any?) {
        try {
            result.error(errorCode, errorMessage, errorDetails)
        } catch (e: Exception) {
            e.printStackTrace()
            logToDart("invokeResultError error, please have a check: $e")
        }
    }

    /**
     * Same guard as invokeResultError, applied to success replies.
     */
    private fun invokeResultSuccess(result: MethodChannel.Result, response: Any? = null) {
        try {
            result.success(response)
        } catch (e: Exception) {
            e.printStackTrace()
            logToDart("invokeResultSuccess error, please have a check: $e")
        }
    }

    private fun mapFlutterError(method: String, arguments: Any?, throwable: Throwable): FlutterErrorEnvelope {
        return DirectCallFlutterErrorMapper.map(
            method = method,
            arguments = arguments,
            throwable = throwable
        )
    }

    /**
     * Prefers the application context, then the activity, and throws IllegalStateException when
     * neither is set.
     */
    private fun requireContext(): Context = applicationContext ?: activity ?: error("Context is null, cannot execute command")
    private fun requireActivity(): Activity = activity ?: error("Activity is null, cannot execute command")

    companion object {
         const val TAG = "MatterToolPlugin"
         private const val METHOD_CHANNEL_NAME = "drasanex/matterSDKPlugin"
         private const val COMMISSIONING_EVENT_CHANNEL_NAME = "drasanex/matterSDKPlugin/commissioning"
         private const val SUBSCRIBE_CHANNEL_NAME = "drasanex/matterSDKPlugin/subscribe"

         // Companion state is shared by all plugin instances in the process. It holds the most
         // recently published engine runtime and the event sink lease bound for it.
         private val runtimeRef = AtomicReference<EngineRuntime?>(null)
         private val eventSinkRef = AtomicReference<EventSinkLease?>(null)
         // This scope is never cancelled in this class; it serves callers when no runtime is
         // published.
         private val fallbackScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

         private fun publishRuntime(runtime: EngineRuntime) {
             // getAndSet swaps atomically, so each replaced runtime is seen exactly once here and
             // torn down below.
             val previous = runtimeRef.getAndSet(runtime)
             MatterSDKLogI(
                 TAG,
                 "publishRuntime owner=%s previousOwner=%s main=%s subscribe=%s event=%s",
                 runtime.ownerToken,
                 previous?.ownerToken ?: "null",
                 identityTag(runtime.mainChannel),
                 identityTag(runtime.subscribeChannel),
                 identityTag(runtime.eventChannel)
             )
             // Publishing again under the same token does not cancel its own scope.
             if (previous != null && previous.ownerToken != runtime.ownerToken) {
                 previous.scope.cancel("Matter runtime replaced by ${runtime.ownerToken}")
                 clearEventSinkIfOwner(previous.ownerToken, "runtime_replaced")
             }
         }

         private fun bindEventSink(ownerToken: String?, sink: EventChannel.EventSink?) {
             if (ownerToken == null || sink == null) {
                 MatterSDKLogW(
                     TAG,
                     "bindEventSink skipped, owner=%s sink=%s",
                     ownerToken ?: "null",
                     identityTag(sink)
                 )
                 return
             }

             val runtime = runtimeRef.get()
             // A sink from an engine that is no longer the published runtime is refused, so events
             // are not sent to a detached engine.
             if (runtime?.ownerToken != ownerToken) {
                 MatterSDKLogW(
                     TAG,
                     "bindEventSink skipped by owner mismatch, owner=%s activeOwner=%s",
                     ownerToken,
                     runtime?.ownerToken ?: "null"
                 )
                 return
             }

             // Overwrites any earlier lease, including one from the same owner.
             eventSinkRef.set(
                 EventSinkLease(
                     ownerToken = ownerToken,
                     sink = sink
                 )
             )
             MatterSDKLogI(TAG, "bindEventSink owner=%s sink=%s", ownerToken, identityTag(sink))
         }

         private fun clearEventSinkIfOwner(ownerToken: String?, reason: String) {
             if (ownerToken == null) {
                 MatterSDKLogW(TAG, "clearEventSink skipped, ownerToken is null. reason=%s", reason)
                 return
             }

             val current = eventSinkRef.get()
             // A lease owned by another engine, or no lease at all, leaves the reference
             // unchanged.
             if (current?.ownerToken != ownerToken) {
                 MatterSDKLogI(
                     TAG,
                     "clearEventSink skipped by owner mismatch, owner=%s activeOwner=%s reason=%s",
                     ownerToken,
                     current?.ownerToken ?: "null",
                     reason
                 )
                 return
             }

             eventSinkRef.set(null)
             MatterSDKLogI(TAG, "clearEventSink owner=%s reason=%s", ownerToken, reason)
         }

         private fun clearRuntimeIfOwner(ownerToken: String?, reason: String) {
             if (ownerToken == null) {
                 MatterSDKLogW(TAG, "clearRuntime skipped, ownerToken is null. reason=%s", reason)
                 return
             }

             val current = runtimeRef.get()
             // Same owner guard as the sink: detaching an older engine cannot clear a newer
             // engine's runtime.
             if (current?.ownerToken != ownerToken) {
                 MatterSDKLogI(
                     TAG,
                     "clearRuntime skipped by owner mismatch, owner=%s activeOwner=%s reason=%s",
                     ownerToken,
                     current?.ownerToken ?: "null",
                     reason
                 )
                 return
             }

             runtimeRef.set(null)
             MatterSDKLogI(TAG, "clearRuntime owner=%s reason=%s", ownerToken, reason)
         }

         // Uses System.identityHashCode, so the tag, for example MatterToolPlugin@1b2c3d, is
         // unaffected by overridden hashCode methods. Two live objects of one class normally get
         // different tags.
         private fun identityTag(target: Any?): String {
             if (target == null) return "null"
             return "${target.javaClass.simpleName}@${Integer.toHexString(System.identityHashCode(target))}"
         }


        // Returns the current engine's scope, or the fallback scope when no runtime is published.
        fun getScope(): CoroutineScope {
            return runtimeRef.get()?.scope ?: fallbackScope
        }

        fun getMainChannel(): MethodChannel? {
            return runtimeRef.get()?.mainChannel
        }

        fun getSubscribeChannel(): MethodChannel? {
            return runtimeRef.get()?.subscribeChannel
        }

        fun getEventChannel(): EventChannel? {
            return runtimeRef.get()?.eventChannel
        }

        // Returns null when no Dart listener is bound or the lease was cleared.
        fun getEventSink(): EventChannel.EventSink? {
            return eventSinkRef.get()?.sink
        }

        fun logToDart(log: String) {
            MatterSDKLogger.getInstance().info(TAG, log)
        }

        // The sink is read once, at call time, and passed on even when it is null. A sink bound
        // after this call is not used for this state update.
        fun updateCommissionState(state: CommissioningStateEntity) {
            val sink = getEventSink()
            if (sink == null) {
                MatterSDKLogE(TAG, "updateCommissionState, eventSink is null")
            }
            MatterSDKLogI(TAG, "updateCommissionState, state: %s", GsonTools.toJsonString(state))
            getScope().launch {
                updateCommissionStateTask(sink, state)
            }
        }

        // The credential request is dropped, not queued, when no engine is published. Otherwise
        // the channel captured now is the one used when the task runs.
        fun notifyCommissioningCredentialRequest(payload: Map<String, Any?>) {
            val channel = getMainChannel()
            if (channel == null) {
                MatterSDKLogW(TAG, "credential request dropped: mainChannel is null, payload=%s", payload)
                return
            }
            getScope().launch {
                notifyCredentialRequestTask(channel, payload)
            }
        }

        // With no runtime, onFailure runs synchronously on the caller's thread. Otherwise the
        // runtime captured here is handed to the launched task, and the callbacks are left to that
        // task.
        fun generateDeviceNOC(
            nonce: ByteArray?,
            elements: ByteArray?,
            elementsSignature: ByteArray?,
            csr: ByteArray?,
            onSuccess: (Map<String, ByteArray>) -> Unit,
            onFailure: () -> Unit
        ) {
            val runtime = runtimeRef.get()
            if (runtime == null) {
                MatterSDKLogE(TAG, "generateDeviceNOC skipped, runtime is null")
                onFailure()
                return
            }

            getScope().launch {
                generateDeviceNocTask(
                    runtime = runtime,
                    nonce = nonce,
                    elements = elements,
                    elementsSignature = elementsSignature,
                    csr = csr,
                    onSuccess = onSuccess,
                    onFailure = onFailure
                )
            }
        }

        // Groups one engine's token, channels and scope so that one atomic reference publishes or
        // clears them together.
        data class EngineRuntime(
            val ownerToken: String,
            val mainChannel: MethodChannel,
            val subscribeChannel: MethodChannel,
            val eventChannel: EventChannel,
            val scope: CoroutineScope
        )

        // Ties a sink to the owner that bound it, so only that owner's cancel or detach, or a
        // runtime replacement, can clear it.
        data class EventSinkLease(
            val ownerToken: String,
            val sink: EventChannel.EventSink
        )
    }
}
