/*
 * Builds the AI family guide flow in Jetpack Compose: a landing page with a create button, then a
 * consent dialog, then a bottom-sheet purchase dialog that starts payment. AiFamilyGuideRoute owns
 * the flow. It keeps the two dialog flags in saveable local state, reads everything else from
 * AiFamilyGuideViewModel, and passes plain values and lambdas to the stateless
 * AiFamilyGuideScreen. Control moves in a fixed order: create opens consent, accepting swaps
 * consent for purchase, and purchase asks the view model to create an order and hand pay params to
 * WeChatPayManager. Pay callbacks go back into the view model, and its purchaseConfirmed flag
 * closes both dialogs and calls onPurchaseConfirmed. aiFamilyPurchasePrice picks the price the
 * sheet shows.
 */
package com.brinobex.elderly.general.ui.aifamily.view

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.blankj.utilcode.util.ToastUtils
import com.brinobex.elderly.general.R
import com.brinobex.elderly.general.api.ElderV7FamilyProductResponse
import com.brinobex.elderly.general.api.Product
import com.brinobex.elderly.general.pay.WeChatPayManager
import com.brinobex.elderly.general.ui.aifamily.component.AiFamilyConsentDialog
import com.brinobex.elderly.general.ui.aifamily.logic.AiFamilyGuideViewModel
import com.brinobex.elderly.general.ui.common.ApplyPageSystemBars
import com.brinobex.elderly.general.ui.common.darkVisualPageSystemBars
import com.brinobex.elderly.general.ui.theme.ElderlyGeneralTheme

/**
 * Stateful entry point for the guide page. It bridges the view model, the shared WeChatPayManager
 * callback stream and navigation callbacks, and it is the only place where the dialog flags
 * change.
 */
@Composable
fun AiFamilyGuideRoute(
    onClose: () -> Unit,
    onPurchaseConfirmed: () -> Unit,
    onOpenAgreementPage: () -> Unit,
) {
    ApplyPageSystemBars(darkVisualPageSystemBars())
    // Both flags use rememberSaveable, so an open dialog stays open across configuration changes;
    // they live here, not in the view model, because only this composable's lambdas change them.
    var showConsentDialog by rememberSaveable { mutableStateOf(false) }
    var showPurchaseDialog by rememberSaveable { mutableStateOf(false) }
    val viewModel: AiFamilyGuideViewModel = viewModel()
    val uiState by viewModel.state.collectAsStateWithLifecycle()
    val context = LocalContext.current

    // Keyed on Unit, so one collector runs for as long as this route is in composition.
    // lastVersion is seeded from the callback's current value so an event left over from an
    // earlier payment is ignored. Example: if the callback already holds version 3, a first
    // emission of version 3 is skipped and a later version 4 reaches onPayOutcome. A repeated
    // emission of the same version is also dropped.
    LaunchedEffect(Unit) {
        var lastVersion = WeChatPayManager.callback.value?.version ?: 0L
        WeChatPayManager.callback.collect { event ->
            if (event == null || event.version == lastVersion) return@collect
            lastVersion = event.version
            viewModel.onPayOutcome(event.outcome)
        }
    }

    // Restarts whenever the message changes; consumeMessage is called right after the toast so the
    // view model can clear it and each message is shown once.
    LaunchedEffect(uiState.message) {
        uiState.message?.let { message ->
            ToastUtils.showShort(message)
            viewModel.consumeMessage()
        }
    }

    // Both dialogs are closed and the result is consumed before navigating, so the flag is already
    // reset if this route is composed again; onPurchaseConfirmed runs last.
    LaunchedEffect(uiState.purchaseConfirmed) {
        if (uiState.purchaseConfirmed) {
            showPurchaseDialog = false
            showConsentDialog = false
            viewModel.consumePurchaseResult()
            onPurchaseConfirmed()
        }
    }

    // Enabled only while a dialog is open, so back closes every dialog in one press; with no
    // dialog open, back passes to the next handler, as usual.
    BackHandler(enabled = showPurchaseDialog || showConsentDialog) {
        showPurchaseDialog = false
        showConsentDialog = false
    }

    // onConsentAccepted closes consent and opens purchase in the same step, so the two never
    // depend on each other. onPurchaseClick passes createOrderAndPay a lambda that receives the
    // pay params and starts payment with the captured context.
    AiFamilyGuideScreen(
        familyProduct = uiState.familyProduct,
        purchaseBusy = uiState.purchaseBusy,
        showPurchaseDialog = showPurchaseDialog,
        showConsentDialog = showConsentDialog,
        onClose = onClose,
        onCreateClick = { showConsentDialog = true },
        onConsentAccepted = {
            showConsentDialog = false
            showPurchaseDialog = true
        },
        onDismissConsent = { showConsentDialog = false },
        onOpenAgreementPage = onOpenAgreementPage,
        onDismissDialog = { showPurchaseDialog = false },
        onPurchaseClick = {
            viewModel.createOrderAndPay { params ->
                WeChatPayManager.pay(context, params)
            }
        },
        modifier = Modifier.fillMaxSize(),
    )
}

