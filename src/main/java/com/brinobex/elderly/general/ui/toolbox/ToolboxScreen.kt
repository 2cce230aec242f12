/*
 * The toolbox shop's screens before an order exists: the toolbox home (opened services, product
 * list, orders and customer service entries), a product's detail with its rich text, the order
 * confirmation that starts a WeChat payment through ShopPaymentManager, and the payment success
 * page. Each route reads its view model and hands navigation back to the nav graph's callbacks.
 */
package com.brinobex.elderly.general.ui.toolbox

import android.annotation.SuppressLint
import android.webkit.WebView
import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.brinobex.elderly.general.R
import com.brinobex.elderly.general.api.ShopOpenedServiceData
import com.brinobex.elderly.general.api.ShopOrderData
import com.brinobex.elderly.general.api.ShopProductData
import com.brinobex.elderly.general.pay.ShopPaymentLoading
import com.brinobex.elderly.general.pay.ShopPaymentManager
import com.brinobex.elderly.general.pay.rememberShopPaymentLauncher
import com.brinobex.elderly.general.ui.common.CenteredTitleTopBar

/**
 * Shared palette for the shop screens. ShopAccent fills enabled filled buttons and colours the
 * product type label, ShopText is body text and outlined-button text, ShopHint is secondary and
 * struck-through text, and ShopPage is the grey page behind the white cards.
 */
internal val ShopAccent = Color(0xFFFFA81D)
internal val ShopText = Color(0xFF1E1E1E)
internal val ShopHint = Color(0xFF8C8C8C)
internal val ShopPage = Color(0xFFF6F6F6)

@Composable
fun ToolboxRoute(
    onBack: () -> Unit,
    onProductClick: (ShopProductData) -> Unit,
    onBuy: (Long) -> Unit,
    onOrders: () -> Unit,
    onOpenWeb: (String, String) -> Unit,
    onCustomerService: () -> Unit,
) {
    // viewModel() without a key returns the instance held by the current ViewModelStoreOwner, so
    // the list state survives recomposition and configuration changes instead of being rebuilt on
    // each call.
    val viewModel: ToolboxViewModel = viewModel()
    // collectAsStateWithLifecycle only collects while the lifecycle is at least STARTED, and each
    // new ToolboxState recomposes the screen.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // Read during composition because LocalContext cannot be read inside the click lambda; the
    // service click below captures this value for later.
    val context = LocalContext.current
    // Coming back from a purchase or a refund shows the services and products as they now stand.
    LifecycleResumeEffect(viewModel) {
        // refresh runs on every ON_RESUME, including the first one after the route enters
        // composition, so the first display and every return to this screen take the same path.
        viewModel.refresh()
        // There is nothing to undo on pause or dispose, but LifecycleResumeEffect requires this
        // block to be returned.
        onPauseOrDispose { }
    }
    // The arguments are positional and follow ToolboxScreen's parameter order, so onBuy lands in
    // onBuyClick. A service click becomes a ShopServiceLauncher.open call with the captured
    // context, onOpenWeb and the "toolbox" source string.
    ToolboxScreen(
        state,
        onBack,
        onProductClick,
        onBuy,
        onOrders,
        { service -> ShopServiceLauncher.open(context, service, onOpenWeb, "toolbox") },
        onCustomerService,
    )
}

/**
 * This body takes no view model: it renders only from ToolboxState and reports every user action
 * through its callbacks.
 */
