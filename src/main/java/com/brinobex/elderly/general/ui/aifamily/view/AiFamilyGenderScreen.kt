/*
 * Renders the gender step of the AI family creation flow, where the user picks girl or boy before
 * moving on. AiFamilyGenderRoute holds the chosen option, seeded from AiFamilyCreationStore, and
 * reads submitting and message from AiFamilyCreationViewModel. AiFamilyGenderScreen is stateless:
 * it draws the options and the next button from the values passed in and reports taps back through
 * callbacks. On next, the route submits the gender as 1 or 2, then calls checkAvatarGenerated
 * inside that call's trailing lambda.
 */
package com.brinobex.elderly.general.ui.aifamily.view

import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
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
import com.brinobex.elderly.general.ui.common.ApplyPageSystemBars
import com.brinobex.elderly.general.ui.common.lightBottomPageSystemBars
import com.brinobex.elderly.general.ui.theme.ElderlyGeneralTheme

/**
 * Fill for the next button while it is enabled, that is, once an option is chosen and nothing is
 * submitting.
 */
private val AiFamilyGenderButtonBrush = Brush.horizontalGradient(
    colors = listOf(Color(0xFFFFB966), Color(0xFFFF8844)),
)

/**
 * Both gradient stops are the same color, so the disabled button is a flat fill that can still be
 * passed where a Brush is expected.
 */
private val AiFamilyGenderDisabledBrush =
    Brush.horizontalGradient(listOf(Color(0xFF6E6C6A), Color(0xFF6E6C6A)))

/**
 * Option pill fill when unselected; the selected pill uses the next color instead.
 */
private val AiFamilyGenderOptionColor = Color(0xFFFFF3D6)

private val AiFamilyGenderSelectedOptionColor = Color(0xFFFF8D28)

private val AiFamilyGenderSecondaryText = Color(0xFF6E6C6A)

/**
 * Stateful entry point that connects the view model, the stored gender and the navigation
 * callbacks to the stateless screen.
 */
@Composable
fun AiFamilyGenderRoute(
    onBackClick: () -> Unit,
    onCloseClick: () -> Unit,
    onContactClick: () -> Unit,
    onAvatarReady: (String) -> Unit,
    onNextClick: (AiFamilyGenderOption) -> Unit,
) {
    ApplyPageSystemBars(lightBottomPageSystemBars(Color.White.toArgb()))
    // viewModel() returns the instance scoped to the nearest ViewModelStoreOwner, so it is created
    // once and kept across recompositions.
    val creationViewModel: AiFamilyCreationViewModel = viewModel()
    val uiState by creationViewModel.state.collectAsStateWithLifecycle()
    // Stored gender: 1 = boy, 2 = girl
    var selectedOption by rememberSaveable {
        // rememberSaveable runs this initializer only on first composition; after a configuration
        // change the saved choice is restored and the store is not read again. Any stored value
        // other than 1 or 2 leaves nothing selected.
        mutableStateOf(
            when (AiFamilyCreationStore.loadGender()) {
                1 -> AiFamilyGenderOption.Boy
                2 -> AiFamilyGenderOption.Girl
                else -> null
            },
        )
    }

    // Keyed on the message, so the effect restarts whenever it changes. Consuming it right after
    // the toast resets the key, which lets an identical message later show again.
    LaunchedEffect(uiState.message) {
        uiState.message?.let { message ->
            ToastUtils.showShort(message)
            creationViewModel.consumeMessage()
        }
    }
    // Only submitting and message are read from the view model state; the selected option lives in
    // this composable.
    AiFamilyGenderScreen(
        selectedOption = selectedOption,
        submitting = uiState.submitting,
        onOptionSelected = { selectedOption = it },
        onBackClick = onBackClick,
        onCloseClick = onCloseClick,
        onContactClick = onContactClick,
        onNextClick = { option ->
            creationViewModel.submitGender(if (option == AiFamilyGenderOption.Boy) 1 else 2) {
                // The route's onNextClick is reached only through this inner lambda, so it is
                // called after submitGender has invoked its callback. onAvatarReady is handed
                // straight to checkAvatarGenerated.
                creationViewModel.checkAvatarGenerated(onAvatarReady) {
                    onNextClick(option)
                }
            }
        },
    )
}

/**
 * Stateless layout: a cropped background image, with a column above it holding the header, the
 * title, two option cards, the next button and a contact link.
 */
