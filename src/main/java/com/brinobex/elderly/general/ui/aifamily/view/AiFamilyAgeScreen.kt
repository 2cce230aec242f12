/*
 * Lets the user pick an age from 1 to 120 on a vertical wheel during AI family creation, then
 * submits it before moving on. AiFamilyAgeRoute holds the saved age and the view-model wiring.
 * AiFamilyAgeScreen lays out the page, and AiFamilyAgeWheel turns drags and taps into age changes.
 * The wheel keeps a float center position measured in row indices: drags move it directly, and
 * springs animate it toward whole numbers. drawAgeWheel reads that same state to place, size and
 * fade each number. A new age only takes effect through onAgeSelected; the wheel's keyed effect
 * then animates to the new index.
 */
package com.brinobex.elderly.general.ui.aifamily.view

import androidx.compose.animation.core.animate
import androidx.compose.animation.core.spring
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.blankj.utilcode.util.ToastUtils
import com.brinobex.elderly.general.R
import com.brinobex.elderly.general.app.AiFamilyCreationStore
import com.brinobex.elderly.general.ui.aifamily.component.AiFamilyActionButton
import com.brinobex.elderly.general.ui.aifamily.component.AiFamilyContactLink
import com.brinobex.elderly.general.ui.aifamily.component.AiFamilyPageTitle
import com.brinobex.elderly.general.ui.aifamily.logic.AiFamilyCreationViewModel
import com.brinobex.elderly.general.ui.aifamily.logic.initialAgeFor
import com.brinobex.elderly.general.ui.common.ApplyPageSystemBars
import com.brinobex.elderly.general.ui.common.lightBottomPageSystemBars
import com.brinobex.elderly.general.ui.theme.ElderlyGeneralTheme
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.roundToInt
import kotlin.math.sign
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Total height of the wheel; its vertical middle is where the selected row is drawn.
 */
private val AiFamilyAgePickerHeight = 332.dp

/**
 * Height of the highlighted band drawn behind the centered row.
 */
private val AiFamilyAgePickerSelectionHeight = 116.dp

/**
 * Spacing between the center row and each immediate neighbour, and also the drag distance that
 * moves the wheel by exactly one age.
 */
private val AiFamilyAgePickerNearDistance = 82.5.dp

/**
 * Spacing added per row beyond the first neighbour; it is smaller than the near distance, so outer
 * rows bunch closer together.
 */
private val AiFamilyAgePickerFarStep = 51.5.dp

private val AiFamilyAgePickerSelectionColor = Color(0xFFFFE0BF)

/**
 * Text colors are blended by distance from the center: selected at the center, near at one row
 * away, far at two rows, fading to transparent by three.
 */
private val AiFamilyAgePickerSelectedText = Color(0xFF873D19)

private val AiFamilyAgePickerNearText = Color(0xFF9D8776)

private val AiFamilyAgePickerFarText = Color(0xFFC4B8AD)

private val AiFamilyAgeButtonBrush = Brush.horizontalGradient(listOf(Color(0xFFFFB966), Color(0xFFFF8844)))

private val AiFamilyAgeTitleColor = Color(0xFF1E1E1E)

private val AiFamilyAgeSecondaryText = Color(0xFF6E6C6A)

private val AiFamilyAgeLinkColor = Color(0xFF0073FF)

/**
 * Inclusive age bounds; wheel index 0 is age 1 and index 119 is age 120, so age equals index plus
 * one throughout.
 */
private const val AiFamilyMinAge = 1

private const val AiFamilyMaxAge = 120

private const val AiFamilyDefaultAge = 40

@Composable
fun AiFamilyAgeRoute(
    onBackClick: () -> Unit,
    onCloseClick: () -> Unit,
    onContactClick: () -> Unit,
    onAvatarReady: (String) -> Unit,
    onNextClick: (Int) -> Unit
) {
    ApplyPageSystemBars(lightBottomPageSystemBars(Color.White.toArgb()))
    val viewModel: AiFamilyCreationViewModel = viewModel()
    val state by viewModel.state.collectAsStateWithLifecycle()
    // Saved across configuration changes. The first value is the stored age if there is one,
    // otherwise a default derived from the stored relation.
    var age by rememberSaveable {
        mutableIntStateOf(AiFamilyCreationStore.loadAge() ?: initialAgeFor(AiFamilyCreationStore.loadRelation()))
    }
    // Runs whenever the message changes. A null message shows nothing, and each non-null one is
    // toasted once and then handed back through consumeMessage.
    LaunchedEffect(state.message) {
        state.message?.let { message ->
            ToastUtils.showShort(message)
            viewModel.consumeMessage()
        }
    }
    AiFamilyAgeScreen(
        selectedAge = age,
        submitting = state.submitting,
        onAgeSelected = { age = it },
        onBackClick = onBackClick,
        onCloseClick = onCloseClick,
        onContactClick = onContactClick,
        onNextClick = {
            viewModel.submitAge(age) {
                // The avatar check starts only from submitAge's callback. checkAvatarGenerated
                // receives both onAvatarReady and a lambda that forwards the current age to
                // onNextClick.
                viewModel.checkAvatarGenerated(onAvatarReady) { onNextClick(age) }
            }
        }
    )
}

