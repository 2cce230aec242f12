/*
 * Renders the AI family list page and runs the create flow that starts from it. AiFamilyRoute
 * subscribes to a list view model and a purchase view model, shows their one-shot messages as
 * toasts, and owns two dialog flags. The create entry opens the consent dialog, agreeing opens the
 * purchase dialog, and a confirmed purchase closes both and emits StartCreationAfterPurchase.
 * AiFamilyListScreen takes only plain data and callbacks, splits roles by roleFlag into one elder
 * card and a list of family role cards, and ends with a create entry card. The private composables
 * below are layout pieces that share the color and shadow constants at the top.
 */
package com.brinobex.elderly.general.ui.aifamily.view

import android.app.Activity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.blankj.utilcode.util.ToastUtils
import com.brinobex.elderly.general.R
import com.brinobex.elderly.general.api.ElderV7FamilyRoleItem
import com.brinobex.elderly.general.api.ElderV7FamilyRolesResponse
import com.brinobex.elderly.general.pay.WeChatPayManager
import com.brinobex.elderly.general.ui.aifamily.component.AiFamilyConsentDialog
import com.brinobex.elderly.general.ui.aifamily.logic.AiFamilyGuideViewModel
import com.brinobex.elderly.general.ui.aifamily.logic.AiFamilyListViewModel
import com.brinobex.elderly.general.ui.common.ApplyPageSystemBars
import com.brinobex.elderly.general.ui.common.lightBottomPageSystemBars
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.painterResource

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
                purchaseViewModel.onPurchaseCallback(it)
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
        onRefresh = { viewModel.load(refresh = true) },
        onBackClick = onBackClick,
        onCustomerServiceClick = onCustomerServiceClick,
        onDraftClick = { item -> onStartAction(AiFamilyStartAction.ContinueDraft(item)) },
        onCreateEntryClick = { showConsentDialog = true },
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
            onOpenAgreementPage = onOpenAgreementPage
        )
    }

    // The product and busy flag come from the purchase view model's state. Success is not handled
    // here; it arrives through the payment callback and the purchaseConfirmed effect.
    if (showPurchaseDialog) {
        AiFamilyPurchaseDialog(
            familyProduct = purchaseState.familyProduct,
            isPurchaseBusy = purchaseState.purchaseBusy,
            onDismiss = { showPurchaseDialog = false },
            onPurchaseClick = {
                purchaseViewModel.startFamilyPurchase(requireNotNull(context as? Activity))
            }
        )
    }
}

