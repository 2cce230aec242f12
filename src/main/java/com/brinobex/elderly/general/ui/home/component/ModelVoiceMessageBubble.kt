/*
 * Renders a spoken model reply as a dark rounded bubble with folding text and a duration-and-state
 * badge pinned to its bottom-right corner. The bubble composable works out the display text and a
 * duration, then stacks the expandable text block and the badge in one Box. The text block builds
 * an annotated string that ends in an inline placeholder. It measures that string off-screen with
 * the same placeholder range to detect overflow, then picks one of three layouts. Expansion state
 * lives in the bubble and changes only through the callback passed down.
 */
package com.brinobex.elderly.general.ui.home.component

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brinobex.elderly.general.R
import com.brinobex.elderly.multimodal.VoicePlaybackState
import kotlin.math.roundToInt

/**
 * A tap anywhere except the expand or collapse rows calls onPlaybackClick.
 */
@Composable
fun ModelVoiceMessageBubble(
    messageId: String,
    text: String,
    isFinal: Boolean,
    playbackState: VoicePlaybackState,
    onPlaybackClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Keyed on messageId, so the flag survives recompositions as streamed text grows but resets to
    // collapsed for another message.
    var textExpanded by remember(messageId) { mutableStateOf(false) }
    // Recomputed only when the raw text changes, so the ellipsis added below never feeds the
    // estimate.
    val durationSeconds = remember(text) {
        SpeechDurationEstimator.estimateSeconds(text)
    }
    // Unfinished text gets a trailing "…", so "Hello" shows as "Hello…" until isFinal turns true.
    val displayText = if (isFinal) {
        text
    } else {
        "$text…"
    }
    // Clip comes before background so the fill takes the rounded shape, and clickable comes before
    // padding so the padded margin is tappable too.
    Box(
        modifier = modifier
            .clip(VoiceBubbleShape)
            .background(Color.Black.copy(alpha = 0.50f))
            .clickable(onClick = onPlaybackClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
    ) {
        ExpandableVoiceText(
            text = displayText,
            expanded = textExpanded,
            onExpandedChange = { textExpanded = it },
        )

        // Drawn after the text so it overlays it; the trailing 52 by 18 sp placeholder leaves room
        // for it at the end of the text.
        VoicePlaybackStatus(
            durationSeconds = durationSeconds,
            state = playbackState,
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(bottom = 2.dp),
        )
    }
}

/**
 * If the text fits in CollapsedLineCount lines it is shown plainly. Otherwise it shows either the
 * whole text with a collapse row or a fixed-height scrollable window with an expand row.
 */
@Composable
private fun ExpandableVoiceText(
    text: String,
    expanded: Boolean,
    onExpandedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    val textMeasurer = rememberTextMeasurer()
    val density = LocalDensity.current
    val textStyle = TextStyle(
        color = Color.White,
        fontSize = 14.sp,
        lineHeight = 21.sp,
    )
    // The action lambdas read the callback through this state, so they call the latest
    // onExpandedChange even after a recomposition passes a new lambda.
    val currentOnExpandedChange = rememberUpdatedState(onExpandedChange)
    // Created once without keys; the entry only reserves empty space under PlaybackSpacerId, the
    // same size the measurer is given.
    val inlineContent = remember {
        mapOf(
            PlaybackSpacerId to InlineTextContent(playbackPlaceholder()) {
                // 占位符，不渲染任何内容
            },
        )
    }

    BoxWithConstraints(modifier = modifier) {
        val maxTextWidthPx = with(density) {
            maxWidth.toPx().roundToInt()
        }
        // The ellipsis is empty here, so the string is the text, one space, then the placeholder
        // run.
        val collapsedText = remember(text) {
            buildDisplayText(
                content = text,
                ellipsis = "",
            )
        }
        // Also keyed on density and font scale, because both change the pixel size of the sp text
        // and the placeholder.
        val collapsedMeasuredText = remember(
            collapsedText,
            maxTextWidthPx,
            density.density,
            density.fontScale,
        ) {
            // With no usable width nothing is measured, and the null result counts as no overflow.
            if (maxTextWidthPx <= 0) {
                null
            } else {
                // Clip with maxLines means a fifth line, even one holding only the placeholder,
                // sets hasVisualOverflow instead of being drawn.
                textMeasurer.measure(
                    text = collapsedText.text,
                    style = textStyle,
                    overflow = TextOverflow.Clip,
                    maxLines = CollapsedLineCount,
                    placeholders = collapsedText.placeholders,
                    constraints = Constraints(maxWidth = maxTextWidthPx),
                )
            }
        }
        val hasVerticalOverflow = collapsedMeasuredText?.hasVisualOverflow == true

        Column {
            // Text that fits gets no action row, and expanded is ignored.
            if (!hasVerticalOverflow) {
                VoiceText(
                    displayText = collapsedText,
                    textStyle = textStyle,
                    inlineContent = inlineContent,
                )
            } else if (expanded) {
                VoiceText(
                    displayText = collapsedText,
                    textStyle = textStyle,
                    inlineContent = inlineContent,
                )
                // Rotating by 180 flips the arrow against the expand row's direction.
                VoiceTextAction(
                    text = "收起",
                    rotation = 180f,
                    onClick = { currentOnExpandedChange.value(false) },
                )
            } else {
                // Non-null here because overflow was true; this is the pixel height of the first
                // four lines, turned into dp to size the window.
                val collapsedHeight = with(density) {
                    collapsedMeasuredText.size.height.toDp()
                }
                // The full text is laid out in a window four lines tall, and scrolling reaches the
                // rest without expanding.
                val scrollState = rememberScrollState()
                VoiceText(
                    displayText = collapsedText,
                    textStyle = textStyle,
                    inlineContent = inlineContent,
                    modifier = Modifier
                        .height(collapsedHeight)
                        .verticalScroll(scrollState),
                )
                VoiceTextAction(
                    text = "展开",
                    rotation = 0f,
                    onClick = { currentOnExpandedChange.value(true) },
                )
            }
        }
    }
}

@Composable
private fun VoiceText(
    displayText: VoiceDisplayText,
    textStyle: TextStyle,
    inlineContent: Map<String, InlineTextContent>,
    modifier: Modifier = Modifier,
) {
    Text(
        text = displayText.text,
        modifier = modifier,
        style = textStyle,
        overflow = TextOverflow.Clip,
        inlineContent = inlineContent,
    )
}

/**
 * Its own clickable takes the tap, so expanding or collapsing does not also start playback.
 */
@Composable
private fun VoiceTextAction(
    text: String,
    rotation: Float,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .clickable(onClick = onClick),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = text,
            color = VoiceActionColor,
            fontSize = 14.sp,
            lineHeight = 21.sp,
        )
        Image(
            painter = painterResource(R.drawable.ic_model_bubble_expand_arrow),
            contentDescription = null,
            modifier = Modifier
                .size(width = 10.dp, height = 6.dp)
                .rotate(rotation),
        )
    }
}

