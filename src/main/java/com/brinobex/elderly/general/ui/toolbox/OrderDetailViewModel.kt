/*
 * Fetches one shop order's details through ApiService into a read-only StateFlow and lets the user
 * cancel that order. After cancelling it forces a reload to show the server's updated order. Both
 * paths rethrow coroutine cancellation and turn other exceptions into an error message in the
 * state.
 */
package com.brinobex.elderly.general.ui.toolbox

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brinobex.elderly.general.api.ApiService
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class OrderDetailViewModel : ViewModel() {

    private val _state = MutableStateFlow(OrderDetailState())
    val state: StateFlow<OrderDetailState> = _state.asStateFlow()

    private var loadedOrderId: Long? = null
    private var loadJob: Job? = null

    fun load(orderId: Long, force: Boolean = false) {
        // Skips only when this id already has an order loaded. While the first fetch runs, order
        // is still null, so calling load(5) twice cancels the first fetch and restarts it.
        if (!force && loadedOrderId == orderId && _state.value.order != null) return
        loadedOrderId = orderId
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            _state.update { it.copy(loading = true, error = null) }
            try {
                val order = ApiService.getShopOrderDetail(orderId)
                // Success and failure both build a fresh state, so every other field, including
                // cancelling, falls back to the constructor's defaults.
                _state.value = OrderDetailState(loading = false, order = order)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _state.value = OrderDetailState(
                    loading = false,
                    error = e.userMessage("订单详情加载失败"),
                )
            }
        }
    }

    fun cancel(orderId: Long) {
        // Ignores repeat taps while a cancel is in flight. A failure clears the flag here; on
        // success only the reload's fresh state replaces it.
        if (_state.value.cancelling) return
        viewModelScope.launch {
            _state.update { it.copy(cancelling = true, error = null) }
            try {
                ApiService.cancelShopOrder(orderId)
                load(orderId = orderId, force = true)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _state.update {
                    it.copy(
                        cancelling = false,
                        error = e.userMessage("取消订单失败"),
                    )
                }
            }
        }
    }
}
