/*
 * Shows the step where the user picks which relation the AI family member will have to them, and
 * passes that choice on to the view model. AiFamilyCreationRoute holds the selected role and
 * custom name in saveable state, seeding both from AiFamilyCreationStore. It also relays the view
 * model's one-shot messages as toasts and hands a callback to submitRelation for going to the next
 * step. AiFamilyCreationScreen is stateless: it draws the header, the list of option rows and the
 * submit button, and reports each change upward through callbacks. When role 10 is picked, it
 * shows a text field for a custom name and moves focus and scroll to it.
 */
package com.brinobex.elderly.general.ui.aifamily.view

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.tooling.preview.Preview
import com.blankj.utilcode.util.ToastUtils
import com.brinobex.elderly.general.R
import com.brinobex.elderly.general.app.AiFamilyCreationStore
import com.brinobex.elderly.general.ui.aifamily.component.AiFamilyContactLink
import com.brinobex.elderly.general.ui.aifamily.component.AiFamilyImeResizeEffect
import com.brinobex.elderly.general.ui.aifamily.component.AiFamilyPageTitle
import com.brinobex.elderly.general.ui.aifamily.logic.AiFamilyCreationViewModel
import com.brinobex.elderly.general.ui.aifamily.logic.canSubmitAiFamilyRelation
import com.brinobex.elderly.general.ui.aifamily.logic.limitAiFamilyCustomText
import com.brinobex.elderly.general.ui.common.ApplyPageSystemBars
import com.brinobex.elderly.general.ui.common.lightBottomPageSystemBars
import com.brinobex.elderly.general.ui.theme.ElderlyGeneralTheme
import androidx.compose.runtime.withFrameNanos

/**
 * The disabled brush has two identical colour stops, so it paints a flat fill; making it a
 * gradient lets the submit button pass a Brush to background in either state.
 */
private val AiFamilyCreationButtonBrush = Brush.horizontalGradient(listOf(Color(0xFFFFB966), Color(0xFFFF8844)))
private val AiFamilyCreationDisabledBrush = Brush.horizontalGradient(listOf(Color(0xFF6E6C6A), Color(0xFF6E6C6A)))
private val AiFamilyOptionBackground = Color(0xFFF0F4FA)
private val AiFamilyOptionBorder = Color(0xFFD7E1F0)
private val AiFamilyTitleColor = Color(0xFF1E1E1E)
private val AiFamilySecondaryColor = Color(0xFF6E6C6A)
private val AiFamilyLinkColor = Color(0xFF0073FF)

// Relation role to its label; role 10 ("other") takes a custom name.
private val AiFamilyCompanionOptions = listOf(
    1 to R.string.afb_companion_spouse,
    2 to R.string.afb_companion_self,
    3 to R.string.afb_companion_son,
    4 to R.string.afb_companion_daughter,
    5 to R.string.afb_companion_grandson,
    6 to R.string.afb_companion_granddaughter,
    7 to R.string.afb_companion_daughter_son,
    8 to R.string.afb_companion_daughter_granddaughter,
    9 to R.string.afb_companion_pet,
    10 to R.string.afb_companion_other
)

/**
 * Owns all state for the screen and connects it to the view model; the screen below only reads
 * values and reports events.
 */
@Composable
fun AiFamilyCreationRoute(
    showBackButton: Boolean,
    onBackClick: () -> Unit,
    onCloseClick: () -> Unit,
    onContactClick: () -> Unit,
    onNextClick: (relationRole: Int, customName: String?) -> Unit
) {
    ApplyPageSystemBars(
        lightBottomPageSystemBars(Color.White.toArgb())
    )
    // The view model is tied to the current ViewModelStoreOwner, so submitting and message survive
    // recomposition; state is collected only while the lifecycle is at least STARTED.
    val viewModel: AiFamilyCreationViewModel = viewModel()
    val state by viewModel.state.collectAsStateWithLifecycle()
    // Both values start from what AiFamilyCreationStore last saved, and rememberSaveable keeps
    // later edits across configuration changes and process recreation. The store is not read again
    // after that.
    var selectedRelation by rememberSaveable { mutableStateOf(AiFamilyCreationStore.loadRelation()) }
    var otherRelationName by rememberSaveable { mutableStateOf(AiFamilyCreationStore.loadRelationText().orEmpty()) }

    // Keyed on the message, so each new message starts one toast. consumeMessage is called right
    // after, so the view model can clear the message; the same text can then show again later.
    LaunchedEffect(state.message) {
        state.message?.let {
            ToastUtils.showShort(it)
            viewModel.consumeMessage()
        }
    }

    // Choosing any role other than 10 clears the custom name, so a name typed for "other" is never
    // sent with a fixed role. Example: pick 10, type a name, then pick 3; the name becomes "", and
    // submit sends null as customName. Typed text goes through limitAiFamilyCustomText before it
    // is stored.
    AiFamilyCreationScreen(
        selectedRelation = selectedRelation,
        otherRelationName = otherRelationName,
        submitting = state.submitting,
        showBackButton = showBackButton,
        onOptionSelect = { selectedRelation = it; if (it != 10) otherRelationName = "" },
        onOtherRelationNameChange = { otherRelationName = limitAiFamilyCustomText(it) },
        onBackClick = onBackClick,
        onCloseClick = onCloseClick,
        onContactClick = onContactClick,
        onSubmit = { relation, customText ->
            viewModel.submitRelation(relation, customText) {
                // onNextClick is passed to submitRelation as a callback, so the view model decides
                // whether and when navigation happens; the route never navigates by itself.
                onNextClick(relation, customText)
            }
        }
    )
}

