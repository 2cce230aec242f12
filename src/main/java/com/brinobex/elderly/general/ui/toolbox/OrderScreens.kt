/*
 * The toolbox shop's order screens: the order list with its filters, an order's detail, the refund
 * application form, the refund detail and the notice shown when a refund pre-check refuses. An
 * order's actions follow its status: an unpaid order can be cancelled or paid, a paid one used or
 * refunded, and one in refund shows the refund detail.
 */
package com.brinobex.elderly.general.ui.toolbox

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.blankj.utilcode.util.ToastUtils
import com.brinobex.elderly.general.api.ShopOrderData
import com.brinobex.elderly.general.api.ShopOrderRefundPreviewData
import com.brinobex.elderly.general.pay.PaymentResultKind
import com.brinobex.elderly.general.pay.ShopPaymentLoading
import com.brinobex.elderly.general.pay.ShopPaymentManager
import com.brinobex.elderly.general.pay.WeChatPayLaunchResult
import com.brinobex.elderly.general.pay.WeChatPayParams
import com.brinobex.elderly.general.pay.rememberShopPaymentLauncher
import com.brinobex.elderly.general.ui.common.CenteredTitleTopBar
import java.math.BigDecimal

/**
 * Caps the refund remark: the text field below refuses any edit that would pass it, and the
 * counter under the field shows the current length against it.
 */
private const val REFUND_REMARK_MAX_LENGTH = 200

/**
 * An order's pay tap: a payable order starts the payment; one with nothing left to pay, or in a
 * state that can't be paid, only says so.
 */
private fun payOrderOrExplain(
    order: ShopOrderData,
    paymentManager: ShopPaymentManager,
    launchPay: (WeChatPayParams) -> WeChatPayLaunchResult,
) {
    // The branches check in this order. A payable order with an id starts payment, and a payable
    // order without an id only shows a toast. A non-payable order whose payAmount is null or at
    // most zero is reported as needing no payment: the `!= false` test treats a missing amount
    // like zero, so both 0.00 and null land there. A non-payable order with a positive amount,
    // such as 12.50, gets the failure result.
    if (order.canPayOrder) {
        // The id is checked here rather than in canPayOrder, so a payable order without an id
        // still reaches this branch.
        order.orderId?.let { orderId ->
            paymentManager.payOrder(orderId, launchPay)
        } ?: run { ToastUtils.showShort("订单信息不完整") }
    } else if (order.payAmount?.let { payAmount -> payAmount <= BigDecimal.ZERO } != false) {
        paymentManager.showShopPaymentResult(PaymentResultKind.Success, "该订单无需继续付款")
    } else {
        paymentManager.showShopPaymentResult(PaymentResultKind.Failure, "当前订单状态暂不支持发起付款")
    }
}

/**
 * The order list screen. It refreshes on every resume, filters through tabs, offers
 * status-dependent actions per card, and runs payment through a ShopPaymentManager obtained from
 * the same ViewModel owner as the list's own ViewModel.
 */
