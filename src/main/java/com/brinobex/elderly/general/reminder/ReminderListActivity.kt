/*
 * Screen that starts the reminder task scheduler and then shows the reminder list in the app
 * theme; going back closes the activity.
 */
package com.brinobex.elderly.general.reminder

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.brinobex.elderly.general.ui.theme.ElderlyGeneralTheme
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Alarm
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brinobex.elderly.general.ui.common.CenteredTitleTopBar
import com.brinobex.elderly.general.ui.common.ApplyPageSystemBars
import com.brinobex.elderly.general.ui.common.lightBottomPageSystemBars
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.delay

class ReminderListActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ReminderManager.startTaskScheduler(this)
        setContent {
            ElderlyGeneralTheme {
                ReminderListContent(onBack = { finish() })
            }
        }
    }
}

/*
 * Shows the user's reminder list. ReminderListContent reads ReminderManager.taskList once per
 * second and passes each snapshot to ReminderListPage. ReminderListPage filters the snapshot,
 * draws a white top bar over a scrolling list, and hands each remaining reminder to
 * ReminderTaskCard. Each card shows the reminder's content, its clock time from reminderClockTime,
 * its date in the Asia/Shanghai zone, its repeat text and a paused marker. The previews call
 * ReminderListPage directly with fixed lists, so they never start the polling loop.
 */
/**
 * These page colours are shared by the list, the cards and the system-bar setup.
 * ReminderTextPrimary is internal, so other files in the module can use it.
 */
private val ReminderPageBackground = Color(0xFFF6F7FB)
private val ReminderPrimary = Color(0xFFFFA81D)
internal val ReminderTextPrimary = Color(0xFF1E1E1E)
private val ReminderTextSecondary = Color(0xFF6E6C6A)

/**
 * 我的提醒页面。
 * 每秒从 [ReminderManager] 重新读取提醒列表。
 */
@Composable
fun ReminderListContent(onBack: () -> Unit) {
    // The first read happens synchronously, so the first frame already has data before the polling
    // effect starts.
    var tasks by remember { mutableStateOf(ReminderManager.taskList) }
    // Keying on Unit starts the loop once, when the composable enters composition. The loop is
    // cancelled at delay when the composable leaves. Assigning a list that is == to the current
    // one does not invalidate readers.
    LaunchedEffect(Unit) {
        while (true) {
            tasks = ReminderManager.taskList
            delay(1000L)
        }
    }
    ReminderListPage(tasks = tasks, onBack = onBack)
}

@Composable
@Suppress("ktlint:standard:function-naming")
internal fun ReminderListPage(tasks: List<ScheduledReminder>, onBack: () -> Unit) {
    // Recomputed only when a new tasks value arrives. It drops entries whose triggerAt is
    // Long.MAX_VALUE or whose time is blank. For example, a reminder with a valid triggerAt but
    // time = " " is not shown.
    val shownList = remember(tasks) {
        tasks.filter { reminder ->
            reminder.triggerAt != Long.MAX_VALUE && reminder.time.isNotBlank()
        }
    }

    // Styles the system bars to match the page background.
    ApplyPageSystemBars(lightBottomPageSystemBars(ReminderPageBackground.toArgb()))

    // The list adds the left, right and bottom safe-drawing insets to its own padding. The top
    // inset is left out because the top-bar Box applies statusBarsPadding itself.
    val insets = WindowInsets.safeDrawing.asPaddingValues()
    // Needed because calculateStartPadding and calculateEndPadding resolve start and end against
    // the layout direction.
    val layoutDirection = LocalLayoutDirection.current

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(ReminderPageBackground),
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.White)
                .statusBarsPadding(),
        ) {
            CenteredTitleTopBar(
                title = "我的提醒",
                onBackClick = onBack,
                titleColor = ReminderTextPrimary,
            )
        }

        // weight(1f) gives the list all the height left below the top bar.
        LazyColumn(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            contentPadding = PaddingValues(
                start = 16.dp + insets.calculateStartPadding(layoutDirection),
                top = 12.dp,
                end = 16.dp + insets.calculateEndPadding(layoutDirection),
                bottom = 24.dp + insets.calculateBottomPadding(),
            ),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The empty-state message is a list item, so it gets the same padding as the cards and
            // scrolls with them. The items call below then receives an empty list and adds
            // nothing.
            if (shownList.isEmpty()) {
                item {
                    Text(
                        text = "暂无提醒\n用药计划中点「加入提醒」或 AI 对话里点提醒入口，即可添加到此处",
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 48.dp),
                        color = ReminderTextSecondary,
                        fontSize = 16.sp,
                        lineHeight = 24.sp,
                        textAlign = TextAlign.Center,
                    )
                }
            }
            items(
                items = shownList,
                key = { item -> "${item.owner}:${item.id}" },
            ) { item ->
                ReminderTaskCard(task = item)
            }
        }
    }
}