/**
 * The inline content map and the measured range both use this size, so the two layouts agree.
 */
private fun playbackPlaceholder(): Placeholder = Placeholder(
    width = 52.sp,
    height = 18.sp,
    placeholderVerticalAlign = PlaceholderVerticalAlign.TextCenter,
)

/**
 * Records where the inline run sits, so the measurer gets the same placeholder range that Text
 * derives from the inline annotation.
 */
private fun buildDisplayText(
    content: String,
    ellipsis: String,
): VoiceDisplayText {
    var placeholderStart = 0
    var placeholderEnd = 0
    val displayText = buildAnnotatedString {
        append(content)
        append(ellipsis)
        append(" ")
        // With content "Hi" and an empty ellipsis, the text is "Hi " of length 3, so the
        // placeholder starts at 3.
        placeholderStart = length
        // The alternate text "[voice]" becomes the run, so the end is 3 + 7 = 10 in that example.
        appendInlineContent(PlaybackSpacerId, alternateText = "[voice]")
        placeholderEnd = length
    }
    return VoiceDisplayText(
        text = displayText,
        placeholders = listOf(
            AnnotatedString.Range(
                item = playbackPlaceholder(),
                start = placeholderStart,
                end = placeholderEnd,
                tag = PlaybackSpacerId,
            ),
        ),
    )
}

