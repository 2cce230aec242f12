/*
 * Names a report type, optionally narrowed to a month or photo id.
 */
package com.brinobex.elderly.general.share

data class WeChatAlbumShareReportTarget(
    val type: String,
    val month: String? = null,
    val photoId: Int? = null
)
