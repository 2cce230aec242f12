/*
 * Builds the team score ranking page: a route that loads data for a match and a stateless screen
 * that draws it. TeamScoreRankingRoute collects the view model's UI state, starts a load whenever
 * matchId changes, and hands the screen its callbacks. The screen picks one of two layouts: a
 * podium for the first three teams with a scrolling list of the rest, or a loading, error or empty
 * panel. The podium card sizes scale with the available width, and the two helper functions at the
 * end grow card height and shrink card padding for large font scales.
 */
package com.brinobex.elderly.general.ui.events

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.blankj.utilcode.util.ToastUtils
import com.brinobex.elderly.general.R
import com.brinobex.elderly.general.ui.common.ApplyPageSystemBars
import com.brinobex.elderly.general.ui.common.HiddenFeaturePlaceholder
import com.brinobex.elderly.general.ui.common.lightBottomPageSystemBars
import com.brinobex.elderly.general.ui.theme.ElderlyGeneralTheme

/**
 * Colours private to this page; the background colour also tints the system bars through
 * ApplyPageSystemBars.
 */
private val RankingBackground = Color(0xFFFFFCF6)
private val RankingPrimary = Color(0xFFFFA81D)
private val RankingTextPrimary = Color(0xFF1E1E1E)
private val RankingTextSecondary = Color(0xFF8A8A8A)
internal val RankingDivider = Color(0xFFF0EFED)
private val RankingRowSecondaryText = Color(0xFF989898)
private val RankingRowScoreText = Color(0xFF6E6C6A)
private val RankingBadgeBackground = Color(0xFFEDF5FF)
private val RankingBadgeText = Color(0xFF6E6C6A)
private val RankingSelectedBadgeBackground = Color(0xFFFFFFFF)
private val RankingSelectedText = Color(0xFFC48A10)
/**
 * Caps the podium team name at three lines before it is ellipsised; this works with the extra
 * height rankingTopCardHeight adds at large font scales.
 */
const val RankingTopTeamNameMaxLines = 3

/**
 * Entry point that ties the view model to the stateless screen. onHistoryClick is optional, and a
 * toast stands in for it when it is absent.
 */
@Composable
internal fun TeamScoreRankingRoute(
    matchId: Int,
        onBackClick: () -> Unit,
    onHistoryClick: (() -> Unit)? = null,
    viewModel: TeamScoreRankingViewModel = viewModel()
) {
    // Each new uiState value recomposes the screen with the new state.
    val state by viewModel.uiState.collectAsState()
    // Resolved here during composition because the toast lambda runs later in a click handler,
    // where stringResource cannot be called.
    val unavailableText = stringResource(R.string.event_center_feature_unavailable)
    // Keyed on matchId, so the first load runs on entry and a new load runs only when the match
    // changes, not on every recomposition.
    LaunchedEffect(matchId) {
        viewModel.loadRanking(matchId)
    }
    TeamScoreRankingScreen(
        state = state,
        onBackClick = onBackClick,
        onHistoryClick = onHistoryClick
            ?: remember(unavailableText) {
                { ToastUtils.showShort(unavailableText) }
            },
        onRetryClick = remember(viewModel, matchId) {
            {
                // Retry reuses the same loader with true as its second argument; remember keys on
                // viewModel and matchId so the lambda keeps the current match.
                viewModel.loadRanking(matchId, true)
            }
        }
    )
}

/**
 * Stateless screen. It draws only from state and reports user actions through the three callbacks,
 * which is why the previews can render it with fixed states.
 */
