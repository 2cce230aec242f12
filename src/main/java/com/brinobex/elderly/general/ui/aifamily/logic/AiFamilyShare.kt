/*
 * Builds an AI family share link from the stored user and role, checks it, then sends a WeChat
 * webpage share with a thumbnail, title and description. loadAiFamilyShareIdentity runs first,
 * since shareAiFamilyToWeChat takes its result. Only a Sent result marks post-share home
 * navigation and publishes a Completed event. Any result can then be turned into toast text.
 */
package com.brinobex.elderly.general.ui.aifamily.logic

import android.content.Context

import cn.velravel.common.kt.logD

import com.brinobex.elderly.general.R
import com.brinobex.elderly.general.app.AiFamilyCreationStore
import com.brinobex.elderly.general.app.AppConfig
import com.brinobex.elderly.general.share.WeChatAiFamilyShareEvents
import com.brinobex.elderly.general.share.WeChatAiFamilyShareOutcome
import com.brinobex.elderly.general.share.WeChatShareManager
import com.brinobex.elderly.general.share.WeChatShareResult
import com.brinobex.elderly.general.share.buildAiFamilyShareUrl
import com.brinobex.elderly.general.share.isValidWeChatWebpageUrl

internal fun loadAiFamilyShareIdentity(): AiFamilyShareIdentity? {
    // A missing or blank trimmed user id returns null, as does a missing role id, so no share can
    // start; a missing call name only becomes empty.
    val userId = AppConfig.getUserId()?.trim()?.takeIf { it.isNotBlank() } ?: return null
    val roleId = AiFamilyCreationStore.loadRoleId() ?: return null
    val callName = AiFamilyCreationStore.loadCallName().orEmpty()
    return AiFamilyShareIdentity(userId = userId, roleId = roleId, callName = callName)
}

internal suspend fun shareAiFamilyToWeChat(
    context: Context,
    identity: AiFamilyShareIdentity,
): WeChatShareResult {
    val shareUrl = buildAiFamilyShareUrl(
        baseUrl = "https://share.familyapp.example",
        userId = identity.userId,
        roleId = identity.roleId,
    )
    logD(shareUrl, "WeChatShare")
    // An invalid link returns before the thumbnail is built or WeChat is contacted.
    if (!isValidWeChatWebpageUrl(shareUrl)) {
        return WeChatShareResult.InvalidWebpageUrl
    }
    val thumbData = WeChatShareManager.buildThumbnailData(
        context = context,
        thumbnailUrl = AiFamilyCreationStore.loadSubmittedPhotoUrl(),
        fallbackRes = R.drawable.ic_afb_card_family,
    )
    val shareTitle = context.getString(
        R.string.afb_share_title,
        identity.callName.ifBlank { context.getString(R.string.home_ai_family) },
    )
    val shareDescription = context.getString(R.string.afb_share_description)
    val result = WeChatShareManager.shareAiFamilyEcho(
        context = context,
        title = shareTitle,
        description = shareDescription,
        webpageUrl = shareUrl,
        thumbnailData = thumbData,
    )
    // Failed results leave the store and event listeners untouched; the caller reports them
    // through aiFamilyShareToastText.
    if (result == WeChatShareResult.Sent) {
        AiFamilyCreationStore.markPostShareHomeNavigation()
        WeChatAiFamilyShareEvents.notify(WeChatAiFamilyShareOutcome.Completed)
    }
    return result
}

internal fun WeChatShareResult.aiFamilyShareToastText(): String? {
    // Sent maps to null, meaning no toast, and each failure maps to a fixed message; the when has
    // no else, so every result type needs a branch here.
    return when (this) {
        WeChatShareResult.Sent -> null
        WeChatShareResult.MissingAppId -> "微信分享未配置 AppID"
        WeChatShareResult.InvalidWebpageUrl -> "AI 家人分享链接未配置"
        WeChatShareResult.WeChatNotInstalled -> "请先安装微信"
        WeChatShareResult.SendFailed -> "微信分享失败，请稍后重试"
    }
}
