/*
 * Settings hub. SettingsRoute creates SettingsViewModel, re-reads the cached profile and channel
 * code whenever the page resumes and refreshes the profile from the server once. The page shows a
 * profile card, then the SettingsSection list built from SettingsStrings (links, the local
 * recommendation switch, version update through AppUpdateManager), a log-out button and the
 * two-step account cancellation dialog (CancelAccountStep Notice, then Confirm). Every action that
 * leaves the page goes to a callback; nothing here navigates by itself.
 */
package com.brinobex.elderly.general.ui.settings

import androidx.annotation.DrawableRes
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.blankj.utilcode.util.ToastUtils
import com.brinobex.elderly.general.R
import com.brinobex.elderly.general.ui.appupdate.AppUpdateCheckSource
import com.brinobex.elderly.general.ui.appupdate.AppUpdateDialogHost
import com.brinobex.elderly.general.ui.appupdate.AppUpdateManager
import com.brinobex.elderly.general.ui.common.ApplyPageSystemBars
import com.brinobex.elderly.general.ui.common.CenteredTitleTopBar
import com.brinobex.elderly.general.ui.common.lightBottomPageSystemBars

/**
 * Settings palette. SettingsDanger marks the log-out text and the final account-cancellation
 * confirm button.
 */
private val SettingsBackground = Color(0xFFF6F7FB)
private val SettingsPrimary = Color(0xFF262626)
private val SettingsSecondary = Color(0xFF8A8A8A)
private val SettingsOrange = Color(0xFFFFB526)
private val SettingsDanger = Color(0xFFE5484D)

/**
 * 协议地址，与登录页使用的地址一致。
 */
private const val SettingsUserAgreementUrl = "https://www.vendor.example/xy.html"
/**
 * Opened through onNavigateToWeb, with the tapped row's title as the page title.
 */
private const val SettingsPrivacyPolicyUrl = "https://www.vendor.example/ys.html"

/**
 * “设置”页入口。
 *
 * 注销账号分两步确认：须知 → 确认，确认后调用 onConfirmCancelAccount；onCancelAccount 本页不调用。
 * 长按标题进入调试页。
 */
