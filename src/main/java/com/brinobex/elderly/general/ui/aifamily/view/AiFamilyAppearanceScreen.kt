/*
 * Runs one step of a photo-upload flow. The user takes or picks a photo, sees it in a reference
 * card, and then continues. AiFamilyAppearanceRoute owns every side effect: it collects the view
 * model state, shows its messages as toasts, and holds three activity-result launchers (camera
 * permission, camera capture, gallery picker). Each launcher hands its result to
 * viewModel.selectImage as a URI string. AiFamilyAppearanceScreen is stateless and renders only
 * from AiFamilyAppearanceState and relation, which is why the previews can drive it directly. The
 * camera path shares pendingCameraUri between launchCamera, which must store the temp file's URI
 * before launching, and the TakePicture callback, which reads it and then clears it.
 */
package com.brinobex.elderly.general.ui.aifamily.view

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.blankj.utilcode.util.ToastUtils
import com.github.panpf.sketch.AsyncImage
import com.github.panpf.sketch.request.ImageRequest
import com.brinobex.elderly.general.R
import com.brinobex.elderly.general.app.rememberAppSketch
import com.brinobex.elderly.general.ui.aifamily.component.AiFamilyActionButton
import com.brinobex.elderly.general.ui.aifamily.component.AiFamilyContactLink
import com.brinobex.elderly.general.ui.aifamily.component.AiFamilyPageTitle
import com.brinobex.elderly.general.ui.aifamily.component.AiFamilyPhotoAuditFailedDialog
import com.brinobex.elderly.general.ui.aifamily.logic.AiFamilyAppearanceState
import com.brinobex.elderly.general.ui.aifamily.logic.AiFamilyAppearanceViewModel
import com.brinobex.elderly.general.ui.aifamily.logic.AiFamilyImageUploadStatus
import com.brinobex.elderly.general.ui.common.ApplyPageSystemBars
import com.brinobex.elderly.general.ui.common.lightBottomPageSystemBars
import com.brinobex.elderly.general.ui.theme.ElderlyGeneralTheme
import java.io.File

/**
 * The disabled brush repeats one colour, so it paints a flat fill while still fitting the Brush
 * parameter that AiFamilyActionButton takes.
 */
private val AiFamilyAppearanceButtonBrush = Brush.horizontalGradient(listOf(Color(0xFFFFB966), Color(0xFFFF8844)))
private val AiFamilyAppearanceDisabledBrush = Brush.horizontalGradient(listOf(Color(0xFF6E6C6A), Color(0xFF6E6C6A)))
/**
 * These three values style the first button once an image is selected: a flat light fill, a border
 * and grey text.
 */
private val AiFamilyChangeImageBackground = Color(0xFFF0F4FA)
private val AiFamilyChangeImageBorder = Color(0xFFD7E1F0)
private val AiFamilyChangeImageText = Color(0xFF6E6C6A)
private val AiFamilyAppearanceTitleColor = Color(0xFF1E1E1E)
private val AiFamilyAppearanceSecondaryColor = Color(0xFF6E6C6A)
private val AiFamilyAppearanceCardBackground = Color(0xFFFFFDF8)
private val AiFamilyAppearanceCardBorder = Color(0xFFE8D4B0)

/**
 * Connects the view model, the system launchers and the dialogs to the stateless screen. Results
 * from the camera or gallery come back asynchronously through the launcher callbacks, not through
 * return values.
 */
