/*
 * Shows one photo album as a page: a top bar with back and share actions, then a three-column grid
 * of the album's photos, plus a full-screen swipeable viewer that can save the current photo to
 * the device gallery. AlbumDetailRoute reads the album from MomentsViewModel and shows either the
 * content or a loading or error page built on AlbumDetailStatePage. AlbumDetailContent owns two
 * saveable flags: the viewer index, where -1 means closed, and share-sheet visibility. Those flags
 * open AlbumPhotoViewer and AlbumShareSheet. Saving runs saveAlbumPhoto, then saveMomentPhoto,
 * then savePhotoToGallery, with a saving flag that blocks overlapping downloads. Sharing builds a
 * WeChat URL from the album kind and turns each failed share result into a toast.
 */
package com.brinobex.elderly.general.ui.events

import android.Manifest
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.blankj.utilcode.util.ToastUtils
import com.brinobex.elderly.general.R
import com.brinobex.elderly.general.api.RxHttpManager
import com.brinobex.elderly.general.permission.AppPermission
import com.brinobex.elderly.general.permission.PermissionUtils
import com.brinobex.elderly.general.share.WeChatAlbumShareEvents
import com.brinobex.elderly.general.share.WeChatShareResult
import com.brinobex.elderly.general.share.WeChatShareScene
import com.brinobex.elderly.general.share.buildActivityShareUrl
import com.brinobex.elderly.general.share.buildMatchShareUrl
import com.brinobex.elderly.general.ui.common.ApplyPageSystemBars
import com.brinobex.elderly.general.ui.common.CenteredTitleTopBar
import com.brinobex.elderly.general.ui.common.lightBottomPageSystemBars
import com.brinobex.elderly.general.ui.theme.ElderlyGeneralTheme
import java.io.File
import java.io.FileNotFoundException
import java.io.OutputStream
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Shared shell for the loading and error states. The inner column takes the remaining height
 * through weight(1f), so the caller's content is centred in the space below the top bar rather
 * than on the whole screen.
 */
@Composable
private fun AlbumDetailStatePage(
    title: String,
    onBack: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFFFFF8ED))
            .windowInsetsPadding(WindowInsets.safeDrawing)
    ) {
        CenteredTitleTopBar(
            title,
            onBack,
            Color(0xFF1E1E1E),
        )
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
            content = content,
        )
    }
}

@Composable
fun AlbumDetailRoute(
    albumId: String,
    onBack: () -> Unit,
    viewModel: MomentsViewModel = viewModel(),
) {
    // Gives the system bars the same background colour that the page columns paint, so the bars
    // blend into the page.
    ApplyPageSystemBars(lightBottomPageSystemBars(Color(0xFFFFF8ED).toArgb()))

    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    // Keyed on albumId, so the album loads on first composition and again whenever the route is
    // given a different id, but not on ordinary recomposition.
    LaunchedEffect(albumId) {
        viewModel.loadAlbum(albumId)
    }
    // Collected as state so that each completed WeChat share, announced through
    // WeChatAlbumShareEvents, recomposes this route.
    val shareSuccessVersion by WeChatAlbumShareEvents.successVersion.collectAsStateWithLifecycle()

    // Each new version value restarts this effect. Values of zero or below are skipped, so the
    // album is only re-fetched after the counter has moved past zero, for example to pick up a new
    // share count.
    LaunchedEffect(shareSuccessVersion) {
        if (shareSuccessVersion > 0L) {
            viewModel.refreshSelectedAlbum(albumId)
        }
    }

    val album = uiState.selectedAlbum
    // The branch order matters. A loaded album is shown even while isLoading is true, so a refresh
    // keeps the grid on screen. The blank loading page appears only when there is no album yet.
    // Any other case falls through to the error page.
    when {
        album != null -> AlbumDetailContent(album = album, onBack = onBack)
        uiState.isLoading -> AlbumDetailStatePage(title = "相册", onBack = onBack) {}
        else -> AlbumDetailStatePage(title = "相册", onBack = onBack) {
            Text(
                text = uiState.message ?: "相册不存在",
                fontSize = 16.sp,
                color = Color(0xFF1E1E1E),
            )
            Spacer(modifier = Modifier.height(12.dp))
            // Retry calls loadAlbum with a second argument of true, unlike the plain first load in
            // the effect above.
            Button(onClick = { viewModel.loadAlbum(albumId, true) }) {
                Text(text = "重试")
            }
        }
    }
}