@Composable
fun OrdersRoute(
    onBack: () -> Unit,
    onOrderClick: (Long) -> Unit,
    onPaymentSuccess: (ShopOrderData) -> Unit,
    onOpenOrderDetail: (Long) -> Unit,
    onOpenProduct: (Long) -> Unit,
    onOpenWebLink: (String, String) -> Unit,
    onOpenApplyRefund: (Long) -> Unit,
    onOpenRefundDetail: (Long) -> Unit,
) {
    val viewModel: OrdersViewModel = viewModel()
    // viewModel() returns one ShopPaymentManager per ViewModel owner, so the launcher, the loading
    // overlay and the pay taps below all share its state.
    val paymentManager: ShopPaymentManager = viewModel()
    val state by viewModel.state.collectAsStateWithLifecycle()
    val paymentState by paymentManager.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // The returned launcher is only used through payOrderOrExplain, which hands it to
    // paymentManager.payOrder.
    val launchPay = rememberShopPaymentLauncher(paymentManager, paymentState, onPaymentSuccess, onOpenOrderDetail)
    // Holds the order waiting for cancel confirmation. A non-null value shows CancelOrderDialog at
    // the end of this function.
    var pendingCancelOrder by remember { mutableStateOf<ShopOrderData?>(null) }
    // Reloads on every resume, so coming back from detail, refund or payment screens shows current
    // statuses. The pause callback is empty because the refresh leaves nothing to undo.
    LifecycleResumeEffect(viewModel) {
        viewModel.refresh()
        onPauseOrDispose { }
    }
    // A looked-up order opens its service; a failed lookup says why. Either result is consumed.
    LaunchedEffect(state.orderToUse, state.useError) {
        val orderToUse = state.orderToUse
        val useError = state.useError
        // The effect also runs on first composition and after consumption, when both keys are
        // null. This guard makes those runs do nothing.
        if (orderToUse == null && useError == null) return@LaunchedEffect
        // Clears both fields before acting, so each result is handled once. The relaunch caused by
        // the keys becoming null then stops at the guard above.
        viewModel.consumeServiceResult()
        if (orderToUse != null) {
            // When orderToUse is set, the toast branch never runs, even if useError is also set.
            ShopServiceLauncher.open(context, orderToUse, onOpenWebLink, "order_list")
        } else if (useError != null) {
            ToastUtils.showShort(useError)
        }
    }
    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().background(ShopPage).statusBarsPadding()) {
            CenteredTitleTopBar(title = "我的订单", onBackClick = onBack, titleColor = ShopText, backgroundColor = Color.White)
            Row(Modifier.fillMaxWidth().background(Color.White)) {
                // One equal-width tab per filter value. The `when` below is exhaustive, so a new
                // filter value must also get a label there.
                ShopOrderFilter.values().forEach { filter ->
                    val selected = filter == state.filter
                    Box(
                        Modifier.weight(1f).clickable { viewModel.selectFilter(filter) }.padding(vertical = 12.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            when (filter) {
                                ShopOrderFilter.ALL -> "全部"
                                ShopOrderFilter.DONE -> "已完成"
                                ShopOrderFilter.REFUNDED -> "退款/售后"
                            },
                            color = if (selected) ShopAccent else ShopText,
                            fontSize = 18.sp,
                            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                        )
                    }
                }
            }
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // A load error is listed above the orders, so any orders still in state stay
                // visible under it.
                state.error?.let { error ->
                    item { Text(error, color = Color(0xFFE53935), fontSize = 17.sp) }
                }
                // The empty placeholder waits for loading to finish, so an empty list during the
                // first fetch doesn't show as "no orders".
                if (state.orders.isEmpty() && !state.loading) {
                    item(content = ComposableSingletonsToolboxScreens.emptyOrdersItem)
                }
                // Rows are indexed by position with no keys, so a change in the list recomposes
                // rows by position.
                items(count = state.orders.size) { index ->
                    val order = state.orders[index]
                    // Cancelling is tracked per order id in a set, so several orders can be
                    // cancelling at once. The footer is hidden under the refund filter, which
                    // leaves those cards with no action buttons.
                    OrderCard(
                        order = order,
                        cancelling = order.orderId in state.cancellingOrderIds,
                        showFooter = state.filter != ShopOrderFilter.REFUNDED,
                        onClick = { order.orderId?.let(onOrderClick) },
                        onCancel = { pendingCancelOrder = order },
                        onPay = { payOrderOrExplain(order, paymentManager, launchPay) },
                        onUse = { order.orderId?.let(viewModel::openService) ?: ToastUtils.showShort("订单信息不完整") },
                        onRefundApply = { order.orderId?.let(onOpenApplyRefund) },
                        onRefundDetail = { order.orderId?.let(onOpenRefundDetail) },
                        onProduct = {
                            (order.productId ?: order.product?.id)?.let(onOpenProduct) ?: ToastUtils.showShort("商品已下架")
                        },
                    )
                }
            }
        }
        // Drawn after the Column inside the Box, so the payment loading layer sits above the whole
        // page.
        ShopPaymentLoading(paymentState)
    }
    // The dialog is cleared before cancel is called, so it closes at once while the row shows its
    // cancelling state. An order without an id just closes the dialog.
    pendingCancelOrder?.let { order ->
        CancelOrderDialog(
            onConfirm = {
                pendingCancelOrder = null
                order.orderId?.let(viewModel::cancel)
            },
            onDismiss = { pendingCancelOrder = null },
        )
    }
}

