/*
 * Renders one row of a lazily built orders list by taking the order at the given index and drawing
 * an OrderCard for it. The row is skipped when neither scope nor index changed since the last
 * call. Seven click handlers are remembered so OrderCard keeps the same lambda instances until the
 * order or the wrapped callback changes. A cancel request is only written into pendingCancelOrder,
 * and a reload goes through viewModel.
 */
package com.brinobex.elderly.general.ui.toolbox

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.brinobex.elderly.general.api.ShopOrderData
import com.brinobex.elderly.general.pay.ShopPaymentManager

import java.math.BigDecimal

// Item content of the orders list: renders one OrderCard per order.
internal class OrdersItemContent(
    private val items: List<ShopOrderData>,
    private val onOrderClick: (ShopOrderData) -> Unit,
    private val paymentManager: ShopPaymentManager,
    private val launchPay: (ShopOrderData) -> Unit,
    private val onRefundApply: (ShopOrderData) -> Unit,
    private val onRefundDetail: (ShopOrderData) -> Unit,
    private val viewModel: OrdersViewModel,
    private val onProductClick: (ShopOrderData) -> Unit,
    private val state: State<OrdersUiState>,
    private val pendingCancelOrder: MutableState<ShopOrderData?>
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        // Bits 1–2 of changed carry what the caller already knows about scope; only when both are
        // zero does the composer compare scope itself, recording 4 for changed or 2 for unchanged.
        var dirty = if ((changed and 6) == 0) {
            changed or (if (composer.changed(scope)) 4 else 2)
        } else {
            changed
        }
        // Same pattern for index in bits 4–5: 32 when the composer sees a new index, 16 when it is
        // the same.
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // Masking with 0x93 keeps bits 2, 16, 128 and the force bit 1, and only the exact value
        // 146 lets the row skip: for example, same scope, same index, bit 128 set by the caller
        // and bit 1 clear. A skipped row must call skipToGroupEnd so the composer keeps its slot
        // positions.
        if (!composer.shouldExecute((dirty and 0x93) != 146, dirty and 1)) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                802480018,
                dirty,
                -1,
                "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)"
            )
        }
        // The index must lie within items, or this throws IndexOutOfBoundsException.
        val order = items[index]
        composer.startReplaceGroup(-129490143)
        sourceInformation(composer, "CN(order)*1348@54719L36,1349@54804L30,1350@54880L410,1358@55344L37,1359@55436L38,1360@55520L261,1365@55832L414,1344@54422L1858:ToolboxScreens.kt#ee887o")
        // Reading state.value during composition ties this row to later changes of the orders UI
        // state; the flag is true only while the order's id is in cancellingOrderIds.
        val showRefundApply = state.value.cancellingOrderIds.contains(order.orderId)
        // The footer is hidden only for the REFUNDED filter.
        val showFooter = state.value.filter != ShopOrderFilter.REFUNDED

        // The remember blocks read rememberedValue by position, so their order must stay fixed;
        // reordering one or making it conditional would hand each block another block's stored
        // lambda. A block rebuilds its lambda when a key reports a change or when the slot is
        // still Composer.Empty on first composition.
        sourceInformationMarkerStart(composer, -558358748, "CC(remember):ToolboxScreens.kt#9igjgp")
        val orderClickInvalid = composer.changedInstance(order) or composer.changed(onOrderClick)
        var orderClickValue = composer.rememberedValue()
        if (orderClickInvalid || orderClickValue === Composer.Empty) {
            orderClickValue = {
                onOrderClick(order)
            }
            composer.updateRememberedValue(orderClickValue)
        }
        @Suppress("UNCHECKED_CAST")
        val rememberedOrderClick = orderClickValue as () -> Unit
        sourceInformationMarkerEnd(composer)

        sourceInformationMarkerStart(composer, -558356034, "CC(remember):ToolboxScreens.kt#9igjgp")
        // Keyed only on order; the lambda stores this order into pendingCancelOrder and leaves the
        // cancel itself to whoever observes that state.
        val cancellationInvalid = composer.changedInstance(order)
        var cancellationValue = composer.rememberedValue()
        if (cancellationInvalid || cancellationValue === Composer.Empty) {
            cancellationValue = {
                pendingCancelOrder.value = order
            }
            composer.updateRememberedValue(cancellationValue)
        }
        @Suppress("UNCHECKED_CAST")
        val rememberedCancellation = cancellationValue as () -> Unit
        sourceInformationMarkerEnd(composer)

        sourceInformationMarkerStart(composer, -558353222, "CC(remember):ToolboxScreens.kt#9igjgp")
        // All three values used by the lambda are keys, so a new order, paymentManager or
        // launchPay rebuilds it.
        val paymentInvalid = composer.changedInstance(order) or
            composer.changedInstance(paymentManager) or
            composer.changed(launchPay)
        var paymentValue = composer.rememberedValue()
        if (paymentInvalid || paymentValue === Composer.Empty) {
            paymentValue = {
                if (order.canPayOrder) {
                    launchPay(order)
                } else if (order.payAmount?.let { payAmount -> payAmount <= BigDecimal.ZERO } != false) {
                    paymentManager.showShopPaymentResult(
                        PaymentResultKind.Success,
                        if (order.payStatus == SHOP_ORDER_PAY_STATUS_INTEGRAL) {
                            "该订单已使用积分支付"
                        } else {
                            "该订单无需继续付款"
                        }
                    )
                } else {
                    paymentManager.showShopPaymentResult(PaymentResultKind.Failure, "当前订单状态暂不支持发起付款")
                }
            }
            composer.updateRememberedValue(paymentValue)
        }
        @Suppress("UNCHECKED_CAST")
        val rememberedPayment = paymentValue as () -> Unit
        sourceInformationMarkerEnd(composer)

        sourceInformationMarkerStart(composer, -558338747, "CC(remember):ToolboxScreens.kt#9igjgp")
        val refundApplicationInvalid = composer.changedInstance(order) or composer.changed(onRefundApply)
        var refundApplicationValue = composer.rememberedValue()
        if (refundApplicationInvalid || refundApplicationValue === Composer.Empty) {
            refundApplicationValue = {
                onRefundApply(order)
            }
            composer.updateRememberedValue(refundApplicationValue)
        }
        @Suppress("UNCHECKED_CAST")
        val rememberedRefundApplication = refundApplicationValue as () -> Unit
        sourceInformationMarkerEnd(composer)

        sourceInformationMarkerStart(composer, -558335802, "CC(remember):ToolboxScreens.kt#9igjgp")
        val refundDetailInvalid = composer.changedInstance(order) or composer.changed(onRefundDetail)
        var refundDetailValue = composer.rememberedValue()
        if (refundDetailInvalid || refundDetailValue === Composer.Empty) {
            refundDetailValue = {
                onRefundDetail(order)
            }
            composer.updateRememberedValue(refundDetailValue)
        }
        @Suppress("UNCHECKED_CAST")
        val rememberedRefundDetail = refundDetailValue as () -> Unit
        sourceInformationMarkerEnd(composer)

        sourceInformationMarkerStart(composer, -558332891, "CC(remember):ToolboxScreens.kt#9igjgp")
        // Rebuilt when the order instance or the viewModel instance changes.
        val reloadInvalid = composer.changedInstance(order) or composer.changedInstance(viewModel)
        var reloadValue = composer.rememberedValue()
        if (reloadInvalid || reloadValue === Composer.Empty) {
            reloadValue = {
                viewModel.reload()
            }
            composer.updateRememberedValue(reloadValue)
        }
        @Suppress("UNCHECKED_CAST")
        val rememberedReload = reloadValue as () -> Unit
        sourceInformationMarkerEnd(composer)

        sourceInformationMarkerStart(composer, -558322754, "CC(remember):ToolboxScreens.kt#9igjgp")
        val productDetailInvalid = composer.changedInstance(order) or composer.changed(onProductClick)
        var productDetailValue = composer.rememberedValue()
        if (productDetailInvalid || productDetailValue === Composer.Empty) {
            productDetailValue = {
                onProductClick(order)
            }
            composer.updateRememberedValue(productDetailValue)
        }
        @Suppress("UNCHECKED_CAST")
        val rememberedProductDetail = productDetailValue as () -> Unit
        sourceInformationMarkerEnd(composer)

        // The arguments are positional and must match OrderCard's parameter order; the final 0
        // says nothing is known about them, so OrderCard compares them itself.
        OrderCard(
            order,
            showRefundApply,
            showFooter,
            rememberedOrderClick,
            rememberedCancellation,
            rememberedPayment,
            rememberedRefundApplication,
            rememberedRefundDetail,
            rememberedReload,
            rememberedProductDetail,
            composer,
            0
        )
        // Closes the replace group opened before the remember blocks, on every path that got past
        // the skip check.
        composer.endReplaceGroup()
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
