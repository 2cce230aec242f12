/*
 * Drives a purchase screen for a family product: it loads the product when created, creates an
 * order, and passes WeChat pay parameters to a launcher supplied by the caller. The pay outcome
 * that arrives later is folded back into the same state flow. All screen state lives in one
 * AiFamilyGuideState value, and every change replaces it with a copy. The UI calls consumeMessage
 * or consumePurchaseResult after it has shown a message or a purchase result.
 */
package com.brinobex.elderly.general.ui.aifamily.logic

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import cn.velravel.common.kt.logE
import com.brinobex.elderly.general.R
import com.brinobex.elderly.general.api.ApiService
import com.brinobex.elderly.general.api.ElderV7FamilyProductResponse
import com.brinobex.elderly.general.api.PayParams
import com.brinobex.elderly.general.pay.WeChatPayLaunchResult
import com.brinobex.elderly.general.pay.WeChatPayOutcome
import com.brinobex.elderly.general.pay.WeChatPayParams
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class AiFamilyGuideViewModel(application: Application) : AndroidViewModel(application) {
    private val _state = MutableStateFlow(AiFamilyGuideState())
    val state: StateFlow<AiFamilyGuideState> = _state.asStateFlow()

    init {
        loadFamilyProduct()
    }

    fun loadFamilyProduct() {
        viewModelScope.launch {
            // A failed fetch leaves familyProduct null, and createOrderAndPay then reports the
            // product as not ready; cancellation is rethrown so the coroutine still stops.
            val product: ElderV7FamilyProductResponse? = try {
                ApiService.getFamilyProduct()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                logE("获取角色位商品详情失败：${e.message}", TAG)
                null
            }
            _state.value = _state.value.copy(familyProduct = product)
        }
    }

    fun createOrderAndPay(launchPay: (WeChatPayParams) -> WeChatPayLaunchResult) {
        val current = _state.value
        // purchaseBusy stops a second tap from creating another order while one request is in
        // flight.
        if (current.purchaseBusy) return

        val product = current.familyProduct?.product
        if (product == null) {
            _state.value = current.copy(message = getString(R.string.afb_msg_product_not_ready))
            return
        }
        // Only an explicit false blocks the purchase; a null onSale lets it go ahead.
        if (current.familyProduct?.onSale == false) {
            _state.value = current.copy(message = getString(R.string.afb_msg_product_not_on_sale))
            return
        }

        _state.value = current.copy(orderCreating = true, message = null)

        viewModelScope.launch {
            try {
                val order = ApiService.createFamilyOrder(product.id)
                val params = order.payParams?.toWeChatPayParams()
                if (params != null) {
                    // 仅在微信真正接受调起（Sent）后才保留 payLaunched=true。
                    _state.value = _state.value.copy(orderCreating = false, payLaunched = true)
                    when (val launchResult = launchPay(params)) {
                        WeChatPayLaunchResult.Sent -> {}
                        else -> _state.value = _state.value.copy(
                            payLaunched = false,
                            message = launchResult.toastText
                        )
                    }
                } else {
                    // Throwing here sends missing pay parameters through the catch below, which
                    // clears both flags and shows the exception's message.
                    throw IllegalStateException(getString(R.string.afb_msg_pay_params_missing))
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A null or blank exception message, such as "", becomes null and falls back to
                // the generic order-failed text.
                _state.value = _state.value.copy(
                    orderCreating = false,
                    payLaunched = false,
                    message = e.message?.ifBlank { null } ?: getString(R.string.afb_msg_order_failed)
                )
            }
        }
    }

    fun onPayOutcome(outcome: WeChatPayOutcome) {
        // Clearing payLaunched in every branch means only the first outcome per launch is applied;
        // AwaitingConfirmation sets purchaseConfirmed until consumePurchaseResult resets it.
        if (!_state.value.payLaunched) return // 本次未发起过支付，忽略。
        _state.value = when (outcome) {
            WeChatPayOutcome.AwaitingConfirmation -> _state.value.copy(
                payLaunched = false,
                purchaseConfirmed = true
            )
            WeChatPayOutcome.Cancelled, WeChatPayOutcome.Failed -> _state.value.copy(
                payLaunched = false,
                message = outcome.toastText
            )
        }
    }

    fun consumeMessage() {
        _state.value = _state.value.copy(message = null)
    }

    fun consumePurchaseResult() {
        _state.value = _state.value.copy(purchaseConfirmed = false)
    }

    private fun getString(resId: Int): String = getApplication<Application>().getString(resId)
}

/**
 * Null fields become empty strings, and a numeric timestamp is passed on as its decimal text.
 */
private fun PayParams.toWeChatPayParams(): WeChatPayParams = WeChatPayParams(
    appId = appid.orEmpty(),
    partnerId = partnerid.orEmpty(),
    prepayId = prepayid.orEmpty(),
    packageValue = payParamsPackage.orEmpty(),
    nonceStr = noncestr.orEmpty(),
    timeStamp = timestamp?.toString().orEmpty(),
    sign = sign.orEmpty()
)

private const val TAG = "AiFamilyGuide"