@Composable
internal fun AlbumDetailContent(
    album: MomentAlbum,
    onBack: () -> Unit,
) {
    // Both lists are cached and keyed on the album fields they read, so they are rebuilt only when
    // those fields change. The viewer list also depends on the cover.
    val previewPhotos = remember(album.id, album.photoCount, album.photos) { album.previewPhotos() }
    val viewerPhotos = remember(album.id, album.photoCount, album.photos, album.cover) { album.viewerPhotos() }
    // Every grid cell receives the same count. For example, 12 viewer photos against 9 preview
    // photos gives 3.
    val remainingCount = viewerPhotos.size - previewPhotos.size
    // -1 means the viewer is closed, and any value of 0 or more is the page it opens on.
    // rememberSaveable keyed on album.id keeps the open viewer across configuration changes and
    // resets it when the album changes.
    var previewIndex by rememberSaveable(album.id) { mutableIntStateOf(-1) }
    var shareSheetVisible by rememberSaveable(album.id) { mutableStateOf(false) }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val isMonthly = album.kind == MomentAlbumKind.Monthly
    val pageTitle = if (isMonthly) "本月活动风采" else album.title
    val shareTitle = "把${pageTitle}的精彩瞬间分享给亲友"
    // The URL built from the album kind is used unless it is blank. In that case the album's own
    // non-blank shareUrl is used instead. If both are missing, an empty string is passed on to
    // shareAlbum.
    val shareUrl = album.buildWeChatShareUrl(baseUrl = "https://share.example")
        .ifBlank { album.shareUrl?.takeIf(String::isNotBlank).orEmpty() }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFFFFF8ED))
            .windowInsetsPadding(WindowInsets.safeDrawing)
    ) {
        AlbumDetailTopBar(
            title = pageTitle,
            onBack = onBack,
            onShare = { shareSheetVisible = true },
        )

        // Monthly albums use 10.dp gaps and team albums use 12.dp, in both directions.
        LazyVerticalGrid(
            columns = GridCells.Fixed(3),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(if (isMonthly) 10.dp else 12.dp),
            horizontalArrangement = Arrangement.spacedBy(if (isMonthly) 10.dp else 12.dp),
        ) {
            // Only team albums with at least one preview photo get this header. It spans all three
            // columns and shows the first preview photo as a large banner.
            if (!isMonthly && previewPhotos.isNotEmpty()) {
                item(span = { GridItemSpan(maxLineSpan) }) {
                    Column {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .aspectRatio(343f / 180f)
                                .clip(RoundedCornerShape(8.dp))
                                .clickable { previewIndex = 0 },
                        ) {
                            MomentPhoto(
                                photo = previewPhotos.first(),
                                modifier = Modifier.fillMaxSize(),
                            )
                            Box(
                                modifier = Modifier
                                    .align(Alignment.BottomStart)
                                    .padding(start = 12.dp, bottom = 12.dp)
                                    .background(Color.Black.copy(alpha = 0.45f), RoundedCornerShape(6.dp))
                                    .padding(horizontal = 9.dp, vertical = 5.dp),
                                contentAlignment = Alignment.Center,
                            ) {
                                Text(
                                    text = "大合影",
                                    fontSize = 18.sp,
                                    fontWeight = FontWeight.SemiBold,
                                    lineHeight = 25.sp,
                                    color = Color.White,
                                )
                            }
                        }
                        Text(
                            text = "精彩瞬间",
                            modifier = Modifier.padding(top = 8.dp),
                            fontWeight = FontWeight.SemiBold,
                        )
                        Text(
                            text = album.teamSubtitle(),
                            fontSize = 14.sp,
                            color = Color(0xFF6E6C6A),
                        )
                        Spacer(modifier = Modifier.height(16.dp))
                    }
                }
            }

            // Full-width section header. Monthly albums show the photo and share counts, and team
            // albums show only the photo count, right-aligned.
            item(span = { GridItemSpan(maxLineSpan) }) {
                if (isMonthly) {
                    Column(modifier = Modifier.padding(bottom = 6.dp)) {
                        Text(text = "全部照片", fontWeight = FontWeight.SemiBold)
                        Text(
                            text = "${album.photoCount} 张照片 · 转发 ${album.shareCount}次",
                            fontSize = 14.sp,
                            color = Color(0xFF6E6C6A),
                        )
                    }
                } else {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(bottom = 6.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top,
                    ) {
                        Text(text = "全部图片", fontWeight = FontWeight.SemiBold)
                        Text(
                            text = "共${album.photoCount}张",
                            fontSize = 14.sp,
                            color = Color(0xFF6E6C6A),
                        )
                    }
                }
            }

            // The index is added to the key because two entries can share a stableKey, for example
            // the same URL listed twice, and lazy grid keys must be unique.
            itemsIndexed(
                items = viewerPhotos,
                key = { index, photo -> "${photo.stableKey()}_$index" },
            ) { index, photo ->
                AlbumDetailPhotoItem(
                    photo = photo,
                    remainingCount = remainingCount,
                    onClick = { previewIndex = index },
                )
            }

        }
    }

    // The viewer stays composed while the index is non-negative. Dismissing it writes -1 back.
    if (previewIndex >= 0) {
        AlbumPhotoViewer(
            photos = viewerPhotos,
            initialIndex = previewIndex,
            onDismiss = { previewIndex = -1 },
        )
    }

    if (shareSheetVisible) {
        AlbumShareSheet(
            description = shareTitle,
            onDismiss = { shareSheetVisible = false },
            onShare = { target ->
                scope.launch {
                    // Only failed results produce a toast, because a successful send maps to null.
                    shareAlbumToWeChatCoroutine(
                        context = context,
                        album = album,
                        target = target,
                        title = pageTitle,
                        shareUrl = shareUrl,
                    )
                }
            },
        )
    }
}

