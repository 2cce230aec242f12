/*
 * Sends one scene opening to the server and marks it submitted only when the reply confirms
 * storage. Unconfirmed or failed attempts are only logged, so the opening is retried on the next
 * entry.
 */
package com.brinobex.elderly.general.ui.home

import cn.velravel.common.kt.logE
import cn.velravel.common.kt.logI
import com.brinobex.elderly.general.api.ApiService
import com.brinobex.elderly.general.app.SceneOpeningSubmitStore
import java.util.concurrent.CancellationException

internal suspend fun submitSceneOpeningOnce(userId: String, sceneId: String, content: String) {
    try {
        val result = ApiService.submitSceneOpening(userId, sceneId, content)
        // A null stored flag counts as unconfirmed.
        if (result.stored == true) {
            SceneOpeningSubmitStore.markSubmitted(userId, sceneId)
            logI(
                "场景开场白已提交：sceneId=$sceneId",
                "HomeViewModel",
            )
        } else {
            logE(
                "场景开场白提交未确认，下次进入重试：sceneId=$sceneId，stored=${result.stored}",
                "HomeViewModel",
            )
        }
    } catch (cancelled: CancellationException) {
        // Rethrown so that cancellation reaches the caller instead of being logged as a failed
        // submit.
        throw cancelled
    } catch (error: Exception) {
        logE(
            "场景开场白提交失败，下次进入重试：sceneId=$sceneId，${error.message}",
            "HomeViewModel",
        )
    } finally {
        // Runs after success, failure and cancellation alike, so finish is always called.
        SceneOpeningSubmitStore.finish(userId, sceneId)
    }
}
