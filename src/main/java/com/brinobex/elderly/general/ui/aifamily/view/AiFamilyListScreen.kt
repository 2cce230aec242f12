/*
 * Renders the AI family list page and runs the create flow that starts from it. AiFamilyRoute
 * subscribes to a list view model and a purchase view model, shows their one-shot messages as
 * toasts, and owns two dialog flags. The create entry opens the consent dialog, agreeing opens the
 * purchase dialog, and a confirmed purchase closes both and emits StartCreationAfterPurchase.
 * AiFamilyListScreen takes only plain data and callbacks, splits roles by roleFlag into one elder
 * card and a list of family role cards, and ends with a create entry card. The private composables
 * below are layout pieces that share the color and shadow constants at the top.
 */package com.brinobex.elderly.general.ui.aifamily.view

import android.app.Activity
import android.graphics.BlurMaskFilter
import android.graphics.Paint
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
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
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.blankj.utilcode.util.ToastUtils
import com.brinobex.elderly.general.R
import com.brinobex.elderly.general.api.ElderV7FamilyRoleItem
import com.brinobex.elderly.general.api.ElderV7FamilyRolesResponse
import com.brinobex.elderly.general.app.rememberAppSketch
import com.brinobex.elderly.general.pay.WeChatPayManager
import com.brinobex.elderly.general.ui.aifamily.component.AiFamilyConsentDialog
import com.brinobex.elderly.general.ui.aifamily.logic.AiFamilyGuideViewModel
import com.brinobex.elderly.general.ui.aifamily.logic.AiFamilyListViewModel
import com.brinobex.elderly.general.ui.common.ApplyPageSystemBars
import com.brinobex.elderly.general.ui.common.lightBottomPageSystemBars
import com.brinobex.elderly.general.ui.theme.ElderlyGeneralTheme
import com.github.panpf.sketch.AsyncImage
import com.github.panpf.sketch.request.ImageRequest

/**
 * Page background. It is also converted to ARGB for the system bars, and it has the same value as
 * the card background, so cards stand out only through their shadows.
 */
private val AiFamilyListBackground = Color(0xFFFFFCF9)

private val AiFamilyCardBackground = Color(0xFFFFFCF9)
private val AiFamilyPrimaryText = Color(0xFF292325)
private val AiFamilyBodyText = Color(0xFF625653)
private val AiFamilySecondaryText = Color(0xFF8A8A8A)
private val AiFamilyAgeFallback = Color(0xFFFF8D28)
private val AiFamilyAgeFallbackBackground = Color(0x54FFCC00)
private val AiFamilyRelationFallback = Color(0xFFFF2D55)
private val AiFamilyRelationFallbackBackground = Color(0x54FF2D55)
/**
 * Left-to-right gradient painted behind the elder card's chat button, since a Material Button
 * container only takes a solid color.
 */
private val AiFamilyButtonBrush = Brush.horizontalGradient(listOf(Color(0xFFFFB966), Color(0xFFFF8844)))
/**
 * Used as both the ambient and spot shadow color on every card, so all cards cast the same tinted
 * shadow.
 */
private val AiFamilyCardShadowColor = Color(0x1C805B47)
private val AiFamilyCardShadowOffsetY = 5.dp
/**
 * Passed as the elevation of the shadow modifier on the create entry card, which gives it a
 * softer, wider shadow than the role cards.
 */
private val AiFamilyEntryShadowBlur = 14.dp
private val AiFamilyRoleShadowBlur = 7.dp
private const val AI_FAMILY_MISSING_VOICE_ID = "voice_id"

