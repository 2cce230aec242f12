/*
 * Orders channel-to-ID entries by each channel's platform through compareValues, so a negative
 * result puts a first and entries sharing a platform compare as 0.
 */
package com.brinobex.elderly.general.ui.debug

import com.brinobex.elderly.general.push.VendorPushChannel

class DebugPushIdsByPlatform<T> : Comparator<Map.Entry<VendorPushChannel, String>> {
    override fun compare(
        a: Map.Entry<VendorPushChannel, String>,
        b: Map.Entry<VendorPushChannel, String>,
    ): Int {
        return compareValues(a.key.platform, b.key.platform)
    }
}
