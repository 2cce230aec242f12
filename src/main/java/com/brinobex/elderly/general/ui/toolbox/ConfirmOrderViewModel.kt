/*
 * Loads one shop product by id into a ConfirmOrderState flow for the order confirmation page. Each
 * load cancels the previous job, so only the latest requested id can write to the state.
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

/** 确认订单页 ViewModel：加载商品详情供下单确认展示 */
class ConfirmOrderViewModel : ViewModel() {

    private val _state = MutableStateFlow(ConfirmOrderState())
    val state: StateFlow<ConfirmOrderState> = _state.asStateFlow()

    private var loadJob: Job? = null

    fun load(productId: Long) {
        val cur = _state.value
        // Skips the request when that product is already shown. The initial state has loading set
        // to true, so the first call always fetches.
        if (cur.product?.id == productId && !cur.loading) return
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            _state.update { it.copy(loading = true, error = null) }
            try {
                val product = ApiService.getShopProduct(productId)
                // Replacing the whole state also clears any earlier error.
                _state.value = ConfirmOrderState(loading = false, product = product)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _state.update {
                    it.copy(
                        loading = false,
                        error = e.userMessage("商品详情加载失败")
                    )
                }
            }
        }
    }
}
