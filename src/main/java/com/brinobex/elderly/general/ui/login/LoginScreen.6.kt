/*
 * Draws a rounded, single-line login text field on top of BasicTextField, with its look set in a
 * custom decorationBox. A remembered focus flag, updated only by the focus callback, drives both
 * the border colour and the focus-lost notification. The placeholder and the real text share one
 * Box, with an optional trailing slot to their right. A non-null error adds a short gap and a
 * message beneath the field.
 */
package com.brinobex.elderly.general.ui.login

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val LoginWhite = Color(0xFFFFFFFF)
private val LoginGold = Color(0xFFFFD77C)
/**
 * The same white at 40% alpha, so the field tints what lies behind it instead of hiding it.
 */
private val LoginFieldBackground = LoginWhite.copy(alpha = .4f)

@Composable
private fun LoginInputField(
    value: String,
    placeholder: String,
    keyboardType: KeyboardType,
    onValueChange: (String) -> Unit,
    error: String? = null,
    onFocusLost: (() -> Unit)? = null,
    focusedBorderColor: Color? = null,
    trailingContent: (@Composable () -> Unit)? = null,
) {
    // Starts false, so an unfocused event that arrives before any focus gain does not trigger
    // onFocusLost.
    var focused by remember { mutableStateOf(false) }
    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The border uses focusedBorderColor only while focused and when that colour is given;
        // otherwise it stays a transparent 1dp border, so focus changes do not resize the field.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier
                .fillMaxWidth()
                .height(62.dp)
                .onFocusChanged { state ->
                    // Report focus loss only on a focused -> unfocused transition
                    val wasFocused = focused
                    // The old value must be read before this write; otherwise the check below
                    // would compare the new state with itself and never fire.
                    focused = state.isFocused
                    if (wasFocused && !state.isFocused) onFocusLost?.invoke()
                },
            textStyle = TextStyle(
                color = LoginWhite,
                fontSize = 16.sp,
                lineHeight = 24.sp,
            ),
            keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
            singleLine = true,
            cursorBrush = SolidColor(LoginGold),
            decorationBox = { inner ->
                Row(
                    modifier = Modifier
                        .fillMaxSize()
                        .clip(RoundedCornerShape(29.dp))
                        .background(LoginFieldBackground)
                        .border(
                            width = 1.dp,
                            color = if (focused && focusedBorderColor != null) focusedBorderColor else Color.Transparent,
                            shape = RoundedCornerShape(29.dp),
                        )
                        .padding(start = 24.dp, end = 18.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Weight 1f gives this Box all the width the trailing content leaves, so long
                    // text stays inside the field and cannot push the trailing item aside.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .padding(end = 8.dp),
                        contentAlignment = Alignment.CenterStart,
                    ) {
                        // The placeholder shows only while value is empty, so it disappears after
                        // one typed character; it is clipped to a single line instead of wrapping
                        // inside the 62dp height.
                        if (value.isEmpty()) {
                            Text(
                                text = placeholder,
                                color = LoginWhite.copy(alpha = .96f),
                                fontSize = 16.sp,
                                lineHeight = 24.sp,
                                overflow = TextOverflow.Clip,
                                softWrap = false,
                                maxLines = 1,
                            )
                        }
                        // Called after the placeholder in the same Box, so the cursor and text
                        // draw above it; decorationBox must call inner for the field to show text
                        // at all.
                        inner()
                    }
                    // Sits to the right of the weighted Box, inside the 18dp end padding.
                    trailingContent?.invoke()
                }
            },
        )
        // With a null error, the column is just the 62dp field; any non-null error adds 5dp plus
        // the message, which moves everything laid out below.
        if (error != null) {
            Spacer(Modifier.height(5.dp))
            LoginErrorText(error)
        }
    }
}
