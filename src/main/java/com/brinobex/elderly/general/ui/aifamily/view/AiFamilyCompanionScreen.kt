/*
 * Builds the step of the AI family creation flow where the user chooses what the family member is
 * called. aiFamilyCallRoleChoices turns the stored relation code into preset call roles, or into
 * free text only. AiFamilyCompanionRoute loads the saved relation and call role from
 * AiFamilyCreationStore, restores the selection and custom text from them, and owns that state.
 * AiFamilyCompanionScreen holds no state of its own: it draws the options, decides when Next is
 * enabled, moves focus to the text field when Other is chosen, and reports every change through
 * callbacks. On Next, the route reduces the choice to one string and submits it through the view
 * model, whose messages appear as toasts.
 */
package com.brinobex.elderly.general.ui.aifamily.view

import androidx.annotation.StringRes
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.graphics.toArgb
import androidx.compose.runtime.withFrameNanos
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.blankj.utilcode.util.ToastUtils
import com.brinobex.elderly.general.R
import com.brinobex.elderly.general.app.AiFamilyCreationStore
import com.brinobex.elderly.general.ui.aifamily.component.AiFamilyActionButton
import com.brinobex.elderly.general.ui.aifamily.component.AiFamilyContactLink
import com.brinobex.elderly.general.ui.aifamily.component.AiFamilyImeResizeEffect
import com.brinobex.elderly.general.ui.aifamily.component.AiFamilyPageTitle
import com.brinobex.elderly.general.ui.aifamily.logic.AiFamilyCreationViewModel
import com.brinobex.elderly.general.ui.aifamily.logic.hasAiFamilyCustomText
import com.brinobex.elderly.general.ui.aifamily.logic.limitAiFamilyCustomText
import com.brinobex.elderly.general.ui.common.ApplyPageSystemBars
import com.brinobex.elderly.general.ui.common.lightBottomPageSystemBars
import com.brinobex.elderly.general.ui.theme.ElderlyGeneralTheme

/**
 * Next button colours. The disabled brush repeats one colour, so it paints flat while keeping the
 * Brush type the button takes.
 */
private val AiFamilyCompanionButtonBrush = Brush.horizontalGradient(listOf(Color(0xFFFFB966), Color(0xFFFF8844)))
private val AiFamilyCompanionDisabledBrush = Brush.horizontalGradient(listOf(Color(0xFF6E6C6A), Color(0xFF6E6C6A)))
/**
 * Shared by the option rows and the custom text field, so the two look alike.
 */
private val AiFamilyCompanionOptionBackground = Color(0xFFF0F4FA)
private val AiFamilyCompanionOptionBorder = Color(0xFFD7E1F0)
private val AiFamilyCompanionSecondaryText = Color(0xFF6E6C6A)

/** 按关系编码给出预设称呼；没有预设的关系只允许自定义称呼。 */
fun aiFamilyCallRoleChoices(relation: Int?): AiFamilyCallRoleChoices = when (relation) {
    // Each listed code gets fixed presets with otherOnly false, and the screen still adds an Other
    // row after them. Null or any unlisted code falls to else: the presets are empty and otherOnly
    // is true, so only the text field is shown.
    1 -> AiFamilyCallRoleChoices(listOf(AiFamilyCallRoleOption.Spouse), false)
    3, 4 -> AiFamilyCallRoleChoices(listOf(AiFamilyCallRoleOption.Father, AiFamilyCallRoleOption.Mother), false)
    5, 6 -> AiFamilyCallRoleChoices(listOf(AiFamilyCallRoleOption.Grandfather, AiFamilyCallRoleOption.Grandmother), false)
    7, 8 -> AiFamilyCallRoleChoices(
        listOf(AiFamilyCallRoleOption.MaternalGrandfather, AiFamilyCallRoleOption.MaternalGrandmother),
        false,
    )
    else -> AiFamilyCallRoleChoices(emptyList(), true)
}

