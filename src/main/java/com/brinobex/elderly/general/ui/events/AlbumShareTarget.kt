/*
 * Where an album can be shared. shareAlbumToWeChatCoroutine maps each value to a WeChat scene.
 */
package com.brinobex.elderly.general.ui.events

enum class AlbumShareTarget {
    WechatFriend,
    WechatTimeline,
}