@Composable
private fun AlbumPhotoViewer(
    photos: List<MomentPhotoSource>,
    initialIndex: Int,
    onDismiss: () -> Unit,
) {
    // Returns early on an empty list, because coerceIn(0, lastIndex) would throw when lastIndex is
    // -1.
    if (photos.isEmpty()) return
    // The start page is clamped into range. For example, an initialIndex of 15 with 12 photos
    // opens on page 11.
    val pagerState = rememberPagerState(
        initialPage = initialIndex.coerceIn(0, photos.lastIndex),
        pageCount = { photos.size },
    )
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Both flags are remembered per viewer instance, so closing and reopening the viewer clears
    // them.
    var saving by remember { mutableStateOf(false) }
    // Holds the photo across the permission request. The callback reads it and clears it before
    // doing anything else, so a late or repeated callback cannot save the same photo twice.
    var pendingSavePhoto by remember { mutableStateOf<MomentPhotoSource?>(null) }
    val storagePermissionRequest = PermissionUtils.rememberRequest(AppPermission.SaveMedia) { granted ->
        val photo = pendingSavePhoto
        pendingSavePhoto = null
        // A denial, or a result with no pending photo, ends in the settings-hint toast instead of
        // a save.
        if (granted && photo != null) {
            saveAlbumPhoto(scope, { saving }, { saving = it }, context, photo)
        } else {
            ToastUtils.showShort("请在系统设置中允许存储权限后重试")
        }
    }
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black)
                .safeDrawingPadding(),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = "关闭",
                    modifier = Modifier
                        .clickable(onClick = onDismiss)
                        .padding(16.dp),
                    color = Color.White,
                )
                // currentPage is zero-based, so the counter adds 1. For example, the first of 8
                // photos reads "1 / 8".
                Text(
                    text = "${pagerState.currentPage + 1} / ${photos.size}",
                    color = Color.White,
                )
                Text(
                    text = if (saving) "保存中…" else "下载",
                    modifier = Modifier
                        .clickable(enabled = !saving && pendingSavePhoto == null) {
                            // The photo is taken from the page showing at tap time. Swiping
                            // afterwards does not change what is saved.
                            val photo = photos[pagerState.currentPage]
                            // Android 9 and below still need the legacy storage permission to write to Pictures.
                            if (
                                Build.VERSION.SDK_INT <= Build.VERSION_CODES.P &&
                                ContextCompat.checkSelfPermission(
                                    context,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                ) != PackageManager.PERMISSION_GRANTED
                            ) {
                                // The photo is parked in state and the save happens later, in the
                                // permission callback above.
                                pendingSavePhoto = photo
                                storagePermissionRequest.request()
                            } else {
                                saveAlbumPhoto(
                                    scope = scope,
                                    isSaving = { saving },
                                    setSaving = { saving = it },
                                    context = context,
                                    photo = photo,
                                )
                            }
                        }
                        .padding(16.dp),
                    color = Color.White,
                )
            }
            // Takes all the height left under the header row, and each page fits its photo without
            // cropping.
            HorizontalPager(
                state = pagerState,
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
            ) { index ->
                MomentPhoto(
                    photo = photos[index],
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit,
                )
            }
        }
    }
}