/** AI 家庭列表路由层，负责页面状态订阅、系统栏、Toast、返回处理和弹窗协调。 */
@Composable
fun AiFamilyRoute(
    onBackClick: () -> Unit,
    onCustomerServiceClick: () -> Unit,
    onOpenAgreementPage: () -> Unit,
    onStartAction: (AiFamilyStartAction) -> Unit,
    onChatClick: (Long) -> Unit,
    viewModel: AiFamilyListViewModel = viewModel(),
    purchaseViewModel: AiFamilyGuideViewModel = viewModel()
) {
    // Colors the system bars with the page background so the bars blend into the list.
    ApplyPageSystemBars(lightBottomPageSystemBars(AiFamilyListBackground.toArgb(), true))
    val state by viewModel.state.collectAsStateWithLifecycle()
    val purchaseState by purchaseViewModel.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // rememberSaveable keeps the dialog flags across configuration changes, so an open consent or
    // purchase dialog reappears after a rotation.
    var showConsentDialog by rememberSaveable { mutableStateOf(false) }
    var showPurchaseDialog by rememberSaveable { mutableStateOf(false) }

    // Runs onPageResumed on every resume, including the first. onPauseOrDispose is required by
    // LifecycleResumeEffect and has nothing to undo here.
    LifecycleResumeEffect(viewModel) {
        viewModel.onPageResumed()
        onPauseOrDispose {}
    }

    // Keyed on the message text, so the effect reruns whenever it changes. Each non-null message
    // is toasted once and then handed back through consumeMessage.
    LaunchedEffect(state.message) {
        state.message?.let {
            ToastUtils.showShort(it)
            viewModel.consumeMessage()
        }
    }

    // Keyed on Unit, so collection of the shared payment callbacks starts once and lasts as long
    // as this composable.
    LaunchedEffect(Unit) {
        // Records the version already held when collection starts, so a stale callback from an
        // earlier purchase is not replayed. For example, if version 3 is held, a first delivery of
        // 3 is skipped and a later 4 is forwarded and becomes the new baseline.
        var lastVersion = WeChatPayManager.callback.value?.version ?: 0L
        WeChatPayManager.callback.collect {
            if (it != null && it.version != lastVersion) {
                lastVersion = it.version
                purchaseViewModel.onPayOutcome(it.outcome)
            }
        }
    }
    // Mirrors the list message effect above for the purchase view model's messages.
    LaunchedEffect(purchaseState.message) {
        purchaseState.message?.let {
            ToastUtils.showShort(it)
            purchaseViewModel.consumeMessage()
        }
    }
    // purchaseConfirmed is nullable, so only an explicit true acts. Both dialogs are closed and
    // the result is consumed before the start action fires, so the confirmation is handled once
    // and no dialog lingers over the next screen.
    LaunchedEffect(purchaseState.purchaseConfirmed) {
        if (purchaseState.purchaseConfirmed == true) {
            showConsentDialog = false
            showPurchaseDialog = false
            purchaseViewModel.consumePurchaseResult()
            onStartAction(AiFamilyStartAction.StartCreationAfterPurchase)
        }
    }

    // Enabled only while a dialog is showing, so back closes the dialogs instead of leaving the
    // page. When no dialog is open, back falls through to other handlers.
    BackHandler(enabled = showConsentDialog || showPurchaseDialog) {
        showConsentDialog = false
        showPurchaseDialog = false
    }

    // Only the list view model reaches the screen. Refresh reloads with refresh = true, and a
    // draft click is wrapped as a ContinueDraft action.
    AiFamilyListScreen(
        data = state.data,
        isLoading = state.isLoading,
        onRefresh = { viewModel.load(forceRefresh = true) },
        onBackClick = onBackClick,
        onCustomerServiceClick = onCustomerServiceClick,
        onContinueDraftClick = { item -> onStartAction(AiFamilyStartAction.ContinueDraft(item)) },
        onStartNewClick = { showConsentDialog = true },
        onChatClick = onChatClick
    )

    // First step of creation: agreeing swaps this dialog for the purchase dialog, while dismissing
    // ends the flow.
    if (showConsentDialog) {
        AiFamilyConsentDialog(
            onAgree = {
                showConsentDialog = false
                showPurchaseDialog = true
            },
            onDismiss = { showConsentDialog = false },
            onAgreementClick = onOpenAgreementPage
        )
    }

    // The product and busy flag come from the purchase view model's state. Success is not handled
    // here; it arrives through the payment callback and the purchaseConfirmed effect.
    if (showPurchaseDialog) {
        AiFamilyPurchaseDialog(
            familyProduct = purchaseState.familyProduct,
            purchaseBusy = purchaseState.purchaseBusy,
            onClose = { showPurchaseDialog = false },
            onPurchaseClick = {
                purchaseViewModel.createOrderAndPay { WeChatPayManager.pay(context, it) }
            }
        )
    }
}