@Composable
internal fun TeamScoreRankingScreen(
    state: TeamScoreRankingUiState,
        onBackClick: () -> Unit,
    onHistoryClick: () -> Unit,
    onRetryClick: () -> Unit
) {
    // Applies system bar colours matching the page background, so the bars blend with the page.
    ApplyPageSystemBars(lightBottomPageSystemBars(RankingBackground.toArgb()))
    // The status bar height is applied as top padding on the content column, while the background
    // image underneath still fills the whole screen.
    val statusBarTopPadding = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    val safeDrawingPadding = WindowInsets.safeDrawing.asPaddingValues()
    // Held at screen level rather than inside RankingListCard so the effect below can scroll it.
    val listState = rememberLazyListState()
    // Scroll the list so that the user's own team is visible.
    LaunchedEffect(state.myRank, state.others.size) {
        // Nothing to scroll to when the user's rank is unknown. The effect is keyed on the list
        // size as well, so it runs again once the list arrives after loading.
        val myRank = state.myRank ?: return@LaunchedEffect
        // The index in others equals the LazyColumn item index because each entry is exactly one
        // item; its divider is drawn inside the same item. If the user's team is on the podium,
        // the result is -1 and no scroll happens.
        val index = state.others.indexOfFirst { it.rank == myRank }
        if (index >= 0) {
            listState.scrollToItem(index)
        }
    }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(RankingBackground)
    ) {
        // FillBounds stretches the decorative background to the full box whatever the screen's
        // aspect ratio, so it may distort instead of cropping.
        Image(
            painter = painterResource(id = R.drawable.ranking_page_background),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.FillBounds
        )
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(top = statusBarTopPadding)
        ) {
            RankingTopBar(
                onBackClick = onBackClick,
                onHistoryClick = onHistoryClick,
                modifier = Modifier.fillMaxWidth()
            )
            // The podium is drawn whenever there is content, even with fewer than three teams;
            // Top3Row fills the empty slots with placeholders.
            if (state.hasContent) {
                Spacer(modifier = Modifier.height(14.dp))
                Top3Row(
                    list = state.top3,
                    modifier = Modifier.padding(horizontal = 8.dp)
                )
                Spacer(modifier = Modifier.height(10.dp))
                // The list card takes the remaining height through weight, so it scrolls inside
                // the space left below the podium.
                if (state.others.isNotEmpty()) {
                    RankingListCard(
                        list = state.others,
                        myRank = state.myRank,
                        state = listState,
                        modifier = Modifier
                            .padding(horizontal = 16.dp)
                            .weight(1f)
                    )
                } else {
                    // With no teams past the podium, this spacer takes up the free height so the
                    // bottom spacer stays at the screen's bottom edge.
                    Spacer(modifier = Modifier.weight(1f))
                }
            } else {
                Spacer(modifier = Modifier.height(12.dp))
                RankingStateContent(
                    state = state,
                    onRetryClick = onRetryClick,
                    modifier = Modifier
                        .padding(horizontal = 12.dp)
                        .weight(1f)
                )
            }
            // Adds the bottom safe-drawing inset, such as a gesture or navigation bar, so the list
            // card ends 12dp above it.
            Spacer(modifier = Modifier.height(12.dp + safeDrawingPadding.calculateBottomPadding()))
        }
    }
}

/**
 * Header with a back button on the left, an optional history button on the right, and the page
 * title image centred below them.
 */
