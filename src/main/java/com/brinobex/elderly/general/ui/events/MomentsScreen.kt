/*
 * Renders the moments page: a top bar, then a pull-to-refresh list of album cards grouped into a
 * monthly section and a team section, or a single centred loading, error or empty view when
 * neither list has albums. MomentsRoute collects the view model's page state and the share-success
 * counter, starts loading, and passes plain values and callbacks down to the stateless
 * MomentsScreen, which previews can also drive directly. Messages are split by state: with albums
 * on screen they are shown as a toast and cleared, and without albums the same message drives the
 * error view. Each card lays out up to three cover photos through MomentPhoto, which fills missing
 * slots with a placeholder and loads remote URLs through a shared Sketch image loader.
 */
package com.brinobex.elderly.general.ui.events

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

import com.blankj.utilcode.util.ToastUtils
import com.github.panpf.sketch.AsyncImage
import com.github.panpf.sketch.LocalPlatformContext
import com.github.panpf.sketch.request.ImageRequest
import com.brinobex.elderly.general.R
import com.brinobex.elderly.general.share.WeChatAlbumShareEvents
import com.brinobex.elderly.general.ui.common.ApplyPageSystemBars
import com.brinobex.elderly.general.ui.common.CenteredTitleTopBar
import com.brinobex.elderly.general.ui.common.HiddenFeaturePlaceholder
import com.brinobex.elderly.general.ui.common.lightBottomPageSystemBars
import com.brinobex.elderly.general.ui.theme.ElderlyGeneralTheme

private val MomentsText = Color(0xFF1E1E1E)
private val MomentsOrange = Color(0xFFFF8800)
/**
 * Painted behind the whole page, including the top bar and the insets area, because the background
 * is applied before the safe-drawing padding.
 */
private val MomentsBackground = Brush.linearGradient(
    colors = listOf(Color(0xFFFFF8E4), Color(0xFFFFF5EF), Color(0xFFFFFBEF))
)

/**
 * Entry point that owns the view model and turns its state and the share events into MomentsScreen
 * arguments.
 */
@Composable
fun MomentsRoute(
    onBackClick: () -> Unit,
    onAlbumClick: (MomentAlbum) -> Unit,
    viewModel: MomentsViewModel = viewModel()
) {
    // The bar colour matches the first gradient stop, so the system bar blends with the top of the
    // background.
    ApplyPageSystemBars(lightBottomPageSystemBars(Color(0xFFFFF8E4).toArgb()))
    val pageState by viewModel.uiState.collectAsStateWithLifecycle()
    val albumShareSuccessVersion by WeChatAlbumShareEvents.successVersion.collectAsStateWithLifecycle()

    // Keyed on Unit, so the initial load runs once per entry into composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { viewModel.loadHome() }
    // Each time the share-success counter changes, this effect restarts and reloads the page; the
    // positive check keeps a zero counter from adding a second load next to the initial one.
    LaunchedEffect(albumShareSuccessVersion) {
        if (albumShareSuccessVersion > 0) viewModel.loadHome(true)
    }
    // A message is only consumed here when albums are showing; with empty lists it is left in
    // place so MomentsScreen can show it as the error view with a retry button.
    LaunchedEffect(pageState.message) {
        if (pageState.message != null && pageState.moments.hasAlbums()) {
            ToastUtils.showShort(pageState.message)
            viewModel.clearMessage()
        }
    }

    MomentsScreen(
        state = pageState.moments,
        isLoading = pageState.isLoading,
        errorMessage = pageState.message,
        onBackClick = onBackClick,
        onHistoryClick = { ToastUtils.showShort("历史瞬间暂未开放") },
        onAlbumClick = onAlbumClick,
        onRetry = { viewModel.loadHome(true) }
    )
}

/**
 * Stateless page body. With no albums it shows the progress indicator first, then the error view
 * when errorMessage is non-null, then the empty picture; with albums, loading and errors only
 * affect the refresh indicator.
 */