@Composable
private fun CancelOrderDialog(onConfirm: () -> Unit, onDismiss: () -> Unit) {
    // The keep-order button and a tap outside both call onDismiss, so only the confirm button
    // cancels.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = ComposableSingletonsToolboxScreens.cancelOrderDialogTitle,
        text = ComposableSingletonsToolboxScreens.cancelOrderDialogText,
        confirmButton = {
            TextButton(onClick = onConfirm, content = ComposableSingletonsToolboxScreens.confirmCancelButtonLabel)
        },
        dismissButton = {
            TextButton(onClick = onDismiss, content = ComposableSingletonsToolboxScreens.keepOrderButtonLabel)
        },
    )
}

/**
 * One order summary card. A tap anywhere on the card calls onClick. The action footer appears only
 * when showFooter is true.
 */
@Composable
internal fun OrderCard(
    order: ShopOrderData,
    cancelling: Boolean,
    showFooter: Boolean,
    onClick: () -> Unit,
    onCancel: () -> Unit,
    onPay: () -> Unit,
    onUse: (() -> Unit)?,
    onRefundApply: () -> Unit,
    onRefundDetail: () -> Unit,
    onProduct: () -> Unit,
) {
    Column(
        Modifier
            .fillMaxWidth()
            .background(Color.White, RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                order.productName.orEmpty(),
                modifier = Modifier.weight(1f),
                color = ShopText,
                fontSize = 19.sp,
                fontWeight = FontWeight.Bold,
            )
            // The status label comes from ShopOrderStatus.text for whatever status value the order
            // holds.
            Text(ShopOrderStatus.text(order.status), color = ShopAccent, fontSize = 16.sp)
        }
        order.orderNumber?.let { Text("订单号：$it", color = ShopHint, fontSize = 15.sp) }
        order.createdAt?.let { Text("下单时间：$it", color = ShopHint, fontSize = 15.sp) }
        // payMoney is shown as the server string. A missing value leaves just "¥".
        Text("实付：¥${order.payMoney.orEmpty()}", color = ShopText, fontSize = 17.sp)
        // Blank entitlement text is skipped rather than drawn as an empty line.
        order.entitlementText?.takeIf { it.isNotBlank() }?.let { Text(it, color = ShopHint, fontSize = 15.sp) }
        if (showFooter) {
            OrderActions(order, cancelling, onCancel, onPay, onUse, onRefundApply, onRefundDetail, onProduct)
        }
    }
}

@Composable
private fun OrderActions(
    order: ShopOrderData,
    cancelling: Boolean,
    onCancel: () -> Unit,
    onPay: () -> Unit,
    onUse: (() -> Unit)?,
    onRefundApply: () -> Unit,
    onRefundDetail: () -> Unit,
    onProduct: () -> Unit,
) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End)) {
        // PREVIEW shows cancel and pay, and both are disabled while a cancel is running. PAID
        // shows refund, plus use only when onUse is non-null. The three refund statuses show the
        // refund detail. Every other status offers buying again.
        when (order.status) {
            ShopOrderStatus.PREVIEW -> {
                ShopButton(if (cancelling) "取消中…" else "取消订单", enabled = !cancelling, outlined = true, onClick = onCancel)
                ShopButton("去支付", enabled = !cancelling, onClick = onPay)
            }
            ShopOrderStatus.PAID -> {
                ShopButton("申请退款", outlined = true, onClick = onRefundApply)
                onUse?.let { ShopButton("去使用", onClick = it) }
            }
            ShopOrderStatus.REFUNDING, ShopOrderStatus.REFUNDED, ShopOrderStatus.REFUND_FAILED ->
                ShopButton("退款详情", outlined = true, onClick = onRefundDetail)
            else -> ShopButton("再次购买", outlined = true, onClick = onProduct)
        }
    }
}

