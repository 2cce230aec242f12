/*
 * Renders a complaint form and, after submission, a success page, with all state held in
 * ComplaintRoute and passed down to small private helpers for section headings, text boxes and
 * buttons. The user types a required description (cut to 500 characters) and an optional contact
 * that must be empty, a mainland mobile number or an email address. Tapping submit sets a
 * submitting flag, and a LaunchedEffect keyed on that flag waits one second and then flips to the
 * success page. From there the user either leaves through onBackClick or resets the form to write
 * another complaint.
 */
package com.brinobex.elderly.general.ui.settings

import android.util.Patterns
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brinobex.elderly.general.R
import com.brinobex.elderly.general.ui.common.ApplyPageSystemBars
import com.brinobex.elderly.general.ui.common.CenteredTitleTopBar
import com.brinobex.elderly.general.ui.common.lightBottomPageSystemBars
import com.brinobex.elderly.general.ui.login.isValidMainlandMobile
import kotlinx.coroutines.delay

/**
 * Palette used by the route and every helper below, so changing a value here restyles the whole
 * screen at once.
 */
private val ComplaintBackground = Color(0xFFF6F7FB)
private val ComplaintOrange = Color(0xFFFFB526)
private val ComplaintPrimary = Color(0xFF262626)
private val ComplaintSecondary = Color(0xFF6E6C6A)
private val ComplaintHint = Color(0xFF8A8A8A)

/**
 * Owns the four pieces of screen state and derives validity from them on every recomposition. The
 * path runs from canSubmit to the submit click, which sets submitting, then to the effect, which
 * sets submitted and clears submitting, and finally to the success branch. Nothing is sent
 * anywhere, and onBackClick is the only way out.
 */
