/*
 * Holds composable lambdas as top-level values, so each is built once and reused. The retry label
 * and section title fill a row and a lazy list item. The preview lambdas give MomentsScreen fixed
 * states and callbacks that do nothing.
 */
package com.brinobex.elderly.general.ui.events

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val momentsRetryLabel: @Composable RowScope.() -> Unit =
	{ Text("重新加载") }

internal val momentsSectionTitleItem: @Composable LazyItemScope.() -> Unit =
	{ MomentsSectionTitle("本月活动风采") }

internal val momentsDemoPreview: @Composable () -> Unit =
	{
		MomentsScreen(
			state = demoMoments(),
			onBackClick = {},
			onHistoryClick = {},
			onAlbumClick = {},
			onRetry = {}
		)
	}

/**
 * Passes MomentsUiState with its default values rather than demo data.
 */
internal val momentsBlankPreview: @Composable () -> Unit =
	{
		MomentsScreen(
			state = MomentsUiState(),
			onBackClick = {},
			onHistoryClick = {},
			onAlbumClick = {},
			onRetry = {}
		)
	}

internal val momentsDemoLoadPreview: @Composable () -> Unit =
	{
		MomentsScreen(
			state = demoMoments(),
			onBackClick = {},
			onHistoryClick = {},
			onAlbumClick = {},
			onRetry = {}
		)
	}

/**
 * Copies the demo state with albums emptied, so the screen has no albums to show.
 */
internal val momentsNoAlbumsPreview: @Composable () -> Unit =
	{
		MomentsScreen(
			state = demoMoments().copy(monthlyAlbums = emptyList(), teamAlbums = emptyList()),
			onBackClick = {},
			onHistoryClick = {},
			onAlbumClick = {},
			onRetry = {}
		)
	}
