package com.brinobex.elderly.general.ui.events

import com.brinobex.elderly.general.api.ApiService
import com.brinobex.elderly.general.api.V3ActivityPhotoItemData
import com.brinobex.elderly.general.api.V3ActivityPhotoListData
import com.brinobex.elderly.general.api.V3ActivityPhotoSummaryData
import com.brinobex.elderly.general.api.V3MatchPhotoItemData
import com.brinobex.elderly.general.api.V3MatchPhotoListData
import com.brinobex.elderly.general.api.V3MatchPhotoSummaryData
import com.brinobex.elderly.general.api.V3PhotoSummaryData
import com.brinobex.elderly.general.share.WeChatAlbumShareEvents
import com.brinobex.elderly.general.share.WeChatAlbumShareReportTarget

object MomentsRepository {
    suspend fun loadHome(): MomentsUiState {
        val details = ApiService.getMomentsHome()
        return details.toMomentsUiState().also(MomentsAlbumStore::replaceAll)
    }

    suspend fun loadAlbum(albumId: String): MomentAlbum? {
        val cachedAlbum = MomentsAlbumStore.get(albumId)
        if (cachedAlbum != null) {
            return loadFullAlbum(cachedAlbum) ?: cachedAlbum
        }

        val home = loadHome()
        val summaryAlbum = (home.monthlyAlbums + home.teamAlbums).firstOrNull { it.id == albumId } ?: return null
        return loadFullAlbum(summaryAlbum) ?: summaryAlbum
    }
}

/*
 * Turns the server's photo summary and photo list responses into MomentAlbum values for the
 * moments screen, and keeps MomentsAlbumStore in step with them. loadFullAlbum pages through the
 * activity or team endpoint and merges the pages, dropping duplicates. It then picks the album's
 * data and writes the result into the store. After a WeChat share is confirmed,
 * applyConfirmedAlbumShare rebuilds the same album id from the share target and updates that
 * cached entry. The id is built as "activity_" plus a month or "match_" plus an integer, and must
 * match on both paths for the cache update to land.
 */
/**
 * The type is compared after trimming and lowercasing, so " Match " is accepted. A blank month, a
 * null photoId or any other type yields null.
 */
fun WeChatAlbumShareReportTarget.albumId(): String? =
    when (type.trim().lowercase()) {
        "activity" -> month?.trim()?.takeIf { it.isNotEmpty() }?.activityAlbumId()
        "match" -> photoId?.matchAlbumId()
        else -> null
    }

/** 分享确认后，把服务端返回的分享次数写回本地相册缓存，并通知分享成功。 */
fun applyConfirmedAlbumShare(
    target: WeChatAlbumShareReportTarget,
    shareCount: Int?,
) {
    val albumId = target.albumId()
    // When the id or count is missing, the cache is left as is, but success is still notified.
    if (albumId != null && shareCount != null) {
        // Only an album already in the store is updated; a missing one is not created.
        MomentsAlbumStore.get(albumId)?.let { MomentsAlbumStore.put(it.copy(shareCount = shareCount)) }
    }
    WeChatAlbumShareEvents.notifySuccess()
}

/** 拉取相册的完整图片数据，成功后写入相册缓存。 */
internal suspend fun loadFullAlbum(album: MomentAlbum): MomentAlbum? {
    val fullAlbum = when (album.kind) {
        MomentAlbumKind.Monthly -> loadAllActivityPhotos(album.month).toMonthlyAlbum()
        // Team albums load the whole match list with no filter, then pick this album's item from
        // it.
        MomentAlbumKind.Team -> loadAllMatchPhotos().matchingAlbumItem(album)?.toMomentAlbum()
    }
    // A null result, meaning no matching item or nothing to show, leaves the store unchanged.
    fullAlbum?.let(MomentsAlbumStore::put)
    return fullAlbum
}

