/*
 * Extension helpers read a memory item defensively, treating null or blank fields as absent, to
 * supply share text, image counts and stable keys. Publish-time strings go through one shared
 * formatter, and groupMemoriesBySections turns each item's title or parsed date into a section
 * heading while keeping first-seen order. Unparseable times fall back to the clock when grouping
 * but are shown raw when labelled.
 */
package com.brinobex.elderly.general.ui.timerecord

import com.brinobex.elderly.general.api.ElderV6MemoryItem
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

internal const val TimeRecordMaxVisibleImages = 9
internal const val TimeRecordShareTitleMaxLength = 30

/**
 * Single-letter fields parse one or two digits, so both 9:5:0 and 09:05:00 are accepted.
 */
internal val MemoryPublishTimeFormatter: DateTimeFormatter =
    DateTimeFormatter.ofPattern("yyyy-M-d H:m:s", Locale.CHINA)

internal fun ElderV6MemoryItem.hasVideo(): Boolean = !videoUrl.isNullOrBlank()

/**
 * A null list gives an empty result, and entries are trimmed with blank ones dropped, so [" a ", "
 * "] yields ["a"].
 */
internal fun ElderV6MemoryItem.visibleImageUrls(): List<String> =
    (imageUrls ?: emptyList()).map { it.trim() }.filter { it.isNotEmpty() }

/** 分享卡片首图 */
internal fun ElderV6MemoryItem.shareThumbnailUrl(): String? = visibleImageUrls().firstOrNull()

/** 分享标题取自动态正文 */
internal fun ElderV6MemoryItem.shareTitleSource(): String? =
    content.orEmpty()
        .replace(Regex("""\s+"""), " ")
        .trim()
        .takeIf { it.isNotEmpty() }

/** 分享用发布人姓名 */
internal fun ElderV6MemoryItem.shareAuthorName(): String? =
    authorName?.trim()?.takeIf { it.isNotEmpty() }

internal fun ElderV6MemoryItem.totalImageCount(): Int {
    // imgNumber is read only when imageCount is null, so an imageCount of 0 hides it.
    val declared = imageCount ?: imgNumber ?: 0
    val safeDeclared = declared.coerceAtLeast(0)
    // A positive declared count wins even when fewer URLs are visible, while zero or a negative
    // value (say -3, clamped to 0) falls back to counting visible URLs.
    if (safeDeclared > 0) return safeDeclared
    return visibleImageUrls().size
}

/**
 * A non-null id wins, so id 1 gives memory_1; otherwise a non-blank memoryCode is used trimmed;
 * otherwise the publish text and content length are combined.
 */
internal fun ElderV6MemoryItem.recordKey(): String = when {
    id != null -> "memory_$id"
    !memoryCode.isNullOrBlank() -> "code_${memoryCode.trim()}"
    else -> "fallback_${publishTime.orEmpty()}_${content.orEmpty().length}"
}

/** 按 title 分组；无 title 时按发布日期推导「今天」「M月d日」等标题，分组保持原有顺序 */
internal fun groupMemoriesBySections(
    items: List<ElderV6MemoryItem>,
    now: LocalDateTime = LocalDateTime.now(),
): List<Pair<String, List<ElderV6MemoryItem>>> {
    if (items.isEmpty()) return emptyList()
    // The linked map keeps headings in first-seen order, and a later item with an earlier heading
    // joins that group even if the two are not adjacent.
    val grouped = linkedMapOf<String, MutableList<ElderV6MemoryItem>>()
    for (item in items) {
        // A blank title counts as missing, and a missing or unparseable publish time resolves to
        // the system clock rather than to now.
        val title = item.title?.trim()?.takeIf { it.isNotEmpty() }
            ?: resolveMemorySectionTitle(parseMemoryPublishTime(item.publishTime).toLocalDate(), now)
        grouped.getOrPut(title) { mutableListOf() }.add(item)
    }
    return grouped.map { it.key to it.value }
}

/**
 * Exact matches give 今天 or 昨天 relative to now, and any other date, future ones included, is
 * formatted, with the year only when it differs from now's year.
 */
internal fun resolveMemorySectionTitle(date: LocalDate, now: LocalDateTime): String = when (date) {
    now.toLocalDate() -> "今天"
    now.toLocalDate().minusDays(1) -> "昨天"
    else -> date.format(
        if (date.year == now.year) {
            DateTimeFormatter.ofPattern("M月d日", Locale.CHINA)
        } else {
            DateTimeFormatter.ofPattern("yyyy年M月d日", Locale.CHINA)
        },
    )
}

internal fun parseMemoryPublishTime(raw: String?): LocalDateTime {
    val text = raw?.trim().orEmpty()
    // Empty input and any parse failure both return the current time, so callers cannot tell a
    // fallback from a real value.
    if (text.isEmpty()) return LocalDateTime.now()
    return runCatching {
        LocalDateTime.parse(text, MemoryPublishTimeFormatter)
    }.getOrDefault(LocalDateTime.now())
}

/**
 * Blank input gives an empty label and unparseable text is returned trimmed. Parsed times drop
 * seconds and pad hour and minute, so 9:5:0 becomes 09:05.
 */
