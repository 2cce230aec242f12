/*
 * Shows the app-update dialog, driven by the UI state flow that AppUpdateManager exposes. The host
 * collects that state and maps each value through toDialogState into an AppUpdateDialogState, or
 * into null to show nothing. The state holds the button text, icon, enabled flag, optional
 * progress and click action. AppUpdateDialogContent then lays out a fixed-size card from that
 * state and from heights supplied by AppUpdateDialogLayout.from. The close button and the action
 * button both click through one debounce modifier that reads a single file-level timestamp, so an
 * accepted click on either one blocks both for 500 ms.
 */
package com.brinobex.elderly.general.ui.appupdate

import android.content.Context
import android.os.Build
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.blankj.utilcode.util.ToastUtils
import com.brinobex.elderly.general.R

@Composable
fun AppUpdateDialogHost() {
    // collectAsState recomposes the host on every emission, so the dialog switches between
    // available, downloading, downloaded and installing in place with no extra calls.
    val uiState by AppUpdateManager.uiState.collectAsState()
    val context = LocalContext.current
    // Build.BRAND and Build.MANUFACTURER are fixed for the process, so the store is resolved once
    // and kept across recompositions.
    val store = remember { AppUpdateStore.forDevice(Build.BRAND, Build.MANUFACTURER) }
    // When the mapping yields null, the host returns before Dialog is composed, so any open dialog
    // leaves the screen. That covers Idle, Checking, and Failed without info.
    val dialogState = uiState.toDialogState(context, store) ?: return

    // Back presses and outside taps only ask the manager to dismiss, and the dialog closes once
    // the state it emits maps to null.
    Dialog(
        onDismissRequest = { AppUpdateManager.dismissDialog() },
        properties = DialogProperties(
            dismissOnBackPress = !dialogState.forceUpdate,
            dismissOnClickOutside = !dialogState.forceUpdate
        )
    ) {
        AppUpdateDialogContent(
            state = dialogState,
            onDismiss = { AppUpdateManager.dismissDialog() }
        )
    }
}

/**
 * Maps each manager state to what the dialog shows. A null result means no dialog.
 */
private fun AppUpdateUiState.toDialogState(
    context: Context,
    store: AppUpdateStore?
): AppUpdateDialogState? {
    // Shared by Available and Failed. When openAvailableDetails returns false, a short toast tells
    // the user no app store could be opened.
    val openStore = {
        val opened = AppUpdateStore.openAvailableDetails(context, store)
        if (!opened) {
            ToastUtils.showShort("未能打开应用商店，请检查应用商店是否已安装")
        }
        Unit
    }
    // A null progress hides the progress row. Downloaded and Installing pin it at 100, so the bar
    // stays full after the download ends.
    return when (this) {
        is AppUpdateUiState.Available -> AppUpdateDialogState(
            info = info,
            forceUpdate = forceUpdate,
            buttonText = "去应用商店",
            buttonEnabled = true,
            progress = null,
            onButtonClick = openStore
        )

        is AppUpdateUiState.Downloading -> AppUpdateDialogState(
            info = info,
            forceUpdate = forceUpdate,
            progress = progress,
            buttonText = "正在下载",
            buttonIconRes = R.drawable.app_update_loading_icon,
            buttonEnabled = false,
            onButtonClick = {}
        )

        is AppUpdateUiState.Downloaded -> AppUpdateDialogState(
            info = info,
            forceUpdate = forceUpdate,
            progress = 100,
            buttonText = "立即安装",
            buttonIconRes = R.drawable.app_update_check_icon,
            buttonEnabled = true,
            onButtonClick = { AppUpdateManager.installDownloadedApk(context) }
        )

        is AppUpdateUiState.Installing -> AppUpdateDialogState(
            info = info,
            forceUpdate = forceUpdate,
            progress = 100,
            buttonText = "安装中",
            buttonIconRes = R.drawable.app_update_loading_icon,
            buttonEnabled = false,
            onButtonClick = {}
        )

        is AppUpdateUiState.Failed -> {
            // A failure that carries no update info has nothing to show, so the whole mapping
            // returns null and the dialog closes.
            val updateInfo = info ?: return null
            // A blank or whitespace-only failure message is replaced by the default failure text.
            // Recovery goes through the store rather than a retry.
            AppUpdateDialogState(
                info = updateInfo,
                forceUpdate = forceUpdate,
                progress = null,
                errorMessage = message.takeUnless { it.isBlank() }
                    ?: AppUpdateDefaultFailedMessage,
                buttonText = "去应用商店",
                buttonEnabled = true,
                onButtonClick = openStore
            )
        }

        // No update is known yet in these states, so no dialog is composed.
        AppUpdateUiState.Checking,
        AppUpdateUiState.Idle -> null
    }
}

