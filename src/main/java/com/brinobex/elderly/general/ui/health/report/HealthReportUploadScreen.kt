/*
 * The report upload page: a grid of the picked photos (numbered, removable, movable, with their
 * upload state and a retry for a failed one), an add cell that opens the camera-or-gallery sheet,
 * and the start button that creates the report once every photo is uploaded. The photos come from
 * the camera (TakePicture into a FileProvider file, after the ReportCamera permission) or the
 * gallery (PickMultipleVisualMedia); HealthReportUploadViewModel uploads each one as it is added.
 * Messages from the view model show as toasts.
 */
package com.brinobex.elderly.general.ui.health.report

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBackIosNew
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import com.airbnb.mvrx.compose.collectAsState
import com.airbnb.mvrx.compose.mavericksViewModel
import com.blankj.utilcode.util.ToastUtils
import com.brinobex.elderly.general.R
import com.brinobex.elderly.general.app.rememberAppSketch
import com.brinobex.elderly.general.permission.AppPermission
import com.brinobex.elderly.general.permission.PermissionUtils
import com.brinobex.elderly.general.ui.aifamily.view.AiFamilyImageSourceDialog
import com.brinobex.elderly.general.ui.widget.debounceClick
import com.github.panpf.sketch.AsyncImage
import com.github.panpf.sketch.request.ImageRequest
import java.io.File

private val UploadPageBackground = Color(0xFFF8F8F8)
private val UploadTextPrimary = Color(0xFF1E1E1E)
private val UploadTextSecondary = Color(0xFF6F6F6F)
private val UploadBlue = Color(0xFF0073FF)
private val UploadFailed = Color(0xFFDD8B0E)

/**
 * Every action on the page goes to the view model, and both photo sources reach it the same way:
 * as URI strings through addImages. The screen keeps only two things of its own. One is the camera
 * URI that is waiting for a result. The other is the layout scale. Everything else drawn here,
 * including the photos, their order and status, the dialog flag, the submitting flag and the
 * messages, is read from the collected state.
 */
