/*
 * The health dashboard page: the voice broadcast card, the indicator overview, the readings, the
 * health tips, the latest report, the nearby health station and the consult entry, in one list
 * that can be pulled to refresh. It holds no data of its own: HealthManagementRoute hands in the
 * mapped dashboard and the click handlers. With scrollToConsult set, the list scrolls to the
 * consult entry once the dashboard shows.
 */
package com.brinobex.elderly.general.ui.health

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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBackIosNew
import androidx.compose.material.pullrefresh.PullRefreshIndicator
import androidx.compose.material.pullrefresh.pullRefresh
import androidx.compose.material.pullrefresh.rememberPullRefreshState
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.blankj.utilcode.util.ToastUtils
import com.brinobex.elderly.general.R
import com.brinobex.elderly.general.ui.widget.debounceClick

internal val HealthDashboardPrimary = Color(0xFF00A870)
private val HealthDashboardBackground = Color(0xFFF2F7F5)
private val HealthDashboardText = Color(0xFF1E1E1E)
private val HealthDashboardSecondaryText = Color(0xFF6F6F6F)
private val HealthDashboardWarning = Color(0xFFDD8B0E)

/** The list index of the consult entry, the target of scrollToConsult. */
private const val ConsultItemIndex = 7

@OptIn(ExperimentalMaterialApi::class)
@Composable
fun HealthManagementScreen(
    onBackClick: () -> Unit,
    onUploadReportClick: () -> Unit,
    onConsultClick: () -> Unit,
    uiModel: HealthDashboardData,
    loadStatus: HealthDashboardLoadStatus,
    isRefreshing: Boolean,
    errorMessage: String?,
    consulting: Boolean,
    onRefresh: () -> Unit,
    isSpeaking: Boolean,
    onSpeakClick: () -> Unit,
    onStationClick: () -> Unit,
    onStationPhoneClick: () -> Unit,
    onButlerPhoneClick: () -> Unit,
    scrollToConsult: Boolean,
) {
    val listState = rememberLazyListState()
    val pullRefreshState = rememberPullRefreshState(refreshing = isRefreshing, onRefresh = onRefresh)

    // A failed refresh keeps the shown dashboard and reports the failure as a toast.
    LaunchedEffect(errorMessage, loadStatus) {
        if (errorMessage != null && loadStatus == HealthDashboardLoadStatus.Content) {
            ToastUtils.showShort(errorMessage)
        }
    }
    LaunchedEffect(scrollToConsult, loadStatus.showsDashboard) {
        if (scrollToConsult && loadStatus.showsDashboard) listState.animateScrollToItem(ConsultItemIndex)
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(HealthDashboardBackground)
            .safeDrawingPadding(),
    ) {
        Box(modifier = Modifier.fillMaxWidth().height(54.dp), contentAlignment = Alignment.Center) {
            IconButton(onClick = onBackClick, modifier = Modifier.align(Alignment.CenterStart).size(44.dp)) {
                Icon(Icons.Default.ArrowBackIosNew, contentDescription = "返回", tint = HealthDashboardText)
            }
            Text("健康管理", color = HealthDashboardText, fontSize = 19.sp)
        }
        Box(modifier = Modifier.fillMaxSize().pullRefresh(pullRefreshState)) {
            when (loadStatus) {
                HealthDashboardLoadStatus.Loading -> CircularProgressIndicator(
                    modifier = Modifier.align(Alignment.Center),
                    color = HealthDashboardPrimary,
                )
                HealthDashboardLoadStatus.Failed -> Column(
                    modifier = Modifier.align(Alignment.Center),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(errorMessage ?: "健康看板加载失败", color = HealthDashboardSecondaryText, fontSize = 16.sp)
                    Spacer(Modifier.height(12.dp))
                    DashboardButton("重新加载", onRefresh)
                }
                HealthDashboardLoadStatus.Content -> LazyColumn(
                    state = listState,
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = androidx.compose.foundation.layout.PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    item { BroadcastCard(uiModel.broadcast, isSpeaking, onSpeakClick) }
                    item { OverviewCard(uiModel.overview) }
                    item { MetricsCard(uiModel.metrics) }
                    item { BodyCompositionCard(uiModel.bodyComposition) }
                    item { SuggestionsCard(uiModel.displaySuggestions) }
                    item { ReportCard(uiModel, onUploadReportClick) }
                    item { StationCard(uiModel.station, onStationClick, onStationPhoneClick, onButlerPhoneClick) }
                    item { ConsultCard(consulting, onConsultClick) }
                }
            }
            PullRefreshIndicator(isRefreshing, pullRefreshState, Modifier.align(Alignment.TopCenter))
        }
    }
}

