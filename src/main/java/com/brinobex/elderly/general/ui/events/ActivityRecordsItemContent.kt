/*
 * Renders one registration record of a lazy list by index as a RegistrationRecordCard, wiring its
 * detail tap and its cancel tap.
 */
package com.brinobex.elderly.general.ui.events

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.brinobex.elderly.general.api.ActivityRegistrationData

class ActivityRecordsItemContent(
    private val items: List<ActivityRegistrationData>,
    private val onDetailClick: (Int) -> Unit,
    private val pendingCancel: MutableState<ActivityRegistrationData?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, itemIndex: Int) {
        val record = items[itemIndex]
        RegistrationRecordCard(
            record,
            { record.activityId?.let(onDetailClick) },
            { pendingCancel.value = record }
        )
    }
}
