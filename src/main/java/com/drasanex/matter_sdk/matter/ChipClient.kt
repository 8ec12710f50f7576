/*
 * Keeps one Matter device controller, the Android platform services it depends on (mDNS browse and
 * resolve, key-value store, BLE, NFC) and the controller's operational key pair, and acts as that
 * controller's NOC chain issuer. Initialisation picks a per-fabric key-value namespace, checks the
 * certificates and IPK, builds ControllerParams and, if the attempt fails for a reason other than
 * bad arguments or cancellation, shuts down, clears the store and tries once more. Platform pieces
 * are created on first use and reused after that; because the platform is built only once, a later
 * fabric switches the namespace in place on the existing store manager. Once a controller exists,
 * withConnectedDevice and withPaseDevicePointer pass native device pointers to caller blocks, and
 * shutdown closes the controller and nulls it so the next init starts clean.
 */
package com.drasanex.matter_sdk.matter

import android.content.Context

import chip.devicecontroller.AttestationInfo
import chip.devicecontroller.CSRInfo
import chip.devicecontroller.ChipDeviceController
import chip.devicecontroller.ControllerParams
import chip.devicecontroller.GetConnectedDeviceCallbackJni
import chip.platform.AndroidBleManager
import chip.platform.AndroidChipPlatform
import chip.platform.AndroidNfcCommissioningManager
import chip.platform.ChipMdnsCallbackImpl
import chip.platform.DiagnosticDataProviderImpl
import chip.platform.PreferencesConfigurationManager
import chip.platform.ServiceBrowser
import chip.platform.ServiceResolver

import com.drasanex.matter_sdk.matter.commissioning.session.CommissioningSessionManager
import com.drasanex.matter_sdk.matter.errors.MdnsDiagnosticsHookAdapter
import com.drasanex.matter_sdk.matter.nsd.MdnsDiagnosticsHook
import com.drasanex.matter_sdk.matter.nsd.MdnsDiagnosticsHookProvider
import com.drasanex.matter_sdk.matter.nsd.NsdManagerServiceBrowser
import com.drasanex.matter_sdk.matter.nsd.NsdManagerServiceResolver
import com.drasanex.matter_sdk.matter.storage.YeePreferencesKeyValueStoreManager

import java.io.ByteArrayInputStream
import java.security.cert.CertificateFactory
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.startCoroutine
import kotlin.math.min

import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * ChipClient
 *
 * 职责：
 * - 管理 Matter SDK 的核心客户端，包括设备控制器（ChipDeviceController）和控制器密钥对（ControllerOperationalKeys）。
 * - 提供获取连接设备指针（用于证书获取和操作）的方法。
 */
object ChipClient : ChipDeviceController.NOCChainIssuer {

  /**
   * Callback for attestation results; notifyDecision and notifyDelegateError call it inside try
   * blocks, so any exception it throws is dropped and never reaches the caller. Only
   * onAttestationDelegateError has to be implemented.
   */
  interface AttestationListener {
    // 默认空实现，宿主按需接入
    fun onAttestationDecision(attestationOk: Boolean, ignore: Boolean) {}
    fun onAttestationDelegateError(message: String, cause: Throwable?)
  }

  private const val TAG = "ChipClient"
  /**
   * validateControllerInitInputs rejects an IPK of any other length with IllegalArgumentException,
   * which runInitWithKvsRetry rethrows without retrying.
   */
  private const val IPK_LENGTH_BYTES = 16

  /**
   * 测试 Vendor ID（0xFFF2）
   */
  const val TEST_VENDOR_ID = 0xFFF2

  /**
   * 当前 Commissioner（控制设备）的 Vendor ID，初始化 Controller 时写入
   */
  var VENDOR_ID = 0

  /**
   * Vendor ID 过滤开关
   */
  var enableVendorIdFiltering = false

  /**
   * Volatile so that a listener set on one thread is seen, without locking, by whatever thread
   * delivers attestation events.
   */
  @Volatile
  private var attestationListener: AttestationListener? = null

  private val currentAttestationValidationMode = AtomicReference<AttestationValidationMode?>(null)

