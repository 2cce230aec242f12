/*
 * One activity photo record, holding an image string and a month label, with the created_at key
 * mapped onto createdAt.
 */
package com.brinobex.elderly.general.api

import com.google.gson.annotations.SerializedName

data class V3ActivityPhotoItemData(
    val id: Int? = null,
    val month: String? = null,
    val img: String? = null,
    @SerializedName("created_at")
    val createdAt: String? = null
)