@Composable
fun AiFamilyAgeScreen(
    selectedAge: Int,
    submitting: Boolean,
    onAgeSelected: (Int) -> Unit,
    onBackClick: () -> Unit,
    onCloseClick: () -> Unit,
    onContactClick: () -> Unit,
    onNextClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Stateless layout: a cropped background image sits behind the header, title, wheel, button
    // and contact link.
    Box(modifier = modifier.fillMaxSize().background(Color.White)) {
        Image(
            painter = painterResource(id = R.drawable.ic_afb_bg),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )
        Column(modifier = Modifier.fillMaxSize().statusBarsPadding(), verticalArrangement = Arrangement.Top) {
            AiFamilyCreationHeader(onBackClick = onBackClick, onCloseClick = onCloseClick, showBackButton = true)
            Column(modifier = Modifier.fillMaxSize().padding(top = 16.dp), verticalArrangement = Arrangement.Top) {
                AiFamilyPageTitle(
                    titleRes = R.string.afb_age_title,
                    stepRes = R.string.afb_age_step
                )
                // This box takes whatever height is left after the title, button and link, and the
                // fixed-height wheel is centered within it.
                Box(modifier = Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
                    AiFamilyAgeWheel(
                        selectedAge = selectedAge,
                        onAgeSelected = onAgeSelected
                    )
                }
                // Disabled while submitting is true, so repeated taps cannot start a second
                // submission while one is in progress.
                AiFamilyActionButton(
                    text = stringResource(id = R.string.afb_creation_next),
                    background = AiFamilyAgeButtonBrush,
                    textColor = Color.White,
                    onClick = onNextClick,
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp),
                    enabled = !submitting
                )
                Spacer(modifier = Modifier.height(12.dp))
                AiFamilyContactLink(onClick = onContactClick)
            }
        }
    }
}

