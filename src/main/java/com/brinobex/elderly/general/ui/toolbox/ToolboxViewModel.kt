/*
 * Loads shop products and opened services for the toolbox screen and exposes them as a StateFlow.
 * Both refresh entry points lead into one load coroutine. It sets either the loading or the
 * refreshing flag, fetches both lists in parallel, then replaces the whole state on success. On
 * failure it keeps the old data and adds an error message.
 */
package com.brinobex.elderly.general.ui.toolbox

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brinobex.elderly.general.api.ApiService
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ToolboxViewModel : ViewModel() {

    private val _state = MutableStateFlow(ToolboxState())
    val state: StateFlow<ToolboxState> = _state.asStateFlow()
    private var loadJob: Job? = null

    init {
        refresh()
    }

    fun refresh() {
        load(isUserRefresh = false)
    }

    fun refreshByUser() {
        load(isUserRefresh = true)
    }

    private fun load(isUserRefresh: Boolean) {
        // A call made while a load is still running is dropped rather than queued, so a user pull
        // during the initial load does nothing.
        if (loadJob?.isActive == true) return
        loadJob = viewModelScope.launch {
            _state.update { state ->
                state.copy(
                    loading = !isUserRefresh,
                    refreshing = isUserRefresh,
                    error = null,
                )
            }
            try {
                // coroutineScope makes a failure in either request cancel the other one and reach
                // the catch below as a single exception.
                val (products, openedServices) = coroutineScope {
                    val productsRequest = async { ApiService.getShopProducts() }
                    val openedServicesRequest = async { ApiService.getShopOpenedServices() }
                    productsRequest.await() to openedServicesRequest.await()
                }
                // Success builds a fresh state, so any previous error is cleared and null product
                // or type lists become empty lists.
                _state.value = ToolboxState(
                    loading = false,
                    refreshing = false,
                    products = products.items ?: emptyList(),
                    types = products.types ?: emptyList(),
                    openedServices = openedServices,
                )
            } catch (e: CancellationException) {
                // Cancellation must propagate instead of being shown as an error.
                throw e
            } catch (e: Exception) {
                // Failure keeps the previously loaded lists on screen.
                _state.update { state ->
                    state.copy(
                        loading = false,
                        refreshing = false,
                        error = e.userMessage("百宝箱加载失败"),
                    )
                }
            }
        }
    }
}
