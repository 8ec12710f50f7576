/*
 * Turns a Visualizer FFT byte capture into one decibel level. It unpacks the bytes into per-bin
 * magnitudes, takes their root mean square, and returns 20·log10 of that value, or 0 when the RMS
 * is not positive.
 */
package com.drasanex.drasanex_iot.music

import kotlin.math.atan2
import kotlin.math.hypot
import kotlin.math.log10
import kotlin.math.sqrt

object FFtUtils {
    /**
     * 参考值
     */
    private const val REFERENCE = 0.00002

    /**
     * Audio dB range
     */
    private const val DB_RANGE = 96f


    private const val FFT_SIZE = 256

    fun getDBValue(fft: ByteArray):Double {

        // 初始化为fft.size/2+1 长度的FloatArray
        val magnitude = FloatArray(fft.size / 2 + 1)

//        可忽略
        val phase = FloatArray(fft.size / 2 + 1)

//        由于getFft得到的是奈奎斯特频率两侧对称的结果， magnitude 和 phase 只需要取一半
        val N = fft.size / 2

        // fft[0] 为直流分量，fft[1] 为奈奎斯特频率分量
        magnitude[0] = kotlin.math.abs(fft[0].toFloat())
        magnitude[N] = kotlin.math.abs(fft[1].toFloat())
        phase[N] = 0f
        phase[0] = 0f
        // Bins 1..N-1 are packed as (real, imaginary) byte pairs at 2i and 2i+1. For example, 1024
        // bytes give N = 512, and bin 3 reads bytes 6 and 7.
        for (i in 1 until N) {
            val realRawFieldIndex = i * 2
            val imagRawFieldIndex = i * 2 + 1
            magnitude[i] = hypot(fft[realRawFieldIndex].toDouble(),
                fft[imagRawFieldIndex].toDouble()).toFloat()

            phase[i] = atan2(fft[imagRawFieldIndex].toDouble(), fft[realRawFieldIndex].toDouble()).toFloat()
        }

        // RMS = Root Mean Square 方均根
        val rms = sqrt(magnitude.map { it * it }.average())
        // An all-zero capture gives rms 0, so this returns 0.0 instead of taking log10 of zero.
        val dbValue = if (rms > 0) {
            20.0 * log10(rms)
        } else {
            0.0
        }

        return dbValue
    }
}
