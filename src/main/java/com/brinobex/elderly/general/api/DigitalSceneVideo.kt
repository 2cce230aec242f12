/*
 * Describes one scene video: a Long id, video and image URLs, an opening line, a persona string
 * and a type, all nullable.
 */
package com.brinobex.elderly.general.api

import com.google.gson.annotations.SerializedName

data class DigitalSceneVideo(
    val id: Long? = null,
    @SerializedName("video_name")
    val videoName: String? = null,
    @SerializedName("video_url")
    val videoUrl: String? = null,
    @SerializedName("opening_line")
    val openingLine: String? = null,
    @SerializedName("agent_persona")
    val agentPersona: String? = null,
    @SerializedName("img_url")
    val imgUrl: String? = null,
    val type: String? = null
)