@Composable
fun HealthReportUploadScreen(
    toBack: () -> Unit,
    onReportClick: (String) -> Unit,
    viewModel: HealthReportUploadViewModel = mavericksViewModel(),
) {
    val context = LocalContext.current
    val state = viewModel.collectAsState()
    // TakePicture reports only a Boolean, so the URI of the file given to the camera is kept here.
    // It is saved as a String through rememberSaveable so that it survives the activity being
    // recreated while the camera app is in front.
    val pendingCameraUri = rememberSaveable { mutableStateOf<String?>(null) }

    // The effect restarts only when message changes to a different value, and a null message shows
    // nothing. consumeMessage runs right after the toast is shown.
    LaunchedEffect(state.value.message) {
        state.value.message?.let {
            ToastUtils.showShort(it)
            viewModel.consumeMessage()
        }
    }

    // A saved capture joins the photos; a cancelled one leaves its empty file behind in the cache.
    val takePictureLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { saved ->
        val cameraUri = pendingCameraUri.value
        // The slot is cleared before the check, so a later result can never reuse this capture's
        // URI.
        pendingCameraUri.value = null
        // A cancelled capture (saved is false) or a lost URI adds nothing. A saved one goes in as
        // a one-item list, so camera and gallery photos enter through the same addImages call.
        if (saved && cameraUri != null) viewModel.addImages(listOf(cameraUri))
    }
    // The file is created and the camera launched only after ReportCamera is granted. A denial
    // shows the permission's guide message instead.
    val cameraRequester = PermissionUtils.rememberRequester(
        permission = AppPermission.ReportCamera,
        onGranted = {
            runCatching {
                // runCatching also covers this step, so a failure to create the cache file or to
                // build the FileProvider URI ends in the same toast as a failed launch.
                val uri = createHealthReportCameraUri(context)
                // This is set before launch because the result callback reads it back.
                pendingCameraUri.value = uri.toString()
                takePictureLauncher.launch(uri)
            }.onFailure { ToastUtils.showShort("无法打开相机") }
        },
        onDenied = { ToastUtils.showShort(AppPermission.ReportCamera.guideMessage) },
    )
    // This cap counts only the photos picked in one go, not those already in the grid, and the
    // contract requires a limit above 1. Backing out of the picker returns an empty list, which
    // adds nothing.
    val pickImagesLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(HealthReportUploadMaxImages),
    ) { uris -> if (uris.isNotEmpty()) viewModel.addImages(uris.map(Uri::toString)) }

    // safeDrawingPadding keeps the title bar and the start button clear of the system bars and
    // cutouts.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(UploadPageBackground)
            .safeDrawingPadding(),
    ) {
        Box(modifier = Modifier.fillMaxWidth().height(54.dp).background(Color.White), contentAlignment = Alignment.Center) {
            IconButton(onClick = toBack, modifier = Modifier.align(Alignment.CenterStart).size(44.dp)) {
                Icon(Icons.Default.ArrowBackIosNew, contentDescription = "返回", tint = UploadTextPrimary)
            }
            Text("上传体检报告", color = UploadTextPrimary, fontSize = 18.sp)
        }
        BoxWithConstraints(modifier = Modifier.weight(1f).fillMaxWidth()) {
            // Sizes follow the screen width, taking 375 dp as 1. For example, 360 dp gives 0.96,
            // 320 dp gives 0.853 and is raised to 0.86, and 411 dp gives 1.096 and is cut to 1.08.
            val scale = (maxWidth.value / 375f).coerceIn(0.86f, 1.08f)
            val images = state.value.images
            LazyVerticalGrid(
                columns = GridCells.Fixed(3),
                modifier = Modifier.fillMaxSize().padding(12.dp * scale),
                horizontalArrangement = Arrangement.spacedBy(10.dp * scale),
                verticalArrangement = Arrangement.spacedBy(10.dp * scale),
            ) {
                // maxLineSpan makes the tip fill a whole row, so the first photo always starts a
                // new row of three.
                item(span = { GridItemSpan(maxLineSpan) }) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Image(painterResource(R.drawable.health_report_upload_tip), contentDescription = null, modifier = Modifier.size(20.dp * scale))
                        Spacer(Modifier.width(6.dp * scale))
                        Text(
                            "请拍摄或选择清晰完整的体检报告照片，最多${HealthReportUploadMaxImages}张",
                            color = UploadTextSecondary,
                            fontSize = (15f * scale).sp,
                        )
                    }
                }
                // Keying by URI keeps each cell's remembered image request with its photo when
                // photos are moved or removed, so each URI may appear only once in images. The
                // number is index + 1, so photos are renumbered after every move or removal.
                itemsIndexed(images, key = { _, image -> image.uri }) { index, image ->
                    HealthReportUploadImageItem(
                        image = image,
                        number = index + 1,
                        index = index,
                        itemCount = images.size,
                        scale = scale,
                        onRemoveClick = { viewModel.removeImage(image.uri) },
                        onRetryClick = { viewModel.retryImage(image.uri) },
                        onMove = viewModel::moveImage,
                    )
                }
                // The add cell always comes after the last photo and shows whatever the photo
                // count. It only raises the dialog flag through showSourceDialog; the sheet itself
                // is drawn below from state. Its 0.75 ratio matches the photo frame.
                item(key = "add") {
                    Column(
                        modifier = Modifier
                            .aspectRatio(0.75f)
                            .clip(RoundedCornerShape(8.dp * scale))
                            .background(Color.White)
                            .debounceClick(onClick = viewModel::showSourceDialog),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Center,
                    ) {
                        Image(painterResource(R.drawable.health_report_upload_add), contentDescription = null, modifier = Modifier.size(36.dp * scale))
                        Text("添加照片", color = UploadTextSecondary, fontSize = (14f * scale).sp)
                    }
                }
            }
        }
        // canStart only picks between full and faded blue. A tap reaches createReport either way.
        val canStart = state.value.canStartAnalysis
        // The navigation callback is handed to createReport, so the view model decides whether and
        // when to leave for the report.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp)
                .height(48.dp)
                .clip(RoundedCornerShape(24.dp))
                .background(if (canStart) UploadBlue else UploadBlue.copy(alpha = 0.4f))
                .debounceClick { viewModel.createReport(onReportClick) },
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Image(painterResource(R.drawable.health_report_upload_ai), contentDescription = null, modifier = Modifier.size(22.dp))
            Spacer(Modifier.width(6.dp))
            // The label follows isSubmitting alone, independent of canStart.
            Text(if (state.value.isSubmitting) "提交中…" else "开始分析", color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Medium)
        }
    }

    // Each option closes the sheet before its launcher starts.
    if (state.value.showSourceDialog) {
        // The sheet is shown while the view model's showSourceDialog flag is set. The camera
        // option goes through the permission requester first, and the gallery option asks only for
        // images.
        AiFamilyImageSourceDialog(
            onDismiss = viewModel::hideSourceDialog,
            onCameraClick = {
                viewModel.hideSourceDialog()
                cameraRequester.request()
            },
            onGalleryClick = {
                viewModel.hideSourceDialog()
                pickImagesLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
            },
            title = "选择上传方式",
            cameraText = "拍照上传",
            galleryText = "从相册选择",
        )
    }
}

