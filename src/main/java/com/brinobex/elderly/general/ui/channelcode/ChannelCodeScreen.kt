/*
 * Shows the channel-code page: on entry it loads the server's code list and edit availability, and
 * it starts the selection from the code cached in AppConfig. The user can pick a code from a
 * dropdown popup or come back with a scanned code, which the server checks before it fills the
 * field. ChannelCodeRoute owns every state holder (options, selection, availability, picker,
 * checking and submitting flags, measured row size) and passes plain values and callbacks down to
 * the private composables. The caller must pass the scan result in through scannedCode and clear
 * it when onScannedCodeConsumed fires. While availability blocks editing, each action shows the
 * block message instead of acting.
 */
package com.brinobex.elderly.general.ui.channelcode

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.GenericShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.graphics.shadow.Shadow
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties

import cn.velravel.common.kt.logD
import cn.velravel.common.kt.logE

import com.blankj.utilcode.util.ToastUtils
import com.brinobex.elderly.general.R
import com.brinobex.elderly.general.api.ApiService
import com.brinobex.elderly.general.api.AuthErrorMapper
import com.brinobex.elderly.general.app.AppConfig
import com.brinobex.elderly.general.ui.common.CenteredTitleTopBar
import com.brinobex.elderly.general.ui.common.ApplyPageSystemBars
import com.brinobex.elderly.general.ui.common.lightBottomPageSystemBars

import kotlinx.coroutines.launch

import java.util.concurrent.CancellationException

/**
 * Caps the dropdown at five 54dp rows; more options scroll inside that height.
 */
private const val ChannelCodeDropdownMaxVisibleCount = 5
private const val ChannelCodeLogTag = "ChannelCode"
private val ChannelCodeBackground = Color(0xFFF6F7FB)
private val ChannelCodeTextPrimary = Color(0xFF1E1E1E)
private val ChannelCodeTextSecondary = Color(0xFF8A8A8A)
private val ChannelCodeFieldBackground = Color(0xFFF0F4FA)
private val ChannelCodeFieldBorder = Color(0xFFD7E1F0)
private val ChannelCodeOrange = Color(0xFFFFA81D)
private val ChannelCodeOrangeLight = Color(0xFFFFCE5C)
private val ChannelCodeSubmitDisabled = Color(0xFFC9CDD4)
private val ChannelCodeInfoBackground = Color(0xFFFFF3D6)
private val ChannelCodeInfoText = Color(0xFFC48A10)
private val ChannelCodeValid = Color(0xFF14C28E)
private val ChannelCodeInvalid = Color(0xFFFF4D4F)
/**
 * The shadow padding is added around the dropdown body and then subtracted again in the popup
 * offset, so the body still lines up with the measured row while its shadow has room to draw
 * inside the popup.
 */
private val ChannelCodeDropdownShadowPadding = 16.dp
private val ChannelCodeDropdownPopupGap = 8.dp

// Outline drawn in a 622 x 560 design space with a pointer at the top right, then scaled to the actual size.
private val ChannelCodeDropdownShape = GenericShape { size, _ ->
    moveTo(16f, 17f)
    // These three segments draw the pointer: it rises from (561,17) to its tip at (577,0) and
    // falls back to (593,17), so the 17 units above y=17 hold only the pointer.
    lineTo(561f, 17f)
    lineTo(577f, 0f)
    lineTo(593f, 17f)
    lineTo(606f, 17f)
    // Each corner arc sits in a 32-unit square, which gives a 16-unit radius; a sweep of 90
    // degrees with forceMoveTo false keeps the outline one connected path.
    arcTo(
        rect = Rect(
            left = 590f,
            top = 17f,
            right = 622f,
            bottom = 49f
        ),
        startAngleDegrees = -90f,
        sweepAngleDegrees = 90f,
        forceMoveTo = false
    )
    lineTo(622f, 544f)
    arcTo(
        rect = Rect(
            left = 590f,
            top = 528f,
            right = 622f,
            bottom = 560f
        ),
        startAngleDegrees = 0f,
        sweepAngleDegrees = 90f,
        forceMoveTo = false
    )
    lineTo(16f, 560f)
    arcTo(
        rect = Rect(
            left = 0f,
            top = 528f,
            right = 32f,
            bottom = 560f
        ),
        startAngleDegrees = 90f,
        sweepAngleDegrees = 90f,
        forceMoveTo = false
    )
    lineTo(0f, 33f)
    arcTo(
        rect = Rect(
            left = 0f,
            top = 17f,
            right = 32f,
            bottom = 49f
        ),
        startAngleDegrees = 180f,
        sweepAngleDegrees = 90f,
        forceMoveTo = false
    )
    close()
    // The path is built in design units and scaled only afterwards, so the shape fits any size;
    // for a 311 x 280 box the factors are 0.5 and 0.5, and the pointer tip lands at (288.5, 0).
    val matrix = Matrix()
    matrix.scale(x = size.width / 622f, y = size.height / 560f)
    transform(matrix)
}