/**
 * The saving flag is passed in as a getter and a setter so this plain function can read and write
 * Compose state owned by the viewer. The check and the set both happen before the launch, which
 * closes the window for a second tap to start another save.
 */
private fun saveAlbumPhoto(
    scope: CoroutineScope,
    isSaving: () -> Boolean,
    setSaving: (Boolean) -> Unit,
    context: Context,
    photo: MomentPhotoSource,
) {
    if (isSaving()) return
    setSaving(true)
    scope.launch {
        try {
            // Saving does blocking network and disk I/O, so it runs on the IO dispatcher. The
            // toasts that follow run back in the caller's scope.
            withContext(Dispatchers.IO) {
                saveMomentPhoto(context, photo)
            }
            ToastUtils.showShort("已保存到相册")
        } catch (e: Exception) {
            // Cancellation is rethrown so that leaving the viewer stops the coroutine instead of
            // showing a failure toast.
            if (e is CancellationException) throw e
            ToastUtils.showShort("保存失败，请检查存储空间后重试")
        } finally {
            // Runs on success, failure and cancellation, so the download action is always
            // re-enabled.
            setSaving(false)
        }
    }
}

/**
 * Blocking, so it must be called off the main thread, which saveAlbumPhoto does. Local photos are
 * copied from a raw resource and always labelled image/png. Remote photos are downloaded and
 * stored with the MIME type the server reports.
 */
internal fun saveMomentPhoto(context: Context, photo: MomentPhotoSource) {
    when (photo) {
        is MomentPhotoSource.Local -> savePhotoToGallery(
            context = context,
            mimeType = "image/png",
            write = { output ->
                context.resources.openRawResource(photo.resId).use { input ->
                    input.copyTo(output)
                }
            },
        )

        is MomentPhotoSource.Remote -> {
            // Uses the app's shared client when RxHttpManager provides one, and a new default
            // OkHttpClient otherwise.
            val client = RxHttpManager.httpClient ?: OkHttpClient()
            val request = Request.Builder()
                .url(photo.url.withMomentPhotoWatermark())
                .build()
            // Synchronous execute. use closes the response even when the checks below throw.
            client.newCall(request).execute().use { response ->
                check(response.isSuccessful)
                val body = checkNotNull(response.body)
                // Keeps the Content-Type only if it is an image type. A missing or non-image type
                // falls back to image/jpeg.
                val mimeType = body.contentType()?.toString()
                    ?.takeIf { it.startsWith("image/") }
                    ?: "image/jpeg"
                savePhotoToGallery(context, mimeType) { output ->
                    body.byteStream().use { input -> input.copyTo(output) }
                }
            }
        }
    }
}

