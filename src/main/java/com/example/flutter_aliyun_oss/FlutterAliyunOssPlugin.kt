/*
 * Connects a Flutter method channel to the Alibaba Cloud OSS Android SDK so that Dart can create a
 * client and run multipart uploads. Credentials are STS tokens that the native side requests back
 * from Dart over the same channel. getFederationToken calls invokeMethodSuspend on a worker
 * coroutine, builds a credential provider and hands it to a callback on the main thread.
 * initialize builds the OSSClient from that provider and starts a timer that repeats the fetch and
 * swaps the new provider into the existing client. multipartUpload reads oss, so initialize must
 * have succeeded first; channel and applicationContext are set when the plugin attaches to the
 * engine.
 */
package com.example.flutter_aliyun_oss

import android.content.Context
import android.util.Log

import com.alibaba.sdk.android.oss.ClientException
import com.alibaba.sdk.android.oss.OSSClient
import com.alibaba.sdk.android.oss.ServiceException
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback
import com.alibaba.sdk.android.oss.common.OSSLog
import com.alibaba.sdk.android.oss.common.auth.OSSCredentialProvider
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider
import com.alibaba.sdk.android.oss.model.CompleteMultipartUploadResult
import com.alibaba.sdk.android.oss.model.MultipartUploadRequest
import com.alibaba.sdk.android.oss.model.ObjectMetadata

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

import java.net.URLConnection
import java.util.HashMap
import java.util.Timer
import java.util.TimerTask

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/** FlutterAliyunOssPlugin */
class FlutterAliyunOssPlugin: FlutterPlugin, MethodCallHandler {

  val TAG = "FlutterAliyunOssPlugin"
  /**
   * Assigned only in the success callback of initialize, and any read before that throws
   * UninitializedPropertyAccessException. The refresh timer replaces the client's credential
   * provider, not the client itself.
   */
  private lateinit var oss: OSSClient

  /**
   * Set on attach and cleared to null on detach; it is passed to OSSClient when initialize
   * succeeds.
   */
  private var applicationContext: Context? = null
  private lateinit var channel : MethodChannel

  /**
   * A single Timer thread runs every scheduled refresh task, and it is cancelled on detach.
   */
  private val timer = Timer()

  /**
   * Fetches the federation token from Dart
   *
   * @param success Callback triggered after token fetched successfully. Provides OSSCredentialProvider for use with client
   * @param error Called after failing to fetch the federation token successfully
   */
  private fun getFederationToken(success: (OSSCredentialProvider) -> Unit, error: () -> Unit) {
    // The token is fetched on an IO worker thread; both callbacks run on the main thread, where
    // channel replies belong.
    CoroutineScope(Dispatchers.IO).launch {
      try {
        // Suspends this worker until Dart replies; a Dart error or a missing handler arrives here
        // as a thrown Exception and goes to the catch below.
        val data = invokeMethodSuspend("getFederationToken")

        // When Dart returns null, error runs.
        if (data != null) {
          // A reply that is not a Map throws ClassCastException, which the catch below turns into
          // a call to error().
          val dataMap = data as Map<String, Object?>
          Log.v(TAG, "getFederationToken dataMap： ${dataMap.keys}")

          // Each field is read as a nullable String: a missing key gives null, and a value of
          // another type throws and ends in error().
          val accessKeyId = dataMap["accessKeyId"] as String?
          val accessKeySecret  = dataMap["accessKeySecret"] as String?
          val securityToken = dataMap["securityToken"] as String?
          val expiration = dataMap["expiration"] as String?

          Log.e(TAG, "data accessKeyId: $accessKeyId, expiration: $expiration")

          // expiration is only logged; it has no part in the provider or in the refresh timing,
          // which is fixed in startRefreshToken.
          val credentialProvider: OSSCredentialProvider = OSSStsTokenCredentialProvider(accessKeyId, accessKeySecret, securityToken)

          // Both branches switch to the main thread so that the callbacks can answer a
          // MethodChannel.Result or update oss there.
          withContext(Dispatchers.Main) { success(credentialProvider) }
        } else {
          withContext(Dispatchers.Main) { error() }
        }
      } catch (e: Exception) {
        Log.e(TAG, e.message ?: "")
        withContext(Dispatchers.Main) { error() }
      }
    }
  }