@Composable
fun ToolboxScreen(
    state: ToolboxState,
    onBack: () -> Unit,
    onProductClick: (ShopProductData) -> Unit,
    onBuyClick: (Long) -> Unit,
    onOrders: () -> Unit,
    onServiceClick: (ShopOpenedServiceData) -> Unit,
    onCustomerService: () -> Unit,
) {
    // background comes before statusBarsPadding, so the page colour also fills the status bar area
    // while the top bar and list start below it.
    Column(Modifier.fillMaxSize().background(ShopPage).statusBarsPadding()) {
        CenteredTitleTopBar(title = "百宝箱", onBackClick = onBack, titleColor = ShopText, backgroundColor = Color.White)
        // A single lazy list holds, in order, the services card, the action row, an optional error
        // line, an optional empty placeholder and the product cards. The 12dp spacing applies
        // between each pair of them.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = androidx.compose.foundation.layout.PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item {
                Column(
                    Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(12.dp)).padding(16.dp)
                ) {
                    Text("我的服务", color = ShopText, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(12.dp))
                    // With no opened services, a placeholder icon and hint take the place of the
                    // scroll row.
                    if (state.openedServices.isEmpty()) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Image(painterResource(R.drawable.toolbox_empty_services), null, Modifier.size(48.dp))
                            Spacer(Modifier.width(12.dp))
                            Text("暂无已开通服务", color = ShopHint, fontSize = 17.sp)
                        }
                    } else {
                        // horizontalScroll lets fixed 96dp entries run past the card edge. For
                        // example, five services need 480dp plus 1dp for each of four dividers,
                        // which is wider than many phone screens.
                        Row(Modifier.horizontalScroll(rememberScrollState())) {
                            // The entry at index 0 gets no divider and every later entry draws one
                            // on its left, so dividers only ever sit between two entries.
                            state.openedServices.forEachIndexed { index, service ->
                                ServiceEntry(
                                    name = service.name.orEmpty(),
                                    icon = serviceIcon(service.type),
                                    iconUrl = service.iconUrl,
                                    showDivider = index > 0,
                                    modifier = Modifier.width(96.dp),
                                    onClick = { onServiceClick(service) },
                                )
                            }
                        }
                    }
                }
            }
            // weight(1f) on both buttons splits the width left after the 12dp gap evenly between
            // them.
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    ShopActionButton("我的订单", Modifier.weight(1f), onOrders)
                    ShopActionButton("联系客服", Modifier.weight(1f), onCustomerService)
                }
            }
            // The error line is added above the products rather than replacing them, so any
            // products still in state are listed under it.
            state.error?.let { error ->
                item { Text(error, color = Color(0xFFE53935), fontSize = 17.sp) }
            }
            // The placeholder is added only when loading has finished with no products, so it does
            // not appear while the first result is still loading.
            if (state.products.isEmpty() && !state.loading) {
                item(content = ComposableSingletonsToolboxScreens.emptyServicesItem)
            }
            // Cards are addressed by index into state.products. Each card gets its click and buy
            // actions built from the product at that index.
            items(
                count = state.products.size,
                contentType = ToolboxItemContentType(ToolboxNullItemKey, state.products),
            ) { index ->
                val product = state.products[index]
                // The type label is the name of the first entry in state.types whose type equals
                // product.type. For example, with types [(1, "A"), (2, "B")] a type-2 product
                // shows "B". No match or a null name gives "", which ProductCard does not display.
                ProductCard(
                    product,
                    state.types.firstOrNull { type -> type.type == product.type }?.name.orEmpty(),
                    ToolboxProductClickAction(product, onProductClick),
                    ToolboxBuyAction(product, onBuyClick),
                )
            }
        }
    }
}

/**
 * padding comes after clickable in the chain, so the 16dp band above and below the text is part of
 * the tap target.
 */
