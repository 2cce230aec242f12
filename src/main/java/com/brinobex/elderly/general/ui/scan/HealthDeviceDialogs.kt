/*
 * Shows a dialog asking the user to confirm use of a scanned health measurement device, or telling
 * them the device is already in use, depending on a HealthDeviceDialogState. HealthDeviceDialog
 * hosts a full-width Dialog window and passes everything on to HealthDeviceDialogContent, which
 * picks the icon, texts, info panel and buttons. Those pieces sit inside DeviceDialogFrame, which
 * supplies the card, scrolling and close button. The isSubmitting flag runs through every layer:
 * while it is true, the dialog cannot be dismissed from outside, and the close, cancel and confirm
 * controls stop responding. The previews render the content without a Dialog window, over a dimmed
 * backdrop.
 */
package com.brinobex.elderly.general.ui.scan

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.brinobex.elderly.general.R
import com.brinobex.elderly.general.ui.common.ComponentPreviews
import com.brinobex.elderly.general.ui.common.FontScalePreviews
import com.brinobex.elderly.general.ui.theme.ElderlyGeneralTheme

@Composable
internal fun HealthDeviceDialog(
    state: HealthDeviceDialogState,
    deviceName: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    isSubmitting: Boolean = false,
) {
    // Outside taps and back presses go through this wrapper, so they are ignored while a
    // submission is running. It is keyed on both inputs so that it is rebuilt when either changes;
    // without the keys it would keep a stale isSubmitting or callback.
    val dismissDialog = remember(isSubmitting, onDismiss) {
        {
            if (!isSubmitting) {
                onDismiss()
            }
        }
    }
    // Turning off the platform default width lets DeviceDialogFrame set the width itself: at most
    // 302dp, with a 24dp margin on each side.
    Dialog(
        onDismissRequest = dismissDialog,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // The content receives the raw onDismiss; it blocks dismissal during submission by
        // disabling its own controls instead.
        HealthDeviceDialogContent(
            state = state,
            deviceName = deviceName,
            onConfirm = onConfirm,
            onDismiss = onDismiss,
            isSubmitting = isSubmitting,
        )
    }
}

@Composable
internal fun HealthDeviceDialogContent(
    state: HealthDeviceDialogState,
    deviceName: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    isSubmitting: Boolean = false,
) {
    // Only InUse counts as busy; every other state renders the confirm layout.
    val isBusy = state == HealthDeviceDialogState.InUse
    DeviceDialogFrame(
        minHeight = if (isBusy) 429.dp else 414.dp,
        topPadding = if (isBusy) 32.dp else 26.dp,
        onDismiss = onDismiss,
        closeEnabled = !isSubmitting,
    ) {
        DeviceDialogIcon(
            if (isBusy) R.drawable.health_device_busy else R.drawable.health_device_confirm,
        )
        Text(
            text = stringResource(if (isBusy) R.string.health_device_busy_title else R.string.health_device_confirm_title),
            modifier = Modifier.fillMaxWidth().padding(top = if (isBusy) 24.dp else 20.dp),
            color = DeviceDialogText,
            fontSize = 20.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
            lineHeight = if (isBusy) 30.sp else 28.sp,
        )
        // Surrounding whitespace is dropped, and an empty or whitespace-only name falls back to
        // the generic label, so " X " shows "X" and "  " shows the generic name.
        val trimmedDeviceName = deviceName.trim()
        val displayDeviceName = trimmedDeviceName.ifBlank {
            stringResource(R.string.health_device_name_generic)
        }
        // These strings are resolved here because the buildAnnotatedString builder is not a
        // composable lambda, so stringResource cannot be called inside it.
        val confirmPrefix = stringResource(R.string.health_device_recognized_prefix)
        val confirmSuffix = stringResource(R.string.health_device_recognized_suffix)
        // The device name is passed as a format argument to the busy message rather than being
        // styled separately.
        val busyMessage = stringResource(R.string.health_device_busy_message, displayDeviceName)
        val message = if (isBusy) {
            buildAnnotatedString {
                append(busyMessage)
            }
        } else {
            // In the confirm case the name sits between the prefix and suffix, in green and
            // semibold, while the rest of the sentence keeps the secondary colour.
            buildAnnotatedString {
                append(confirmPrefix)
                withStyle(
                    SpanStyle(
                        color = DeviceDialogGreen,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold,
                    ),
                ) {
                    append(displayDeviceName)
                }
                append(confirmSuffix)
            }
        }
        Text(
            text = message,
            modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
            color = DeviceDialogSecondaryText,
            fontSize = 14.sp,
            textAlign = TextAlign.Center,
            lineHeight = 24.sp,
        )
        // The info panel has two colour and spacing sets; isInUse selects the busy set.
        DeviceDialogInfo(
            icon = if (isBusy) R.drawable.health_device_info_busy else R.drawable.health_device_info_confirm,
            title = stringResource(if (isBusy) R.string.health_device_alternative_title else R.string.health_device_after_measurement_title),
            message = stringResource(if (isBusy) R.string.health_device_alternative_message else R.string.health_device_after_measurement_message),
            backgroundColor = Color(if (isBusy) 0xFFFFF8ED else 0xFFF1FBF8),
            borderColor = Color(if (isBusy) 0x14F59E0B else 0x1418B88A),
            titleColor = if (isBusy) Color(0xFFA66B20) else DeviceDialogText,
            textColor = if (isBusy) Color(0xFFC48A10) else DeviceDialogSecondaryText,
            isInUse = isBusy,
            modifier = Modifier.padding(top = if (isBusy) 24.dp else 20.dp),
        )

        if (isBusy) {
            DeviceDialogButton(
                text = stringResource(R.string.health_device_acknowledge),
                onClick = onDismiss,
                brush = DeviceBusyButtonGradient,
                modifier = Modifier.fillMaxWidth().padding(top = 24.dp),
            )
        } else {
            // IntrinsicSize.Min combined with fillMaxHeight on each child gives both buttons the
            // height of the taller one when a label wraps at large font scales.
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 20.dp).height(IntrinsicSize.Min),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The weights split the row width 99:141. At the maximum card width, 302 minus 48
                // of padding minus 12 of spacing leaves 242dp, which gives exactly 99dp and 141dp.
                DeviceDialogButton(
                    text = stringResource(R.string.health_device_cancel),
                    onClick = onDismiss,
                    brush = SolidColor(Color(0xFFF5F7FA)),
                    modifier = Modifier.weight(99f).fillMaxHeight(),
                    textColor = DeviceDialogSecondaryText,
                    fontWeight = FontWeight.Medium,
                    enabled = !isSubmitting,
                )
                // While submitting, the label changes to the occupying text and the button stops
                // accepting clicks, so the confirm action cannot be sent twice.
                DeviceDialogButton(
                    text = stringResource(if (isSubmitting) R.string.health_device_occupying_button else R.string.health_device_start),
                    onClick = onConfirm,
                    brush = SolidColor(DeviceDialogGreen),
                    modifier = Modifier.weight(141f).fillMaxHeight(),
                    enabled = !isSubmitting,
                )
            }
        }
    }
}

