/*
 * Holds shared composable content for the reminder list: one list item for the empty state and two
 * sample renderings of ReminderListPage. The empty-state item stacks an illustration above a
 * caption, centred and spaced 10dp apart, pushed 72dp down from the top of the list. The sample
 * renderings pass fixed data and a no-op back action.
 */
package com.brinobex.elderly.general.reminder

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.brinobex.elderly.general.R

// Named after this file: the Compose compiler already emits ComposableSingletons$ReminderListActivityKt for ReminderListActivity.kt.
object ComposableSingletons_ReminderListActivityKt {
    // Empty-state item shown when there are no reminders
    internal val emptyRemindersItem: @Composable (LazyItemScope.() -> Unit) = {
        Column(
            modifier = Modifier
                .fillParentMaxWidth()
                .padding(top = 72.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The image has a null contentDescription, so accessibility services skip it and the
            // caption below is the only readable text.
            Image(
                painter = painterResource(id = R.drawable.preferential_empty),
                contentDescription = null,
                modifier = Modifier.size(width = 174.dp, height = 178.dp),
                contentScale = ContentScale.Fit
            )
            Text(
                text = "暂无提醒",
                color = ReminderTextPrimary,
                fontSize = 16.sp,
                lineHeight = 24.sp,
            )
        }
    }

    /**
     * Two fixed reminders, one DAILY and one ONCE, so both repeat kinds are drawn in the same
     * list.
     */
    internal val reminderListPreview: @Composable (() -> Unit) = {
        ReminderListPage(
            tasks = listOf(
                ScheduledReminder(
                    id = 1L,
                    triggerAt = 1_793_313_000_000L,
                    time = "06:30",
                    content = "早饭后记得吃药",
                    repeat = ReminderRepeat.DAILY
                ),
                ScheduledReminder(
                    id = 2L,
                    triggerAt = 1_793_322_000_000L,
                    time = "09:00",
                    content = "去社区活动中心参加健康讲座",
                    repeat = ReminderRepeat.ONCE
                )
            ),
            onBack = {}
        )
    }

    /**
     * Calls ReminderListPage with an empty list, reaching whatever that page does when there is
     * nothing to show.
     */
    internal val emptyReminderListPreview: @Composable (() -> Unit) = {
        ReminderListPage(tasks = emptyList(), onBack = {})
    }
}
