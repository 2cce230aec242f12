/*
 * Fetches one shop product into a state flow for a detail screen: each load sets a loading state,
 * then either the product or an error message.
 */
package com.brinobex.elderly.general.ui.toolbox

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brinobex.elderly.general.api.ApiService
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class ProductDetailViewModel : ViewModel() {
    private val _state = MutableStateFlow(ProductDetailState())
    val state: StateFlow<ProductDetailState> = _state.asStateFlow()
    private var loadJob: Job? = null

    /**
     * [onlineDiscountPrice] 去除首尾空白后覆盖详情接口返回的线上折扣价；与当前已加载商品相同时不重复加载。
     */
    fun load(productId: Long, onlineDiscountPrice: String?) {
        // Whitespace-only input becomes null, e.g. " 9.9 " gives "9.9".
        val seedOnline = onlineDiscountPrice?.trim()?.takeIf { it.isNotEmpty() }
        val current = _state.value.product
        // Skips only when both the id and the seeded price match; while loading or after an error
        // there is no product, so retries proceed.
        if (current?.id == productId && current.onlineDiscountPrice == seedOnline) return
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            _state.value = ProductDetailState(loading = true)
            try {
                val p = ApiService.getShopProduct(productId)
                _state.value = ProductDetailState(
                    product = p.copy(onlineDiscountPrice = seedOnline ?: p.onlineDiscountPrice),
                )
            } catch (e: CancellationException) {
                // Rethrown so that scope cancellation is not shown as an error.
                throw e
            } catch (e: Exception) {
                _state.value = ProductDetailState(error = e.userMessage("商品详情加载失败"))
            }
        }
    }
}
