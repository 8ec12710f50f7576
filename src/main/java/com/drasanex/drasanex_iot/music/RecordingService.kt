/*
 * A bound service, optionally in the foreground, that reads 16-bit mono microphone PCM on a
 * background thread and pushes each block to the plugin's AudioStreamHandler. The plugin binds
 * first, sets the handler, then calls startRecording. On API 26+ the plugin also starts the
 * service, and onStartCommand posts an ongoing low-priority notification and enters the
 * foreground. stopRecording clears the volatile flag so the reader loop ends, then stops and
 * releases the recorder. onDestroy runs stopRecording as well.
 */
package com.drasanex.drasanex_iot.music

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.drasanex.drasanex_iot.MainActivity

class RecordingService : Service() {
    private val binder = LocalBinder()
    @Volatile
    private var isRecording = false
    /**
     * Assigned only after the permission check passes. stopRecording touches it only while
     * isRecording is true, and that flag is set just before the assignment.
     */
    private lateinit var audioRecord: AudioRecord
    private val channelId = "recording_notification_channel"
    private var handler: Handler? = null
    private val notificationId = 101 // 可以是任意整数作为通知的ID

    private fun buildNotification(): Notification {
        val notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // A channel must exist before a notification can show on API 26+. Creating one that
        // already exists has no effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel =
                NotificationChannel("com.drasanex.drasanex_iot.music.RecordingService", "Recording Service", NotificationManager.IMPORTANCE_LOW)
            notificationManager.createNotificationChannel(channel)
        }

// 创建 PendingIntent
        val intent = Intent(this, MainActivity::class.java)
        // FLAG_IMMUTABLE is required when targeting API 31+. Tapping the notification opens
        // MainActivity.
        val pendingIntent = PendingIntent.getActivity(
            this, 0, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

// 构建通知
        return NotificationCompat.Builder(this, "com.drasanex.drasanex_iot.music.RecordingService")
            .setContentTitle("Recording in progress").setSmallIcon(applicationInfo.icon)
            .setContentIntent(pendingIntent).setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true).build()
    }

    private fun createNotificationChannel() {
// Create the NotificationChannel, but only on API 26+ because
// the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val importance = NotificationManager.IMPORTANCE_LOW
            val channel = NotificationChannel(channelId, "Recording Service", importance)
// Register the channel with the system
            val notificationManager = getSystemService(
                NotificationManager::class.java
            )
            notificationManager?.createNotificationChannel(channel)
        }
    }

    /**
     * Gives same-process clients a direct reference to this service instance.
     */
    inner class LocalBinder : Binder() {
        fun getService(): RecordingService = this@RecordingService
    }

    override fun onBind(intent: Intent): IBinder {
        // Return the communication channel to the service.
        return binder
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        createNotificationChannel()
        //创建通知并设置优先级属性
        val notification = buildNotification()

        // A service started with startForegroundService must call startForeground promptly, so
        // this runs on every start command.
        startForeground(notificationId, notification)

        // If the process is killed, the system does not recreate the service.
        return START_NOT_STICKY
    }

    /**
     * Set by the plugin on connection. While it is null, blocks are still read but then dropped.
     */
    private var audioStreamHandler: MicStreamPlugin.AudioStreamHandler? = null
    fun setAudioStreamHandler(handler: MicStreamPlugin.AudioStreamHandler?) {
        audioStreamHandler = handler
    }

    fun startRecording(sampleRate: Int, bufferSize: Int) {

        // While recording, repeat calls do nothing, and their new sampleRate and bufferSize are
        // ignored.
        if(!isRecording) {
            handler = Handler()
            // Without RECORD_AUDIO permission nothing starts and isRecording stays false, and no
            // error is reported.
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED
            ) {
                isRecording = true
                audioRecord = AudioRecord(
                    MediaRecorder.AudioSource.MIC,
                    sampleRate,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    bufferSize
                )
                audioRecord.startRecording()

                // The loop checks isRecording before each blocking read, so after a stop it exits
                // once the current read returns.
                Thread {
                    val data = ShortArray(bufferSize)
                    while (isRecording) {
                        val read = audioRecord.read(data, 0, data.size)
                        // take(read) copies only the filled part into a new List, so the reused
                        // array can be overwritten safely by the next read. For example, read =
                        // 512 sends 512 samples. Zero and negative error codes send nothing.
                        if (read > 0) audioStreamHandler?.sendData(data.take(read))
                        // 处理音频数据
                    }
                }.start()
            }
        }
    }



    /**
     * The flag is cleared before stop so the reader thread leaves its loop.
     */
    fun stopRecording() {
        if (isRecording) {
            isRecording = false
            audioRecord.stop()
            audioRecord.release()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the recorder if the system destroys the service while it is still recording.
        stopRecording()
    }
}
