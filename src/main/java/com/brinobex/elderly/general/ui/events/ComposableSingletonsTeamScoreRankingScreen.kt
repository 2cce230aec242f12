/*
 * Keeps two TeamScoreRankingScreen preview lambdas as top-level values, each with a fixed state
 * and callbacks that do nothing.
 */
package com.brinobex.elderly.general.ui.events

import androidx.compose.runtime.Composable

internal val teamScoreRankingDemoPreview: @Composable () -> Unit =
	{
		TeamScoreRankingScreen(state = TeamScoreRankingUiState(), onBackClick = {}, onHistoryClick = {}, onRetryClick = {})
	}

/**
 * Differs from the default state only in message.
 */
internal val teamScoreRankingErrorPreview: @Composable () -> Unit =
	{
		TeamScoreRankingScreen(
			state = TeamScoreRankingUiState(message = "排行榜加载失败，请点击重试"),
			onBackClick = {},
			onHistoryClick = {},
			onRetryClick = {}
		)
	}