@Composable
fun SettingsRoute(
    onBack: () -> Unit,
    onCancelAccount: () -> Unit,
    onProfileInfo: () -> Unit,
    onChannelCode: () -> Unit,
    onComplaint: () -> Unit,
    onCsCenter: () -> Unit,
    onNavigateToWeb: (String, String) -> Unit,
    onConfirmCancelAccount: () -> Unit,
    isAccountCancelling: Boolean,
    onDebug: () -> Unit,
    onLogout: () -> Unit,
) {
    // The ViewModel is kept by the current ViewModelStoreOwner, so state such as the fetched
    // profile survives recomposition.
    val viewModel: SettingsViewModel = viewModel()
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // Titles are resolved here in composition and handed to buildSettingsSections, so that
    // function needs no resource access.
    val strings = rememberSettingsStrings()
    // Resolved ahead of time because onItemClick runs in a click handler, where stringResource
    // cannot be called.
    val unavailableText = stringResource(R.string.settings_feature_unavailable)
    // null means neither cancellation dialog is shown. Notice and Confirm pick which one is drawn
    // below.
    var cancelAccountStep by remember { mutableStateOf<CancelAccountStep?>(null) }
    var showLogoutDialog by remember { mutableStateOf(false) }

    ApplyPageSystemBars(lightBottomPageSystemBars(SettingsBackground.toArgb()))
    // 从资料页、渠道码页返回时重新读取本地缓存。
    LifecycleResumeEffect(Unit) {
        viewModel.refreshCachedProfile()
        viewModel.refreshChannelCode()
        // Resume also fires on first entry, so the cache is read at open and again on every
        // return. Nothing is undone on pause.
        onPauseOrDispose { }
    }
    // Keyed on Unit, so the server refresh runs once per entry into composition, not on every
    // resume like the cache reads.
    LaunchedEffect(Unit) {
        viewModel.refreshPersonalInfo()
    }

    // The when covers every SettingsItemType handled here. Only the recommendation toggle, version
    // check, cancellation and placeholder rows act in place; the rest go to callbacks.
    val onItemClick: (SettingsItem) -> Unit = { item ->
        when (item.type) {
            SettingsItemType.Profile -> onProfileInfo()
            SettingsItemType.ChannelCode -> onChannelCode()
            // The new value is the negation of the state read at click time; for example, it sends
            // false when the switch currently shows on.
            SettingsItemType.PersonalizedRecommendation ->
                viewModel.setPersonalizedRecommendationEnabled(!uiState.personalizedRecommendationEnabled)
            SettingsItemType.UserAgreement -> onNavigateToWeb(item.title, SettingsUserAgreementUrl)
            SettingsItemType.PrivacyPolicy -> onNavigateToWeb(item.title, SettingsPrivacyPolicyUrl)
            // Marks the check as manual from settings. Any dialog it produces is drawn by
            // AppUpdateDialogHost at the end of this composable.
            SettingsItemType.VersionUpdate ->
                AppUpdateManager.checkForUpdate(context, AppUpdateCheckSource.SettingsManual)
            SettingsItemType.Complaint -> onComplaint()
            SettingsItemType.ContactCustomerService -> onCsCenter()
            // Ignored while a cancellation is in progress, so a second flow cannot start during
            // the request.
            SettingsItemType.CancelAccount -> if (!isAccountCancelling) {
                cancelAccountStep = CancelAccountStep.Notice
            }
            // These rows only show the "unavailable" toast.
            SettingsItemType.VideoTutorial,
            SettingsItemType.Team -> ToastUtils.showShort(unavailableText)
        }
    }

    // Sections are rebuilt from the current uiState on each recomposition, so team and channel
    // code trailing text follow the latest profile and cache.
    SettingsContent(
        uiState = uiState,
        sections = buildSettingsSections(strings, uiState, stringResource(R.string.settings_channel_code_filled)),
        isAccountCancelling = isAccountCancelling,
        onBack = onBack,
        onDebug = onDebug,
        onProfileClick = onProfileInfo,
        onItemClick = onItemClick,
        onLogoutClick = { showLogoutDialog = true },
    )

    // Log-out needs one confirmation. onLogout runs only from the confirm button, after the dialog
    // is closed.
    if (showLogoutDialog) {
        SettingsConfirmDialog(
            message = stringResource(R.string.settings_logout_dialog_message),
            confirmText = stringResource(R.string.settings_logout_confirm),
            dismissText = stringResource(R.string.settings_logout_stay),
            onConfirm = {
                showLogoutDialog = false
                onLogout()
            },
            onDismiss = { showLogoutDialog = false },
        )
    }

    // Cancellation flows Notice → Confirm → onConfirmCancelAccount. Dismissing Confirm steps back
    // to Notice instead of closing, so only Notice's dismiss leaves the flow.
    when (cancelAccountStep) {
        CancelAccountStep.Notice -> SettingsConfirmDialog(
            title = stringResource(R.string.settings_cancel_account),
            message = stringResource(R.string.settings_cancel_account_notice),
            confirmText = stringResource(R.string.settings_cancel_account_continue),
            dismissText = stringResource(R.string.settings_cancel_account_not_now),
            onConfirm = { cancelAccountStep = CancelAccountStep.Confirm },
            onDismiss = { cancelAccountStep = null },
        )

        CancelAccountStep.Confirm -> SettingsConfirmDialog(
            title = stringResource(R.string.settings_cancel_account),
            message = stringResource(R.string.settings_cancel_account_confirm_message),
            confirmText = stringResource(R.string.settings_cancel_account_confirm),
            dismissText = stringResource(R.string.settings_cancel_account_back),
            confirmColor = SettingsDanger,
            onConfirm = {
                cancelAccountStep = null
                onConfirmCancelAccount()
            },
            onDismiss = { cancelAccountStep = CancelAccountStep.Notice },
        )

        null -> Unit
    }

    // Hosts the dialogs raised by AppUpdateManager, such as the manual check from the
    // VersionUpdate row.
    AppUpdateDialogHost()
}

/**
 * Despite the name, nothing is cached with remember. Each call re-reads the strings, which then
 * follow the current configuration.
 */
@Composable
private fun rememberSettingsStrings(): SettingsStrings = SettingsStrings(
    usageSectionTitle = stringResource(R.string.settings_section_usage),
    videoTutorialTitle = stringResource(R.string.settings_video_tutorial),
    profileSectionTitle = stringResource(R.string.settings_section_profile),
    teamTitle = stringResource(R.string.settings_my_team),
    profileTitle = stringResource(R.string.settings_profile_info),
    otherSectionTitle = stringResource(R.string.settings_section_other),
    channelCodeTitle = stringResource(R.string.settings_channel_code),
    versionUpdateTitle = stringResource(R.string.settings_version_update),
    personalizedRecommendationTitle = stringResource(R.string.settings_personalized_recommendation),
    personalizedRecommendationDescription = stringResource(R.string.settings_personalized_recommendation_description),
    userAgreementTitle = stringResource(R.string.settings_user_agreement),
    privacyPolicyTitle = stringResource(R.string.settings_privacy_policy),
    cancelAccountTitle = stringResource(R.string.settings_cancel_account),
    complaintTitle = stringResource(R.string.complaint_title),
    contactCustomerServiceTitle = stringResource(R.string.contact_customer_service),
)