/** 称呼选择页：按关系展示预设称呼，没有预设的关系只显示自定义称呼输入框。 */
@Composable
fun AiFamilyCompanionRoute(
    onBackClick: () -> Unit,
    onCloseClick: () -> Unit,
    onContactClick: () -> Unit,
    onNextClick: (String) -> Unit,
    viewModel: AiFamilyCreationViewModel = viewModel(),
) {
    ApplyPageSystemBars(lightBottomPageSystemBars(Color.White.toArgb()))
    val state by viewModel.state.collectAsStateWithLifecycle()
    // These values are remembered without keys, so the store is read once when the route enters
    // composition, not on each recomposition.
    val relation = remember { AiFamilyCreationStore.loadRelation() }
    val choices = remember { aiFamilyCallRoleChoices(relation) }
    val savedCallRole = remember { AiFamilyCreationStore.loadCallRole() }
    // This is non-null only when the saved call role equals a preset's callRole. It is always null
    // in other-only mode, because the presets are empty.
    val savedPredefinedOption = remember(choices) { choices.presets.firstOrNull { it.callRole == savedCallRole } }
    // rememberSaveable keeps the selection across configuration changes; the relation and saved
    // role keys reset it if either changes. Worked example: relation 3 with a saved role equal to
    // Father.callRole restores Father. A saved role that matches no preset restores Other. A null
    // or blank saved role leaves nothing selected, so Next stays disabled.
    var selectedOption by rememberSaveable(relation, savedCallRole) {
        mutableStateOf(
            if (choices.otherOnly) {
                AiFamilyCallRoleOption.Other
            } else {
                savedPredefinedOption ?: savedCallRole?.takeIf { it.isNotBlank() }?.let { AiFamilyCallRoleOption.Other }
            },
        )
    }
    // The text field is prefilled only when the saved role is custom text. A role matching a
    // preset leaves it empty, so it isn't shown as custom text too.
    var otherName by rememberSaveable(relation, savedCallRole) {
        mutableStateOf(if (savedPredefinedOption == null) savedCallRole.orEmpty() else "")
    }
    // The effect is keyed on the message, so a repeat of the same value would not fire again on
    // its own. Calling consumeMessage after the toast hands the message back to the view model.
    LaunchedEffect(state.message) {
        state.message?.let {
            ToastUtils.showShort(it)
            viewModel.consumeMessage()
        }
    }

    AiFamilyCompanionScreen(
        presetOptions = choices.presets,
        otherOnly = choices.otherOnly,
        selectedOption = selectedOption,
        otherName = otherName,
        submitting = state.submitting,
        onOptionSelected = { option ->
            selectedOption = option
            if (option != AiFamilyCallRoleOption.Other) otherName = ""
        },
        onOtherNameChange = { otherName = limitAiFamilyCustomText(it) },
        onBackClick = onBackClick,
        onCloseClick = onCloseClick,
        onContactClick = onContactClick,
        onNextClick = { option, customName ->
            val submittedRole = if (option == AiFamilyCallRoleOption.Other) {
                limitAiFamilyCustomText(customName.trim())
            } else {
                option.callRole
            }
            viewModel.submitCallRole(submittedRole) { onNextClick(submittedRole) }
        },
    )
}

/**
 * 呈现称呼选择页面。
 *
 * 按关系展示预设称呼，没有预设的关系直接展示自定义称呼输入框；选择“其他”时也展示输入框，
 * 点击下一步时回调所选称呼和输入内容。
 */
