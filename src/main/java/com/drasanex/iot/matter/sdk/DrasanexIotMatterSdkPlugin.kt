/*
 * Registers the Android side of a Matter SDK each time an engine attaches. Two method channels
 * share one handler, and a log channel is handed to MatterSDKLogger under a token for that
 * attachment. On API 26 and higher, a MatterToolPlugin is created and attached. Version queries
 * are answered here on any API level. Every other call is rejected with UNSUPPORTED_VERSION below
 * API 26, or otherwise forwarded to the MatterToolPlugin. Activity lifecycle events are logged
 * with the token and forwarded. Engine detach unregisters the handlers, clears the logger entry by
 * token and drops all state.
 */
package com.drasanex.iot.matter.sdk

import android.os.Build
import android.util.Log
import com.drasanex.matter_sdk.matter.MatterSDKLogger
import com.drasanex.matter_sdk.matter.MatterToolPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import kotlinx.coroutines.ExperimentalCoroutinesApi

/** DrasanexIotMatterSdkPlugin */
@ExperimentalCoroutinesApi
class DrasanexIotMatterSdkPlugin: FlutterPlugin, MethodCallHandler, ActivityAware {
  companion object {
    private const val TAG = "DrasanexMatterSdkPlugin"
  }

  private var channel : MethodChannel? = null
  private var clustersChannel : MethodChannel? = null
  private var logChannel : MethodChannel? = null
  private var matterPlugin: MatterToolPlugin? = null
  /**
   * This field is null before engine attach and after detach, so activity events in that window
   * log owner=null.
   */
  private var engineOwnerToken: String? = null

  /**
   * Produces "SimpleName@hex", using the identity hash and not hashCode(), so two distinct
   * instances of the same class get distinct tags even if equals or hashCode is overridden.
   */
  private fun identityTag(value: Any?): String {
    if (value == null) {
      return "null"
    }
    return "${value.javaClass.simpleName}@${Integer.toHexString(System.identityHashCode(value))}"
  }

  private fun logInfo(message: String) {
    // Any exception thrown while logging is swallowed, so a logging failure never interrupts a
    // lifecycle callback.
    runCatching { Log.i(TAG, message) }
  }

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    // Token joins the identity tags of messenger and plugin, e.g.
    // sdk_engine_<Class>@1b2c3d_DrasanexIotMatterSdkPlugin@4e5f6a, so each engine attachment
    // registers and later clears only its own log channel.
    val ownerToken = "sdk_engine_${identityTag(flutterPluginBinding.binaryMessenger)}_${identityTag(this)}"
    engineOwnerToken = ownerToken
    logInfo("onAttachedToEngine owner=$ownerToken plugin=${identityTag(this)} messenger=${identityTag(flutterPluginBinding.binaryMessenger)}")

    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "drasanex_iot_matter_sdk")
    channel?.setMethodCallHandler(this)

    logChannel = MethodChannel(flutterPluginBinding.binaryMessenger, "drasanex/matterSDKPlugin/log")
    MatterSDKLogger.getInstance().setLogChannel(ownerToken, logChannel)

    clustersChannel = MethodChannel(flutterPluginBinding.binaryMessenger, "drasanex/matter_clusters")
    // Both channels use this same handler, so a method name is dispatched identically whichever
    // channel it arrives on.
    clustersChannel?.setMethodCallHandler(this)
    
    // 初始化Matter插件（只在API 26+设备上）
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        // Below API 26, matterPlugin stays null, and every later forward becomes a no-op.
        matterPlugin = MatterToolPlugin()
        matterPlugin?.onAttachedToEngine(flutterPluginBinding)
    }
  }

  override fun onMethodCall(call: MethodCall, result: Result) {
    // 检查API版本兼容性
    // 优先处理version查询方法，无论设备版本如何都支持
    when (call.method) {
      "getPlatformVersion" -> {
        result.success("Android ${android.os.Build.VERSION.RELEASE}")
        return
      }
      "getMatterRequiredVersion" -> {
        result.success(mapOf(
          "requiredApiLevel" to Build.VERSION_CODES.O,
          "requiredVersionName" to "Android 8.0",
          "currentApiLevel" to Build.VERSION.SDK_INT,
          "currentVersionName" to "Android ${android.os.Build.VERSION.RELEASE}"
        ))
        return
      }
      "isMatterSupported" -> {
        result.success(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        return
      }
    }
    
    // 对于需要API 26+的操作，在分发前检查系统版本
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      result.error(
        "UNSUPPORTED_VERSION",
        "Matter functionality requires Android 8.0 (API level 26) or higher. Current version: Android ${Build.VERSION.RELEASE} (API level ${Build.VERSION.SDK_INT})",
        mapOf(
          "requiredApiLevel" to Build.VERSION_CODES.O,
          "currentApiLevel" to Build.VERSION.SDK_INT,
          "requiredVersionName" to "Android 8.0",
          "currentVersionName" to "Android ${android.os.Build.VERSION.RELEASE}"
        )
      )
      return
    }
    
    // 将其他方法分发到Matter插件
    matterPlugin?.onMethodCall(call, result) ?: result.notImplemented()
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    logInfo("onDetachedFromEngine owner=${engineOwnerToken} plugin=${identityTag(this)} messenger=${identityTag(binding.binaryMessenger)}")
    // The handlers are detached first, so no new calls reach this instance while the logger and
    // the Matter plugin are being torn down.
    channel?.setMethodCallHandler(null)
    clustersChannel?.setMethodCallHandler(null)
    // The token saved at attach is passed, so only this attachment's log channel registration is
    // removed.
    MatterSDKLogger.getInstance().clearLogChannel(engineOwnerToken)
    matterPlugin?.onDetachedFromEngine(binding)
    channel = null
    logChannel = null
    clustersChannel = null
    matterPlugin = null
    engineOwnerToken = null
  }
  
  override fun onAttachedToActivity(activityPluginBinding: ActivityPluginBinding) {
    logInfo("onAttachedToActivity owner=${engineOwnerToken} activity=${identityTag(activityPluginBinding.activity)}")
    // Activity events are always logged, but they are only forwarded when a MatterToolPlugin
    // exists.
    matterPlugin?.onAttachedToActivity(activityPluginBinding)
  }
  
  override fun onReattachedToActivityForConfigChanges(activityPluginBinding: ActivityPluginBinding) {
    logInfo("onReattachedToActivityForConfigChanges owner=${engineOwnerToken} activity=${identityTag(activityPluginBinding.activity)}")
    matterPlugin?.onReattachedToActivityForConfigChanges(activityPluginBinding)
  }
  
  override fun onDetachedFromActivityForConfigChanges() {
    logInfo("onDetachedFromActivityForConfigChanges owner=${engineOwnerToken}")
    matterPlugin?.onDetachedFromActivityForConfigChanges()
  }
  
  override fun onDetachedFromActivity() {
    logInfo("onDetachedFromActivity owner=${engineOwnerToken}")
    matterPlugin?.onDetachedFromActivity()
  }
}
