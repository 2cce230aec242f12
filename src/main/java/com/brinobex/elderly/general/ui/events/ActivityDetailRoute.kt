/*
 * The activity detail screen (route activity_detail/{activityId}). It loads the activity through
 * ActivityViewModel.loadActivity, shows the cover, status, time, place, quota and text with a
 * 听一听 button, and a bottom button that opens the registration form while registering is open.
 * Leaving the screen stops any speech it started.
 */
package com.brinobex.elderly.general.ui.events

import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.brinobex.elderly.general.R
import com.brinobex.elderly.general.api.EventFeedItemData
import com.brinobex.elderly.general.ui.common.ApplyPageSystemBars
import com.brinobex.elderly.general.ui.common.CenteredTitleTopBar
import com.brinobex.elderly.general.ui.common.lightBottomPageSystemBars
import com.github.panpf.sketch.LocalPlatformContext

/**
 * Colours shared by the detail, registration-record and registration screens in this package: the
 * page background behind the cards, the orange accent for buttons, tags and links, the main text
 * colour and the secondary text colour.
 */
internal val DetailPageBackground = Color(0xFFF6F7FB)
internal val DetailPrimary = Color(0xFFFFA81D)
internal val DetailText = Color(0xFF1E1E1E)
internal val DetailSecondary = Color(0xFF6E6C6A)

/**
 * The default viewModel() returns the instance held by the nearest ViewModelStoreOwner, so its
 * uiState may still carry an activity loaded for a different id; the takeIf below filters that
 * out.
 */
@Composable
fun ActivityDetailRoute(
    activityId: Int,
    onBackClick: () -> Unit,
    onRegisterClick: () -> Unit,
    vm: ActivityViewModel = viewModel(),
) {
    // The navigation bar is painted white with dark icons to match the white strip behind the
    // bottom button.
    ApplyPageSystemBars(lightBottomPageSystemBars(Color.White.toArgb()))
    val state by vm.uiState.collectAsState()
    // Keyed on activityId, so the load runs once when the screen enters composition and again only
    // if the id changes, not on every recomposition.
    LaunchedEffect(activityId) { vm.loadActivity(activityId) }
    // Keyed on Unit, so it is set up once per entry and disposed only when the screen leaves
    // composition, even if activityId changes in between.
    DisposableEffect(Unit) { ActivityDetailRouteDisposable() }

    // Example: the state still holds activity 7 from an earlier visit, and the user opens activity
    // 12. activity stays null until loadActivity(12) stores the new one, so the spinner or message
    // shows instead of the old page.
    val activity = state.activity?.takeIf { it.id == activityId }
    Column(Modifier.fillMaxSize().background(DetailPageBackground)) {
        CenteredTitleTopBar(
            title = "活动详情",
            onBackClick = onBackClick,
            titleColor = DetailText,
            modifier = Modifier.background(Color.White).statusBarsPadding(),
            backgroundColor = Color.White,
        )
        // weight(1f) gives the body all the height left between the top bar and the bottom button,
        // so long content scrolls inside it while the button stays pinned.
        Box(Modifier.weight(1f).fillMaxWidth()) {
            if (activity != null) {
                ActivityDetailContent(activity)
            } else {
                // With no matching activity, this shows a spinner while loading, otherwise the
                // view model's message, or nothing if that is blank.
                EventDetailLoadingOrMessage(state.isLoading, state.message)
            }
        }
        // The bottom button is left out entirely until the matching activity is known.
        if (activity != null) {
            val action = resolveActivityAction(activity)
            val full = isActivitySignupFull(activity)
            // Only the Register state with quota left enables the button; every other state shows
            // a disabled button whose label gives the reason. Example: Register with a full quota
            // gives the disabled label 名额已满.
            val enabled = action == ActivityAction.Register && !full
            // This when has no else branch, so as an expression it must cover every
            // ActivityAction; adding a value there stops compilation until a label is added here.
            val text = when (action) {
                ActivityAction.Register -> if (full) "名额已满" else "立即报名"
                ActivityAction.Registered -> "已报名"
                ActivityAction.NotStarted -> "报名未开始"
                ActivityAction.RegistrationEnded -> "报名已截止"
                ActivityAction.Ended -> "活动已结束"
            }
            // A disabled Button ignores taps, so onRegisterClick only runs in the enabled case.
            EventDetailBottomButton(text = text, enabled = enabled, onClick = onRegisterClick)
        }
    }
}

/**
 * Scrollable column holding the cover, a card with the name, status, times, place and quota, and a
 * card with the introduction text.
 */
