/*
 * Holds two preview composables for the time-record detail flow. One draws the share sheet above a
 * full-screen black box, and the other opens the image detail route on a demo memory. Every
 * callback is an empty lambda, so taps do nothing.
 */
package com.brinobex.elderly.general.ui.timerecord

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.brinobex.elderly.general.R

/**
 * TimeRecord 详情/分享 Composable 的 Preview 包装。
 */
internal object ComposableSingletonsTimeRecordDetailScreens {

    val shareSheetPreview: @Composable () -> Unit = @Composable {
        Box(modifier = Modifier
            .fillMaxSize()
            .background(androidx.compose.ui.graphics.Color.Black))
        TimeRecordShareSheet(
            saveLabel = stringResource(R.string.share_save_image),
            onDismiss = { },
            onWeChatFriendClick = { },
            onWeChatTimelineClick = { },
            onSaveClick = { }
        )
    }

    val imageDetailPreview: @Composable () -> Unit = @Composable {
        TimeRecordImageDetailRoute(
            item = demoMemories().first { !it.imageUrls.isNullOrEmpty() },
            initialImageIndex = 0,
            onBackClick = { }
        )
    }
}