@Composable
private fun ShopActionButton(text: String, modifier: Modifier, onClick: () -> Unit) {
    Box(
        modifier
            .background(Color.White, RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(vertical = 16.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = ShopText, fontSize = 18.sp, fontWeight = FontWeight.Medium)
    }
}

/**
 * Maps a service type code to a local drawable, with the health icon matched through the
 * SHOP_SERVICE_TYPE_HEALTH_CONSULT constant. A null type or any unlisted code falls back to the
 * usage-tip icon.
 */
@DrawableRes
internal fun serviceIcon(type: Int?): Int = when (type) {
    1 -> R.drawable.toolbox_service_class
    2 -> R.drawable.toolbox_service_memoir
    SHOP_SERVICE_TYPE_HEALTH_CONSULT -> R.drawable.toolbox_service_health
    4 -> R.drawable.toolbox_service_travel
    else -> R.drawable.toolbox_service_usage_tip
}

/**
 * The caller's modifier is applied only to the clickable column. The divider therefore sits
 * outside the tap area and adds its 1dp to the row width beyond the 96dp entry.
 */
@Composable
internal fun ServiceEntry(
    name: String,
    @DrawableRes icon: Int,
    iconUrl: String?,
    showDivider: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        if (showDivider) {
            Box(Modifier.width(1.dp).height(48.dp).background(Color(0xFFEDEDED)))
        }
        Column(
            modifier.clickable(onClick = onClick).padding(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Image(painterResource(icon), null, Modifier.size(48.dp))
            Spacer(Modifier.height(6.dp))
            // maxLines = 1 keeps every entry the same height in the horizontal row, even when a
            // name is wider than the entry.
            Text(name, color = ShopText, fontSize = 16.sp, maxLines = 1)
        }
    }
}

/**
 * A full-width, centred hint with 32dp above and below. The shop screens use it for empty lists,
 * load errors and the loading text.
 */
@Composable
internal fun EmptyText(text: String) {
    Text(
        text,
        modifier = Modifier.fillMaxWidth().padding(vertical = 32.dp),
        color = ShopHint,
        fontSize = 17.sp,
        textAlign = androidx.compose.ui.text.style.TextAlign.Center,
    )
}

/**
 * Chooses the price pair shown on cards, on the detail page and on order confirmation. A non-blank
 * onlineDiscountPrice that differs from price becomes current, with price as the struck-through
 * original. For example, price "99" with discount "79" gives current "79" and original "99", while
 * a discount of "99" or "  " gives current "99" and no original. The comparison is on strings, so
 * "99" and "99.00" count as different. With a null price and a discount present, original is null
 * and no struck-through value shows.
 */
internal fun ShopProductData.priceDisplay(): ShopProductDetailPriceDisplay {
    val discount = onlineDiscountPrice?.takeIf { it.isNotBlank() }
    return if (discount != null && discount != price) {
        ShopProductDetailPriceDisplay(current = discount, original = price)
    } else {
        ShopProductDetailPriceDisplay(current = price.orEmpty(), original = null)
    }
}

/**
 * The whole card opens the detail through onClick. The buy button inside handles its own tap, so
 * pressing it runs onBuy instead of onClick.
 */
@Composable
internal fun ProductCard(
    product: ShopProductData,
    typeName: String,
    onClick: () -> Unit,
    onBuy: () -> Unit,
) {
    val price = product.priceDisplay()
    Column(
        Modifier
            .fillMaxWidth()
            .background(Color.White, RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(16.dp)
    ) {
        if (typeName.isNotBlank()) {
            Text(typeName, color = ShopAccent, fontSize = 15.sp)
        }
        Text(product.name.orEmpty(), color = ShopText, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        product.description?.takeIf { it.isNotBlank() }?.let {
            Text(it, color = ShopHint, fontSize = 16.sp, maxLines = 2)
        }
        // The buyer line needs a non-blank buyerCount. Names are joined with "、" and followed by "
        // 等" only when the joined text is not blank. For example, buyers ["A","B"] with count "12"
        // gives "A、B 等12人已购买", and no buyers gives "12人已购买".
        product.buyerCount?.takeIf { it.isNotBlank() }?.let { count ->
            Text(
                product.buyers.orEmpty().joinToString("、").let { if (it.isBlank()) "" else "$it 等" } + "${count}人已购买",
                color = ShopHint,
                fontSize = 15.sp,
            )
        }
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("¥${price.current}", color = Color(0xFFE53935), fontSize = 20.sp, fontWeight = FontWeight.Bold)
            price.original?.let {
                Spacer(Modifier.width(8.dp))
                Text("¥$it", color = ShopHint, fontSize = 15.sp, textDecoration = TextDecoration.LineThrough)
            }
            // The weighted spacer takes all remaining width, so the buy button stays at the right
            // edge however wide the prices are.
            Spacer(Modifier.weight(1f))
            // The button stays visible once the product is opened but is disabled, and its label
            // comes from purchaseButtonText in both states.
            ShopButton(product.purchaseButtonText, enabled = !product.isOpened, onClick = onBuy)
        }
    }
}

/**
 * Filled with the accent colour by default. outlined switches to a white container with dark text
 * and a 1dp grey border, and the disabled colours override both styles.
 */
@Composable
internal fun ShopButton(text: String, enabled: Boolean = true, outlined: Boolean = false, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        enabled = enabled,
        colors = ButtonDefaults.buttonColors(
            containerColor = if (outlined) Color.White else ShopAccent,
            contentColor = if (outlined) ShopText else Color.White,
            disabledContainerColor = Color(0xFFDDDDDD),
            disabledContentColor = Color(0xFF6E6E6E),
        ),
        border = if (outlined) androidx.compose.foundation.BorderStroke(1.dp, Color(0xFFBDBDBD)) else null,
    ) {
        Text(text, fontSize = 17.sp)
    }
}

/**
 * The route receives onlineDiscountPrice along with the id and hands both to load.
 */
@Composable
fun ProductDetailRoute(
    productId: Long,
    onlineDiscountPrice: String?,
    onBack: () -> Unit,
    onBuy: (Long) -> Unit,
) {
    val viewModel: ProductDetailViewModel = viewModel()
    val state by viewModel.state.collectAsStateWithLifecycle()
    // Keyed on both arguments: load reruns when either of them changes, but not on ordinary
    // recomposition.
    LaunchedEffect(productId, onlineDiscountPrice) { viewModel.load(productId, onlineDiscountPrice) }
    Column(Modifier.fillMaxSize().background(ShopPage).statusBarsPadding()) {
        CenteredTitleTopBar(title = "商品详情", onBackClick = onBack, titleColor = ShopText, backgroundColor = Color.White)
        val product = state.product
        // A loaded product wins over an error, so the product is shown even if an error is also
        // set. With neither present, the loading text shows.
        when {
            product != null -> {
                val price = product.priceDisplay()
                // weight(1f) gives the scrolling content all the height left after the top bar and
                // the buy bar, which keeps the buy bar at the bottom of the screen.
                Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp)) {
                    Text(product.name.orEmpty(), color = ShopText, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(8.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("¥${price.current}", color = Color(0xFFE53935), fontSize = 22.sp, fontWeight = FontWeight.Bold)
                        price.original?.let {
                            Spacer(Modifier.width(8.dp))
                            Text("¥$it", color = ShopHint, fontSize = 16.sp, textDecoration = TextDecoration.LineThrough)
                        }
                    }
                    product.description?.takeIf { it.isNotBlank() }?.let {
                        Spacer(Modifier.height(8.dp))
                        Text(it, color = ShopHint, fontSize = 17.sp)
                    }
                    product.content?.takeIf { it.isNotBlank() }?.let {
                        Spacer(Modifier.height(12.dp))
                        ProductRichText(it)
                    }
                }
                Box(Modifier.fillMaxWidth().background(Color.White).padding(16.dp), contentAlignment = Alignment.CenterEnd) {
                    ShopButton(product.purchaseButtonText, enabled = !product.isOpened) {
                        // If the product has no id, the tap does nothing, because there is no
                        // value to pass to onBuy.
                        product.id?.let(onBuy)
                    }
                }
            }
            state.error != null -> EmptyText(state.error.orEmpty())
            else -> EmptyText("加载中…")
        }
    }
}

