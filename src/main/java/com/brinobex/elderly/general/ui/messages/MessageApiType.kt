/*
 * Maps server message type strings to a display label and a MessageCategory, with Unknown as the
 * catch-all for unrecognized values.
 */
package com.brinobex.elderly.general.ui.messages

import java.util.Locale

/**
 * 消息类型映射：
 * - 接口 type 值与页面文案、分类的对应
 */
enum class MessageApiType(
    val apiValue: String,
    val label: String,
    val category: MessageCategory,
) {
    CommunityNotice("message_sqgg", "社区公共", MessageCategory.Broadcast),
    OtherNotice("message_qttz", "其他通知", MessageCategory.Broadcast),
    MatchNotice("message_sstz", "赛事通知", MessageCategory.Captain),
    CaptainTask("message_rw", "队长任务", MessageCategory.Captain),
    SelfNotice("message_tx", "我的通知", MessageCategory.HealthGoal),
    SignUpSuccess("message_bmtz", "报名成功通知", MessageCategory.Captain),
    ActivityStart("message_hdtz", "活动开始通知", MessageCategory.System),
    FamilyNotice("message_qztz", "亲子通知", MessageCategory.Broadcast),
    Unknown("", "消息通知", MessageCategory.Broadcast);

    companion object {
        fun from(raw: String?): MessageApiType {
            val normalized = raw.orEmpty().trim().lowercase(Locale.ROOT)
            // Unknown is skipped in the search, yet a null or blank input still ends on Unknown
            // through the fallback. For example, " MESSAGE_RW " becomes "message_rw" and returns
            // CaptainTask, and Locale.ROOT keeps that lowercasing the same in every device locale.
            return entries.firstOrNull { it.apiValue == normalized && it != Unknown } ?: Unknown
        }
    }
}
