/*
 * Defines two shared composable values: a centered progress spinner sized for one lazy-list row,
 * and a MessageListScreen render fed with mock data and no-op callbacks.
 */
package com.brinobex.elderly.general.ui.messages

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * fillParentMaxWidth spans the list viewport's width, so the 52dp spinner row centers across the
 * whole list.
 */
internal val messageListLoadingMoreItem: @Composable LazyItemScope.() -> Unit = {
    Box(
        modifier = Modifier
            .fillParentMaxWidth()
            .height(52.dp),
        contentAlignment = Alignment.Center,
    ) {
        CircularProgressIndicator(
            modifier = Modifier.size(24.dp),
            color = MessagePrimary,
            strokeWidth = 2.dp,
        )
    }
}

/**
 * It uses mock items, a fresh list state and seven empty callbacks, so no interaction in this
 * render has any effect.
 */
internal val messageListScreenPreview: @Composable (() -> Unit) = {
    MessageListScreen(
        buildPagedMessageListUiState(sourceMessages = messageListMockSourceItems()),
        rememberLazyListState(),
        "community-clinic",
        true,
        false,
        {},
        {},
        {},
        {},
        {},
        {},
        {},
    )
}
