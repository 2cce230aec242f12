/*
 * Builds the shared bottom dialog for the AI family screens by wrapping ElderBottomActionDialog
 * and placing the caller's content in a top- and start-aligned column. The column scrolls
 * vertically, so a long body stays reachable. The body-text helpers give paragraphs one grey, 18sp
 * style. The String overload wraps its text in an AnnotatedString and delegates, so the styling is
 * defined in one place.
 */
package com.brinobex.elderly.general.ui.aifamily.component

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.sp
import com.brinobex.elderly.general.ui.widget.ElderBottomActionDialog
import com.brinobex.elderly.general.ui.widget.ElderBottomDialogAction

private val AiFamilyDialogBodyColor = Color(0xFF7D7D7D)

@Composable
fun AiFamilyDialog(
    title: String,
    primaryAction: ElderBottomDialogAction,
    onDismissRequest: () -> Unit,
    modifier: Modifier = Modifier,
    secondaryAction: ElderBottomDialogAction? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    ElderBottomActionDialog(
        title = title,
        primaryAction = primaryAction,
        onDismissRequest = onDismissRequest,
        modifier = modifier,
        secondaryAction = secondaryAction,
    ) {
        // The column first fills the space the dialog gives it and then scrolls inside it, so
        // content taller than the dialog scrolls instead of being cut off.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            content()
        }
    }
}

@Composable
fun AiFamilyDialogBodyText(
    text: String,
    modifier: Modifier = Modifier,
) {
    AiFamilyDialogBodyText(text = AnnotatedString(text), modifier = modifier)
}

@Composable
fun AiFamilyDialogBodyText(
    text: AnnotatedString,
    modifier: Modifier = Modifier,
) {
    // fillMaxWidth is appended to the caller's modifier, so the text always spans the full width.
    // The 20sp line height is only slightly above the 18sp font size, so wrapped lines sit close
    // together.
    Text(
        text = text,
        modifier = modifier.fillMaxWidth(),
        fontSize = 18.sp,
        lineHeight = 20.sp,
        color = AiFamilyDialogBodyColor,
    )
}
