/*
 * Draws the AI family list screen: a fixed header bar and a scrolling body built from a family
 * roles response. The body splits the response's items into unfinished drafts and completed roles
 * using isAiFamilyItemComplete. It shows either one full-height empty state or a create card
 * followed by both groups. Clicks are passed up through callbacks, so the caller owns navigation
 * and the data.
 */
package com.brinobex.elderly.general.ui.aifamily.view

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brinobex.elderly.general.R
import com.brinobex.elderly.general.api.ElderV7FamilyRoleItem
import com.brinobex.elderly.general.api.ElderV7FamilyRolesResponse

// AI family list screen: the header bar with its back and customer-service
// icons, and the list body with its empty state, create entry and the
// unfinished and completed family role rows.
@Composable
private fun AiFamilyListHeader(
    onBackClick: () -> Unit,
    onCustomerServiceClick: () -> Unit
) {
    // The 56dp bar layers three children with Box alignment, so the title stays centred however
    // wide the side icons are.
    Box(modifier = Modifier.fillMaxWidth().height(56.dp)) {
        // The 44dp clickable box gives the 9x18dp back arrow a much larger touch target.
        Box(
            modifier = Modifier
                .align(Alignment.CenterStart)
                .size(44.dp)
                .clickable(onClick = onBackClick),
            contentAlignment = Alignment.Center
        ) {
            Image(
                painter = painterResource(R.drawable.ic_ai_family_back),
                contentDescription = stringResource(R.string.afb_back),
                modifier = Modifier.size(width = 9.dp, height = 18.dp)
            )
        }
        Text(
            text = stringResource(R.string.ai_family_title),
            modifier = Modifier.align(Alignment.Center),
            color = Color(0xFF1E1E1E),
            fontSize = 20.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 28.sp
        )
        // Because clickable comes after padding and size, only the 26dp image responds to taps and
        // the 10dp end padding does not.
        Image(
            painter = painterResource(R.drawable.ai_family_list_header_avatar),
            contentDescription = stringResource(R.string.afb_customer_service_image),
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .padding(end = 10.dp)
                .size(26.dp)
                .clickable(onClick = onCustomerServiceClick)
        )
    }
}

/**
 * Chooses between the empty state and the populated list, and sends draft, create and chat clicks
 * to the caller's lambdas.
 */
@Composable
private fun AiFamilyListContent(
    response: ElderV7FamilyRolesResponse,
    onContinueDraftClick: (ElderV7FamilyRoleItem) -> Unit,
    onStartNewClick: () -> Unit,
    onChatClick: (Long) -> Unit
) {
    // A null item list is treated as empty, so both filters and the empty check work without null
    // checks.
    val items = response.items.orEmpty()
    // A row counts as a draft only if it is incomplete and has a positive id. A null id counts as
    // 0, so an incomplete item with a null or non-positive id appears in neither group.
    val unfinishedItems = items.filter { item ->
        !isAiFamilyItemComplete(item) && (item.id ?: 0L) > 0L
    }
    // Completed rows are not filtered by id, so a completed item with a null id still shows, using
    // the index-based key below.
    val completedItems = items.filter(::isAiFamilyItemComplete)
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .navigationBarsPadding(),
        contentPadding = PaddingValues(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // The empty state needs both no items and a flag that is not false. With no items and
        // empty == false, the list shows only the create card.
        if (items.isEmpty() && response.empty != false) {
            // fillParentMaxHeight stretches the empty content to the LazyColumn's viewport height.
            item(key = "empty-ai-family") {
                AiFamilyEmptyContent(
                    onStartNewClick = onStartNewClick,
                    modifier = Modifier
                        .fillParentMaxHeight()
                        .fillMaxWidth()
                )
            }
        } else {
            item(key = "create-ai-family") {
                AiFamilyEntryCard(
                    title = stringResource(R.string.ai_family_new_member),
                    description = stringResource(R.string.ai_family_new_member_description),
                    buttonText = stringResource(R.string.ai_family_start),
                    onClick = onStartNewClick
                )
            }
            // Rows are keyed by id so they keep their state when the list changes. The fallback
            // key's prefix differs from the completed group's, so index-based keys from the two
            // groups do not clash.
            itemsIndexed(
                items = unfinishedItems,
                key = { index, item -> item.id ?: "unfinished-family-$index" }
            ) { _, item ->
                AiFamilyUnfinishedItem(
                    item = item,
                    onContinueDraftClick = onContinueDraftClick
                )
            }
            // Completed rows come after drafts and keep the response's order.
            itemsIndexed(
                items = completedItems,
                key = { index, item -> item.id ?: "family-role-$index" }
            ) { _, item ->
                AiFamilyCompletedItem(
                    item = item,
                    onChatClick = onChatClick
                )
            }
        }
    }
}