  /**
   * Only one instance is ever created: the platform keeps a reference to it, so later fabrics
   * change its namespace through updateNamespace instead of replacing it.
   */
  private lateinit var keyValueStoreManager: YeePreferencesKeyValueStoreManager
  /**
   * Stays "default" until a fabric-based init runs, so a platform built first through the
   * ControllerParams overload uses this namespace.
   */
  @Volatile
  private var kvsNamespace: String = "default"
  private lateinit var serviceResolver: ServiceResolver
  private lateinit var serviceBrowser: ServiceBrowser
  private lateinit var androidPlatform: AndroidChipPlatform
  private lateinit var controllerKeyPair: ControllerOperationalKeys
  /**
   * Null before init and after shutdown; getDeviceController throws while it is null.
   */
  internal var chipDeviceController: ChipDeviceController? = null

  /**
   * Lazy, so the resolver availability state is created only when getServiceResolver first builds
   * the resolver, which it is handed to.
   */
  private val nsdResolverAvailState by lazy {
    NsdManagerServiceResolver.NsdManagerResolverAvailState()
  }

  /**
   * 使用给定的 ControllerParams 初始化 ChipDeviceController；已存在时先关闭旧实例。
   */
  @Synchronized
  fun initDeviceController(
    context: Context,
    params: ControllerParams,
  ) {
    MatterSDKLogI(TAG, "kotlin native initDeviceController")
    // Re-init closes the previous native controller before a new one is built, so this object
    // holds only one at a time.
    if (chipDeviceController != null) {
      MatterSDKLogW(TAG, "ChipDeviceController already exists, closing before re-init")
      shutdown()
    }
    VENDOR_ID = params.controllerVendorId
    // Called for its side effect: on first use it loads the JNI library and builds the platform
    // before the ChipDeviceController constructor runs.
    getAndroidChipPlatform(context)
    chipDeviceController = ChipDeviceController(params).also {
      // Registers this object so the controller calls onNOCChainGenerationNeeded when a device
      // needs its NOC chain.
      it.setNOCChainIssuer(this)
    }
  }

  /**
   * The resolver's provider calls this on every use, so the hook follows the commissioning session
   * current at resolve time, not the one current when the resolver was created; with no session it
   * returns NOOP.
   */
  private fun mdnsDiagnosticsHook(): MdnsDiagnosticsHook {
    val sid = CommissioningSessionManager.getCurrentSession()?.id
    if (sid == null) {
      MatterSDKLogI(TAG, "[mdns] diagnostics hook = NOOP (sid is null, not in commissioning window)")
    } else {
      MatterSDKLogI(TAG, "[mdns] diagnostics hook created for sid=$sid")
    }
    return if (sid == null) MdnsDiagnosticsHook.NOOP else MdnsDiagnosticsHookAdapter(sid)
  }

  /**
   * 内部实现：支持 PAA 证书和证明模式
   * 
   * @param context Android 上下文
   * @param rootCert 根证书（Root Certificate）
   * @param controllerNOC Controller NOC（Controller Operational Certificate）
   * @param ipk IPK（Identity Protection Key）
   * @param intermediateCert 中间证书（Intermediate Certificate）
   * @param vendorId Commissioner 的 Vendor ID
   * @param fabricId Fabric ID
   * @param paaCerts PAA 证书列表
   * @param attestationValidationMode 证明验证模式
   */
  internal fun initDeviceControllerInternal(
    context: Context,
    rootCert: ByteArray,
    controllerNOC: ByteArray,
    ipk: ByteArray,
    intermediateCert: ByteArray,
    vendorId: Int,
    fabricId: Long,
    paaCerts: List<ByteArray>?,
    attestationValidationMode: AttestationValidationMode
  ) {
    MatterSDKLogI(TAG, "kotlin native initDeviceController with PAA support")
    // Validation runs before shutdown, so bad input throws and leaves an existing controller
    // untouched.
    validateControllerInitInputs(rootCert, controllerNOC, ipk, intermediateCert, vendorId, fabricId)
    if (chipDeviceController != null) {
      MatterSDKLogW(TAG, "ChipDeviceController already exists, closing before re-init")
      shutdown()
    }
    VENDOR_ID = vendorId
    getAndroidChipPlatform(context)
    // The keypair delegate is the shared ControllerOperationalKeys, so repeated inits reuse the
    // same key object.
    val params = ControllerParams.newBuilder()
      .setControllerVendorId(vendorId)
      .setFabricId(fabricId)
      .setRootCertificate(rootCert)
      .setIpk(ipk)
      .setKeypairDelegate(getControllerKeyPair())
      .setOperationalCertificate(controllerNOC)
      .setIntermediateCertificate(intermediateCert)
      // Failsafe 与 CASE failsafe 超时（秒）
      .setFailsafeTimerSeconds(120)
      .setCASEFailsafeTimerSeconds(300)
      .build()
    chipDeviceController = ChipDeviceController(params).also {
      it.setNOCChainIssuer(this)
    }
    MatterSDKLogI(TAG, "init matter sdk controller 1.5.0.1")

    // 不在此处挂载 Attestation Delegate（见 attachDeviceAttestationDelegate）
    MatterSDKLogI(TAG, "PAA certificates count: ${paaCerts?.size ?: 0}")
    MatterSDKLogI(TAG, "Attestation validation mode: $attestationValidationMode")

  }

