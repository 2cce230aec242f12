/*
 * Saves a chosen digital role and avatar profile to the server. If the same user is still signed
 * in afterwards, it updates the stored profile, the UI state and the local role cache. Errors
 * other than cancellation are logged and shown to the user as a message effect.
 */
package com.brinobex.elderly.general.ui.home

import cn.velravel.common.kt.logE
import com.brinobex.elderly.general.api.ApiService
import com.brinobex.elderly.general.api.DigitalRolesData
import com.brinobex.elderly.general.app.AppConfig
import com.brinobex.elderly.general.app.DigitalRoleStore
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.update

internal class SubmitDigitalRoleBlock(
    private val roleId: Int,
    private val profileId: Int,
    private val userId: String,
    private val avatarName: String,
    private val model: HomeViewModel
) : suspend () -> Unit {
    override suspend fun invoke() {
        try {
            ApiService.selectDigitalRole(roleId)
            ApiService.saveAiAvatar(profileId)
            coroutineContext.ensureActive()
            // If another user signed in during the server calls, the local updates are skipped
            // without any message.
            if (AppConfig.userId != userId) return
            // check throws IllegalStateException with this message when the update fails; the
            // catch below shows it to the user.
            check(AppConfig.updateProfileAvatar(profileId, avatarName)) { "登录信息异常，请重新登录" }
            model._uiState.update { it.copy(avatarId = profileId) }
            DigitalRoleStore.saveSelectedRoleId(roleId)
            // The cache keeps the role list currently held in UI state together with the new
            // selection.
            DigitalRoleStore.save(
                DigitalRolesData(
                    selectedRoleId = roleId,
                    items = model._uiState.value.digitalRoles
                )
            )
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            logE("数字人角色保存失败：$roleId，${error.message}", "HomeViewModel")
            model._effects.emit(
                HomeEffect.ShowMessage(error.message ?: "形象同步失败，请稍后重试")
            )
        }
    }
}
