/*
 * A role's media item is either an image or a video, both located by url, and a video may carry an
 * optional end image.
 */
package com.brinobex.elderly.general.ui.home.component

internal sealed interface DigitalRoleMedia {
    val url: String

    data class Image(override val url: String) : DigitalRoleMedia

    data class Video(
        override val url: String,
        val endImage: String? = null,
    ) : DigitalRoleMedia
}