  /**
   * 已禁用的 Delegate 设置方法：在 Matter 1.2 中存在 DAC 线程死锁风险，调用即抛出异常。
   * 
   * @param controller ChipDeviceController 实例
   * @param defaultMode 证明验证模式
   * @throws IllegalStateException 总是抛出
   * @see docs/analysis/commissioning/matter_1.2_dac_deadlock_analysis.md
   */
  @Deprecated(
    message = "不要在 Matter 1.2 调用，会触发 DAC 死锁",
    level = DeprecationLevel.ERROR
  )
  private fun attachDeviceAttestationDelegate(
    controller: ChipDeviceController,
    defaultMode: AttestationValidationMode
  ) {
    throw IllegalStateException(
      "attachDeviceAttestationDelegate 在 Matter SDK 1.2.0.1 中已禁用，存在线程死锁风险。" +
      "详见 docs/analysis/commissioning/matter_1.2_dac_deadlock_analysis.md"
    )
  }

  /**
   * 将字节数组前若干字节转换为十六进制字符串，用于调试安全地记录关键字段。
   */
  private fun bytesHeadHex(bytes: ByteArray, maxBytes: Int = 16): String {
    // Only the first maxBytes bytes are shown: a 40-byte array with the default 16 gives 32 hex
    // characters, and an empty array or a non-positive maxBytes gives no characters.
    val len = min(bytes.size, maxBytes)
    if (len <= 0) return ""
    val sb = StringBuilder(len * 2)
    for (idx in 0 until len) {
      // Masking with 0xFF turns a signed byte such as -1 into 255, so it prints as FF and not as a
      // negative value.
      sb.append(String.format("%02X", bytes[idx].toInt() and 0xFF))
    }
    return sb.toString()
  }

  private fun getKeyWithPrefix(key: String): String = key

  /**
   * Each fabric gets its own store namespace, for example fabricId 5 gives "fabric_5"; a negative
   * id is logged and raises IllegalArgumentException.
   */
  private fun kvsNamespaceForFabric(fabricId: Long): String {
    require(fabricId >= 0) {
      MatterSDKLogE(TAG, "Invalid fabricId (negative): %d", fabricId)
      "fabricId must be non-negative: $fabricId"
    }
    return "fabric_$fabricId"
  }

  /**
   * The volatile field is set first, so later getKeyValueStoreManager calls reapply the same
   * namespace.
   */
  private fun ensureKeyValueStoreNamespace(context: Context, namespace: String) {
    kvsNamespace = namespace
    if (::keyValueStoreManager.isInitialized) {
      keyValueStoreManager.updateNamespace(namespace)
    } else {
      keyValueStoreManager = YeePreferencesKeyValueStoreManager(context, namespace)
    }
  }

  private fun notifyDecision(ok: Boolean, ignore: Boolean) {
    try {
      attestationListener?.onAttestationDecision(ok, ignore)
    } catch (t: Throwable) {
      // 监听器失败不影响校验主流程，直接吞掉异常并丢弃事件
    }
  }

  private fun notifyDelegateError(code: String, t: Throwable) {
    try {
      attestationListener?.onAttestationDelegateError(code, t)
    } catch (_: Throwable) {
      // 监听器失败不影响校验主流程，直接吞掉异常并丢弃事件
    }
  }

  /**
   * 安全地释放 CASE 设备指针。
   */
  internal fun releaseConnectedDevicePointerSafely(devicePointer: Long) {
    // Errors are logged and not thrown, so callers in completion paths, such as the continuation
    // in withConnectedDevice, still go on to resume the caller. With no controller, nothing is
    // released but the debug line is still logged.
    try {
      val controller = chipDeviceController
      controller?.releaseConnectedDevicePointer(devicePointer)
      MatterSDKLogD(TAG, "Released connected device pointer (CASE): $devicePointer")
    } catch (e: Exception) {
      MatterSDKLogE(TAG, "Failed to release connected device pointer", e)
    }
  }

