/*
 * Lists the three possible results of a family share attempt.
 */
package com.brinobex.elderly.general.share

enum class WeChatAiFamilyShareOutcome {
    Completed,
    Cancelled,
    Failed
}