@Composable
fun MomentsScreen(
    state: MomentsUiState,
    isLoading: Boolean = false,
    errorMessage: String? = null,
    onBackClick: () -> Unit,
    onHistoryClick: () -> Unit,
    onAlbumClick: (MomentAlbum) -> Unit,
    onRetry: () -> Unit = {},
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(MomentsBackground)
            .windowInsetsPadding(WindowInsets.safeDrawing)
    ) {
        MomentsTopBar(onBackClick, onHistoryClick)
        // Weighted to take all height left under the top bar; refresh and retry share the onRetry
        // callback.
        PullToRefreshBox(
            isRefreshing = isLoading,
            onRefresh = onRetry,
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
        ) {
            // The empty, error and loading views still sit in a LazyColumn so there is scrollable
            // content and the pull gesture reaches the refresh box.
            if (!state.hasAlbums()) {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(top = 152.dp, bottom = 40.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    item {
                        if (isLoading) {
                            CircularProgressIndicator(color = MomentsOrange)
                        } else if (errorMessage != null) {
                            Text("精彩瞬间加载失败", color = MomentsText, fontSize = 16.sp, lineHeight = 24.sp)
                            Spacer(Modifier.height(12.dp))
                            Button(onClick = onRetry) { Text("重试") }
                        } else {
                            Image(
                                painter = painterResource(R.drawable.moments_empty),
                                contentDescription = null,
                                modifier = Modifier.size(width = 167.dp, height = 111.dp),
                                contentScale = ContentScale.Fit
                            )
                            Spacer(Modifier.height(16.dp))
                            Text("暂无照片", color = MomentsText, fontSize = 16.sp, lineHeight = 24.sp)
                        }
                    }
                }
            } else {
                // Each section is emitted only when its list is non-empty, so a state with only
                // team albums shows just the team title and cards.
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 40.dp)
                ) {
                    if (state.monthlyAlbums.isNotEmpty()) {
                        item(key = "monthly_title") { MomentsSectionTitle("月度精彩集锦") }
                        // Keys are prefixed per section because LazyColumn requires unique keys,
                        // and the same album id may appear in both lists.
                        items(
                            items = state.monthlyAlbums,
                            key = { "monthly_${it.id}" }
                        ) { album ->
                            MomentAlbumCard(album, { onAlbumClick(album) })
                        }
                    }
                    if (state.teamAlbums.isNotEmpty()) {
                        // The extra 8dp gap above this title is only added when a monthly section
                        // is drawn above it.
                        item(key = "team_title") {
                            MomentsSectionTitle(
                                title = "队伍赛事风采",
                                modifier = Modifier.padding(top = if (state.monthlyAlbums.isEmpty()) 0.dp else 8.dp)
                            )
                        }
                        items(
                            items = state.teamAlbums,
                            key = { "team_${it.id}" }
                        ) { album ->
                            MomentAlbumCard(album, { onAlbumClick(album) })
                        }
                    }
                }
            }
        }
    }
}

/**
 * Places the history action at the right end of the title bar, or on its own line under the bar
 * when the widths would collide.
 */
@Composable
private fun MomentsTopBar(
    onBackClick: () -> Unit,
    onHistoryClick: () -> Unit
) {
    val measurer = rememberTextMeasurer()
    val density = LocalDensity.current
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // Both widths are in pixels and the measurer applies the current font scale. Example at
        // density 2: a 72px title, a 60px action and 42dp (84px) give 36 + 60 + 84 = 180, which is
        // below half of a 360dp width (360px), so the action stays inline.
        val titleWidth = measurer.measure("精彩瞬间", TextStyle(fontSize = 18.sp)).size.width
        val actionWidth = measurer.measure(
            "历史瞬间",
            TextStyle(fontSize = 14.sp, fontWeight = FontWeight.Medium)
        ).size.width
        // The action moves below the bar when it would reach into the centred title.
        val hasOverlap = titleWidth / 2f + actionWidth + density.run { 42.dp.toPx() } >
            density.run { maxWidth.toPx() } / 2f
        // When hasOverlap is true, the bar is drawn without the action and the action is drawn
        // end-aligned in its own row below it.
        Column {
            Box {
                CenteredTitleTopBar("精彩瞬间", onBackClick, MomentsText)
                if (!hasOverlap) {
                    MomentsHistoryAction(
                        onClick = onHistoryClick,
                        modifier = Modifier.align(Alignment.CenterEnd)
                    )
                }
            }
            if (hasOverlap) {
                MomentsHistoryAction(
                    onClick = onHistoryClick,
                    modifier = Modifier.align(Alignment.End)
                )
            }
        }
    }
}