private suspend fun loadAllActivityPhotos(month: String?): V3ActivityPhotoListData {
    val first = ApiService.getActivityMomentAlbums(month = month, page = 1, pageSize = MOMENTS_PAGE_SIZE)
    // Without a total, the first page alone is returned.
    val total = first.total ?: return first
    val loaded = mutableListOf(first)
    var loadedCount = first.items.orEmpty().size
    // 首页已取全或不足一页时直接返回
    if (loadedCount >= total || loadedCount < MOMENTS_PAGE_SIZE) return first
    var page = 2
    // Stops once the count reaches total or a page came back short. For total 120, pages of 50, 50
    // and 20 end with loadedCount 120.
    while (loadedCount < total && loaded.last().items.orEmpty().size >= MOMENTS_PAGE_SIZE) {
        val response = ApiService.getActivityMomentAlbums(
            month = month,
            page = page,
            pageSize = MOMENTS_PAGE_SIZE,
        )
        val items = response.items.orEmpty()
        // An empty page ends the loop even when total claims more items remain.
        if (items.isEmpty()) break
        loaded += response
        loadedCount += items.size
        page += 1
    }
    // loaded still holds the first page, so drop(1) keeps it from being merged twice.
    return mergeActivityPhotoPages(first, loaded.drop(1))
}

private suspend fun loadAllMatchPhotos(): V3MatchPhotoListData {
    val first = ApiService.getTeamMomentAlbums(page = 1, pageSize = MOMENTS_PAGE_SIZE)
    val total = first.total ?: return first
    val loaded = mutableListOf(first)
    var loadedCount = first.items.orEmpty().size
    // 首页已取全或不足一页时直接返回
    if (loadedCount >= total || loadedCount < MOMENTS_PAGE_SIZE) return first
    var page = 2
    while (loadedCount < total && loaded.last().items.orEmpty().size >= MOMENTS_PAGE_SIZE) {
        val response = ApiService.getTeamMomentAlbums(page = page, pageSize = MOMENTS_PAGE_SIZE)
        val items = response.items.orEmpty()
        if (items.isEmpty()) break
        loaded += response
        loadedCount += items.size
        page += 1
    }
    return mergeMatchPhotoPages(first, loaded.drop(1))
}

/**
 * The first page's other fields are kept. Items are keyed by id, falling back to img, so all items
 * with neither collapse into one.
 */
internal fun mergeActivityPhotoPages(
    first: V3ActivityPhotoListData,
    others: List<V3ActivityPhotoListData>,
): V3ActivityPhotoListData = first.copy(
    items = (listOf(first) + others).flatMap { it.items.orEmpty() }.distinctBy { it.id ?: it.img.orEmpty() },
)

/**
 * Items are keyed by id, then matchId, then cover.
 */
internal fun mergeMatchPhotoPages(
    first: V3MatchPhotoListData,
    others: List<V3MatchPhotoListData>,
): V3MatchPhotoListData = first.copy(
    items = (listOf(first) + others).flatMap { it.items.orEmpty() }
        .distinctBy { it.id ?: it.matchId ?: it.cover.orEmpty() },
)

/**
 * Three passes in priority order: exact photo id, then same match and team, then same match alone.
 * A null photoId or matchId disables the passes that need it.
 */
internal fun V3MatchPhotoListData.matchingAlbumItem(album: MomentAlbum): V3MatchPhotoItemData? {
    val items = this.items.orEmpty()
    return items.firstOrNull { album.photoId != null && it.id == album.photoId }
        ?: items.firstOrNull {
            album.matchId != null && it.matchId == album.matchId && it.tid == album.teamId
        }
        ?: items.firstOrNull { album.matchId != null && it.matchId == album.matchId }
}

internal fun V3PhotoSummaryData.toMomentsUiState(
    activityList: V3ActivityPhotoListData? = null,
    matchList: V3MatchPhotoListData? = null,
): MomentsUiState {
    // A full list is used first, with summary fields filling its gaps.
    val activityAlbum = activityList?.toMonthlyAlbum(activity) ?: activity?.toMonthlyAlbum()
    // An empty full list falls back to the summary's match items.
    val matchAlbums = matchList?.items
        ?.mapNotNull { it.toMomentAlbum() }
        ?.takeIf { it.isNotEmpty() }
        ?: match.toMomentAlbums()
    return MomentsUiState(
        monthlyAlbums = listOfNotNull(activityAlbum),
        teamAlbums = matchAlbums,
    )
}

