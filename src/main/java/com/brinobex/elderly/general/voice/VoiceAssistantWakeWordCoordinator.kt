/*
 * Coordinates microphone use with the voice assistant app through broadcasts that setPackage
 * limits to that app and that require a control permission. pauseForVoiceCall sends an ordered
 * broadcast and waits up to 1.5 s for a RESULT_OK confirmation. It returns false on timeout, on a
 * send error or on any other result. resumeAfterVoiceCall sends a plain broadcast and does not
 * wait for a reply.
 */
package com.brinobex.elderly.general.voice

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import cn.velravel.common.kt.logE
import cn.velravel.common.kt.logI
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.resume

/**
 * 与语音助手协调麦克风占用。
 *
 * 语音通话前请求语音助手暂停后台唤醒录音，通话结束后显式请求恢复。
 */
object VoiceAssistantWakeWordCoordinator {

    private const val TAG = "跨应用录音协调"
    private const val VOICE_ASSISTANT_PACKAGE = "com.brinobex.voice.assistant"
    private const val CONTROL_PERMISSION = "com.brinobex.voice.assistant.permission.CONTROL_WAKE_WORD"
    private const val ACTION_PAUSE = "com.brinobex.voice.assistant.action.PAUSE_WAKE_WORD_FOR_VOICE_CALL"
    private const val ACTION_RESUME = "com.brinobex.voice.assistant.action.RESUME_WAKE_WORD_AFTER_VOICE_CALL"
    /**
     * Upper bound on the wait for the assistant's reply; once it passes, pauseForVoiceCall returns
     * false.
     */
    private const val PAUSE_TIMEOUT_MS = 1500L

    /** 返回语音助手是否已确认完全释放麦克风。 */
    suspend fun pauseForVoiceCall(context: Context): Boolean = withTimeoutOrNull(PAUSE_TIMEOUT_MS) {
        suspendCancellableCoroutine { continuation ->
            val appContext = context.applicationContext
            val receiver = object : BroadcastReceiver() {
                override fun onReceive(receiverContext: Context?, intent: Intent?) {
                    // The initial code is RESULT_CANCELED, so a missing assistant, or one that
                    // never sets RESULT_OK, reads as not released.
                    val released = resultCode == Activity.RESULT_OK
                    // After a timeout the continuation is cancelled, so a late positive reply
                    // triggers an immediate resume and the assistant is not left paused.
                    if (continuation.isActive) {
                        if (released) logI("后台唤醒录音已释放，可以开始占用麦克风", TAG)
                        continuation.resume(released)
                    } else if (released) {
                        // 本地等待已取消时立刻归还后台服务的收音权。
                        resumeAfterVoiceCall(appContext)
                    }
                }
            }
            try {
                // The main-looper Handler runs the final receiver on the main thread, and that
                // receiver is called even if no other receiver handles the broadcast.
                appContext.sendOrderedBroadcast(
                    controlIntent(ACTION_PAUSE),
                    CONTROL_PERMISSION,
                    receiver,
                    Handler(Looper.getMainLooper()),
                    Activity.RESULT_CANCELED,
                    null,
                    null,
                )
            } catch (throwable: Throwable) {
                logE("请求语音助手释放麦克风失败：${throwable.message}", TAG)
                if (continuation.isActive) continuation.resume(false)
            }
        }
    } ?: false

    fun resumeAfterVoiceCall(context: Context) {
        try {
            context.applicationContext.sendBroadcast(controlIntent(ACTION_RESUME), CONTROL_PERMISSION)
            logI("已通知语音助手恢复后台唤醒录音", TAG)
        } catch (throwable: Throwable) {
            logE("通知语音助手恢复麦克风失败：${throwable.message}", TAG)
        }
    }

    private fun controlIntent(action: String): Intent =
        Intent(action).setPackage(VOICE_ASSISTANT_PACKAGE)
}