@Composable
private fun RankingTopBar(
    onBackClick: () -> Unit,
    onHistoryClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    Column(modifier = modifier.fillMaxWidth()) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(44.dp)
        ) {
            Image(
                painter = painterResource(id = R.drawable.event_ic_back),
                contentDescription = "\u8fd4\u56de",
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .size(44.dp)
                    .clickable(onClick = onBackClick)
            )
            // The history button is wrapped in HiddenFeaturePlaceholder; the click still goes to
            // onHistoryClick, the toast fallback when the route got none.
            HiddenFeaturePlaceholder(modifier = Modifier.align(Alignment.CenterEnd)) {
                Row(
                    modifier = Modifier
                        .padding(end = 8.dp)
                        .clip(RoundedCornerShape(16.dp))
                        .clickable(onClick = onHistoryClick)
                        .padding(horizontal = 10.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    Image(
                        painter = painterResource(id = R.drawable.ranking_ic_history),
                        contentDescription = null,
                        modifier = Modifier.size(14.dp)
                    )
                    Spacer(modifier = Modifier.size(4.dp))
                    Text(
                        text = stringResource(R.string.team_score_ranking_history),
                        color = RankingPrimary,
                        fontSize = 13.sp,
                        lineHeight = 19.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
            }
        }
        Spacer(modifier = Modifier.height(0.dp))
        // The title is an image, not text, so its accessibility text comes from
        // contentDescription; its height is fixed at 28dp and its width follows the image's ratio.
        Image(
            painter = painterResource(id = R.drawable.ranking_title_team_score),
            contentDescription = "\u961f\u4f0d\u79ef\u5206\u603b\u6392\u884c",
            modifier = Modifier
                .align(Alignment.CenterHorizontally)
                .height(28.dp),
            contentScale = ContentScale.Fit
        )
    }
}

/**
 * Lays out the podium in the order second, first, third, so first place sits in the centre. Bottom
 * alignment lets the taller centre card rise above the other two.
 */
@Composable
private fun Top3Row(
    list: List<TeamScoreRankItem>,
    modifier: Modifier = Modifier
) {
    // getOrNull means a list of one or two teams still draws three cards; the missing ones get a
    // null item and show placeholder text.
    val top1 = list.getOrNull(0)
    val top2 = list.getOrNull(1)
    val top3 = list.getOrNull(2)
    // The font scale comes from LocalDensity and is passed down to size cards for the user's
    // system font setting.
    val density = LocalDensity.current
    val fontScale = density.fontScale
    BoxWithConstraints(modifier = modifier.fillMaxWidth()) {
        // Shrink the podium proportionally on screens narrower than the 345dp design width.
        val cardScale = (maxWidth / 345.dp).coerceAtMost(1f)
        // At scale 1 the widths 106 + 119 + 106 plus two 7dp gaps add up to exactly 345dp. For
        // example, at a maxWidth of 320dp, cardScale is about 0.928, the centre card is about
        // 110dp wide, and the row still fits.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(7.dp * cardScale, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.Bottom
        ) {
            // Second place. It has a smaller crown and a shorter base height (161dp) than the
            // centre card, and its crown padding is 28dp against 42dp for first place.
            TopRankCard(
                item = top2,
                rankLabelRes = R.drawable.ranking_top2,
                borderColor = Color(0xFFA7AFD9),
                background = Brush.linearGradient(
                    listOf(Color(0xFFE8ECFF), Color(0xFFF2FAFF), Color(0xFFD9E4FA))
                ),
                crownRes = R.drawable.ranking_crown_top2,
                crownSize = 52.dp * cardScale,
                crownCardTopPadding = 28.dp * cardScale,
                scoreColor = Color(0xFF7E84C1),
                cardWidth = 106.dp * cardScale,
                cardHeight = rankingTopCardHeight(baseHeight = 161.dp * cardScale, fontScale = fontScale),
                labelHeight = 20.dp * cardScale,
                teamNameSp = 15,
                scoreSp = 24,
                fontScale = fontScale,
                modifier = Modifier.width(106.dp * cardScale)
            )
            // First place has the largest crown (70dp), the largest base height (185dp) and an
            // 18sp team name, so it stands out in the centre.
            TopRankCard(
                item = top1,
                rankLabelRes = R.drawable.ranking_top1,
                borderColor = Color(0xFFFFD148),
                background = Brush.linearGradient(
                    listOf(Color(0xFFFFF8D9), Color(0xFFFFFBEA), Color(0xFFFFF0AF))
                ),
                crownRes = R.drawable.ranking_crown_top1,
                crownSize = 70.dp * cardScale,
                crownCardTopPadding = 42.dp * cardScale,
                scoreColor = Color(0xFFFF9901),
                cardWidth = 119.dp * cardScale,
                cardHeight = rankingTopCardHeight(baseHeight = 185.dp * cardScale, fontScale = fontScale),
                labelHeight = 32.dp * cardScale,
                teamNameSp = 18,
                scoreSp = 24,
                fontScale = fontScale,
                modifier = Modifier.width(119.dp * cardScale)
            )
            TopRankCard(
                item = top3,
                rankLabelRes = R.drawable.ranking_top3,
                borderColor = Color(0xFFFBC581),
                background = Brush.linearGradient(
                    listOf(Color(0xFFFFEEDC), Color(0xFFFFF5EC), Color(0xFFF9E0C6))
                ),
                crownRes = R.drawable.ranking_crown_top3,
                crownSize = 52.dp * cardScale,
                crownCardTopPadding = 28.dp * cardScale,
                scoreColor = Color(0xFFEB7739),
                cardWidth = 106.dp * cardScale,
                cardHeight = rankingTopCardHeight(baseHeight = 161.dp * cardScale, fontScale = fontScale),
                labelHeight = 28.dp * cardScale,
                teamNameSp = 15,
                scoreSp = 24,
                fontScale = fontScale,
                modifier = Modifier.width(106.dp * cardScale)
            )
        }
    }
}

/**
 * One podium card. The crown image and the card column share a Box; the card is pushed down by
 * crownCardTopPadding so the crown overlaps its top edge. A null item draws the card with
 * placeholder text.
 */