@Composable
private fun AiFamilyAgeWheel(
    selectedAge: Int,
    onAgeSelected: (Int) -> Unit
) {
    // Out-of-range input is clamped before indexing, so the wheel always targets a valid row; for
    // example, a stored 0 becomes index 0.
    val clampedAge = selectedAge.coerceIn(AiFamilyMinAge, AiFamilyMaxAge)
    val selectedIndex = clampedAge - AiFamilyMinAge
    // Fractional row index at the vertical center: 39.0 centers age 40, and 39.5 sits halfway
    // between 40 and 41. It is remembered without a key, so only its first value comes from
    // selectedIndex; later changes arrive through animation.
    val centerPosition = remember { mutableFloatStateOf(selectedIndex.toFloat()) }
    // Holds the one running spring so that a new drag, settle or selection can cancel it before
    // writing centerPosition itself.
    val animationJob = remember { mutableStateOf<Job?>(null) }
    val scope = rememberCoroutineScope()
    val hapticFeedback = LocalHapticFeedback.current
    val density = LocalDensity.current
    val nearDistancePx = with(density) { AiFamilyAgePickerNearDistance.toPx() }
    val pickerContentDescription = stringResource(R.string.afb_age_picker)
    val selectedAgeDescription = stringResource(R.string.afb_age_selected, selectedAge)
    // When the selected index changes (from a tap, a settle or the caller), this springs from
    // wherever the wheel is to the new row. After a settle the position is already there, so
    // nothing visibly moves. Damping 1 means the spring does not overshoot.
    LaunchedEffect(selectedIndex) {
        animationJob.value?.cancel()
        animationJob.value = launch {
            animate(
                initialValue = centerPosition.floatValue,
                targetValue = selectedIndex.toFloat(),
                animationSpec = spring(dampingRatio = 1f, stiffness = 400f)
            ) { value, _ ->
                centerPosition.floatValue = value
            }
        }
    }
    val textMeasurer = rememberTextMeasurer()
    val pickerModifier = Modifier
        .fillMaxWidth()
        .padding(horizontal = 23.dp)
        .height(AiFamilyAgePickerHeight)
        .semantics {
            contentDescription = pickerContentDescription
            stateDescription = selectedAgeDescription
        }

    // The gesture block is keyed on selectedAge so its handlers are rebuilt with the current age.
    // settleSelection compares against that age to decide whether to report a change.
    Box(
        modifier = pickerModifier
            .pointerInput(nearDistancePx, selectedAge) {
                // One near-distance of drag moves the wheel by one age.
                detectVerticalDragGestures(
                    onDragStart = { animationJob.value?.cancel() },
                    onDragEnd = {
                        settleSelection(scope, centerPosition, animationJob, selectedAge, hapticFeedback, onAgeSelected)
                    },
                    onDragCancel = {
                        settleSelection(scope, centerPosition, animationJob, selectedAge, hapticFeedback, onAgeSelected)
                    }
                ) { change, dragAmount ->
                    change.consume()
                    // Dragging down gives a positive amount and lowers the position, bringing
                    // smaller ages toward the center. For example, a 165dp downward drag moves the
                    // position from 39.0 to 37.0.
                    centerPosition.floatValue -= dragAmount / nearDistancePx
                }
            }
    ) {
        // Drawn before the Canvas so the numbers paint on top of the highlight band.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(AiFamilyAgePickerSelectionHeight)
                .align(Alignment.Center)
                .background(AiFamilyAgePickerSelectionColor, RoundedCornerShape(28.dp))
        )
        Canvas(modifier = Modifier.fillMaxSize()) {
            drawAgeWheel(
                measurer = textMeasurer,
                centerPosition = centerPosition
            )
        }
        // Invisible tap zones cover the top and bottom 108dp and step the age by one, with no
        // ripple. Rows above the center hold smaller ages, so the top zone decrements and the
        // bottom zone increments.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(108.dp)
                .align(Alignment.TopCenter)
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {
                    selectAge(selectedAge, hapticFeedback, onAgeSelected, selectedAge - 1)
                }
        )
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(108.dp)
                .align(Alignment.BottomCenter)
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {
                    selectAge(selectedAge, hapticFeedback, onAgeSelected, selectedAge + 1)
                }
        )
    }
}

/**
 * Snaps the wheel to the nearest whole row after a drag ends or is cancelled, then reports where
 * it landed. Rounding and then clamping to 0..119 keeps over-drags on the wheel: 38.6 settles on
 * index 39 (age 40), and -2.3 clamps to index 0 (age 1). The report runs only after animate
 * returns, so a new drag that cancels the job mid-spring also skips the haptic and onAgeSelected.
 * An unchanged age produces neither.
 */
private fun settleSelection(
    scope: CoroutineScope,
    centerPosition: MutableFloatState,
    animationJob: MutableState<Job?>,
    selectedAge: Int,
    hapticFeedback: HapticFeedback,
    onAgeSelected: (Int) -> Unit
) {
    val targetIndex = centerPosition.floatValue.roundToInt()
        .coerceIn(AiFamilyMinAge - 1, AiFamilyMaxAge - 1)
    animationJob.value?.cancel()
    animationJob.value = scope.launch {
        animate(
            initialValue = centerPosition.floatValue,
            targetValue = targetIndex.toFloat(),
            animationSpec = spring(dampingRatio = 1f, stiffness = 400f)
        ) { value, _ ->
            centerPosition.floatValue = value
        }
        // Converts the index back to an age, the inverse of selectedIndex.
        val settledAge = targetIndex + 1
        if (settledAge != selectedAge) {
            hapticFeedback.performHapticFeedback(HapticFeedbackType.LongPress)
            onAgeSelected(settledAge)
        }
    }
}

/**
 * Called by the tap zones. The requested age is clamped, so tapping the top at age 1 or the bottom
 * at 120 yields the current age and does nothing. A real change only notifies the caller, and the
 * wheel moves through its keyed effect.
 */
private fun selectAge(
    selectedAge: Int,
    hapticFeedback: HapticFeedback,
    onAgeSelected: (Int) -> Unit,
    age: Int
) {
    val clampedAge = age.coerceIn(AiFamilyMinAge, AiFamilyMaxAge)
    if (clampedAge != selectedAge) {
        hapticFeedback.performHapticFeedback(HapticFeedbackType.LongPress)
        onAgeSelected(clampedAge)
    }
}

