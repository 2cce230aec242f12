/*
 * Drives the health report analysis list. Every load path (initial load, retry, refresh, load more
 * and sort toggle) goes through loadReports, which checks the current state and the running jobs,
 * picks a page number and launches one request. Each request first writes a loading state. On
 * success it merges the page through withHealthReportPage; on failure it writes a status and
 * message that depend on the mode. The two job fields are the shared guard: a new first-page
 * request cancels both, and load more will not start while either is active.
 */
package com.brinobex.elderly.general.ui.health.report

import com.airbnb.mvrx.MavericksViewModel
import com.airbnb.mvrx.MavericksViewModelFactory
import com.airbnb.mvrx.ViewModelContext
import com.brinobex.elderly.general.api.ApiService
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

/**
 * 体检报告分析列表页面的 ViewModel。
 *
 * 页面加载、刷新、加载更多和排序都在这里写状态。
 */
class HealthReportAnalysisViewModel(
    initialState: HealthReportAnalysisState
) : MavericksViewModel<HealthReportAnalysisState>(initialState) {

    /** 初始加载和刷新使用的接口 Job，便于重新开始时取消旧请求。 */
    private var firstPageJob: Job? = null

    /** 加载更多使用的接口 Job，避免重复触发追加旧数据。 */
    private var loadMoreJob: Job? = null

    init {
        // 进入页面后查看当前状态，没有数据时才主动加载。
        loadReportsIfNeeded()
    }

    /**
     * 没有数据时加载报告。
     */

    private fun loadReportsIfNeeded() {
        // Only the initial load runs here; retry, refresh, load more and sort are started by the
        // public methods below.
        withState { state ->
            // 只有列表为空且还在首次加载状态时才主动加载，避免重复覆盖已有数据。
            if (state.items.isEmpty() &&
                state.status == HealthReportAnalysisListStatus.Loading
            ) {
                loadReports(HealthReportLoadMode.Initial)
            }
        }
    }

    /**
     * 拉取体检报告分析列表。
     *
     * 首页和下拉刷新会重置列表；加载更多会依赖当前页码决定获取下一页。
     * 接口成功后在这里完成字段映射和分页状态写入，错误提示也统一由页面状态管理。
     */

    private fun loadReports(
        mode: HealthReportLoadMode,
        sortStateOverride: HealthReportSortState? = null
    ) {
        // Each call makes at most one request; the early returns below drop calls that would
        // overlap a request already in flight.
        withState { state ->
            // 刷新和排序都会重新请求第一页，已有第一页请求进行中时直接忽略。
            if ((mode == HealthReportLoadMode.Refresh || mode == HealthReportLoadMode.Sort) &&
                (state.isRefreshing ||
                    state.isSorting ||
                    state.status == HealthReportAnalysisListStatus.Loading)
            ) {
                return@withState
            }

            // 加载更多额外检查没有更多或其他列表请求运行，避免同一页被重复追加。
            if (mode == HealthReportLoadMode.More &&
                (!state.canLoadMore ||
                    firstPageJob?.isActive == true ||
                    loadMoreJob?.isActive == true)
            ) {
                // Load more also waits for a running first-page request, so a stale next page is
                // never appended to a list that is about to be replaced.
                return@withState
            }

            // 首次加载、刷新和排序从第一页开始；普通加载更多从当前页的后一页开始。
            val pageNo = if (mode.isFirstPage) 1 else state.currentPage + 1

            // 刷新、排序和加载更多都需要保留旧内容；首次进入时才显示明显加载态。
            val shouldKeepList = mode.keepItems && state.items.isNotEmpty()
            // 本次请求真正使用的排序参数；排序时可能还没写入状态，所以单独带入。
            val requestedSortState = sortStateOverride ?: state.sortState
            // 请求失败要回退到点击前的排序，否则按钮状态会和真实列表不一致。
            val previousSortState = state.sortState

            // Load more does not cancel anything, because its guard already refused to start while
            // another request was active.
            if (mode.isFirstPage) {
                // 新的初始加载、刷新或排序已经取代旧请求；旧结果返回后不能再弹提示或改状态。
                firstPageJob?.cancel()
                // A load-more request still running would otherwise append its old page after the
                // new first page arrives.
                loadMoreJob?.cancel()
            }

            // The job is stored only after launch returns, so the guards see it from the next call
            // on.
            val requestJob = viewModelScope.launch {
                /**
                 * 开始请求前先更新加载态，列表页根据这里决定显示骨架、刷新提示还是排序提示。
                 */

                setState {
                    // Sort writes the new order before the request, so the sort button changes at
                    // once; the failure branch restores the old order.
                    val nextState = if (mode == HealthReportLoadMode.Sort) {
                        withHealthReportSortState(requestedSortState)
                    } else {
                        this
                    }

                    // Example: a sort on an empty list gives shouldKeepList false, so status
                    // becomes Loading and a skeleton shows; a refresh with items keeps the status
                    // and sets isRefreshing.
                    if (mode.isFirstPage) {
                        nextState.copy(
                            status = if (shouldKeepList) {
                                // 刷新和排序可以先保留旧内容，避免页面突然空白。
                                status
                            } else {
                                // 第一次进入或换排序从干净页面开始，允许展示骨架屏。
                                HealthReportAnalysisListStatus.Loading
                            },
                            isRefreshing = shouldKeepList && mode.showRefreshIndicator,
                            isSorting = mode == HealthReportLoadMode.Sort,
                            isLoadingMore = false,
                            message = null
                        )
                    } else {
                        // Load more leaves status and the loaded items as they are and only sets
                        // isLoadingMore.
                        nextState.copy(
                            isLoadingMore = true,
                            message = null
                        )
                    }
                }
                /**
                 * 用 runCatching 区分成功和失败；请求被取消时不进入错误态。
                 */

                runCatching {
                    // 每页 10 条。
                    ApiService.getHealthReportAnalyses(
                        pageNo,
                        10,
                        requestedSortState.apiOrder()
                    )
                }.onSuccess { page ->
                    /**
                     * page 是接口返回的分页对象，里面包含列表、当前页和总数。
                     */

                    val uiItems = page.list.orEmpty().map { item ->
                        item.toHealthReportAnalysisUiItem()
                    }

                    /**
                     * 把新页数据、页码和最大页码交给 state 扩展函数合并。
                     */

                    setState {
                        // If the response has no currentPage, the requested pageNo is used. For
                        // example, currentPage 3 plus More requests page 4, and a missing
                        // currentPage then records 4. The last flag is true for every first-page
                        // mode, so the page replaces the list instead of being appended.
                        withHealthReportPage(
                            uiItems,
                            page.currentPage ?: pageNo,
                            page.resolveHealthReportLastPage(
                                pageNo,
                                10
                            ),
                            page.total,
                            mode.isFirstPage
                        )
                    }
                }.onFailure { throwable ->
                    if (throwable is CancellationException) {
                        /**
                         * 被新请求取消时状态已经由新请求写过，这里保持静默让新结果接管页面。
                         */

                        return@onFailure
                    }

                    /**
                     * 请求失败要分首页和更多两种提示。
                     * 首页失败要把列表加载语义停掉；更多页失败只提示追加失败
                     * 不能把已经加载好的报告卡片清掉。
                     */

                    setState {
                        // previousSortState was read before this request started, so a failed sort
                        // goes back to the order shown before the tap.
                        val nextState = if (mode == HealthReportLoadMode.Sort) {
                            withHealthReportSortState(previousSortState)
                        } else {
                            this
                        }

                        // With no list to keep, the first-page failure sets LoadFailed and leaves
                        // the existing message unchanged; with a list, it keeps the status and
                        // shows a toast-style message.
                        if (mode.isFirstPage) {
                            nextState.copy(
                                status = if (shouldKeepList) {
                                    // 刷新或排序失败且手里还有旧数据，优先保留旧数据并给失败提示。
                                    status
                                } else {
                                    // 第一次加载失败没有可保留数据，进入失败态显示重试按钮。
                                    HealthReportAnalysisListStatus.LoadFailed
                                },
                                isRefreshing = false,
                                isSorting = false,
                                isLoadingMore = false,
                                message = if (shouldKeepList) {
                                    "体检报告加载失败，请稍后重试"
                                } else {
                                    message
                                }
                            )
                        } else {
                            // Items already loaded stay; currentPage is not advanced, so the next
                            // load more asks for the same page again.
                            nextState.copy(
                                isLoadingMore = false,
                                message = "更多记录加载失败，请稍后重试"
                            )
                        }
                    }
                }
            }

            /**
             * 刷新和排序替换同一个第一页 job；更多加载使用独立 job。
             */

            if (mode.isFirstPage) {
                // Replacing the reference does not stop the old job; the cancel calls above
                // already did that.
                firstPageJob = requestJob
            } else {
                loadMoreJob = requestJob
            }
        }
    }

    /**
     * 重新加载报告。
     */

    fun retryReports() {
        // Initial mode has no early-return guard, so a retry always runs and cancels any request
        // in flight.
        loadReports(HealthReportLoadMode.Initial)
    }

    /**
     * 刷新体检报告分析列表第一页。
     */

    fun refreshReports() {
        // Ignored while a refresh, a sort or a first load with status Loading is still running.
        loadReports(HealthReportLoadMode.Refresh)
    }

    /**
     * 加载体检报告分析列表下一页。
     */

    fun loadMoreReports() {
        // Does nothing once canLoadMore is false or while any list request is active.
        loadReports(HealthReportLoadMode.More)
    }

    /**
     * 切换体检报告分析列表排序状态。
     */

    fun toggleSort() {
        // The next order is worked out from the order stored in state; state is changed only when
        // the request's first setState runs, and only if the refresh guard lets the request start.
        withState { state ->
            val nextSortState = state.sortState.next()
            loadReports(
                mode = HealthReportLoadMode.Sort,
                sortStateOverride = nextSortState
            )
        }
    }

    /**
     * 消费提示消息。
     */

    fun consumeMessage() {
        // The UI calls this after showing a message, so the same message is not shown again.
        setState { copy(message = null) }
    }

    /**
     * The factory builds the view model from the state that Mavericks passes in.
     */
    companion object : MavericksViewModelFactory<HealthReportAnalysisViewModel, HealthReportAnalysisState> {
        override fun create(
            viewModelContext: ViewModelContext,
            state: HealthReportAnalysisState
        ): HealthReportAnalysisViewModel {
            return HealthReportAnalysisViewModel(state)
        }
    }
}