@Composable
fun AiFamilyAppearanceRoute(
    relation: Int,
    onBackClick: () -> Unit,
    onManualServiceRequired: () -> Unit,
    onCloseClick: () -> Unit,
    onContactClick: () -> Unit,
    onNextClick: () -> Unit,
    viewModel: AiFamilyAppearanceViewModel = viewModel()
) {
    // The system bars are styled for this page, with a white bottom bar that matches the screen
    // background.
    ApplyPageSystemBars(lightBottomPageSystemBars(Color.White.toArgb()))
    val context = LocalContext.current
    val state by viewModel.state.collectAsStateWithLifecycle()
    // rememberSaveable keeps the source sheet open across configuration changes. The pending
    // camera URI is also saved, so it survives activity recreation while the camera is open.
    val showSourceDialog = rememberSaveable { mutableStateOf(false) }
    val pendingCameraUri = rememberSaveable { mutableStateOf<String?>(null) }
    // The strings are resolved here during composition, because launchCamera and the launcher
    // callbacks run outside composition, where stringResource cannot be called.
    val cameraOpenFailedMessage = stringResource(R.string.afb_camera_open_failed)
    val cameraPermissionRequiredMessage = stringResource(R.string.afb_camera_permission_required)

    // Keyed on the message, so each new value shows one toast. consumeMessage then clears it,
    // which stops the same message from being toasted again on recomposition. An identical text
    // sent later still fires, because the key passes through null in between.
    LaunchedEffect(state.message) {
        state.message?.let {
            ToastUtils.showShort(it)
            viewModel.consumeMessage()
        }
    }

    // The pending URI is read and cleared before branching, so a later result cannot act on a
    // stale file. On success the URI goes to selectImage; otherwise the empty temp file is
    // deleted, and runCatching keeps a failed delete from crashing the callback.
    val takePictureLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { saved ->
        val cameraUri = pendingCameraUri.value
        pendingCameraUri.value = null
        if (saved && cameraUri != null) {
            viewModel.selectImage(cameraUri)
        } else if (cameraUri != null) {
            // Capture cancelled: drop the empty temp file
            runCatching { context.contentResolver.delete(Uri.parse(cameraUri), null, null) }
        }
    }
    // Runs only when permission had to be requested. If granted, the same launchCamera path is
    // used as for an existing grant; if denied, a toast is shown and nothing else happens.
    val cameraPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            launchCamera(context, takePictureLauncher, pendingCameraUri, cameraOpenFailedMessage)
        } else {
            ToastUtils.showShort(cameraPermissionRequiredMessage)
        }
    }
    // A null uri means the picker was closed without a choice, so the current selection is left
    // unchanged.
    val pickImageLauncher = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) {
            viewModel.selectImage(uri.toString())
        }
    }

    // Next is handed to uploadPhotoThenSubmit with two outcomes: the success callback advances the
    // flow, and onManualServiceRequired takes the other path that the view model decides on.
    AiFamilyAppearanceScreen(
        state = state,
        relation = relation,
        onImageActionClick = { showSourceDialog.value = true },
        onBackClick = onBackClick,
        onCloseClick = onCloseClick,
        onContactClick = onContactClick,
        onNextClick = { viewModel.uploadPhotoThenSubmit({ onNextClick() }, onManualServiceRequired) }
    )

    // Each option closes the sheet before starting its launcher, so the sheet is not left behind
    // the system UI when the result returns.
    if (showSourceDialog.value) {
        AiFamilyImageSourceDialog(
            onDismiss = { showSourceDialog.value = false },
            onCameraClick = {
                showSourceDialog.value = false
                val hasPermission = ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.CAMERA
                ) == PackageManager.PERMISSION_GRANTED
                if (hasPermission) {
                    // Permission is already granted, so the camera is launched directly without a
                    // permission prompt.
                    launchCamera(context, takePictureLauncher, pendingCameraUri, cameraOpenFailedMessage)
                } else {
                    // The flow continues in cameraPermissionLauncher's callback once the user
                    // answers.
                    cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
                }
            },
            onGalleryClick = {
                showSourceDialog.value = false
                pickImageLauncher.launch(
                    PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
                )
            }
        )
    }

    // The dialog shows for as long as the view model flag is true. Confirming calls
    // consumePhotoAuditFailure, which is what hides it.
    if (state.photoAuditRejected) {
        AiFamilyPhotoAuditFailedDialog(
            onConfirm = viewModel::consumePhotoAuditFailure,
            onContactClick = onContactClick
        )
    }
}

/**
 * Draws the page from state alone. A full-size background image sits under the content column, and
 * the header stays below the status bar because of statusBarsPadding.
 */
