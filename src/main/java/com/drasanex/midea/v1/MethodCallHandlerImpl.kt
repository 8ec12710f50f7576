/*
 * Serves the Flutter method channel by routing two method names to the connection manager and
 * answering each call through its Result. The supported-code query answers at once, while the
 * OAuth call keeps its Result until the manager's callback fires. startListening must run before
 * calls arrive, and calling it again first releases the previous channel.
 */
package com.drasanex.midea.v1

import android.util.Log
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

class MethodCallHandlerImpl(private val mideaManager: MideaConnectManager) :
    MethodCallHandler {
    private var channel: MethodChannel? = null

    private fun getMideaSupportCode(result: Result) {
        result.success(mideaManager.getMideaSupportCode())
    }

    private fun startApp2AppOAuth(call: MethodCall, result: Result) {
        // A missing requestUrl becomes an empty string, which the manager still parses and tries
        // to open.
        val args = call.arguments as HashMap<*, *>
        var requestUrl = args["requestUrl"] as String?
        if (requestUrl == null) {
            requestUrl = ""
        }
        Log.d(TAG, "startApp2AppOAuth requestUrl:$requestUrl")
        mideaManager.startApp2AppOAuth(
            requestUrl,
            object : IOAuthCallBack {
                override fun onResponse(response: String?) {
                    super.onResponse(response)
                    // Answers the held Result with the redirect string, or with null when the
                    // launch could not happen.
                    result.success(response)
                }
            })
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "isMideaSupport" -> getMideaSupportCode(result)
            "startApp2AppOAuth" -> startApp2AppOAuth(call, result)
            else -> result.notImplemented()
        }
    }

    fun startListening(messenger: BinaryMessenger) {
        if (channel != null) {
            Log.d(TAG, "Setting a method call handler before the last was disposed.")
            stopListening()
        }
        channel = MethodChannel(messenger, CHANNEL_NAME)
        channel!!.setMethodCallHandler(this)
    }

    fun stopListening() {
        if (channel == null) {
            Log.d(TAG, "Tried to stop listening when no MethodChannel had been initialized.")
            return
        }
        // Clearing the handler before dropping the channel stops further calls from reaching this
        // object.
        channel!!.setMethodCallHandler(null)
        channel = null
    }

    companion object {
        private const val TAG = "MethodCallHandlerImpl"
        private const val CHANNEL_NAME = "drasanex_iot_library_midea"
    }

}