@Composable
private fun DashboardCard(@DrawableRes backgroundRes: Int? = null, content: @Composable () -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Color.White),
    ) {
        backgroundRes?.let {
            Image(painterResource(it), contentDescription = null, contentScale = ContentScale.FillBounds, modifier = Modifier.matchParentSize())
        }
        Column(modifier = Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            content()
        }
    }
}

@Composable
private fun CardTitle(@DrawableRes iconRes: Int, title: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Image(painterResource(iconRes), contentDescription = null, modifier = Modifier.size(24.dp))
        Spacer(Modifier.width(8.dp))
        Text(title, color = HealthDashboardText, fontSize = 19.sp, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
private fun DashboardButton(text: String, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(22.dp))
            .background(HealthDashboardPrimary)
            .debounceClick(onClick = onClick)
            .padding(horizontal = 18.dp, vertical = 8.dp),
    ) {
        Text(text, color = Color.White, fontSize = 17.sp)
    }
}

@Composable
private fun BroadcastCard(broadcast: HealthBroadcast, isSpeaking: Boolean, onSpeakClick: () -> Unit) {
    DashboardCard {
        CardTitle(R.drawable.health_dashboard_announce, broadcast.displayTitle)
        Text(broadcast.displayContent, color = HealthDashboardText, fontSize = 17.sp, lineHeight = 24.sp)
        Row(
            modifier = Modifier.debounceClick(onClick = onSpeakClick),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Image(
                painterResource(if (isSpeaking) R.drawable.health_dashboard_voice else R.drawable.health_management_play_button),
                contentDescription = null,
                modifier = Modifier.size(32.dp),
            )
            Spacer(Modifier.width(6.dp))
            Text(if (isSpeaking) "停止播报" else "语音播报", color = HealthDashboardPrimary, fontSize = 17.sp)
        }
    }
}

@Composable
private fun OverviewCard(overview: HealthOverview) {
    DashboardCard {
        CardTitle(R.drawable.health_dashboard_pulse_circle, stringResource(overview.titleRes))
        overview.displayUpdatedAt?.let {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Image(painterResource(R.drawable.health_dashboard_clock), contentDescription = null, modifier = Modifier.size(16.dp))
                Spacer(Modifier.width(4.dp))
                Text(it, color = HealthDashboardSecondaryText, fontSize = 14.sp)
            }
        }
        Text(
            "${overview.displayScoreText} ${stringResource(overview.status.labelRes)}",
            color = if (overview.status == HealthIndicatorStatus.Abnormal) HealthDashboardWarning else HealthDashboardPrimary,
            fontSize = 22.sp,
            fontWeight = FontWeight.SemiBold,
        )
        IndicatorLine(healthDashboardCheckIcon, stringResource(R.string.health_dashboard_normal_indicators), overview.displayNormalIndicators)
        IndicatorLine(healthDashboardWarningIcon, stringResource(R.string.health_dashboard_abnormal_indicators), overview.displayAttentionIndicators)
    }
}

@Composable
private fun IndicatorLine(icon: @Composable () -> Unit, label: String, names: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        icon()
        Spacer(Modifier.width(6.dp))
        Text("$label：$names", color = HealthDashboardText, fontSize = 16.sp)
    }
}

@Composable
private fun MetricsCard(metrics: List<HealthMetric>) {
    DashboardCard {
        metrics.forEach { metric ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Image(painterResource(metric.iconRes), contentDescription = null, modifier = Modifier.size(28.dp))
                Spacer(Modifier.width(10.dp))
                Text(metric.name, color = HealthDashboardText, fontSize = 17.sp, modifier = Modifier.weight(1f))
                Text(metric.displayValue, color = HealthDashboardText, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.width(4.dp))
                Text(metric.displayUnit, color = HealthDashboardSecondaryText, fontSize = 14.sp)
            }
            metric.displayNote?.let { Text(it, color = HealthDashboardSecondaryText, fontSize = 13.sp) }
        }
    }
}