@Composable
fun AiFamilyAppearanceScreen(
    state: AiFamilyAppearanceState,
    relation: Int,
    onImageActionClick: () -> Unit,
    onBackClick: () -> Unit,
    onCloseClick: () -> Unit,
    onContactClick: () -> Unit,
    onNextClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color.White)
    ) {
        Image(
            painter = painterResource(R.drawable.ic_afb_bg),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )
        Column(modifier = Modifier.fillMaxSize().statusBarsPadding()) {
            AiFamilyCreationHeader(onBackClick = onBackClick, onCloseClick = onCloseClick)
            Column(modifier = Modifier.fillMaxSize()) {
                // weight(1f) gives this column all the height left over, which pins the button
                // column to the bottom on any screen height.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .padding(top = 16.dp)
                ) {
                    AiFamilyPageTitle(
                        titleRes = R.string.afb_appearance_title,
                        stepRes = R.string.afb_appearance_step
                    )
                    Spacer(modifier = Modifier.height(32.dp))
                    // The card is 380dp tall with 42dp side margins. It shows the selected photo
                    // if there is one, otherwise the default picture for the relation.
                    AiFamilyReferenceCard(
                        selectedImageUri = state.selectedImageUri,
                        defaultImageRes = relationReferenceRes(relation),
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 42.dp)
                            .height(380.dp)
                    )
                    Spacer(modifier = Modifier.height(28.dp))
                }
                Column(modifier = Modifier.fillMaxWidth()) {
                    // Every style argument switches on selectedImageUri being null. With no image
                    // the button reads upload, uses the orange gradient with white text and has no
                    // border. With an image it reads change, uses the flat light fill with grey
                    // text and has a border. It is always enabled, so the photo can be replaced at
                    // any time.
                    AiFamilyActionButton(
                        text = stringResource(
                            if (state.selectedImageUri == null) R.string.afb_upload_image
                            else R.string.afb_change_image
                        ),
                        background = if (state.selectedImageUri == null) AiFamilyAppearanceButtonBrush
                        else Brush.horizontalGradient(listOf(AiFamilyChangeImageBackground, AiFamilyChangeImageBackground)),
                        textColor = if (state.selectedImageUri == null) Color.White
                        else AiFamilyChangeImageText,
                        onClick = onImageActionClick,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 24.dp),
                        enabled = true,
                        borderColor = if (state.selectedImageUri == null) null else AiFamilyChangeImageBorder
                    )
                    Spacer(modifier = Modifier.height(15.dp))
                    // The look and the clickability come from different fields. The brush goes
                    // grey only when no image is selected, while enabled follows
                    // state.canRequestUpload, so this button can look active but still ignore
                    // taps.
                    AiFamilyActionButton(
                        text = stringResource(R.string.afb_creation_next),
                        background = if (state.selectedImageUri == null) AiFamilyAppearanceDisabledBrush
                        else AiFamilyAppearanceButtonBrush,
                        textColor = Color.White,
                        onClick = onNextClick,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 24.dp),
                        enabled = state.canRequestUpload
                    )
                    Spacer(modifier = Modifier.height(12.dp))
                    AiFamilyContactLink(onClick = onContactClick)
                }
            }
        }
    }
}

/**
 * Maps a relation code to its default reference drawable. Codes outside the listed ones fall back
 * to the first drawable, so 0 or 10 both return ic_afb_card_grandma, the same as 1 and 2.
 */
fun relationReferenceRes(relation: Int): Int {
    return when (relation) {
        1, 2 -> R.drawable.ic_afb_card_grandma
        3 -> R.drawable.ic_afb_father
        4 -> R.drawable.ic_afb_mather
        5, 7 -> R.drawable.ic_afb_boy
        6, 8 -> R.drawable.ic_afb_girl
        9 -> R.drawable.ic_afb_cat
        else -> R.drawable.ic_afb_card_grandma
    }
}

/**
 * The card clips its content to 28dp rounded corners. Without a selection it shows the default
 * drawable with a 110dp white band at 0.74 alpha across the bottom, holding the example label and
 * the upload hint. With a selection it shows only the loaded photo.
 */