  private fun requireNonEmpty(name: String, bytes: ByteArray) {
    require(bytes.isNotEmpty()) {
      MatterSDKLogE(TAG, "%s is empty", name)
      "$name is empty"
    }
  }

  /**
   * The certificate is parsed with the platform X.509 factory only as a check, and the result is
   * discarded. On failure it logs the length and the first 16 bytes in hex, then throws
   * IllegalArgumentException, which the retry wrapper does not retry.
   */
  private fun requireX509(name: String, bytes: ByteArray) {
    try {
      val cf = CertificateFactory.getInstance("X.509")
      cf.generateCertificate(ByteArrayInputStream(bytes))
    } catch (e: Exception) {
      val head = bytesHeadHex(bytes)
      MatterSDKLogE(TAG, "%s is not a valid X.509 certificate: %s", name, e.message ?: "unknown")
      MatterSDKLogE(TAG, "%s x509 detail: len=%d headHex=%s", name, bytes.size, head)
      throw IllegalArgumentException("$name is not a valid X.509 certificate", e)
    }
  }

  private fun validateControllerInitInputs(
    rootCert: ByteArray,
    controllerNOC: ByteArray,
    ipk: ByteArray,
    intermediateCert: ByteArray,
    vendorId: Int,
    fabricId: Long,
  ) {
    // Checks run in this order: emptiness, IPK length, then X.509 parsing, and the first failure
    // stops the rest. A vendorId of 0 or less, or a fabricId of 0, only logs a warning.
    requireNonEmpty("rootCert", rootCert)
    requireNonEmpty("controllerNOC", controllerNOC)
    requireNonEmpty("intermediateCert", intermediateCert)
    requireNonEmpty("ipk", ipk)
    require(ipk.size == IPK_LENGTH_BYTES) {
      MatterSDKLogE(TAG, "Invalid IPK length: %d (expected %d)", ipk.size, IPK_LENGTH_BYTES)
      "ipk length must be $IPK_LENGTH_BYTES bytes, but was ${ipk.size}"
    }
    if (vendorId <= 0) MatterSDKLogW(TAG, "Suspicious vendorId: %d", vendorId)
    if (fabricId == 0L) MatterSDKLogW(TAG, "Suspicious fabricId: 0")
    requireX509("rootCert", rootCert)
    requireX509("intermediateCert", intermediateCert)
    requireX509("controllerNOC", controllerNOC)
  }

  // 初始化失败时（参数错误与取消除外）清空 KVS 并重试一次
  private fun runInitWithKvsRetry(
    context: Context,
    namespace: String,
    block: () -> Unit
  ) {
    try {
      block()
    } catch (e: Exception) {
      // Argument errors and cancellation are rethrown at once, since clearing stored state would
      // not change their outcome.
      if (e is IllegalArgumentException || e is CancellationException) {
        throw e
      }
      MatterSDKLogE(TAG, "initDeviceController failed, clearing kvs and retry once: %s", e.message ?: "unknown")
      // Errors from shutdown and clear are swallowed so the second attempt always runs.
      try {
        shutdown()
      } catch (_: Throwable) {
      }
      try {
        // The existing manager already points at the namespace set before the first attempt;
        // otherwise a new manager for that namespace is created just to call clear.
        if (::keyValueStoreManager.isInitialized) {
          keyValueStoreManager.clear()
        } else {
          YeePreferencesKeyValueStoreManager(context, namespace).clear()
        }
      } catch (_: Throwable) {
      }
      // Second and last attempt; any exception from it goes to the caller.
      block()
    }
  }

  @Synchronized
  fun initDeviceController(
    context: Context,
    rootCert: ByteArray,
    controllerNOC: ByteArray,
    ipk: ByteArray,
    intermediateCert: ByteArray,
    vendorId: Int,
    fabricId: Long,
    // PAA 证书列表（可选）
    paaCerts: List<ByteArray>? = null,
    // 证明验证模式
    attestationValidationMode: AttestationValidationMode = AttestationValidationMode.SKIP,
  ) {
    // The namespace is applied before the first attempt, so the platform's store and the retry's
    // clear both target this fabric's data.
    val namespace = kvsNamespaceForFabric(fabricId)
    ensureKeyValueStoreNamespace(context, namespace)
    runInitWithKvsRetry(context, namespace) {
      initDeviceControllerInternal(
        context,
        rootCert,
        controllerNOC,
        ipk,
        intermediateCert,
        vendorId,
        fabricId,
        paaCerts,
        attestationValidationMode
      )
    }
  }