@Composable
private fun AppUpdateDialogContent(
    state: AppUpdateDialogState,
    onDismiss: () -> Unit
) {
    // The layout supplies three heights: for the card, the update-notes section and the notes
    // body. Every box below is fixed to them, so the card keeps its size whatever the text length.
    val layout = AppUpdateDialogLayout.from(state)

    // The outer box is 18 dp taller than the card because the card is shifted down by 18 dp. The
    // rocket image, drawn last at top center, therefore hangs over the card's top edge.
    Box(
        modifier = Modifier
            .width(AppUpdateDialogWidthDp.dp)
            .height((layout.cardHeightDp + 18).dp),
        contentAlignment = Alignment.TopCenter
    ) {
        Box(
            modifier = Modifier
                .padding(top = 18.dp)
                .width(AppUpdateDialogWidthDp.dp)
                .height(layout.cardHeightDp.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(Color.White),
            contentAlignment = Alignment.TopStart
        ) {
            // Fills the card behind the content, fading from peach at the top to white by 32% of
            // the card's height.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .fillMaxSize()
                    .background(
                        brush = Brush.verticalGradient(
                            0.00f to Color(0xFFFFEAD9),
                            0.32f to Color.White,
                            1.00f to Color.White
                        )
                    )
            )

            // The 54 dp top padding clears the rocket. The rocket is 67 dp tall, and the card
            // starts 18 dp down, so the rocket reaches 49 dp into the card and the title starts
            // below it. The fixed height plus verticalScroll lets content taller than the card
            // scroll instead of overflowing.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(layout.cardHeightDp.dp)
                    .verticalScroll(rememberScrollState())
                    .padding(
                        top = 54.dp,
                        bottom = 20.dp
                    ),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // A null or blank title falls back to the default heading, kept to one line with
                // an ellipsis.
                Text(
                    text = state.info.updateTitle?.takeIf { it.isNotBlank() }
                        ?: "发现新版本",
                    color = AppUpdateTextPrimary,
                    fontSize = 16.sp,
                    lineHeight = 30.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Text(
                    text = state.info.latestVersionName,
                    color = AppUpdateVersionText,
                    fontSize = 12.sp,
                    lineHeight = 24.sp
                )

                Spacer(modifier = Modifier.height(16.dp))
                AppUpdateDividerLine()

                Spacer(modifier = Modifier.height(10.dp))
                // The notes section has a fixed height, so the divider and button below it sit at
                // the same place for any note length.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(layout.contentHeightDp.dp)
                        .padding(horizontal = 24.dp)
                ) {
                    Text(
                        text = "更新内容",
                        color = AppUpdateTextPrimary,
                        fontSize = 14.sp,
                        lineHeight = 20.sp,
                        fontWeight = FontWeight.Bold
                    )

                    Spacer(modifier = Modifier.height(14.dp))
                    AppUpdateContentText(
                        content = state.displayContent,
                        modifier = Modifier.height(layout.contentBodyHeightDp.dp),
                        isEmptyContent = state.isEmptyContent
                    )
                }

                AppUpdateDividerLine()

                // Only the Downloading, Downloaded and Installing mappings set progress, so the
                // row appears only in those states.
                state.progress?.let { progress ->
                    Spacer(modifier = Modifier.height(13.dp))
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(18.dp)
                            .padding(horizontal = 24.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        AppUpdateProgressBar(
                            progress = progress,
                            modifier = Modifier
                                .weight(1f)
                                .height(6.dp)
                        )
                        Spacer(modifier = Modifier.width(10.dp))
                        Text(
                            text = "$progress%",
                            color = AppUpdateVersionText,
                            fontSize = 10.sp,
                            lineHeight = 18.sp
                        )
                    }
                }

                Spacer(modifier = Modifier.height(10.dp))
                AppUpdateActionButton(
                    text = state.buttonText,
                    enabled = state.buttonEnabled,
                    iconRes = state.buttonIconRes,
                    onClick = state.onButtonClick
                )
            }
        }

        // Forced updates get no close button, which matches the disabled back and outside-tap
        // dismissal.
        if (!state.forceUpdate) {
            // The top padding of 22 dp is the card's 18 dp offset plus 4 dp. The 44 dp box gives
            // the 28 dp icon a larger touch area.
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(
                        top = 22.dp,
                        end = 6.dp
                    )
                    .size(44.dp)
                    .appUpdateDebounceClick(onClick = onDismiss),
                contentAlignment = Alignment.Center
            ) {
                Image(
                    painter = painterResource(id = R.drawable.settings_close),
                    contentDescription = "关闭",
                    modifier = Modifier.size(28.dp),
                    contentScale = ContentScale.Fit
                )
            }
        }

        Image(
            painter = painterResource(id = R.drawable.app_update_rocket),
            contentDescription = "发现新版本",
            modifier = Modifier
                .width(62.dp)
                .height(67.dp)
        )
    }
}