/**
 * Stateless screen: every value comes in as a parameter, and every user action goes out through a
 * callback, so previews can drive it with fixed values.
 */
@Composable
fun AiFamilyCreationScreen(
    selectedRelation: Int?,
    otherRelationName: String,
    submitting: Boolean,
    showBackButton: Boolean,
    onOptionSelect: (Int) -> Unit,
    onOtherRelationNameChange: (String) -> Unit,
    onBackClick: () -> Unit,
    onCloseClick: () -> Unit,
    onContactClick: () -> Unit,
    onSubmit: (relationRole: Int, customName: String?) -> Unit,
    modifier: Modifier = Modifier
) {
    AiFamilyImeResizeEffect()
    val keyboardController = LocalSoftwareKeyboardController.current
    val customCompanionFocusRequester = remember { FocusRequester() }
    val customCompanionBringIntoViewRequester = remember { BringIntoViewRequester() }
    // One flag both enables the submit button's click and picks its brush, so looks and behaviour
    // cannot diverge.
    val canSubmit = canSubmitAiFamilyRelation(selectedRelation, otherRelationName, submitting)

    // The custom-name field is composed only while role 10 is selected, and effects run after
    // composition, so the FocusRequester is attached by the time focus is requested. This also
    // runs on first composition, so a restored role of 10 gets focus straight away. Any other role
    // hides the keyboard.
    LaunchedEffect(selectedRelation) {
        if (selectedRelation == 10) {
            customCompanionFocusRequester.requestFocus()
            // Waits one frame so the newly added field has been measured and placed; without this,
            // bringIntoView could scroll to bounds that do not exist yet.
            withFrameNanos { }
            customCompanionBringIntoViewRequester.bringIntoView()
        } else {
            keyboardController?.hide()
        }
    }

    Box(modifier = modifier.fillMaxSize().background(Color.White)) {
        Image(
            painter = painterResource(R.drawable.ic_afb_bg),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )
        // imePadding makes this column shorter by the keyboard's height, so the weighted option
        // list shrinks and the submit button stays above the keyboard.
        Column(modifier = Modifier.fillMaxSize().statusBarsPadding().imePadding()) {
            AiFamilyCreationHeader(onBackClick = onBackClick, onCloseClick = onCloseClick, showBackButton = showBackButton)
            Column(modifier = Modifier.fillMaxSize().padding(top = 16.dp)) {
                AiFamilyPageTitle(R.string.afb_companion_title, R.string.afb_creation_step)
                Spacer(modifier = Modifier.height(16.dp))
                // weight(1f) gives the option list whatever height is left after the title,
                // spacers, button and contact link, so only the options scroll and the button
                // stays pinned below them.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 32.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Options appear in list order, and the custom-name field is placed right
                    // under the role 10 row, inside the same scrolling column, so bringIntoView
                    // can scroll to it.
                    AiFamilyCompanionOptions.forEach { (role, textRes) ->
                        val isSelected = selectedRelation == role
                        val text = stringResource(textRes)
                        AiFamilyCompanionOption(
                            label = text,
                            selected = isSelected,
                            onClick = { onOptionSelect(role) }
                        )
                        if (role == 10 && selectedRelation == 10) {
                            AiFamilyCustomTextInput(
                                value = otherRelationName,
                                onValueChange = onOtherRelationNameChange,
                                placeholderRes = R.string.afb_relation_other_placeholder,
                                focusRequester = customCompanionFocusRequester,
                                bringIntoViewRequester = customCompanionBringIntoViewRequester,
                                onDone = { keyboardController?.hide() }
                            )
                        }
                    }
                }
                Spacer(modifier = Modifier.height(24.dp))
                // Submit button. It is drawn as a Box with a background and clickable rather than
                // a Material button, so its disabled look is the flat brush above.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 24.dp)
                        .height(56.dp)
                        .background(
                            brush = if (canSubmit) AiFamilyCreationButtonBrush else AiFamilyCreationDisabledBrush,
                            shape = RoundedCornerShape(36.dp)
                        )
                        .clickable(enabled = canSubmit) {
                            // The keyboard is hidden first, so it is not left open when the next
                            // step appears.
                            keyboardController?.hide()
                            // With no selection nothing is sent. The name is trimmed and then
                            // limited, and a blank result becomes null. Example: "  " trims to "",
                            // which is blank, so customName is null.
                            selectedRelation?.let { relation ->
                                val customText = limitAiFamilyCustomText(otherRelationName.trim())
                                onSubmit(relation, customText.takeIf { it.isNotBlank() })
                            }
                        },
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = stringResource(R.string.afb_creation_next),
                        color = Color.White,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 0.36.sp,
                        lineHeight = 27.sp
                    )
                }
                Spacer(modifier = Modifier.height(12.dp))
                AiFamilyContactLink(onClick = onContactClick)
            }
        }
    }
}