  /**
   * The platform is built once; later calls return it whatever context is passed. If it was never
   * built and context is null, reading the lateinit field throws
   * UninitializedPropertyAccessException.
   */
  fun getAndroidChipPlatform(context: Context?): AndroidChipPlatform {
    if (!::androidPlatform.isInitialized && context != null) {
      // The native library is loaded before any platform object is constructed.
      ChipDeviceController.loadJni()
      val sr: ServiceResolver = getServiceResolver(context)
      val sb: ServiceBrowser = getServiceBrowser(context)
      // This is the singleton manager, so later namespace changes reach the platform through
      // updateNamespace.
      val kv: YeePreferencesKeyValueStoreManager = getKeyValueStoreManager(context)
      val ble = AndroidBleManager(context)
      val nfc = AndroidNfcCommissioningManager()
      val cm = PreferencesConfigurationManager(context)
      val mdnsCb = ChipMdnsCallbackImpl()
      val diagProvider = DiagnosticDataProviderImpl(context)
      androidPlatform = AndroidChipPlatform(
        ble,
        nfc,
        kv,
        cm,
        sr,
        sb,
        mdnsCb,
        diagProvider
      )
    }
    return androidPlatform
  }

  /**
   * Created on first request and kept for the lifetime of this object, so every controller built
   * here uses the same keys.
   */
  fun getControllerKeyPair(): ControllerOperationalKeys {
    if (!::controllerKeyPair.isInitialized) {
      controllerKeyPair = ControllerOperationalKeys()
    }
    return controllerKeyPair
  }

  fun getDeviceBeingCommissionedPointer(context: Context, nodeId: Long): Long {
    val devicePointer = getDeviceController(context).getDeviceBeingCommissionedPointer(nodeId)
    // The controller returns 0 when it has no PASE session for the node; this becomes an
    // IllegalStateException so callers never get a null pointer.
    if (devicePointer == 0L) {
      throw IllegalStateException(
        "PASE device pointer unavailable for nodeId $nodeId. " +
          "Ensure PASE connection is established and active."
      )
    }
    MatterSDKLogD(TAG, "Got device being commissioned pointer (PASE): $devicePointer for nodeId: $nodeId")
    return devicePointer
  }

  fun getDeviceController(context: Context): ChipDeviceController =
    chipDeviceController ?: throw IllegalStateException("ChipDeviceController is null!!!")

  /**
   * Each call reapplies the current kvsNamespace, even if the manager already exists.
   */
  internal fun getKeyValueStoreManager(context: Context): YeePreferencesKeyValueStoreManager {
    if (!::keyValueStoreManager.isInitialized) {
      keyValueStoreManager = YeePreferencesKeyValueStoreManager(context, kvsNamespace)
    } else {
      keyValueStoreManager.updateNamespace(kvsNamespace)
    }
    return keyValueStoreManager
  }

  fun getServiceBrowser(context: Context): ServiceBrowser {
    if (!::serviceBrowser.isInitialized) {
      // 5000 ms overall browse limit, the 5 s browse figure in the log below.
      val overall = 5000L
      serviceBrowser = NsdManagerServiceBrowser(context, overall)
    }
    return serviceBrowser
  }

  fun getServiceResolver(context: Context): ServiceResolver {
    if (!::serviceResolver.isInitialized) {
      val provider = MdnsDiagnosticsHookProvider { mdnsDiagnosticsHook() }
      serviceResolver = NsdManagerServiceResolver(
        context, nsdResolverAvailState, provider
      )
      MatterSDKLogI(TAG, "[nsd] NSD Strategy: Browse=5s, Resolve=30s (hardcoded). Native will auto-retry if no result within 45s.")
    }
    return serviceResolver
  }

  fun setAttestationListener(listener: AttestationListener?) {
    attestationListener = listener
  }

  fun setAttestationValidationMode(mode: AttestationValidationMode?) {
    currentAttestationValidationMode.set(mode)
  }

  /**
   * A vendorId of 0 keeps the current VENDOR_ID, so setVendorIdFiltering(true) alone keeps the
   * value set at init; disabling never changes VENDOR_ID.
   */
  fun setVendorIdFiltering(enable: Boolean, vendorId: Int = 0) {
    enableVendorIdFiltering = enable
    if (enable && vendorId != 0) {
      VENDOR_ID = vendorId
    }
  }