/**
 * Renders the product's HTML in a WebView. The factory creates the view once and stores it in the
 * webView holder. DisposableEffect(Unit) passes that holder to ProductRichTextDisposeResult, whose
 * result runs when this composable leaves composition.
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
private fun ProductRichText(html: String) {
    val webView: MutableState<WebView?> = remember { mutableStateOf(null) }
    val isLoading = remember { mutableStateOf(true) }
    DisposableEffect(Unit) { ProductRichTextDisposeResult(webView) }
    AndroidView(
        factory = { context ->
            WebView(context).also { view ->
                view.webViewClient = ProductRichTextWebViewClient(isLoading)
                // Stored right after creation so the dispose step works on the same WebView
                // instance that AndroidView shows.
                webView.value = view
            }
        },
        modifier = Modifier.fillMaxWidth(),
        update = { view -> view.loadDataWithBaseURL(null, html, "text/html", "utf-8", null) },
    )
}

/**
 * Two view models divide the work: ConfirmOrderViewModel loads the product and ShopPaymentManager
 * runs the payment. rememberShopPaymentLauncher receives the manager, its current state and both
 * outcome callbacks, and the launchPay it returns is handed to payProduct when the user taps pay.
 */
@Composable
fun ConfirmOrderRoute(
    productId: Long,
    onBack: () -> Unit,
    onPaymentSuccess: (ShopOrderData) -> Unit,
    onPaymentNotCompleted: (Long) -> Unit,
) {
    val viewModel: ConfirmOrderViewModel = viewModel()
    val paymentManager: ShopPaymentManager = viewModel()
    val state by viewModel.state.collectAsStateWithLifecycle()
    val paymentState by paymentManager.state.collectAsStateWithLifecycle()
    val launchPay = rememberShopPaymentLauncher(paymentManager, paymentState, onPaymentSuccess, onPaymentNotCompleted)
    LaunchedEffect(productId) { viewModel.load(productId) }
    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().background(ShopPage).statusBarsPadding()) {
            CenteredTitleTopBar(title = "确认订单", onBackClick = onBack, titleColor = ShopText, backgroundColor = Color.White)
            val product = state.product
            if (product == null) {
                // When the error is set it replaces the loading text. return@Column then leaves
                // the column, so nothing below the top bar is composed until the product exists.
                EmptyText(state.error ?: "加载中…")
                return@Column
            }
            val price = product.priceDisplay()
            Column(
                Modifier.weight(1f).padding(16.dp).fillMaxWidth()
                    .background(Color.White, RoundedCornerShape(12.dp)).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text(product.name.orEmpty(), color = ShopText, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                // The quantity is fixed at 1, matching the 1 passed to payProduct, so the total
                // shown below equals the unit price.
                OrderInfoLine("单价", "¥${price.current}")
                OrderInfoLine("数量", "1")
                OrderInfoLine("支付方式", "微信支付")
            }
            Row(
                Modifier.fillMaxWidth().background(Color.White).padding(16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("合计：", color = ShopText, fontSize = 18.sp)
                Text("¥${price.current}", color = Color(0xFFE53935), fontSize = 20.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.weight(1f))
                // The button is disabled while paymentState.busy is true, so a second tap cannot
                // start another payment while one is running.
                ShopButton("立即支付", enabled = !paymentState.busy) {
                    // Pays with the route's productId, not product.id, so it still runs when the
                    // loaded product has no id.
                    paymentManager.payProduct(productId, 1, launchPay)
                }
            }
        }
        // Drawn last inside the Box, so the loading layer covers the whole page, top bar included.
        ShopPaymentLoading(paymentState)
    }
}

