/*
 * Shows the step where the user names a digital family member and submits that name through the
 * shared creation ViewModel. AiFamilyNameRoute holds the typed name, restores it from
 * AiFamilyCreationStore and turns ViewModel messages into toasts. AiFamilyNameScreen is stateless:
 * it draws the input and buttons from the name and submitting flags it is given, and reports edits
 * and clicks upward. Text flows from the field through onNameChange into the route's state and
 * back down as name. The next click then validates that text and hands it to the ViewModel before
 * the caller's onNextClick runs.
 */
package com.brinobex.elderly.general.ui.aifamily.view

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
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
import com.brinobex.elderly.general.ui.aifamily.logic.hasAiFamilyCustomText
import com.brinobex.elderly.general.ui.aifamily.logic.limitAiFamilyCustomText
import com.brinobex.elderly.general.ui.common.ApplyPageSystemBars
import com.brinobex.elderly.general.ui.common.lightBottomPageSystemBars
import com.brinobex.elderly.general.ui.theme.ElderlyGeneralTheme

/**
 * 创建数字家人名称页。
 *
 * ViewModel 负责提交称呼；页面只收集输入，并在提交成功后回调下一步。
 */
@Composable
fun AiFamilyNameRoute(
    onBackClick: () -> Unit,
    onCloseClick: () -> Unit,
    onContactClick: () -> Unit,
    onNextClick: (String) -> Unit,
) {
    // Sets a white bottom system bar for this page, drawn to match the screen's white background.
    ApplyPageSystemBars(lightBottomPageSystemBars(Color.White.toArgb()))
    val viewModel: AiFamilyCreationViewModel = viewModel()
    val uiState by viewModel.state.collectAsStateWithLifecycle()
    // Starts from the call name saved earlier in the creation flow, or from empty when none is
    // stored. rememberSaveable runs this initializer only once and then keeps edits across
    // recomposition and configuration changes.
    var name by rememberSaveable {
        mutableStateOf(AiFamilyCreationStore.loadCallName().orEmpty())
    }

    // Keyed on the message, so a new message restarts the effect. consumeMessage clears the
    // message after the toast, so a later message with the same text still changes the key and
    // shows again.
    LaunchedEffect(uiState.message) {
        uiState.message?.let { message ->
            ToastUtils.showShort(message)
            viewModel.consumeMessage()
        }
    }

    // Each edit is passed through limitAiFamilyCustomText before it is stored. On next, the text
    // is trimmed first and limited again, so surrounding spaces are dropped: for example, "  AI妈妈
    // " becomes "AI妈妈". Blank input is ignored without any message.
    AiFamilyNameScreen(
        name = name,
        submitting = uiState.submitting,
        onNameChange = {
            name = limitAiFamilyCustomText(it)
        },
        onBackClick = onBackClick,
        onCloseClick = onCloseClick,
        onContactClick = onContactClick,
        onNextClick = {
            val callName = limitAiFamilyCustomText(name.trim())
            if (hasAiFamilyCustomText(callName)) {
                // The navigation callback is placed inside the lambda given to submitCallName, so
                // the ViewModel decides when the next step opens. It receives the trimmed and
                // limited callName, not the raw field text.
                viewModel.submitCallName(callName) {
                    onNextClick(callName)
                }
            }
        },
    )
}

/**
 * Holds no state of its own, which lets the previews drive it with fixed values.
 */