@Throws(FileNotFoundException::class)
private fun savePhotoToGallery(
    context: Context,
    mimeType: String,
    write: (OutputStream) -> Unit,
) {
    val resolver = context.contentResolver
    // The extension follows the MIME type. For example, image/png gives png, image/webp gives
    // webp, and image/jpeg or anything else gives jpg.
    val extension = when {
        mimeType.contains("png", ignoreCase = true) -> "png"
        mimeType.contains("webp", ignoreCase = true) -> "webp"
        else -> "jpg"
    }
    // A random UUID in the name keeps repeated saves of the same photo from colliding.
    val displayName = "精彩瞬间_${UUID.randomUUID()}.$extension"
    val values = ContentValues().apply {
        put(MediaStore.MediaColumns.DISPLAY_NAME, displayName)
        put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
        // On Android 10 and above the file goes into a relative Pictures subfolder and is inserted
        // as pending, which keeps it hidden from other apps until the write finishes. Older
        // versions need an absolute file path in the DATA column instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/精彩瞬间")
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        } else {
            @Suppress("DEPRECATION")
            val directory = File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "精彩瞬间",
            )
            // The folder is created on first use. If mkdirs fails, check throws and the save is
            // reported as failed.
            if (!directory.isDirectory) check(directory.mkdirs())
            @Suppress("DEPRECATION")
            put(MediaStore.MediaColumns.DATA, File(directory, displayName).absolutePath)
        }
    }
    // A null URI from insert throws IllegalStateException before any bytes are written.
    val uri = checkNotNull(
        resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values),
    )
    try {
        resolver.openOutputStream(uri).use { output ->
            checkNotNull(output)
            write(output)
        }
        // Clearing IS_PENDING publishes the finished file. This step is only needed on versions
        // that set the flag above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val publishedValues = ContentValues().apply {
                put(MediaStore.MediaColumns.IS_PENDING, 0)
            }
            resolver.update(uri, publishedValues, null, null)
        }
    } catch (e: Exception) {
        // Deletes the half-written entry so a failed save leaves no empty or pending item behind,
        // then rethrows so the caller shows the failure toast.
        resolver.delete(uri, null, null)
        throw e
    }
}

/**
 * Fixed 44.dp bar. The title is centred across the full width, and the back icon and share action
 * sit over its two ends.
 */
@Composable
private fun AlbumDetailTopBar(
    title: String,
    onBack: () -> Unit,
    onShare: () -> Unit,
) {
    // One interaction source is shared by the back icon and the share action. Both are clickable
    // without a ripple.
    val interactionSource = remember { MutableInteractionSource() }
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(44.dp),
    ) {
        Image(
            painter = painterResource(R.drawable.activity_registration_back),
            contentDescription = "返回",
            modifier = Modifier
                .align(Alignment.CenterStart)
                .size(44.dp)
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    onClick = onBack,
                ),
            contentScale = ContentScale.Fit,
        )
        Text(
            text = title,
            modifier = Modifier
                .align(Alignment.Center)
                .padding(horizontal = 72.dp)
                .fillMaxWidth(),
            color = Color(0xFF1E1E1E),
            fontSize = 18.sp,
            fontWeight = FontWeight.Normal,
            textAlign = TextAlign.Center,
            lineHeight = 24.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        AlbumShareAction(
            onClick = onShare,
            modifier = Modifier.align(Alignment.CenterEnd),
            interactionSource = interactionSource,
        )
    }
}

/**
 * Text-and-icon share button. The minimum height of 44.dp keeps the touch target as tall as the
 * top bar even though the icon is only 14.dp.
 */
@Composable
private fun AlbumShareAction(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    interactionSource: MutableInteractionSource = remember { MutableInteractionSource() },
) {
    Row(
        modifier = modifier
            .heightIn(min = 44.dp)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick,
            )
            .padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Image(
            painter = painterResource(R.drawable.album_share_icon),
            contentDescription = null,
            modifier = Modifier.size(14.dp),
        )
        Text(
            text = "分享",
            color = Color(0xFFFF8800),
            fontSize = 14.sp,
        )
    }
}

/**
 * Chooses the URL builder by album kind. Monthly albums are keyed by month, and team albums by
 * teamId and matchId. The when has no else branch, so adding a kind will not compile until it gets
 * its own branch here.
 */
