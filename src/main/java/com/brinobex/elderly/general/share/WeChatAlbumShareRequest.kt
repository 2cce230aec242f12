/*
 * Gathers an album page share: text, link, scene, an optional report target, and a thumbnail given
 * as bytes or a resource.
 */
package com.brinobex.elderly.general.share

data class WeChatAlbumShareRequest(
    val title: String,
    val description: String,
    val webpageUrl: String,
    val thumbnailData: ByteArray? = null,
    val thumbnailRes: Int? = null,
    val scene: WeChatShareScene,
    val reportTarget: WeChatAlbumShareReportTarget? = null
)