/**
 * Stateless layout. Every flag and callback is hoisted, which is why previews can call it with
 * fixed values.
 */
@Composable
fun AiFamilyGuideScreen(
    showConsentDialog: Boolean,
    showPurchaseDialog: Boolean,
    familyProduct: ElderV7FamilyProductResponse?,
    purchaseBusy: Boolean,
    onClose: () -> Unit,
    onCreateClick: () -> Unit,
    onConsentAccepted: () -> Unit,
    onDismissConsent: () -> Unit,
    onOpenAgreementPage: () -> Unit,
    onDismissDialog: () -> Unit,
    onPurchaseClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Remembered so each no-ripple clickable (indication = null) keeps the same interaction source
    // across recompositions.
    val closeInteractionSource = remember { MutableInteractionSource() }
    val primaryButtonInteractionSource = remember { MutableInteractionSource() }

    // Children are drawn in order, so the background comes first and the dialogs are added last to
    // sit on top of the page and its buttons.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color.White),
    ) {
        Image(
            painter = painterResource(R.drawable.ic_afb_bg),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )

        // Title block is placed by a fixed 83dp top offset rather than by measuring the status
        // bar.
        Column(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .fillMaxWidth()
                .padding(horizontal = 24.dp)
                .padding(top = 83.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = stringResource(R.string.afb_title),
                color = Color(0xFF1E1E1E),
                fontSize = 38.sp,
                lineHeight = 42.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
            )
            Text(
                text = stringResource(R.string.afb_title_below),
                color = Color(0xFF1E1E1E),
                fontSize = 38.sp,
                lineHeight = 42.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
            )
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                text = stringResource(R.string.afb_subtitle),
                color = Color(0xFF1E1E1E),
                fontSize = 20.sp,
                lineHeight = 28.sp,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center,
            )
        }

        // Card image uses its own fixed 268dp offset and fixed size, independent of how tall the
        // title column ends up.
        Image(
            painter = painterResource(R.drawable.ic_afb_card_family),
            contentDescription = null,
            modifier = Modifier
                .align(Alignment.TopCenter)
                .padding(top = 268.dp)
                .size(width = 327.dp, height = 426.dp),
        )

        // 52dp image used as the close touch target in the top end corner.
        Image(
            painter = painterResource(R.drawable.ic_guide_close),
            contentDescription = stringResource(R.string.afb_close),
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(top = 49.dp, end = 17.dp)
                .size(52.dp)
                .clickable(
                    interactionSource = closeInteractionSource,
                    indication = null,
                    onClick = onClose,
                ),
        )

        // navigationBarsPadding comes before the 15dp bottom padding, so the button sits 15dp
        // above the navigation bar inset rather than inside it.
        Box(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(horizontal = 24.dp)
                .padding(bottom = 15.dp)
                .height(56.dp)
                .background(
                    brush = AfbButtonBrush,
                    shape = RoundedCornerShape(36.dp),
                )
                .clickable(
                    interactionSource = primaryButtonInteractionSource,
                    indication = null,
                    onClick = onCreateClick,
                ),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = stringResource(R.string.afb_create),
                color = Color.White,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 0.36.sp,
            )
        }

        // Purchase dialog is emitted before the consent dialog, so if both flags were true the
        // consent dialog would be drawn above it.
        if (showPurchaseDialog) {
            AiFamilyPurchaseDialog(
                familyProduct = familyProduct,
                purchaseBusy = purchaseBusy,
                onClose = onDismissDialog,
                onPurchaseClick = onPurchaseClick,
            )
        }

        if (showConsentDialog) {
            AiFamilyConsentDialog(
                onAgree = onConsentAccepted,
                onDismiss = onDismissConsent,
                onAgreementClick = onOpenAgreementPage,
            )
        }
    }
}

/**
 * Full-screen dimmed backdrop holding a bottom sheet that slides in, showing the product price,
 * package text and a buy button. It only reports onClose and onPurchaseClick; closing is decided
 * by the caller removing it.
 */
