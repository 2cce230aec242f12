/*
 * Builds the debug-mode screens in Jetpack Compose: an entry menu plus detail pages for push IDs,
 * MMKV cache contents and WeChat mini-program launch tests. The entry screen only forwards clicks
 * to navigation callbacks supplied by its caller. The one exception is the cache-clear button,
 * which asks for confirmation in a dialog and then runs DebugClearLocalCache in a coroutine. Detail
 * pages share DebugDetailLayout, which stacks DebugTopBar over a LazyColumn and takes the page
 * body as LazyListScope content. Every page routes both the system back gesture and the top-bar
 * label to the same onBackClick, and pads itself by the safe-drawing insets so content clears the
 * status and navigation bars.
 */
package com.brinobex.elderly.general.ui.debug

import android.content.ClipData
import android.content.ClipboardManager
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import cn.velravel.common.kt.show
import cn.velravel.common.util.MMKVUtils
import com.brinobex.elderly.general.app.UmengInitializer
import com.brinobex.elderly.general.push.PushDebugIds
import com.brinobex.elderly.general.push.PushIdsSnapshot
import com.brinobex.elderly.general.share.WeChatShareManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Debug 页面通用配色。
private val DebugBackground = Color(0xFFF5F5F5)
/**
 * DebugOrange colours both the normal action buttons and the selected mini-program version chip,
 * so changing it restyles both.
 */
private val DebugOrange = Color(0xFFFF8238)
private val DebugText = Color(0xFF2E2A28)
internal val DebugSecondaryText = Color(0xFF777777)

/**
 * 全部可跳转的版本
 */
private val WxMiniProgramTypeEntries = listOf(
    0 to "正式版",
    1 to "开发版",
    2 to "体验版",
)

/**
 * Debug 模式入口页。
 */
@Composable
fun DebugScreen(
    onBackClick: () -> Unit,
    onTaskClick: () -> Unit,
    onMmkvClick: () -> Unit,
    onWxMiniProgramClick: () -> Unit,
    onPushIdsClick: () -> Unit,
    onTtsClick: () -> Unit = {},
    onVoiceLottieClick: () -> Unit = {},
    onAiFamilyVoiceClick: () -> Unit = {},
) {
    // Routes system back to the same callback as the top-bar back label, so both exits behave
    // identically.
    BackHandler(onBack = onBackClick)

    // The application context stays the same across activity recreation, so the remember key below
    // does not change and the channel is not looked up again.
    val context = LocalContext.current.applicationContext
    // The channel is resolved once per context instead of on every recomposition.
    val channel = remember(context) { UmengInitializer.resolveChannel(context) }
    // The top inset is applied to the outer column, and the bottom inset goes inside the scrolling
    // column so the last button can scroll above the navigation bar.
    val safePadding = WindowInsets.safeDrawing.asPaddingValues()
    // This scope is tied to the composition, so a clear-cache job still running is cancelled if
    // the screen leaves composition.
    val scope = rememberCoroutineScope()
    // Uses plain remember rather than rememberSaveable, so an open confirmation dialog is not
    // restored after a configuration change.
    var showClearCacheDialog by remember { mutableStateOf(false) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(DebugBackground)
            .padding(top = safePadding.calculateTopPadding()),
    ) {
        DebugTopBar(title = "Debug 模式", onBackClick = onBackClick)
        // verticalScroll comes before the padding modifiers, so the padding belongs to the
        // scrolled content and scrolls with it.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(bottom = safePadding.calculateBottomPadding())
                .padding(horizontal = 18.dp, vertical = 18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            DebugKeyValueCard(
                "当前渠道" to channel,
            )
            // onTtsClick, onVoiceLottieClick and onAiFamilyVoiceClick default to empty lambdas, so
            // these buttons do nothing when the caller does not supply them.
            DebugActionButton(
                title = "语音播报测试",
                description = "讯飞 / 阿里：一次性与流式输入、暂停和停止",
                onClick = onTtsClick,
            )
            DebugActionButton(
                title = "声波动效测试",
                description = "循环播放 voice_wave.lottie 声波动效",
                onClick = onVoiceLottieClick,
            )
            DebugActionButton(
                title = "AI 家人语音页测试",
                description = "直接进入语音页验证按住说话流式识别与试听",
                onClick = onAiFamilyVoiceClick,
            )
            DebugActionButton(
                title = "推送 ID",
                description = "查看并复制极光与厂商推送 ID",
                onClick = onPushIdsClick,
            )
            DebugActionButton(
                title = "我的提醒",
                description = "查看已同步的后台定时提醒",
                onClick = onTaskClick,
            )
            DebugActionButton(
                title = "MMKV 缓存",
                description = "查看当前 MMKV 的全部缓存键值",
                onClick = onMmkvClick,
            )
            DebugActionButton(
                title = "跳转微信小程序",
                description = "打开微信并跳转到指定小程序（测试用）",
                onClick = onWxMiniProgramClick,
            )
            // This is the only destructive action. danger switches it to the red container, and
            // its click only raises the confirmation dialog instead of clearing anything directly.
            DebugActionButton(
                title = "清除本地接口缓存",
                description = "清除 RxHttp 响应缓存，不影响登录和聊天记录",
                danger = true,
                onClick = { showClearCacheDialog = true },
            )
        }
    }

    // Both the outside-tap dismiss and the cancel button reset the flag, and confirming resets it
    // before the work starts, so the dialog closes at once.
    if (showClearCacheDialog) {
        AlertDialog(
            onDismissRequest = { showClearCacheDialog = false },
            title = { Text(text = "确认清除接口缓存") },
            text = { Text(text = "仅清除 RxHttp 本地响应缓存，不影响登录和聊天记录") },
            confirmButton = {
                TextButton(
                    onClick = {
                        showClearCacheDialog = false
                        scope.launch {
                            // The clear runs inside the coroutine launched on the composition
                            // scope, after the dialog flag has already been cleared.
                            DebugClearLocalCache()(this)
                        }
                    },
                ) {
                    Text(text = "确认清除")
                }
            },
            dismissButton = {
                TextButton(onClick = { showClearCacheDialog = false }) {
                    Text(text = "取消")
                }
            },
        )
    }
}