@Composable
private fun DeviceDialogFrame(
    minHeight: Dp,
    topPadding: Dp,
    onDismiss: () -> Unit,
    closeEnabled: Boolean,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The outer box fills the window width and centres the card, so the 24dp padding is the
    // minimum gap to the screen edges.
    Box(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The order of modifiers matters here. The shadow is drawn before clipping so it is not
        // cut off, and clipping comes before the background and border so both follow the 16dp
        // rounded corners.
        Box(
            modifier = Modifier
                .widthIn(max = DeviceDialogWidth)
                .fillMaxWidth()
                .heightIn(min = minHeight)
                .shadow(8.dp, DeviceDialogShape)
                .clip(DeviceDialogShape)
                .background(Color.White.copy(alpha = 0.98f))
                .border(0.65.dp, Color.White.copy(alpha = 0.86f), DeviceDialogShape),
            contentAlignment = Alignment.TopStart,
        ) {
            // Turning off font padding for every Text in the content keeps the line heights given
            // in sp as the real spacing.
            ProvideTextStyle(
                TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false)),
            ) {
                // The column scrolls, so tall content at large font scales stays reachable instead
                // of being cut off. The minimum height only sets a floor.
                Column(
                    modifier = Modifier
                        .verticalScroll(rememberScrollState())
                        .padding(start = 24.dp, top = topPadding, end = 24.dp, bottom = 24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    content = content,
                )
            }
            // The close button is declared after the column, so it draws above the content at the
            // top-right corner. It shares onDismiss with the cancel button.
            ScanDialogCloseButton(
                onClick = onDismiss,
                modifier = Modifier.align(Alignment.TopEnd).padding(top = 10.dp, end = 10.dp),
                enabled = closeEnabled,
            )
        }
    }
}

@Composable
private fun DeviceDialogIcon(icon: Int) {
    // The image is drawn at 112dp inside a 72dp slot. requiredSize ignores the parent's
    // constraints, so the artwork overflows by 20dp on each side while taking up only 72dp of
    // layout space.
    Box(
        modifier = Modifier.size(72.dp),
        contentAlignment = Alignment.Center,
    ) {
        Image(
            painter = painterResource(icon),
            contentDescription = null,
            modifier = Modifier.requiredSize(112.dp),
        )
    }
}