@Composable
private fun TopRankCard(
    item: TeamScoreRankItem?,
    rankLabelRes: Int,
    borderColor: Color,
    background: Brush,
    crownRes: Int,
    crownSize: Dp,
    crownCardTopPadding: Dp,
    scoreColor: Color,
    cardWidth: Dp,
    cardHeight: Dp,
    labelHeight: Dp,
    teamNameSp: Int,
    scoreSp: Int,
    fontScale: Float,
    modifier: Modifier = Modifier
) {
    // At font scale 1.3 this gives 8 - 4.8 = 3.2dp of vertical padding, which leaves more room for
    // the larger text.
    val verticalPadding = rankingTopCardGap(baseGap = 8.dp, fontScale = fontScale)
    val shape = RoundedCornerShape(16.dp)
    // Box width comes from the modifier the caller sets, which equals cardWidth, so the crown
    // centres over the card.
    Box(modifier = modifier) {
        // The -8dp offset lifts the crown slightly above the Box top. The column's top padding
        // then decides how much of the crown overlaps the card.
        Image(
            painter = painterResource(id = crownRes),
            contentDescription = null,
            modifier = Modifier
                .align(Alignment.TopCenter)
                .offset(y = (-8).dp)
                .size(crownSize),
            contentScale = ContentScale.Fit
        )
        // Modifier order matters: the shadow and clip come before the background so both follow
        // the rounded shape, and the inner padding comes last so only the content is inset.
        Column(
            modifier = Modifier
                .padding(top = crownCardTopPadding)
                .width(cardWidth)
                .height(cardHeight)
                .shadow(
                    elevation = 8.dp,
                    shape = shape,
                    ambientColor = Color(0x12000000),
                    spotColor = Color(0x12000000)
                )
                .clip(shape)
                .background(background)
                .border(1.5.dp, borderColor, shape)
                .padding(horizontal = 10.dp, vertical = verticalPadding),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Image(
                painter = painterResource(id = rankLabelRes),
                contentDescription = null,
                modifier = Modifier.height(labelHeight),
                contentScale = ContentScale.Fit
            )
            // Weights of 1, 0.45 and 1 split the card's spare height. Name and subtitle stay
            // grouped, and the score is pushed toward the bottom.
            Spacer(modifier = Modifier.weight(1f))
            // Falls back to "-" when the item is missing or its team name is empty or whitespace.
            Text(
                text = item?.teamName.orEmpty().ifBlank { "-" },
                color = RankingTextPrimary,
                fontSize = teamNameSp.sp,
                lineHeight = (teamNameSp + 4).sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                maxLines = RankingTopTeamNameMaxLines
            )
            Spacer(modifier = Modifier.weight(0.45f))
            // The user's own team shows the my-team label instead of its community name; for a
            // null item this line is empty.
            Text(
                text = when {
                    item?.isMine == true -> stringResource(R.string.team_score_ranking_my_team)
                    else -> item?.communityName.orEmpty()
                }.ifBlank { "" },
                color = RankingTextSecondary,
                fontSize = 14.sp,
                lineHeight = 19.5.sp,
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            Spacer(modifier = Modifier.weight(1f))
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // An item's score converts to non-blank text, so "--" appears only when the item
                // is missing.
                Text(
                    text = item?.score?.toString().orEmpty().ifBlank { "--" },
                    color = scoreColor,
                    fontSize = scoreSp.sp,
                    lineHeight = (scoreSp + 4).sp,
                    fontWeight = FontWeight.ExtraBold
                )
                Text(
                    text = stringResource(R.string.team_score_ranking_score_unit),
                    color = RankingTextSecondary,
                    fontSize = 13.sp,
                    lineHeight = 18.sp
                )
            }
        }
    }
}

/**
 * White rounded card holding the lazy list of teams ranked below the podium. It scrolls through
 * the LazyListState passed in from the screen.
 */
