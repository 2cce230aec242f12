/*
 * Shows a modal bottom panel with a centred title, a close icon, caller-supplied content and one
 * or two action buttons. The dialog window covers the whole screen, so a tap anywhere outside the
 * panel lands on a full-screen box that calls onDismissRequest, while the panel absorbs its own
 * taps. Window dimming and system-bar icon appearance are set once the dialog window exists. The
 * panel's visibility state starts hidden and is flipped on the first composition, which makes the
 * panel slide up into view.
 */
package com.brinobex.elderly.general.ui.widget

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.view.WindowCompat
import com.brinobex.elderly.general.R
import com.brinobex.elderly.general.ui.theme.ElderlyGeneralTheme

private val ElderBottomDialogTitleColor = Color(0xFF333333)

internal val ElderBottomDialogContentColor = Color(0xFF7D7D7D)

private val ElderBottomDialogSecondaryBackground = Color(0xFFF3F3F4)

private val ElderBottomDialogSecondaryText = Color(0xFF333333)

/**
 * Gradient fill used only for the primary button, running left to right between the two listed
 * colours.
 */
private val ElderBottomDialogPrimaryBrush = Brush.horizontalGradient(
    listOf(Color(0xFFFFB966), Color(0xFFFF8844)),
)

private val ElderBottomDialogSecondaryBrush = SolidColor(ElderBottomDialogSecondaryBackground)

/**
 * The two-argument form rounds only the top-start and top-end corners, so the panel is square
 * where it meets the bottom edge.
 */
private val ElderBottomDialogPanelShape = RoundedCornerShape(20.dp, 20.dp)

/**
 * The 36dp radius is more than half of the 44dp button height, so both ends of each button are
 * drawn as full semicircles.
 */
private val ElderBottomDialogButtonShape = RoundedCornerShape(36.dp)

/**
 * panelHeight is the visible panel height without the navigation-bar inset, which is added on top.
 * When secondaryAction is null, the primary button takes the full width. scrimColor is the only
 * backdrop tint, because window dimming is switched off.
 */
