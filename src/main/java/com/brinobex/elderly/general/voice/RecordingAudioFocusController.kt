/*
 * Holds transient audio focus, with speech and voice-communication attributes, while the user
 * records. It uses AudioFocusRequest on API 26 and later and the stream-based call on older
 * versions. requestOnPress and abandon are paired through granted: a second request while granted
 * does nothing, and abandon only calls the system after a granted request.
 */
package com.brinobex.elderly.general.voice

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import cn.velravel.common.kt.logI
import cn.velravel.common.kt.logW

/**
 * 为「按下开始录音」到「松开结束录音」之间的窗口持有音频焦点。
 *
 * 生命周期：
 * - [requestOnPress] 在按下那一刻申请一次 `AUDIOFOCUS_GAIN_TRANSIENT` 焦点；
 * - [abandon] 在松开那一刻配对释放；
 * - 焦点丢失监听 [focusListener] 仅记录日志，不自行恢复录音。
 */
class RecordingAudioFocusController(
    context: Context,
) {
    private val audioManager = context.applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    // 焦点丢失监听仅用于日志记录，不在本层恢复录音
    private val focusListener =
        AudioManager.OnAudioFocusChangeListener { focusChange ->
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS ||
                focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT ||
                focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK
            ) {
                logW("录音音频焦点被系统回收：$focusChange", TAG)
            }
        }

    /**
     * Stored only on API 26 and later, because abandonAudioFocusRequest needs the same request
     * object that was granted.
     */
    private var focusRequest: AudioFocusRequest? = null
    private var granted = false

    /** 按下说话时调用：申请短时音频焦点 */
    fun requestOnPress() {
        if (granted) return
        val result: Int
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val attributes =
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            val request =
                AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                    .setAudioAttributes(attributes)
                    .setOnAudioFocusChangeListener(focusListener)
                    .setAcceptsDelayedFocusGain(false)
                    .setWillPauseWhenDucked(false)
                    .build()
            focusRequest = request
            result = audioManager.requestAudioFocus(request)
        } else {
            @Suppress("DEPRECATION")
            result =
                audioManager.requestAudioFocus(
                    focusListener,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT,
                )
        }
        // Any result other than granted, such as failed, leaves granted false, so abandon won't
        // call the system.
        granted = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
        logI("按下说话：请求录音音频焦点，结果=$result（granted=$granted）", TAG)
    }

    /** 松开结束说话时调用：释放音频焦点 */
    fun abandon() {
        if (!granted) {
            // Drops a stored request that was refused, so the next press builds a fresh one.
            focusRequest = null
            return
        }
        val result: Int
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val request = focusRequest ?: return
            focusRequest = null
            result = audioManager.abandonAudioFocusRequest(request)
        } else {
            @Suppress("DEPRECATION")
            result = audioManager.abandonAudioFocus(focusListener)
        }
        granted = false
        logI("松开说话：释放录音音频焦点，结果=$result", TAG)
    }

    companion object {
        private const val TAG = "录音音频焦点"
    }
}
