/*
 * Loads one order's refund detail from ApiService and publishes it as a RefundDetailState flow.
 * load() is the only writer, and each call replaces the whole state, so any errorMessage is
 * cleared as soon as a new request starts.
 */
package com.brinobex.elderly.general.ui.toolbox

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brinobex.elderly.general.api.ApiService
import com.brinobex.elderly.general.api.ShopOrderRefundDetailData
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

internal class RefundDetailViewModel : ViewModel() {

    private val _state = MutableStateFlow(RefundDetailState())
    val state: StateFlow<RefundDetailState> = _state.asStateFlow()

    private var loadedOrderId: Long? = null
    private var loadJob: Job? = null

    fun load(orderId: Long, force: Boolean = false) {
        val current = _state.value
        // Detail from a different order is never reused, so switching orders starts from an empty
        // detail.
        val currentDetail: ShopOrderRefundDetailData? = current.detail.takeIf { loadedOrderId == orderId }
        // Repeat calls for the same order are ignored while a request is running, or once detail
        // exists, unless force is true.
        if (loadedOrderId == orderId && (loadJob?.isActive == true || !force && currentDetail != null)) {
            return
        }

        loadedOrderId = orderId
        loadJob?.cancel()
        _state.value = RefundDetailState(loading = true, detail = currentDetail)
        loadJob = viewModelScope.launch {
            try {
                val detail = ApiService.getShopOrderRefundDetail(orderId)
                _state.value = RefundDetailState(loading = false, detail = detail)
            } catch (t: CancellationException) {
                throw t
            } catch (t: Exception) {
                _state.value = RefundDetailState(
                    loading = false,
                    detail = currentDetail,
                    error = t.userMessage(
                        if (currentDetail != null) "退款详情刷新失败" else "退款详情加载失败"
                    )
                )
            }
        }
    }
}
