/*
 * Routes the drasanex_iot_library_haier method channel from Flutter to HaierConnectManager.
 * isHaierSupport returns the support code at once, startHaierApp2AppOAuth answers later with the
 * OAuth reply, and any other name gets notImplemented. startListening must run before calls
 * arrive, and stopListening detaches.
 */
package com.drasanex.haier

import android.util.Log
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class MethodCallHandlerImpl(private val haierManager: HaierConnectManager) :
    MethodChannel.MethodCallHandler {
    /**
     * The MethodChannel that will handle the communication between Flutter and native Android
     */
    private var channel: MethodChannel? = null

    private fun getHaierSupportCode(result: MethodChannel.Result) {
        result.success(haierManager.getHaierSupportCode())
    }

    private fun startApp2AppOAuth(methodCall: MethodCall, result: MethodChannel.Result) {
        // Expects a string map; a missing requestUrl becomes an empty string rather than an error.
        val argument = methodCall.arguments as HashMap<String, String>;
        val requestUrl = argument.get("requestUrl") ?: ""
        Log.d(TAG, "starthaierApp2AppOAuth requestUrl:$requestUrl")
        haierManager.startApp2AppOAuth(requestUrl, object : IOAuthCallBack {
            override fun onResponse(response: String?) {
                super.onResponse(response)
                // The Result is answered only when the callback fires, so a deep link that never
                // arrives leaves the Flutter call pending.
                result.success(response)
            }
        })
    }

    override fun onMethodCall(
        call: MethodCall,
        result: MethodChannel.Result
    ) {
        when (call.method) {
            "isHaierSupport" -> {
                getHaierSupportCode(result);
            }
            "startHaierApp2AppOAuth" -> {
                startApp2AppOAuth(call, result)
            }
            else -> {
                result.notImplemented()
            }
        }
    }

    /**
     * A second call disposes the earlier channel first, so only one handler is registered at a
     * time.
     */
    fun startListening(messenger: BinaryMessenger) {
        if (channel != null) {
            Log.d(TAG, "Setting a method call handler before the last was disposed.")
            stopListening()
        }
        channel = MethodChannel(messenger, CHANNEL_NAME)
        channel!!.setMethodCallHandler(this);
    }

    fun stopListening() {
        if (channel == null) {
            Log.d(TAG, "Tried to stop listening when no MethodChannel had been initialized.")
            return
        }

        // Clearing the handler before dropping the reference stops further calls from reaching
        // this object.
        channel!!.setMethodCallHandler(null)
        channel = null
    }

    companion object {
        private const val TAG = "MethodCallHandlerImpl"
        private const val CHANNEL_NAME = "drasanex_iot_library_haier"
    }

}
