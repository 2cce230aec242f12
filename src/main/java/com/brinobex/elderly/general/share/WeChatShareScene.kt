/*
 * Two fixed WeChat share destinations, Session and Timeline.
 */
package com.brinobex.elderly.general.share

enum class WeChatShareScene {
    Session,
    Timeline
}
