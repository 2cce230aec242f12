package com.brinobex.elderly.general.ui.home

/** 场景开场白播报的身份键。 */
data class SceneOpeningKey(
    val roleId: Int?,
    val profileId: Int?,
    val sceneId: Long?,
    val videoUrl: String?,
    val text: String,
)
