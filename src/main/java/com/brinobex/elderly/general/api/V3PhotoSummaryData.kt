/*
 * Pairs an activity photo summary with a match photo summary, either possibly null.
 */
package com.brinobex.elderly.general.api

data class V3PhotoSummaryData(
    val activity: V3ActivityPhotoSummaryData? = null,
    val match: V3MatchPhotoSummaryData? = null
)