/**
 * The single-order page. It reloads with force on each resume, shows the order's fields and reuses
 * OrderActions without the use button.
 */
@Composable
fun OrderDetailRoute(
    orderId: Long,
    onBack: () -> Unit,
    onPaymentSuccess: (ShopOrderData) -> Unit,
    onPayOrder: () -> Unit,
    onOpenProduct: (Long) -> Unit,
    onOpenApplyRefund: (Long) -> Unit,
    onOpenRefundDetail: (Long) -> Unit,
) {
    val viewModel: OrderDetailViewModel = viewModel()
    val paymentManager: ShopPaymentManager = viewModel()
    val state by viewModel.state.collectAsStateWithLifecycle()
    val paymentState by paymentManager.state.collectAsStateWithLifecycle()
    // Unlike the list, this call's trailing lambda reloads this order with force instead of
    // opening another page.
    val launchPay = rememberShopPaymentLauncher(paymentManager, paymentState, onPaymentSuccess) {
        viewModel.load(orderId, force = true)
    }
    var confirmCancel by remember { mutableStateOf(false) }
    // Keyed by orderId, so a different id restarts the effect and loads that order.
    LifecycleResumeEffect(orderId) {
        viewModel.load(orderId, force = true)
        onPauseOrDispose { }
    }
    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().background(ShopPage).statusBarsPadding()) {
            CenteredTitleTopBar(title = "订单详情", onBackClick = onBack, titleColor = ShopText, backgroundColor = Color.White)
            state.error?.let { Text(it, Modifier.padding(16.dp), color = Color(0xFFE53935), fontSize = 17.sp) }
            val order = state.order
            // With no order yet, the page shows the loading text only when there is no error,
            // because the error line above already explains. It returns early so no empty card is
            // drawn.
            if (order == null) {
                if (state.error == null) EmptyText("加载中…")
                return@Column
            }
            Column(
                Modifier.padding(16.dp).fillMaxWidth()
                    .background(Color.White, RoundedCornerShape(12.dp)).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text(order.productName.orEmpty(), color = ShopText, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                OrderInfoLine("订单状态", ShopOrderStatus.text(order.status))
                OrderInfoLine("订单号", order.orderNumber.orEmpty())
                OrderInfoLine("下单时间", order.createdAt.orEmpty())
                // A missing quantity is shown as 1.
                OrderInfoLine("数量", (order.num ?: 1).toString())
                OrderInfoLine("实付金额", "¥${order.payMoney.orEmpty()}")
                order.entitlementText?.takeIf { it.isNotBlank() }?.let { OrderInfoLine("权益", it) }
                // onUse is null here, so a paid order on this page offers only the refund button.
                OrderActions(
                    order = order,
                    cancelling = state.cancelling,
                    onCancel = { confirmCancel = true },
                    onPay = {
                        onPayOrder()
                        payOrderOrExplain(order, paymentManager, launchPay)
                    },
                    onUse = null,
                    onRefundApply = { onOpenApplyRefund(orderId) },
                    onRefundDetail = { onOpenRefundDetail(orderId) },
                    onProduct = {
                        (order.productId ?: order.product?.id)?.let(onOpenProduct) ?: ToastUtils.showShort("商品已下架")
                    },
                )
            }
        }
        ShopPaymentLoading(paymentState)
    }
    // Confirming closes the dialog first, then cancels through the ViewModel, whose cancelling
    // flag disables both preview buttons.
    if (confirmCancel) {
        CancelOrderDialog(
            onConfirm = {
                confirmCancel = false
                viewModel.cancel(orderId)
            },
            onDismiss = { confirmCancel = false },
        )
    }
}

/**
 * The refund form. It loads the refund preview for the order, collects a required reason and an
 * optional remark, and submits only when the preview allows a refund.
 */
