/*
 * Connects a Flutter method channel to Android's runtime permission checks and answers every call
 * with the string "granted" or "denied". Status queries and permission requests pass the same
 * checks in the same order: a blank name, a name the package manager doesn't know, a name missing
 * from the app's manifest, and a permission already held. A request that gets past these checks
 * and names a dangerous, non-privileged permission stores its Result and opens the system prompt,
 * and onRequestPermissionsResult answers it later. The activity callbacks keep the current
 * activity and the listener registration in step.
 */
package com.drasanex.custom_permission_handler.custom_permission_handler

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.PermissionInfo
import android.os.Build
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry

class CustomPermissionHandlerPlugin : FlutterPlugin, MethodCallHandler, ActivityAware,
    PluginRegistry.RequestPermissionsResultListener {
  /**
   * Created in onAttachedToEngine; because it is lateinit, any use before attachment throws.
   */
  private lateinit var channel : MethodChannel
  private lateinit var applicationContext: Context
  /**
   * Stays null while no activity is attached, and a request made then is answered "denied".
   */
  private var activity: Activity? = null
  private var activityBinding: ActivityPluginBinding? = null
  /**
   * At most one request waits for the system dialog at a time. This field and pendingPermission
   * are set together and cleared together.
   */
  private var pendingResult: Result? = null
  private var pendingPermission: String? = null

  companion object {
    /**
     * This code goes to ActivityCompat.requestPermissions and is checked on return, so results
     * from other requests on the same activity are ignored.
     */
    private const val REQUEST_CODE = 9207
    private const val LOG_TAG = "CustomPermissionHandler"
  }

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    applicationContext = flutterPluginBinding.applicationContext
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "custom_permission_handler")
    channel.setMethodCallHandler(this)
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    // This only unregisters the handler; the channel object itself is kept.
    channel.setMethodCallHandler(null)
  }

  override fun onMethodCall(call: MethodCall, result: Result) {
    when (call.method) {
      "getPlatformVersion" -> result.success("Android ${android.os.Build.VERSION.RELEASE}")
      "requestPermission" -> handleRequestPermission(call, result)
      "getPermissionStatus" -> handleGetPermissionStatus(call, result)
      else -> result.notImplemented()
    }
  }

  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    activity = binding.activity
    activityBinding = binding
    // Registering here lets the dialog outcome reach this plugin. detachActivity removes the
    // listener, so a reattach registers it again.
    binding.addRequestPermissionsResultListener(this)
  }

  /**
   * Any pending request is kept here, because the activity returns through
   * onReattachedToActivityForConfigChanges.
   */
  override fun onDetachedFromActivityForConfigChanges() {
    detachActivity()
  }

  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    onAttachedToActivity(binding)
  }

  override fun onDetachedFromActivity() {
    detachActivity()
    // Without this, a Dart future that awaits a request would never complete once the activity is
    // gone for good.
    resolvePendingResult("denied")
  }

  override fun onRequestPermissionsResult(
    requestCode: Int,
    permissions: Array<out String>,
    grantResults: IntArray
  ): Boolean {
    // Returning false leaves the result to other listeners.
    if (requestCode != REQUEST_CODE) {
      return false
    }

    val callback = pendingResult ?: return false
    val requestedPermission = pendingPermission
    // Both fields are cleared before replying, so a repeated delivery finds no callback and
    // returns false.
    pendingResult = null
    pendingPermission = null

    // Only the first entry is checked because exactly one permission was requested. Empty arrays
    // count as denied.
    val isGranted = permissions.isNotEmpty() &&
        permissions[0] == requestedPermission &&
        grantResults.isNotEmpty() &&
        grantResults[0] == PackageManager.PERMISSION_GRANTED

    callback.success(if (isGranted) "granted" else "denied")
    return true
  }

  private fun detachActivity() {
    activityBinding?.removeRequestPermissionsResultListener(this)
    activityBinding = null
    activity = null
  }

  private fun handleGetPermissionStatus(call: MethodCall, result: Result) {
    val permission = call.argument<String>("permission")

    if (permission.isNullOrBlank()) {
      result.success("denied")
      return
    }

    // A name with no PermissionInfo is reported as "granted" without any further check.
    if (!isPermissionKnown(permission)) {
      result.success("granted")
      return
    }

    if (!isPermissionDeclared(permission)) {
      logMissingManifestPermission(permission)
      result.success("denied")
      return
    }

    // The application context is used here, so a status query works even when no activity is
    // attached.
    if (ContextCompat.checkSelfPermission(applicationContext, permission) ==
      PackageManager.PERMISSION_GRANTED
    ) {
      result.success("granted")
      return
    }

    result.success("denied")
  }

  private fun handleRequestPermission(call: MethodCall, result: Result) {
    val permission = call.argument<String>("permission")
    if (permission.isNullOrBlank()) {
      result.success("denied")
      return
    }

    if (!isPermissionKnown(permission)) {
      result.success("granted")
      return
    }

    if (!isPermissionDeclared(permission)) {
      logMissingManifestPermission(permission)
      result.success("denied")
      return
    }

    val currentActivity = activity ?: run {
      result.success("denied")
      return
    }

    // Because the check comes before the prompt, a permission that is already held never triggers
    // a dialog.
    if (ContextCompat.checkSelfPermission(currentActivity, permission) ==
      PackageManager.PERMISSION_GRANTED
    ) {
      result.success("granted")
      return
    }

    // Only dangerous, non-privileged permissions can be prompted for; anything else not yet
    // granted is answered "denied" here.
    if (!isRuntimePermission(permission)) {
      result.success("denied")
      return
    }

    // A second request made while one waits for the dialog is refused at once, and the first one
    // is not replaced.
    if (pendingResult != null) {
      result.success("denied")
      return
    }

    // This result stays open until onRequestPermissionsResult or onDetachedFromActivity answers
    // it.
    pendingResult = result
    pendingPermission = permission
    ActivityCompat.requestPermissions(currentActivity, arrayOf(permission), REQUEST_CODE)
  }

  private fun isPermissionDeclared(permission: String): Boolean {
    val packageInfo = try {
      // From API 33 the PackageInfoFlags overload is used; older versions take the int flag.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        applicationContext.packageManager.getPackageInfo(
          applicationContext.packageName,
          PackageManager.PackageInfoFlags.of(PackageManager.GET_PERMISSIONS.toLong())
        )
      } else {
        @Suppress("DEPRECATION")
        applicationContext.packageManager.getPackageInfo(
          applicationContext.packageName,
          PackageManager.GET_PERMISSIONS
        )
      }
    } catch (e: PackageManager.NameNotFoundException) {
      return false
    }

    // requestedPermissions is null when the manifest requests nothing, and that gives false.
    return packageInfo.requestedPermissions?.contains(permission) == true
  }

  private fun isPermissionKnown(permission: String): Boolean {
    return try {
      // The return value is discarded; only whether the lookup throws matters.
      applicationContext.packageManager.getPermissionInfo(permission, 0)
      true
    } catch (e: PackageManager.NameNotFoundException) {
      false
    }
  }

  private fun isRuntimePermission(permission: String): Boolean {
    val permissionInfo = try {
      applicationContext.packageManager.getPermissionInfo(permission, 0)
    } catch (e: PackageManager.NameNotFoundException) {
      return false
    }

    val protectionLevel = permissionInfo.protectionLevel
    // For example, a dangerous base with PROTECTION_FLAG_PRIVILEGED set returns false, a plain
    // dangerous permission returns true, and a normal or signature base returns false.
    val basePermissionType = protectionLevel and PermissionInfo.PROTECTION_MASK_BASE
    val protectionFlags = protectionLevel and PermissionInfo.PROTECTION_MASK_FLAGS
    return basePermissionType == PermissionInfo.PROTECTION_DANGEROUS &&
      (protectionFlags and PermissionInfo.PROTECTION_FLAG_PRIVILEGED) == 0
  }

  private fun logMissingManifestPermission(permission: String) {
    Log.e(LOG_TAG, "Permission $permission is not declared in AndroidManifest.xml")
  }

  private fun resolvePendingResult(status: String) {
    // When nothing is pending this does nothing, so calling it twice is harmless.
    pendingResult?.success(status)
    pendingResult = null
    pendingPermission = null
  }
}