@Composable
fun AiFamilyGenderScreen(
    selectedOption: AiFamilyGenderOption?,
    submitting: Boolean,
    onOptionSelected: (AiFamilyGenderOption) -> Unit,
    onBackClick: () -> Unit,
    onCloseClick: () -> Unit,
    onContactClick: () -> Unit,
    onNextClick: (AiFamilyGenderOption) -> Unit,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color.White),
    ) {
        Image(
            painter = painterResource(R.drawable.ic_afb_bg),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding(),
        ) {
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
                    titleRes = R.string.afb_gender_title,
                    stepRes = R.string.afb_gender_step,
                )
                // weight(1f) gives this column all height left after the title, button, spacer and
                // link, which keeps those controls pinned to the bottom. The options are spaced
                // 28dp apart, with Girl drawn above Boy.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .padding(start = 66.dp, top = 84.dp, end = 66.dp),
                    verticalArrangement = Arrangement.spacedBy(28.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    AiFamilyGenderOptionItem(
                        label = stringResource(R.string.afb_gender_girl),
                        imageRes = R.drawable.ic_afb_gender_girl,
                        selected = selectedOption == AiFamilyGenderOption.Girl,
                        onClick = { onOptionSelected(AiFamilyGenderOption.Girl) },
                    )
                    AiFamilyGenderOptionItem(
                        label = stringResource(R.string.afb_gender_boy),
                        imageRes = R.drawable.ic_afb_gender_boy,
                        selected = selectedOption == AiFamilyGenderOption.Boy,
                        onClick = { onOptionSelected(AiFamilyGenderOption.Boy) },
                    )
                }
                // The brush and enabled use the same condition, so the look always matches whether
                // taps are accepted. The let in onClick also ensures a null option is never
                // forwarded.
                AiFamilyActionButton(
                    text = stringResource(R.string.afb_creation_next),
                    background = if (selectedOption != null && !submitting) AiFamilyGenderButtonBrush else AiFamilyGenderDisabledBrush,
                    textColor = Color.White,
                    onClick = {
                        selectedOption?.let { onNextClick(it) }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 24.dp),
                    enabled = selectedOption != null && !submitting,
                )
                Spacer(modifier = Modifier.height(12.dp))
                AiFamilyContactLink(onClick = onContactClick)
            }
        }
    }
}

/**
 * Draws one selectable card, 242 by 120dp. It is clickable as a radio button, and selection
 * changes only the pill fill.
 */
@Composable
private fun AiFamilyGenderOptionItem(
    label: String,
    @DrawableRes imageRes: Int,
    selected: Boolean,
    onClick: () -> Unit,
) {
    Box(
        modifier = Modifier
            .width(242.dp)
            .height(120.dp)
            .clickable(
                role = Role.RadioButton,
                onClick = onClick,
            ),
    ) {
        // Pill 75dp high at the bottom of the 120dp box, so the 120dp image drawn after it sits on
        // top and rises 45dp above the pill.
        Row(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .height(75.dp)
                .background(
                    color = if (selected) AiFamilyGenderSelectedOptionColor else AiFamilyGenderOptionColor,
                    shape = RoundedCornerShape(8.dp),
                )
                .padding(start = 8.dp, end = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The 120dp and 8dp spacers reserve room for the image. The row's 8dp start padding
            // plus 120dp lines up with the image's 8dp padding and 120dp size, which leaves the
            // label 242 minus 16 minus 128, or 98dp, to center in.
            Spacer(modifier = Modifier.width(120.dp))
            Spacer(modifier = Modifier.width(8.dp))
            Text(
                text = label,
                modifier = Modifier.fillMaxWidth(),
                fontSize = 42.sp,
                fontWeight = FontWeight.Medium,
                color = Color(0xFF1E1E1E),
                textAlign = TextAlign.Center,
                lineHeight = 48.sp,
            )
        }
        // Drawn after the row, so it is layered over the pill; aligned bottom-start with the same
        // 8dp inset as the row's padding.
        Image(
            painter = painterResource(imageRes),
            contentDescription = null,
            modifier = Modifier
                .align(Alignment.BottomStart)
                .padding(start = 8.dp)
                .size(120.dp),
            contentScale = ContentScale.Crop,
        )
    }
}

/**
 * Preview with nothing selected, so the button shows the disabled brush.
 */
@Preview
@Composable
private fun AiFamilyGenderUnselectedPreview() {
    ElderlyGeneralTheme {
        AiFamilyGenderScreen(
            selectedOption = null,
            submitting = false,
            onOptionSelected = {},
            onBackClick = {},
            onCloseClick = {},
            onContactClick = {},
            onNextClick = {},
        )
    }
}

/**
 * Preview with Girl selected and not submitting, so the Girl pill uses the selected fill and the
 * button the enabled gradient.
 */
@Preview
@Composable
private fun AiFamilyGenderSelectedPreview() {
    ElderlyGeneralTheme {
        AiFamilyGenderScreen(
            selectedOption = AiFamilyGenderOption.Girl,
            submitting = false,
            onOptionSelected = {},
            onBackClick = {},
            onCloseClick = {},
            onContactClick = {},
            onNextClick = {},
        )
    }
}
