/*
 * Carries a share type, with a month or photo id left null when unused.
 */
package com.brinobex.elderly.general.ui.events

data class MomentShareReportRequest(
    val type: String,
    val month: String? = null,
    val photoId: Int? = null,
)
