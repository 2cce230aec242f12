/*
 * Wraps a channel list together with two optional flags, timeout and bound.
 */
package com.brinobex.elderly.general.api

data class V2ChannelListResponse(
    val list: List<V2ChannelListItem>? = null,
    val timeout: Boolean? = null,
    val bound: Boolean? = null
)
