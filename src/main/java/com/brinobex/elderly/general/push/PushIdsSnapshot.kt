/*
 * Pairs one JPush registration id with per-vendor push ids, both empty by default.
 */
package com.brinobex.elderly.general.push

data class PushIdsSnapshot(
    val registrationId: String? = null,
    val vendorIds: Map<VendorPushChannel, String> = emptyMap()
)