internal fun formatMemoryPublishTimeLabel(publishTime: String?): String {
    val raw = publishTime?.trim().orEmpty()
    if (raw.isEmpty()) return ""
    return runCatching {
        LocalDateTime.parse(raw, MemoryPublishTimeFormatter)
    }.getOrNull()
        ?.format(DateTimeFormatter.ofPattern("yyyy年M月d日 HH:mm", Locale.CHINA))
        ?: raw
}

/**
 * Shifts back by whole days and replaces hour and minute, keeping now's seconds; the padded output
 * is readable by MemoryPublishTimeFormatter.
 */
private fun demoPublishTime(
    now: LocalDateTime,
    daysAgo: Long,
    hour: Int,
    minute: Int,
): String = now.minusDays(daysAgo)
    .withHour(hour)
    .withMinute(minute)
    .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.CHINA))

private fun demoPhotoUrls(seed: String, count: Int): List<String> =
    (1..count).map { "https://picsum.photos/seed/$seed-$it/400/400" }

/**
 * Times are built relative to now so the derived headings stay current, and items 4 and 5 have a
 * null title, so they group under the date two days back.
 */
internal fun demoMemories(now: LocalDateTime = LocalDateTime.now()): List<ElderV6MemoryItem> = listOf(
    // 今天：文字 + 视频
    ElderV6MemoryItem(
        id = 1L,
        memoryCode = "SGJ-001",
        authorName = "张桂兰",
        title = "今天",
        content = "今天早上和老伙伴们一起做煎饼，第一次摊出这么圆的饼，大家尝了都夸手艺好，心里美滋滋的。回来的路上天气也好，顺手拍了一段小视频，留个纪念，下次聚会再一起做。",
        videoUrl = "https://www.w3schools.com/html/mov_bbb.mp4",
        cover = "https://picsum.photos/seed/timerecord-bunny/800/450",
        videoNumber = 1,
        publishTime = demoPublishTime(now, daysAgo = 0, hour = 9, minute = 20),
        viewed = false,
    ),
    // 昨天：12 张图
    ElderV6MemoryItem(
        id = 2L,
        memoryCode = "SGJ-002",
        authorName = "泺口第二中学",
        title = "昨天",
        content = "重阳节登高活动圆满结束！一路上欢声笑语，山顶的风景特别好，大家拍了不少照片，挑几张发出来留个纪念。下山后还一起吃了农家饭，风景美，饭菜香，人更美，盼着下个月再组织一次。",
        imageCount = 12,
        imageUrls = demoPhotoUrls("timerecord-outing", 12),
        imgNumber = 12,
        publishTime = demoPublishTime(now, daysAgo = 1, hour = 8, minute = 5),
    ),
    // 昨天 2 图
    ElderV6MemoryItem(
        id = 3L,
        memoryCode = "SGJ-003",
        authorName = "阳光社区",
        title = "昨天",
        content = "下午去公园走了走，樱花开得正好，风一吹像下雪一样。",
        imageCount = 2,
        imageUrls = demoPhotoUrls("timerecord-park", 2),
        imgNumber = 2,
        publishTime = demoPublishTime(now, daysAgo = 1, hour = 16, minute = 40),
    ),
    // 前天 1 视频
    ElderV6MemoryItem(
        id = 4L,
        memoryCode = "SGJ-004",
        authorName = "李秀英",
        title = null,
        content = "周末带着小孙女去郊野公园散步，她一路蹦蹦跳跳捡了好多落叶，还非要举着树叶给我看。拍了一段小视频，回来翻看还想笑，孩子的快乐真是简单。",
        videoUrl = "https://assets.mixkit.co/videos/39767/39767-360.mp4",
        videoNumber = 1,
        publishTime = demoPublishTime(now, daysAgo = 2, hour = 14, minute = 25),
    ),
    // 前天 1 视频
    ElderV6MemoryItem(
        id = 5L,
        memoryCode = "SGJ-005",
        authorName = "丽景合唱队",
        title = null,
        content = "合唱队排练《歌唱祖国》，视频记录下大家的精气神。今天走台又顺了一遍，领唱的王姐状态特别好，下周比赛大家都要加油，争取拿个好名次回来，给咱们社区争光！",
        videoUrl = "https://media.w3.org/2010/05/sintel/trailer.mp4",
        videoNumber = 1,
        publishTime = demoPublishTime(now, daysAgo = 2, hour = 15, minute = 10),
    ),
    // 前天图文
    ElderV6MemoryItem(
        id = 6L,
        memoryCode = "SGJ-006",
        authorName = "社区插花班",
        content = "社区组织的插花课，第一次自己插花，原本担心插不好，跟着老师一步步来，没想到摆在客厅里真好看，邻居来了都问是在哪儿买的，说下次开课也要报名去学。",
        imageCount = 5,
        imageUrls = demoPhotoUrls("timerecord-flower", 5),
        imgNumber = 5,
        publishTime = demoPublishTime(now, daysAgo = 2, hour = 10, minute = 30),
    ),
)