@Composable
fun RefundApplyRoute(
    orderId: Long,
    onBack: () -> Unit,
    onSuccess: (Long) -> Unit,
    prefillPreview: ShopOrderRefundPreviewData?,
) {
    val viewModel: RefundApplyViewModel = viewModel()
    val state by viewModel.state.collectAsStateWithLifecycle()
    // Null until the user picks a reason. rememberSaveable keeps both the reason and the remark
    // across configuration changes.
    var reason by rememberSaveable { mutableStateOf<Int?>(null) }
    var remark by rememberSaveable { mutableStateOf("") }
    // Passes along any preview the caller already fetched, as the initial preview for this load.
    LaunchedEffect(orderId) { viewModel.load(orderId, initialPreview = prefillPreview) }
    Column(Modifier.fillMaxSize().background(ShopPage).statusBarsPadding()) {
        CenteredTitleTopBar(title = "申请退款", onBackClick = onBack, titleColor = ShopText, backgroundColor = Color.White)
        val preview = state.preview
        // Without a preview, the page shows either the error or the loading text in the same spot,
        // and nothing else.
        if (preview == null) {
            EmptyText(state.error ?: "加载中…")
            return@Column
        }
        LazyColumn(Modifier.weight(1f).fillMaxWidth().background(Color.White), contentPadding = PaddingValues(16.dp)) {
            item {
                // Prefers the loaded order's product name and falls back to the preview's.
                Text(
                    (state.order?.productName ?: preview.productName).orEmpty(),
                    color = ShopText,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                )
                // Shows refundAmount when present and falls back to payMoney. For example, a null
                // refundAmount with payMoney "9.90" shows ¥9.90.
                OrderInfoLine("退款金额", "¥${(preview.refundAmount ?: preview.payMoney).orEmpty()}")
            }
            item(content = ComposableSingletonsToolboxScreens.refundMethodItem)
            item(content = ComposableSingletonsToolboxScreens.sectionSpacerItem)
            item(content = ComposableSingletonsToolboxScreens.refundReasonTitleItem)
            // One row per reason option. Tapping either the row or its radio button selects that
            // code.
            ShopRefundReason.options.forEach { (code, label) ->
                item {
                    Row(
                        Modifier.fillMaxWidth().clickable { reason = code },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        RadioButton(
                            selected = reason == code,
                            onClick = { reason = code },
                            colors = RadioButtonDefaults.colors(selectedColor = ShopAccent),
                        )
                        Text(label, color = ShopText, fontSize = 18.sp)
                    }
                }
            }
            item(content = ComposableSingletonsToolboxScreens.sectionSpacerItem)
            item(content = ComposableSingletonsToolboxScreens.refundRemarkTitleItem)
            item {
                // Input past the limit is refused, so the remark never holds more than 200 characters.
                OutlinedTextField(
                    value = remark,
                    onValueChange = { if (it.length <= REFUND_REMARK_MAX_LENGTH) remark = it },
                    modifier = Modifier.fillMaxWidth().height(120.dp),
                    placeholder = { Text("请填写补充说明", fontSize = 17.sp) },
                )
                // Live length counter. For example, a 37-character remark reads "37/200".
                Text(
                    "${remark.length}/$REFUND_REMARK_MAX_LENGTH",
                    modifier = Modifier.fillMaxWidth(),
                    color = ShopHint,
                    fontSize = 15.sp,
                    textAlign = androidx.compose.ui.text.style.TextAlign.End,
                )
            }
            // A submit failure is listed at the end of the form, while the preview stays shown.
            state.submitError?.let { error ->
                item { Text(error, color = Color(0xFFE53935), fontSize = 17.sp) }
            }
        }
        Box(Modifier.fillMaxWidth().background(Color.White).padding(16.dp), contentAlignment = Alignment.Center) {
            // Enabled only when a reason is chosen, the preview's canRefund is exactly true (null
            // counts as no), and no submit is running.
            ShopButton(
                if (state.submitting) "提交中…" else "提交申请",
                enabled = reason != null && preview.canRefund == true && !state.submitting,
            ) {
                // Still returns early if the reason is null, so submitRefund always receives a
                // non-null code.
                val selectedReason = reason ?: return@ShopButton
                viewModel.submitRefund(orderId, selectedReason, remark) { applyResult ->
                    // The refund detail is keyed by the order id.
                    onSuccess(applyResult.orderId ?: orderId)
                }
            }
        }
    }
}