/**
 * 三个分组：使用帮助、个人资料、其他。渠道码已绑定时尾部显示渠道码（无文字时显示“已填写”）。
 */
internal fun buildSettingsSections(
    strings: SettingsStrings,
    uiState: SettingsUiState,
    channelCodeFilledText: String,
): List<SettingsSection> = listOf(
    SettingsSection(
        title = strings.usageSectionTitle,
        items = listOf(
            SettingsItem(SettingsItemType.VideoTutorial, strings.videoTutorialTitle, R.drawable.settings_icon_video),
        ),
    ),
    SettingsSection(
        title = strings.profileSectionTitle,
        items = listOf(
            SettingsItem(
                SettingsItemType.Team,
                strings.teamTitle,
                R.drawable.settings_icon_team,
                trailingText = uiState.profile?.team,
            ),
            SettingsItem(SettingsItemType.Profile, strings.profileTitle, R.drawable.settings_icon_profile),
        ),
    ),
    SettingsSection(
        title = strings.otherSectionTitle,
        items = listOf(
            SettingsItem(
                SettingsItemType.ChannelCode,
                strings.channelCodeTitle,
                R.drawable.settings_icon_channel,
                trailingText = if (uiState.isBound) {
                    // A bound code shows its text, or the "filled" fallback when the text is null.
                    // For example, isBound with a null channelCodeText shows
                    // channelCodeFilledText.
                    uiState.channelCodeText ?: channelCodeFilledText
                } else {
                    // When not bound, no trailing text is shown, even if channelCodeText has a
                    // value.
                    null
                },
            ),
            SettingsItem(SettingsItemType.VersionUpdate, strings.versionUpdateTitle, R.drawable.settings_icon_update),
            SettingsItem(
                SettingsItemType.PersonalizedRecommendation,
                strings.personalizedRecommendationTitle,
                R.drawable.settings_icon_recommendation,
                description = strings.personalizedRecommendationDescription,
            ),
            SettingsItem(SettingsItemType.UserAgreement, strings.userAgreementTitle, R.drawable.settings_icon_agreement),
            SettingsItem(SettingsItemType.PrivacyPolicy, strings.privacyPolicyTitle, R.drawable.settings_icon_privacy),
            SettingsItem(SettingsItemType.Complaint, strings.complaintTitle, R.drawable.settings_icon_complaint),
            SettingsItem(
                SettingsItemType.ContactCustomerService,
                strings.contactCustomerServiceTitle,
                R.drawable.settings_icon_customer_service,
            ),
            SettingsItem(SettingsItemType.CancelAccount, strings.cancelAccountTitle, R.drawable.settings_icon_cancel_account),
        ),
    ),
)

