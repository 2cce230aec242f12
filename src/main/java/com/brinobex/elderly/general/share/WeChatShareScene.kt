package com.brinobex.elderly.general.share

internal enum class WeChatShareScene {
    Session,
    Timeline
}