/**
 * The caller-supplied modifier applies only to the outer Box; onChatClick receives the chosen
 * role's id as a Long.
 */
@Composable
fun AiFamilyListScreen(
    data: ElderV7FamilyRolesResponse?,
    isLoading: Boolean,
    onRefresh: () -> Unit,
    onBackClick: () -> Unit,
    onCustomerServiceClick: () -> Unit,
    onContinueDraftClick: (ElderV7FamilyRoleItem) -> Unit,
    onStartNewClick: () -> Unit,
    onChatClick: (roleId: Long) -> Unit,
    modifier: Modifier = Modifier
) {
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(AiFamilyListBackground),
        contentAlignment = Alignment.TopStart
    ) {
        // The image is decorative, so contentDescription is null; Crop fills the whole screen
        // while keeping the aspect ratio, trimming whichever edges overflow.
        Image(
            painter = painterResource(R.drawable.ai_family_list_background),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )
        // statusBarsPadding applies only to this column, so the background image still draws
        // behind the status bar while the header sits below it.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            AiFamilyListHeader(
                onBackClick = onBackClick,
                onCustomerServiceClick = onCustomerServiceClick
            )
            // weight(1f) gives the list area all the height left after the header, which keeps the
            // pull-to-refresh box bounded.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                contentAlignment = Alignment.TopStart
            ) {
                // The refresh spinner only shows once data exists; the first load uses the centred indicator.
                PullToRefreshBox(
                    isRefreshing = isLoading && data != null,
                    onRefresh = onRefresh,
                    modifier = Modifier.fillMaxSize()
                ) {
                    // The choice rests only on data being null, not on isLoading, so the spinner
                    // shows whenever no response exists.
                    if (data == null) {
                        Box(
                            modifier = Modifier.fillMaxSize(),
                            contentAlignment = Alignment.TopStart
                        ) {
                            CircularProgressIndicator(
                                modifier = Modifier.align(Alignment.Center).size(32.dp),
                                color = Color(0xFFFF8844)
                            )
                        }
                    } else {
                        // Once a response exists, the list stays on screen during later refreshes,
                        // and only the pull indicator shows progress.
                        AiFamilyListContent(
                            response = data,
                            onContinueDraftClick = onContinueDraftClick,
                            onStartNewClick = onStartNewClick,
                            onChatClick = onChatClick
                        )
                    }
                }
            }
        }
    }
}

// AI family list screen: the header bar with its back and customer-service
// icons, and the list body with its empty state, create entry and the
// unfinished and completed family role rows.
@Composable
private fun AiFamilyListHeader(
    onBackClick: () -> Unit,
    onCustomerServiceClick: () -> Unit
) {
    // The 56dp bar layers three children with Box alignment, so the title stays centred however
    // wide the side icons are.
    Box(modifier = Modifier.fillMaxWidth().height(56.dp)) {
        // The 44dp clickable box gives the 9x18dp back arrow a much larger touch target.
        Box(
            modifier = Modifier
                .align(Alignment.CenterStart)
                .size(44.dp)
                .clickable(onClick = onBackClick),
            contentAlignment = Alignment.Center
        ) {
            Image(
                painter = painterResource(R.drawable.ic_ai_family_back),
                contentDescription = stringResource(R.string.afb_back),
                modifier = Modifier.size(width = 9.dp, height = 18.dp)
            )
        }
        Text(
            text = stringResource(R.string.ai_family_title),
            modifier = Modifier.align(Alignment.Center),
            color = Color(0xFF1E1E1E),
            fontSize = 20.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 28.sp
        )
        // Because clickable comes after padding and size, only the 26dp image responds to taps and
        // the 10dp end padding does not.
        Image(
            painter = painterResource(R.drawable.ai_family_list_header_avatar),
            contentDescription = stringResource(R.string.afb_customer_service_image),
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .padding(end = 10.dp)
                .size(26.dp)
                .clickable(onClick = onCustomerServiceClick)
        )
    }
}

