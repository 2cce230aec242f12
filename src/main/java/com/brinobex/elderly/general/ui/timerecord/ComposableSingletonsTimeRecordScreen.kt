/*
 * Supplies preview content for the time-record list screen and for its loading row. Two values
 * render the screen, one with demo memories and one with an empty list. Their flags and callbacks
 * are identical, so only the data differs. Nothing is loading, no
 * video is active, and no callback acts. A third value is a lazy-list item body that
 * shows a centred spinner.
 */
package com.brinobex.elderly.general.ui.timerecord

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brinobex.elderly.general.api.ElderV6MemoryItem

/**
 * TimeRecord Composable 的 preview 包装 Lambda。
 *
 * [demoMemoriesPreview]：演示数据列表；
 * [emptyMemoriesPreview]：空列表；
 * [loadingSpinnerItem]：加载 spinner 列表项。
 */
internal object ComposableSingletonsTimeRecordScreen {

    /**
     * Typed as an extension on LazyItemScope, so it can only serve as an item body inside a lazy
     * list, here the loading row.
     */
    val loadingSpinnerItem: @Composable LazyItemScope.() -> Unit = @Composable {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 12.dp),
            contentAlignment = Alignment.Center,
        ) {
            // A small 24 dp spinner with a 2 dp stroke, tinted with the time-record accent colour
            // so the loading row matches the screen.
            CircularProgressIndicator(
                modifier = Modifier.size(24.dp),
                color = TimeRecordAccent,
                strokeWidth = 2.dp,
            )
        }
    }

    val demoMemoriesPreview: @Composable () -> Unit = @Composable {
        TimeRecordScreen(
            memories = demoMemories(),
            isLoading = false,
            isLoadingMore = false,
            onBackClick = { },
            activeVideoId = null,
            onActiveVideoChange = { _ -> },
            onImageRecordClick = { _, _ -> },
            onVideoRecordClick = { _: ElderV6MemoryItem -> },
            onRefresh = { },
        )
    }

    val emptyMemoriesPreview: @Composable () -> Unit = @Composable {
        TimeRecordScreen(
            memories = emptyList(),
            isLoading = false,
            isLoadingMore = false,
            onBackClick = { },
            activeVideoId = null,
            onActiveVideoChange = { _ -> },
            onImageRecordClick = { _, _ -> },
            onVideoRecordClick = { _: ElderV6MemoryItem -> },
            onRefresh = { },
        )
    }
}
