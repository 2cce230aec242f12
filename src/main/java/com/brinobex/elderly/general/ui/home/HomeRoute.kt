/*
 * The home route: the home background with its bottom actions (scan, settings, events, health,
 * toolbox, messages, time record, AI family), the view model's one-off effects (messages,
 * navigation, parked permission requests) and a hidden long press on the title that opens the
 * debug hub. The digital-role stage, the conversation and hold-to-talk join here as the home
 * issues bring them in.
 */
package com.brinobex.elderly.general.ui.home

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.brinobex.elderly.general.R
import com.brinobex.elderly.general.nav.AppRoutes

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun HomeRoute(
    onDebugClick: () -> Unit,
    onScanClick: () -> Unit,
    onSettingsClick: () -> Unit,
    onEventsClick: () -> Unit,
    onHealthClick: () -> Unit,
    onNavigate: (String) -> Unit,
    vm: HomeViewModel = viewModel(),
) {
    val pendingPermission = remember { mutableStateOf<HomeEffect.RequestPermission?>(null) }
    LaunchedEffect(vm) { vm.effects.collect(HomeEffectCollector(onNavigate, pendingPermission)) }

    val actions = listOf(
        HomeBottomActionItem(R.drawable.ic_home_scan, R.string.home_scan) to onScanClick,
        HomeBottomActionItem(R.drawable.ic_home_settings, R.string.home_settings) to onSettingsClick,
        HomeBottomActionItem(R.drawable.ic_home_events, R.string.home_events) to onEventsClick,
        HomeBottomActionItem(R.drawable.ic_home_health, R.string.home_health) to onHealthClick,
        HomeBottomActionItem(R.drawable.ic_home_toolbox, R.string.home_toolbox) to { onNavigate(AppRoutes.TOOLBOX) },
        HomeBottomActionItem(R.drawable.ic_home_messages, R.string.home_messages) to { onNavigate(AppRoutes.MESSAGE_LIST) },
        HomeBottomActionItem(R.drawable.ic_home_record, R.string.home_time_record) to { onNavigate(AppRoutes.TIME_RECORD) },
        HomeBottomActionItem(R.drawable.ic_home_family, R.string.home_ai_family) to { onNavigate("ai_family") },
    )
    Box(modifier = Modifier.fillMaxSize()) {
        Image(
            painter = painterResource(R.drawable.home_background),
            contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier = Modifier.fillMaxSize(),
        )
        Column(modifier = Modifier.fillMaxSize().systemBarsPadding(), verticalArrangement = Arrangement.SpaceBetween) {
            Text(
                text = stringResource(R.string.app_name),
                fontSize = 28.sp,
                color = Color(0xFF222222),
                modifier = Modifier.padding(20.dp).combinedClickable(onClick = {}, onLongClick = onDebugClick),
            )
            LazyVerticalGrid(columns = GridCells.Fixed(4), modifier = Modifier.fillMaxWidth().padding(12.dp)) {
                items(actions) { (item, onClick) ->
                    Column(
                        horizontalAlignment = Alignment.CenterHorizontally,
                        modifier = Modifier.padding(6.dp).combinedClickable(onClick = onClick),
                    ) {
                        Image(painterResource(item.drawableRes), contentDescription = null, modifier = Modifier.size(56.dp))
                        Text(stringResource(item.labelRes), fontSize = 18.sp, color = Color(0xFF222222))
                    }
                }
            }
        }
    }
}
