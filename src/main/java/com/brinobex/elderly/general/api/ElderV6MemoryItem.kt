/*
 * Holds one memory entry as parsed by Gson, with SerializedName mapping snake_case JSON keys onto
 * camelCase properties.
 */
package com.brinobex.elderly.general.api

import com.google.gson.annotations.SerializedName

/**
 * Every property defaults to null, so a missing key yields null instead of a parse error; nothing
 * here ties imageCount to the size of imageUrls.
 */
data class ElderV6MemoryItem(
    val id: Long? = null,
    @SerializedName("memory_code") val memoryCode: String? = null,
    @SerializedName("author_name") val authorName: String? = null,
    val title: String? = null,
    val content: String? = null,
    val cover: String? = null,
    @SerializedName("image_urls") val imageUrls: List<String>? = null,
    @SerializedName("image_count") val imageCount: Int? = null,
    @SerializedName("video_url") val videoUrl: String? = null,
    @SerializedName("video_cover_url") val videoCoverUrl: String? = null,
    @SerializedName("img_number") val imgNumber: Int? = null,
    @SerializedName("video_number") val videoNumber: Int? = null,
    @SerializedName("publish_time") val publishTime: String? = null,
    val viewed: Boolean? = null,
)
