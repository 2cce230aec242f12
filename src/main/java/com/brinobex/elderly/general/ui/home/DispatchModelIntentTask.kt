/*
 * Runs one model intent for HomeViewModel. It picks the AI-service path or the normal dispatch
 * path, based on fromAiService. Any failure other than cancellation becomes a result, so the
 * handling below still runs. A route in the result is emitted as a navigation effect. Non-blank
 * text goes either to the call-failure display or to a message effect. The finally block always
 * runs, even on cancellation.
 */
package com.brinobex.elderly.general.ui.home

import cn.velravel.common.kt.logE

import com.brinobex.elderly.general.api.IntentData
import com.brinobex.elderly.general.intent.ChatActionResolver
import com.brinobex.elderly.general.intent.ModelIntentResult
import com.brinobex.elderly.general.intent.ModelSchemeDispatcher

import java.util.concurrent.CancellationException

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.job

internal class DispatchModelIntentTask(
    private val model: HomeViewModel,
    private val intentData: IntentData,
    private val fromAiService: Boolean,
) {
    suspend operator fun invoke() {
        // Captured before any suspension, so the finally block can compare identity against the
        // job this task actually ran in.
        val job = coroutineContext.job

        try {
            val dispatchResult = try {
                if (fromAiService) {
                    ModelSchemeDispatcher.dispatchAiIntent(
                        context = model.getApplication(), // 注入上下文
                        intentData = intentData,
                        requestPermission = model.dispatchAiResultHandler(),
                    )
                } else {
                    ModelSchemeDispatcher.dispatchIntent(
                        context = model.getApplication(), // 注入上下文
                        intentData = intentData,
                        requestPermission = model.dispatchResultHandler(),
                    )
                }
            } catch (e: CancellationException) {
                // Rethrown so that cancellation is never turned into an error message by the
                // generic catch below.
                throw e
            } catch (e: Throwable) {
                logE("执行 chat/stream 意图失败：${e.message}", "HomeViewModel")
                // A null exception message falls back to a generic retry text.
                ModelIntentResult(e.message ?: "执行操作失败，请稍后重试")
            }

            // Route and message are checked independently, so one result can both navigate and
            // show text.
            dispatchResult.route?.let { route ->
                model._effects.tryEmit(HomeEffect.Navigate(route))
            }
            dispatchResult.message?.takeIf(String::isNotBlank)?.let { message ->
                val actions = ChatActionResolver.resolve(intentData)
                // An action counts as a call when its trimmed intent equals make_call, ignoring
                // case. For example, " Make_Call " matches, while a null intent does not.
                val isCallChat = actions.any { action ->
                    action.intent?.trim()?.equals("make_call", ignoreCase = true) == true
                }

                // Call-related failures go to the model's call-failure handling instead of a plain
                // message effect.
                if (isCallChat) {
                    model.showCallFailure(message)
                } else {
                    model._effects.tryEmit(HomeEffect.ShowMessage(message))
                }
            }
        } finally {
            // 利用 Job 引用清理，防止清理了别人的 Job
            if (model.normalIntentJob === job) {
                model.normalIntentJob = null
            }
        }
    }
}
