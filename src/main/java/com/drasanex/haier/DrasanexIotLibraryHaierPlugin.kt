/*
 * Connects a Flutter engine to a HaierConnectManager built from the application context and to a
 * MethodCallHandlerImpl that listens on the engine's binary messenger. Both objects live from
 * engine attach to engine detach. Activity attach and detach events, including those for
 * configuration changes, reach the manager only while both references are set.
 */
package com.drasanex.haier

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding

/** DrasanexIotLibraryHaierPlugin */
class DrasanexIotLibraryHaierPlugin: FlutterPlugin, ActivityAware {
  
  private var methodCallHandlerImpl: MethodCallHandlerImpl? = null
  private var haierManager: HaierConnectManager? = null
  
  companion object {
    private const val TAG = "YeeIotLibraryHaier"
  }
  
  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    val context = flutterPluginBinding.applicationContext
    haierManager = HaierConnectManager(context, null)
    // The `!!` cannot fail because haierManager is assigned on the line above.
    methodCallHandlerImpl = MethodCallHandlerImpl(haierManager!!)
    methodCallHandlerImpl!!.startListening(flutterPluginBinding.binaryMessenger)
  }
  
  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    // Listening stops before the references are dropped, so the messenger no longer dispatches
    // into a handler whose manager is gone.
    methodCallHandlerImpl?.stopListening()
    methodCallHandlerImpl = null
    haierManager = null
  }
  
  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    // Before engine attach or after engine detach, both fields are null and the activity binding
    // is ignored.
    if (methodCallHandlerImpl != null && haierManager != null) {
      haierManager!!.setActivityPluginBinding(binding)
    }
  }
  
  override fun onDetachedFromActivity() {
    if (methodCallHandlerImpl != null && haierManager != null) {
      haierManager!!.removeActivityPluginBinding()
    }
  }
  
  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    // A configuration-change reattach takes the same path as a first attach. The new binding is
    // handed to the manager again.
    onAttachedToActivity(binding)
  }
  
  override fun onDetachedFromActivityForConfigChanges() {
    onDetachedFromActivity()
  }
}
