/*
 * Routes Flutter method-channel calls from older entry points to ChipCommissioningCoordinator and
 * CredentialBridge, and initializes the device controller through ChipClient. Commissioning calls
 * pass on the raw MethodCall and Result untouched, and this object sends no reply of its own for
 * them. The two credential methods unpack sessionId, token and the credential from the call's
 * argument map. They hand these to CredentialBridge and turn each result type into a success or a
 * named error code on the channel. The object keeps no state of its own.
 */
package com.drasanex.matter_sdk.matter

import android.content.Context
import com.drasanex.matter_sdk.matter.commissioning.ChipCommissioningCoordinator
import com.drasanex.matter_sdk.matter.commissioning.bridge.CredentialBridge
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * 兼容门面：协调入口调 [ChipCommissioningCoordinator]，配网交互回注调 [CredentialBridge]。
 * 新代码不得调用本对象。
 */
@Deprecated("Use ChipCommissioningCoordinator and CredentialBridge directly")
object ChipControllerConnectProxy {

  private const val TAG = "ChipCtrlConnectProxy"

  /**
   * Cleanup all commissioning resources via [ChipCommissioningCoordinator].
   */
  suspend fun cleanupAll(context: Context, ownerSid: Long? = null) {
    // ownerSid is forwarded as given; a null is passed through rather than replaced here.
    ChipCommissioningCoordinator.cleanupAll(context, ownerSid)
  }

  /**
   * Auto commissioning entry, delegated to [ChipCommissioningCoordinator].
   */
  fun commissionWithCode(context: Context, call: MethodCall, result: MethodChannel.Result) {
    // The call and result go on untouched, and no reply is sent from this method.
    ChipCommissioningCoordinator.commissionAuto(context, call, result)
  }

  /**
   * Dispatches to IP commissioning when a non-blank ipAddress is given, otherwise to BLE commissioning.
   */
  fun commissioningDevice(
    context: Context,
    call: MethodCall,
    result: MethodChannel.Result
  ) {
    // The cast throws if the arguments are null or not a map, and that exception leaves the method
    // instead of going through result.
    val args = call.arguments as Map<*, *>
    // A non-string, empty or whitespace-only ipAddress counts as absent, so a value like "  "
    // selects BLE.
    val ipAddress = (args["ipAddress"] as? String)?.takeIf { it.isNotBlank() }
    // The early return keeps the BLE path from also starting after IP commissioning has begun.
    if (ipAddress != null) {
      ChipCommissioningCoordinator.commissionViaIp(context, call, result)
      return
    }
    ChipCommissioningCoordinator.commissionViaBle(context, call, result)
  }

  /**
   * Initialize CHIPDeviceController with certificates and IPK.
   * Supports optional device attestation verification via PAA certificates.
   */
  @Deprecated(
    "Use ChipClient.initDeviceController directly",
    ReplaceWith(
      "ChipClient.initDeviceController(context, rootCert, controllerNOC, ipk, " +
              "intermediateCert, vendorId, fabricId, paaCerts, attestationValidationMode)"
    )
  )
  fun initChipDeviceController(
    context: Context,
    rootCert: ByteArray,
    controllerNOC: ByteArray,
    ipk: ByteArray,
    intermediateCert: ByteArray,
    vendorId: Int,
    fabricId: Long,
    paaCerts: List<ByteArray>? = null,
    attestationValidationMode: AttestationValidationMode = AttestationValidationMode.SKIP
  ) {
    // Only sizes and ids are logged here, not the certificate or key bytes themselves.
    MatterSDKLogI(
      TAG,
      "Initializing ChipDeviceController - vendorId=$vendorId, fabricId=$fabricId"
    )
    MatterSDKLogI(
      TAG,
      "Certificate info - rootCert=${rootCert.size}, controllerNOC=${controllerNOC.size}, ipk=${ipk.size}, intermediateCert=${intermediateCert.size}"
    )
    MatterSDKLogI(
      TAG,
      "PAA certs count=${paaCerts?.size ?: 0}, Attestation validation mode=$attestationValidationMode"
    )

    // Every argument, including a null paaCerts and the SKIP default, goes through unchanged; this
    // method only adds logging around the call.
    ChipClient.initDeviceController(
      context = context,
      rootCert = rootCert,
      controllerNOC = controllerNOC,
      ipk = ipk,
      intermediateCert = intermediateCert,
      vendorId = vendorId,
      fabricId = fabricId,
      paaCerts = paaCerts,
      attestationValidationMode = attestationValidationMode
    )

    MatterSDKLogI(TAG, "ChipDeviceController initialization complete")
  }

  /**
   * Provide Thread Operational Dataset to native CHIP SDK via CredentialBridge.
   */
  fun provideThreadOd(
    context: Context,
    call: MethodCall,
    result: MethodChannel.Result
  ) {
    val args = call.arguments as Map<*, *>
    // A numeric channel value, whether Int or Long, is widened to Long; an absent or non-numeric
    // value becomes null.
    val sessionId = (args["sessionId"] as? Number)?.toLong()
    val token = (args["token"] as? Number)?.toLong()
    val threadOd = args["threadOd"] as? String

    // Missing ids get STALE_SESSION, the same code used when no waiter matches, so both cases
    // reach Flutter under one code. A null threadOd is not rejected here but passed to
    // CredentialBridge.
    if (sessionId == null || token == null) {
      result.error("STALE_SESSION", "sessionId/token missing", null)
      return
    }

    // Sends one reply per result type: null on success, STALE_SESSION when no waiter matches the
    // sid and token, and INVALID_OD carrying the parse error's message.
    when (val r = CredentialBridge.provideThreadOd(sessionId, token, threadOd)) {
      is CredentialBridge.ProvideThreadOdResult.Success -> result.success(null)
      is CredentialBridge.ProvideThreadOdResult.WaiterNotFound ->
        result.error(
          "STALE_SESSION",
          "Token mismatch or request expired (sid=$sessionId, token=$token)",
          null,
        )
      is CredentialBridge.ProvideThreadOdResult.ParseFailed ->
        result.error("INVALID_OD", r.error.message, null)
    }
  }

  /**
   * Provide WiFi credentials to native CHIP SDK via CredentialBridge.
   */
  fun provideWiFiCred(
    context: Context,
    call: MethodCall,
    result: MethodChannel.Result
  ) {
    val args = call.arguments as Map<*, *>
    val sessionId = (args["sessionId"] as? Number)?.toLong()
    val token = (args["token"] as? Number)?.toLong()
    val ssid = args["ssid"] as? String
    val password = args["password"] as? String

    // Checks the same precondition as provideThreadOd; ssid and password may still be null when
    // they are passed on.
    if (sessionId == null || token == null) {
      result.error("STALE_SESSION", "sessionId/token missing", null)
      return
    }

    // Success, WaiterNotFound and InvalidCred map to null, STALE_SESSION and INVALID_WIFI_CRED,
    // the last carrying CredentialBridge's error message.
    when (val r = CredentialBridge.provideWiFiCred(sessionId, token, ssid, password)) {
      is CredentialBridge.ProvideWiFiCredResult.Success -> result.success(null)
      is CredentialBridge.ProvideWiFiCredResult.WaiterNotFound ->
        result.error(
          "STALE_SESSION",
          "Token mismatch or request expired (sid=$sessionId, token=$token)",
          null,
        )
      is CredentialBridge.ProvideWiFiCredResult.InvalidCred ->
        result.error("INVALID_WIFI_CRED", r.error.message, null)
    }
  }
}
