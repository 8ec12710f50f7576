/*
 * Bridges a Flutter method channel named "drasanex_alexa_account_linking" to an Android view
 * intent for account linking. A call to "authenticate_android" reads two URL arguments and opens
 * one of them: the Alexa app URL if AlexaAppUtil reports that app links are supported, otherwise
 * the fallback URL. The activity is started from the application context saved when the plugin
 * attaches. The channel result is sent as soon as the activity is launched, not when linking
 * finishes.
 */
package com.drasanex.drasanex_alexa_account_linking

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log

import com.drasanex.drasanex_alexa_account_linking.utils.AlexaAppUtil

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

class DrasanexAlexaAccountLinkingPlugin : FlutterPlugin, MethodCallHandler {
    private lateinit var channel : MethodChannel
    private lateinit var context: Context

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "drasanex_alexa_account_linking")
        channel.setMethodCallHandler(this)
        context = flutterPluginBinding.applicationContext
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        if (call.method == "authenticate_android") {
            // A missing argument becomes an empty string, not null, so the intent is still built
            // and started.
            var alexaAppUrl:String = call.argument<String>("alexaAppUrl") ?: ""
            var lwaFallbackUrl:String = call.argument<String>("lwaFallbackUrl") ?: ""
            Log.d(TAG, "onMethodCall_alexaAppUrl: ${alexaAppUrl}\n")
            Log.d(TAG, "onMethodCall_lwaFallbackUrl: ${lwaFallbackUrl}\n")
            openAlexaAppToAppUrl(alexaAppUrl, lwaFallbackUrl)
            // Success is reported once startActivity returns; if startActivity throws, for example
            // because no app handles the URL, this line is not reached.
            result.success("Android Success")
        } else {
            result.notImplemented()
        }
    }

    private fun openAlexaAppToAppUrl(alexaAppUrl: String, lwaFallbackUrl: String) {
        // The device check alone decides which URL is opened; the other argument is ignored.
        if (AlexaAppUtil.isAlexaAppSupportAppLink(context)) {
            context.startActivity(getAppToAppIntent(alexaAppUrl))
        } else {
            context.startActivity(getAppToAppIntent(lwaFallbackUrl))
        }
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the application
     * context rather than from an Activity; Android rejects such a start without this flag.
     */
    private fun getAppToAppIntent(appToAppUrl: String): Intent {
        return Intent(
            Intent.ACTION_VIEW, Uri.parse(appToAppUrl)
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }

    companion object {
        const val TAG = "DrasanexAlexaAccountLinkingPlugin" // 日志标签
    }
}