@Composable
fun ChannelCodeRoute(
    onBackClick: () -> Unit,
    onScanClick: () -> Unit,
    onSubmitSuccess: () -> Unit,
    scannedCode: String?,
    onScannedCodeConsumed: () -> Unit
) {
    // The cache is read on every recomposition, but only the first read counts, because the
    // remember block below captures it once.
    val cachedCode = AppConfig.channelCodeValue
    val cachedDisplayName = AppConfig.channelCodeDisplayName
    // Strings are resolved here in composable scope because the click handlers and effects that
    // show them cannot call stringResource.
    val submitSuccessToast = stringResource(R.string.channel_code_submit_success)
    val invalidToast = stringResource(R.string.channel_code_invalid)
    val disabledToast = stringResource(R.string.channel_code_disabled)
    val requiredToast = stringResource(R.string.channel_code_required)
    val submitFailedToast = stringResource(R.string.channel_code_submit_failed)
    val checkFailedToast = stringResource(R.string.channel_code_check_failed)
    val timeoutToast = stringResource(R.string.channel_code_timeout)
    val boundToast = stringResource(R.string.channel_code_bound)
    val scope = rememberCoroutineScope()
    val options = remember { mutableStateOf(emptyList<ChannelCodeOption>()) }
    // Called without a list, so this yields either null (both cached values blank) or a fallback
    // option built from the cache, which lets the field show the cached code before the network
    // list arrives.
    val selected = remember {
        mutableStateOf(
            resolveCachedSelected(
                channelCode = cachedCode,
                displayName = cachedDisplayName
            )
        )
    }
    val availability = remember { mutableStateOf(ChannelCodeAvailability()) }
    val showPicker = remember { mutableStateOf(false) }
    val isSubmitting = remember { mutableStateOf(false) }
    val isChecking = remember { mutableStateOf(false) }
    // Filled from the row's measured layout and converted to dp; while the width is still 0dp the
    // popup is not shown.
    val dropdownWidth = remember { mutableStateOf(0.dp) }
    val dropdownHeight = remember { mutableStateOf(0.dp) }
    val density = LocalDensity.current
    // Derived on each recomposition from the current block reason, so it is null whenever editing
    // is allowed; the banner, the toasts and the disabled actions all use it.
    val blockMessage = when (availability.value.blockReason) {
        ChannelCodeBlockReason.Timeout -> timeoutToast
        ChannelCodeBlockReason.Bound -> boundToast
        null -> null
    }

    // Keyed on Unit, so it runs once each time this route enters composition and is not restarted
    // by later state changes.
    LaunchedEffect(Unit) {
        try {
            val response = ApiService.getChannelCodeList()
            val result = response.toChannelCodeAvailability()
            availability.value = result
            // When editing is blocked the options are dropped, so the picker has nothing to show
            // even if the server sent codes.
            val list = if (result.canEdit) response.toChannelCodeOptions() else emptyList()
            options.value = list
            logD(
                "渠道码列表加载成功：count=${list.size}，timeout=${result.timeout}，bound=${result.bound}，codes=${list.joinToString { it.channelCode }}",
                ChannelCodeLogTag
            )
            // Replaces the selection only if it is still empty or the cached fallback, so a code
            // set by an earlier scan is kept.
            if (selected.value == null || selected.value?.id?.startsWith("cached:") == true) {
                selected.value = resolveCachedSelected(cachedCode, cachedDisplayName, list)
            }
            // Only closes the picker here and never opens it, so a picker the user opened during
            // loading stays open if the list qualifies.
            if (!shouldShowChannelCodePicker(list)) {
                showPicker.value = false
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            logE("渠道码列表加载失败：${e.message}", ChannelCodeLogTag)
            // On failure the list is emptied, but availability keeps its default value and the
            // selection keeps what it had.
            options.value = emptyList()
            showPicker.value = false
        }
    }

    // Restarts whenever scannedCode changes; a value that normalizes to null ends the effect
    // without calling onScannedCodeConsumed.
    LaunchedEffect(scannedCode) {
        val code = normalizeScannedChannelCode(scannedCode) ?: return@LaunchedEffect
        logD("渠道码页收到扫码结果：scannedCode=$code", ChannelCodeLogTag)
        showPicker.value = false
        // When editing is blocked, a scanned code is shown as the block toast and then consumed
        // without being checked, so it is never applied later.
        if (!availability.value.canEdit) {
            if (blockMessage != null) {
                ToastUtils.showShort(blockMessage)
            }
            onScannedCodeConsumed()
            return@LaunchedEffect
        }
        // Setting this flag disables submit and changes the button text to the checking label
        // until the finally block clears it.
        isChecking.value = true
        try {
            val response = ApiService.checkChannelCode(code)
            logD(
                "渠道码校验返回：status=${response.status}，message=${response.message.orEmpty()}，channelCode=${response.channelCode.orEmpty()}，promoter=${response.promoterName.orEmpty()}",
                ChannelCodeLogTag
            )
            // If the response cannot be turned into an option, a local option is built from the
            // raw code with false as its second argument, the same value the failure path below
            // uses.
            val scanned = response.toChannelCodeOption(code)
                ?: createScannedChannelCodeOption(code, false)
            if (scanned != null) {
                val matched = options.value.any { it.channelCode == scanned.channelCode }
                // The helper gets both the loaded list and the scanned option, so a scanned code
                // that is already in the list can resolve to that list entry; the matched flag is
                // computed only for the log.
                selected.value = resolveScannedChannelCodeSelection(
                    options.value,
                    scanned
                )
                logD(
                    "渠道码扫码回填：matchedList=$matched，display=${selected.value?.displayName.orEmpty()}，isValid=${selected.value?.isValid}，bindType=${selected.value?.bindType}",
                    ChannelCodeLogTag
                )
                // A disabled code is still placed in the field; the toast is the only extra signal
                // here.
                if (response.isDisabledChannelCode()) {
                    ToastUtils.showShort(disabledToast)
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A failed check still fills the field with the scanned code, built with false as its
            // second argument, so the user sees what was scanned.
            selected.value = createScannedChannelCodeOption(code, false)
            logE("渠道码校验失败：code=$code，error=${e.message}", ChannelCodeLogTag)
            ToastUtils.showShort(AuthErrorMapper.errorMessage(e, checkFailedToast))
        } finally {
            isChecking.value = false
            onScannedCodeConsumed()
        }
    }

    // Keyed on the fields the input shows, so it logs only when one of them changes and not on
    // every recomposition.
    LaunchedEffect(selected.value?.id, selected.value?.displayName, selected.value?.isValid) {
        logD(
            "渠道码输入框状态：display=${selected.value?.displayName.orEmpty()}，code=${selected.value?.channelCode.orEmpty()}，isValid=${selected.value?.isValid}",
            ChannelCodeLogTag
        )
    }

    ApplyPageSystemBars(lightBottomPageSystemBars(ChannelCodeBackground.toArgb()))
    // These insets are applied by hand: the status bar pads the top bar, and the navigation bar
    // gets its own spacer below the scrolling column.
    val statusBarTop = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    val navigationBottom = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
    val safeDrawingPadding = WindowInsets.safeDrawing.asPaddingValues()
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(ChannelCodeBackground)
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            CenteredTitleTopBar(
                title = stringResource(R.string.channel_code_title),
                modifier = Modifier.padding(top = statusBarTop),
                onBackClick = onBackClick,
                titleColor = ChannelCodeTextPrimary,
                backgroundColor = ChannelCodeBackground,
            )
            // Padding comes before widthIn, so on wide screens the content is capped at 420dp and
            // centered, and on narrow screens it keeps a 16dp margin on each side.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp)
                    .widthIn(max = 420.dp)
                    .align(Alignment.CenterHorizontally)
            ) {
                Spacer(modifier = Modifier.height(18.dp))
                Text(
                    text = stringResource(R.string.channel_code_select_prompt),
                    color = ChannelCodeTextPrimary,
                    fontSize = 18.sp,
                    lineHeight = 26.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Spacer(modifier = Modifier.height(12.dp))
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(Color.White)
                        .padding(horizontal = 16.dp, vertical = 16.dp)
                ) {
                    Text(
                        text = stringResource(R.string.channel_code_carried),
                        color = Color(0xFF333333),
                        fontSize = 16.sp,
                        lineHeight = 24.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Spacer(modifier = Modifier.height(12.dp))
                    // IntrinsicSize.Min gives the row the picker field's height, which lets the
                    // scan button's fillMaxHeight match it.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(IntrinsicSize.Min)
                            .onGloballyPositioned {
                                // Runs after every layout pass, so the popup's width and offset
                                // follow the row whenever it is resized.
                                dropdownWidth.value = with(density) { it.size.width.toDp() }
                                dropdownHeight.value = with(density) { it.size.height.toDp() }
                            },
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Box(modifier = Modifier.weight(1f)) {
                            ChannelCodePickerField(
                                value = selected.value?.displayName.orEmpty(),
                                placeholder = stringResource(R.string.channel_code_pick_placeholder),
                                onClick = {
                                    if (!availability.value.canEdit) {
                                        if (blockMessage != null) {
                                            ToastUtils.showShort(blockMessage)
                                        }
                                        showPicker.value = false
                                    } else {
                                        // Toggles the popup, but only when the helper accepts the
                                        // current options; otherwise a tap leaves it closed.
                                        showPicker.value =
                                            shouldShowChannelCodePicker(options.value) && showPicker.value.not()
                                    }
                                }
                            )
                            if (
                                showPicker.value &&
                                shouldShowChannelCodePicker(options.value) &&
                                dropdownWidth.value > 0.dp
                            ) {
                                // The offset is relative to the weighted box; for a 52dp row, y =
                                // 52 + 8 - 16 = 44dp, and after the dropdown's own 16dp padding
                                // the body starts 60dp down, leaving an 8dp gap under the row.
                                Popup(
                                    alignment = Alignment.TopStart,
                                    offset = IntOffset(
                                        x = with(density) { -ChannelCodeDropdownShadowPadding.roundToPx() },
                                        y = with(density) {
                                            (dropdownHeight.value + ChannelCodeDropdownPopupGap -
                                                ChannelCodeDropdownShadowPadding).roundToPx()
                                        }
                                    ),
                                    onDismissRequest = { showPicker.value = false },
                                    properties = PopupProperties(
                                        focusable = true,
                                        dismissOnBackPress = true,
                                        dismissOnClickOutside = true
                                    )
                                ) {
                                    // The width comes from the whole row, scan button included, so
                                    // the dropdown spans the full row and not just the picker
                                    // field.
                                    ChannelCodeDropdown(
                                        width = dropdownWidth.value,
                                        selected = selected.value,
                                        options = options.value,
                                        onSelected = {
                                            selected.value = it
                                            showPicker.value = false
                                        }
                                    )
                                }
                            }
                        }
                        Spacer(modifier = Modifier.width(12.dp))
                        // enabled only changes the color; taps are still handled, so a blocked
                        // user gets the block toast.
                        ChannelCodeScanButton(
                            modifier = Modifier.fillMaxHeight(),
                            enabled = availability.value.canEdit,
                            onClick = {
                                if (!availability.value.canEdit) {
                                    if (blockMessage != null) {
                                        ToastUtils.showShort(blockMessage)
                                    }
                                } else {
                                    showPicker.value = false
                                    onScanClick()
                                }
                            }
                        )
                    }
                    Spacer(modifier = Modifier.height(14.dp))
                    // The status row appears only once something is selected, and it shows that
                    // option's isValid flag.
                    selected.value?.let { option ->
                        ChannelCodeStatusRow(isValid = option.isValid)
                        Spacer(modifier = Modifier.height(10.dp))
                    }
                    Text(
                        text = stringResource(R.string.channel_code_hint),
                        color = ChannelCodeTextSecondary,
                        fontSize = 13.sp,
                        lineHeight = 18.sp,
                    )
                }
                Spacer(modifier = Modifier.height(14.dp))
                // While editing is blocked the banner gives the block reason; otherwise it shows
                // the submit rule.
                ChannelCodeInfoBanner(text = blockMessage ?: stringResource(R.string.channel_code_submit_rule))
                Spacer(modifier = Modifier.height(22.dp))
                // Checking outranks submitting, so during a scan check the button shows the
                // checking label even if a submit flag is also set.
                val submitText = when {
                    isChecking.value -> stringResource(R.string.channel_code_checking)
                    isSubmitting.value -> stringResource(R.string.channel_code_submitting)
                    else -> stringResource(R.string.channel_code_submit)
                }
                // Submit is allowed only while editing is allowed, the selection maps to a
                // submittable code, and no submit or check is running.
                ChannelCodeSubmitButton(
                    enabled = availability.value.canEdit &&
                        selected.value?.toSubmitChannelCode() != null &&
                        isSubmitting.value.not() &&
                        isChecking.value.not(),
                    text = submitText,
                    onClick = {
                        if (!availability.value.canEdit) {
                            if (blockMessage != null) {
                                ToastUtils.showShort(blockMessage)
                            }
                            return@ChannelCodeSubmitButton
                        }
                        val submitCode = selected.value?.toSubmitChannelCode()
                        if (submitCode == null) {
                            ToastUtils.showShort(
                                if (selected.value == null) requiredToast
                                else invalidToast
                            )
                            return@ChannelCodeSubmitButton
                        }
                        if (isSubmitting.value) {
                            return@ChannelCodeSubmitButton
                        }
                        isSubmitting.value = true
                        scope.launch {
                            channelCodeSubmit(
                                channelCode = submitCode,
                                invalidChannelCodeToastText = invalidToast,
                                submitSuccessToastText = submitSuccessToast,
                                onSubmitSuccess = onSubmitSuccess,
                                submitFailedToastText = submitFailedToast,
                                selectedChannelCodeOption = selected,
                                channelCodeSubmitting = isSubmitting
                            )
                        }
                    }
                )
                // Extra bottom space lets the last content scroll clear of the screen's bottom
                // inset.
                Spacer(modifier = Modifier.height(48.dp + safeDrawingPadding.calculateBottomPadding()))
            }
            Spacer(modifier = Modifier.height(navigationBottom))
        }
    }
}

