/*
 * Renders a full-screen list of AI family roles over a cropped background image, with a fixed
 * header and a pull-to-refresh body. The caller owns all state: it passes the roles response,
 * which is null until loaded, and a loading flag, and it receives every user action through
 * callbacks. While the response is null, a centred spinner takes the list's place. Once the
 * response is present, AiFamilyListContent draws it and receives the draft, new and chat callbacks
 * unchanged.
 */
package com.brinobex.elderly.general.ui.aifamily.view

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.brinobex.elderly.general.R
import com.brinobex.elderly.general.api.ElderV7FamilyRoleItem
import com.brinobex.elderly.general.api.ElderV7FamilyRolesResponse

/**
 * Warm off-white fill painted under the background image, so it shows through wherever the image
 * leaves transparent areas.
 */
private val AiFamilyListBackground = Color(0xFFFFFCF9)

/**
 * The caller-supplied modifier applies only to the outer Box; onChatClick receives the chosen
 * role's id as a Long.
 */
@Composable
fun AiFamilyListScreen(
    data: ElderV7FamilyRolesResponse?,
    isLoading: Boolean,
    onRefresh: () -> Unit,
    onBackClick: () -> Unit,
    onCustomerServiceClick: () -> Unit,
    onContinueDraftClick: (ElderV7FamilyRoleItem) -> Unit,
    onStartNewClick: () -> Unit,
    onChatClick: (roleId: Long) -> Unit,
    modifier: Modifier = Modifier
) {
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(AiFamilyListBackground),
        contentAlignment = Alignment.TopStart
    ) {
        // The image is decorative, so contentDescription is null; Crop fills the whole screen
        // while keeping the aspect ratio, trimming whichever edges overflow.
        Image(
            painter = painterResource(R.drawable.ai_family_list_background),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )
        // statusBarsPadding applies only to this column, so the background image still draws
        // behind the status bar while the header sits below it.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            AiFamilyListHeader(
                onBackClick = onBackClick,
                onCustomerServiceClick = onCustomerServiceClick
            )
            // weight(1f) gives the list area all the height left after the header, which keeps the
            // pull-to-refresh box bounded.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                contentAlignment = Alignment.TopStart
            ) {
                // The refresh spinner only shows once data exists; the first load uses the centred indicator.
                PullToRefreshBox(
                    isRefreshing = isLoading && data != null,
                    onRefresh = onRefresh,
                    modifier = Modifier.fillMaxSize()
                ) {
                    // The choice rests only on data being null, not on isLoading, so the spinner
                    // shows whenever no response exists.
                    if (data == null) {
                        Box(
                            modifier = Modifier.fillMaxSize(),
                            contentAlignment = Alignment.TopStart
                        ) {
                            CircularProgressIndicator(
                                modifier = Modifier.align(Alignment.Center).size(32.dp),
                                color = Color(0xFFFF8844)
                            )
                        }
                    } else {
                        // Once a response exists, the list stays on screen during later refreshes,
                        // and only the pull indicator shows progress.
                        AiFamilyListContent(
                            response = data,
                            onContinueDraftClick = onContinueDraftClick,
                            onStartNewClick = onStartNewClick,
                            onChatClick = onChatClick
                        )
                    }
                }
            }
        }
    }
}