/**
 * Chooses between the empty state and the populated list, and sends draft, create and chat clicks
 * to the caller's lambdas.
 */
@Composable
private fun AiFamilyListContent(
    response: ElderV7FamilyRolesResponse,
    onContinueDraftClick: (ElderV7FamilyRoleItem) -> Unit,
    onStartNewClick: () -> Unit,
    onChatClick: (Long) -> Unit
) {
    // A null item list is treated as empty, so both filters and the empty check work without null
    // checks.
    val items = response.items.orEmpty()
    // A row counts as a draft only if it is incomplete and has a positive id. A null id counts as
    // 0, so an incomplete item with a null or non-positive id appears in neither group.
    val unfinishedItems = items.filter { item ->
        !isAiFamilyItemComplete(item) && (item.id ?: 0L) > 0L
    }
    // Completed rows are not filtered by id, so a completed item with a null id still shows, using
    // the index-based key below.
    val completedItems = items.filter(::isAiFamilyItemComplete)
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .navigationBarsPadding(),
        contentPadding = PaddingValues(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // The empty state needs both no items and a flag that is not false. With no items and
        // empty == false, the list shows only the create card.
        if (items.isEmpty() && response.empty != false) {
            // fillParentMaxHeight stretches the empty content to the LazyColumn's viewport height.
            item(key = "empty-ai-family") {
                AiFamilyEmptyContent(
                    onStartNewClick = onStartNewClick,
                    modifier = Modifier
                        .fillParentMaxHeight()
                        .fillMaxWidth()
                )
            }
        } else {
            item(key = "create-ai-family") {
                AiFamilyEntryCard(
                    title = stringResource(R.string.ai_family_new_member),
                    description = stringResource(R.string.ai_family_new_member_description),
                    action = stringResource(R.string.ai_family_start),
                    onClick = onStartNewClick
                )
            }
            // Rows are keyed by id so they keep their state when the list changes. The fallback
            // key's prefix differs from the completed group's, so index-based keys from the two
            // groups do not clash.
            itemsIndexed(
                items = unfinishedItems,
                key = { index, item -> item.id ?: "unfinished-family-$index" }
            ) { _, item ->
                AiFamilyUnfinishedCard(
                    item = item,
                    onClick = { onContinueDraftClick(item) }
                )
            }
            // Completed rows come after drafts and keep the response's order.
            itemsIndexed(
                items = completedItems,
                key = { index, item -> item.id ?: "family-role-$index" }
            ) { _, item ->
                AiFamilyRoleCard(
                    item = item,
                    onChatClick = onChatClick
                )
            }
        }
    }
}

// Empty-state content: a card that starts a new member, and a guide text placed
// at two thirds of the available height.
@Composable
private fun AiFamilyEmptyContent(
    onStartNewClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // BoxWithConstraints supplies maxHeight for the text's offset, so the box needs a bounded
    // height from its modifier.
    BoxWithConstraints(modifier = modifier) {
        // Padding covers only start, top and end, so the card's height is just that of its
        // content.
        AiFamilyEntryCard(
            title = stringResource(R.string.ai_family_new_member),
            description = stringResource(R.string.ai_family_new_member_description),
            action = stringResource(R.string.ai_family_start),
            onClick = onStartNewClick,
            modifier = Modifier
                .align(Alignment.TopCenter)
                .padding(start = 16.dp, top = 16.dp, end = 16.dp),
        )

        // The offset is 66% of the box height: with maxHeight 600 dp the text's top sits at 396
        // dp, and a card taller than that would overlap it.
        Text(
            text = stringResource(R.string.ai_family_empty_guide),
            modifier = Modifier
                .align(Alignment.TopCenter)
                .offset(y = maxHeight * 0.66f)
                .padding(horizontal = 48.dp),
            color = Color(0xCC8A8A8A),
            fontSize = 28.sp,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
            lineHeight = 34.sp,
        )
    }
}

