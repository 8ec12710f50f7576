/*
 * Ties the Flutter engine and activity lifecycle to the OAuth flow. Engine attach builds one
 * connection manager and a channel handler around it, and activity attach passes the activity
 * binding to the manager. Config-change detach and reattach reuse the plain detach and attach
 * paths. Engine detach stops the channel and drops both references.
 */
package com.drasanex.midea.v1

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding

/** DrasanexIotLibraryMideaPlugin */
class DrasanexIotLibraryMideaPlugin : FlutterPlugin, ActivityAware {

    private var methodCallHandlerImpl: MethodCallHandlerImpl? = null
    private var mideaManager: MideaConnectManager? = null

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPluginBinding) {
        val context = flutterPluginBinding.applicationContext
        // The manager starts with no activity; it gets one only through onAttachedToActivity.
        mideaManager = MideaConnectManager(context, null)
        methodCallHandlerImpl = MethodCallHandlerImpl(mideaManager!!)
        methodCallHandlerImpl!!.startListening(flutterPluginBinding.binaryMessenger)
    }

    override fun onDetachedFromEngine(binding: FlutterPluginBinding) {
        methodCallHandlerImpl?.stopListening()
        methodCallHandlerImpl = null
        mideaManager = null
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        // Activity callbacks do nothing unless engine attach has already built both objects.
        if (methodCallHandlerImpl != null && mideaManager != null) {
            mideaManager!!.setActivityPluginBinding(binding)
        }
    }

    override fun onDetachedFromActivityForConfigChanges() {
        onDetachedFromActivity()
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        onAttachedToActivity(binding)
    }

    override fun onDetachedFromActivity() {
        if (methodCallHandlerImpl != null && mideaManager != null) {
            mideaManager!!.removeActivityPluginBinding()
        }
    }

    companion object {
        private const val TAG = "YeeIotLibraryMidea"
    }
}