private fun MomentAlbum.buildWeChatShareUrl(
    baseUrl: String,
): String {
    return when (kind) {
        MomentAlbumKind.Monthly ->
            buildActivityShareUrl(baseUrl, month)

        MomentAlbumKind.Team ->
            buildMatchShareUrl(
                baseUrl,
                teamId,
                matchId,
            )
    }
}

/**
 * Joins matchName and communityName, skipping nulls, and falls back to a fixed label when the
 * result is blank. It then appends the photo count and, when updatedAt is not blank, a formatted
 * update time. For example, matchName "A", a null communityName and no updatedAt give "A", a
 * separator, and the photo count.
 */
private fun MomentAlbum.teamSubtitle(): String {
    val source = listOfNotNull(matchName, communityName)
        .joinToString(" · ")
        .ifBlank { "银龄合唱城市联赛" }
    val updatedText = updatedAt
        ?.takeIf { it.isNotBlank() }
        ?.let { " · 更新于${it.toMomentAlbumUpdateText()}" }
        .orEmpty()
    return "$source · $photoCount 张照片$updatedText"
}

/**
 * Local photos are keyed by resource id and remote photos by URL. The grid adds the index to make
 * each key unique.
 */
private fun MomentPhotoSource.stableKey(): String {
    return when (this) {
        is MomentPhotoSource.Local -> "local_$resId"
        is MomentPhotoSource.Remote -> "remote_$url"
    }
}

/**
 * Design-time preview of the monthly layout, which has no banner header and shows a
 * count-and-shares header.
 */
@androidx.compose.ui.tooling.preview.Preview(showBackground = true)
@Composable
private fun MonthlyAlbumPreview() {
    ElderlyGeneralTheme {
        AlbumDetailContent(
            album = previewAlbum(MomentAlbumKind.Monthly, "album:2026-05"),
            onBack = {},
        )
    }
}

/**
 * Design-time preview of the team layout, which includes the banner header and the subtitle from
 * teamSubtitle.
 */
@androidx.compose.ui.tooling.preview.Preview(showBackground = true)
@Composable
private fun TeamAlbumPreview() {
    ElderlyGeneralTheme {
        AlbumDetailContent(
            album = previewAlbum(MomentAlbumKind.Team, "album:team-1:match-1"),
            onBack = {},
        )
    }
}

/**
 * Sending to a friend maps to the Session scene and posting to moments maps to the Timeline scene.
 */
internal fun AlbumShareTarget.toWeChatScene(): WeChatShareScene {
    return when (this) {
        AlbumShareTarget.WechatFriend -> WeChatShareScene.Session
        AlbumShareTarget.WechatTimeline -> WeChatShareScene.Timeline
    }
}

/**
 * Sent maps to null so a successful share shows no toast. Every failure result maps to its own
 * message.
 */
internal fun WeChatShareResult.toastTextOrNull(): String? {
    return when (this) {
        WeChatShareResult.Sent -> null
        WeChatShareResult.MissingAppId -> "微信分享未配置 AppID"
        WeChatShareResult.InvalidWebpageUrl -> "相册分享链接未配置"
        WeChatShareResult.WeChatNotInstalled -> "请先安装微信"
        WeChatShareResult.SendFailed -> "微信分享失败，请稍后重试"
    }
}

/**
 * One square grid cell with 8dp rounded corners; a tap opens the viewer. Every cell receives the
 * same remainingCount, which the cell does not draw.
 */
@Composable
private fun AlbumDetailPhotoItem(
    photo: MomentPhotoSource,
    remainingCount: Int,
    onClick: () -> Unit,
) {
    MomentPhoto(
        photo,
        Modifier
            .aspectRatio(1f)
            .clip(RoundedCornerShape(8.dp))
            .clickable(onClick = onClick),
    )
}

/**
 * Preview-only album: the first demo album of the kind, under the given id.
 */
private fun previewAlbum(kind: MomentAlbumKind, id: String): MomentAlbum {
    val demo = demoMoments()
    val album = if (kind == MomentAlbumKind.Monthly) demo.monthlyAlbums.first() else demo.teamAlbums.first()
    return album.copy(id = id)
}
