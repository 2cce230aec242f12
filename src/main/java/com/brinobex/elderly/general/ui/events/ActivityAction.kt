/*
 * Registration button states, each carrying the Chinese label shown to users.
 */
package com.brinobex.elderly.general.ui.events

enum class ActivityAction(val text: String) {
    Register("立即报名"),
    Registered("已报名"),
    NotStarted("报名未开始"),
    RegistrationEnded("报名已截止"),
    Ended("活动已结束")
}
