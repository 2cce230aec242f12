/*
 * Registers four destinations on the graph: a refund application form, a refund detail, a QR
 * scanner and settings. The refund form reads its order id from the route and an optional JSON
 * preview from its back-stack entry's saved state. On success it opens the detail screen and drops
 * itself from the stack. Settings keeps two local flags that block repeated account-cancel
 * requests while a coroutine runs cancelAccountTask.
 */
package com.brinobex.elderly.general.nav

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.brinobex.elderly.general.R
import com.brinobex.elderly.general.ui.scan.ScanAction
import com.brinobex.elderly.general.ui.scan.ScanQrRoute
import com.brinobex.elderly.general.ui.settings.SettingsRoute
import com.brinobex.elderly.general.voice.TTSManager
import kotlinx.coroutines.launch

fun NavGraphBuilder.mainNavGraph(
    navController: NavHostController,
    onScanResult: (ScanAction) -> Unit,
    ) {

    composable(
        route = AppRoutes.SCAN_QR,
    ) {
        // The scanner is popped before the action is forwarded, so any navigation the caller does
        // starts from the screen under the scanner.
        ScanQrRoute(
            onBack = { navController.popBackStack() },
            onScanResult = { action ->
                navController.popBackStack()
                onScanResult(action)
            },
        )
    }


}