@Composable
private fun AppUpdateDividerLine() {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(1.dp)
            .background(AppUpdateDivider)
    )
}

@Composable
private fun AppUpdateContentText(
    content: String,
    modifier: Modifier = Modifier,
    isEmptyContent: Boolean
) {
    // Splits the notes into trimmed, non-blank lines. Text with no such lines becomes a single
    // placeholder item, so first() below always has an element.
    val contentItems = content.lineSequence()
        .map { it.trim() }
        .filter { it.isNotBlank() }
        .toList()
        .ifEmpty { listOf("暂无更新说明") }

    // In the empty case only the first item is shown, as plain grey text without bullets.
    if (isEmptyContent) {
        Text(
            text = contentItems.first(),
            modifier = modifier.fillMaxWidth(),
            color = AppUpdateTextSecondary,
            fontSize = 12.sp,
            lineHeight = 22.sp
        )
        return
    }

    // With more than five items the list scrolls inside its fixed height and is clipped to it.
    // Five or fewer are laid out statically.
    val scrollableModifier = if (contentItems.size > 5) {
        modifier
            .fillMaxWidth()
            .clipToBounds()
            .verticalScroll(rememberScrollState())
    } else {
        modifier.fillMaxWidth()
    }

    Column(
        modifier = scrollableModifier,
        verticalArrangement = Arrangement.spacedBy(2.dp)
    ) {
        // Each item is a row: a fixed 12 dp orange bullet, a 6 dp gap, then the text wrapping in
        // the remaining width.
        contentItems.forEach { item ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top
            ) {
                Text(
                    text = "•",
                    modifier = Modifier.width(12.dp),
                    color = AppUpdateOrange,
                    fontSize = 13.sp,
                    lineHeight = 22.sp,
                    textAlign = TextAlign.Center
                )
                Spacer(modifier = Modifier.width(6.dp))
                Text(
                    text = item,
                    modifier = Modifier.weight(1f),
                    color = AppUpdateTextPrimary,
                    fontSize = 13.sp,
                    lineHeight = 22.sp
                )
            }
        }
    }
}