  /***
   * Makes the request which will return on Dart side. If the call completes successfully
   * then this scope will resume with the returned value.
   *
   * @param method Method to invoke on Dart side
   * @param arguments Arguments to pass to Dart
   * @return Return data from the Dart invoked method
   */
  private suspend fun invokeMethodSuspend(method: String, arguments: Any? = null): Any? = suspendCoroutine { cont ->
    // The channel must be called from the main thread
    runBlocking(Dispatchers.Main) {
      // invokeMethod only queues the call, so runBlocking returns once it is issued. The coroutine
      // stays suspended until one of the three Result methods resumes it.
      channel.invokeMethod(
              method,
              arguments,
              object : Result {
                override fun success(result: Any?) {
                  Log.d(TAG, "invokeMethodSuspend success")
                  cont.resume(result)
                }

                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                  Log.d(TAG, "invokeMethodSuspend error")
                  // The Dart error code and details are dropped; only the message is kept, and it
                  // may be null.
                  cont.resumeWithException(Exception(errorMessage))
                }

                override fun notImplemented() {
                  Log.d(TAG, "invokeMethodSuspend notImplemented")
                  // An Exception, so the catch in getFederationToken turns it into a call to error().
                  cont.resumeWithException(Exception("Method channel method $method not implemented"))
                }
              })
    }
  }

  /**
   * Schedules the repeating credential refresh. Each run calls getFederationToken and, on success,
   * swaps the new provider into the existing oss client; a failed run only logs and leaves the old
   * credentials in place.
   */
  private fun startRefreshToken() {
    val timerTask: TimerTask = object : TimerTask() {
      override fun run() {
        Log.v(TAG, "refresh token begin")
        getFederationToken(
                success = { credentialProvider ->
                  oss.updateCredentialProvider(credentialProvider)
                  Log.v(TAG, "refresh token success")
                },
                error = {
                  Log.v(TAG, "refresh token error")
                })
      }
    }
    // The first run comes after 240000 ms (4 minutes), then one every 3000000 ms (50 minutes).
    // Each call to initialize schedules another task on the same timer.
    timer.schedule(timerTask, 240000L, 3000000L)
  }

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    // Delegates to the private overload, which sets up the context and the channel.
    onAttachedToEngine(flutterPluginBinding.getApplicationContext(),
            flutterPluginBinding.getBinaryMessenger())
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    // Stops all pending refresh tasks before the channel handler is removed.
    timer.cancel()
    applicationContext = null
    channel.setMethodCallHandler(null)
  }

  override fun onMethodCall(call: MethodCall, result: Result) {
    // Each branch replies once on result, either directly or later from a callback.
    when {
      call.method == "getPlatformVersion" -> {
        result.success("Android ${android.os.Build.VERSION.RELEASE}")
      }

      call.method == "initialize" -> {
        Log.v(TAG, "initialize begin")
        // Passed to OSSClient without a check, so a missing argument gives a null endpoint.
        val endpoint = call.argument<String>("endpoint")
        // result is answered later from the main thread once the token arrives, so onMethodCall
        // returns before the client exists.
        getFederationToken(
                success = { credentialProvider ->
                  oss = OSSClient(applicationContext, endpoint, credentialProvider)
                  result.success("initialize success $oss")
                  Log.v(TAG, "initialize success")
                },
                error = {
                  result.error("", "initialize error data is null", "")
                  Log.v(TAG, "initialize error")
                })
        // Runs as soon as the fetch has started, not after it succeeds, so refreshing begins even
        // if initialize later reports an error.
        startRefreshToken()
      }

      call.method == "multipartUpload" -> {
        Log.v(TAG, "multipartUpload")
        // 创建MultipartUploadRequest，上传文件
        val bucketName = call.argument<String>("bucketName") ?: ""
        // Missing bucket, object or path arguments become empty strings instead of failing at this
        // point.
        val objectName = call.argument<String>("objectName") ?: ""
        val filePath = call.argument<String>("filePath") ?: ""
        // The Dart int is widened to Long; when it is absent the default is 10 * 1024 * 1024 =
        // 10485760 bytes per part.
        val partSize = call.argument<Int>("partSize")?.toLong() ?: (10 * 1024 * 1024).toLong()

        Log.e(TAG, "multipartUpload bucketName: $bucketName, objectName: $objectName, localFilepath: "
                + "$filePath,"
                + "partSize: $partSize"
                + ",")

        // 创建上传请求
        val request = MultipartUploadRequest<MultipartUploadRequest<*>>(bucketName, objectName, filePath)
        request.partSize = partSize
        val metadata = ObjectMetadata()
        // The type is guessed from the file name; names it does not know are tagged as plain text.
        metadata.contentType = URLConnection.guessContentTypeFromName(filePath) ?: "text/plain; charset=utf-8"
        request.metadata = metadata
        request.progressCallback = object :
                OSSProgressCallback<MultipartUploadRequest<*>?> {
          // Called repeatedly during the upload with the bytes sent so far and the total size;
          // these values reach only the logs.
          override fun onProgress(request: MultipartUploadRequest<*>?, currentSize: Long, totalSize: Long) {
            OSSLog.logDebug("[testMultipartUpload] - $currentSize $totalSize", false)
            val data = HashMap<String, Any>()
            data["sentBytes"] = currentSize
            data["totalBytes"] = totalSize
            Log.d(TAG, "currentSize: $currentSize totalSize: $totalSize")
          }
        }

        // Returns at once; onSuccess or onFailure runs later on an SDK thread and completes the
        // pending Dart call.
        oss.asyncMultipartUpload(request,
                object : OSSCompletedCallback<MultipartUploadRequest<*>?, CompleteMultipartUploadResult> {
                  override fun onSuccess(request: MultipartUploadRequest<*>?,
                                         uploadResult: CompleteMultipartUploadResult
                  ) {
                    // 上传成功，业务处理。

                    // The SDK calls back on its own thread; the reply goes from the main thread.
                    CoroutineScope(Dispatchers.Main).launch { result.success("multipartUpload success") }
                    // The server callback body is written only to the OSS log.
                    OSSLog.logInfo(uploadResult.serverCallbackReturnBody)
                    Log.d(TAG, "success!")
                  }

                  override fun onFailure(request: MultipartUploadRequest<*>?,
                                         clientException: ClientException?,
                                         serviceException: ServiceException?) {
                    // 上传失败，业务处理。

                    CoroutineScope(Dispatchers.Main).launch { result.error("", "multipartUpload error", clientException?.message) }
                    // A client-side failure sends its message to Dart as the error details. A
                    // service failure sends null details, and its raw message goes only to the OSS
                    // log.
                    OSSLog.logError(serviceException?.rawMessage)
                    Log.d(TAG, "failure!")
                  }
                }
        )
      }
      else -> {
        // Any other method name is reported to Dart as not implemented.
        result.notImplemented()
      }
    }
  }

  private fun onAttachedToEngine(context: Context, messenger: BinaryMessenger) {
    this.applicationContext = context
    // The channel name must match the one the Dart side uses. The same channel carries calls both
    // ways, including the getFederationToken request back to Dart.
    channel = MethodChannel(messenger, "flutter_aliyun_oss")
    channel.setMethodCallHandler(this)
  }
}
