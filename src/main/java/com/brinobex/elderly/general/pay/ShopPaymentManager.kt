package com.brinobex.elderly.general.pay

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brinobex.elderly.general.api.ApiService
import com.brinobex.elderly.general.api.ShopOrderData
import com.brinobex.elderly.general.api.ShopOrderPayData
import com.brinobex.elderly.general.api.ShopOrderPreviewData
import com.brinobex.elderly.general.app.UmengEvents
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * ViewModel that runs a WeChat payment for a shop order and keeps its progress in
 * SavedStateHandle, so a payment outlives process recreation. The order and pay calls can be
 * passed in and default to the ApiService functions.
 */
class ShopPaymentManager @JvmOverloads constructor(
    private val savedState: SavedStateHandle,
    private val previewOrder: suspend (productId: Long, quantity: Int) -> ShopOrderPreviewData =
        ApiService::previewShopOrder,
    private val requestPay: suspend (orderId: Long) -> ShopOrderPayData = ApiService::payShopOrder,
    private val getOrder: suspend (orderId: Long) -> ShopOrderData = ApiService::getShopOrderDetail
) : ViewModel() {

    /**
     * If the saved Active flag is still true after recreation, the state starts in
     * WaitingForWeChat rather than Idle, so the UI knows a payment was in flight.
     */
    private val _state = MutableStateFlow(
        ShopPaymentState(
            if (savedState.get<Boolean>(Active) == true) ShopPaymentPhase.WaitingForWeChat
            else ShopPaymentPhase.Idle
        )
    )
    val state: StateFlow<ShopPaymentState> = _state.asStateFlow()

    /**
     * Holds the job that obtains the order and launches WeChat.
     */
    private var requestJob: Job? = null
    /**
     * Holds the current order-status check. onResponse and onPause cancel it, and onResume reads
     * it to avoid starting a second one.
     */
    private var checkJob: Job? = null

    fun payProduct(
        productId: Long,
        quantity: Int,
        launchPay: (WeChatPayParams) -> WeChatPayLaunchResult
    ) = begin("new_order", launchPay) {
        // An invalid argument throws IllegalArgumentException. The catch in begin turns it into
        // the state message.
        require(productId > 0 && quantity > 0) { "商品或数量无效" }
        // A saved order is reused only when both product and quantity match. For example, saved
        // product 7 with quantity 2, then a call with product 7 and quantity 3, falls through to
        // previewOrder and creates a new order.
        val savedOrderId = savedState.get<Long>(OrderId)
            ?.takeIf {
                savedState.get<Long>(ProductId) == productId &&
                    savedState.get<Int>(Quantity) == quantity
            }
        val orderId = savedOrderId ?: previewOrder(productId, quantity).orderId
        require(orderId != null && orderId > 0) { "创建订单失败" }
        // The creation event is reported only when previewOrder actually ran.
        if (savedOrderId == null) {
            UmengEvents.report(UmengEvents.Event.ShopOrderCreated)
        }
        // OrderId is saved later, in begin, once it has passed the positive check there.
        savedState[ProductId] = productId
        savedState[Quantity] = quantity
        orderId
    }

    fun payOrder(orderId: Long, launchPay: (WeChatPayParams) -> WeChatPayLaunchResult) =
        begin("existing_order", launchPay) {
            // Clears the product pair so a later payProduct call cannot reuse this externally
            // chosen order.
            forgetProductPair()
            orderId
        }

    private fun begin(
        source: String,
        launchPay: (WeChatPayParams) -> WeChatPayLaunchResult,
        obtainOrderId: suspend () -> Long
    ) {
        // Ignores a second call while the current state reports busy. This stops two payments
        // running at once.
        if (_state.value.busy) return
        _state.value = ShopPaymentState(ShopPaymentPhase.Preparing)
        savedState[PaymentSource] = source
        UmengEvents.report(UmengEvents.Event.ShopPaymentStart, "source" to source)

        requestJob = viewModelScope.launch {
            // stage names the step that was running, and it is what the catch reports when that
            // step throws.
            var stage = "verify_order"
            try {
                stage = if (source == "new_order") "create_order" else "verify_order"
                val orderId = obtainOrderId()
                require(orderId > 0) { "订单信息无效" }
                savedState[OrderId] = orderId

                stage = "verify_order"
                val order = checkedOrder(orderId)
                // An order that is already paid completes without requesting payment.
                if (order.status == Paid) {
                    completeSuccess(order)
                    return@launch
                }
                if (order.status != Pending) {
                    forgetProductPair()
                    completeUnfinished("订单当前不可支付，请查看订单状态")
                    return@launch
                }

                stage = "request_pay"
                val payParams = requestPay(orderId).toWeChatPayParams()
                // Active is set before WeChat is launched, so onResponse, onPause and onResume
                // react to it. The flags from any earlier attempt are reset.
                savedState[Active] = true
                savedState[LeftApp] = false
                savedState[SdkSucceeded] = false
                _state.value = ShopPaymentState(ShopPaymentPhase.WaitingForWeChat)

                stage = "launch_wechat"
                val launchResult = launchPay(payParams)
                // After a successful send, Active stays true. The outcome then arrives through
                // onResponse, or through onResume if no callback comes.
                if (launchResult == WeChatPayLaunchResult.Sent) {
                    UmengEvents.report(UmengEvents.Event.ShopPaymentLaunched, "source" to source)
                    return@launch
                }
                reportUnfinished("launch_failed", stage = "launch_wechat")
                clearActive()
                _state.value = ShopPaymentState(message = launchResult.toastText)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                reportUnfinished("launch_failed", stage)
                clearActive()
                _state.value = ShopPaymentState(message = e.message?.takeIf { it.isNotBlank() } ?: "发起支付失败，请重试")
            }
        }
    }

    fun onResponse(outcome: WeChatPayOutcome) {
        // Callbacks arriving when no payment is active are ignored.
        if (savedState.get<Boolean>(Active) != true) return
        // Cancels any check started by onResume, so the SDK outcome decides the result.
        checkJob?.cancel()
        when (outcome) {
            WeChatPayOutcome.AwaitingConfirmation -> {
                // Marks SDK success. This makes verifyOrder poll up to five times instead of once.
                savedState[SdkSucceeded] = true
                verifyOrder(waitForCallback = false)
            }
            WeChatPayOutcome.Failed -> completeUnfinished(
                "微信支付未完成，请查看订单状态",
                stage = "wechat_callback"
            )
            WeChatPayOutcome.Cancelled ->
                completeUnfinished("已取消微信支付", reason = "cancelled", stage = "wechat_callback")
        }
    }

    fun onPause() {
        if (savedState.get<Boolean>(Active) != true) return
        // Records that the user left the app. onResume uses this to verify the order if no
        // callback ever arrives.
        savedState[LeftApp] = true
        checkJob?.cancel()
    }

    fun onResume() {
        // Verifies only when a payment is active and the app was actually left.
        if (savedState.get<Boolean>(Active) != true || savedState.get<Boolean>(LeftApp) != true) return
        if (checkJob?.isActive == true) return
        // waitForCallback adds a 300 ms delay, giving onResponse a chance to cancel this check and
        // handle the outcome itself.
        verifyOrder(waitForCallback = true)
    }

    private fun verifyOrder(waitForCallback: Boolean) {
        // Without a saved order id there is nothing to check, and the state is left unchanged.
        val orderId = savedState.get<Long>(OrderId) ?: return
        _state.value = ShopPaymentState(ShopPaymentPhase.Confirming)
        checkJob = viewModelScope.launch {
            try {
                if (waitForCallback) delay(300)
                // Worked example: after SDK success with the order still Pending, polls run at
                // roughly 0, 2, 4, 6 and 8 seconds. No delay follows the fifth poll, and the loop
                // then ends with the unconfirmed message.
                val attempts = if (savedState.get<Boolean>(SdkSucceeded) == true) 5 else 1
                repeat(attempts) { index ->
                    val order = checkedOrder(orderId)
                    // Stops if the job was cancelled while the order was being fetched.
                    coroutineContext.ensureActive()
                    // The payment may already have been finished or cleared by another path.
                    if (savedState.get<Boolean>(Active) != true) return@launch
                    when (order.status) {
                        Paid -> {
                            completeSuccess(order)
                            return@launch
                        }
                        Pending -> {
                            // Pause between polls only once the SDK has reported success.
                            if (savedState.get<Boolean>(SdkSucceeded) == true && index < 4) {
                                delay(2_000)
                            }
                        }
                        else -> {
                            forgetProductPair()
                            completeUnfinished("订单状态已更新，请查看订单详情")
                            return@launch
                        }
                    }
                }
                completeUnfinished("支付结果尚未确认，请稍后查看订单详情")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // If the failure came from cancellation, that cancellation is thrown instead of
                // being reported as a query failure.
                coroutineContext.ensureActive()
                completeUnfinished("支付状态查询失败，请稍后查看订单详情")
            }
        }
    }

    /**
     * Shows a result that needs no payment run (an order that is already settled or can't be
     * paid): its message reaches the screen as a toast through the payment launcher.
     */
    fun showShopPaymentResult(kind: PaymentResultKind, message: String) {
        _state.value = ShopPaymentState(message = message)
    }

    fun consumeResult() {
        // Returns to the default state after the UI has handled the result.
        _state.value = ShopPaymentState()
    }

    /**
     * A response for a different order id throws, and the caller's catch handles it.
     */
    private suspend fun checkedOrder(orderId: Long): ShopOrderData =
        getOrder(orderId).also {
            require(it.orderId == orderId) { "订单信息不匹配" }
        }

    private fun completeSuccess(order: ShopOrderData) {
        order.orderId?.let {
            // PaymentSource is read here, before clearActive removes it.
            UmengEvents.paymentSuccess(it, savedState[PaymentSource])
        }
        forgetProductPair()
        clearActive()
        _state.value = ShopPaymentState(successOrder = order)
    }

    private fun completeUnfinished(
        message: String,
        reason: String = "unconfirmed",
        stage: String = "verify_order"
    ) {
        // The report must come before clearActive, because reportUnfinished reads PaymentSource,
        // which clearActive removes.
        reportUnfinished(reason, stage)
        clearActive()
        _state.value = ShopPaymentState(
            unfinishedOrderId = savedState.get<Long>(OrderId),
            message = message
        )
    }

    private fun reportUnfinished(reason: String, stage: String) {
        // The source is attached only when it is still saved.
        val source = savedState.get<String>(PaymentSource)
        if (source == null) {
            UmengEvents.report(
                UmengEvents.Event.ShopPaymentUnfinished,
                "reason" to reason,
                "fail_stage" to stage
            )
        } else {
            UmengEvents.report(
                UmengEvents.Event.ShopPaymentUnfinished,
                "reason" to reason,
                "fail_stage" to stage,
                "source" to source
            )
        }
    }

    /** A later payProduct call with the same product and quantity no longer reuses the saved order. */
    private fun forgetProductPair() {
        savedState.remove<Long>(ProductId)
        savedState.remove<Int>(Quantity)
    }

    /**
     * OrderId, ProductId and Quantity are kept, so a retry with the same product and quantity
     * reuses the order.
     */
    private fun clearActive() {
        savedState[Active] = false
        savedState[LeftApp] = false
        savedState[SdkSucceeded] = false
        savedState.remove<String>(PaymentSource)
    }

    private companion object {
        const val Active = "shop_payment_active"
        const val LeftApp = "shop_payment_left"
        const val OrderId = "shop_payment_order_id"
        const val ProductId = "shop_payment_product_id"
        const val Quantity = "shop_payment_quantity"
        const val PaymentSource = "shop_payment_source"
        const val SdkSucceeded = "shop_payment_sdk_succeeded"
        /**
         * Order status codes compared against ShopOrderData.status. Any other value counts as not
         * payable.
         */
        const val Pending = 0
        const val Paid = 1
    }
}