  /**
   * 关闭并释放当前 ChipDeviceController。
   */
  @Synchronized
  fun shutdown() {
    MatterSDKLogI(TAG, "Shutting down ChipDeviceController")
    // The finally block nulls the field even if close throws, so the next init still builds a new
    // controller.
    try {
      chipDeviceController?.close()
    } catch (e: Exception) {
      MatterSDKLogE(TAG, "Error closing ChipDeviceController", e)
    } finally {
      chipDeviceController = null
    }
  }

  /**
   * 获取连接设备指针（仅 Connected/CASE 视角，便于底层使用），block 结束后释放指针
   */
  suspend fun <T> withConnectedDevice(context: Context, nodeId: Long, block: suspend (Long) -> T): T = suspendCancellableCoroutine { cont ->
    val deviceController = getDeviceController(context)
    // The native callback passes the pointer here; if the caller was already cancelled, the
    // pointer is released at once and block never runs.
    deviceController.getConnectedDevicePointer(nodeId, object : GetConnectedDeviceCallbackJni.GetConnectedDeviceCallback {
      override fun onDeviceConnected(devicePointer: Long) {
        MatterSDKLogD(TAG, "Got connected device pointer (CASE): $devicePointer")
        if (!cont.isActive) {
          releaseConnectedDevicePointerSafely(devicePointer)
          return
        }
        try {
          // block runs as a new coroutine in the caller's context, and its completion releases the
          // pointer before passing block's result or exception on to the suspended caller.
          block.startCoroutine(devicePointer, object : Continuation<T> {
            override val context: CoroutineContext
              get() = cont.context

            override fun resumeWith(result: Result<T>) {
              releaseConnectedDevicePointerSafely(devicePointer)
              cont.resumeWith(result)
            }
          })
        } catch (t: Throwable) {
          releaseConnectedDevicePointerSafely(devicePointer)
          cont.resumeWithException(t)
        }
      }

      // No pointer was handed out on this path, so nothing needs releasing.
      override fun onConnectionFailure(nodeId: Long, exception: Exception) {
        cont.resumeWithException(IllegalStateException("Unable to get connected device with nodeId $nodeId", exception))
      }
    })
  }

  /**
   * 通过 PASE（in-progress/commissioning 连接）视角获取设备指针并执行任务。
   * - 适用于在配网阶段对尚未形成 CASE 连接的设备进行操作（如证书请求/ARM）。
   * - 将 PASE 设备指针（deviceBeingCommissionedPointer）传给 block，并返回 block 的结果。
   *
   * 注意：此方法为同步调用，如需挂起流程可在外层以协程包裹。
   */
  fun <T> withPaseDevicePointer(context: Context, nodeId: Long, block: (Long) -> T): T {
    // Unlike withConnectedDevice, nothing is released after block; block runs on the calling
    // thread with the commissioning-session pointer.
    val devicePointer = getDeviceBeingCommissionedPointer(context, nodeId)
    return block(devicePointer)
  }

  /**
   * Passes the CSR fields to MatterToolPlugin, forwarding nulls if csrInfo is null. On success the
   * four returned byte arrays become a ControllerParams handed back to the current controller; on
   * failure an empty ControllerParams is sent instead. If the controller has been shut down in the
   * meantime, neither reply is delivered.
   */
  override fun onNOCChainGenerationNeeded(csrInfo: CSRInfo?, attestationInfo: AttestationInfo?) {
    MatterToolPlugin.generateDeviceNOC(
      csrInfo?.nonce,
      csrInfo?.elements,
      csrInfo?.elementsSignature,
      csrInfo?.csr,
      onSuccess = { result ->
        val params = ControllerParams.newBuilder()
          .setRootCertificate(result["rootCertificate"] as ByteArray)
          .setIpk(result["ipk"] as ByteArray)
          .setOperationalCertificate(result["operationalCertificate"] as ByteArray)
          .setIntermediateCertificate(result["intermediateCertificate"] as ByteArray)
          .build()
        chipDeviceController?.onNOCChainGeneration(params)
      },
      onFailure = {
        // An empty chain tells the controller that no chain was issued, so the stage fails at once.
        chipDeviceController?.onNOCChainGeneration(ControllerParams.newBuilder().build())
      }
    )
  }
}