/** AI 家庭列表页：展示已有家庭形象，并提供创建入口和多角色草稿恢复入口。 */
@Composable
fun AiFamilyListScreen(
    data: ElderV7FamilyRolesResponse?,
    isLoading: Boolean,
    onRefresh: () -> Unit,
    onBackClick: () -> Unit,
    onCustomerServiceClick: () -> Unit,
    onDraftClick: (ElderV7FamilyRoleItem) -> Unit,
    onCreateEntryClick: () -> Unit,
    onChatClick: (Long) -> Unit,
    modifier: Modifier = Modifier
) {
    // A null response or a null list gives an empty role list, which leads to the empty state once
    // loading is done.
    val roles = data?.dataList.orEmpty()
    // roleFlag 1 marks family roles shown as individual cards. Only the first role with roleFlag 0
    // is shown as the elder card, and roles with any other flag are not rendered.
    val familyRoles = roles.filter { it.roleFlag == 1 }
    val aiElder = roles.firstOrNull { it.roleFlag == 0 }
    val canCreate = data?.limit?.canCreate == true
    // Compared with != false, so a missing response, missing limit or missing allowCreate all
    // count as allowed. Only an explicit false blocks creation; for example, data = null gives
    // allowCreate = true.
    val allowCreate = data?.limit?.allowCreate != false
    // Only the first role that needs a voice upgrade drives the tip, and tapping the tip opens
    // that role's chat.
    val needUpgradeVoiceRole = roles.firstOrNull { it.isNeedUpgradeVoice() }

    // The title and the list share a Box. The list comes later and draws over the title, so it is
    // padded below the status bar plus the title area instead of being stacked under it.
    Box(modifier = modifier.fillMaxSize()) {
        BaseTitle(
        title = "我的AI家庭",
        modifier = Modifier.fillMaxWidth(),
        titleColor = AiFamilyPrimaryText,
        leftIconSize = 34.dp,
        leftIcon = R.mipmap.icon_service,
        onLeftClick = onCustomerServiceClick,
        rightIcon = R.mipmap.icon_back,
        onRightClick = onBackClick
    )

    // The outer padding keeps items inside the side margins. contentPadding adds space after the
    // last item, so it can scroll clear of the bottom.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .padding(
                top = BaseConstants.Tool.STATUS_BAR_HEIGHT + aiFamilyRpx(88f),
                start = aiFamilyRpx(43f),
                end = aiFamilyRpx(43f),
                bottom = aiFamilyRpx(16f)
            ),
        contentPadding = PaddingValues(bottom = aiFamilyRpx(16f)),
        verticalArrangement = Arrangement.spacedBy(aiFamilyRpx(34f))
    ) {
        // Fixed string keys keep the tip, empty state and entry card stable across recompositions.
        // The tip needs at least one role, so it never shows together with the empty state.
        needUpgradeVoiceRole?.let { role ->
            item(key = "need-upgrade-tip") {
                NeedUpgradeVoiceTip(
                    onClick = { onChatClick(role.robotId.toLong()) }
                )
            }
        }
        // The empty state waits until loading ends. While the first load is in flight with no
        // roles, the else branch runs and shows only the create entry card.
        if (roles.isEmpty() && isLoading.not()) {
            item(key = "empty") {
                BaseEmptyState(
                    title = "还没有AI家庭角色",
                    actionText = if (allowCreate) "开始创建" else "",
                    onActionClick = { if (allowCreate) onCreateEntryClick() }
                )
            }
        } else {
            aiElder?.let { elder ->
                item(key = "ai-elder-${elder.id}") {
                    AiElderCharacterCard(
                        role = elder,
                        onChatClick = onChatClick
                    )
                    // This spacer is part of the elder item, so the gap below the elder card is 55
                    // plus the list's 34 spacing between items.
                    Spacer(modifier = Modifier.height(aiFamilyRpx(55f)))
                }
            }
            // Role ids are the item keys. LazyColumn requires keys to be unique, so two roles with
            // the same id would throw.
            items(familyRoles, key = { it.id }) { role ->
                FamilyRoleCard(
                    role = role,
                    onChatClick = onChatClick,
                    onDraftClick = { onDraftClick(role) }
                )
            }
            // The entry card always follows the roles. Only its description and button text depend
            // on allowCreate; its click still goes to the consent dialog.
            item(key = "create-entry") {
                EntryCard(
                    description = if (allowCreate) {
                        "继续创建新成员，最多可创建8个"
                    } else {
                        "您已创建 8 个角色，无法继续添加\n如果想重新创建，可以删除原有 AI 家庭"
                    },
                    background = R.drawable.bg_ai_family_create_family,
                    cover = Res.drawable.family_icon_membership,
                    coverSize = DpSize(58.dp, 43.dp),
                    contentDescription = "AI家庭头像",
                    buttonText = if (allowCreate) "立即创建" else "",
                    onButtonClick = onCreateEntryClick
                )
            }
        }
    }
    }
}

@Composable
private fun NeedUpgradeVoiceTip(onClick: () -> Unit) {
    // clip comes before clickable so the press ripple stays inside the rounded corners. The
    // Surface shape repeats the same radius for its background.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(aiFamilyRpx(18.6f)))
            .clickable(onClick = onClick),
        color = Color(0x55FF8975),
        shape = RoundedCornerShape(aiFamilyRpx(18.6f))
    ) {
        Text(
            text = "您有一个旧版\"文字角色\"，为了体验升级版\"语音角色\"，您需要删除当前角色，重新创建一个。点这里进入对话框。",
            modifier = Modifier.padding(
                start = aiFamilyRpx(17.8f),
                end = aiFamilyRpx(26f),
                top = aiFamilyRpx(18.6f),
                bottom = aiFamilyRpx(18.6f)
            ),
            color = Color(0xFFFF5F5F),
            fontSize = aiFamilyRpx(26.2f),
            fontWeight = FontWeight.Bold,
            lineHeight = aiFamilyRpx(37f)
        )
    }
}

