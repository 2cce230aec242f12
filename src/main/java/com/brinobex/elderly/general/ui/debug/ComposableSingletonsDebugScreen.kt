/*
 * Holds fixed Compose content for the debug screen: the clear-cache dialog text and buttons,
 * empty-state list items for the push ID and MMKV, the mini-program section, and the MMKV detail
 * dialog. The receiver type sets where each piece fits: RowScope for button content, LazyItemScope
 * for list items, and none for titles and labels.
 */
package com.brinobex.elderly.general.ui.debug

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Shared stateless composable lambdas used by the debug screen.
object ComposableSingletonsDebugScreen {

    internal val confirmButtonLabel: @Composable RowScope.() -> Unit = {
        Text("确认")
    }

    internal val cancelButtonLabel: @Composable RowScope.() -> Unit = {
        Text("取消")
    }

    /**
     * Dialog title for the cache clear. The body below limits the clear to RxHttp's local response
     * cache and leaves login, chat records and server data untouched.
     */
    internal val clearCacheDialogTitle: @Composable () -> Unit = {
        Text("确认清除本地接口缓存？")
    }

    internal val clearCacheDialogText: @Composable () -> Unit = {
        Text("只清除 RxHttp 在本机保存的响应缓存，不会清除登录信息、对话记录和服务端数据。")
    }

    internal val refreshButtonLabel: @Composable RowScope.() -> Unit = {
        Text("刷新")
    }

    internal val emptyPushIdItem: @Composable LazyItemScope.() -> Unit = {
        EmptyCard("暂未获取到厂商推送 ID")
    }

    internal val copyButtonLabel: @Composable RowScope.() -> Unit = {
        Text("复制")
    }

    /**
     * Three label-value rows built from fixed literal strings, so the card never shows values read
     * at runtime.
     */
    internal val miniProgramInfoItem: @Composable LazyItemScope.() -> Unit = {
        SectionTitle("小程序信息")
        Spacer(Modifier.height(8.dp))
        DebugKeyValueCard(
            "小程序 AppID" to "YOUR_MINI_PROGRAM_APP_ID",
            "小程序原始 ID" to "YOUR_MINI_PROGRAM_ORIGINAL_ID",
            "本 App 微信 AppID" to "YOUR_WECHAT_APP_ID"
        )
    }

    internal val miniProgramPathFieldLabel: @Composable () -> Unit = {
        Text("小程序路径（留空 = 首页）")
    }

    /**
     * Sample path text. Per the label above, an empty path targets the mini-program home page.
     */
    internal val miniProgramPathPlaceholder: @Composable () -> Unit = {
        Text("pages/home/index")
    }

    /**
     * Note styled with DebugSecondaryText at 12sp. A success result only means WeChat received the
     * request, not that the mini-program opened.
     */
    internal val miniProgramNoteItem: @Composable LazyItemScope.() -> Unit = {
        Text(
            "说明：返回成功只代表请求已交给微信，能否打开取决于是否安装微信、小程序是否已发布（正式版）以及原始 ID 是否正确。",
            color = DebugSecondaryText,
            fontSize = 12.sp,
            lineHeight = 18.sp
        )
    }

    internal val emptyMmkvCacheItem: @Composable LazyItemScope.() -> Unit = {
        EmptyCard("暂无 MMKV 缓存")
    }

    internal val closeButtonLabel: @Composable RowScope.() -> Unit = {
        Text("关闭")
    }

    internal val mmkvDetailDialogTitle: @Composable () -> Unit = {
        Text("MMKV 缓存详情")
    }
}
