/*
 * Derives what the moments screen shows and shares for a MomentAlbum: preview and viewer photo
 * lists, a share thumbnail, the share-report request by album kind, share text, watermarked photo
 * URLs and a readable update time. A cover URL that is non-blank after trimming is preferred, or
 * added, wherever a single leading image is chosen. Photo URLs get their own image-processing
 * parameter swapped for a fixed resize-and-watermark one. Update times are parsed against several
 * patterns in order and then labelled relative to a given current time. demoMoments builds a
 * sample state from three local drawables.
 */
package com.brinobex.elderly.general.ui.events

import com.brinobex.elderly.general.R
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.util.Locale

fun demoMoments(): MomentsUiState {
    val photos = listOf(
        MomentPhotoSource.Local(R.drawable.moments_photo_one),
        MomentPhotoSource.Local(R.drawable.moments_photo_two),
        MomentPhotoSource.Local(R.drawable.moments_photo_three)
    )
    return MomentsUiState(
        monthlyAlbums = listOf(
            MomentAlbum(
                id = "moment_activity_month",
                title = "",
                kind = MomentAlbumKind.Monthly,
                photoCount = 24,
                shareCount = 15,
                photos = photos
            )
        ),
        teamAlbums = listOf(
            MomentAlbum(
                id = "moment_team_lijing",
                title = "",
                kind = MomentAlbumKind.Team,
                photoCount = 24,
                shareCount = 15,
                photos = photos,
                updatedAt = ""
            ),
            MomentAlbum(
                id = "moment_team_chaoyang",
                title = "",
                kind = MomentAlbumKind.Team,
                photoCount = 24,
                shareCount = 0,
                photos = photos,
                updatedAt = ""
            )
        )
    )
}

/**
 * Local photos repeat in turn until photoCount is reached, so 3 photos with photoCount 24 give 24
 * entries cycling 0, 1, 2, 0 and so on. When any photo is remote, the list is returned unchanged.
 */
fun MomentAlbum.previewPhotos(): List<MomentPhotoSource> {
    if (photos.isEmpty() || photoCount <= 0) return emptyList()
    if (photos.any { it is MomentPhotoSource.Remote }) return photos
    return List(photoCount) { index -> photos[index % photos.size] }
}

fun MomentAlbum.coverPreviewPhotos(): List<MomentPhotoSource> {
    val coverPhoto = cover?.trim()?.takeIf { it.isNotEmpty() }?.let { MomentPhotoSource.Remote(it) }
    return listOfNotNull(coverPhoto) + photos
}

/**
 * The cover is put first unless a remote photo already has exactly the trimmed cover URL, so it is
 * never listed twice.
 */
fun MomentAlbum.viewerPhotos(): List<MomentPhotoSource> {
    val previewPhotos = previewPhotos()
    val coverUrl = cover?.trim().orEmpty()
    if (coverUrl.isEmpty()) return previewPhotos
    val alreadyContainsCover = previewPhotos.any { photo -> photo is MomentPhotoSource.Remote && photo.url == coverUrl }
    return if (alreadyContainsCover) previewPhotos else listOf(MomentPhotoSource.Remote(coverUrl)) + previewPhotos
}

fun MomentPhotoSource.localDrawableResOrNull(): Int? {
    val source = this as? MomentPhotoSource.Local ?: return null
    return source.resId
}

/**
 * The trimmed cover wins, then the first photo. An album with neither gets no thumbnail.
 */
fun MomentAlbum.shareThumbnail(): MomentShareThumbnail? {
    val source = cover?.trim()?.takeIf { it.isNotEmpty() }?.let { MomentPhotoSource.Remote(it) }
        ?: photos.firstOrNull()
    return when (source) {
        null -> null
        is MomentPhotoSource.Local -> MomentShareThumbnail.Local(source.resId)
        is MomentPhotoSource.Remote -> MomentShareThumbnail.Remote(source.url)
    }
}

/**
 * A monthly album needs a non-blank month and a team album needs a photoId. Otherwise there is
 * nothing to report, so null is returned.
 */
