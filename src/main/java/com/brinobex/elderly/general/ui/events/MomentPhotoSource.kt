/*
 * Each album photo is either a local resource id or a remote URL.
 */
package com.brinobex.elderly.general.ui.events

sealed interface MomentPhotoSource {
    data class Local(val resId: Int) : MomentPhotoSource
    data class Remote(val url: String) : MomentPhotoSource
}