@Composable
fun ComplaintRoute(onBackClick: () -> Unit) {
    // Chooses both the top-bar title and which of the two page branches is composed.
    var submitted by rememberSaveable { mutableStateOf(false) }
    // While true, both fields become read-only and canSubmit is false, so a second tap cannot
    // start another submission during the delay.
    var submitting by rememberSaveable { mutableStateOf(false) }
    var description by rememberSaveable { mutableStateOf("") }
    var contact by rememberSaveable { mutableStateOf("") }
    // The trim is only for validation; the stored contact keeps the spaces the user typed.
    val normalizedContact = contact.trim()
    val contactValid = normalizedContact.isEmpty() ||
        isValidMainlandMobile(normalizedContact) ||
        Patterns.EMAIL_ADDRESS.matcher(normalizedContact).matches()
    // A description of only spaces or newlines counts as blank, so it cannot be submitted.
    val canSubmit = description.isNotBlank() && contactValid && !submitting
    // Captured during composition so the click lambda can clear focus later, outside composition.
    val focusManager = LocalFocusManager.current

    ApplyPageSystemBars(
        lightBottomPageSystemBars(ComplaintBackground.toArgb()),
    )
    // Submission is simulated: after a short delay the success page is shown.
    LaunchedEffect(submitting) {
        // The effect restarts on every change of submitting but only acts when it is true. Because
        // submitting is saved, a recreated screen that restores true launches the one-second wait
        // again instead of getting stuck.
        if (submitting) {
            delay(1_000)
            // submitted is set before submitting is cleared. The restart triggered by the false
            // value then does nothing, and the success page is already chosen.
            submitted = true
            submitting = false
        }
    }
    // imePadding shrinks the column when the keyboard opens, so the weighted scroll area below
    // stays above it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(ComplaintBackground)
            .statusBarsPadding()
            .navigationBarsPadding()
            .imePadding(),
    ) {
        // Shares the state-dependent title with the success heading, so both change in the same
        // recomposition.
        CenteredTitleTopBar(
            title = stringResource(
                if (submitted) R.string.complaint_success else R.string.complaint_title,
            ),
            onBackClick = onBackClick,
            titleColor = ComplaintPrimary,
        )
        // Keying on submitted gives each branch its own composition identity. This recreates the
        // remembered scroll state, so switching pages always starts scrolled to the top.
        key(submitted) {
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState()),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // widthIn caps the content at 420dp before fillMaxWidth applies. On wide screens
                // the column stays 420dp wide and the parent's horizontal alignment centers it.
                Column(
                    modifier = Modifier
                        .widthIn(max = 420.dp)
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    if (submitted) {
                        Spacer(Modifier.height(96.dp))
                        Image(
                            painter = painterResource(R.drawable.complaint_success_mark),
                            contentDescription = null,
                            modifier = Modifier.size(88.dp),
                        )
                        Spacer(Modifier.height(24.dp))
                        Text(
                            text = stringResource(R.string.complaint_success),
                            color = ComplaintPrimary,
                            fontSize = 24.sp,
                            fontWeight = FontWeight.SemiBold,
                            lineHeight = 34.sp,
                        )
                        Spacer(Modifier.height(16.dp))
                        Text(
                            text = stringResource(R.string.complaint_success_message),
                            color = ComplaintSecondary,
                            fontSize = 14.sp,
                            textAlign = TextAlign.Center,
                            lineHeight = 24.sp,
                        )
                        Spacer(Modifier.height(26.dp))
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .background(Color.White, RoundedCornerShape(12.dp))
                                .heightIn(min = 72.dp)
                                .padding(16.dp),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Image(
                                painter = painterResource(R.drawable.complaint_clock),
                                contentDescription = null,
                                modifier = Modifier.size(20.dp),
                            )
                            Spacer(Modifier.width(8.dp))
                            Text(
                                text = stringResource(R.string.complaint_success_time),
                                color = ComplaintSecondary,
                                fontSize = 14.sp,
                                lineHeight = 22.sp,
                            )
                        }
                        Spacer(Modifier.height(32.dp))
                        // Reuses the same back action as the top bar rather than returning to the
                        // form.
                        ComplaintButton(
                            text = stringResource(R.string.complaint_return_settings),
                            onClick = onBackClick,
                        )
                        Spacer(Modifier.height(24.dp))
                        // Clears both fields before showing the form again. Because the
                        // description is then empty, submit stays disabled until the user types.
                        ComplaintButton(
                            text = stringResource(R.string.complaint_continue),
                            onClick = {
                                description = ""
                                contact = ""
                                submitted = false
                            },
                            secondary = true,
                        )
                    } else {
                        Spacer(Modifier.height(16.dp))
                        Text(
                            text = stringResource(R.string.complaint_intro),
                            color = ComplaintSecondary,
                            fontSize = 14.sp,
                            lineHeight = 22.sp,
                        )
                        Spacer(Modifier.height(40.dp))
                        ComplaintSectionTitle(
                            title = stringResource(R.string.complaint_description),
                            required = true,
                        )
                        Spacer(Modifier.height(12.dp))
                        // take(500) also cuts pasted text that is longer than 500. String length
                        // counts UTF-16 units, so an emoji uses two of the 500.
                        ComplaintField(
                            value = description,
                            onValueChange = { description = it.take(500) },
                            hint = stringResource(R.string.complaint_description_hint),
                            multiline = true,
                            readOnly = submitting,
                        )
                        Spacer(Modifier.height(24.dp))
                        ComplaintSectionTitle(
                            title = stringResource(R.string.complaint_contact),
                            required = false,
                            suffix = stringResource(R.string.complaint_optional),
                        )
                        Spacer(Modifier.height(12.dp))
                        // Contact has no length cap; only its trimmed form is checked against the
                        // two patterns.
                        ComplaintField(
                            value = contact,
                            onValueChange = { contact = it },
                            hint = stringResource(R.string.complaint_contact_hint),
                            multiline = false,
                            readOnly = submitting,
                        )
                        // One line serves as both help and error: the resource and the color
                        // switch together on contactValid.
                        Text(
                            text = stringResource(
                                if (contactValid) R.string.complaint_contact_help
                                else R.string.complaint_contact_invalid,
                            ),
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(top = 4.dp),
                            color = if (contactValid) ComplaintHint else Color(0xFFFF4D4F),
                            fontSize = 14.sp,
                            lineHeight = 22.sp,
                        )
                        Spacer(Modifier.height(24.dp))
                        // The onClick check repeats canSubmit even though enabled already blocks
                        // taps. Clearing focus first closes the keyboard before the fields turn
                        // read-only.
                        ComplaintButton(
                            text = stringResource(R.string.complaint_submit),
                            onClick = {
                                if (canSubmit) {
                                    focusManager.clearFocus()
                                    submitting = true
                                }
                            },
                            enabled = canSubmit,
                        )
                        Spacer(Modifier.height(24.dp))
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .background(Color.White, RoundedCornerShape(8.dp))
                                .heightIn(min = 132.dp)
                                .padding(16.dp),
                            horizontalAlignment = Alignment.Start,
                            verticalArrangement = Arrangement.Top,
                        ) {
                            ComplaintSectionTitle(
                                title = stringResource(R.string.complaint_process),
                                required = false,
                            )
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(top = 9.dp),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // An arrow is placed before every step except the first, so three
                                // labels produce the sequence submit, arrow, verify, arrow,
                                // result, spread out by SpaceBetween.
                                listOf(
                                    R.string.complaint_process_submit,
                                    R.string.complaint_process_verify,
                                    R.string.complaint_process_result,
                                ).forEachIndexed { index, textRes ->
                                    if (index > 0) {
                                        Image(
                                            painter = painterResource(R.drawable.complaint_process_arrow),
                                            contentDescription = null,
                                            modifier = Modifier.size(16.dp),
                                        )
                                    }
                                    Text(
                                        text = stringResource(textRes),
                                        color = ComplaintSecondary,
                                        fontSize = 14.sp,
                                        lineHeight = 22.sp,
                                    )
                                }
                            }
                            Text(
                                text = stringResource(R.string.complaint_process_time),
                                modifier = Modifier.padding(top = 8.dp),
                                color = ComplaintHint,
                                fontSize = 14.sp,
                                lineHeight = 22.sp,
                            )
                        }
                    }
                    // Shared bottom spacer placed after either branch so the last element never
                    // touches the scroll end.
                    Spacer(Modifier.height(24.dp))
                }
            }
        }
    }
}

