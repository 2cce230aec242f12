/*
 * A share thumbnail comes from either a local resource id or a remote URL.
 */
package com.brinobex.elderly.general.ui.events

sealed interface MomentShareThumbnail {
    data class Local(val resId: Int) : MomentShareThumbnail
    data class Remote(val url: String) : MomentShareThumbnail
}
