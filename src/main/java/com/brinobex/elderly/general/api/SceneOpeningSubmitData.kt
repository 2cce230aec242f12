/*
 * Holds a stored flag and a scene id, serialized as scene_id.
 */
package com.brinobex.elderly.general.api

import com.google.gson.annotations.SerializedName

data class SceneOpeningSubmitData(
    val stored: Boolean? = null,
    @SerializedName("scene_id")
    val sceneId: String? = null
)
