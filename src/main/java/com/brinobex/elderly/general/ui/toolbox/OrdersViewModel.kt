/*
 * Keeps the order list screen's state in one StateFlow and runs three coroutine flows against
 * ApiService: loading orders for the current filter, looking up an order's detail to open its
 * service, and cancelling orders. Each change uses _state.update with copy, so overlapping
 * coroutines change only their own fields of the latest snapshot.
 */
package com.brinobex.elderly.general.ui.toolbox

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brinobex.elderly.general.api.ApiService
import com.brinobex.elderly.general.app.UmengEvents
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class OrdersViewModel : ViewModel() {
    private val _state = MutableStateFlow(OrdersState())
    val state: StateFlow<OrdersState> = _state.asStateFlow()

    /**
     * Only list loads are tracked here, so repeated refresh calls are dropped while one is still
     * running.
     */
    private var loadJob: Job? = null

    init {
        refresh()
    }

    fun refresh() {
        load(userRefresh = false)
    }

    fun refreshByUser() {
        load(userRefresh = true)
    }

    /**
     * Switching filter clears the old list at once, so its orders never show under the new filter.
     */
    fun selectFilter(filter: ShopOrderFilter) {
        if (filter == _state.value.filter) return
        // Needed because load returns early while a job is active; a cancelled job is no longer
        // active, so the new filter's load starts.
        loadJob?.cancel()
        _state.update {
            it.copy(
                loading = true,
                refreshing = false,
                orders = emptyList(),
                error = null,
                filter = filter,
                total = null
            )
        }
        refresh()
    }

    private fun load(userRefresh: Boolean) {
        loadJob?.let { if (it.isActive) return }
        // Read before launching, so the request matches the filter at call time.
        val filter = _state.value.filter
        loadJob = viewModelScope.launch {
            _state.update {
                // Pull-to-refresh sets refreshing and other loads set loading; the current list
                // stays visible during either.
                it.copy(loading = !userRefresh, refreshing = userRefresh, error = null)
            }
            try {
                val data = ApiService.getShopOrders(filter = filter.apiValue)
                _state.update {
                    it.copy(
                        loading = false,
                        refreshing = false,
                        orders = data.items.orEmpty(),
                        total = data.total
                    )
                }
            } catch (cause: CancellationException) {
                // Rethrown so a cancelled load, for example from selectFilter, ends quietly
                // instead of showing an error.
                throw cause
            } catch (e: Exception) {
                _state.update {
                    it.copy(
                        loading = false,
                        refreshing = false,
                        error = e.userMessage("订单加载失败")
                    )
                }
            }
        }
    }

    fun openService(orderId: Long) {
        // Ignores taps while a lookup runs or a result is still unconsumed; consumeServiceResult
        // clears the latter.
        if (_state.value.usingOrderId != null ||
            _state.value.orderToUse != null
        ) {
            return
        }

        UmengEvents.report(
            UmengEvents.Event.ShopServiceOpenClick,
            "source" to "order_list"
        )
        _state.update { it.copy(usingOrderId = orderId, useError = null) }
        viewModelScope.launch {
            try {
                // Failed require checks throw IllegalArgumentException, which the catch below
                // turns into useError just like a network failure.
                require(orderId > 0L) { "订单信息无效" }
                val order = ApiService.getShopOrderDetail(orderId)
                require(order.orderId == orderId) { "订单信息不匹配" }
                _state.update { current ->
                    current.copy(
                        orders = current.orders.map { existing ->
                            if (existing.orderId == orderId) {
                                // The detail replaces the list entry but keeps the list's
                                // entitlementText.
                                order.copy(entitlementText = existing.entitlementText)
                            } else {
                                existing
                            }
                        },
                        usingOrderId = null,
                        orderToUse = order
                    )
                }
            } catch (cause: CancellationException) {
                throw cause
            } catch (error: Exception) {
                UmengEvents.report(
                    UmengEvents.Event.ShopServiceLaunchResult,
                    "source" to "order_list",
                    "destination" to "unknown",
                    "result" to "lookup_failed"
                )
                _state.update {
                    it.copy(
                        usingOrderId = null,
                        useError = error.userMessage("服务信息加载失败，请重试")
                    )
                }
            }
        }
    }

    fun consumeServiceResult() {
        _state.update { it.copy(orderToUse = null, useError = null) }
    }

    fun cancel(orderId: Long) {
        if (orderId in _state.value.cancellingOrderIds) return
        viewModelScope.launch {
            // Added inside the coroutine and removed on success or failure, so the set holds only
            // in-flight cancellations and blocks double taps.
            _state.update {
                it.copy(
                    cancellingOrderIds = it.cancellingOrderIds + orderId,
                    error = null
                )
            }
            try {
                ApiService.cancelShopOrder(orderId)
                // On success only the local copy changes to status 3; the list is not reloaded.
                _state.update { current ->
                    current.copy(
                        orders = current.orders.map { order ->
                            if (order.orderId == orderId) order.copy(status = 3) else order
                        },
                        cancellingOrderIds = current.cancellingOrderIds - orderId
                    )
                }
            } catch (cause: CancellationException) {
                throw cause
            } catch (error: Exception) {
                // Failures reuse the list-level error field, which the next load clears.
                _state.update {
                    it.copy(
                        cancellingOrderIds = it.cancellingOrderIds - orderId,
                        error = error.userMessage("取消订单失败")
                    )
                }
            }
        }
    }
}
