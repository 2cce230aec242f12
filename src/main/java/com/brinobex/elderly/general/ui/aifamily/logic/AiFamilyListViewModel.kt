/*
 * Loads the family roles into a StateFlow that the screen observes. load skips the request while
 * one is running and, unless forced, once any load has finished. onPageResumed refreshes only
 * after that first load. consumeMessage clears the message once it has been shown.
 */
package com.brinobex.elderly.general.ui.aifamily.logic

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brinobex.elderly.general.api.ApiService
import com.brinobex.elderly.general.api.ElderV7FamilyRolesResponse
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AiFamilyListViewModel : ViewModel() {
    private val _state = MutableStateFlow(AiFamilyListState())
    val state: StateFlow<AiFamilyListState> = _state.asStateFlow()

    fun load(forceRefresh: Boolean = false) {
        // This guard keeps overlapping requests from racing to write the state.
        if (_state.value.isLoading) return
        if (!forceRefresh && _state.value.hasLoadedOnce) return
        _state.update { it.copy(isLoading = true, message = null) }
        viewModelScope.launch {
            try {
                val response = ApiService.getFamilyRoles()
                _state.value = AiFamilyListState(data = response, isLoading = false, hasLoadedOnce = true, message = null)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _state.update {
                    it.copy(
                        data = ElderV7FamilyRolesResponse(empty = true, items = emptyList()),
                        isLoading = false,
                        hasLoadedOnce = true,
                        message = e.message?.takeIf(String::isNotBlank) ?: "AI家族加载失败，请稍后重试",
                    )
                }
            }
        }
    }

    fun onPageResumed() {
        // The first resume does the initial load, and later resumes force a refresh.
        load(forceRefresh = _state.value.hasLoadedOnce)
    }

    fun consumeMessage() {
        _state.update { it.copy(message = null) }
    }
}