@Composable
private fun RankingListCard(
    list: List<TeamScoreRankItem>,
    myRank: Int?,
    state: LazyListState,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .shadow(
                elevation = 6.dp,
                shape = RoundedCornerShape(8.dp),
                ambientColor = Color(0x0A000000),
                spotColor = Color(0x0A000000)
            )
            .clip(RoundedCornerShape(8.dp))
            .background(Color.White)
            .padding(top = 8.dp, bottom = 10.dp)
    ) {
        LazyColumn(
            state = state,
            contentPadding = PaddingValues(bottom = 0.dp)
        ) {
            // Keys combine rank, teamId or team name, and the index. The index keeps keys unique
            // even when two teams share a rank and name, and LazyColumn requires unique keys.
            itemsIndexed(
                items = list,
                key = { index, item -> "${item.rank}-${item.teamId ?: item.teamName}-$index" }
            ) { index, item ->
                RankingRow(
                    item = item,
                    selected = item.rank == myRank
                )
                // Dividers go only between rows; the last row has none, so the card's bottom
                // padding ends the list.
                if (index < list.lastIndex) {
                    HorizontalDivider(color = RankingDivider)
                }
            }
        }
    }
}

/**
 * One list row. A selected row becomes a gradient-filled inset card with a taller minimum height
 * and emphasised colours; other rows are plain.
 */