/**
 * 查看推送 ID。
 *
 * 合并实时更新与本地读取到的 ID，可复制到剪贴板。
 */
@Composable
fun DebugPushIdsScreen(onBackClick: () -> Unit) {
    BackHandler(onBack = onBackClick)

    val context = LocalContext.current.applicationContext
    val safePadding = WindowInsets.safeDrawing.asPaddingValues()
    // collectAsStateWithLifecycle pauses collection while the lifecycle is below STARTED and
    // resumes with the flow's current value.
    val updates by PushDebugIds.updates.collectAsStateWithLifecycle()
    // Starts as an empty snapshot until the first disk read finishes, so the cards briefly show
    // only live values or placeholders.
    var fallback by remember { mutableStateOf(PushIdsSnapshot()) }
    // Used only as a LaunchedEffect key. Each increment cancels the running load and starts a new
    // one.
    var refreshTick by remember { mutableIntStateOf(0) }

    // Runs on first composition and again after every refresh. The read happens on Dispatchers.IO,
    // and the assignment to fallback happens back on the effect's own context.
    LaunchedEffect(context, refreshTick) {
        fallback = withContext(Dispatchers.IO) { PushDebugIds.readLocal(context) }
    }

    // The live value wins over the stored one. Example: if updates has null and fallback has
    // "abc", the card shows "abc"; once a live ID arrives, that ID replaces it.
    val registrationId = updates.registrationId ?: fallback.registrationId
    // Map plus lets the right operand win on duplicate keys. If the stored map has A→"1" and B→"2"
    // and the live map has B→"3", the result is A→"1", B→"3".
    val vendorIds = fallback.vendorIds + updates.vendorIds

    DebugDetailLayout(
        title = "推送 ID",
        onBackClick = onBackClick,
        safeBottomPadding = safePadding.calculateBottomPadding(),
    ) {
        item {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                SectionTitle("当前设备")
                // Only re-reads the local IDs. The live values come from the collected flow and
                // are not affected.
                TextButton(onClick = { refreshTick++ }) {
                    Text(text = "刷新")
                }
            }
        }

        // The Registration ID card is always shown, and a null ID renders as the not-yet-obtained
        // placeholder.
        item { PushIdCard(label = "极光 Registration ID", id = registrationId) }

        // The empty card appears only when neither the stored nor the live snapshot has any vendor
        // entry.
        if (vendorIds.isEmpty()) {
            item { EmptyCard("当前设备暂无厂商推送 ID") }
        } else {
            // Sorting by platform gives a stable order, and platform also serves as the lazy item
            // key so cards keep their identity across refreshes.
            val sortedVendorIds = vendorIds.entries.sortedBy { it.key.platform }
            items(
                count = sortedVendorIds.size,
                key = { index -> sortedVendorIds[index].key.platform },
            ) { index ->
                val entry = sortedVendorIds[index]
                PushIdCard(label = entry.key.idLabel, id = entry.value)
            }
        }
    }
}