@Composable
fun AiFamilyNameScreen(
    name: String,
    submitting: Boolean,
    onNameChange: (String) -> Unit,
    onBackClick: () -> Unit,
    onCloseClick: () -> Unit,
    onContactClick: () -> Unit,
    onNextClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val keyboardController = LocalSoftwareKeyboardController.current
    // A single flag drives both the button's enabled state and its brush. The button stays
    // disabled while a submit is in flight, which blocks a second tap.
    val enabled = hasAiFamilyCustomText(name) && !submitting
    Box(modifier = modifier.fillMaxSize().background(Color.White)) {
        // Declared first inside the Box, so it is drawn underneath the content column and fills
        // the whole screen, cropping the image as needed.
        Image(
            painter = painterResource(R.drawable.ic_afb_bg),
            contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier = Modifier.fillMaxSize(),
        )
        // The background image ignores insets and runs behind the status bar, while the header and
        // content start below it.
        Column(modifier = Modifier.fillMaxSize().statusBarsPadding()) {
            AiFamilyCreationHeader(
                onBackClick = onBackClick,
                onCloseClick = onCloseClick,
            )
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(top = 16.dp),
            ) {
                AiFamilyPageTitle(
                    titleRes = R.string.afb_name_title,
                    stepRes = R.string.afb_name_step,
                )
                // A fixed gap between the title block and the input, so the field's position does
                // not depend on screen height.
                Spacer(modifier = Modifier.height(124.dp))
                // Single-line input. The Done key only hides the keyboard and never submits, so
                // the user must still press the next button.
                BasicTextField(
                    value = name,
                    onValueChange = onNameChange,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp),
                    textStyle = TextStyle(
                        color = Color(0xFF1E1E1E),
                        fontSize = 24.sp,
                        lineHeight = 28.sp,
                    ),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(
                        onDone = {
                            keyboardController?.hide()
                        },
                    ),
                    singleLine = true,
                    cursorBrush = SolidColor(Color(0xFFFF9230)),
                ) { innerTextField ->
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(65.dp)
                            .background(
                                AiFamilyNameInputBackground,
                                RoundedCornerShape(8.dp),
                            )
                            .border(
                                1.dp,
                                AiFamilyNameInputBorder,
                                RoundedCornerShape(8.dp),
                            )
                            .padding(horizontal = 16.dp),
                        contentAlignment = Alignment.CenterStart,
                    ) {
                        // The placeholder appears only while the text is exactly empty. It is
                        // drawn before innerTextField, so the cursor shows on top of it.
                        if (name.isEmpty()) {
                            Text(
                                text = stringResource(R.string.afb_name_placeholder),
                                color = AiFamilyNameSecondaryText,
                                fontSize = 24.sp,
                                lineHeight = 28.sp,
                            )
                        }
                        innerTextField()
                    }
                }
                // Takes up all remaining height, which pushes the button and the contact link to
                // the bottom of the screen.
                Spacer(modifier = Modifier.weight(1f))
                // The keyboard is hidden before onNextClick runs, so it is already closed when
                // submission or navigation starts.
                AiFamilyActionButton(
                    text = stringResource(R.string.afb_creation_next),
                    background = if (enabled) {
                        AiFamilyNameButtonBrush
                    } else {
                        AiFamilyNameDisabledBrush
                    },
                    textColor = Color.White,
                    onClick = {
                        keyboardController?.hide()
                        onNextClick()
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 24.dp),
                    enabled = enabled,
                )
                // A small fixed gap between the next button and the contact link below it.
                Spacer(modifier = Modifier.height(12.dp))
                AiFamilyContactLink(onClick = onContactClick)
            }
        }
    }
}

/**
 * Renders the empty state, in which the field shows its placeholder.
 */
@Preview(showBackground = true, showSystemUi = true)
@Composable
private fun AiFamilyNamePreview() {
    ElderlyGeneralTheme {
        AiFamilyNameScreen(
            name = "",
            submitting = false,
            onNameChange = {},
            onBackClick = {},
            onCloseClick = {},
            onContactClick = {},
            onNextClick = {},
        )
    }
}

/**
 * Renders the screen with a name already typed into the field.
 */
@Preview(showBackground = true, showSystemUi = true)
@Composable
private fun AiFamilyNameFilledPreview() {
    ElderlyGeneralTheme {
        AiFamilyNameScreen(
            name = "AI妈妈",
            submitting = false,
            onNameChange = {},
            onBackClick = {},
            onCloseClick = {},
            onContactClick = {},
            onNextClick = {},
        )
    }
}

/**
 * Gradient used for the next button while the enabled flag is true.
 */
private val AiFamilyNameButtonBrush = Brush.horizontalGradient(
    colors = listOf(Color(0xFFFFB966), Color(0xFFFF8844)),
)
/**
 * Both colour stops are the same, so the disabled button looks flat grey. It is still a Brush,
 * which fits the same backgroundBrush parameter as the gradient.
 */
private val AiFamilyNameDisabledBrush = Brush.horizontalGradient(
    colors = listOf(Color(0xFF6E6C6A), Color(0xFF6E6C6A)),
)
private val AiFamilyNameInputBackground = Color(0xFFF0F4FA)
private val AiFamilyNameInputBorder = Color(0xFFD7E1F0)
/**
 * Same grey as the disabled button, used for the placeholder text.
 */
private val AiFamilyNameSecondaryText = Color(0xFF6E6C6A)