@Composable
fun ElderBottomActionDialog(
    title: String,
    primaryAction: ElderBottomDialogAction,
    onDismissRequest: () -> Unit,
    modifier: Modifier = Modifier,
    secondaryAction: ElderBottomDialogAction? = null,
    panelHeight: Dp = 278.dp,
    scrimColor: Color = Color.Transparent,
    useDarkSystemBarIcons: Boolean = true,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Separate sources for the backdrop and the panel, remembered so they survive recomposition.
    // Both are paired with a null indication, so taps show no ripple.
    val scrimSource = remember { MutableInteractionSource() }
    val panelSource = remember { MutableInteractionSource() }
    // Starting at false and setting the target to true in the effect below gives
    // AnimatedVisibility a false-to-true change, which plays the enter transition. If the state
    // started at true, the panel would appear with no animation.
    val visibleState = remember { MutableTransitionState(initialState = false) }

    LaunchedEffect(Unit) { visibleState.targetState = true }

    // usePlatformDefaultWidth = false lets the window span the full screen width.
    // decorFitsSystemWindows = false lets content draw behind the system bars, which is why the
    // navigation-bar inset is applied by hand further down.
    Dialog(
        onDismissRequest = onDismissRequest,
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = true,
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        val view = LocalView.current
        // The safe cast yields null when the view's parent is not a dialog window provider, and
        // then every window adjustment below is skipped.
        val window = (view.parent as? DialogWindowProvider)?.window
        val navigationBottom = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()

        // Keyed on the window and the icon flag, so it runs again if either changes.
        // setDimAmount(0f) removes the platform dim, leaving scrimColor as the only darkening;
        // with the default transparent scrim the screen behind is not tinted. The empty onDispose
        // leaves these settings as they are.
        DisposableEffect(window, useDarkSystemBarIcons) {
            window?.setDimAmount(0f)

            val insetsController = window?.let {
                WindowCompat.getInsetsController(it, it.decorView)
            }

            insetsController?.let { controller ->
                controller.isAppearanceLightStatusBars = useDarkSystemBarIcons
                controller.isAppearanceLightNavigationBars = useDarkSystemBarIcons
            }

            onDispose {}
        }

        Box(
            modifier = modifier
                .fillMaxSize()
                .background(scrimColor)
                .clickable(
                    interactionSource = scrimSource,
                    indication = null,
                    onClick = onDismissRequest,
                ),
        ) {
            AnimatedVisibility(
                visibleState = visibleState,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth(),
                enter = slideInVertically(animationSpec = tween(300)) { it } + fadeIn(
                    animationSpec = tween(180),
                ),
            ) {
                // The height adds the inset, and the bottom padding removes it again. With
                // panelHeight 278dp and a 24dp inset, the box is 302dp tall and 278dp of it is
                // usable. shadow comes before clip so the shadow is drawn outside the clipped
                // rounded shape.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(panelHeight + navigationBottom)
                        .shadow(elevation = 10.dp, shape = ElderBottomDialogPanelShape)
                        .clip(ElderBottomDialogPanelShape)
                        .background(Color.White)
                        .padding(bottom = navigationBottom)
                        .clickable(
                            interactionSource = panelSource,
                            indication = null,
                            onClick = {},
                        ),
                ) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(60.dp),
                    ) {
                        // 56dp of padding on both sides keeps the centred title clear of the close
                        // icon, which is 44dp wide plus 8dp of end padding (52dp). A title that
                        // does not fit on one line is cut off.
                        Text(
                            text = title,
                            modifier = Modifier
                                .align(Alignment.Center)
                                .fillMaxWidth()
                                .padding(horizontal = 56.dp),
                            color = ElderBottomDialogTitleColor,
                            fontSize = 24.sp,
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Center,
                            lineHeight = 28.sp,
                            maxLines = 1,
                        )
                        // The close icon calls the same onDismissRequest as back presses and
                        // outside taps.
                        Image(
                            painter = painterResource(R.drawable.ic_bottom_dialog_close),
                            contentDescription = stringResource(R.string.afb_close),
                            modifier = Modifier
                                .align(Alignment.TopEnd)
                                .padding(top = 8.dp, end = 8.dp)
                                .size(44.dp)
                                .debounceClick(onClick = onDismissRequest),
                        )
                    }

                    // weight(1f) gives the content all the height left over after the 60dp header
                    // and the button row. Content taller than that space is not scrolled by this
                    // column.
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxWidth()
                            .padding(start = 22.dp, top = 7.dp, end = 22.dp),
                        content = content,
                    )

                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(start = 22.dp, end = 22.dp, bottom = 24.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // With a secondary action, two equal-weight buttons share the row:
                        // secondary on the left, primary on the right, with a 16dp gap between
                        // them.
                        if (secondaryAction != null) {
                            ElderBottomDialogButton(
                                action = secondaryAction,
                                primary = false,
                                modifier = Modifier.weight(1f),
                            )
                            Spacer(Modifier.width(16.dp))
                        }
                        ElderBottomDialogButton(
                            action = primaryAction,
                            primary = true,
                            modifier = if (secondaryAction == null) Modifier.fillMaxWidth() else Modifier.weight(1f),
                        )
                    }
                }
            }
        }
    }
}

/**
 * Draws a 44dp pill-shaped button. The primary button uses the gradient and white text; the
 * secondary uses the flat fill and dark text. action.enabled is passed only to the click handler,
 * and neither colour depends on it.
 */
@Composable
private fun ElderBottomDialogButton(
    action: ElderBottomDialogAction,
    primary: Boolean,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier
            .height(44.dp)
            .clip(ElderBottomDialogButtonShape)
            .background(if (primary) ElderBottomDialogPrimaryBrush else ElderBottomDialogSecondaryBrush)
            .debounceClick(enabled = action.enabled, onClick = action.onClick),
        contentAlignment = Alignment.Center,
    ) {
        // No line limit is set, so long labels wrap inside the 44dp height, with 8dp of horizontal
        // inset.
        Text(
            text = action.text,
            modifier = Modifier.padding(horizontal = 8.dp),
            color = if (primary) Color.White else ElderBottomDialogSecondaryText,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            lineHeight = 22.sp,
        )
    }
}

/**
 * Two preview entries with an identical device spec, both rendering the same function under
 * different names.
 */
@Preview(
    name = "弹窗 A/B",
    backgroundColor = 0xFFFFFFFF,
    showBackground = true,
    widthDp = 393,
    heightDp = 852,
    device = "spec:width=393dp,height=852dp,dpi=320",
)
@Preview(
    name = "弹窗 C/D",
    backgroundColor = 0xFFFFFFFF,
    showBackground = true,
    widthDp = 393,
    heightDp = 852,
    device = "spec:width=393dp,height=852dp,dpi=320",
)

@Composable
private fun ElderBottomActionDialogPreview() {
    ElderlyGeneralTheme {

    }
}