/**
 * combinedClickable, used for the title's long press, needs the ExperimentalFoundationApi opt-in.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun SettingsContent(
    uiState: SettingsUiState,
    sections: List<SettingsSection>,
    isAccountCancelling: Boolean,
    onBack: () -> Unit,
    onDebug: () -> Unit,
    onProfileClick: () -> Unit,
    onItemClick: (SettingsItem) -> Unit,
    onLogoutClick: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(SettingsBackground)
            .statusBarsPadding()
            .navigationBarsPadding(),
    ) {
        // Only a long press on the title opens the debug page. The empty onClick makes a short tap
        // do nothing.
        CenteredTitleTopBar(
            title = stringResource(R.string.settings_title),
            onBackClick = onBack,
            titleColor = SettingsPrimary,
            titleModifier = Modifier.combinedClickable(onClick = {}, onLongClick = onDebug),
        )
        // weight(1f) lets the scrolling body fill the space below the top bar.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Column(
                modifier = Modifier
                    .widthIn(max = 420.dp)
                    .fillMaxWidth()
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // The card opens the same profile page as the Profile row.
                SettingsProfileCard(profile = uiState.profile, onClick = onProfileClick)
                sections.forEach { section ->
                    SettingsSectionCard(
                        section = section,
                        recommendationEnabled = uiState.personalizedRecommendationEnabled,
                        isAccountCancelling = isAccountCancelling,
                        onItemClick = onItemClick,
                    )
                }
                // Log-out cannot be tapped while account cancellation is running.
                Text(
                    text = stringResource(R.string.settings_logout),
                    color = SettingsDanger,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Medium,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(8.dp))
                        .background(Color.White)
                        .clickable(enabled = !isAccountCancelling, onClick = onLogoutClick)
                        .padding(vertical = 16.dp),
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}

@Composable
private fun SettingsProfileCard(
    profile: SettingsProfileUiData?,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(Color.White)
            .clickable(onClick = onClick)
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Image(
            painter = painterResource(R.drawable.settings_icon_avatar),
            contentDescription = null,
            modifier = Modifier.size(56.dp),
        )
        Spacer(modifier = Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            // The name is preferred. With no name, the phone becomes the headline, and the
            // headline is empty when the profile or both values are null.
            Text(
                text = profile?.name ?: profile?.phone.orEmpty(),
                color = SettingsPrimary,
                fontSize = 20.sp,
                fontWeight = FontWeight.Medium,
            )
            // The phone gets its own line only when a name exists, so it is never shown twice.
            profile?.phone?.takeIf { profile.name != null }?.let { phone ->
                Text(text = phone, color = SettingsSecondary, fontSize = 15.sp)
            }
            // The institution line is skipped when null.
            profile?.institution?.let { institution ->
                Text(text = institution, color = SettingsSecondary, fontSize = 15.sp)
            }
        }
    }
}

@Composable
private fun SettingsSectionCard(
    section: SettingsSection,
    recommendationEnabled: Boolean,
    isAccountCancelling: Boolean,
    onItemClick: (SettingsItem) -> Unit,
) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Image(
                painter = painterResource(R.drawable.settings_section_marker),
                contentDescription = null,
                modifier = Modifier.size(width = 4.dp, height = 16.dp),
            )
            Spacer(modifier = Modifier.width(8.dp))
            Text(
                text = section.title,
                color = SettingsPrimary,
                fontSize = 17.sp,
                fontWeight = FontWeight.Medium,
            )
        }
        Spacer(modifier = Modifier.height(8.dp))
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .background(Color.White),
        ) {
            section.items.forEach { item ->
                val trailing = when {
                    // While cancellation runs, the CancelAccount row shows the processing text
                    // instead of its own trailing text.
                    item.type == SettingsItemType.CancelAccount && isAccountCancelling ->
                        stringResource(R.string.settings_cancel_account_processing)
                    else -> item.trailingText
                }
                // Only the recommendation row gets a switch image, picked from the enabled flag.
                // Every other row passes null and may show trailing text.
                SettingsItemRow(
                    item = item,
                    trailingText = trailing,
                    switchRes = if (item.type == SettingsItemType.PersonalizedRecommendation) {
                        if (recommendationEnabled) R.drawable.settings_switch_on else R.drawable.settings_switch_off
                    } else {
                        null
                    },
                    onClick = { onItemClick(item) },
                )
            }
        }
    }
}

@Composable
private fun SettingsItemRow(
    item: SettingsItem,
    trailingText: String?,
    @DrawableRes switchRes: Int?,
    onClick: () -> Unit,
) {
    // Taps follow item.enabled.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = item.enabled, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Image(
            painter = painterResource(item.iconRes),
            contentDescription = null,
            modifier = Modifier.size(28.dp),
        )
        Spacer(modifier = Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(text = item.title, color = SettingsPrimary, fontSize = 18.sp)
            item.description?.let { description ->
                Text(text = description, color = SettingsSecondary, fontSize = 13.sp)
            }
        }
        // A switch takes priority: when switchRes is set, trailing text is not drawn.
        if (switchRes != null) {
            Image(
                painter = painterResource(switchRes),
                contentDescription = null,
                modifier = Modifier.size(width = 48.dp, height = 28.dp),
            )
        } else if (trailingText != null) {
            Text(text = trailingText, color = SettingsOrange, fontSize = 15.sp)
        }
    }
}

@Composable
private fun SettingsConfirmDialog(
    message: String,
    confirmText: String,
    dismissText: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    title: String? = null,
    confirmColor: Color = SettingsOrange,
) {
    // Without a title, the title slot is null, so the dialog shows no title area.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = title?.let { { Text(text = it, fontSize = 20.sp, color = SettingsPrimary) } },
        text = { Text(text = message, fontSize = 17.sp, color = SettingsPrimary, lineHeight = 26.sp) },
        confirmButton = {
            TextButton(onClick = onConfirm) {
                Text(text = confirmText, color = confirmColor, fontSize = 17.sp)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(text = dismissText, color = SettingsSecondary, fontSize = 17.sp)
            }
        },
        containerColor = Color.White,
    )
}