/**
 * Draws only the numbers within four rows of the center. centerPosition is read inside the draw,
 * so drags and springs redraw the canvas without recomposing.
 */
private fun DrawScope.drawAgeWheel(
    measurer: TextMeasurer,
    centerPosition: MutableFloatState
) {
    val centerX = size.width / 2f
    val centerY = size.height / 2f
    val position = centerPosition.floatValue
    val startIndex = floor(position).toInt() - 4
    val endIndex = ceil(position).toInt() + 4
    for (index in startIndex..endIndex) {
        // Indices outside 0..119 are skipped, so no number below 1 or above 120 is ever drawn.
        if (index !in 0 until (AiFamilyMaxAge - AiFamilyMinAge + 1)) continue
        val offset = index.toFloat() - position
        val absOffset = abs(offset)
        // Neighbours of the center are spaced by the near distance, rows further out by the far step.
        val y = centerY + offset.sign * when {
            absOffset <= 1f -> AiFamilyAgePickerNearDistance.toPx() * absOffset
            else -> AiFamilyAgePickerNearDistance.toPx() + ((absOffset - 1f) * AiFamilyAgePickerFarStep.toPx())
        }
        // Rows more than 60dp beyond the canvas are skipped. Offset 2.5 maps to 82.5 + 1.5 × 51.5
        // = 159.75dp from center, inside the 166dp half-height, so it is drawn. Offset 4 maps to
        // 237dp, which is past 226, so it is dropped.
        if (y < -60.dp.toPx() || y > size.height + 60.dp.toPx()) continue
        // Size shrinks piecewise: 88sp at the center, 44 one row away, 30 at two and 24 from three
        // on. For example, offset 0.5 gives 66sp and offset 1.5 gives 37sp.
        val fontSize = when {
            absOffset <= 1f -> interpolate(88f, 44f, absOffset)
            absOffset <= 2f -> interpolate(44f, 30f, absOffset - 1f)
            else -> interpolate(30f, 24f, (absOffset - 2f).coerceAtMost(1f))
        }
        // Color follows the same bands and reaches full transparency at offset 3, so the outermost
        // drawn rows fade out instead of being cut off.
        val color = when {
            absOffset <= 1f -> lerp(AiFamilyAgePickerSelectedText, AiFamilyAgePickerNearText, absOffset)
            absOffset <= 2f -> lerp(AiFamilyAgePickerNearText, AiFamilyAgePickerFarText, absOffset - 1f)
            else -> lerp(
                AiFamilyAgePickerFarText,
                AiFamilyAgePickerFarText.copy(alpha = 0f),
                (absOffset - 2f).coerceIn(0f, 1f)
            )
        }
        val text = (AiFamilyMinAge + index).toString()
        // Only the row nearest the center is semi-bold, and the switch happens exactly at the
        // halfway point between two rows.
        val weight = if (absOffset < 0.5f) FontWeight.SemiBold else FontWeight.Normal
        // Each visible row is measured on every draw because its size, color and weight change
        // continuously with the position.
        val result = measurer.measure(
            text = text,
            style = TextStyle(
                color = color,
                fontSize = fontSize.sp,
                fontWeight = weight,
                fontFamily = FontFamily.Default
            ),
            maxLines = 1
        )
        // Centers the measured text both horizontally and vertically on the row's computed y.
        val x = centerX - result.size.width / 2f
        val textY = y - result.size.height / 2f
        drawText(textLayoutResult = result, topLeft = Offset(x, textY))
    }
}

/**
 * Linear blend with the fraction clamped to 0..1, so interpolate(30f, 24f, 2f) still returns 24f.
 */
private fun interpolate(start: Float, end: Float, fraction: Float): Float {
    return start + ((end - start) * fraction.coerceIn(0f, 1f))
}

@Preview(
    name = "AI Family Body Basis - Age",
    showBackground = true,
    backgroundColor = 0xFFFFFFFF,
    widthDp = 390,
    heightDp = 844
)
/**
 * The preview renders the full route with no-op callbacks, so it also goes through viewModel() and
 * the creation store rather than the stateless screen alone.
 */
@Composable
private fun AiFamilyAgePreview() {
    ElderlyGeneralTheme {
        AiFamilyAgeRoute(
            onBackClick = {},
            onCloseClick = {},
            onContactClick = {},
            onAvatarReady = {},
            onNextClick = {}
        )
    }
}
