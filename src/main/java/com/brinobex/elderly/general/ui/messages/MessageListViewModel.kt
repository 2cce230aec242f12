package com.brinobex.elderly.general.ui.messages

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MessageListViewModel(
    private val dataSource: MessageDataSource = ApiMessageDataSource,
) : ViewModel() {
    private class FilterPageCache {
        var page: Int = 0
        var total: Int = 0
        val items = mutableListOf<MessageListItem>()

        var lastPage = 1
        val loaded: Boolean get() = page > 0
        var firstPageJob: Job? = null
        var loadMoreJob: Job? = null
    }

    private val pageCaches = mapOf(
        MessageListFilter.Unread to FilterPageCache(),
        MessageListFilter.All to FilterPageCache(),
    )
    private val _uiState = MutableStateFlow(MessageListUiState(status = MessageListStatus.Loading))
    val uiState: StateFlow<MessageListUiState> = _uiState.asStateFlow()
    private val routeFilterInitializer = MessageRouteFilterInitializer()
    init {
        viewModelScope.launch {
            MessageReadResultBus.results.collect { applyReadMessage(it) }
        }
        loadFirstPage(_uiState.value.selectedFilter, keepCurrentItems = false, showRefreshIndicator = false)
    }

    fun selectFilter(filter: MessageListFilter) {
        val cache = cacheOf(filter)
        if (_uiState.value.selectedFilter == filter &&
            (cache.loaded || cache.firstPageJob?.isActive == true)
        ) {
            return
        }
        _uiState.update {
            it.copy(
                selectedFilter = filter,
                visibleMessages = cache.items.toList(),
                status = if (cache.loaded) MessageListStatus.Content else MessageListStatus.Loading,
                currentPage = cache.page.coerceAtLeast(1),
                lastPage = cache.lastPage.coerceAtLeast(1),
                isRefreshing = false,
                isLoadingMore = false,
                message = null,
            )
        }
        if (!cache.loaded) loadFirstPage(filter, keepCurrentItems = false, showRefreshIndicator = false)
    }

    fun applyInitialFilterIfNeeded(initialUnread: Boolean) {
        val filter = routeFilterInitializer.consume(initialUnread) ?: return
        if (filter == _uiState.value.selectedFilter) return
        selectFilter(filter)
    }

    fun retry() {
        loadFirstPage(_uiState.value.selectedFilter, keepCurrentItems = false, showRefreshIndicator = false)
    }

    fun refresh() {
        loadFirstPage(_uiState.value.selectedFilter, keepCurrentItems = true, showRefreshIndicator = true)
    }

    fun refreshAfterDetail() {
        if (_uiState.value.status == MessageListStatus.Loading) return
        refresh()
    }

    fun loadMore() {
        loadNextPage(_uiState.value.selectedFilter)
    }

    fun consumeMessage() {
        _uiState.update { it.copy(message = null) }
    }

    private fun loadFirstPage(
        filter: MessageListFilter,
        keepCurrentItems: Boolean,
        showRefreshIndicator: Boolean = false,
    ) {
        val cache = cacheOf(filter)
        if (cache.firstPageJob?.isActive == true) return
        cache.loadMoreJob?.cancel()
        val shouldKeepCurrentItems = keepCurrentItems && cache.items.isNotEmpty()
        cache.firstPageJob = viewModelScope.launch {
            fun isCurrentFilter(): Boolean = _uiState.value.selectedFilter == filter
            _uiState.update {
                if (!isCurrentFilter()) it else it.copy(
                    status = if (shouldKeepCurrentItems) it.status else MessageListStatus.Loading,
                    isRefreshing = shouldKeepCurrentItems && showRefreshIndicator,
                    isLoadingMore = false,
                    message = null,
                )
            }
            try {
                val result = dataSource.getMessages(
                    page = 1,
                    pageSize = 10,
                    unreadOnly = filter == MessageListFilter.Unread,
                )
                val messages = result.items.orEmpty().map { it.toMessageListItem() }
                cache.items.clear()
                cache.items += messages.distinctBy { it.id }
                cache.page = result.page?.coerceAtLeast(1) ?: 1
                cache.total = result.total ?: messages.size
                cache.lastPage = lastMessagePage(cache.total, result.pageSize ?: 10, cache.page)
                publishCache(filter, result.unreadCount)
            } catch (cause: CancellationException) {
                throw cause
            } catch (_: Throwable) {
                if (!isCurrentFilter()) return@launch
                _uiState.update {
                    it.copy(
                        isRefreshing = false,
                        status = if (shouldKeepCurrentItems) {
                            it.status
                        } else {
                            MessageListStatus.LoadFailed
                        },
                        isLoadingMore = false,
                        message = if (shouldKeepCurrentItems) "消息刷新失败，请稍后重试" else null,
                    )
                }
            }
        }
    }

    private fun loadNextPage(filter: MessageListFilter) {
        val cache = cacheOf(filter)
        if (_uiState.value.selectedFilter != filter || !cache.loaded || cache.page >= cache.lastPage) return
        if (cache.loadMoreJob?.isActive == true) return
        val nextPage = cache.page + 1
        cache.loadMoreJob = viewModelScope.launch {
            _uiState.update { it.copy(isLoadingMore = true, message = null) }
            try {
                val result = dataSource.getMessages(
                    page = nextPage,
                    pageSize = 10,
                    unreadOnly = filter == MessageListFilter.Unread,
                )
                val messages = result.items.orEmpty().map { it.toMessageListItem() }
                (cache.items + messages)
                    .filter { it.id.isNotBlank() }
                    .associateBy { it.id }
                    .values
                    .toList()
                    .also { deduplicated ->
                        cache.items.clear()
                        cache.items += deduplicated
                    }
                cache.page = result.page?.coerceAtLeast(1) ?: nextPage
                cache.total = result.total ?: cache.items.size
                cache.lastPage = lastMessagePage(cache.total, result.pageSize ?: 10, cache.page)
                publishCache(filter, result.unreadCount)
            } catch (cause: CancellationException) {
                throw cause
            } catch (_: Throwable) {
                if (_uiState.value.selectedFilter != filter) return@launch
                _uiState.update {
                    it.copy(
                        isLoadingMore = false,
                        message = "更多消息加载失败，请稍后重试",
                    )
                }
            }
        }
    }

    private fun publishCache(filter: MessageListFilter, unreadCount: Int?) {
        val cache = cacheOf(filter)
        if (_uiState.value.selectedFilter != filter) return
        val items = cache.items.toList()
        _uiState.update {
            it.copy(
                unreadCount = unreadCount ?: it.unreadCount,
                visibleMessages = items,
                status = if (items.isEmpty()) MessageListStatus.Empty else MessageListStatus.Content,
                currentPage = cache.page.coerceAtLeast(1),
                lastPage = cache.lastPage.coerceAtLeast(1),
                isRefreshing = false,
                isLoadingMore = false,
                message = null,
            )
        }
    }

    private fun applyReadMessage(detail: MessageListItem) {
        val removedFromUnread = cacheOf(MessageListFilter.Unread).items.removeAll { it.id == detail.id }
        val allCache = cacheOf(MessageListFilter.All)
        val index = allCache.items.indexOfFirst { it.id == detail.id }
        val wasUnread = index >= 0 && allCache.items[index].isUnread
        if (index >= 0) allCache.items[index] = allCache.items[index].copy(isUnread = false)
        val shouldInvalidate = removedFromUnread || wasUnread
        if (shouldInvalidate) {
            // Mark every filter as not loaded so it is fetched again on next selection.
            pageCaches.values.forEach {
                it.firstPageJob?.cancel()
                it.loadMoreJob?.cancel()
                it.page = 0
            }
        }
        val selectedCache = cacheOf(_uiState.value.selectedFilter)
        _uiState.update {
            it.copy(
                visibleMessages = selectedCache.items.toList(),
                unreadCount = if (shouldInvalidate) (it.unreadCount - 1).coerceAtLeast(0) else it.unreadCount,
            )
        }
    }

    private fun cacheOf(filter: MessageListFilter): FilterPageCache = pageCaches[filter]
        ?: error("未配置消息筛选缓存：$filter")
}
