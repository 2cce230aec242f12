/*
 * Decides whether a scene opening may start for a given role, with two helpers that return a
 * Boolean as is or negated.
 */
package com.brinobex.elderly.general.ui.home

import com.brinobex.elderly.general.api.DigitalRoleItem

/**
 * 判断场景开场是否可以开始：应用在前台、无登录欢迎待处理、未在按住说话或等待模型回复、
 * 视频未在加载，且当前选中的角色仍是目标角色。
 */
internal suspend fun showSceneOpeningTask(
    model: HomeViewModel,
    role: DigitalRoleItem,
    state: HomeUiState,
    hasToken: Boolean,
    showingIntentSpeech: Boolean
): Boolean {
    return if (hasToken && !model.isAppInBackground && !showingIntentSpeech &&
        LoginWelcomeCoordinator.pendingToken.value == null && !state.isPressingToTalk &&
        !state.isAwaitingModelResponse && state.videoLoadingProgress == null
    ) {
        val currentRole = state.digitalRoles.getOrNull(state.selectedRoleIndex)
        // Roles are compared by id rather than object identity, so an equal role from a rebuilt
        // list still matches.
        currentRole?.id == role.id
    } else {
        // Any failing condition returns false without looking at the selected role.
        false
    }
}

// 条件成立时返回 true。
internal suspend fun showSceneOpeningTaskIsTrue(value: Boolean): Boolean = value

// 条件不成立时返回 true。
internal suspend fun showSceneOpeningTaskIsFalse(value: Boolean): Boolean = !value