/**
 * Draws a 4dp orange bar, the bold title, then an optional red asterisk and an optional gray
 * suffix. An empty suffix is skipped entirely rather than drawn as an empty text.
 */
@Composable
private fun ComplaintSectionTitle(
    title: String,
    required: Boolean = false,
    suffix: String = "",
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(width = 4.dp, height = 16.dp)
                .background(ComplaintOrange, RoundedCornerShape(2.dp)),
        )
        Spacer(Modifier.width(8.dp))
        Text(
            text = title,
            color = ComplaintPrimary,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 24.sp,
        )
        if (required) {
            Text(
                text = " *",
                color = Color(0xFFFF4D4F),
                fontSize = 14.sp,
            )
        }
        if (suffix.isNotEmpty()) {
            Text(
                text = suffix,
                color = ComplaintHint,
                fontSize = 14.sp,
            )
        }
    }
}

/**
 * Text box with a fixed height of 176dp when multiline and 56dp otherwise. The text field takes
 * the weighted remaining space, and multiline boxes also show a character counter below it. The
 * value is fully controlled by the caller, so any limit, such as the description's 500, is applied
 * in onValueChange.
 */
@Composable
private fun ComplaintField(
    value: String,
    onValueChange: (String) -> Unit,
    hint: String,
    multiline: Boolean = false,
    readOnly: Boolean = false,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White, RoundedCornerShape(8.dp))
            .height(if (multiline) 176.dp else 56.dp)
            .padding(16.dp),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.Top,
    ) {
        val textStyle = TextStyle(
            color = ComplaintPrimary,
            fontSize = 14.sp,
            lineHeight = 22.sp,
        )
        // singleLine is the inverse of multiline, so the contact field keeps Enter from adding
        // line breaks.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            readOnly = readOnly,
            textStyle = textStyle,
            singleLine = !multiline,
            cursorBrush = SolidColor(ComplaintOrange),
            decorationBox = { innerField ->
                Box(
                    contentAlignment = if (multiline) Alignment.TopStart else Alignment.CenterStart,
                ) {
                    // The hint sits under innerField in the same Box and is only composed while
                    // the value is empty, so it disappears with the first character.
                    if (value.isEmpty()) {
                        Text(
                            text = hint,
                            color = ComplaintHint,
                            fontSize = 14.sp,
                            lineHeight = 22.sp,
                        )
                    }
                    innerField()
                }
            },
        )
        // The counter passes value.length into a formatted string resource. Because the
        // description is already capped by take(500), the count never goes above 500.
        if (multiline) {
            Text(
                text = stringResource(R.string.complaint_count, value.length),
                modifier = Modifier
                    .align(Alignment.End)
                    .padding(top = 4.dp),
                color = ComplaintHint,
                fontSize = 14.sp,
                lineHeight = 20.sp,
            )
        }
    }
}

/**
 * Full-width button at least 48dp tall. It is orange with white text by default, or light gray
 * with dark text when secondary is set. Both styles share the same gray disabled look, which the
 * submit button shows while canSubmit is false.
 */
@Composable
private fun ComplaintButton(
    text: String,
    onClick: () -> Unit,
    secondary: Boolean = false,
    enabled: Boolean = true,
) {
    Button(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp),
        enabled = enabled,
        shape = RoundedCornerShape(8.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = if (secondary) Color(0xFFEEEEF3) else ComplaintOrange,
            contentColor = if (secondary) Color(0xFF333333) else Color.White,
            disabledContainerColor = Color(0xFFC9CDD4),
            disabledContentColor = Color.White,
        ),
    ) {
        Text(
            text = text,
            fontSize = 16.sp,
            lineHeight = 24.sp,
        )
    }
}
