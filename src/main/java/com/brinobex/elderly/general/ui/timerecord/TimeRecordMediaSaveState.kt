/*
 * What the detail pages need to offer saving: whether a save is running, and the save action for a
 * media URL (isVideo picks the video or the image gallery).
 */
package com.brinobex.elderly.general.ui.timerecord

class TimeRecordMediaSaveState(
    val saving: Boolean,
    val save: (url: String, isVideo: Boolean) -> Unit,
)