@Composable
private fun ActivityDetailContent(activity: EventFeedItemData) {
    val context = LocalPlatformContext.current
    // The Sketch instance for this context, handed to the cover below.
    val sketch = MomentsSketchProvider.get(context)
    // verticalScroll comes before padding, so the 16dp margin sits inside the scrolled content and
    // scrolls with it.
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The cover is a fixed 190dp tall at full width. The clip comes after the size, so the
        // image's corners are cut to the 16dp radius.
        EventCenterV2Cover(
            activity.coverImageUrl,
            sketch,
            Modifier.fillMaxWidth().height(190.dp).clip(RoundedCornerShape(16.dp)),
        )
        EventDetailCard {
            // A null name shows as empty text instead of failing.
            Text(activity.name.orEmpty(), color = DetailText, fontSize = 22.sp, fontWeight = FontWeight.SemiBold, lineHeight = 30.sp)
            Row(verticalAlignment = Alignment.CenterVertically) {
                // clip precedes background, so the orange fill takes the rounded shape; the
                // padding comes last, so it is space inside the tag.
                Text(
                    activityDetailStatusText(activity),
                    modifier = Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .background(DetailPrimary)
                        .padding(horizontal = 8.dp, vertical = 2.dp),
                    color = DetailText,
                    fontSize = 15.sp,
                )
                Spacer(Modifier.width(8.dp))
                Text(formatActivityPublishTime(activity.publishTime), color = DetailSecondary, fontSize = 15.sp)
            }
            EventDetailInfoRow(R.drawable.activity_detail_clock, formatActivityPeriod(activity.startTime, activity.endTime))
            // The address is trimmed first, so null, empty and whitespace-only values all fall
            // back. Example: "  " trims to "", and ifBlank turns that into 地点待定; null skips both
            // calls and hits the elvis.
            EventDetailInfoRow(R.drawable.activity_detail_location, activity.address?.trim()?.ifBlank { "地点待定" } ?: "地点待定")
            // The registration window uses the same period formatter as the activity's own start
            // and end.
            EventDetailInfoRow(R.drawable.activity_detail_calendar, "报名时间：" + formatActivityPeriod(activity.applyStartTime, activity.applyEndTime))
            EventDetailInfoRow(R.drawable.activity_detail_user, "剩余名额：" + formatActivityRemainingQuota(activity))
        }
        EventDetailCard {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("活动介绍", modifier = Modifier.weight(1f), color = DetailText, fontSize = 19.sp, fontWeight = FontWeight.SemiBold)
                // The listen button receives the text built by activityDetailVoiceText, not the
                // displayed content.
                DetailListenButton(activityDetailVoiceText(activity))
            }
            // Null content becomes "" before toActivityDetailPlainText converts it for display.
            Text(activity.content.orEmpty().toActivityDetailPlainText(), color = DetailText, fontSize = 18.sp, lineHeight = 28.sp)
        }
    }
}

/**
 * A white rounded card with 10dp between its children.
 */
@Composable
internal fun EventDetailCard(content: @Composable () -> Unit) {
    // clip precedes background, so the white fill has rounded corners; the 16dp padding is inner
    // spacing. The registration screen uses this card too.
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(Color.White)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        content()
    }
}

/**
 * The icon has a null content description, so accessibility services read only the text. The
 * registration-record cards reuse this row.
 */
@Composable
internal fun EventDetailInfoRow(@DrawableRes icon: Int, text: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Image(painterResource(icon), null, Modifier.size(20.dp))
        Spacer(Modifier.width(8.dp))
        Text(text, color = DetailText, fontSize = 17.sp, lineHeight = 25.sp)
    }
}

/**
 * Shown while nothing is loaded yet: a spinner during the load, otherwise the message, if any.
 */
@Composable
internal fun EventDetailLoadingOrMessage(isLoading: Boolean, message: String?) {
    // The box fills the free space so the spinner or message is centred. When loading has stopped
    // and the message is null or blank, it renders nothing.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        if (isLoading) {
            CircularProgressIndicator(color = DetailPrimary)
        } else if (!message.isNullOrBlank()) {
            Text(message, color = DetailSecondary, fontSize = 17.sp)
        }
    }
}

/**
 * navigationBarsPadding comes after the white background, so the white extends under the
 * navigation bar while the button sits above it.
 */
@Composable
internal fun EventDetailBottomButton(text: String, enabled: Boolean, onClick: () -> Unit) {
    Box(
        Modifier
            .fillMaxWidth()
            .background(Color.White)
            .navigationBarsPadding()
            .padding(horizontal = 16.dp, vertical = 10.dp),
    ) {
        // A 26dp corner radius is half the 52dp height, so the button has fully round ends.
        Button(
            onClick = onClick,
            enabled = enabled,
            modifier = Modifier.fillMaxWidth().height(52.dp),
            shape = RoundedCornerShape(26.dp),
            colors = ButtonDefaults.buttonColors(containerColor = DetailPrimary, contentColor = DetailText),
        ) {
            Text(text, fontSize = 19.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}
