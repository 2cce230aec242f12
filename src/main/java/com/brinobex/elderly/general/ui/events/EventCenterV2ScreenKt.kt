/*
 * Builds the event center's scrollable list: a full-size LazyColumn on a fixed light background,
 * whose items all come from buildEventCenterV2Content, which is passed the column's scope with the
 * banners, UI state, extra items, selected category and callbacks. A small helper reads a
 * date-time out of a MutableState.
 */
package com.brinobex.elderly.general.ui.events

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.github.panpf.sketch.Sketch
import java.time.LocalDateTime

/**
 * Painted behind the whole list.
 */
private val V2Background = Color(0xFFF6F7FB)

// Content of the pull-to-refresh box: the full-size event list.
@Composable
private fun BoxScope.eventCenterV2ScreenContent(
    bottomInset: Dp,
    listState: LazyListState,
    onRefresh: () -> Unit,
    banners: List<BannerEntity>,
    sketch: Sketch,
    onBannerInvalidSrc: (BannerSrcInfo) -> Unit,
    selectedCategory: EventCenterCategory,
    onCategorySelected: (EventCenterCategory) -> Unit,
    uiState: EventCenterUiState,
    onAction: () -> Unit,
    extraItems: List<Any?>,
    onItemAction: (Any?) -> Unit
) {
    // The bottom padding is 24dp plus bottomInset, so the last item can scroll clear of the inset
    // area; for example, a 48dp inset gives 72dp.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(V2Background),
        state = listState,
        contentPadding = PaddingValues(bottom = 24.dp + bottomInset)
    ) {
        // The arguments are positional, so their order must match the builder's parameters, and
        // the LazyListScope (this) goes last.
        buildEventCenterV2Content(
            banners,
            uiState,
            extraItems,
            onRefresh,
            sketch,
            onBannerInvalidSrc,
            selectedCategory,
            onCategorySelected,
            onAction,
            onItemAction,
            this
        )
    }
}

/**
 * Returns whatever value the state holds at the moment of the call.
 */
private fun currentDateTime(
    state: MutableState<LocalDateTime>
): LocalDateTime = state.value