/**
 * The title is placed in the centre of the full-width Box, so it stays centred whether or not the
 * back button is shown.
 */
@Composable
fun AiFamilyCreationHeader(onBackClick: () -> Unit, onCloseClick: () -> Unit, showBackButton: Boolean = true) {
    Box(modifier = Modifier.fillMaxWidth().height(56.dp)) {
        // The back target is 24dp, while the close target is 48dp and is marked Role.Button for
        // accessibility services.
        if (showBackButton) {
            Box(
                modifier = Modifier.align(Alignment.CenterStart).padding(start = 4.dp).size(24.dp).clickable(onClick = onBackClick),
                contentAlignment = Alignment.Center
            ) {
                Image(painter = painterResource(R.drawable.ic_ai_family_back), contentDescription = stringResource(R.string.afb_back), modifier = Modifier.size(9.dp, 18.dp))
            }
        }
        Text(
            text = stringResource(R.string.afb_creation_header),
            modifier = Modifier.align(Alignment.Center),
            color = AiFamilyTitleColor,
            fontSize = 20.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 28.sp
        )
        Box(
            modifier = Modifier.align(Alignment.CenterEnd).padding(end = 4.dp).size(48.dp).clickable(role = Role.Button, onClick = onCloseClick),
            contentAlignment = Alignment.Center
        ) {
            Image(painter = painterResource(R.drawable.ic_ai_family_close), contentDescription = stringResource(R.string.afb_close), modifier = Modifier.size(14.dp))
        }
    }
}

/**
 * One selectable row per role. Role.RadioButton tells accessibility services that the rows form a
 * single-choice group; the route keeps the selection exclusive by storing only one Int.
 */
@Composable
private fun AiFamilyCompanionOption(label: String, selected: Boolean, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(40.dp)
            .background(AiFamilyOptionBackground, RoundedCornerShape(8.dp))
            .border(1.dp, AiFamilyOptionBorder, RoundedCornerShape(8.dp))
            .selectable(selected = selected, role = Role.RadioButton, onClick = onClick)
            .padding(start = 22.dp, end = 18.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            color = Color.Black,
            fontSize = 24.sp,
            lineHeight = 28.sp,
            letterSpacing = 0.36.sp
        )
        // The spacer and check icon exist only on the selected row. Text has weight(1f), so a long
        // label fills the row width and the icon is never pushed out of the row.
        if (selected) {
            Spacer(modifier = Modifier.width(8.dp))
            Image(
                painter = painterResource(R.drawable.ic_ai_family_selected),
                contentDescription = null,
                modifier = Modifier.size(24.dp)
            )
        }
    }
}

/**
 * Preview with nothing selected, so the button uses whatever brush canSubmitAiFamilyRelation picks
 * for a null selection, and no custom-name field is shown.
 */
@Preview(showBackground = true, showSystemUi = true)
@Composable
private fun AiFamilyCreationPreview() {
    ElderlyGeneralTheme {
        AiFamilyCreationScreen(
            selectedRelation = null,
            otherRelationName = "",
            submitting = false,
            showBackButton = true,
            onOptionSelect = {},
            onOtherRelationNameChange = {},
            onBackClick = {},
            onCloseClick = {},
            onContactClick = {},
            onSubmit = { _, _ -> }
        )
    }
}

/**
 * Preview with role 10 and an empty name, which shows the custom-name field under the last option.
 */
@Preview(showBackground = true, showSystemUi = true)
@Composable
private fun AiFamilyCreationSelectedPreview() {
    ElderlyGeneralTheme {
        AiFamilyCreationScreen(
            selectedRelation = 10,
            otherRelationName = "",
            submitting = false,
            showBackButton = true,
            onOptionSelect = {},
            onOtherRelationNameChange = {},
            onBackClick = {},
            onCloseClick = {},
            onContactClick = {},
            onSubmit = { _, _ -> }
        )
    }
}