@Composable
private fun EntryCard(
    description: String,
    background: Int,
    cover: DrawableResource,
    coverSize: DpSize,
    contentDescription: String,
    buttonText: String,
    modifier: Modifier = Modifier,
    onButtonClick: (() -> Unit)? = null
) {
    // The shadow comes from the modifier with the custom tint, and the card's own elevation is
    // zero, so only one shadow is drawn.
    Card(
        modifier = modifier
            .fillMaxWidth()
            .shadow(
                elevation = AiFamilyEntryShadowBlur,
                shape = RoundedCornerShape(aiFamilyRpx(28f)),
                ambientColor = AiFamilyCardShadowColor,
                spotColor = AiFamilyCardShadowColor
            ),
        shape = RoundedCornerShape(aiFamilyRpx(28f)),
        colors = CardDefaults.cardColors(containerColor = AiFamilyCardBackground, contentColor = AiFamilyPrimaryText),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp)
    ) {
        AiFamilyEntryCardContent(
        description = description,
        background = background,
        cover = cover,
        coverSize = coverSize,
        contentDescription = contentDescription,
        buttonText = buttonText,
        onButtonClick = onButtonClick ?: {}
    )
    }
}

@Composable
private fun AiElderCharacterCard(
    role: ElderV7FamilyRoleItem,
    onChatClick: (Long) -> Unit
) {
    // The photo URL is trimmed so stray whitespace does not produce a bad image request. A failed
    // load shows the default avatar set in RoundAvatar.
    val photo = familyRolePhotoUrl(role).trim()
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .height(aiFamilyRpx(300f))
            .shadow(
                elevation = AiFamilyRoleShadowBlur,
                shape = RoundedCornerShape(2.dp),
                ambientColor = AiFamilyCardShadowColor,
                spotColor = AiFamilyCardShadowColor
            ),
        shape = RoundedCornerShape(2.dp),
        colors = CardDefaults.cardColors(containerColor = AiFamilyCardBackground, contentColor = AiFamilyPrimaryText),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp)
    ) {
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(
                    start = aiFamilyRpx(32f),
                    end = aiFamilyRpx(48f),
                    top = aiFamilyRpx(26f)
                ),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The left column holds the avatar above the gradient chat button. The Spacer with
            // weight 1 pushes the button to the bottom of the column.
            Column(
                modifier = Modifier.height(aiFamilyRpx(205f)),
                verticalArrangement = Arrangement.SpaceBetween
            ) {
                RoundAvatar(
                photo = photo,
                contentDescription = "老人角色头像",
                modifier = Modifier.size(aiFamilyRpx(180f))
            )

            Spacer(modifier = Modifier.weight(1f))

            // The container is transparent with zero padding and no elevation, so the gradient Box
            // below fills the whole button and gives it its color.
            Button(
                onClick = { onChatClick(role.robotId.toLong()) },
                modifier = Modifier
                    .width(aiFamilyRpx(174f))
                    .height(aiFamilyRpx(53f)),
                shape = RoundedCornerShape(aiFamilyRpx(26f)),
                colors = ButtonDefaults.buttonColors(containerColor = Color.Transparent),
                contentPadding = PaddingValues(0.dp),
                elevation = null
            ) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .clip(RoundedCornerShape(aiFamilyRpx(26f)))
                        .background(AiFamilyButtonBrush)
                ) {
                    Row(
                        modifier = Modifier
                            .align(Alignment.Center)
                            .padding(
                                start = aiFamilyRpx(11f),
                                end = aiFamilyRpx(15.6f),
                                top = aiFamilyRpx(6.5f),
                                bottom = aiFamilyRpx(6.5f)
                            ),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(aiFamilyRpx(10.5f))
                    ) {
                        Surface(
                            modifier = Modifier.size(aiFamilyRpx(40f)),
                            shape = RoundedCornerShape(aiFamilyRpx(20f)),
                            color = Color(0xFFFFFFFF)
                        ) {
                            Image(
                                painter = painterResource(R.mipmap.chat_icon_robot),
                                contentDescription = null,
                                contentScale = ContentScale.Crop
                            )
                        }

                        Text(
                            text = "开始聊天",
                            color = Color.White,
                            fontSize = aiFamilyRpx(23.4f),
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }
            }

            Spacer(modifier = Modifier.width(aiFamilyRpx(35.5f)))

            Column(
                modifier = Modifier.height(aiFamilyRpx(205f)),
                verticalArrangement = Arrangement.SpaceBetween
            ) {
                Row(
                    modifier = Modifier.height(aiFamilyRpx(45f)),
                    verticalAlignment = Alignment.Bottom
                ) {
                    Text(
                        text = role.displayElderName(),
                        color = AiFamilyPrimaryText,
                        fontSize = aiFamilyRpx(32.4f),
                        fontWeight = FontWeight.Bold,
                        lineHeight = aiFamilyRpx(45f)
                    )

                    Spacer(modifier = Modifier.width(aiFamilyRpx(7.9f)))

                    // The gender icon and its trailing spacer are added together, so an empty
                    // gender string leaves no extra gap before the age badge.
                    if (role.gender.displayGender().isNotEmpty()) {
                        GenderIcon(
                            gender = role.gender,
                            size = aiFamilyRpx(28.5f)
                        )
                        Spacer(modifier = Modifier.width(aiFamilyRpx(7.9f)))
                    }

                    AgeBadge(
                    text = ageText(role.age),
                    modifier = Modifier.height(aiFamilyRpx(33.1f)),
                    textSize = 22.dp
                )
                }

                Spacer(modifier = Modifier.height(aiFamilyRpx(3.8f)))

                // Fixed width and height keep the personality box the same size for every role.
                // The description is cut to one line with an ellipsis.
                Column(
                    modifier = Modifier
                        .width(aiFamilyRpx(280.5f))
                        .height(aiFamilyRpx(52.9f))
                        .clip(RoundedCornerShape(aiFamilyRpx(18.6f)))
                        .background(Color(0x55B1C3E8))
                        .padding(
                            horizontal = aiFamilyRpx(16f),
                            vertical = aiFamilyRpx(2.3f)
                        ),
                    verticalArrangement = Arrangement.spacedBy(aiFamilyRpx(6f))
                ) {
                    Text(
                        text = "性格描述：",
                        color = Color(0xFF7D8C8A),
                        fontSize = aiFamilyRpx(17.5f),
                        fontWeight = FontWeight.Bold
                    )

                    Text(
                        text = role.displayPersonality(),
                        color = AiFamilyPrimaryText,
                        fontSize = aiFamilyRpx(17.5f),
                        fontWeight = FontWeight.Bold,
                        lineHeight = aiFamilyRpx(27.1f),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }

                // The abstract and tag lines scroll as marquees instead of wrapping, so long text
                // does not change the card's fixed height.
                MarqueeText(
                text = role.displayElderAbstract(),
                color = Color(0xFF8486AF),
                fontSize = aiFamilyRpx(17.5f),
                lineHeight = aiFamilyRpx(27.1f)
            )

            MarqueeText(
                text = role.displayElderTag(),
                color = Color(0xFFFF6047),
                fontSize = aiFamilyRpx(17.5f),
                lineHeight = aiFamilyRpx(27.1f)
            )
            }
        }
    }
}