@Composable
private fun DeviceDialogInfo(
    icon: Int,
    title: String,
    message: String,
    backgroundColor: Color,
    borderColor: Color,
    titleColor: Color,
    textColor: Color,
    isInUse: Boolean,
    modifier: Modifier = Modifier,
) {
    val shape = RoundedCornerShape(8.dp)
    // The padding comes after the border, so the border outlines the whole panel and the padding
    // only insets the icon and text.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = if (isInUse) 86.dp else 76.dp)
            .clip(shape)
            .background(backgroundColor)
            .border(0.65.dp, borderColor, shape)
            .padding(horizontal = 10.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The 1dp top offset lines the 24dp icon up with the first line of the title.
        Image(
            painter = painterResource(icon),
            contentDescription = null,
            modifier = Modifier.padding(top = 1.dp).size(24.dp),
        )
        // The weight gives the text column all the width left after the 24dp icon and the 10dp
        // gap, so long messages wrap instead of pushing the icon out.
        Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
            Text(
                text = title,
                color = titleColor,
                fontSize = 14.sp,
                fontWeight = if (isInUse) FontWeight.Medium else FontWeight.SemiBold,
                lineHeight = if (isInUse) 19.sp else 20.sp,
            )
            Text(
                text = message,
                modifier = Modifier.padding(top = if (isInUse) 2.dp else 3.dp),
                color = textColor,
                fontSize = 13.sp,
                lineHeight = if (isInUse) 18.sp else 19.sp,
            )
        }
    }
}

@Composable
private fun DeviceDialogButton(
    text: String,
    onClick: () -> Unit,
    brush: Brush,
    modifier: Modifier = Modifier,
    textColor: Color = Color.White,
    fontWeight: FontWeight = FontWeight.SemiBold,
    enabled: Boolean = true,
) {
    // Clipping before background and clickable keeps both the fill and the press ripple inside the
    // rounded corners. Padding applied after clickable keeps the padded area touchable, and the
    // minimum height of 48dp holds even when the text is short.
    Box(
        modifier = modifier
            .heightIn(min = 48.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(brush)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = 6.dp, vertical = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            color = textColor,
            fontSize = 14.sp,
            fontWeight = fontWeight,
            textAlign = TextAlign.Center,
            lineHeight = 22.sp,
        )
    }
}

/**
 * Card metrics and colours shared by the dialog pieces above.
 */
private val DeviceDialogWidth = 302.dp
private val DeviceDialogShape = RoundedCornerShape(16.dp)
private val DeviceDialogGreen = Color(0xFF20B99A)
private val DeviceDialogText = Color(0xFF17324D)
private val DeviceDialogSecondaryText = Color(0xFF60758A)
/**
 * The gradient runs left to right across the acknowledge button in the busy state.
 */
private val DeviceBusyButtonGradient = Brush.horizontalGradient(
    colors = listOf(Color(0xFFFFCE5C), Color(0xFFFFA81D)),
)

@ComponentPreviews
@Composable
private fun ConfirmMeasurementDevicePreview() {
    DeviceDialogPreview {
        HealthDeviceDialogContent(
            state = HealthDeviceDialogState.Confirm,
            deviceName = "远红外额温枪",
            onConfirm = {},
            onDismiss = {},
        )
    }
}

@ComponentPreviews
@Composable
private fun MeasurementDeviceInUsePreview() {
    DeviceDialogPreview {
        HealthDeviceDialogContent(
            state = HealthDeviceDialogState.InUse,
            deviceName = "远红外额温枪",
            onConfirm = {},
            onDismiss = {},
        )
    }
}

@FontScalePreviews
@Composable
private fun ConfirmMeasurementDeviceLargeFontPreview() {
    DeviceDialogPreview {
        HealthDeviceDialogContent(
            state = HealthDeviceDialogState.Confirm,
            deviceName = "远红外额温枪",
            onConfirm = {},
            onDismiss = {},
        )
    }
}

@FontScalePreviews
@Composable
private fun MeasurementDeviceInUseLargeFontPreview() {
    DeviceDialogPreview {
        HealthDeviceDialogContent(
            state = HealthDeviceDialogState.InUse,
            deviceName = "远红外额温枪",
            onConfirm = {},
            onDismiss = {},
        )
    }
}

@Composable
private fun DeviceDialogPreview(content: @Composable () -> Unit) {
    ElderlyGeneralTheme {
        Box(
            modifier = Modifier.fillMaxSize().background(Color(0x80000000)),
            contentAlignment = Alignment.Center,
        ) {
            content()
        }
    }
}
