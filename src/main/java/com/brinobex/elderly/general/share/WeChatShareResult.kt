/*
 * Closed set of WeChat share outcomes: Sent on success, plus four singleton failure cases callers
 * can match exhaustively.
 */
package com.brinobex.elderly.general.share

sealed interface WeChatShareResult {
    data object Sent : WeChatShareResult
    data object MissingAppId : WeChatShareResult
    data object WeChatNotInstalled : WeChatShareResult
    data object InvalidWebpageUrl : WeChatShareResult
    data object SendFailed : WeChatShareResult
}