@Composable
fun AiFamilyCompanionScreen(
    presetOptions: List<AiFamilyCallRoleOption>,
    otherOnly: Boolean,
    selectedOption: AiFamilyCallRoleOption?,
    otherName: String,
    submitting: Boolean,
    onOptionSelected: (AiFamilyCallRoleOption) -> Unit,
    onOtherNameChange: (String) -> Unit,
    onBackClick: () -> Unit,
    onCloseClick: () -> Unit,
    onContactClick: () -> Unit,
    onNextClick: (AiFamilyCallRoleOption, String) -> Unit,
    modifier: Modifier = Modifier,
) {
    AiFamilyImeResizeEffect()
    val keyboardController = LocalSoftwareKeyboardController.current
    val autoFocusRequester = remember { FocusRequester() }
    val autoFocusIntoViewRequester = remember { BringIntoViewRequester() }
    // Submitting always disables Next. In other-only mode only the custom text counts. Otherwise,
    // no selection disables it, Other needs custom text, and any preset enables it.
    val nextEnabled = if (submitting) {
        false
    } else if (otherOnly) {
        hasAiFamilyCustomText(otherName)
    } else {
        when (selectedOption) {
            null -> false
            AiFamilyCallRoleOption.Other -> hasAiFamilyCustomText(otherName)
            else -> true
        }
    }

    // This runs on first composition and on each change of selection. Because the route sets Other
    // in other-only mode, that field is focused at once too. withFrameNanos waits one frame before
    // bringIntoView, so the request comes after the focused field has been drawn. Any other
    // selection hides the keyboard.
    LaunchedEffect(selectedOption) {
        if (selectedOption == AiFamilyCallRoleOption.Other) {
            autoFocusRequester.requestFocus()
            withFrameNanos { }
            autoFocusIntoViewRequester.bringIntoView()
        } else {
            keyboardController?.hide()
        }
    }

    // The cropped background image is drawn first, and the page content is layered above it.
    Box(modifier = modifier.fillMaxSize().background(Color.White)) {
        Image(
            painter = painterResource(R.drawable.ic_afb_bg),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
        // imePadding lifts the content and the Next button above the on-screen keyboard.
        Column(
            modifier = Modifier.fillMaxSize().statusBarsPadding().imePadding(),
        ) {
            AiFamilyCreationHeader(onBackClick, onCloseClick)
            Column(Modifier.fillMaxSize().padding(top = 16.dp)) {
                AiFamilyPageTitle(R.string.afb_name_call_title, R.string.afb_companion_step)
                // Together with the weight(1f) spacer below, this shares the free height at 0.72 :
                // 1. About 42% goes above the options and 58% below, so the options sit slightly
                // above the middle.
                Spacer(Modifier.weight(0.72f))

                Column(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 33.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // In other-only mode there is no Other row; the text field stands alone.
                    if (otherOnly) {
                        AiFamilyCustomTextInput(
                            value = otherName,
                            onValueChange = onOtherNameChange,
                            focusRequester = autoFocusRequester,
                            bringIntoViewRequester = autoFocusIntoViewRequester,
                            placeholderRes = R.string.afb_companion_other_placeholder,
                            onDone = { keyboardController?.hide() },
                        )
                    } else {
                        // The presets come first, and an Other row is always added after them.
                        presetOptions.forEach { option ->
                            AiFamilyCompanionOptionItem(
                                label = stringResource(option.labelRes),
                                selected = selectedOption == option,
                                onClick = { onOptionSelected(option) },
                            )
                        }
                        AiFamilyCompanionOptionItem(
                            label = stringResource(AiFamilyCallRoleOption.Other.labelRes),
                            selected = selectedOption == AiFamilyCallRoleOption.Other,
                            onClick = { onOptionSelected(AiFamilyCallRoleOption.Other) },
                        )
                        // The field appears only while Other is selected. It uses the same focus
                        // requester that the selection effect uses.
                        if (selectedOption == AiFamilyCallRoleOption.Other) {
                            AiFamilyCustomTextInput(
                                value = otherName,
                                onValueChange = onOtherNameChange,
                                focusRequester = autoFocusRequester,
                                bringIntoViewRequester = autoFocusIntoViewRequester,
                                placeholderRes = R.string.afb_companion_other_placeholder,
                                onDone = { keyboardController?.hide() },
                            )
                        }
                    }
                }

                Spacer(Modifier.weight(1f))
                // The brush shows the enabled state, and nextEnabled is also passed as the
                // button's enabled flag. The click hides the keyboard first. It calls onNextClick
                // only when an option is selected, passing the trimmed, limited custom text even
                // for presets.
                AiFamilyActionButton(
                    stringResource(R.string.afb_creation_next),
                    if (nextEnabled) AiFamilyCompanionButtonBrush else AiFamilyCompanionDisabledBrush,
                    Color.White,
                    {
                        keyboardController?.hide()
                        selectedOption?.let { option ->
                            onNextClick(option, limitAiFamilyCustomText(otherName.trim()))
                        }
                    },
                    Modifier.fillMaxWidth().padding(horizontal = 24.dp),
                    nextEnabled,
                )
                Spacer(Modifier.height(12.dp))
                AiFamilyContactLink(onContactClick)
            }
        }
    }
}

@Composable
private fun AiFamilyCompanionOptionItem(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // selectable with Role.RadioButton marks the row as one choice in a group for accessibility.
    // The 8dp shape is used for both background and border, so the two line up.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(40.dp)
            .background(AiFamilyCompanionOptionBackground, RoundedCornerShape(8.dp))
            .border(1.dp, AiFamilyCompanionOptionBorder, RoundedCornerShape(8.dp))
            .selectable(selected = selected, onClick = onClick, role = Role.RadioButton)
            .padding(start = 22.dp, end = 18.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The text takes weight(1f), which pushes the check mark to the row's end edge.
        Text(
            text = label,
            color = Color.Black,
            fontSize = 24.sp,
            lineHeight = 28.sp,
            letterSpacing = 0.36.sp,
            modifier = Modifier.weight(1f),
        )
        // The check mark is drawn only on the selected row, so at most one row shows it when the
        // caller passes a single selection.
        if (selected) {
            Spacer(Modifier.width(8.dp))
            Image(
                painter = painterResource(R.drawable.ic_ai_family_selected),
                contentDescription = null,
                modifier = Modifier.size(24.dp),
            )
        }
    }
}

/** 自定义称呼输入框：内容为空时显示占位文字，可选地配合滚动到可见区域。 */
@Composable
fun AiFamilyCustomTextInput(
    value: String,
    onValueChange: (String) -> Unit,
    focusRequester: FocusRequester,
    bringIntoViewRequester: BringIntoViewRequester? = null,
    @StringRes placeholderRes: Int,
    onDone: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The bring-into-view modifier is added only when a requester is given; otherwise an empty
    // Modifier keeps the chain unchanged. singleLine with ImeAction.Done makes the keyboard's
    // action key call onDone.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.fillMaxWidth()
            .then(bringIntoViewRequester?.let { Modifier.bringIntoViewRequester(it) } ?: Modifier)
            .focusRequester(focusRequester),
        textStyle = TextStyle(color = Color(0xFF1E1E1E), fontSize = 16.sp, lineHeight = 28.sp),
        cursorBrush = SolidColor(Color(0xFFFF9230)),
        singleLine = true,
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
        keyboardActions = KeyboardActions(onDone = { onDone() }),
        decorationBox = { innerTextField ->
            Box(
                modifier = Modifier.fillMaxWidth().height(44.dp)
                    .background(AiFamilyCompanionOptionBackground, RoundedCornerShape(8.dp))
                    .border(1.dp, AiFamilyCompanionOptionBorder, RoundedCornerShape(8.dp))
                    .padding(horizontal = 16.dp),
                contentAlignment = Alignment.CenterStart,
            ) {
                // The placeholder is drawn only while the value is empty. innerTextField is always
                // composed after it, so the cursor and typed text stay on top.
                if (value.isEmpty()) {
                    Text(
                        text = stringResource(placeholderRes),
                        color = AiFamilyCompanionSecondaryText,
                        fontSize = 16.sp,
                        lineHeight = 28.sp,
                    )
                }
                innerTextField()
            }
        },
    )
}

