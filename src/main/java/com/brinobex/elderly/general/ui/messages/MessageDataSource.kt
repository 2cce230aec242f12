/*
 * Abstracts message paging and single-message reads as suspend calls, so a screen can use the API
 * object or another implementation.
 */
package com.brinobex.elderly.general.ui.messages

import com.brinobex.elderly.general.api.V3MessageData
import com.brinobex.elderly.general.api.V3MessagePageData

/**
 * 消息数据源协议。
 *
 * 默认实现 [ApiMessageDataSource] 委托给 `ApiService.getV4Messages` /
 * `readV3Message`。
 */
interface MessageDataSource {
    suspend fun getMessages(page: Int, pageSize: Int, unreadOnly: Boolean): V3MessagePageData
    suspend fun readMessage(messageId: Long): V3MessageData
}