@Composable
fun AiFamilyPurchaseDialog(
    familyProduct: ElderV7FamilyProductResponse?,
    purchaseBusy: Boolean,
    onClose: () -> Unit,
    onPurchaseClick: () -> Unit,
) {
    val backdropInteractionSource = remember { MutableInteractionSource() }
    val dialogInteractionSource = remember { MutableInteractionSource() }
    val closeInteractionSource = remember { MutableInteractionSource() }
    val purchaseButtonInteractionSource = remember { MutableInteractionSource() }
    // Starts false and is flipped to true in the effect below, so AnimatedVisibility sees a change
    // and plays the enter animation on first show; starting at true would show the sheet with no
    // animation.
    val visibleState = remember { MutableTransitionState(initialState = false) }

    LaunchedEffect(Unit) {
        visibleState.targetState = true
    }

    // Only the top corners are rounded because the sheet is anchored to the bottom edge.
    val sheetShape = RoundedCornerShape(topStart = 18.dp, topEnd = 18.dp)
    val product = familyProduct?.product

    // The backdrop's no-op clickable swallows taps so they don't reach the page buttons
    // underneath; tapping outside the sheet does not dismiss it.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.5f))
            .clickable(
                interactionSource = backdropInteractionSource,
                indication = null,
                onClick = {},
            ),
    ) {
        // initialOffsetY = { it } starts the sheet one full height below its final spot; the 180ms
        // fade finishes before the 300ms slide.
        AnimatedVisibility(
            visibleState = visibleState,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth(),
            enter = slideInVertically(
                animationSpec = tween(300),
                initialOffsetY = { it },
            ) + fadeIn(animationSpec = tween(180)),
        ) {
            // Background is applied before navigationBarsPadding so the gradient reaches under the
            // navigation bar. The no-op clickable keeps taps inside the sheet from counting as
            // backdrop taps, and it comes before the inner padding so the whole sheet area is
            // covered.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(
                        brush = AfbPanelBrush,
                        shape = sheetShape,
                    )
                    .navigationBarsPadding()
                    .clickable(
                        interactionSource = dialogInteractionSource,
                        indication = null,
                        onClick = {},
                    )
                    .padding(horizontal = 16.dp)
                    .padding(bottom = 16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Fixed 62dp header row; the title and the round close button are positioned in it
                // by top offsets.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(62.dp),
                ) {
                    Text(
                        text = stringResource(R.string.afb_service_title),
                        modifier = Modifier
                            .align(Alignment.TopStart)
                            .padding(start = 7.dp, top = 26.dp),
                        color = Color(0xFF1E1E1E),
                        fontSize = 18.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Box(
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .padding(top = 24.dp, end = 7.dp)
                            .size(24.dp)
                            .background(color = Color.White, shape = CircleShape)
                            .clickable(
                                interactionSource = closeInteractionSource,
                                indication = null,
                                onClick = onClose,
                            ),
                        contentAlignment = Alignment.Center,
                    ) {
                        Image(
                            painter = painterResource(R.drawable.ic_guide_close),
                            contentDescription = null,
                            modifier = Modifier
                                .fillMaxSize()
                                .clip(CircleShape),
                        )
                    }
                }

                Image(
                    painter = painterResource(R.drawable.ic_afb_dialog_card),
                    contentDescription = null,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(215.dp)
                        .clip(RoundedCornerShape(16.dp)),
                    contentScale = ContentScale.Crop,
                )

                Spacer(modifier = Modifier.height(24.dp))

                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 4.dp),
                ) {
                    // The 52dp end padding keeps text clear of the 52dp arrow image placed at
                    // TopEnd in the same Box.
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(end = 52.dp),
                    ) {
                        // Three cases. With no product loaded, a fixed placeholder string is
                        // shown. If originalPrice is null or blank, the value is null and the
                        // strikethrough price is hidden. Otherwise originalPrice is put into the
                        // format string; for example "¥ 399" is formatted as given.
                        val originalPriceText = when {
                            product == null -> stringResource(R.string.afb_original_price)
                            product.originalPrice.isNullOrBlank() -> null
                            else -> stringResource(
                                R.string.afb_original_price_format,
                                product.originalPrice,
                            )
                        }
                        // Uses the nullable-receiver helper below, so a missing product and a
                        // product with no usable price both fall back to the plain afb_price
                        // string.
                        val priceText = product.aiFamilyPurchasePrice()?.let { price ->
                            stringResource(R.string.afb_price_format, price)
                        } ?: stringResource(R.string.afb_price)

                        Row(
                            verticalAlignment = Alignment.Top,
                            horizontalArrangement = Arrangement.Start,
                        ) {
                            Text(
                                text = priceText,
                                color = AfbPriceColor,
                                fontSize = 32.sp,
                                lineHeight = 28.sp,
                                fontWeight = FontWeight.SemiBold,
                            )
                            // Spacer and strikethrough text are added together only when there is
                            // an original price, so no gap is left when it is hidden.
                            if (originalPriceText != null) {
                                Spacer(modifier = Modifier.width(12.dp))
                                Text(
                                    text = originalPriceText,
                                    modifier = Modifier.padding(top = 7.dp),
                                    color = AfbPriceColor,
                                    fontSize = 14.sp,
                                    lineHeight = 28.sp,
                                    fontWeight = FontWeight.SemiBold,
                                    textDecoration = TextDecoration.LineThrough,
                                )
                            }
                        }

                        Spacer(modifier = Modifier.height(18.dp))
                        Text(
                            text = stringResource(R.string.afb_package_name),
                            color = Color(0xFF1E1E1E),
                            fontSize = 28.sp,
                            lineHeight = 28.sp,
                            fontWeight = FontWeight.Medium,
                        )
                        Spacer(modifier = Modifier.height(12.dp))
                        Text(
                            text = stringResource(R.string.afb_package_desc),
                            color = Color(0xFF6E6C6A),
                            fontSize = 18.sp,
                            lineHeight = 28.sp,
                        )
                    }
                    Image(
                        painter = painterResource(R.drawable.ic_arrow_right),
                        contentDescription = null,
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .padding(top = 48.dp)
                            .size(52.dp),
                    )
                }

                Spacer(modifier = Modifier.height(39.dp))

                // enabled = !purchaseBusy turns the buy button off while the view model reports a
                // purchase in progress, so repeated taps cannot start a second order.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 8.dp)
                        .height(56.dp)
                        .background(
                            brush = AfbButtonBrush,
                            shape = RoundedCornerShape(36.dp),
                        )
                        .clickable(
                            interactionSource = purchaseButtonInteractionSource,
                            indication = null,
                            enabled = !purchaseBusy,
                            onClick = onPurchaseClick,
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = stringResource(R.string.afb_buy_now),
                        color = Color.White,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 0.36.sp,
                    )
                }
            }
        }
    }
}

