/*
 * Lists the kinds of push-tap targets, each carrying the ID or result that its route needs.
 */
package com.brinobex.elderly.general.push

/**
 * 推送点击后需要路由处理的数据。
 */
sealed interface PushClick {
    data class Message(val messageId: String) : PushClick
    data class FamilyGenerate(val result: PushFamilyGenerateResult) : PushClick
    data class Reminder(val reminderId: Long) : PushClick
}