/**
 * A bold section heading. The suffix is drawn in the given color only when it is not empty.
 */
@Composable
internal fun RefundSectionTitle(title: String, suffix: String = "", color: Color = ShopHint) {
    Row(Modifier.padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(title, color = ShopText, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        if (suffix.isNotEmpty()) Text(suffix, color = color, fontSize = 16.sp)
    }
}

/**
 * The refund detail page. Where this file opens it, the id passed in is an order id, which is why
 * it also serves as the fallback order id below.
 */
@Composable
fun RefundDetailRoute(
    refundId: Long,
    onBack: () -> Unit,
    onOrderClick: (Long) -> Unit,
) {
    val viewModel: RefundDetailViewModel = viewModel()
    val state by viewModel.state.collectAsStateWithLifecycle()
    LaunchedEffect(refundId) { viewModel.load(refundId) }
    Column(Modifier.fillMaxSize().background(ShopPage).statusBarsPadding()) {
        CenteredTitleTopBar(title = "退款详情", onBackClick = onBack, titleColor = ShopText, backgroundColor = Color.White)
        state.error?.let { Text(it, Modifier.padding(16.dp), color = Color(0xFFE53935), fontSize = 17.sp) }
        // A null detail shows loading only when there is no error, just as on the order page.
        val detail = state.detail
        if (detail == null) {
            if (state.error == null) EmptyText("加载中…")
            return@Column
        }
        val refund = detail.refund
        Column(
            Modifier.padding(16.dp).fillMaxWidth().verticalScroll(rememberScrollState())
                .background(Color.White, RoundedCornerShape(12.dp)).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Prefers the refund's own status text and otherwise describes the order status.
            Text(
                refund?.statusText ?: ShopOrderStatus.text(detail.orderStatus),
                color = ShopAccent,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(detail.productName.orEmpty(), color = ShopText, fontSize = 19.sp)
            // Shows the refund amount, or the order's payMoney when there is no refund record.
            OrderInfoLine("退款金额", "¥${(refund?.refundAmount ?: detail.payMoney).orEmpty()}")
            refund?.refundType?.let { OrderInfoLine("退款方式", it) }
            // Uses the server's reason text first, then maps the reason code through
            // ShopRefundReason.
            OrderInfoLine("退款原因", refund?.reasonText ?: ShopRefundReason.text(refund?.reason))
            refund?.remark?.takeIf { it.isNotBlank() }?.let { OrderInfoLine("补充说明", it) }
            refund?.refundNumber?.let { OrderInfoLine("退款编号", it) }
            refund?.applyTime?.let { OrderInfoLine("申请时间", it) }
            refund?.finishTime?.let { OrderInfoLine("完成时间", it) }
            // Notice text and service phone are each shown only when not blank.
            detail.notice?.notice?.takeIf { it.isNotBlank() }?.let { Text(it, color = ShopHint, fontSize = 16.sp) }
            detail.notice?.servicePhone?.takeIf { it.isNotBlank() }?.let { OrderInfoLine("客服电话", it) }
            Spacer(Modifier.height(4.dp))
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterEnd) {
                // Falls back to the received id when the detail has no orderId. This holds because
                // callers in this file pass order ids.
                ShopButton("查看订单", outlined = true) { onOrderClick(detail.orderId ?: refundId) }
            }
        }
    }
}

/**
 * A notice with a single acknowledge button. Both that button and a tap outside call onDismiss.
 */
@Composable
fun RefundPreviewNoticeDialog(
    title: String,
    message: String,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { Text(message, fontSize = 17.sp) },
        confirmButton = { TextButton(onClick = onDismiss) { Text("我知道了") } },
    )
}
