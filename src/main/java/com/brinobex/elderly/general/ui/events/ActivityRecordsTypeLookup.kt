/*
 * Turns a per-record content-type function into a lookup by position in items; the index must be
 * within bounds.
 */
package com.brinobex.elderly.general.ui.events

import com.brinobex.elderly.general.api.ActivityRegistrationData

class ActivityRecordsTypeLookup(
    private val contentType: (ActivityRegistrationData) -> Any?,
    private val items: List<ActivityRegistrationData>
) : (Int) -> Any? {
    override fun invoke(itemIndex: Int): Any? = contentType(items[itemIndex])
}