/**
 * Tappable link that calls onClick and is wrapped in HiddenFeaturePlaceholder; the row keeps a
 * touch height of at least 44dp.
 */
@Composable
private fun MomentsHistoryAction(
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    HiddenFeaturePlaceholder(modifier = modifier) {
        Row(
            modifier = Modifier
                .clickable(onClick = onClick)
                .heightIn(min = 44.dp)
                .padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            Image(painterResource(R.drawable.moments_bolt), null, Modifier.size(14.dp))
            Text("历史瞬间", color = MomentsOrange, fontSize = 14.sp, fontWeight = FontWeight.Medium)
        }
    }
}

/**
 * Section heading with a short gradient bar before the title text and 8dp below it before the
 * first card.
 */
@Composable
internal fun MomentsSectionTitle(title: String, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier.padding(bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Box(
            Modifier
                .size(width = 4.dp, height = 22.dp)
                .background(
                    Brush.verticalGradient(listOf(Color(0xFFFFCE5C), Color(0xFFFFA81D))),
                    RoundedCornerShape(4.dp)
                )
        )
        Text(title, color = MomentsText, fontSize = 18.sp, lineHeight = 26.sp, fontWeight = FontWeight.SemiBold)
    }
}
/**
 * Album card with a photo collage and a title row; the whole card is clickable.
 */
@Composable
internal fun MomentAlbumCard(album: MomentAlbum, onClick: () -> Unit, modifier: Modifier = Modifier) {
    val shape = RoundedCornerShape(8.dp)
    val photos = album.coverPreviewPhotos()
    // Modifier order matters: the shadow comes before the clip so it is drawn outside the rounded
    // shape, and clickable comes after the clip so the ripple stays inside the corners.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .shadow(4.dp, shape, ambientColor = Color.Black.copy(alpha = .15f), spotColor = Color.Black.copy(alpha = .15f))
            .clip(shape)
            .background(Color.White)
            .clickable(onClick = onClick)
    ) {
        // The height follows the width through the aspect ratio. Example: a 375dp screen minus
        // 32dp list padding gives a 343dp card and a collage about 343 / 1.6333 ≈ 210dp tall,
        // before the inner padding.
        Row(
            Modifier
                .fillMaxWidth()
                .aspectRatio(1.6333333f)
                .padding(start = 8.dp, top = 8.dp, end = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Weights 174 and 150 give the large left photo about 54% of the row width; the right
            // column stacks two photos of equal height.
            MomentPhoto(photos.getOrNull(0), Modifier.weight(174f).fillMaxHeight())
            Column(
                modifier = Modifier.weight(150f).fillMaxHeight(),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // getOrNull passes null for slots that coverPreviewPhotos does not fill, so an
                // album with one photo shows placeholders in both right-hand slots.
                MomentPhoto(photos.getOrNull(1), Modifier.weight(1f).fillMaxWidth())
                MomentPhoto(photos.getOrNull(2), Modifier.weight(1f).fillMaxWidth())
            }
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Column(Modifier.weight(1f)) {
                Text(album.title, color = MomentsText, fontSize = 15.sp, lineHeight = 21.sp, fontWeight = FontWeight.SemiBold)
                // Both counts are shown exactly as stored on the album, so they do not depend on
                // how many preview photos were returned.
                Text(
                    "${album.photoCount} 张照片 · 转发 ${album.shareCount}次",
                    color = Color(0xFF6E6C6A),
                    fontSize = 14.sp,
                    lineHeight = 18.sp,
                    modifier = Modifier.padding(top = 2.dp)
                )
            }
            Image(painterResource(R.drawable.moments_arrow), null, Modifier.size(32.dp))
        }
    }
}

/**
 * Draws one photo slot from a bundled resource or a URL, or a neutral placeholder for null, using
 * the caller's modifier for size in every case.
 */
