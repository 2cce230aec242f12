/*
 * Loads chat history pages of HISTORY_LIMIT entries for a user and an optional scene through
 * ElderlyChatApi.getHistory. It combines cached and network reads. observe emits the cached first
 * page if there is one, then the network result, which also writes the cache. A network failure is
 * swallowed only after a cached page was emitted. loadPage reverses the order for any page:
 * network first, then cache, rethrowing the network error if both fail.
 */
package com.brinobex.elderly.general.api

import cn.velravel.common.kt.logE
import cn.velravel.common.kt.logI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import rxhttp.wrapper.cache.CacheMode

object ElderlyChatHistoryRepository {

    private const val TAG = "对话历史"
    const val HISTORY_LIMIT = 20

    fun observe(userId: String, sceneId: String? = null): Flow<ElderlyChatHistoryData> = flow {
        // Emit the cached first page (if any), then refresh it from the network.
        logI("历史缓存读取开始：sceneId=${sceneId.orEmpty()}", TAG)
        // Any exception from the cache read becomes null, so a failed cache read acts like a miss
        // and never ends the flow.
        val cached = runCatching {
            ElderlyChatApi.getHistory(
                userId = userId,
                limit = HISTORY_LIMIT,
                pageIndex = 0,
                cacheMode = CacheMode.ONLY_CACHE,
                sceneId = sceneId
            )
        }.getOrNull()

        if (cached != null) {
            logI("pageIndex=${cached.pageIndex}，total=${cached.total}，hasMore=${cached.hasMore}", TAG)
            emit(cached)
        } else {
            logI("历史缓存未命中：sceneId=${sceneId.orEmpty()}", TAG)
        }

        try {
            logI("历史网络刷新开始：sceneId=${sceneId.orEmpty()}", TAG)
            val remote = ElderlyChatApi.getHistory(
                userId = userId,
                limit = HISTORY_LIMIT,
                pageIndex = 0,
                cacheMode = CacheMode.NETWORK_SUCCESS_WRITE_CACHE,
                sceneId = sceneId
            )
            logI("pageIndex=${remote.pageIndex}，total=${remote.total}，hasMore=${remote.hasMore}", TAG)
            emit(remote)
        } catch (error: Exception) {
            // If nothing has been emitted yet, the collector must get the error. Otherwise it
            // keeps the cached page and the error is only logged.
            if (cached == null) {
                throw error
            }
            logE("cachedMessageCount=${cached.messages.size}，error=${error.message}", TAG)
        }
    }.flowOn(Dispatchers.IO)

    suspend fun loadPage(
        userId: String,
        pageIndex: Int,
        sceneId: String? = null
    ): ElderlyChatHistoryData {
        return try {
            ElderlyChatApi.getHistory(
                userId = userId,
                limit = HISTORY_LIMIT,
                pageIndex = pageIndex,
                cacheMode = CacheMode.NETWORK_SUCCESS_WRITE_CACHE,
                sceneId = sceneId
            )
        } catch (error: Exception) {
            // Fall back to the cache; rethrow the network error if that fails too.
            runCatching {
                // If this cache read also fails, its exception is dropped and the earlier network
                // error is thrown.
                ElderlyChatApi.getHistory(
                    userId = userId,
                    limit = HISTORY_LIMIT,
                    pageIndex = pageIndex,
                    cacheMode = CacheMode.ONLY_CACHE,
                    sceneId = sceneId
                )
            }.getOrElse { throw error }
        }
    }
}