private fun V3ActivityPhotoSummaryData.toMonthlyAlbum(): MomentAlbum? =
    buildActivityAlbum(month, total, shareCount, items.orEmpty())

/** 月份、总数、分享次数和图片缺失时由 fallback 补齐。 */
internal fun V3ActivityPhotoListData.toMonthlyAlbum(
    fallback: V3ActivityPhotoSummaryData? = null,
): MomentAlbum? = buildActivityAlbum(
    month = latestMonth ?: fallback?.month ?: items.orEmpty().firstNotNullOfOrNull { it.month },
    total = total ?: fallback?.total,
    shareCount = shareCount ?: fallback?.shareCount,
    items = items.orEmpty().ifEmpty { fallback?.items.orEmpty() },
)

private fun buildActivityAlbum(
    month: String?,
    total: Int?,
    shareCount: Int?,
    items: List<V3ActivityPhotoItemData>,
): MomentAlbum? {
    val photos = items.mapNotNull { it.img.asRemotePhotoOrNull() }
    // The album is dropped only when it has no usable photo and no positive total.
    if (photos.isEmpty() && (total ?: 0) <= 0) return null
    // With no month, "all" is used, giving id "activity_all" while the album's month stays null.
    val resolvedMonth = month?.takeIf { it.isNotBlank() }
        ?: items.firstOrNull { !it.month.isNullOrBlank() }?.month
        ?: "all"
    return MomentAlbum(
        id = resolvedMonth.activityAlbumId(),
        title = "活动相册集",
        kind = MomentAlbumKind.Monthly,
        photoCount = (total ?: photos.size).coerceAtLeast(photos.size),
        shareCount = shareCount ?: 0,
        photos = photos,
        month = resolvedMonth.takeIf { it != "all" },
        updatedAt = items.maxByOrNull { it.createdAt.orEmpty() }?.createdAt,
        createdAt = items.minByOrNull { it.createdAt.orEmpty() }?.createdAt,
    )
}

private fun V3MatchPhotoSummaryData?.toMomentAlbums(): List<MomentAlbum> =
    this?.items.orEmpty().mapNotNull { it.toMomentAlbum() }

internal fun V3MatchPhotoItemData.toMomentAlbum(): MomentAlbum? {
    // Duplicate URLs are dropped, so total counts unique photos.
    val photos = photos.orEmpty().mapNotNull { it.asRemotePhotoOrNull() }.distinctBy { it.url }
    if (photos.isEmpty() && id == null && matchId == null) return null
    // tid can only be reached here when photos is non-empty, since the check above already
    // returned otherwise.
    val targetId = id ?: matchId ?: tid ?: return null
    return MomentAlbum(
        id = targetId.matchAlbumId(),
        title = matchName?.takeIf { it.isNotBlank() } ?: "队伍赛事风采",
        kind = MomentAlbumKind.Team,
        photoCount = photos.size,
        shareCount = shareCount ?: 0,
        photos = photos,
        matchId = matchId,
        teamId = tid,
        photoId = id,
        cover = cover,
        matchName = matchName,
        communityName = communityName,
        matchTypeName = typeName,
        updatedAt = updatedAt,
    )
}

/**
 * Null, empty or whitespace-only strings give null.
 */
private fun String?.asRemotePhotoOrNull(): MomentPhotoSource.Remote? =
    this?.trim()?.takeIf { it.isNotEmpty() }?.let { MomentPhotoSource.Remote(it) }

private fun String.activityAlbumId(): String = "activity_$this"

private fun Int.matchAlbumId(): String = "match_$this"

/**
 * Also the threshold for treating a page as full in the paging loops.
 */
private const val MOMENTS_PAGE_SIZE = 50