@Composable
fun MomentPhoto(
    photo: MomentPhotoSource?,
    modifier: Modifier,
    contentScale: ContentScale = ContentScale.Crop
) {
    if (photo == null) {
        Box(modifier.background(Color(0xFFF0F4FA)), Alignment.Center) {
            Image(
                painter = painterResource(R.drawable.moments_photo_placeholder),
                contentDescription = null,
                modifier = Modifier.size(48.dp),
                contentScale = ContentScale.Fit
            )
        }
    } else {
        when (photo) {
            is MomentPhotoSource.Local -> Image(
                painter = painterResource(photo.resId),
                contentDescription = null,
                modifier = modifier,
                alignment = Alignment.Center,
                contentScale = contentScale
            )
            is MomentPhotoSource.Remote -> {
                val platformContext = LocalPlatformContext.current
                // The application context is remembered per platform context, so the image loader
                // and request are not rebuilt on each recomposition.
                val context = remember(platformContext) { platformContext.applicationContext }
                val imageLoader = remember(context) { MomentsSketchProvider.get(context) }
                // The request is rebuilt only when the URL or the context changes.
                val request = remember(context, photo.url) { ImageRequest(context, photo.url) }
                AsyncImage(
                    request,
                    imageLoader,
                    null,
                    modifier,
                    contentScale = contentScale,
                    filterQuality = FilterQuality.High
                )
            }
        }
    }
}

/**
 * True when either section has albums; this choice switches MomentsScreen between the card list
 * and the centred state views, and decides whether a message becomes a toast.
 */
private fun MomentsUiState.hasAlbums(): Boolean =
    monthlyAlbums.isNotEmpty() || teamAlbums.isNotEmpty()

/**
 * Uses the default isLoading and errorMessage values, so only the populated list is shown.
 */
@Preview(name = "精彩瞬间列表 · 375dp", widthDp = 375, heightDp = 812, showBackground = true)
@Composable
private fun MomentsListPreview() {
    ElderlyGeneralTheme { MomentsScreen(demoMoments(), onBackClick = {}, onHistoryClick = {}, onAlbumClick = {}) }
}

@Preview(name = "精彩瞬间空态 · 375dp", widthDp = 375, heightDp = 812, showBackground = true)
@Composable
private fun MomentsEmptyPreview() {
    ElderlyGeneralTheme { MomentsScreen(MomentsUiState(), onBackClick = {}, onHistoryClick = {}, onAlbumClick = {}) }
}

/**
 * At a 1.5 font scale the measured widths grow, which exercises the branch that moves the history
 * action below the bar.
 */
@Preview(name = "精彩瞬间大字号 · 375dp", widthDp = 375, heightDp = 812, showBackground = true, fontScale = 1.5f)
@Composable
private fun MomentsLargeFontPreview() {
    ElderlyGeneralTheme { MomentsScreen(demoMoments(), onBackClick = {}, onHistoryClick = {}, onAlbumClick = {}) }
}

/**
 * Shows only the team section, where its title gets no top gap.
 */
@Preview(name = "仅队伍赛事风采 · 375dp", widthDp = 375, heightDp = 812, showBackground = true)
@Composable
private fun MomentsTeamOnlyPreview() {
    ElderlyGeneralTheme {
        val demo = demoMoments()
        MomentsScreen(
            MomentsUiState(monthlyAlbums = emptyList(), teamAlbums = demo.teamAlbums),
            onBackClick = {},
            onHistoryClick = {},
            onAlbumClick = {}
        )
    }
}

/**
 * Cuts monthly albums to one photo and the first team album to two photos, so cards show
 * placeholder slots next to real photos.
 */
@Preview(name = "精彩瞬间部分照片 · 375dp", widthDp = 375, heightDp = 812, showBackground = true)
@Composable
private fun MomentsPartialPhotosPreview() {
    val demo = demoMoments()
    val demoState = MomentsUiState(
        demo.monthlyAlbums.map { album -> album.copy(photoCount = 1, photos = album.photos.take(1)) },
        demo.teamAlbums.take(1).map { album -> album.copy(photoCount = 2, photos = album.photos.take(2)) }
    )
    ElderlyGeneralTheme { MomentsScreen(demoState, onBackClick = {}, onHistoryClick = {}, onAlbumClick = {}) }
}
