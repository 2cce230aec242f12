/*
 * Draws one event card as layered content in a Box: the full cover image, then on Android 12 and
 * later a blurred copy of the cover shown only below 124dp, a type label in the top-left corner,
 * and a translucent white info panel that starts 124dp down. The panel holds a row with the status
 * badge and title, three meta lines with icons, and an action pill anchored to the bottom-right.
 * The widths of the type label and the action pill are measured from their text during
 * composition. The meta column reserves end padding equal to the pill width so its text never runs
 * under the pill.
 */
package com.brinobex.elderly.general.ui.events

import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.github.panpf.sketch.Sketch
import com.brinobex.elderly.general.R
import androidx.compose.ui.text.rememberTextMeasurer
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost

private val V2ItemBackground = Color(0xFFF1F1F1)
/**
 * Accent color used both to start the active status badge gradient and to fill the action pill.
 */
private val V2Primary = Color(0xFFFFA81D)

@Composable
fun EventCenterV2EventCard(card: EventCenterV2Card, sketch: Sketch, onClick: () -> Unit, onAction: () -> Unit) {
    val density = LocalDensity.current
    // The measurer is remembered across recompositions, so both widths below are computed in
    // composition, before layout.
    val textMeasurer = rememberTextMeasurer()
    val typeLabelStyle = V2LabelStyle.copy(fontSize = 14.sp, lineHeight = 20.sp)
    // The same SemiBold style measures the action text and draws it, so the measured width matches
    // the drawn text.
    val actionLabelStyle = typeLabelStyle.copy(fontWeight = FontWeight.SemiBold)
    // The width is the single-line text width plus 26dp: 20dp of horizontal padding and 6dp of
    // slack. It is capped at 240dp. A 60dp label gets 86dp. A 300dp label gets 240dp, and the Text
    // ellipsizes.
    val typeWidth = with(density) { (textMeasurer.measure(card.typeText, typeLabelStyle, softWrap = false, maxLines = 1).size.width.toDp() + 26.dp).coerceAtMost(240.dp) }
    // The width is the text width plus 30dp for the 15dp padding on each side, with a floor of
    // 82dp. 40dp of text gives 82dp and 70dp of text gives 100dp. There is no upper bound, so long
    // action text widens the pill and narrows the meta column.
    val actionWidth = with(density) { (textMeasurer.measure(card.actionText, actionLabelStyle, softWrap = false, maxLines = 1).size.width.toDp() + 30.dp).coerceAtLeast(82.dp) }
    // clip comes before background and clickable so both the fill and the ripple follow the 24dp
    // corners.
    Box(Modifier.fillMaxWidth().clip(V2Corner).background(V2ItemBackground).clickable(onClick = onClick)) {
        // matchParentSize does not add to the Box size, so the card height comes only from the
        // Column: the 124dp spacer plus the panel.
        EventCenterV2Cover(card.coverUrl, sketch, Modifier.matchParentSize())
        // Blurred copy of the cover, drawn only below the top 124dp, behind the info panel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) EventCenterV2Cover(card.coverUrl, sketch, Modifier.matchParentSize().drawWithContent { clipRect(top = 124.dp.toPx()) { this@drawWithContent.drawContent() } }.blur(12.dp))
        // Drawn after both cover layers so it sits on top. Its width is fixed by typeWidth, so
        // capped text ellipsizes.
        Text(card.typeText, Modifier.width(typeWidth).background(V2TypeGradient).padding(horizontal = 10.dp, vertical = 6.dp), Color.White, maxLines = 1, softWrap = false, overflow = TextOverflow.Ellipsis, style = typeLabelStyle)
        Column {
            // This height must match the clipRect top of the blurred layer, or the blur edge and
            // the panel edge stop lining up.
            Spacer(Modifier.height(124.dp))
            // On SDKs below S there is no blurred layer, so the sharp cover shows through this 65%
            // white panel.
            Box(Modifier.fillMaxWidth().heightIn(min = 138.dp).background(Color.White.copy(alpha = .65f)).padding(horizontal = 16.dp, vertical = 12.dp)) {
                Column(Modifier.fillMaxWidth()) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(8.dp))
                                .background(
                                    if (card.status in listOf(
                                            EventCenterV2Status.Registering,
                                            EventCenterV2Status.Ongoing
                                        )
                                    )
                                        Brush.horizontalGradient(listOf(V2Primary, Color(0xFFFFCE5C)))
                                    else
                                        Brush.horizontalGradient(listOf(Color(0xFFE7E9EC), Color(0xFFF0F1F3)))
                                )
                                .testTag("event_center_v2_status_badge")
                                .padding(horizontal = 4.dp)
                        ) {
                            Text(
                                text = card.status.text,
                                color = Color(0xFF323232),
                                fontSize = 14.sp,
                                lineHeight = 20.sp,
                                overflow = TextOverflow.Ellipsis,
                                softWrap = false,
                                maxLines = 1,
                                style = V2LabelStyle
                            )
                        }
                        Spacer(Modifier.width(4.dp))
                        // weight(1f) gives the title whatever row width the badge leaves, and the
                        // title ellipsizes inside it.
                        Text(card.item.title, Modifier.weight(1f), color = V2Text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, lineHeight = 24.sp, overflow = TextOverflow.Ellipsis, softWrap = false, maxLines = 1, style = V2LabelStyle)
                    }
                    Spacer(Modifier.height(6.dp))
                    // The 8dp beyond actionWidth keeps a gap between the meta text and the pill.
                    Column(Modifier.fillMaxWidth().padding(end = actionWidth + 8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        EventCenterV2Meta(R.drawable.event_center_v2_clock, card.startText)
                        EventCenterV2Meta(R.drawable.event_center_v2_location, card.location)
                        EventCenterV2Meta(R.drawable.event_center_v2_users, card.participationText)
                    }
                }
                // The pill aligns inside the panel padding, so it sits 16dp from the right and
                // 12dp from the bottom. Its own clickable takes taps on the pill instead of the
                // card onClick.
                Box(Modifier.align(Alignment.BottomEnd).width(actionWidth).heightIn(min = 36.dp).clip(RoundedCornerShape(20.dp)).background(V2Primary).clickable(onClick = onAction).padding(horizontal = 15.dp, vertical = 6.dp), Alignment.Center) { Text(card.actionText, color = V2Text, maxLines = 1, softWrap = false, overflow = TextOverflow.Ellipsis, style = actionLabelStyle) }
            }
        }
    }
}

private val V2TypeGradient = Brush.horizontalGradient(listOf(Color(0xFFEEA651), Color(0xFFFFE99C)))

private val V2Text = Color(0xFF201E18)
/**
 * Shared 24dp rounding that clips the whole card.
 */
private val V2Corner = RoundedCornerShape(24.dp)
/**
 * Base text style. Texts that pass their own color override its grey-blue color.
 */
private val V2LabelStyle = TextStyle(color = Color(0xFF515778), fontSize = 14.sp, lineHeight = 20.sp)
