/*
 * Carries the optional album report target for a confirmed share.
 */
package com.brinobex.elderly.general.share

data class WeChatAlbumShareConfirmation(
    val reportTarget: WeChatAlbumShareReportTarget?
)
