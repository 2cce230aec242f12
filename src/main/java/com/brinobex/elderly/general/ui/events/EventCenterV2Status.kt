/*
 * Event states, each paired with a fixed Chinese text label.
 */
package com.brinobex.elderly.general.ui.events

enum class EventCenterV2Status(val text: String) {
    Upcoming("未开始"),
    Registering("报名中"),
    Closed("报名截止"),
    Ongoing("进行中"),
    Ended("已结束")
}