/**
 * Preview with two presets and Other selected with empty text, which shows the field and a
 * disabled Next button.
 */
@Preview(name = "称呼页-预设", showBackground = true, showSystemUi = true, widthDp = 393, heightDp = 852)
@Composable
private fun AiFamilyCompanionScreenPreview() {
    ElderlyGeneralTheme {
        AiFamilyCompanionScreen(
            presetOptions = listOf(AiFamilyCallRoleOption.Father, AiFamilyCallRoleOption.Mother),
            otherOnly = false,
            selectedOption = AiFamilyCallRoleOption.Other,
            otherName = "",
            submitting = false,
            onOptionSelected = {},
            onOtherNameChange = {},
            onBackClick = {},
            onCloseClick = {},
            onContactClick = {},
            onNextClick = { _, _ -> },
        )
    }
}

/**
 * Preview of other-only mode: just the text field, with Next disabled because the text is empty.
 */
@Preview(name = "称呼页-仅其他", showBackground = true, showSystemUi = true, widthDp = 393, heightDp = 852)
@Composable
private fun AiFamilyCompanionScreenOtherPreview() {
    ElderlyGeneralTheme {
        AiFamilyCompanionScreen(
            presetOptions = emptyList(),
            otherOnly = true,
            selectedOption = null,
            otherName = "",
            submitting = false,
            onOptionSelected = {},
            onOtherNameChange = {},
            onBackClick = {},
            onCloseClick = {},
            onContactClick = {},
            onNextClick = { _, _ -> },
        )
    }
}