@Composable
private fun FamilyRoleCard(
    role: ElderV7FamilyRoleItem,
    onChatClick: (Long) -> Unit,
    onDraftClick: () -> Unit
) {
    // Trimmed for the same reason as in the elder card. The same URL is reused for the small
    // avatar inside the chat button.
    val photo = familyRolePhotoUrl(role).trim()
    val shape = RoundedCornerShape(aiFamilyRpx(28f))
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .shadow(
                elevation = AiFamilyRoleShadowBlur,
                shape = shape,
                ambientColor = AiFamilyCardShadowColor,
                spotColor = AiFamilyCardShadowColor
            ),
        shape = shape,
        colors = CardDefaults.cardColors(containerColor = AiFamilyCardBackground, contentColor = AiFamilyPrimaryText),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp)
    ) {
        Column {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    start = aiFamilyRpx(28f),
                    end = aiFamilyRpx(28f),
                    top = aiFamilyRpx(22f)
                ),
            verticalAlignment = Alignment.CenterVertically
        ) {
            RoundAvatar(
                photo = photo,
                contentDescription = "家庭角色头像",
                modifier = Modifier.size(aiFamilyRpx(80f))
            )

            Spacer(modifier = Modifier.width(aiFamilyRpx(19f)))

            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(aiFamilyRpx(8f))
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // weight(1f, fill = false) lets a long name shrink and end in an ellipsis
                    // instead of pushing the badges out. A short name takes only its own width.
                    Text(
                        text = role.displayChatName(),
                        modifier = Modifier.weight(1f, fill = false),
                        color = AiFamilyPrimaryText,
                        fontSize = aiFamilyRpx(33.5f),
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )

                    Spacer(modifier = Modifier.width(aiFamilyRpx(14f)))

                    if (role.gender.displayGender().isNotEmpty()) {
                        GenderIcon(
                            gender = role.gender,
                            size = aiFamilyRpx(30f)
                        )
                        Spacer(modifier = Modifier.width(aiFamilyRpx(8f)))
                    }

                    AgeBadge(
                    text = ageText(role.age),
                    modifier = Modifier.height(aiFamilyRpx(35f))
                )

                    // The relation badge and the spacer before it are both skipped when the
                    // relation text is empty, so no gap is left at the end of the row.
                    if (role.displayRelation().isNotEmpty()) {
                        Spacer(modifier = Modifier.width(aiFamilyRpx(10f)))
                        RelationBadge(
                        text = role.displayRelation(),
                        modifier = Modifier.height(aiFamilyRpx(35f))
                    )
                    }
                }

                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(aiFamilyRpx(56f))
                        .clip(RoundedCornerShape(aiFamilyRpx(19.5f)))
                        .background(Color(0x1AB2C3E7))
                        .padding(
                            horizontal = aiFamilyRpx(9f),
                            vertical = aiFamilyRpx(2f)
                        ),
                    verticalArrangement = Arrangement.spacedBy(aiFamilyRpx(2f))
                ) {
                    Text(
                        text = "性格描述：",
                        color = AiFamilySecondaryText,
                        fontSize = aiFamilyRpx(19f),
                        fontWeight = FontWeight.Bold
                    )

                    Text(
                        text = role.displayPersonality(),
                        color = AiFamilyPrimaryText,
                        fontSize = aiFamilyRpx(19f),
                        fontWeight = FontWeight.Bold,
                        lineHeight = aiFamilyRpx(28.5f),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }

                MarqueeText(
                text = role.displayChatAbstract(),
                color = Color(0xFF8486AF),
                fontSize = aiFamilyRpx(19f),
                lineHeight = aiFamilyRpx(32.5f)
            )

            MarqueeText(
                text = role.displayChatTag(),
                color = Color(0xFFFF6047),
                fontSize = aiFamilyRpx(19f),
                lineHeight = aiFamilyRpx(32.5f)
            )
            }
        }

        // The chat button has a fixed width and the redo button takes the rest of the row through
        // its weight, so the redo button narrows on small screens.
        Row(
            modifier = Modifier.padding(
                start = aiFamilyRpx(33.6f),
                end = aiFamilyRpx(28f),
                top = aiFamilyRpx(22f),
                bottom = aiFamilyRpx(28f)
            ),
            horizontalArrangement = Arrangement.spacedBy(aiFamilyRpx(28f)),
            verticalAlignment = Alignment.CenterVertically
        ) {
            RoleActionButton(
                text = "开始聊天",
                background = Res.drawable.bg_ai_family_start_chat,
                textColor = Color.White,
                iconPhoto = photo,
                modifier = Modifier.width(aiFamilyRpx(287.1f)),
                onClick = { onChatClick(role.robotId.toLong()) }
            )
            // Redo routes to the draft callback, which the route turns into a ContinueDraft action
            // for this role.
            RoleActionButton(
                text = "重新制作形象",
                background = Res.drawable.bg_ai_family_redo_character,
                textColor = AiFamilyBodyText,
                modifier = Modifier.weight(1f),
                onClick = onDraftClick
            )
        }
        }
    }
}