@Composable
internal fun OrderInfoLine(label: String, value: String) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, color = ShopHint, fontSize = 17.sp)
        Text(value, color = ShopText, fontSize = 17.sp)
    }
}

/**
 * order may be null. In that case only the success title and the three outlined navigation buttons
 * show, without product details, the paid amount or the "去使用" button.
 */
@Composable
fun PaymentSuccessRoute(
    orderId: Long,
    order: ShopOrderData?,
    onOpenOrderDetail: () -> Unit,
    onBack: () -> Unit,
    onOpenWebLink: (String, String) -> Unit,
    onOpenFullShopping: () -> Unit,
    onBackToToolbox: () -> Unit,
) {
    val context = LocalContext.current
    Column(
        Modifier.fillMaxSize().background(ShopPage).statusBarsPadding(),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        CenteredTitleTopBar(title = "支付结果", onBackClick = onBack, titleColor = ShopText, backgroundColor = Color.White)
        Spacer(Modifier.height(32.dp))
        Image(painterResource(R.drawable.toolbox_payment_success), null, Modifier.size(96.dp))
        Spacer(Modifier.height(16.dp))
        Text("支付成功", color = ShopText, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        order?.let {
            Spacer(Modifier.height(8.dp))
            Text(it.productName.orEmpty(), color = ShopText, fontSize = 18.sp)
            // payMoney is shown exactly as received, with no formatting applied.
            it.payMoney?.let { money -> Text("实付 ¥$money", color = ShopHint, fontSize = 17.sp) }
            it.entitlementText?.takeIf { text -> text.isNotBlank() }?.let { text ->
                Text(text, color = ShopHint, fontSize = 16.sp)
            }
        }
        Spacer(Modifier.height(24.dp))
        Column(Modifier.padding(horizontal = 32.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            if (order != null) {
                // Opens the purchased service through ShopServiceLauncher, passing the order
                // itself and the "payment_success" source string.
                ShopWideButton("去使用") {
                    ShopServiceLauncher.open(context, order, onOpenWebLink, "payment_success")
                }
            }
            ShopWideButton("查看订单", outlined = true, onClick = onOpenOrderDetail)
            ShopWideButton("全部订单", outlined = true, onClick = onOpenFullShopping)
            ShopWideButton("返回百宝箱", outlined = true, onClick = onBackToToolbox)
        }
    }
}

/**
 * The full-width Box only centres the button; the button itself keeps the width of its text.
 */
@Composable
private fun ShopWideButton(text: String, outlined: Boolean = false, onClick: () -> Unit) {
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        ShopButton(text, outlined = outlined, onClick = onClick)
    }
}
