/*
 * Shares a moment album to WeChat as a link. It resolves a thumbnail, maps the target to a WeChat
 * scene, builds a WeChatAlbumShareRequest and hands it to WeChatShareManager.shareAlbum. The
 * result is turned into an optional toast.
 */
package com.brinobex.elderly.general.ui.events

import android.content.Context

import com.blankj.utilcode.util.ToastUtils
import com.brinobex.elderly.general.R
import com.brinobex.elderly.general.share.WeChatAlbumShareReportTarget
import com.brinobex.elderly.general.share.WeChatAlbumShareRequest
import com.brinobex.elderly.general.share.WeChatShareManager
import com.brinobex.elderly.general.share.WeChatShareScene

internal suspend fun shareAlbumToWeChatCoroutine(
    context: Context,
    album: MomentAlbum,
    target: AlbumShareTarget,
    title: String,
    shareUrl: String,
) {
    val thumbnail = album.shareThumbnail()
    // A Remote thumbnail contributes its url. Any thumbnail that is not Local, including Remote,
    // falls back to the placeholder drawable, so a resource id is always passed.
    val thumbData = WeChatShareManager.buildThumbnailData(
        context,
        (thumbnail as? MomentShareThumbnail.Remote)?.url,
        (thumbnail as? MomentShareThumbnail.Local)?.resId
            ?: R.drawable.moments_photo_placeholder,
    )
    val scene = target.toWeChatScene()
    // The title helper is told whether the scene is Timeline. A report target is attached only
    // when shareReportRequest yields a request, and is null otherwise.
    val message =
        WeChatShareManager.shareAlbum(
            context,
            WeChatAlbumShareRequest(
                album.shareTitleText(title, scene == WeChatShareScene.Timeline),
                album.shareDescriptionText(),
                shareUrl,
                thumbData,
                R.drawable.moments_photo_placeholder,
                scene,
                album.shareReportRequest()?.let { request ->
                    WeChatAlbumShareReportTarget(
                        request.type,
                        request.month,
                        request.photoId,
                    )
                },
            ),
        ).toastTextOrNull()
    // A toast appears only when toastTextOrNull returns text.
    if (message != null) {
        ToastUtils.showShort(message)
    }
}