@Composable
private fun BodyCompositionCard(body: HealthBodyComposition) {
    DashboardCard {
        CardTitle(body.iconRes, body.name)
        Row {
            Text("${body.displayWeightValue} ${body.displayWeightUnit}", color = HealthDashboardText, fontSize = 20.sp, modifier = Modifier.weight(1f))
            Text("${body.bmiLabel} ${body.displayBmiValue}", color = HealthDashboardText, fontSize = 20.sp)
        }
    }
}

@Composable
private fun SuggestionsCard(suggestions: List<HealthSuggestion>) {
    DashboardCard {
        CardTitle(R.drawable.health_dashboard_tip, "健康提示")
        suggestions.sortedBy { it.order }.forEach { suggestion ->
            Text(suggestion.displayTitle, color = HealthDashboardText, fontSize = 17.sp, fontWeight = FontWeight.Medium)
            Text(suggestion.displayContent, color = HealthDashboardSecondaryText, fontSize = 16.sp, lineHeight = 22.sp)
        }
    }
}

@Composable
private fun ReportCard(uiModel: HealthDashboardData, onUploadReportClick: () -> Unit) {
    DashboardCard(R.drawable.health_dashboard_report_card) {
        CardTitle(R.drawable.health_dashboard_report, "体检报告（${uiModel.reportCount}）")
        val latest = uiModel.latestReport
        if (latest == null) {
            Text("暂无体检报告", color = HealthDashboardSecondaryText, fontSize = 16.sp)
        } else {
            Text("最新报告：${latest.statusText.orEmpty()}", color = HealthDashboardText, fontSize = 16.sp)
            latest.createdAt?.let { Text(it, color = HealthDashboardSecondaryText, fontSize = 14.sp) }
        }
        DashboardButton("体检报告分析", onUploadReportClick)
    }
}

@Composable
private fun StationCard(
    station: HealthStation,
    onStationClick: () -> Unit,
    onStationPhoneClick: () -> Unit,
    onButlerPhoneClick: () -> Unit,
) {
    DashboardCard(R.drawable.health_dashboard_station_card) {
        CardTitle(R.drawable.health_dashboard_station_building, station.displayName)
        if (!station.shouldShowStationDetails) {
            Text(stringResource(R.string.health_dashboard_station_placeholder), color = HealthDashboardSecondaryText, fontSize = 16.sp)
        } else {
            station.subtitle.takeIf { it.isNotBlank() }?.let { Text(it, color = HealthDashboardSecondaryText, fontSize = 15.sp) }
            station.businessHours.takeIf { it.isNotBlank() }?.let { Text(it, color = HealthDashboardText, fontSize = 15.sp) }
            station.address.takeIf { it.isNotBlank() }?.let { Text(it, color = HealthDashboardText, fontSize = 15.sp) }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            if (station.shouldShowStationDetails && station.canNavigate) DashboardButton("导航", onStationClick)
            if (station.canContactStation) PhoneButton(stringResource(R.string.health_dashboard_station_contact_station), onStationPhoneClick)
            if (station.canContactButler) PhoneButton(stringResource(R.string.health_dashboard_station_contact_manager), onButlerPhoneClick)
        }
    }
}

@Composable
private fun PhoneButton(text: String, onClick: () -> Unit) {
    Row(modifier = Modifier.debounceClick(onClick = onClick), verticalAlignment = Alignment.CenterVertically) {
        Image(painterResource(R.drawable.health_ic_phone), contentDescription = null, modifier = Modifier.size(22.dp))
        Spacer(Modifier.width(4.dp))
        Text(text, color = HealthDashboardPrimary, fontSize = 16.sp)
    }
}

@Composable
private fun ConsultCard(consulting: Boolean, onConsultClick: () -> Unit) {
    DashboardCard(if (consulting) R.drawable.health_dashboard_consult_card_hasbenifit else R.drawable.health_dashboard_consult_card) {
        CardTitle(R.drawable.health_dashboard_speech, "健康咨询")
        Text(if (consulting) "已开通健康咨询服务" else "专业医生在线解答健康问题", color = HealthDashboardSecondaryText, fontSize = 16.sp)
        DashboardButton("立即咨询", onConsultClick)
    }
}