@Composable
internal fun RankingRow(
    item: TeamScoreRankItem,
    selected: Boolean
) {
    // The outer 16dp padding insets the gradient card from the list edges, and the inner 16dp
    // padding after the background insets the content inside it. Both are needed for the inset
    // look.
    val rowModifier = if (selected) {
        Modifier
            .fillMaxWidth()
            .heightIn(min = 112.dp)
            .padding(horizontal = 16.dp, vertical = 16.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(
                Brush.verticalGradient(
                    listOf(Color(0xFFFFF7E7), Color(0xFFFDF9ED))
                )
            )
            .padding(horizontal = 16.dp)
    } else {
        // Unselected rows have no background, so their horizontal padding alone lines up the badge
        // and score.
        Modifier
            .fillMaxWidth()
            .heightIn(min = 79.dp)
            .padding(start = 28.dp, end = 32.dp)
    }
    // The selected row swaps the blue-tinted badge for a white one so it stands out on the
    // gradient.
    val badgeBackground = if (selected) RankingSelectedBadgeBackground else RankingBadgeBackground
    val badgeTextColor = if (selected) RankingSelectedText else RankingBadgeText
    Row(
        modifier = rowModifier,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .size(44.dp)
                .clip(CircleShape)
                .background(badgeBackground),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = item.rank.toString(),
                color = badgeTextColor,
                fontSize = 20.sp,
                lineHeight = 30.sp,
                fontWeight = FontWeight(500)
            )
        }
        Spacer(modifier = Modifier.size(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            // Newlines are removed so a multi-line team name still fits the single line, while the
            // podium cards allow up to three lines.
            Text(
                text = item.teamName.replace("\n", ""),
                color = if (selected) RankingSelectedText else Color(0xFF142235),
                fontSize = 14.sp,
                lineHeight = 21.6.sp,
                fontWeight = if (selected) FontWeight.Bold else FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            Spacer(modifier = Modifier.height(2.dp))
            // Same substitution as on the podium: the user's own team shows the my-team label
            // instead of its community.
            Text(
                text = if (item.isMine) {
                    stringResource(R.string.team_score_ranking_my_team)
                } else {
                    item.communityName
                },
                color = RankingRowSecondaryText,
                fontSize = 14.sp,
                lineHeight = 21.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
        Column(horizontalAlignment = Alignment.End) {
            // The selected score is 1sp larger, with the same 26sp line height, so the row height
            // does not shift.
            Text(
                text = item.score.toString(),
                color = if (selected) RankingSelectedText else RankingRowScoreText,
                fontSize = if (selected) 26.sp else 25.sp,
                lineHeight = 26.sp,
                fontWeight = FontWeight.SemiBold
            )
            Text(
                text = stringResource(R.string.team_score_ranking_score_unit),
                color = RankingRowSecondaryText,
                fontSize = 13.sp,
                lineHeight = 19.5.sp
            )
        }
    }
}

/**
 * Chooses the panel shown when there is no content. Loading comes first, then a non-blank error
 * message with retry, and otherwise the empty illustration.
 */
@Composable
private fun RankingStateContent(
    state: TeamScoreRankingUiState,
    onRetryClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Order decides the result: a message left over from an earlier failure stays hidden while
    // isLoading is true.
    when {
        state.isLoading -> RankingLoadingContent(modifier = modifier)
        !state.message.isNullOrBlank() -> RankingMessageContent(
            text = state.message,
            actionText = stringResource(R.string.event_center_retry),
            onActionClick = onRetryClick,
            modifier = modifier
        )

        else -> RankingEmptyContent(modifier = modifier)
    }
}

/**
 * Centred spinner that fills whatever weighted height the screen gives it.
 */
@Composable
private fun RankingLoadingContent(modifier: Modifier = Modifier) {
    Box(modifier = modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(color = RankingPrimary)
    }
}

/**
 * Centred illustration and text for a ranking with no teams.
 */
@Composable
private fun RankingEmptyContent(modifier: Modifier = Modifier) {
    Box(modifier = modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Image(
                painter = painterResource(id = R.drawable.event_empty_activity),
                contentDescription = null,
                modifier = Modifier.size(width = 160.dp, height = 148.dp),
                contentScale = ContentScale.Fit
            )
            Spacer(modifier = Modifier.height(16.dp))
            Text(
                text = stringResource(R.string.team_score_ranking_empty),
                color = RankingTextPrimary,
                fontSize = 17.sp,
                lineHeight = 25.sp
            )
        }
    }
}

/**
 * White rounded panel showing the error text above a tappable retry label, centred vertically
 * within its weighted height.
 */
@Composable
private fun RankingMessageContent(
    text: String,
    actionText: String,
    onActionClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(Color.White)
            .padding(horizontal = 20.dp, vertical = 24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = text,
            color = RankingTextSecondary,
            fontSize = 13.sp,
            lineHeight = 20.sp,
            textAlign = TextAlign.Center
        )
        Spacer(modifier = Modifier.height(10.dp))
        // Only the label text is clickable, so the touch target is the text size plus nothing
        // extra.
        Text(
            text = actionText,
            color = RankingPrimary,
            fontSize = 14.sp,
            lineHeight = 20.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.clickable(onClick = onActionClick)
        )
    }
}

/**
 * Renders the screen at a 360 by 640dp phone size with loading off, the empty flag set and both
 * lists empty, which exercises the no-content branch.
 */
@Preview(showBackground = true, backgroundColor = 0xFFFFFAF6, widthDp = 360, heightDp = 640)
@Composable
private fun TeamScoreRankingScreenEmptyPreview() {
    ElderlyGeneralTheme {
        TeamScoreRankingScreen(
            state = TeamScoreRankingUiState(
                isLoading = false,
                top3 = emptyList(),
                others = emptyList(),
                myRank = null
            ),
            onBackClick = {},
            onHistoryClick = {},
            onRetryClick = {}
        )
    }
}

/**
 * Same size and empty lists, but with a message set, so RankingStateContent takes the error branch
 * with a retry action.
 */
@Preview(showBackground = true, backgroundColor = 0xFFFFFAF6, widthDp = 360, heightDp = 640)
@Composable
private fun TeamScoreRankingScreenErrorPreview() {
    ElderlyGeneralTheme {
        TeamScoreRankingScreen(
            state = TeamScoreRankingUiState(
                isLoading = false,
                message = "\u5f53\u524d\u7f51\u7edc\u5f02\u5e38\uff0c\u8bf7\u8fd4\u56de\u5237\u65b0",
                top3 = emptyList(),
                others = emptyList(),
                myRank = null
            ),
            onBackClick = {},
            onHistoryClick = {},
            onRetryClick = {}
        )
    }
}

// Makes the top card taller for enlarged font scales, capped at 35% extra scale.
internal fun rankingTopCardHeight(baseHeight: Dp, fontScale: Float): Dp {
    // Adds 120dp for each unit of font scale above 1. For example, scale 1.2 on a 185dp base gives
    // 209dp; scale 1.5 is capped at 0.35 and gives 227dp; scales at or below 1 keep the base.
    return baseHeight + ((fontScale - 1f).coerceIn(0f, 0.35f) * 120f).dp
}

// Shrinks the card's vertical padding for enlarged font scales, never below zero.
internal fun rankingTopCardGap(baseGap: Dp, fontScale: Float): Dp {
    // Removes 16dp for each unit of font scale above 1. With the 8dp base used here, the capped
    // minimum is 8 - 5.6 = 2.4dp; the clamp at zero matters only for smaller bases.
    return (baseGap - ((fontScale - 1f).coerceIn(0f, 0.35f) * 16f).dp)
        .coerceAtLeast(0.dp)
}
