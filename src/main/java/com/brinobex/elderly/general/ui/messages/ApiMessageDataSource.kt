/*
 * Implements MessageDataSource as a singleton that forwards every call unchanged to ApiService,
 * with no caching or error handling, so API failures reach the caller.
 */
package com.brinobex.elderly.general.ui.messages

import com.brinobex.elderly.general.api.ApiService
import com.brinobex.elderly.general.api.V3MessageData
import com.brinobex.elderly.general.api.V3MessagePageData

/** 走 [ApiService] 默认实现. */
object ApiMessageDataSource : MessageDataSource {
    /**
     * Paging requests go to the V4 endpoint.
     */
    override suspend fun getMessages(page: Int, pageSize: Int, unreadOnly: Boolean): V3MessagePageData =
        ApiService.getV4Messages(page = page, pageSize = pageSize, unreadOnly = unreadOnly)

    override suspend fun readMessage(messageId: Long): V3MessageData =
        ApiService.readV3Message(messageId)
}