@Composable
private fun AppUpdateProgressBar(
    progress: Int,
    modifier: Modifier = Modifier
) {
    // The value is clamped so the fill fraction stays within 0 to 1. For example, 50 fills half
    // the track, and 130 or -5 become 100 or 0.
    val safeProgress = progress.coerceIn(0, 100)
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(3.dp))
            .background(Color(0xFFFFE4CF)),
        contentAlignment = Alignment.TopStart
    ) {
        // The orange fill is drawn over the pale track and takes progress / 100 of its width.
        Box(
            modifier = Modifier
                .fillMaxWidth(safeProgress / 100f)
                .height(6.dp)
                .clip(RoundedCornerShape(3.dp))
                .background(AppUpdateOrange)
        )
    }
}

@Composable
private fun AppUpdateActionButton(
    text: String,
    enabled: Boolean,
    iconRes: Int?,
    onClick: () -> Unit
) {
    val shape = RoundedCornerShape(28.dp)
    // The disabled color alone marks the state, because a disabled button gets no click modifier
    // at all.
    val backgroundColor = if (enabled) AppUpdateOrange else AppUpdateButtonDisabled

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp)
            .height(AppUpdateActionButtonHeightDp.dp)
            .clip(shape)
            .background(backgroundColor)
            .then(
                if (enabled) {
                    Modifier.appUpdateDebounceClick(onClick = onClick)
                } else {
                    Modifier
                }
            ),
        contentAlignment = Alignment.Center
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The icon and its 8 dp gap appear only when the state gives an icon resource, as in
            // the loading and installed states.
            if (iconRes != null) {
                Image(
                    painter = painterResource(id = iconRes),
                    contentDescription = null,
                    modifier = Modifier.size(18.dp)
                )
                Spacer(modifier = Modifier.width(8.dp))
            }
            Text(
                text = text,
                color = Color.White,
                fontSize = 15.sp,
                lineHeight = 26.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

// Drops clicks arriving within debounceIntervalMs of the last accepted one; the timestamp is shared by all callers.
private fun Modifier.appUpdateDebounceClick(
    enabled: Boolean = true,
    debounceIntervalMs: Long = AppUpdateClickDebounceIntervalMs,
    onClick: () -> Unit
): Modifier = composed {
    // The remembered source is paired with a null indication below, so clicks show no ripple.
    val interactionSource = remember { MutableInteractionSource() }
    // The debounced lambda is rebuilt only when the interval or onClick changes, so it always
    // calls the current action.
    val safeOnClick = remember(debounceIntervalMs, onClick) {
        {
            val now = System.currentTimeMillis()
            // Compares against the file-wide timestamp. If the last accepted click was at 1000 ms,
            // a click at 1400 ms (400 < 500) is dropped, and one at 1500 ms is accepted and
            // becomes the new mark. The timestamp starts at 0, so the first click always passes.
            if (now - appUpdateLastClickTime >= debounceIntervalMs) {
                appUpdateLastClickTime = now
                onClick()
            }
        }
    }

    clickable(
        interactionSource = interactionSource,
        indication = null,
        enabled = enabled,
        onClick = safeOnClick
    )
}

/**
 * Each preview renders only the content on a grey backdrop, with no Dialog window and no manager
 * state.
 */
@Preview(widthDp = 412, heightDp = 915, showBackground = true, name = "Available 416px by 915px")
@Composable
private fun AppUpdateDialogAvailablePreview() {
    AppUpdateDialogPreview(
        state = previewDialogState()
    )
}

@Preview(widthDp = 412, heightDp = 915, showBackground = true, name = "Downloading 416px by 915px")
@Composable
private fun AppUpdateDialogDownloadingPreview() {
    AppUpdateDialogPreview(
        state = previewDialogState(
            progress = 50,
            buttonText = "正在下载",
            buttonIconRes = R.drawable.app_update_loading_icon,
            buttonEnabled = false
        )
    )
}

@Preview(widthDp = 412, heightDp = 915, showBackground = true, name = "Downloaded 416px by 915px")
@Composable
private fun AppUpdateDialogDownloadedPreview() {
    AppUpdateDialogPreview(
        state = previewDialogState(
            progress = 100,
            buttonText = "立即安装",
            buttonIconRes = R.drawable.app_update_check_icon
        )
    )
}

@Preview(widthDp = 412, heightDp = 915, showBackground = true, name = "No Content 416px by 915px")
@Composable
private fun AppUpdateDialogNoContentPreview() {
    // Passes empty notes to show the compact no-content layout.
    AppUpdateDialogPreview(
        state = previewDialogState(updateContent = "")
    )
}

@Composable
private fun AppUpdateDialogPreview(state: AppUpdateDialogState) {
    AppUpdateDialogPreviewContainer {
        AppUpdateDialogContent(
            state = state,
            onDismiss = {}
        )
    }
}

@Composable
private fun AppUpdateDialogPreviewContainer(content: @Composable () -> Unit) {
    // The translucent grey fill imitates the dim backdrop behind a real dialog.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0x997F7F7F)),
        contentAlignment = Alignment.Center
    ) {
        content()
    }
}