@Composable
private fun AiFamilyEntryCard(
    title: String,
    description: String,
    action: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Order matters here: clip only affects the modifiers after it, so aiFamilyCardShadow's
    // drawing is not cut at the 24dp corners, while background, border and click ripple are.
    // Because padding comes after clickable, the whole 151dp card is tappable.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .height(151.dp)
            .aiFamilyCardShadow(
                cornerRadius = 24.dp,
                offsetY = AiFamilyCardShadowOffsetY,
                blurRadius = AiFamilyEntryShadowBlur,
                color = AiFamilyCardShadowColor
            )
            .clip(RoundedCornerShape(24.dp))
            .background(AiFamilyCardBackground)
            .border(1.5.dp, Color.White, RoundedCornerShape(24.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 18.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = title,
                color = AiFamilyPrimaryText,
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                lineHeight = 32.sp
            )
            Text(
                text = description,
                color = AiFamilyBodyText,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                lineHeight = 28.sp
            )
            // This pill is a plain Box and is not clickable itself, so taps go to the card's
            // onClick. widthIn before fillMaxWidth caps the fill: with 400dp of content width it
            // stays 300dp, and with 250dp it takes all 250dp.
            Box(
                modifier = Modifier
                    .widthIn(max = 300.dp)
                    .fillMaxWidth()
                    .height(52.dp)
                    .background(
                        brush = AiFamilyButtonBrush,
                        shape = RoundedCornerShape(36.dp)
                    ),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = action,
                    color = Color.White,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    lineHeight = 32.sp
                )
            }
        }
    }
}

/**
 * Gets its name from aiFamilyUnfinishedDisplayName with the placeholder string resource, passes
 * false where AiFamilyRoleCard passes true, and forwards onClick without any id.
 */
@Composable
fun AiFamilyUnfinishedCard(
    item: ElderV7FamilyRoleItem,
    onClick: () -> Unit
) {
    AiFamilyMemberCard(
        item,
        aiFamilyUnfinishedDisplayName(item, stringResource(R.string.ai_family_name_placeholder)),
        false,
        stringResource(R.string.ai_family_go_complete),
        onClick
    )
}

@Composable
fun AiFamilyRoleCard(
    item: ElderV7FamilyRoleItem,
    onChatClick: (Long) -> Unit
) {
    // Only roles that allow chatting pass their id to the click handler.
    val chatId = item.id.takeIf { item.canChat == true }
    AiFamilyMemberCard(
        item,
        aiFamilyDisplayName(item),
        true,
        stringResource(R.string.ai_family_go_chat),
        remember(chatId, onChatClick) {
            {
                // If canChat is false or null, chatId is null and a tap does nothing. Because
                // remember is keyed on chatId and onChatClick, the same lambda is reused across
                // recompositions until one of them changes.
                chatId?.let(onChatClick)
            }
        }
    )
}

/**
 * Card for one family role; title and action text come from the caller, while the tags, photo
 * state, chat count and red tip are read from the item.
 */
