/*
 * Loads the digital role list for HomeViewModel. When no roles are shown and the cache is allowed,
 * the cached list from DigitalRoleStore is applied first. Then the remote list is fetched, a
 * selection is chosen, and both the list and the selection are applied and saved back to the
 * store. A fetch is discarded if the coroutine was cancelled or the account changed meanwhile. An
 * empty list or other exception is only logged, leaving whatever roles were already applied.
 */
package com.brinobex.elderly.general.ui.home

import cn.velravel.common.kt.logE

import com.brinobex.elderly.general.api.ApiService
import com.brinobex.elderly.general.app.AccountRequestIdentity
import com.brinobex.elderly.general.app.DigitalRoleStore
import com.brinobex.elderly.general.app.currentAccountRequestIdentity

import java.util.concurrent.CancellationException

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.ensureActive

internal class LoadDigitalRolesTask(
    private val model: HomeViewModel,
    private val account: AccountRequestIdentity,
    private val preferredRoleId: Int?,
    private val preserveSelection: Boolean,
    private val skipCache: Boolean,
) {
    suspend operator fun invoke() {
        // The cache is used only while nothing is displayed, so it never overwrites a list already
        // on screen.
        if (!skipCache && model._uiState.value.digitalRoles.isEmpty()) {
            // The separately stored selected id takes precedence over the id saved inside the
            // cache.
            DigitalRoleStore.load()?.let { cache ->
                model.applyDigitalRoles(
                    roles = cache.items.orEmpty(),
                    preferredRoleId = DigitalRoleStore.loadSelectedRoleId() ?: cache.selectedRoleId,
                    isRemote = false,
                )
            }
        }

        try {
            val result = ApiService.getDigitalRoles()
            // After the network call, a cancelled task, or a response for an account that is no
            // longer current, returns without touching state.
            coroutineContext.ensureActive()
            if (!account.isCurrent(currentAccountRequestIdentity())) return

            val roles = result.items
            if (roles.isNullOrEmpty()) {
                // Thrown to reach the catch below, so an empty list is logged and neither the
                // roles nor the fetch time change.
                throw IllegalStateException("数字人列表为空，请稍后重试")
            }
            model.lastRolesFetchAtMillis = System.currentTimeMillis()

            val currentRoleId = model._uiState.value.digitalRoles
                .getOrNull(model._uiState.value.selectedRoleIndex)
                ?.id
            val availableIds = roles.mapNotNull { it.id }.toSet()
            // Priority: preferredRoleId if present, else the current role if preserveSelection and
            // still present, else the first role. E.g. preferred 7 absent, current 3 present with
            // preserveSelection → 3.
            val selectedRoleId = preferredRoleId
                ?.takeIf(availableIds::contains)
                ?: currentRoleId?.takeIf { preserveSelection && it in availableIds }
                ?: roles.firstOrNull()?.id

            model.applyDigitalRoles(
                roles = roles,
                preferredRoleId = selectedRoleId,
                isRemote = true,
            )

            // The selection is read back from state after applyDigitalRoles, so the saved id
            // matches what the model actually selected.
            DigitalRoleStore.save(
                result.copy(
                    selectedRoleId = model._uiState.value.digitalRoles
                        .getOrNull(model._uiState.value.selectedRoleIndex)
                        ?.id,
                ),
            )
            // Also stored on its own, only when non-null; the cache path above reads this id
            // first.
            model._uiState.value.digitalRoles.getOrNull(model._uiState.value.selectedRoleIndex)?.id?.let {
                DigitalRoleStore.saveSelectedRoleId(it)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            logE("数字人角色列表加载失败：${e.message}", "HomeViewModel")
        }
    }
}