fun MomentAlbum.shareReportRequest(): MomentShareReportRequest? {
    return when (kind) {
        MomentAlbumKind.Monthly -> {
            val shareMonth = month?.trim()?.takeIf { it.isNotEmpty() } ?: return null
            MomentShareReportRequest(type = "activity", month = shareMonth)
        }
        MomentAlbumKind.Team -> {
            val teamId = photoId ?: return null
            MomentShareReportRequest(type = "match", photoId = teamId)
        }
    }
}

private const val OssProcessParamName = "x-oss-process="

private const val MomentPhotoWatermarkProcess =
    "image/resize,w_1080,limit_0/watermark,image_dXBsb2Fkcy9zeS5wbmc=,g_se,x_10,y_10"

/**
 * Any existing x-oss-process parameter is removed first, so calling this twice does not stack
 * parameters. For "a.jpg?x-oss-process=old&v=1" the result is "a.jpg?v=1&x-oss-process=" followed
 * by the watermark process. Blank input comes back blank.
 */
fun String.withMomentPhotoWatermark(): String {
    val sanitized = withoutOssProcessParam(trim()).trimEnd('?', '&')
    if (sanitized.isBlank()) return sanitized
    val separator = if (sanitized.contains('?')) "&" else "?"
    return sanitized + separator + OssProcessParamName + MomentPhotoWatermarkProcess
}

/**
 * Blank query parts are dropped too, so "a?&&b=1" becomes "a?b=1". When no parameters remain, only
 * the part before '?' is kept.
 */
private fun withoutOssProcessParam(url: String): String {
    val queryStart = url.indexOf('?')
    if (queryStart < 0) return url
    val base = url.substring(0, queryStart)
    val query = url.substring(queryStart + 1)
    val params = query.split('&').filter { part ->
        part.isNotBlank() && !part.startsWith(OssProcessParamName)
    }
    return if (params.isEmpty()) base else base + "?" + params.joinToString("&")
}

fun MomentAlbum.shareDescriptionText(): String = "" + "$photoCount"

fun MomentAlbum.shareTitleText(displayTitle: String, includePhotoCount: Boolean): String {
    val albumTitle = "" + displayTitle.trim().takeIf { it.isNotEmpty() }.orEmpty().ifBlank { title }
    if (!includePhotoCount) return albumTitle
    return albumTitle + "" + "$photoCount"
}

/**
 * Tried in list order, with the ISO format last.
 */
private val momentAlbumUpdateFormatters = listOf(
    DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.CHINA),
    DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm", Locale.CHINA),
    DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss", Locale.CHINA),
    DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm", Locale.CHINA),
    DateTimeFormatter.ISO_LOCAL_DATE_TIME
)

/**
 * A parsed time is labelled by comparing it with now: today, yesterday, the same year or an older
 * year. Text that no formatter parses is returned after a regex replacement.
 */
fun String.toMomentAlbumUpdateText(now: LocalDateTime = LocalDateTime.now()): String {
    val rawValue = trim()
    val parsedDateTime = parseMomentAlbumUpdateDateTime(rawValue)
    if (parsedDateTime != null) {
        val timeText = parsedDateTime.format(DateTimeFormatter.ofPattern("", Locale.CHINA))
        val updateDate = parsedDateTime.toLocalDate()
        return when {
            updateDate == now.toLocalDate() -> "" + timeText
            updateDate == now.toLocalDate().minusDays(1) -> "" + timeText
            parsedDateTime.year == now.year -> parsedDateTime.format(DateTimeFormatter.ofPattern("", Locale.CHINA))
            else -> parsedDateTime.format(DateTimeFormatter.ofPattern("yyyy\u5e74M\u6708d\u65e5 HH:mm", Locale.CHINA))
        }
    }
    val normalized = Regex("").replace(rawValue, "$1")
    return normalized
}

/**
 * The first formatter that parses without DateTimeParseException wins; null when none does.
 */
private fun parseMomentAlbumUpdateDateTime(value: String): LocalDateTime? {
    return momentAlbumUpdateFormatters.firstNotNullOfOrNull { formatter ->
        try {
            LocalDateTime.parse(value, formatter)
        } catch (_: DateTimeParseException) {
            null
        }
    }
}