/**
 * Shows one labelled ID. The copy button exists only for a non-null ID, and a null ID shows
 * secondary placeholder text instead of the monospace value.
 */
@Composable
internal fun PushIdCard(label: String, id: String?) {
    val context = LocalContext.current
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(Color.White)
            .padding(14.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = label,
                modifier = Modifier.weight(1f),
                fontSize = 16.sp,
                color = DebugText,
            )
            // If ClipboardManager cannot be obtained, the click returns without copying or showing
            // a toast. Below Android 13 a toast confirms the copy, because the system does not.
            if (id != null) {
                TextButton(
                    onClick = {
                        val clipboard = context.getSystemService(ClipboardManager::class.java) ?: return@TextButton
                        clipboard.setPrimaryClip(ClipData.newPlainText(label, id))
                        // Android 13 起系统会自行提示已复制
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                            "已复制".show()
                        }
                    },
                ) {
                    Text(text = "复制")
                }
            }
        }
        if (id == null) {
            Text(
                text = "暂未获取",
                fontSize = 14.sp,
                color = DebugSecondaryText,
            )
        } else {
            // SelectionContainer also allows selecting part of the ID by long press, in addition
            // to the copy button.
            SelectionContainer {
                Text(
                    text = id,
                    fontSize = 14.sp,
                    fontFamily = FontFamily.Monospace,
                    color = DebugText,
                )
            }
        }
    }
}

/**
 * 微信小程序跳转调试页。
 *
 * 调用 [WeChatShareManager.launchMiniProgram]，可在不同版本（正式版 / 开发版 / 体验版）和不同 path 之间切换测试。
 */
@Composable
fun DebugWxMiniProgramScreen(onBackClick: () -> Unit) {
    BackHandler(onBack = onBackClick)
    val safePadding = WindowInsets.safeDrawing.asPaddingValues()
    val context = LocalContext.current

    // rememberSaveable 在配置变更后仍保留输入态。
    var path by rememberSaveable { mutableStateOf("pages/home/index") }
    // Holds one of the Int values from WxMiniProgramTypeEntries and starts at 0, the first chip.
    var miniProgramType by rememberSaveable { mutableIntStateOf(0) }

    DebugDetailLayout(
        title = "跳转微信小程序",
        onBackClick = onBackClick,
        safeBottomPadding = safePadding.calculateBottomPadding(),
    ) {
        item {
            DebugKeyValueCard(
                "原始 ID" to WxMiniProgramConfig.originalId,
                "当前用户名" to WxMiniProgramConfig.originalId,
            )
        }
        item {
            SectionTitle("跳转参数")
            Spacer(modifier = Modifier.height(8.dp))
            // The placeholder defaultPath is only a hint shown while the field is empty. Whatever
            // is typed goes through WxMiniProgramConfig.resolvePath at launch time.
            OutlinedTextField(
                value = path,
                onValueChange = { path = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(text = "Path") },
                placeholder = { Text(text = WxMiniProgramConfig.defaultPath) },
                singleLine = true,
            )
            Spacer(modifier = Modifier.height(12.dp))
            Text(
                text = "版本",
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                color = DebugText,
            )
            Spacer(modifier = Modifier.height(6.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Each chip has weight 1f, so the three share the row width equally. Tapping a
                // chip stores its type, and the selected chip swaps to an orange background with
                // white text.
                WxMiniProgramTypeEntries.forEach { (type, label) ->
                    val selected = miniProgramType == type
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .clip(RoundedCornerShape(8.dp))
                            .background(if (selected) DebugOrange else Color.White)
                            .clickable { miniProgramType = type }
                            .padding(vertical = 10.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            text = label,
                            fontSize = 14.sp,
                            color = if (selected) Color.White else DebugText,
                        )
                    }
                }
            }
        }
        item {
            // The launch result's toastText is shown after every attempt, whether the launch
            // succeeded or failed, so the toast is the only outcome feedback.
            DebugActionButton(
                title = "打开微信并跳转小程序",
                description = "小程序原始 ID：gh_placeholder",
                onClick = {
                    val result = WeChatShareManager.launchMiniProgram(
                        context = context,
                        userName = "gh_placeholder",
                        path = WxMiniProgramConfig.resolvePath(path),
                        miniProgramType = miniProgramType,
                    )
                    result.toastText.show()
                },
            )
        }
        item {
            Text(
                text = "提示：拉起失败时常见原因：未安装微信、未安装 6.3.15 及以上版本、原始 ID 错误或版本未发布。",
                fontSize = 12.sp,
                color = DebugSecondaryText,
            )
        }
    }
}

