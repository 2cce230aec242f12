/*
 * Passes the context and photo unchanged to saveMomentPhoto as a plain, non-suspending call.
 */
package com.brinobex.elderly.general.ui.events

import android.content.Context

internal fun saveAlbumPhotoCoroutine(
    context: Context,
    photo: MomentPhotoSource,
) {
    saveMomentPhoto(context, photo)
}
