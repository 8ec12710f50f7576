/*
 * Connects Flutter to Android audio through one method channel and one event channel. Attaching to
 * the engine registers both channels and binds RecordingService. When the connection arrives, the
 * service receives the shared AudioStreamHandler, which forwards microphone blocks to Dart on the
 * main looper. Method calls either start and stop that recording or run a Visualizer on the output
 * mix. The Visualizer's FFT bytes, block size and dB level go back through onCaptureFftData. A
 * "start" reaches the service only after binding has completed.
 */
package com.drasanex.drasanex_iot.music

import android.annotation.SuppressLint
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.media.AudioRecord
import android.media.audiofx.Visualizer
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class MicStreamPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {


    /// The handler saves this sink to send events to Dart.
    private val audioStreamHandler = AudioStreamHandler()
    private lateinit var context: Context
    /**
     * This is set only between onServiceConnected and onServiceDisconnected. Every call through it
     * is null-safe, so commands that arrive before binding are silently dropped.
     */
    private var recordingService: RecordingService? = null
    private var micMethodChannel: MethodChannel? = null

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(componentName: ComponentName?, iBinder: IBinder?) {
            // The cast holds only for the in-process LocalBinder that RecordingService.onBind
            // returns.
            val binder = iBinder as RecordingService.LocalBinder
            recordingService = binder.getService()
            // Handing over the handler here is what lets the service's reader thread reach the
            // Dart event sink.
            recordingService?.setAudioStreamHandler(audioStreamHandler)

        }

        override fun onServiceDisconnected(componentName: ComponentName?) {
            recordingService = null
        }
    }

    /**
     * Both channel names must match the Dart side. Calls go to onMethodCall, and listen/cancel go
     * to audioStreamHandler.
     */
    private fun registerWith(messenger: BinaryMessenger) {
        micMethodChannel = MethodChannel(messenger, MIC_METHOD_CHANNEL_NAME)
        micMethodChannel!!.setMethodCallHandler(this)

        /// Event Channel creation
        val eventChannel = EventChannel(messenger, AUDIO_DATA_EVENT_CHANNEL_NAME)
        eventChannel.setStreamHandler(
            audioStreamHandler
        )
    }


    /**
     * Clears the flag first, then stops and releases the companion recorder and nulls it, so a
     * second call does nothing.
     */
    private fun stopRecord() {
        record = false

        recorder?.let {
            it.stop()
            it.release()
        }
        recorder = null
    }


    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        registerWith(binding.binaryMessenger)
        // context is lateinit and must be assigned here before onMethodCall or
        // onDetachedFromEngine use it.
        context = binding.applicationContext
        val serviceIntent = Intent(context, RecordingService::class.java)
        // The connection callback arrives later on the main thread, so recordingService is still
        // null right after this call.
        context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        micMethodChannel?.setMethodCallHandler(null)
        visualizer?.release()
        context.unbindService(serviceConnection)
    }

    @SuppressLint("MissingPermission")
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "start" -> {
                // Dart must send a map whose sampleRate and blockSize are Ints. A missing or
                // non-Int value throws at the cast.
                val arguments = call.arguments as Map<String, Any>
                sampleRate  = arguments["sampleRate"] as Int
                bufferSize = arguments["blockSize"] as Int
                // Recording begins in the bound service. On API 26+ the start command also makes
                // onStartCommand promote the service to the foreground. Below API 26 no start
                // command is sent.
                recordingService?.startRecording(sampleRate, bufferSize)
                val serviceIntent = Intent(context, RecordingService::class.java)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(serviceIntent)
                }
                result.success(null)
            }
            "stop" -> {
                recordingService?.stopRecording()
                val serviceIntent = Intent(context, RecordingService::class.java)
                // stopService does not destroy a service that is still bound, so stopRecording is
                // called explicitly first.
                context.stopService(serviceIntent)
                result.success(null)
            }
            "startCaptureAudio" -> {
                visualizer?.release()
                // Audio session 0 attaches to the global output mix, so the Visualizer analyses
                // whatever the device is playing.
                visualizer = Visualizer(0)
                val maxCaptureRate  = Visualizer.getMaxCaptureRate()
                Log.i(TAG,"maxCaptureRate: $maxCaptureRate")
                // Index 1 of the range is the largest supported capture size, which gives the most
                // FFT bins.
                visualizer!!.captureSize = Visualizer.getCaptureSizeRange()[1]
                // Capture rates are in milliHertz, so this asks for callbacks at half the fastest
                // allowed pace.
                val rate = maxCaptureRate/2
                // The trailing flags request FFT only (waveform false, fft true), so the waveform
                // callback is not invoked.
                visualizer?.setDataCaptureListener(
                    object: Visualizer.OnDataCaptureListener {
                        override fun onWaveFormDataCapture(v: Visualizer?, bytes: ByteArray?, samplingRate: Int) {
                        }
                        override fun onFftDataCapture(visualizer: Visualizer?, fft: ByteArray?, samplingRate: Int) {
                            lastCaptureTime = System.currentTimeMillis()

                            // samplingRate is also in milliHertz, so this gives samples per
                            // capture interval. For example, 44100000 and a rate of 10000 give
                            // 44100 / 10.0 = 4410.
                            val blockSize = (samplingRate / 1000 / (rate / 1000f)).toInt()

                            val db = FFtUtils.getDBValue(fft!!)

                            Log.i(TAG,"onFftDataCapture dbValue: $db")
                            val map = mapOf("fft" to fft, "blockSize" to blockSize, "db" to db)
                            // Results go back over the method channel as a call into Dart, not
                            // over the event channel.
                            micMethodChannel?.invokeMethod("onCaptureFftData", map)

                        }
                    },rate,false,true
                )

                visualizer?.enabled = true
                result.success(null)
            }
            "stopCaptureAudio" -> {
                visualizer?.release()
                result.success(null)
            }
            else -> result.notImplemented();
        }
    }


/**
 * Written with the wall-clock milliseconds of each FFT callback.
 */
private var lastCaptureTime: Long = 0
private var lastTime: Long = 0
private var visualizer: Visualizer? = null
/**
 * Volatile, like the companion recorder, so a write from one thread is visible to others.
 */
@Volatile
private var record = false
/**
 * Both are overwritten by each "start" call before being passed to the service.
 */
private var sampleRate = 44100
private var bufferSize = 0

    /**
     * A main-looper handler, so events reach Flutter on the platform thread, as the event sink
     * requires.
     */
    private val handler = Handler(Looper.getMainLooper())

    inner class AudioStreamHandler : EventChannel.StreamHandler {
        private var eventSink: EventChannel.EventSink? = null

        override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
            // The sink is non-null only while Dart listens, and data sent outside that window is
            // dropped.
            eventSink = events
        }

        override fun onCancel(arguments: Any?) {
            eventSink = null
        }

        fun sendData(data: List<Short>) {
            // Runs on the service's reader thread and posts to the main thread. Each list element
            // is one 16-bit sample.
            handler.post {
                eventSink?.success(data)
            }
        }
    }
    companion object {
        private const val TAG: String = "MusicPlugin"
        private const val AUDIO_DATA_EVENT_CHANNEL_NAME: String = "drasanex/audio_data_channel"
        private const val MIC_METHOD_CHANNEL_NAME: String = "drasanex/audio_recorder_plugin"

        @Volatile
        private var recorder: AudioRecord? = null
    }
}