/**
 * Each pair becomes one row: the label takes the remaining width on the left, and the monospace
 * value keeps its natural width on the right. With no pairs, it draws an empty padded white card.
 */
@Composable
internal fun DebugKeyValueCard(vararg entries: Pair<String, String>) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(Color.White)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        entries.forEach { (label, value) ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                Text(
                    text = label,
                    modifier = Modifier.weight(1f),
                    fontSize = 13.sp,
                    color = DebugSecondaryText,
                )
                Text(
                    text = value,
                    fontSize = 13.sp,
                    fontFamily = FontFamily.Monospace,
                    color = DebugText,
                )
            }
        }
    }
}

/**
 * 查看全部 MMKV 缓存键值。
 *
 * 按 allKeys 排序后逐项读取字符串；已知的布尔键按布尔值读取展示。
 */
@Composable
fun DebugMmkvScreen(onBackClick: () -> Unit) {
    BackHandler(onBack = onBackClick)
    val safePadding = WindowInsets.safeDrawing.asPaddingValues()
    var refreshKey by remember { mutableIntStateOf(0) }
    // Keyed on refreshKey, so MMKV is re-read only when refresh is tapped. The read runs
    // synchronously during composition.
    val items = remember(refreshKey) { loadMmkvItems() }
    // Holds the tapped item itself, so a refresh while the dialog is open does not change what the
    // dialog shows. Null means no dialog.
    var selectedItem by remember { mutableStateOf<MmkvDebugItem?>(null) }

    DebugDetailLayout(
        title = "MMKV 缓存",
        onBackClick = onBackClick,
        safeBottomPadding = safePadding.calculateBottomPadding(),
    ) {
        item {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The count reflects the list loaded for the current refreshKey.
                SectionTitle("缓存列表（${items.size}）")
                Text(
                    text = "刷新",
                    modifier = Modifier
                        .clickable { refreshKey++ }
                        .padding(8.dp),
                    fontSize = 14.sp,
                    color = DebugOrange,
                )
            }
        }

        if (items.isEmpty()) {
            item { EmptyCard("当前 MMKV 暂无缓存") }
        } else {
            // MMKV keys are unique, so each key serves directly as the lazy item key.
            items(
                count = items.size,
                key = { index -> items[index].key },
            ) { index ->
                MmkvItemCard(
                    item = items[index],
                    onClick = { selectedItem = items[index] },
                )
            }
        }
    }

    // The dialog body is capped at 520dp and scrolls on its own, so very long values stay inside
    // the dialog. SelectionContainer lets the key and value be selected.
    selectedItem?.let { item ->
        AlertDialog(
            onDismissRequest = { selectedItem = null },
            title = { Text(text = "MMKV 值") },
            text = {
                SelectionContainer {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(max = 520.dp)
                            .verticalScroll(rememberScrollState()),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        Text(
                            text = "Key\n${item.key}",
                            fontSize = 14.sp,
                            fontFamily = FontFamily.Monospace,
                            color = DebugText,
                        )
                        HorizontalDivider(color = Color(0xFFEAEAEA))
                        Text(
                            text = "Value\n${item.value}",
                            fontSize = 13.sp,
                            lineHeight = 19.sp,
                            fontFamily = FontFamily.Monospace,
                            color = DebugSecondaryText,
                        )
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = { selectedItem = null }) {
                    Text(text = "关闭")
                }
            },
        )
    }
}

/**
 * Shared scaffold for the detail pages. It computes the top inset itself but takes the bottom
 * inset from the caller, adding it to a fixed 20dp bottom content padding.
 */
