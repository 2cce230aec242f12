/*
 * The home screen's view model, shared by MainActivity, HomeRoute and the nav graph. It holds the
 * home UI state and one-off effects, the AI-family generation-failure flag (raised by the status
 * check of a shared role, consumed by whoever shows the dialog), which AI-family role home should
 * show, and whether the app is in the background. The chat, role and announcement work that the
 * other files of this package describe joins here as the home issues bring them in.
 */
package com.brinobex.elderly.general.ui.home

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class HomeViewModel(application: Application) : AndroidViewModel(application) {
    internal val _uiState = MutableStateFlow(HomeUiState())
    val uiState: StateFlow<HomeUiState> = _uiState.asStateFlow()

    /** Buffered, because senders use both tryEmit and emit. */
    internal val _effects = MutableSharedFlow<HomeEffect>(extraBufferCapacity = 16)
    val effects: SharedFlow<HomeEffect> = _effects.asSharedFlow()

    internal val _aiFamilyGenerateFailed = MutableStateFlow(false)
    val aiFamilyGenerateFailed: StateFlow<Boolean> = _aiFamilyGenerateFailed.asStateFlow()

    /** Emits once per raised failure and consumes it, for collectors that only show the dialog. */
    val aiFamilyGenerateFailedEvent: Flow<Unit> =
        aiFamilyGenerateFailed.filter { it }.map { consumeAiFamilyGenerateFailed() }

    private val _reminderVisible = MutableStateFlow(false)
    val reminderVisible: StateFlow<Boolean> = _reminderVisible.asStateFlow()

    internal var isAppInBackground = false

    /** The AI-family role home should select once the roles list holds it. */
    internal var pendingAiFamilyRoleId: Long? = null

    fun consumeAiFamilyGenerateFailed() {
        _aiFamilyGenerateFailed.value = false
    }

    /**
     * Selects the given AI-family role on the stage (now, or when the roles arrive) and checks its
     * generation status, raising the failure flag when the server reports status 3. Null does
     * nothing.
     */
    fun showAiFamilyRole(roleId: Long?) {
        roleId ?: return
        val index = _uiState.value.digitalRoles.indexOfFirst { it.id?.toLong() == roleId }
        if (index >= 0) {
            _uiState.update { it.copy(selectedRoleIndex = index) }
            pendingAiFamilyRoleId = null
        } else {
            pendingAiFamilyRoleId = roleId
        }
        viewModelScope.launch { AiFamilyGenerateStatusCheck(roleId, this@HomeViewModel)(this) }
    }

    /** Home shows no health data of its own; the health dashboard loads it. */
    fun loadHealthData(familyId: Long, roleId: Long) = Unit

    fun onAppBackgrounded() {
        isAppInBackground = true
    }

    fun onReminderVisibilityChanged(visible: Boolean) {
        _reminderVisible.value = visible
        if (visible) isAppInBackground = false
    }

    fun onReminderHomeStopped() {
        onReminderVisibilityChanged(false)
    }
}