@Composable
private fun AiFamilyReferenceCard(
    selectedImageUri: String?,
    defaultImageRes: Int,
    modifier: Modifier = Modifier
) {
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(28.dp))
            .background(AiFamilyAppearanceCardBackground)
    ) {
        if (selectedImageUri == null) {
            Image(
                painter = painterResource(defaultImageRes),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
            Column(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .height(110.dp)
                    .background(Color.White.copy(alpha = 0.74f))
                    .padding(horizontal = 24.dp, vertical = 27.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = stringResource(R.string.afb_reference_example),
                    fontSize = 18.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = Color.Black,
                    lineHeight = 28.sp,
                    letterSpacing = 0.36.sp
                )
                Text(
                    text = stringResource(R.string.afb_upload_photo_hint),
                    fontSize = 18.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = Color.Black,
                    lineHeight = 28.sp,
                    letterSpacing = 0.36.sp
                )
            }
        } else {
            AiFamilySelectedImage(
                imageUri = selectedImageUri,
                modifier = Modifier.fillMaxSize()
            )
        }
    }
}

/**
 * usePlatformDefaultWidth is false so the Box can cover the whole window as a 0.42-alpha black
 * scrim. A tap on the scrim dismisses the dialog, with no ripple because indication is null.
 */
@Composable
internal fun AiFamilyImageSourceDialog(
    onDismiss: () -> Unit,
    onCameraClick: () -> Unit,
    onGalleryClick: () -> Unit,
    title: String = stringResource(R.string.afb_image_source_title),
    cameraText: String = stringResource(R.string.afb_take_photo_now),
    galleryText: String = stringResource(R.string.afb_choose_from_gallery)
) {
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.42f))
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = onDismiss
                )
        ) {
            // The sheet is bottom-aligned and capped at 375dp wide. navigationBarsPadding comes
            // before the inner padding, so the 24dp spacing is measured from above the navigation
            // bar.
            Column(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .widthIn(max = 375.dp)
                    .clip(RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp))
                    .background(Color.White)
                    // Consumes taps so touching the sheet doesn't dismiss the dialog
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = {}
                    )
                    .navigationBarsPadding()
                    .padding(start = 24.dp, top = 22.dp, end = 24.dp, bottom = 24.dp)
            ) {
                // The close icon sits at the end of a full-width row and calls the same onDismiss
                // as the scrim and the back press.
                Box(modifier = Modifier.fillMaxWidth()) {
                    Image(
                        painter = painterResource(R.drawable.health_report_upload_dialog_close),
                        contentDescription = stringResource(R.string.afb_close),
                        modifier = Modifier
                            .align(Alignment.CenterEnd)
                            .size(24.dp)
                            .clickable(onClick = onDismiss)
                    )
                }
                // The title is centred in its own full-width Box, so its position does not depend
                // on the close icon above it.
                Box(modifier = Modifier.fillMaxWidth()) {
                    Text(
                        modifier = Modifier.align(Alignment.Center),
                        text = title,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.SemiBold,
                        color = AiFamilyAppearanceTitleColor,
                        lineHeight = 25.sp
                    )
                }
                Spacer(modifier = Modifier.height(24.dp))
                // The camera option only forwards the tap; the permission check and launch happen
                // in the route's onCameraClick.
                AiFamilyImageSourceOption(
                    iconRes = R.drawable.health_report_upload_camera,
                    text = cameraText,
                    onClick = onCameraClick
                )
                Spacer(modifier = Modifier.height(18.dp))
                AiFamilyImageSourceOption(
                    iconRes = R.drawable.health_report_upload_gallery,
                    text = galleryText,
                    onClick = onGalleryClick
                )
            }
        }
    }
}

/**
 * One tappable row in the source sheet with an icon, spacing and a label. The 80dp minimum height
 * keeps a large touch target even when the label is short.
 */
@Composable
private fun AiFamilyImageSourceOption(
    iconRes: Int,
    text: String,
    onClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 80.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(Color(0xFFF6F6F6))
            .clickable(onClick = onClick)
            .padding(horizontal = 18.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Image(
            painter = painterResource(iconRes),
            contentDescription = null,
            modifier = Modifier.size(width = 56.dp, height = 58.dp),
            contentScale = ContentScale.Fit
        )
        Spacer(modifier = Modifier.width(18.dp))
        Text(
            text = text,
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium,
            color = AiFamilyAppearanceTitleColor,
            lineHeight = 24.sp
        )
    }
}