@Composable
private fun DebugDetailLayout(
    title: String,
    onBackClick: () -> Unit,
    safeBottomPadding: Dp,
    content: LazyListScope.() -> Unit,
) {
    val safePadding = WindowInsets.safeDrawing.asPaddingValues()
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(DebugBackground)
            .padding(top = safePadding.calculateTopPadding()),
    ) {
        DebugTopBar(title = title, onBackClick = onBackClick)
        // Padding goes through contentPadding rather than a modifier, so items scroll through the
        // padded area and the last item can still rest above the navigation bar.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(
                start = 16.dp,
                top = 16.dp,
                end = 16.dp,
                bottom = 20.dp + safeBottomPadding,
            ),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            content()
        }
    }
}

/**
 * The title is centred on the whole bar rather than the space beside the back label, so it stays
 * centred whatever the label width. The back label's padding enlarges its touch area.
 */
@Composable
private fun DebugTopBar(title: String, onBackClick: () -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(56.dp)
            .background(Color.White),
    ) {
        Text(
            text = "返回",
            modifier = Modifier
                .align(Alignment.CenterStart)
                .clickable(onClick = onBackClick)
                .padding(horizontal = 18.dp, vertical = 16.dp),
            fontSize = 16.sp,
            color = DebugText,
        )
        Text(
            text = title,
            modifier = Modifier.align(Alignment.Center),
            fontSize = 18.sp,
            fontWeight = FontWeight.Medium,
            color = DebugText,
        )
    }
}

/**
 * The height is fixed at 74dp, so a long description does not grow the button. danger only changes
 * the container colour.
 */
@Composable
private fun DebugActionButton(
    title: String,
    description: String,
    danger: Boolean = false,
    onClick: () -> Unit,
) {
    Button(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .height(74.dp),
        shape = RoundedCornerShape(8.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = if (danger) Color(0xFFE5484D) else DebugOrange,
        ),
    ) {
        Column(modifier = Modifier.fillMaxWidth()) {
            Text(
                text = title,
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
            )
            Spacer(modifier = Modifier.height(4.dp))
            Text(
                text = description,
                fontSize = 12.sp,
                color = Color.White.copy(alpha = 0.82f),
            )
        }
    }
}

@Composable
internal fun SectionTitle(title: String) {
    Text(
        text = title,
        fontSize = 18.sp,
        fontWeight = FontWeight.Bold,
        color = DebugText,
    )
}

/**
 * A full-width white card with centred secondary text, used in place of list items when a list is
 * empty.
 */
@Composable
internal fun EmptyCard(text: String) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(Color.White)
            .padding(20.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            fontSize = 14.sp,
            color = DebugSecondaryText,
        )
    }
}

/**
 * The value is cut to 8 lines with an ellipsis. Tapping the card opens the dialog that shows the
 * full value.
 */
@Composable
internal fun MmkvItemCard(item: MmkvDebugItem, onClick: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(Color.White)
            .clickable(onClick = onClick)
            .padding(14.dp),
    ) {
        Text(
            text = item.key,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = FontFamily.Monospace,
            color = DebugText,
        )
        Spacer(modifier = Modifier.height(8.dp))
        HorizontalDivider(color = Color(0xFFEAEAEA))
        Spacer(modifier = Modifier.height(8.dp))
        Text(
            text = item.value,
            fontSize = 13.sp,
            lineHeight = 19.sp,
            fontFamily = FontFamily.Monospace,
            color = DebugSecondaryText,
            maxLines = 8,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Keys are read and sorted alphabetically, then each value is read as text. The two listed boolean
 * keys are read with getBoolean, so a stored true shows as "true". Every other key is read with
 * getString, and an empty result is replaced by a note that the value is an empty string or not a
 * string.
 */
private fun loadMmkvItems(): List<MmkvDebugItem> {
    return MMKVUtils.allKeys().filterNotNull()
        .sorted()
        .map { key ->
            val value = when (key) {
                // 这两个键存的是布尔值，按布尔值读取展示。
                "api_mock_request",
                "personalized_recommendation_enabled",
                    -> MMKVUtils.getBoolean(key).toString()

                else -> MMKVUtils.getString(key).ifEmpty { "（空字符串或非字符串值）" }
            }
            // Every key yields exactly one item, so the list size always equals the number of keys
            // MMKV returned.
            MmkvDebugItem(key = key, value = value)
        }
}