@Composable
private fun ChannelCodePickerField(value: String, placeholder: String, onClick: () -> Unit) {
    // clip comes before background and border, so the fill and the 1.367dp outline both follow the
    // 8dp rounded corners.
    Row(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(ChannelCodeFieldBackground)
            .border(
                width = 1.367.dp,
                color = ChannelCodeFieldBorder,
                shape = RoundedCornerShape(8.dp)
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp)
    ) {
        // A blank value shows the placeholder in the secondary color, so a value of only spaces
        // also counts as empty.
        Text(
            text = value.ifBlank { placeholder },
            color = if (value.isBlank()) ChannelCodeTextSecondary else ChannelCodeTextPrimary,
            fontSize = 14.sp,
            lineHeight = 26.sp,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f)
        )
        // The chevron is rotated a quarter turn clockwise, so a right-pointing arrow points down
        // toward the dropdown.
        Image(
            painter = painterResource(id = R.drawable.activity_registration_chevron_right),
            contentDescription = null,
            contentScale = ContentScale.Fit,
            modifier = Modifier
                .size(9.dp, 16.dp)
                .rotate(90f)
        )
    }
}

@Composable
private fun ChannelCodeDropdown(
    width: Dp,
    selected: ChannelCodeOption?,
    options: List<ChannelCodeOption>,
    onSelected: (ChannelCodeOption) -> Unit
) {
    // Example: with 3 options the list is 162dp tall, the box is 162 x 560/543 ≈ 167.07dp, and the
    // top inset is about 5.07dp; with 8 options only 5 count, so the list is 270dp and about
    // 8.45dp is left for the pointer.
    val itemHeight = 54.dp
    val visibleCount = options.size.coerceAtMost(ChannelCodeDropdownMaxVisibleCount)
    val listHeight = itemHeight * visibleCount
    // The background image is 560 units tall, of which 543 hold the list below the pointer.
    val dropdownHeight = listHeight * (560f / 543f)
    val topInset = dropdownHeight - listHeight

    // This padding gives the shadow room inside the popup; the caller's negative x offset cancels
    // it.
    Box(
        modifier = Modifier.padding(ChannelCodeDropdownShadowPadding)
    ) {
        // The shadow and border use the same pointer shape as the background image, so their
        // outline follows the pointer and rounded corners.
        Box(
            modifier = Modifier
                .width(width)
                .height(dropdownHeight)
                .dropShadow(
                    shape = ChannelCodeDropdownShape,
                    shadow = Shadow(
                        radius = 10.dp,
                        spread = 1.dp,
                        color = Color(0x38000000),
                        offset = DpOffset(x = 0.dp, y = 3.dp)
                    )
                )
                .border(
                    width = 0.5.dp,
                    color = Color(0x24000000),
                    shape = ChannelCodeDropdownShape
                )
        ) {
            // FillBounds stretches the image to the computed box, which keeps its pointer area in
            // the same ratio as the inset worked out above.
            Image(
                painter = painterResource(id = R.drawable.profile_community_dropdown_bg),
                contentDescription = null,
                contentScale = ContentScale.FillBounds,
                modifier = Modifier.fillMaxSize()
            )
            // The column starts below the pointer inset and is fixed at the visible list height,
            // so lists longer than five rows scroll inside it.
            Column(
                modifier = Modifier
                    .padding(top = topInset)
                    .fillMaxWidth()
                    .height(listHeight)
                    .clip(RoundedCornerShape(8.dp))
                    .verticalScroll(rememberScrollState())
            ) {
                options.forEach { option ->
                    val isSelected = option.id == selected?.id
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(itemHeight)
                            .background(
                                if (isSelected) Color(0xFFFFFBF2)
                                else Color.Transparent
                            )
                            .clickable { onSelected(option) }
                            .padding(horizontal = 18.dp),
                        contentAlignment = Alignment.CenterStart
                    ) {
                        Text(
                            text = option.displayName,
                            color = if (isSelected) ChannelCodeOrange else ChannelCodeTextPrimary,
                            fontSize = 18.sp,
                            lineHeight = 26.sp,
                            fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun ChannelCodeScanButton(
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onClick: () -> Unit
) {
    Box(
        contentAlignment = Alignment.Center,
        modifier = modifier
            .width(80.dp)
            .heightIn(min = 52.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(if (enabled) ChannelCodeOrange else ChannelCodeSubmitDisabled)
            .clickable(onClick = onClick)
    ) {
        Text(
            text = stringResource(R.string.channel_code_scan),
            color = Color.White,
            fontSize = 16.sp,
            lineHeight = 24.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

@Composable
private fun ChannelCodeStatusRow(isValid: Boolean) {
    // One flag picks the icon, the color and the text together, so the three always agree.
    val color = if (isValid) ChannelCodeValid else ChannelCodeInvalid
    val text = if (isValid) stringResource(R.string.channel_code_valid)
    else stringResource(R.string.channel_code_invalid)
    Row(verticalAlignment = Alignment.CenterVertically) {
        Image(
            painter = painterResource(
                id = if (isValid) R.drawable.ic_channel_code_valid
                else R.drawable.ic_channel_code_invalid
            ),
            contentDescription = null,
            contentScale = ContentScale.Fit,
            modifier = Modifier.size(18.dp)
        )
        Spacer(modifier = Modifier.width(8.dp))
        Text(
            text = text,
            color = color,
            fontSize = 14.sp,
            lineHeight = 20.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

@Composable
private fun ChannelCodeInfoBanner(text: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(ChannelCodeInfoBackground)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Image(
            painter = painterResource(id = R.drawable.ic_channel_code_info),
            contentDescription = null,
            contentScale = ContentScale.Fit,
            modifier = Modifier.size(18.dp)
        )
        Spacer(modifier = Modifier.width(8.dp))
        Text(
            text = text,
            color = ChannelCodeInfoText,
            fontSize = 14.sp,
            lineHeight = 20.sp,
        )
    }
}

@Composable
private fun ChannelCodeSubmitButton(
    enabled: Boolean,
    text: String,
    onClick: () -> Unit
) {
    // The 36dp corner radius is more than half of the 56dp height, so the ends are fully round.
    Box(
        contentAlignment = Alignment.Center,
        modifier = Modifier
            .fillMaxWidth()
            .height(56.dp)
            .clip(RoundedCornerShape(36.dp))
            .background(
                if (enabled) Brush.horizontalGradient(
                    colors = listOf(ChannelCodeOrangeLight, ChannelCodeOrange)
                ) else Brush.horizontalGradient(
                    colors = listOf(ChannelCodeSubmitDisabled, ChannelCodeSubmitDisabled)
                )
            )
            .clickable(enabled = enabled, onClick = onClick)
    ) {
        Text(
            text = text,
            color = Color.White,
            fontSize = 18.sp,
            lineHeight = 27.sp,
            letterSpacing = 0.36.sp
        )
    }
}

/**
 * Either cached value can stand in for the other; for code "" and name "A" the fallback has id
 * "cached:A", channelCode "A" and displayName "A", marked valid.
 */
private fun resolveCachedSelected(
    channelCode: String?,
    displayName: String?,
    list: List<ChannelCodeOption> = emptyList()
): ChannelCodeOption? {
    // Trimming first means values made only of whitespace count as blank, so they give null and
    // never a fallback option.
    val cachedCode = channelCode?.trim().orEmpty()
    val cachedName = displayName?.trim().orEmpty()
    if (cachedCode.isBlank() && cachedName.isBlank()) {
        return null
    }
    // A list entry matches if its settings text equals the cached name or its code equals the
    // cached code; the first match wins, and the fallback is built only when none matches.
    return list.firstOrNull { option ->
        option.toSettingsChannelCodeText() == cachedName ||
            option.channelCode == cachedCode
    } ?: ChannelCodeOption(
        id = "cached:${cachedCode.ifBlank { cachedName }}",
        channelCode = cachedCode.ifBlank { cachedName },
        displayName = cachedName.ifBlank { cachedCode },
        isValid = true,
        bindType = 0
    )
}

/**
 * Renders the page with no scanned code and no-op callbacks.
 */
@Preview(showBackground = true)
@Composable
private fun ChannelCodePreview() {
    ChannelCodeRoute(
        onBackClick = {},
        onScanClick = {},
        onSubmitSuccess = {},
        scannedCode = null,
        onScannedCodeConsumed = {}
    )
}
