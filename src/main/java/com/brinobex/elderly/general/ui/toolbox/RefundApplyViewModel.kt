/*
 * Loads an order and its refund preview together, exposes them as a single immutable state, and
 * submits a refund application against that preview. `load` must succeed first, because
 * `submitRefund` silently does nothing until a preview with `canRefund == true` is in state. Each
 * `load` replaces any running load. Both flows report failures as user-facing messages in state
 * rather than throwing.
 */
package com.brinobex.elderly.general.ui.toolbox

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.brinobex.elderly.general.api.ApiService
import com.brinobex.elderly.general.api.ShopOrderRefundApplyData
import com.brinobex.elderly.general.api.ShopOrderRefundPreviewData
import com.brinobex.elderly.general.app.UmengEvents

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class RefundApplyViewModel : ViewModel() {

    /**
     * Only this class writes the state; the UI reads it through `state`.
     */
    private val _state = MutableStateFlow(RefundApplyState())
    val state: StateFlow<RefundApplyState> = _state.asStateFlow()

    /**
     * Remembers the last requested order so repeat `load` calls for the same id can be skipped.
     */
    private var loadedOrderId: Long? = null
    private var loadJob: Job? = null

    fun load(orderId: Long, force: Boolean = false, initialPreview: ShopOrderRefundPreviewData? = null) {
        // A repeat call for the same id is skipped only while an order is loaded, so a previous
        // failure (order null) always retries.
        if (!force && loadedOrderId == orderId && _state.value.order != null) return
        loadedOrderId = orderId
        // Cancelling the earlier job stops an older response from overwriting state for a newer
        // order id.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            _state.update { it.copy(loading = true, error = null, submitError = null) }
            try {
                // Inside `coroutineScope`, a failure of either request cancels the other and
                // reaches the catch below as one exception.
                coroutineScope {
                    val orderDeferred = async {
                        ApiService.getShopOrderDetail(orderId)
                    }
                    val previewDeferred = async {
                        // A caller-supplied preview skips the preview request; only the order
                        // detail is fetched.
                        initialPreview ?: ApiService.getShopOrderRefundPreview(orderId)
                    }
                    val order = orderDeferred.await()
                    val preview = previewDeferred.await()
                    // Builds a fresh state rather than copying, so flags such as `submitting`
                    // reset to defaults.
                    _state.value = RefundApplyState(
                        loading = false,
                        order = order,
                        preview = preview,
                    )
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so a superseded load never writes an error state.
                throw e
            } catch (e: Exception) {
                _state.value = RefundApplyState(
                    loading = false,
                    error = e.userMessage("订单与退款预览信息加载失败"),
                )
            }
        }
    }

    fun submitRefund(
        orderId: Long,
        reason: Int,
        remark: String?,
        onSuccess: (ShopOrderRefundApplyData) -> Unit,
    ) {
        if (_state.value.submitting) return
        val preview = _state.value.preview ?: return
        // A null `canRefund` counts as not refundable.
        if (preview.canRefund != true) return
        viewModelScope.launch {
            _state.update { it.copy(submitting = true, submitError = null) }
            // Set once the API call returns, so a later exception does not log a "failed" result
            // for an accepted refund.
            var submitted = false
            try {
                UmengEvents.report(UmengEvents.Event.ShopRefundSubmit)
                val applyResult = ApiService.applyShopOrderRefund(
                    orderId,
                    reason,
                    remark,
                )
                submitted = true
                UmengEvents.report(
                    UmengEvents.Event.ShopRefundAcceptResult,
                    "result" to "accepted",
                )
                _state.update { it.copy(submitting = false) }
                // `submitting` is cleared before the callback, so the UI is idle if `onSuccess`
                // navigates away.
                onSuccess(applyResult)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (!submitted) {
                    UmengEvents.report(
                        UmengEvents.Event.ShopRefundAcceptResult,
                        "result" to "failed",
                    )
                }
                _state.update {
                    it.copy(
                        submitting = false,
                        submitError = e.userMessage("提交退款申请失败"),
                    )
                }
            }
        }
    }
}