@Composable
private fun RoleActionButton(
    text: String,
    background: DrawableResource,
    textColor: Color,
    modifier: Modifier = Modifier,
    iconPhoto: String? = null,
    onClick: () -> Unit
) {
    // The corner radius of 38 is half of the 76 height, so the button ends are fully round. The
    // transparent container lets the drawable show through.
    Button(
        onClick = onClick,
        modifier = modifier.height(aiFamilyRpx(76f)),
        shape = RoundedCornerShape(aiFamilyRpx(38f)),
        colors = ButtonDefaults.buttonColors(containerColor = Color.Transparent, contentColor = textColor),
        contentPadding = PaddingValues(0.dp),
        elevation = null
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .clip(RoundedCornerShape(aiFamilyRpx(38f)))
        ) {
            // FillBounds stretches the background drawable to the button's exact size, and the Box
            // clip trims it to the pill shape.
            Image(
                painter = painterResource(background),
                contentDescription = null,
                modifier = Modifier.matchParentSize(),
                contentScale = ContentScale.FillBounds
            )

            Row(
                modifier = Modifier
                    .align(Alignment.Center)
                    .padding(horizontal = aiFamilyRpx(16f)),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Center
            ) {
                // Without iconPhoto, neither the avatar nor its spacer is added, so the text sits
                // centered on its own.
                if (iconPhoto != null) {
                    RoundAvatar(
                    photo = iconPhoto,
                    contentDescription = null,
                    modifier = Modifier.size(aiFamilyRpx(40f))
                )

                Spacer(modifier = Modifier.width(aiFamilyRpx(16.8f)))
                }

                Text(
                    text = text,
                    color = textColor,
                    fontSize = aiFamilyRpx(22.1f),
                    fontWeight = FontWeight.Bold,
                    lineHeight = aiFamilyRpx(29f)
                )
            }
        }
    }
}