@Composable
@Suppress("ktlint:standard:function-naming")
private fun ReminderTaskCard(task: ScheduledReminder) {
    // The Date is rebuilt only when triggerAt changes, not on every recomposition.
    val scheduledDate = remember(task.triggerAt) { Date(task.triggerAt) }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(Color.White)
            .padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(48.dp)
                .clip(CircleShape)
                .background(Color(0xFFFFF4DB)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = Icons.Outlined.Alarm,
                contentDescription = null,
                modifier = Modifier.size(28.dp),
                tint = ReminderPrimary,
            )
        }

        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(
                text = task.content,
                color = ReminderTextPrimary,
                fontSize = 18.sp,
                lineHeight = 26.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                text = reminderClockTime(task.triggerAt, true),
                color = ReminderPrimary,
                fontSize = 28.sp,
                lineHeight = 36.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // The zone is pinned, so the date does not follow the device zone. For example, an
            // instant at 17:00 UTC falls on the following calendar day, because Shanghai is UTC+8.
            // The formatter is created fresh on each recomposition of the card.
            val timeText = if (task.triggerAt == Long.MAX_VALUE) "" else
                SimpleDateFormat("yyyy年MM月dd日", Locale.CHINA).apply {
                    timeZone = TimeZone.getTimeZone("Asia/Shanghai")
                }.format(scheduledDate)
            Text(
                text = timeText,
                color = ReminderTextSecondary,
                fontSize = 14.sp,
                lineHeight = 20.sp,
            )
            // A non-null repeatLabel overrides the repeat's default displayText.
            Text(
                text = task.repeatLabel ?: task.repeat.displayText,
                color = ReminderTextSecondary,
                fontSize = 14.sp,
                lineHeight = 20.sp,
            )
            // 状态 2 表示已暂停
            if (task.status == 2) {
                Text(
                    text = "已暂停",
                    color = ReminderTextSecondary,
                    fontSize = 14.sp,
                )
            }
        }
    }
}

// region Previews

// Owner of the preview samples; the list keys only combine it with each id.
private const val OWNER_PLAN = "plan"

/** Today's instant at [hour]:[minute] in Asia/Shanghai, the zone the cards are drawn in. */
private fun reminderWallClockMillis(hour: Int, minute: Int): Long =
    Calendar.getInstance(TimeZone.getTimeZone("Asia/Shanghai")).apply {
        set(Calendar.HOUR_OF_DAY, hour)
        set(Calendar.MINUTE, minute)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }.timeInMillis

@Preview(name = "ReminderListContent", showBackground = true, backgroundColor = 0xFFF6F7FB, widthDp = 390)
@Composable
@Suppress("ktlint:standard:function-naming")
private fun ReminderListContentPreview() {
    // ReminderListPage does not sort its input. The cards therefore appear in list order: 14:30,
    // 07:00, 13:00, 14:10.
    ElderlyGeneralTheme {
        ReminderListPage(
            tasks = listOf(
                ScheduledReminder(owner = OWNER_PLAN, id = 3L, content = "吃降血压药", time = "14:30", repeat = ReminderRepeat.DAILY, triggerAt = reminderWallClockMillis(14, 30)),
                ScheduledReminder(owner = OWNER_PLAN, id = 1L, content = "吃降血压药", time = "07:00", repeat = ReminderRepeat.DAILY, triggerAt = reminderWallClockMillis(7, 0)),
                ScheduledReminder(owner = OWNER_PLAN, id = 2L, content = "吃降血压药", time = "13:00", repeat = ReminderRepeat.DAILY, triggerAt = reminderWallClockMillis(13, 0)),
                ScheduledReminder(owner = OWNER_PLAN, id = 4L, content = "吃降血压药", time = "14:10", repeat = ReminderRepeat.DAILY, triggerAt = reminderWallClockMillis(14, 10)),
            ),
            onBack = {},
        )
    }
}

@Preview(name = "ReminderListContent Empty", showBackground = true, backgroundColor = 0xFFF6F7FB, widthDp = 390)
@Composable
@Suppress("ktlint:standard:function-naming")
private fun ReminderListEmptyPreview() {
    ElderlyGeneralTheme {
        // An empty list takes the empty-state branch, so the only item is the centred message.
        ReminderListPage(tasks = emptyList(), onBack = {})
    }
}

// endregion
