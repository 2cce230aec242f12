/*
 * Holds the paged list of memories for the time-record screen in one StateFlow. load restarts from
 * the first page and loadMore appends the next one; both go through request, which runs the
 * ApiService call in viewModelScope. The nextPage counter advances only after a successful
 * response, so a failed loadMore retries the same page. Errors stay in message until clearMessage
 * is called.
 */
package com.brinobex.elderly.general.ui.timerecord

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brinobex.elderly.general.api.ApiService
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class TimeRecordViewModel : ViewModel() {
    private val _pageState = MutableStateFlow(TimeRecordPageState())
    val pageState: StateFlow<TimeRecordPageState> = _pageState.asStateFlow()

    private var nextPage = FirstPage
    private var loadMoreJob: Job? = null

    fun load(forceRefresh: Boolean = false) {
        val state = _pageState.value
        // Refreshes only when idle and either forced or nothing is shown yet, so returning to a
        // screen that already has data keeps it.
        if (!state.isLoading && (forceRefresh || state.memories.isEmpty())) {
            request(FirstPage, isRefresh = true)
        }
    }

    fun loadMore() {
        val state = _pageState.value
        // Skipped while either kind of request is active or the last response reported no more
        // pages.
        if (!state.isLoading && !state.isLoadingMore && state.hasMore) {
            request(nextPage, isRefresh = false)
        }
    }

    fun clearMessage() {
        _pageState.update { current -> current.copy(message = null) }
    }

    private fun request(page: Int, isRefresh: Boolean) {
        if (isRefresh) loadMoreJob?.cancel()
        val job = viewModelScope.launch {
            _pageState.update { current ->
                if (isRefresh) {
                    current.copy(isLoading = true, message = null)
                } else {
                    current.copy(isLoadingMore = true, message = null)
                }
            }
            try {
                val response = ApiService.getV6Memories(page, PageSize)
                val items = response.items.orEmpty()
                _pageState.update { current ->
                    val nextItems = if (isRefresh) items else current.memories + items
                    nextPage = page + 1
                    current.copy(
                        memories = nextItems,
                        isLoading = false,
                        isLoadingMore = false,
                        hasMore = if (response.hasMore != null) {
                            response.hasMore == true && items.isNotEmpty()
                        } else if ((response.total ?: 0) > 0) {
                            nextItems.size < (response.total ?: 0)
                        } else {
                            items.isNotEmpty()
                        },
                        message = null
                    )
                }
            } catch (exception: CancellationException) {
                throw exception
            } catch (throwable: Throwable) {
                _pageState.update { current ->
                    val message = if (isRefresh) {
                        throwable.message ?: "时光记加载失败，请稍后重试"
                    } else {
                        "加载更多失败，请稍后重试"
                    }
                    current.copy(
                        isLoading = false,
                        isLoadingMore = false,
                        message = message
                    )
                }
            }
        }
        if (!isRefresh) loadMoreJob = job
    }

    private companion object {
        const val FirstPage = 1
        const val PageSize = 5
    }
}