@Composable
private fun RoundAvatar(
    photo: String,
    contentDescription: String?,
    modifier: Modifier = Modifier
) {
    // The circle clip turns any image into a round avatar. contentAlignment centers the image
    // while it is still loading.
    Box(
        modifier = modifier.clip(CircleShape),
        contentAlignment = Alignment.Center
    ) {
        // The same drawable is passed as placeholder and error, so the default avatar shows both
        // while loading and when the URL fails, for example an empty string after trimming.
        UrlImage(
            url = photo,
            modifier = Modifier.matchParentSize(),
            contentScale = ContentScale.Crop,
            placeholder = Res.drawable.family_icon_avatar,
            error = Res.drawable.family_icon_avatar,
            contentDescription = contentDescription
        )
    }
}

@Composable
private fun AgeBadge(
    text: String,
    modifier: Modifier = Modifier,
    textSize: Dp = 18.7.dp
) {
    // Age badges use the age icon with the orange text and tinted background constants. Callers
    // set the height through the modifier.
    IconBadge(
        text = text,
        icon = R.drawable.ic_ai_family_age,
        modifier = modifier,
        textSize = textSize,
        fallbackTextColor = AiFamilyAgeFallback,
        fallbackBackground = AiFamilyAgeFallbackBackground
    )
}

@Composable
private fun RelationBadge(
    text: String,
    modifier: Modifier = Modifier
) {
    // Same badge as the age badge, with the relation icon and the pink constants.
    IconBadge(
        text = text,
        icon = R.drawable.ic_ai_family_relation,
        modifier = modifier,
        textSize = 18.7.dp,
        fallbackTextColor = AiFamilyRelationFallback,
        fallbackBackground = AiFamilyRelationFallbackBackground
    )
}

@Composable
private fun MarqueeText(
    text: String,
    color: Color,
    fontSize: Dp,
    modifier: Modifier = Modifier,
    lineHeight: Dp = fontSize * 1.45f
) {
    // maxLines = 1 keeps the text on one line. Clip is used instead of Ellipsis because an
    // ellipsis would cut the text and leave the marquee nothing to scroll. basicMarquee waits 2000
    // ms, then scrolls at 50 dp per second and pauses 900 ms between loops; it scrolls only when
    // the text is wider than its space.
    Text(
        text = text,
        modifier = modifier.basicMarquee(
            initialDelayMillis = 2000,
            repeatDelayMillis = 900,
            velocity = 50.dp
        ),
        color = color,
        fontSize = fontSize,
        fontWeight = FontWeight.Bold,
        lineHeight = lineHeight,
        maxLines = 1,
        overflow = TextOverflow.Clip
    )
}

@Composable
private fun IconBadge(
    text: String,
    icon: Int,
    textSize: Dp,
    modifier: Modifier = Modifier,
    fallbackTextColor: Color,
    fallbackBackground: Color
) {
    // The minimum width keeps short badges the same width. A height from the caller's modifier is
    // applied first and wins over the 35 here; for example, the elder card's 33.1 gives a
    // 33.1-high badge. The fallback colors are always applied, since there is no other branch.
    Box(
        modifier = modifier
            .defaultMinSize(minWidth = aiFamilyRpx(82.7f))
            .height(aiFamilyRpx(35f))
            .clip(RoundedCornerShape(aiFamilyRpx(19.5f)))
            .background(fallbackBackground),
        contentAlignment = Alignment.Center
    ) {
        Row(
            modifier = Modifier.padding(
                start = aiFamilyRpx(7.3f),
                end = aiFamilyRpx(10f),
                top = aiFamilyRpx(5f),
                bottom = aiFamilyRpx(5f)
            ),
            horizontalArrangement = Arrangement.spacedBy(aiFamilyRpx(6f)),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Image(
                painter = painterResource(icon),
                contentDescription = null,
                modifier = Modifier.size(aiFamilyRpx(24f))
            )

            // The text is one line with an ellipsis and centered, so a long relation or age string
            // is cut inside the badge instead of widening it past the row.
            Text(
                text = text,
                modifier = Modifier,
                color = fallbackTextColor,
                fontSize = aiFamilyRpx(22f),
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                textAlign = TextAlign.Center
            )
        }
    }
}