/**
 * Previews are never forced, so the close button shows, and every click is a no-op.
 */
private fun previewDialogState(
    updateContent: String = PreviewUpdateContent,
    progress: Int? = null,
    buttonText: String = "去应用商店",
    buttonEnabled: Boolean = true,
    buttonIconRes: Int? = null
) = AppUpdateDialogState(
    info = previewUpdateInfo(updateContent = updateContent),
    forceUpdate = false,
    progress = progress,
    buttonText = buttonText,
    buttonIconRes = buttonIconRes,
    buttonEnabled = buttonEnabled,
    onButtonClick = {}
)

/**
 * Four lines, which stays under the five-item threshold, so the preview list does not scroll.
 */
private val PreviewUpdateContent =
    "新增消息提醒弹窗，重要信息及时查看\n优化部分页面的加载速度\n修复已知问题，提升系统稳定性\n优化操作体验和页面显示效果"

private fun previewUpdateInfo(updateContent: String = PreviewUpdateContent) = AppUpdateInfo(
    latestVersionName = "1.0.2",
    latestVersionCode = 2,
    minSupportedVersionCode = 1,
    updateTitle = "发现新版本",
    updateContent = updateContent,
    apkUrl = "https://example.com/eldercare.apk"
)

/**
 * The card and its outer frame share this width.
 */
private const val AppUpdateDialogWidthDp = 302
private const val AppUpdateDialogEmptyHeightDp = 300
private const val AppUpdateDialogNormalHeightDp = 414
private const val AppUpdateDialogProgressHeightDp = 439
private const val AppUpdateContentHeightDp = 185
private const val AppUpdateContentBodyHeightDp = 151
private const val AppUpdateEmptyContentHeightDp = 78
private const val AppUpdateEmptyContentBodyHeightDp = 44
private const val AppUpdateContentButtonGapDp = 10
private const val AppUpdateActionButtonHeightDp = 56
/**
 * The minimum gap between accepted clicks, applied through the shared timestamp below.
 */
private const val AppUpdateClickDebounceIntervalMs = 500L
private val AppUpdateOrange = Color(0xFFFF9638)
private val AppUpdateButtonDisabled = Color(0xFFFFC28F)
private val AppUpdateTextPrimary = Color(0xFF333333)
private val AppUpdateTextSecondary = Color(0xFF666666)
private val AppUpdateVersionText = Color(0xFF999999)
private val AppUpdateDivider = Color(0xFFF0F0F0)
private const val AppUpdateDefaultFailedMessage = "下载失败，请检查网络后重试"
/**
 * A top-level var that lives for the process and is never reset. Every debounced click in this
 * file reads and writes it.
 */
private var appUpdateLastClickTime = 0L
