/*
 * Renders the login agreement text and the consent dialog around it. The text content picks a font
 * size, draws the text and can report the vertical center of its first line. When wrapping is
 * requested under a bounded width, the size is the largest quarter-sp step at which the text still
 * fits on one line; otherwise it is a fixed 14 sp. The dialog tracks which agreement document is
 * open and passes that state, along with the reject and agree callbacks, to the dialog content.
 */
package com.brinobex.elderly.general.ui.login

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

private val LoginAgreementLineHeight = 22.sp

@Composable
private fun BoxWithConstraintsScope.LoginAgreementTextContent(
    density: Density,
    annotated: AnnotatedString,
    wrap: Boolean,
    col: Color,
    textAlign: TextAlign,
    onFirstLineCenter: ((Float) -> Unit)?,
    textStyle: TextStyle,
    measurer: TextMeasurer,
) {
    val availW = constraints.maxWidth
    val fontScale = density.fontScale
    // The keys limit re-measuring to changes in text, wrap flag, width or font scale. Searching 53
    // candidate steps takes at most six measurements.
    val agreementFontSize = remember(annotated, wrap, availW, fontScale) {
        // An unbounded width (Int.MAX_VALUE) would let every size fit, so the search is skipped
        // there.
        if (wrap && availW != Int.MAX_VALUE) {
            // Largest size, in quarter-sp steps, that still fits the text on a single line.
            val minSp = 4
            val maxSp = 56
            var lo = minSp
            var hi = maxSp
            var best = minSp
            while (lo <= hi) {
                // Example: lo=4 and hi=56 give mid=30, which is 7.5 sp. If that overflows, hi
                // becomes 29; otherwise best becomes 30 and lo becomes 31. Results range from 1 sp
                // to 14 sp.
                val mid = (lo + hi) / 2
                val sp = (mid * 0.25f).sp
                val r =
                    measurer.measure(
                        annotated,
                        textStyle.copy(fontSize = sp),
                        overflow = TextOverflow.Clip,
                        softWrap = false,
                        maxLines = 1,
                        constraints = Constraints(maxWidth = availW),
                    )
                if (r.didOverflowWidth) {
                    hi = mid - 1
                } else {
                    // best only ever holds a step that fitted. If nothing fits, it stays at 4,
                    // which is 1 sp.
                    best = mid
                    lo = mid + 1
                }
            }
            (best * 0.25f).sp
        } else {
            14.sp
        }
    }

    val onTextLayout =
        remember(onFirstLineCenter) {
            { r: TextLayoutResult ->
                if (r.lineCount > 0 && onFirstLineCenter != null) {
                    // The center is in layout pixels; for example, a line top of 0 and a bottom of
                    // 58 gives 29.
                    onFirstLineCenter((r.getLineTop(0) + r.getLineBottom(0)) / 2f)
                }
            }
        }
    Text(
        text = annotated,
        modifier = Modifier.fillMaxWidth(),
        softWrap = true,
        overflow = TextOverflow.Clip,
        fontSize = agreementFontSize,
        lineHeight = LoginAgreementLineHeight,
        color = col,
        onTextLayout = onTextLayout,
        textAlign = textAlign,
        style = textStyle,
    )
}

@Composable
internal fun LoginAgreementDialog(
    state: LoginUiState,
    onReject: () -> Unit,
    onAgree: () -> Unit,
) {
    // Null means no agreement document is open; the dialog content writes this state itself.
    val mode = remember { mutableStateOf<LoginAgreementDocument?>(null) }
    // Back press, outside taps and the empty dismiss handler never close the dialog, so only the
    // content's cancel or agree actions end it.
    Dialog(
        onDismissRequest = {},
        properties =
            DialogProperties(
                dismissOnBackPress = false,
                dismissOnClickOutside = false,
                usePlatformDefaultWidth = false,
            ),
    ) {
        LoginAgreementDialogContent(
            agreementDocumentState = mode,
            loginUiState = state,
            onAgree = onAgree,
            onCancel = onReject,
        )
    }
}