/**
 * Shared by the page's create button and the sheet's buy button so both use the same orange
 * gradient.
 */
private val AfbButtonBrush = Brush.horizontalGradient(
    colors = listOf(
        Color(0xFFFFB967),
        Color(0xFFFF8844),
    ),
)

/**
 * Color stops are fractions of the sheet height. The top color fades to white by 0.7676, and
 * everything below stays white.
 */
private val AfbPanelBrush = Brush.verticalGradient(
    0f to Color(0xFFFFCE5C),
    0.7676f to Color(0xFFFFFFFF),
)

/**
 * Used for both the current and the strikethrough price.
 */
private val AfbPriceColor = Color(0xFFFF5448)

/**
 * Returns the price to display, or null. The trimmed onlineDiscountPrice wins unless it is empty
 * or exactly "0.00"; otherwise the trimmed price is used if non-empty. Examples:
 * onlineDiscountPrice " 99 " gives "99"; "0.00" with price "199" gives "199"; a null receiver or
 * both fields blank gives null. The zero check is an exact string match after trimming.
 */
fun Product?.aiFamilyPurchasePrice(): String? {
    val onlinePrice = this?.onlineDiscountPrice?.trim()
    if (!onlinePrice.isNullOrEmpty() && onlinePrice != "0.00") {
        return onlinePrice
    }
    val price = this?.price?.trim()
    return price?.takeIf { it.isNotEmpty() }
}

/**
 * Landing page preview with both dialogs hidden; the product passed in only matters once the
 * purchase dialog is shown.
 */
@Preview(showBackground = true, showSystemUi = true)
@Composable
private fun AiFamilyGuidePreview() {
    ElderlyGeneralTheme {
        AiFamilyGuideScreen(
            showConsentDialog = false,
            showPurchaseDialog = false,
            familyProduct = ElderV7FamilyProductResponse(
                product = Product(
                    id = 1,
                    name = "AI 家庭护理服务",
                    price = "¥ 199",
                    originalPrice = "¥ 399",
                ),
            ),
            purchaseBusy = false,
            onClose = {},
            onCreateClick = {},
            onConsentAccepted = {},
            onDismissConsent = {},
            onOpenAgreementPage = {},
            onDismissDialog = {},
            onPurchaseClick = {},
        )
    }
}

/**
 * Previews the purchase sheet alone with sample prices. originalPrice is set, so the strikethrough
 * branch shows.
 */
@Preview(showSystemUi = true)
@Composable
private fun AiFamilyGuidePurchaseDialogPreview() {
    ElderlyGeneralTheme {
        AiFamilyPurchaseDialog(
            familyProduct = ElderV7FamilyProductResponse(
                product = Product(
                    id = 1,
                    name = "AI 家庭护理服务",
                    price = "¥ 199",
                    originalPrice = "¥ 399",
                ),
            ),
            purchaseBusy = false,
            onClose = {},
            onPurchaseClick = {},
        )
    }
}

/**
 * Previews the consent dialog with no-op callbacks.
 */
@Preview(showSystemUi = true)
@Composable
private fun AiFamilyGuideConsentDialogPreview() {
    ElderlyGeneralTheme {
        AiFamilyConsentDialog(
            onDismiss = {},
            onAgree = {},
            onAgreementClick = {},
        )
    }
}
