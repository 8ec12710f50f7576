/*
 * Serves app utilities to Flutter over the method channel "com.drasanex.fluid.utils": it reads an
 * installed package's version name, checks whether a package is installed, answers the flavor
 * query with an empty string, and sends the task to the background. Attaching to the engine stores
 * the application context and registers this object as the handler. The activity callbacks keep
 * the current activity, which the package lookups and the home-screen call use.
 */
package com.drasanex.matter_sdk.utils

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import com.drasanex.matter_sdk.matter.MatterSDKLogE
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

open class AppUtilsPlugin : FlutterPlugin, MethodCallHandler, ActivityAware {
    private var methodChannel: MethodChannel? = null
    private val channel = "com.drasanex.fluid.utils"

    /**
     * Set only between engine attach and detach; below it gates only go_home_screen.
     */
    private var context: Context? = null
    /**
     * Null when no activity is attached or during a configuration change.
     */
    private var activity: Activity? = null

    /**
     * 根据应用包名获取应用版本号
     */
    private fun getAppVersionName(context: Context?, packageName: String?): String {
        // Stays empty when the context or name is missing or empty, when the package is not found,
        // or when it has no version name.
        var versionName = ""
        try {
            // ---get the package info---
            if (context != null && packageName != null && packageName.isNotEmpty()) {
                val packinfo = context.packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES)
                versionName = packinfo.versionName ?: ""
            }
        } catch (e: PackageManager.NameNotFoundException) {
            MatterSDKLogE("AppUtilsPlugin", "getAppVersionName error$e")
        }
        return versionName
    }

    /**
     * The package counts as installed when getPackageInfo returns; NameNotFoundException, a null
     * context or an empty name gives false.
     */
    private fun isPackageInstalled(context: Context?, packageName: String?): Boolean {
        try {
            // Throws NameNotFoundException when the package is not installed
            if (context != null && packageName != null && packageName.isNotEmpty()) {
                context.packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES)
                return true
            }
        } catch (ex: PackageManager.NameNotFoundException) {
            MatterSDKLogE("AppUtilsPlugin", "isPackageInstalled error$ex")
        }
        return false
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
    }

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPluginBinding) {
        context = flutterPluginBinding.applicationContext
        methodChannel = MethodChannel(flutterPluginBinding.binaryMessenger, channel)
        methodChannel!!.setMethodCallHandler(this)
    }

    override fun onDetachedFromActivity() {
        activity = null
    }

    /**
     * Across a configuration change the old activity is dropped and the recreated one is taken on
     * reattach.
     */
    override fun onDetachedFromActivityForConfigChanges() {
        activity = null
    }
    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activity = binding.activity
    }

    override fun onDetachedFromEngine(binding: FlutterPluginBinding) {
        context = null
        if (methodChannel != null) {
            // Clearing the handler before dropping the reference stops further calls reaching this
            // instance.
            methodChannel!!.setMethodCallHandler(null)
        }
        methodChannel = null
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "getAppVersionName" -> {
                // The arguments must be a map holding a String packageName, or the cast throws
                // before any reply is sent.
                val packageName = (call.arguments as HashMap<*, *>)["packageName"] as String
                // The activity serves as the context, so with no activity attached the reply is ""
                // (or false below).
                result.success(getAppVersionName(activity, packageName))
            }

            "isPackageInstalled" -> {
                val packageName = (call.arguments as HashMap<*, *>)["packageName"] as String
                result.success(isPackageInstalled(activity, packageName))
            }

            "get_app_flavor" -> {
                result.success("")
            }

            "go_home_screen" -> {
                // A reply is sent only inside this check; moveTaskToBack(true) moves the task back
                // even from a non-root activity.
                if (context != null) {
                    activity?.moveTaskToBack( true )
                    result.success(null)
                }
            }

            else -> {
                result.notImplemented()
            }
        }
    }
}