/**
 * The ImageRequest is remembered per context and URI, so a new request is built only when the
 * selected image changes, not on every recomposition. Loading goes through the app's Sketch
 * instance, with crop scaling and high filter quality.
 */
@Composable
private fun AiFamilySelectedImage(
    imageUri: String,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val sketch = rememberAppSketch()
    val request = remember(context, imageUri) {
        ImageRequest(context, imageUri)
    }
    AsyncImage(
        request = request,
        sketch = sketch,
        contentDescription = stringResource(R.string.afb_selected_image),
        modifier = modifier,
        contentScale = ContentScale.Crop,
        filterQuality = FilterQuality.High
    )
}

/**
 * The order matters: the file is created and its URI stored before launch, because the TakePicture
 * callback finds the file only through pendingCameraUri. If any step throws, the stored file (if
 * one was recorded) is deleted, the pending URI is cleared and a toast is shown, so no empty temp
 * file stays registered.
 */
private fun launchCamera(
    context: Context,
    launcher: ManagedActivityResultLauncher<Uri, Boolean>,
    pendingCameraUri: MutableState<String?>,
    failedMessage: String
) {
    runCatching {
        val uri = createAiFamilyCameraUri(context)
        pendingCameraUri.value = uri.toString()
        launcher.launch(uri)
    }.onFailure {
        pendingCameraUri.value?.let { staleUri ->
            runCatching { context.contentResolver.delete(Uri.parse(staleUri), null, null) }
        }
        pendingCameraUri.value = null
        ToastUtils.showShort(failedMessage)
    }
}

/**
 * createTempFile inserts a unique number between the prefix and the suffix, so each capture gets
 * its own file in the cache subdirectory, and mkdirs leaves an existing directory as it is.
 * FileProvider throws if the authority or path is not configured for it, and launchCamera's
 * runCatching turns that into the failure toast.
 */
private fun createAiFamilyCameraUri(context: Context): Uri {
    val directory = File(context.cacheDir, "ai_family_images").apply { mkdirs() }
    val file = File.createTempFile("ai_family_", ".jpg", directory)
    return FileProvider.getUriForFile(
        context,
        "com.brinobex.elderly.general.fileprovider",
        file
    )
}

/**
 * Previews the empty state, which shows the default card for relation 1, the upload button and a
 * grey Next button.
 */
@Preview(name = "AI亲人-创作-照片", showBackground = true, backgroundColor = 0xFFFFFFFF, showSystemUi = true, device = "spec:width=360dp,height=800dp,dpi=480")
@Composable
private fun AiFamilyAppearancePreview() {
    ElderlyGeneralTheme {
        AiFamilyAppearanceScreen(
            state = AiFamilyAppearanceState(),
            relation = 1, onImageActionClick = {}, onBackClick = {}, onCloseClick = {},
            onContactClick = {}, onNextClick = {}
        )
    }
}

/**
 * Previews the selected state. The image is an android.resource URI built from a drawable id, so
 * Sketch can load it without network or storage.
 */
@Preview(name = "AI亲人-创作-照片-已选图", showBackground = true, backgroundColor = 0xFFFFFFFF, showSystemUi = true, device = "spec:width=360dp,height=800dp,dpi=480")
@Composable
private fun AiFamilyAppearanceSelectedPreview() {
    ElderlyGeneralTheme {
        AiFamilyAppearanceScreen(
            state = AiFamilyAppearanceState(
                selectedImageUri = "android.resource://com.brinobex.elderly.general/" + R.drawable.ic_afb_card_grandma,
                uploadedImageUrl = "https://example.com/ai-family.jpg",
                uploadStatus = AiFamilyImageUploadStatus.Uploaded
            ),
            relation = 1, onImageActionClick = {}, onBackClick = {}, onCloseClick = {},
            onContactClick = {}, onNextClick = {}
        )
    }
}