@Composable
private fun AiFamilyMemberCard(
    item: ElderV7FamilyRoleItem,
    title: String,
    showChatCount: Boolean,
    action: String,
    onClick: () -> Unit,
) {
    // Counts only outside chat-count mode; a null profile or a blank photo URL both give false.
    val hasPhoto = !showChatCount && !item.profile?.photoUrl.isNullOrBlank()
    // The red tip is never shown in chat-count mode, whatever shouldShowAiFamilyRedTip returns.
    val showRedTip = !showChatCount && shouldShowAiFamilyRedTip(item)

    // Box lets the red tip image overlay the Row instead of taking a slot in it.
    Box {
        // The shadow comes before clip so it is not cut off, and clickable comes after clip so the
        // ripple keeps the rounded shape. Padding comes last so the whole card is clickable; 151dp
        // minus 15.5dp top and bottom leaves 120dp for content.
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .height(151.dp)
                    .aiFamilyCardShadow(
                        cornerRadius = 24.dp,
                        offsetY = AiFamilyCardShadowOffsetY,
                        blurRadius = AiFamilyRoleShadowBlur,
                        color = AiFamilyCardShadowColor,
                    )
                    .clip(RoundedCornerShape(24.dp))
                    .background(AiFamilyCardBackground)
                    .border(1.5.dp, Color.White, RoundedCornerShape(24.dp))
                    .clickable(onClick = onClick)
                    .padding(start = 14.5.dp, top = 15.5.dp, end = 16.dp, bottom = 15.5.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.Top,
        ) {
            AiFamilyPhotoAvatar(item, showChatCount)
            // In the non-chat layout the column is 117dp high and is centered vertically when
            // there is no photo, so the short content sits mid-card.
            Column(
                modifier =
                    if (showChatCount) {
                        Modifier.weight(1f).fillMaxSize()
                    } else {
                        Modifier.weight(1f).height(117.dp)
                    },
                verticalArrangement = if (!showChatCount && !hasPhoto) Arrangement.Center else Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth().height(32.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The weight lets the title shrink and ellipsize, so the tags that follow keep
                    // their full width.
                    Text(
                        text = title,
                        modifier = Modifier.weight(1f),
                        color = Color.Black,
                        fontSize = 24.sp,
                        fontWeight = FontWeight.Bold,
                        lineHeight = 32.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                    AiFamilyTag(
                        text =
                            aiFamilyAgeLabel(
                                age = item.age,
                                fallback = stringResource(R.string.ai_family_age_label),
                            ),
                        textColor = AiFamilyAgeFallback,
                        backgroundColor = AiFamilyAgeFallbackBackground,
                    )
                    // Trimming makes a whitespace-only relation count as blank, so it gets the
                    // fallback label.
                    val relation = item.relation?.trim().orEmpty()
                    if (relation.isBlank()) {
                        AiFamilyTag(
                            text = stringResource(R.string.ai_family_relation_label),
                            textColor = AiFamilyRelationFallback,
                            backgroundColor = AiFamilyRelationFallbackBackground,
                        )
                    } else {
                        // A relation containing 女 gets the pink pair and any other text gets blue.
                        val isFemale = relation.contains("女")
                        AiFamilyTag(
                            text = relation,
                            textColor = if (isFemale) Color(0xFFFF2D55) else Color(0xFF0088FF),
                            backgroundColor = if (isFemale) Color(0x54FF2D55) else Color(0x400088FF),
                        )
                    }
                }
                if (showChatCount) {
                    Spacer(modifier = Modifier.height(8.dp))
                    Row(
                        modifier = Modifier.height(32.dp),
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Image(
                            painter = painterResource(R.drawable.ai_family_list_chat_icon),
                            contentDescription = null,
                            modifier = Modifier.size(18.dp),
                        )
                        // A null chatCount is shown as 0.
                        Text(
                            text = stringResource(R.string.ai_family_chat_count, item.chatCount ?: 0),
                            color = AiFamilySecondaryText,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Bold,
                            lineHeight = 32.sp,
                            maxLines = 1,
                        )
                    }
                } else if (hasPhoto) {
                    // With a photo, this flexible spacer pushes the action button to the bottom of
                    // the 117dp column.
                    Spacer(modifier = Modifier.weight(1f))
                }
                // This gap is added in every layout, directly above the action button.
                Spacer(modifier = Modifier.height(8.dp))
                AiFamilyMemberAction(text = action, brush = AiFamilyButtonBrush)
            }
        }
        // Placed after the Row so it draws on top, pinned to the Box's top-end corner.
        if (showRedTip) {
            Image(
                painter = painterResource(R.drawable.ic_aifamily_red_tip),
                contentDescription = null,
                modifier = Modifier.align(Alignment.TopEnd),
            )
        }
    }
}

/**
 * Shows an 88×117 rounded card that loads the chosen URL through the app's shared Sketch instance.
 */
@Composable
private fun AiFamilyPhotoAvatar(
    item: ElderV7FamilyRoleItem,
    showFallbackAvatar: Boolean
) {
    val context = LocalContext.current
    val sketch = rememberAppSketch()
    // Prefer the profile photo; the plain avatar is only used when the fallback is shown
    val avatarUrl = item.profile?.photoUrl?.trim().orEmpty()
        .ifBlank {
            if (showFallbackAvatar) item.avatar?.trim().orEmpty() else ""
        }
        .takeIf { it.isNotBlank() }

    // A null URL means neither source had text, so the placeholder card is shown instead of
    // starting an image load.
    if (avatarUrl == null) {
        AiFamilyUnfinishedAvatar()
    } else {
        // The request is rebuilt only when the context or URL changes, so recomposition does not
        // start a new load each time.
        val request = remember(context, avatarUrl) {
            ImageRequest(context, avatarUrl)
        }

        Box(
            modifier = Modifier
                .size(width = 88.dp, height = 117.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(Color(0xFFF7EDE2)),
            contentAlignment = Alignment.Center
        ) {
            // Box draws children in order, so this gendered drawable sits beneath the AsyncImage
            // and stays visible until the image loads or if it fails.
            if (showFallbackAvatar) {
                // A null relation is treated as empty, so it gets the boy drawable.
                val fallbackRes = if ((item.relation ?: "").contains("女")) {
                    R.drawable.ic_afb_girl
                } else {
                    R.drawable.ic_afb_boy
                }
                Image(
                    painter = painterResource(fallbackRes),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
            }
            AsyncImage(
                request = request,
                sketch = sketch,
                contentDescription = aiFamilyDisplayName(item),
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
                filterQuality = FilterQuality.High
            )
        }
    }
}

/**
 * Keeps the same 88×117 size and corner radius as the photo card so list rows stay aligned whether
 * or not a photo exists.
 */
@Composable
private fun AiFamilyUnfinishedAvatar() {
    Box(
        modifier = Modifier
            .size(width = 88.dp, height = 117.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(AiFamilyCardBackground),
        contentAlignment = Alignment.Center
    ) {
        Image(
            painter = painterResource(R.drawable.ai_family_list_avatar_placeholder),
            contentDescription = null,
            modifier = Modifier.size(96.dp)
        )
    }
}

@Composable
private fun AiFamilyTag(
    text: String,
    textColor: Color,
    backgroundColor: Color
) {
    // The fixed 17dp height with a 16sp line height keeps tags uniform, and maxLines 1 stops long
    // text from wrapping.
    Box(
        modifier = Modifier
            .height(17.dp)
            .background(backgroundColor, RoundedCornerShape(4.dp))
            .padding(horizontal = 4.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            color = textColor,
            fontSize = 12.sp,
            lineHeight = 16.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1
        )
    }
}

@Composable
private fun AiFamilyMemberAction(
    text: String,
    brush: Brush,
) {
    // A 36dp radius on a 36dp-tall box gives fully round ends.
    Box(
        modifier = Modifier
            .width(102.dp)
            .height(36.dp)
            .background(brush, RoundedCornerShape(36.dp)),
        contentAlignment = Alignment.Center,
    ) {
        // maxLines = 1 keeps long labels inside the fixed 102dp width.
        Text(text, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold, lineHeight = 32.sp, maxLines = 1)
    }
}

/**
 * BlurMaskFilter belongs to android.graphics, so the shadow is drawn with a native Paint on the
 * native canvas beneath the content.
 */
private fun Modifier.aiFamilyCardShadow(
    cornerRadius: Dp,
    offsetY: Dp,
    blurRadius: Dp,
    color: Color,
): Modifier = drawBehind {
    val canvas = drawContext.canvas.nativeCanvas
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = color.toArgb()
        maskFilter = BlurMaskFilter(blurRadius.toPx(), BlurMaskFilter.Blur.NORMAL)
    }
    val radius = cornerRadius.toPx()
    // Saving and restoring around the translate means the offset moves only this shadow rect and
    // not later drawing.
    canvas.save()
    canvas.translate(0f, offsetY.toPx())
    canvas.drawRoundRect(0f, 0f, size.width, size.height, radius, radius, paint)
    canvas.restore()
}

// Only a missing voice is tolerated; the item must also be chat-ready.
internal fun isAiFamilyItemComplete(item: ElderV7FamilyRoleItem): Boolean {
    // A null list counts as empty, and all() on an empty list is true. So ["voice_id"] with
    // canChat true is complete, while ["photo_url"] is not.
    val missing = item.missing.orEmpty()
    return missing.all { it == "voice_id" } && item.canChat == true
}

/**
 * Completeness already needs canChat true, so this is true only for chat-ready items whose
 * generateState is "succeeded" and whose missing list names something other than "voice_id".
 */
internal fun shouldShowAiFamilyRedTip(item: ElderV7FamilyRoleItem): Boolean = !isAiFamilyItemComplete(item) && item.canChat == true && item.generateState == "succeeded"

fun aiFamilyCallName(item: ElderV7FamilyRoleItem): String? {
    // Trimmed blank values are skipped, so a callName of spaces falls through to profile.callName.
    return item.callName?.trim()?.takeIf { it.isNotBlank() }
        ?: item.profile?.callName?.trim()?.takeIf { it.isNotBlank() }
}

fun aiFamilyUnfinishedDisplayName(
    item: ElderV7FamilyRoleItem,
    fallback: String,
): String = aiFamilyCallName(item) ?: fallback

/**
 * The order is call name, then trimmed relation, then a fixed label.
 */
fun aiFamilyDisplayName(item: ElderV7FamilyRoleItem): String = aiFamilyCallName(item)
    ?: item.relation?.trim()?.takeIf { it.isNotBlank() }
    ?: "AI家人"

/**
 * Null or out-of-range ages use the fallback: 3 gives "3岁", while 0 or 121 give the fallback.
 */
fun aiFamilyAgeLabel(
    age: Int?,
    fallback: String,
): String = if (age != null && age in 1..120) "${age}岁" else fallback

internal fun formatAiFamilyCreatedAt(raw: String?): String {
    val value = raw.orEmpty().trim()
    if (value.isBlank()) return ""
    // Takes the first yyyy-MM-dd found anywhere in the text and drops any time part. Digits are
    // kept as written, so zero-padded months and days stay padded.
    val dateMatch = Regex("(\\d{4})-(\\d{2})-(\\d{2})").find(value)
    if (dateMatch != null) {
        val year = dateMatch.groupValues[1]
        val month = dateMatch.groupValues[2]
        val day = dateMatch.groupValues[3]
        return "${year}年${month}月${day}号创建"
    }
    // Text without a date gets the creation suffix, unless it already contains it.
    return if (value.contains("创建")) value else "${value}创建"
}

@Preview(showBackground = true)
@Composable
private fun AiFamilyListPreview() {
    ElderlyGeneralTheme {
        AiFamilyListScreen(
            previewAiFamilyData(),
            false,
            {},
            {},
            {},
            {},
            {},
            {},
        )
    }
}

@Preview(showBackground = true)
@Composable
private fun AiFamilyEmptyPreview() {
    ElderlyGeneralTheme {
        AiFamilyListScreen(
            ElderV7FamilyRolesResponse(false, items = emptyList()),
            false,
            {},
            {},
            {},
            {},
            {},
            {},
        )
    }
}

/**
 * The first item has missing photo_url and no canChat, so it is incomplete without a red tip. The
 * other two are complete.
 */
internal fun previewAiFamilyData(): ElderV7FamilyRolesResponse = ElderV7FamilyRolesResponse(
    false,
    items = listOf(
        ElderV7FamilyRoleItem(
            id = 99,
            relation = "孙子",
            callName = "小安",
            missing = listOf("photo_url"),
        ),
        ElderV7FamilyRoleItem(
            id = 1,
            relation = "孙女",
            callName = "静研",
            age = 3,
            createdAt = "2026-10-08 10:20:00",
            canChat = true,
            generateState = "succeeded",
        ),
        ElderV7FamilyRoleItem(
            id = 2,
            relation = "孙子",
            callName = "李四",
            age = 5,
            createdAt = "2026-10-08 11:20:00",
            canChat = true,
            generateState = "succeeded",
        ),
    ),
)
