/*
 * Adapts a per-record key function into a lookup by position in items; the index must lie within
 * the list.
 */
package com.brinobex.elderly.general.ui.events

import com.brinobex.elderly.general.api.ActivityRegistrationData

class ActivityRecordsKeyLookup(
    private val key: (ActivityRegistrationData) -> Any?,
    private val items: List<ActivityRegistrationData>
) : (Int) -> Any? {
    override fun invoke(itemIndex: Int): Any? = key(items[itemIndex])
}