/**
 * One picked photo: the image with its number, a close button, its upload state over it (a
 * spinner while uploading, a retry for a failed upload) and moves one place earlier or later.
 */
@Composable
internal fun HealthReportUploadImageItem(
    image: HealthReportUploadImage,
    number: Int,
    index: Int,
    itemCount: Int,
    scale: Float,
    onRemoveClick: () -> Unit,
    onRetryClick: () -> Unit,
    onMove: (Int, Int) -> Unit,
) {
    // Each photo cell loads its image through the app's shared Sketch instance.
    val context = LocalContext.current
    val sketch = rememberAppSketch()
    // The request is remembered per context and URI, so recompositions caused by status changes do
    // not rebuild it and restart the load.
    val request = remember(context, image.uri) { ImageRequest(context, image.uri) }
    Column {
        // The children stack in order: image, number, close button, then status overlay, so each
        // later child is drawn over the earlier ones.
        Box(modifier = Modifier.aspectRatio(0.75f).clip(RoundedCornerShape(8.dp * scale)).background(Color.White)) {
            AsyncImage(
                request = request,
                sketch = sketch,
                contentDescription = "体检报告照片$number",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
            // The first padding is a margin from the corner, and the second sits inside the blue
            // pill. At scale 1 that is a 4 dp inset with 6 dp of blue on each side of the digits.
            Text(
                "$number",
                color = Color.White,
                fontSize = (13f * scale).sp,
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(4.dp * scale)
                    .clip(RoundedCornerShape(10.dp * scale))
                    .background(UploadBlue)
                    .padding(horizontal = 6.dp * scale),
            )
            // The close button is active in every status, including while the photo is uploading.
            Image(
                painterResource(R.drawable.health_report_upload_image_close),
                contentDescription = "删除",
                modifier = Modifier.align(Alignment.TopEnd).size(24.dp * scale).debounceClick(onClick = onRemoveClick),
            )
            // PENDING and UPLOADING share the spinner, and SUCCESS adds nothing, so only the photo
            // and its badges show.
            when (image.status) {
                HealthReportUploadStatus.PENDING, HealthReportUploadStatus.UPLOADING -> CircularProgressIndicator(
                    modifier = Modifier.align(Alignment.Center).size(24.dp * scale),
                    color = UploadBlue,
                )
                // Because background and debounceClick come before padding, both the orange fill
                // and the tap area include the padding.
                HealthReportUploadStatus.FAILED -> Text(
                    "上传失败，点击重试",
                    color = Color.White,
                    fontSize = (12f * scale).sp,
                    modifier = Modifier
                        .align(Alignment.Center)
                        .background(UploadFailed)
                        .debounceClick(onClick = onRetryClick)
                        .padding(4.dp * scale),
                )
                HealthReportUploadStatus.SUCCESS -> Unit
            }
        }
        // The earlier and later moves appear only where a neighbour exists, so a single photo
        // shows neither. For example, the third photo (index 2) sends onMove(2, 1) for earlier and
        // onMove(2, 3) for later, but only if a fourth photo exists.
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            if (index > 0) {
                Text("前移", color = UploadBlue, fontSize = (13f * scale).sp, modifier = Modifier.debounceClick { onMove(index, index - 1) })
            }
            // The weighted spacer keeps the later move at the right edge even when the earlier
            // move is absent.
            Spacer(Modifier.weight(1f))
            if (index < itemCount - 1) {
                Text("后移", color = UploadBlue, fontSize = (13f * scale).sp, modifier = Modifier.debounceClick { onMove(index, index + 1) })
            }
        }
    }
}

/** A new cache file for one capture, shared with the camera app through the FileProvider. */
private fun createHealthReportCameraUri(context: Context): Uri {
    // mkdirs does nothing when the folder already exists.
    val directory = File(context.cacheDir, "health_report_images").apply { mkdirs() }
    // createTempFile puts random characters between the prefix and the suffix, so captures never
    // overwrite one another. An IOException here ends in the caller's toast.
    val file = File.createTempFile("health_report_", ".jpg", directory)
    // The authority must match a provider declared in the manifest, and the cache folder must be
    // listed in its paths, or getUriForFile throws IllegalArgumentException.
    return FileProvider.getUriForFile(context, "com.brinobex.elderly.general.fileprovider", file)
}
