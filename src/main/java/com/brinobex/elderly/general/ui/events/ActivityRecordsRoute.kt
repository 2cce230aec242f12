/*
 * My registrations (route activity_records). It loads the list through
 * ActivityViewModel.loadRegistrations and shows one RegistrationRecordCard per record. Cancelling
 * asks for confirmation first; after a successful cancel the caller is told to refresh the event
 * center. Messages from the view model are shown as toasts.
 */
package com.brinobex.elderly.general.ui.events

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.blankj.utilcode.util.ToastUtils
import com.brinobex.elderly.general.R
import com.brinobex.elderly.general.api.ActivityRegistrationData
import com.brinobex.elderly.general.ui.common.ApplyPageSystemBars
import com.brinobex.elderly.general.ui.common.CenteredTitleTopBar
import com.brinobex.elderly.general.ui.common.lightBottomPageSystemBars
import com.brinobex.elderly.general.ui.widget.ElderBottomActionDialog
import com.brinobex.elderly.general.ui.widget.ElderBottomDialogAction

/**
 * onOpenDetail gets the activity id of the tapped record. onRefreshRequired runs once after each
 * successful cancel.
 */
@Composable
fun ActivityRecordsRoute(
    onBack: () -> Unit,
    onOpenDetail: (Int) -> Unit,
    onRefreshRequired: () -> Unit,
    vm: ActivityViewModel = viewModel(),
) {
    // White navigation bar with dark icons, matching the detail screen.
    ApplyPageSystemBars(lightBottomPageSystemBars(Color.White.toArgb()))
    val state by vm.uiState.collectAsState()
    // Holds the record waiting for confirmation, and a non-null value shows the dialog. Because it
    // uses remember, it does not survive activity recreation.
    val pendingCancel = remember { mutableStateOf<ActivityRegistrationData?>(null) }
    // The registrations load once each time the screen enters composition.
    LaunchedEffect(Unit) { vm.loadRegistrations() }
    // Re-runs whenever the message changes. Null or blank messages are skipped; any other message
    // is toasted once and then handed back through clearMessage.
    LaunchedEffect(state.message) {
        state.message?.takeIf { it.isNotBlank() }?.let {
            ToastUtils.showShort(it)
            vm.clearMessage()
        }
    }
    // The flag is consumed before the caller is told, so the refresh request is made once per
    // successful cancel.
    LaunchedEffect(state.cancellationSucceeded) {
        if (state.cancellationSucceeded) {
            vm.consumeCancellationSuccess()
            onRefreshRequired()
        }
    }

    val records = state.registrations
    Column(Modifier.fillMaxSize().background(DetailPageBackground)) {
        CenteredTitleTopBar(
            title = "报名记录",
            onBackClick = onBack,
            titleColor = DetailText,
            modifier = Modifier.background(Color.White).statusBarsPadding(),
            backgroundColor = Color.White,
        )
        // Order matters here. An empty list while loading shows the spinner, an empty list after
        // loading shows the empty text, and any records show the list even while a reload runs.
        when {
            records.isEmpty() && state.isLoading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = DetailPrimary)
            }
            records.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(stringResource(R.string.activity_records_empty), color = DetailSecondary, fontSize = 17.sp)
            }
            else -> LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Each key is the record id, else its activityId, else its hashCode. The item body
                // comes from ActivityRecordsItemContent, which returns a function called here with
                // this item scope and the index.
                items(
                    count = records.size,
                    key = { index -> records[index].let { it.id ?: it.activityId ?: it.hashCode() } },
                ) { index ->
                    ActivityRecordsItemContent(records, onOpenDetail, pendingCancel)(this, index)
                }
            }
        }
    }

    // Confirming starts the cancel only when the record has an activityId, then closes the dialog
    // at once either way. Dismissing or tapping 再想想 closes it with no call, and the confirm button
    // is disabled while a cancel is running.
    pendingCancel.value?.let { record ->
        ElderBottomActionDialog(
            title = "确认取消报名？",
            primaryAction = ElderBottomDialogAction(
                text = if (state.isCancelling) "取消中…" else "确认取消",
                onClick = {
                    record.activityId?.let(vm::cancelRegistration)
                    pendingCancel.value = null
                },
                enabled = !state.isCancelling,
            ),
            onDismissRequest = { pendingCancel.value = null },
            secondaryAction = ElderBottomDialogAction(text = "再想想", onClick = { pendingCancel.value = null }),
        ) {
            // The dialog body names the activity; a missing activity shows empty text.
            Text(
                record.activity?.name.orEmpty(),
                color = DetailText,
                fontSize = 18.sp,
            )
        }
    }
}

/**
 * One registration: the activity's name, type, place and start time, when it was registered, and
 * the 查看详情 and 取消报名 actions.
 */
@Composable
fun RegistrationRecordCard(
    record: ActivityRegistrationData,
    onDetailClick: () -> Unit,
    onCancelClick: () -> Unit,
) {
    // The record's activity may be null. Then the name is empty, the type line is omitted, the
    // place falls back to 地点待定, and the start time is formatted from null.
    val activity = record.activity
    // The whole card opens the detail. clickable precedes padding, so the padded margin is part of
    // the touch area.
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(Color.White)
            .clickable(onClick = onDetailClick)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(activity?.name.orEmpty(), color = DetailText, fontSize = 19.sp, fontWeight = FontWeight.SemiBold)
        // The type line appears only when the type is non-null and not blank.
        activity?.type?.takeIf { it.isNotBlank() }?.let { Text(it, color = DetailSecondary, fontSize = 15.sp) }
        EventDetailInfoRow(R.drawable.activity_detail_clock, formatActivityDateTime(activity?.startTime))
        EventDetailInfoRow(R.drawable.activity_detail_location, activity?.address?.trim()?.ifBlank { "地点待定" } ?: "地点待定")
        Text("报名时间：" + formatActivityDateTime(record.registeredAt), color = DetailSecondary, fontSize = 15.sp)
        // The two actions are pushed to the right edge of the card.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            // 查看详情 calls the same onDetailClick as the card itself.
            Text(
                "查看详情",
                modifier = Modifier
                    .clip(RoundedCornerShape(18.dp))
                    .clickable(onClick = onDetailClick)
                    .padding(horizontal = 14.dp, vertical = 6.dp),
                color = DetailText,
                fontSize = 16.sp,
            )
            Spacer(Modifier.width(8.dp))
            // This inner clickable takes the tap, so tapping 取消报名 runs onCancelClick without also
            // opening the detail through the card.
            Text(
                "取消报名",
                modifier = Modifier
                    .clip(RoundedCornerShape(18.dp))
                    .background(DetailPrimary)
                    .clickable(onClick = onCancelClick)
                    .padding(horizontal = 14.dp, vertical = 6.dp),
                color = DetailText,
                fontSize = 16.sp,
            )
        }
    }
}