/**
 * Shows the estimated length with a double-prime mark, so 12 becomes 12″, followed by a 16 dp
 * state icon.
 */
@Composable
private fun VoicePlaybackStatus(
    durationSeconds: Int,
    state: VoicePlaybackState,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = "$durationSeconds″",
            color = VoiceActionColor,
            fontSize = 12.sp,
            lineHeight = 16.sp,
        )
        VoicePlaybackIcon(state = state)
    }
}

@Composable
private fun VoicePlaybackIcon(state: VoicePlaybackState) {
    Canvas(modifier = Modifier.size(16.dp)) {
        when (state) {
            // Two 3 by 12 dp bars at x 4 and 9 dp, centred vertically: (16 − 12) / 2 = 2 dp from
            // the top.
            VoicePlaybackState.PLAYING -> {
                val barWidth = 3.dp.toPx()
                val barHeight = 12.dp.toPx()
                listOf(4.dp.toPx(), 9.dp.toPx()).forEach { startX ->
                    drawRoundRect(
                        brush = VoiceIconBrush,
                        topLeft = Offset(
                            x = startX,
                            y = (size.height - barHeight) / 2,
                        ),
                        size = Size(
                            width = barWidth,
                            height = barHeight,
                        ),
                        cornerRadius = CornerRadius(barWidth / 2),
                    )
                }
            }

            // A triangle from (4, 2) to (13, 8) to (4, 14) dp, with its tip on the 8 dp centre
            // line.
            VoicePlaybackState.PAUSED -> {
                val path = Path().apply {
                    moveTo(4.dp.toPx(), 2.dp.toPx())
                    lineTo(13.dp.toPx(), 8.dp.toPx())
                    lineTo(4.dp.toPx(), 14.dp.toPx())
                    close()
                }
                drawPath(
                    path = path,
                    brush = VoiceIconBrush,
                )
            }

            // Five bars of 6, 10, 14, 10 and 6 dp start at x 0 with a 2.89 dp step. The last bar
            // spans 11.56 to 13.01 dp, inside the 16 dp box.
            VoicePlaybackState.IDLE -> {
                val barWidth = 1.45.dp.toPx()
                val barGap = 1.44.dp.toPx()
                val barHeights = listOf(6.dp, 10.dp, 14.dp, 10.dp, 6.dp)
                barHeights.forEachIndexed { index, barHeightDp ->
                    val barHeight = barHeightDp.toPx()
                    drawRoundRect(
                        brush = VoiceIconBrush,
                        topLeft = Offset(
                            x = index * (barWidth + barGap),
                            y = (size.height - barHeight) / 2,
                        ),
                        size = Size(
                            width = barWidth,
                            height = barHeight,
                        ),
                        cornerRadius = CornerRadius(barWidth / 2),
                    )
                }
            }
        }
    }
}

private val VoiceBubbleShape = RoundedCornerShape(8.dp)

private val VoiceActionColor = Color(0xFFFFBA22)

/**
 * With no explicit start or end, the gradient runs over the full height of each shape it paints.
 */
private val VoiceIconBrush = Brush.verticalGradient(
    listOf(
        Color(0xFFFFD77B),
        Color(0xFFFFAF2D),
    ),
)

/**
 * Line limit for the collapsed measure; the trailing placeholder counts toward it.
 */
private const val CollapsedLineCount = 4

private const val MaxEstimatedSeconds = 600

/**
 * Links the inline content map to the annotation added by appendInlineContent; both sides must use
 * the same string.
 */
private const val PlaybackSpacerId = "model_voice_playback_spacer"
